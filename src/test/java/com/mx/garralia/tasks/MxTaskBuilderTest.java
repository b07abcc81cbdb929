/*
 * Runs tasks through MxTaskManager and checks their effects. The sample task from MxTaskBuilder
 * logs a count that starts at 100 and goes down, and createTask gives null for an id it has no
 * task for. DataCleanTask reports each run through the handler. It deletes the cache file and the
 * webview cache database only for CLEAN_WEBKIT_CACHE.
 */
package com.mx.garralia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.garralia.QuickDialTestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MxTaskBuilderTest extends QuickDialTestBase {

    @Test
    public void sampleTaskCountsDownAndAnUnknownIdGivesNothing() throws Exception {
        MxAsyncTaskRequest sample = new MxTaskBuilder().createTask(app, null, MxTaskDefine.SAMPLE_TASK);
        MxTaskManager.getInstance().executeTask(sample);
        // Waiting for two log lines lets both the first count and its decrement be checked.
        waitFor("count down", () -> ShadowLog.getLogsForTag("MxTaskBuilder").size() >= 2);
        assertEquals("sample task is running; count:100", ShadowLog.getLogsForTag("MxTaskBuilder").get(0).msg);
        assertEquals("sample task is running; count:99", ShadowLog.getLogsForTag("MxTaskBuilder").get(1).msg);

        // CHECK_UPDATE is an id for which the builder returns no task.
        assertNull(new MxTaskBuilder().createTask(app, null, MxTaskDefine.CHECK_UPDATE));
    }

    @Test
    public void cleaningTheWebkitCacheEmptiesTheCacheOnly() throws Exception {
        List<Integer> done = new ArrayList<>();
        // The handler runs on the main looper and collects each message's what. The third
        // DataCleanTask argument comes back as what, which tells the two runs apart.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> done.add(msg.what));
        File page = new File(app.getCacheDir(), "page.html");
        page.createNewFile();
        // An empty webviewCache.db is created beside page.html, so the second run is shown to
        // remove that database as well as cache files.
        app.openOrCreateDatabase("webviewCache.db", 0, null).close();

        // With type 2 the task still reports back, but page.html survives.
        MxTaskManager.getInstance().executeTask(new DataCleanTask(app, handler, 7, 2));
        waitFor("other command", () -> done.contains(7));
        assertTrue(page.exists());

        MxTaskManager.getInstance().executeTask(new DataCleanTask(app, handler, 8, DataCleanTask.CLEAN_WEBKIT_CACHE));
        waitFor("clean", () -> done.contains(8));
        assertFalse(page.exists());
        assertFalse(app.getDatabasePath("webviewCache.db").exists());
    }
}
