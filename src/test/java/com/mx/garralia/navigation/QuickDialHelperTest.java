/*
 * Drives quick-dial syncing end to end. Each test publishes a quick-dial resource version, calls
 * setupQuickdialData, then polls the mxquickdial table until the expected live rows appear.
 * publish writes the configuration and resource files, triggers checkServerConf and blocks until
 * UpdateManager reports the new version, so it must run before setupQuickdialData. The listener
 * bumps a shared counter on each update callback. rows() and carouselIcons() read the user
 * database directly to check titles, positions and stored icons.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.UpdateManager;
import com.mx.garralia.utils.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickDialHelperTest extends QuickDialTestBase {

    /**
     * The first test only checks that this counter rose above zero, so the exact number of
     * listener calls is not pinned.
     */
    private final AtomicInteger told = new AtomicInteger();
    private final QuickDialHelper.UpdateQuickDialListener listener = told::incrementAndGet;

    /** Serves the items as quick-dial resource version v and lets the configuration check fetch it. */
    private void publish(int version, String items) throws Exception {
        write("update.xml", "<update><resource><item name=\"quickdial\" version=\"" + version
                + "\" url=\"http://static.vendor.example/res/qd" + version + ".xml\"/></resource></update>");
        write("res/qd" + version + ".xml", "<quickdial>" + items + "</quickdial>");
        UpdateManager.getInstance().checkServerConf(MxBrowserProperties.CONFIG_URL, true, "en");
        // Blocks until UpdateManager reports this version for English, so the following
        // setupQuickdialData sees the new item list rather than the previous one.
        waitFor("resource " + version, () -> UpdateManager.getInstance().getResourceVersion("quickdial", "en") == version);
    }

    /**
     * A null icon leaves out the iconurl attribute entirely, as for Plain, whose icon then has to
     * come from the favicon lookup.
     */
    private static String item(int id, String title, String url, String icon) {
        return "<item quickdialid=\"" + id + "\" title=\"" + title + "\" url=\"" + url + "\""
                + (icon == null ? "" : " iconurl=\"" + icon + "\"") + "/>";
    }

    /** title@position of the live rows, and whether each has an icon. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only undeleted English rows with source 1 count, ordered by position; a row titled A at
        // position 0 holding an icon reads A@0+icon.
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery("SELECT title, position, icon IS NOT NULL"
                + " FROM mxquickdial WHERE deleted=0 AND language=? AND source=1 ORDER BY position", new String[] { "en" })) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "@" + c.getInt(1) + (c.getInt(2) == 1 ? "+icon" : ""));
            }
        }
        return rows;
    }

    /**
     * The first test expects exactly one such row, from the carousel entry with id 1 and ver 2.
     */
    private static int carouselIcons() {
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery(
                "SELECT count(*) FROM mxquickdial_carousel WHERE qd_id=? AND carousel_icon IS NOT NULL", new String[] { "1" })) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void syncInsertsFetchesIconsAndCarouselThenFollowsNewerVersions() throws Exception {
        // One 16 by 16 green PNG is written for every downloadable icon: the item icon a.png, the
        // carousel icon c.png and the favicon for plain.example.
        byte[] png = AppUtils.bitmap2byte(AppUtils.createBitmapFromColor(Color.GREEN, 16, 16));
        new File(data, "icons").mkdirs();
        new File(data, "favicons").mkdirs();
        Files.write(new File(data, "icons/a.png").toPath(), png);
        Files.write(new File(data, "icons/c.png").toPath(), png);
        Files.write(new File(data, "favicons/plain.example.png").toPath(), png);
        // Entry 1 has ver 2 and entry 2 has ver 0, so only a version newer than the one the app
        // sends in idlist can come back.
        write("carousel.jsonl", "{\"id\":1,\"ver\":2,\"info\":[{\"title\":\"A too\",\"url\":\"http://a.example/2\","
                + "\"icon_url\":\"http://static.vendor.example/icons/c.png\"}]}\n"
                + "{\"id\":2,\"ver\":0,\"info\":[]}");
        String icon = "http://static.vendor.example/icons/a.png";
        publish(1, item(1, "A", "http://a.example/", icon) + item(2, "B", "http://b.example/", icon)
                + item(3, "Plain", "http://plain.example/", null));

        QuickDialHelper.getInstance().setupQuickdialData(app, "ua", listener);

        // All three rows must carry an icon: A and B from their iconurl, Plain from the favicon
        // lookup. The carousel icon must be stored as well.
        waitFor("icons", () -> rows().toString().equals("[A@0+icon, B@1+icon, Plain@2+icon]") && carouselIcons() == 1);
        assertTrue(told.get() > 0);
        // The item without iconurl makes the app query the favicon service with its URL in encoded
        // form.
        assertTrue(requests().contains("GET http://favicon.service.example/?type=4&url=http%3A%2F%2Fplain.example%2F"));
        assertTrue(requests().contains("POST http://mm.vendor-intl.example/quickdialext/getexturl.php idlist="));

        // Deleting a.png makes its next download fail. fetched is the number of earlier requests
        // for it plus one, so a larger split later proves the file was requested again.
        Files.delete(new File(data, "icons/a.png").toPath());
        int fetched = requests().split("icons/a.png", -1).length;
        // Version 2 renames item 1, drops B, keeps Plain and adds D, with positions counted from 0
        // again.
        publish(2, item(1, "A2", "http://a.example/", icon) + item(3, "Plain", "http://plain.example/", null)
                + item(4, "D", "http://d.example/", icon));
        QuickDialHelper.getInstance().setupQuickdialData(app, "ua", listener);

        // Icon marks are stripped in this comparison because icon downloads can still be pending
        // when the rows change.
        waitFor("second version", () -> rows().toString().replace("+icon", "").equals("[A2@0, Plain@1, D@2]"));
        waitFor("icon fetched again", () -> requests().split("icons/a.png", -1).length > fetched);
        // The pause lets any late icon write land before the final check. That check expects A2 to
        // keep the icon stored under version 1, and D, whose only icon URL now fails, to have
        // none.
        Thread.sleep(300);
        assertEquals("a failed icon download keeps the stored icon", "[A2@0+icon, Plain@1+icon, D@2]", rows().toString());
    }

    @Test
    public void legacyRowsWithoutAServerIdAreTakenOverByHost() throws Exception {
        // Inserts an English recommended row for host a.example with -1 as its first argument,
        // before any sync has run.
        QuickDialDbWrapper.insertQuickDialItem(-1, "Old A", "http://a.example/old", null, null,
                QuickDialDbWrapper.SOURCE_RECOMMEND_QUICK_DIAL, 3, true, false, "normal", "en", 0, false, false, null);
        publish(1, item(1, "A", "http://a.example/", null) + item(2, "B", "http://b.example/", null));

        QuickDialHelper.getInstance().setupQuickdialData(app, "ua", listener);

        // Only two live rows remain, so item A did not get a row beside the legacy one.
        waitFor("taken over", () -> rows().toString().equals("[B@1, A@4]"));
        // get(1) looks up server id 1. Row id 1 is the first row in the table, the legacy insert,
        // so A reuses that row.
        assertEquals(1, QuickDialDbWrapper.getRecommendQuickDialIDList("en").get(1).rowId);
    }
}
