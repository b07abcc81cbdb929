/*
 * Runs UpdateManager.checkServerConf against an update.xml served by the stub and checks what a
 * check leaves behind: downloaded resource files and versions, preference values written according
 * to each item's option, version-update preferences and the broadcasts sent. Broadcasts reach the
 * test through one listener that appends intents to a list; it is unregistered after every test so
 * it does not outlive the test instance. The second test runs two checks in a row to show that a
 * write-on-first item applies only on first use and that a resource whose version has not risen is
 * not downloaded again.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mx.braretro.BroadcastDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest extends QuickDialTestBase {

    /**
     * Intents are kept in arrival order, which lets the first test read the earliest and the
     * latest broadcast.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastDispatcher.BroadcastListener listener = (context, intent) -> heard.add(intent);

    private boolean heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void unregister() {
        BroadcastDispatcher.getInstance().unRegisterListener(listener);
    }

    @Test
    public void serverConfigurationDownloadsStoresAndBroadcasts() throws Exception {
        // One listener object serves all three actions.
        for (String action : new String[] { "com.mx.garralia.RES_DOWNLOAD", "com.mx.action.VERSION_UPDATE",
                "com.mx.garralia.SHOW_NOTIFYCATION" }) {
            BroadcastDispatcher.getInstance().registerBroadcastListener(action, listener);
        }
        // Config items cover each option: kept already has a local value, unset has none, first
        // relies on first use and always has an empty option. The ../outside resource checks that
        // a name with a path part writes nothing outside FILES_DIR; the version URL carries a
        // trailing space, and the message URL's text becomes the changelog.
        write("update.xml", "<update>"
                + "<resource><item name=\"quickdial\" version=\"2\" url=\"http://static.vendor.example/res/qd.xml\"/>"
                + "<item name=\"../outside\" version=\"1\" url=\"http://static.vendor.example/res/qd.xml\"/></resource>"
                + "<configuration><item key=\"kept\" value=\"server\" option=\"write-if-no-set\"/>"
                + "<item key=\"unset\" value=\"server\" option=\"write-if-no-set\"/>"
                + "<item key=\"first\" value=\"server\" option=\"write-on-first\"/>"
                + "<item key=\"always\" value=\"server\" option=\"\"/></configuration>"
                + "<version><item name=\"browser\" version=\"7\" url=\"http://static.vendor.example/new.apk \"/>"
                + "<item name=\"message\" url=\"http://static.vendor.example/changes.txt\"/></version>"
                + "<notification><item version=\"1\" url=\"http://static.vendor.example/notice.txt\"/></notification>"
                + "</update>");
        write("res/qd.xml", "<quickdial/>");
        write("changes.txt", "Faster tiles");
        write("notice.txt", "Hello");
        MxBrowserProperties props = MxBrowserProperties.getInstance();
        // A local value that the write-if-no-set item must leave in place.
        props.setPreferenceValues("kept", "mine");

        UpdateManager.getInstance().checkServerConf(MxBrowserProperties.CONFIG_URL, true, MxBrowserProperties.getSysLanguage());

        // The notification broadcast is awaited as the last sign of progress; the assertions below
        // take the earlier steps as done by then.
        waitFor("notification", () -> heard("com.mx.garralia.SHOW_NOTIFYCATION"));
        assertTrue(new File(MxBrowserProperties.FILES_DIR, "quickdial.xml").exists());
        // The resource broadcast arrives first and names the downloaded item.
        assertEquals("quickdial", heard.get(0).getStringExtra("resource"));
        // Nothing may appear in FILES_DIR's parent for the ../outside item.
        assertFalse(new File(new File(MxBrowserProperties.FILES_DIR).getParentFile(), "outside.xml").exists());
        assertEquals(2, UpdateManager.getInstance().getResourceVersion("quickdial", "en"));
        assertEquals("mine", props.getPreferenceValues("kept", ""));
        assertEquals("server", props.getPreferenceValues("unset", ""));
        assertEquals("server", props.getPreferenceValues("first", ""));
        assertEquals("server", props.getPreferenceValues("always", ""));
        assertEquals(7, props.getPreferenceValues("new_version", 0));
        // The trailing space in the served URL is gone from the stored value.
        assertEquals("http://static.vendor.example/new.apk", props.getPreferenceValues("new_version_url", ""));
        assertEquals("Faster tiles", props.getPreferenceValues("new_version_changelog", ""));
        assertTrue(heard("com.mx.action.VERSION_UPDATE"));
        assertEquals("Hello", heard.get(heard.size() - 1).getStringExtra("notification"));
        // The log shows the config URL sent as a GET with the full URL, as requests through a
        // proxy carry it.
        assertTrue(requests().contains("GET http://mm.vendor-intl.example/mxbrowser/update.jsp?source_type=phone&channelid=1001&revision=r1"));
    }

    @Test
    public void writeOnFirstOnlyOnTheFirstUseAndNoNewerResourceIsNotFetchedAgain() throws Exception {
        write("update.xml", "<update><configuration><item key=\"first\" value=\"server\" option=\"write-on-first\"/>"
                + "</configuration><resource><item name=\"quickdial\" version=\"1\" url=\"http://s.example/qd.xml\"/>"
                + "</resource></update>");
        write("qd.xml", "<quickdial/>");
        MxBrowserProperties props = MxBrowserProperties.getInstance();
        UpdateManager.getInstance().checkServerConf(MxBrowserProperties.CONFIG_URL, true, "en");
        waitFor("download", () -> UpdateManager.getInstance().getResourceVersion("quickdial", "en") == 1);
        // is_first_use is cleared by the first check, so write-on-first has no effect from now on.
        assertFalse(props.getPreferenceValues("is_first_use", true));
        // A local value that the second check must keep.
        props.setPreferenceValues("first", "mine");

        UpdateManager.getInstance().checkServerConf(MxBrowserProperties.CONFIG_URL, true, "en");
        // Splitting on update.jsp gives three pieces once the log holds two config requests, since
        // text follows each one.
        waitFor("second check", () -> requests().split("update.jsp").length == 3);
        // The extra 300 ms gives the second check's later steps time to run, so the assertions
        // below would catch a write or download it made.
        Thread.sleep(300);

        assertEquals("mine", props.getPreferenceValues("first", ""));
        // One qd.xml request: the split yields occurrences plus one pieces, so 2 pieces minus 1 is
        // 1, as the served version stays 1.
        assertEquals(1, requests().split("qd.xml").length - 1);
    }
}
