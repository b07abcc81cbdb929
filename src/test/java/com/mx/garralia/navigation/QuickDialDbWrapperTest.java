/*
 * Exercises the quick-dial storage layer against the user database under Robolectric. Each test
 * seeds rows through QuickDialDbWrapper, then drives one group of its operations: adding, soft and
 * hard deletion, positions, folders, carousel records, legacy migration, extension rows and
 * touch-icon URLs. Results are checked either through the wrapper's own queries or by reading
 * mxquickdial directly. topLevel shows what the wrapper lists as the top level, while column reads
 * one raw value, so a row hidden by a soft delete can still be told apart from one that is gone.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.mx.braretro.BroadcastDispatcher;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickDialDbWrapperTest extends QuickDialTestBase {

    /**
     * Raw queries on this handle see every row, including soft-deleted ones that the wrapper's
     * queries leave out.
     */
    private static SQLiteDatabase db() {
        return BrowserDatabase.getInstance().getUserDb();
    }

    /** "title@position" of the live top-level rows in position order. */
    private static List<String> topLevel() {
        // Columns are looked up by name, so this relies on the wrapper's cursor exposing title and
        // position; try-with-resources closes the cursor once iteration ends.
        List<String> rows = new ArrayList<>();
        try (Cursor c = QuickDialDbWrapper.getQuickDialNoParent("en")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("title")) + "@" + c.getInt(c.getColumnIndex("position")));
            }
        }
        return rows;
    }

    private static String column(long rowId, String column) {
        // The id is bound as a parameter but the column text is spliced into the SQL, so callers
        // may pass an expression such as length(icon). A missing row yields "no row" rather than
        // null, which separates a hard delete from an empty value.
        try (Cursor c = db().rawQuery("SELECT " + column + " FROM mxquickdial WHERE _id=?", new String[] { "" + rowId })) {
            return c.moveToFirst() ? c.getString(0) : "no row";
        }
    }

    private static long insert(String title, String url, int position) {
        // Adds a user-sourced top-level row with no server id (-1). As
        // positionsShiftOnInsertAndAreStored shows, rows already at or after the requested
        // position move down one.
        return QuickDialDbWrapper.insertQuickDialItem(-1, title, url, null, null, QuickDialDbWrapper.SOURCE_USER_ADD,
                position, true, false, "normal", null, 0, false, false, null);
    }

    @Test
    public void addAppendsARowOnceAndRefusesItsUrlAgain() {
        long first = insert("First", "http://first.example/", 0);
        Bitmap icon = AppUtils.createBitmapFromColor(Color.RED, 8, 8);

        // The first row sits at position 0, so the added row takes the next free slot and is
        // expected at position 1.
        long added = QuickDialDbWrapper.addWebToQuickDial("Example", "http://example.org/", "http://example.org/i.png", icon);

        assertTrue(added > first);
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem("http://example.org/"));
        assertEquals(Arrays.asList("First@0", "Example@1"), topLevel());
        assertEquals("http://example.org/i.png", column(added, "icon_url"));
        // The stored icon is an encoded image blob; decoding it and getting width 8 shows the 8x8
        // bitmap itself was kept.
        Cursor c = db().rawQuery("SELECT icon FROM mxquickdial WHERE _id=?", new String[] { "" + added });
        c.moveToFirst();
        assertEquals(8, BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length).getWidth());
        c.close();
        // addQuickDial refuses a URL already present rather than adding a second row.
        assertEquals(QuickDialDbWrapper.ERROR_EXISTS, QuickDialDbWrapper.addQuickDial("Again", "http://example.org/"));
    }

    @Test
    public void deleteIsSoftOrHardAndTellsTheUrls() throws Exception {
        List<String> told = new ArrayList<>();
        // Collects the URLs carried by every deletion broadcast, in the order they arrive.
        BroadcastDispatcher.BroadcastListener listener = (Context context, Intent intent) ->
                told.addAll(intent.getStringArrayListExtra(QuickDialDbWrapper.EXTRA_QUICKDIAL_DELETED_URLS));
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.user.quickdial.deleted", listener);
        long soft = insert("Soft", "http://soft.example/", 0);
        long hard = insert("Hard", "http://hard.example/", 1);
        insert("ByUrl", "http://byurl.example/", 2);

        assertEquals(1, QuickDialDbWrapper.deleteQuickDialItem(soft, false));
        assertEquals(1, QuickDialDbWrapper.deleteQuickDialItem(hard, true));
        assertEquals(1, QuickDialDbWrapper.deleteQuickDialItems("http://byurl.example/"));
        // The hard-deleted row is already gone, so this returns 0 and sends nothing; the final
        // list therefore holds exactly three URLs.
        assertEquals(0, QuickDialDbWrapper.deleteQuickDialItem(hard, true));
        // Lets queued broadcasts reach the listener before it is unregistered.
        idle(10);
        BroadcastDispatcher.getInstance().unRegisterListener(listener);

        // A soft delete keeps the row with deleted set to 1, yet isExistQuickDialItem no longer
        // reports its URL.
        assertEquals("1", column(soft, "deleted"));
        assertEquals("no row", column(hard, "deleted"));
        assertFalse(QuickDialDbWrapper.isExistQuickDialItem("http://soft.example/"));
        assertEquals(Arrays.asList("http://soft.example/", "http://hard.example/", "http://byurl.example/"), told);
    }

    @Test
    public void positionsShiftOnInsertAndAreStored() {
        long a = insert("A", "http://a.example/", 0);
        long b = insert("B", "http://b.example/", 1);
        // Inserting C at 1 pushes B from 1 to 2.
        insert("C", "http://c.example/", 1);
        assertEquals(Arrays.asList("A@0", "C@1", "B@2"), topLevel());

        QuickDialDbWrapper.QuickDialItemData moved = new QuickDialDbWrapper.QuickDialItemData();
        moved.rowId = (int) a;
        moved.position = 5;
        // The row-by-row updates set positions without shifting neighbours. A goes from 0 to 5 and
        // B goes to 0, leaving B@0, C@1, A@5. Then updateQuickDialItemPos(1, 10) adds 10 to the
        // rows at 1 and above, giving C@11 and A@15, while B at 0 is untouched.
        QuickDialDbWrapper.updateQuickDialPositions(new ArrayList<>(Arrays.asList(moved)));
        assertTrue(QuickDialDbWrapper.updateQuickDialItemPosition((int) b, 0));
        assertTrue(QuickDialDbWrapper.updateQuickDialItemPos(1, 10));

        assertEquals(Arrays.asList("B@0", "C@11", "A@15"), topLevel());
    }

    @Test
    public void foldersHoldRowsAndDissolve() {
        long a = insert("A", "http://a.example/", 0);
        long b = insert("B", "http://b.example/", 1);
        long c = insert("C", "http://c.example/", 2);

        // The returned folder id is a string. Children take positions in argument order (B@0,
        // A@1), and the folder takes position 0 at the top level.
        String folder = QuickDialDbWrapper.insertFolderItem(null, null, 0, "" + b, "" + a);
        assertTrue(QuickDialDbWrapper.changeFolderName(folder, "News"));
        // Passing an existing folder id appends C to it at position 2.
        QuickDialDbWrapper.insertFolderItem(folder, null, 0, "" + c);

        assertEquals(Arrays.asList("News@0"), topLevel());
        List<String> children = new ArrayList<>();
        for (QuickDialDbWrapper.QuickDialItemData child : QuickDialDbWrapper.queryFolderItems(folder)) {
            children.add(child.title + "@" + child.position);
        }
        assertEquals(Arrays.asList("B@0", "A@1", "C@2"), children);
        assertTrue(QuickDialDbWrapper.queryQuickDialItemByRowId(Integer.parseInt(folder), "").isFolder);

        // Once A is back at the top level and C is gone, the folder holds only B. It is then
        // replaced by B at the folder's position 0, while A keeps its in-folder position 1.
        QuickDialDbWrapper.updateItemParent((int) a, null);
        QuickDialDbWrapper.deleteQuickDialItem(c, true);
        // Sorting makes the check independent of row order.
        assertEquals("the folder kept with one child is replaced by it", Arrays.asList("A@1", "B@0"), sorted(topLevel()));
        assertEquals("no row", column(Long.parseLong(folder), "title"));

        String empty = QuickDialDbWrapper.insertFolderItem(null, null, 3, "" + a);
        QuickDialDbWrapper.updateItemParent((int) a, null);
        // With its only child moved out, updateFolder removes the empty folder row.
        QuickDialDbWrapper.updateFolder(Long.parseLong(empty));
        assertEquals("no row", column(Long.parseLong(empty), "title"));
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts in place in natural order and returns the same list.
        rows.sort(null);
        return rows;
    }

    @Test
    public void carouselRowsJoinTheirRecommendedRow() {
        // A recommended row with server id 7 and language "en"; carousel records attach to it
        // through qdID.
        QuickDialDbWrapper.insertQuickDialItem(7, "Seven", "http://seven.example/", null, null,
                QuickDialDbWrapper.SOURCE_RECOMMEND_QUICK_DIAL, 0, true, false, "normal", "en", 0, false, false, null);
        QuickDialDbWrapper.QuickDialCarouselItem item = new QuickDialDbWrapper.QuickDialCarouselItem();
        item.qdID = 7;
        item.qdVersion = 3;
        item.position = 1;
        item.title = "Seven's";
        item.iconUrl = "http://seven.example/c.png";
        QuickDialDbWrapper.insertQuickDialCarouselItems(Arrays.asList(item));

        // The map is keyed by server id and carries the carousel version, 3 here.
        assertEquals(3, QuickDialDbWrapper.getRecommendQuickDialIDListWithCarousel("en").get(7).version);
        Cursor empty = QuickDialDbWrapper.queryQuickDialCarouselEmptyIconItems();
        assertEquals(1, empty.getCount());
        empty.close();
        // Matched by icon URL: once a blob is stored, the row no longer counts as missing its
        // icon.
        QuickDialDbWrapper.updateQuickDialCarouselItem("http://seven.example/c.png", new byte[] { 1 });
        empty = QuickDialDbWrapper.queryQuickDialCarouselEmptyIconItems();
        assertEquals(0, empty.getCount());
        empty.close();

        QuickDialDbWrapper.deleteQuickDialCarouselRecords(7);
        // The recommended row is still in the map after its carousel records go, but with version
        // 0.
        assertEquals(0, QuickDialDbWrapper.getRecommendQuickDialIDListWithCarousel("en").get(7).version);
        QuickDialDbWrapper.insertQuickDialCarouselItems(Arrays.asList(item));
        QuickDialDbWrapper.clearQuickDialCarouselTable();
        Cursor all = QuickDialDbWrapper.getQuickDialCarouselData();
        assertEquals(0, all.getCount());
        all.close();
    }

    @Test
    public void legacyTableIsRenumberedAndMigrated() throws Exception {
        SQLiteDatabase db = db();
        // Builds a legacy quickdial table whose positions (9 for id 3, 4 for id 7) do not follow
        // _id order.
        db.execSQL("CREATE TABLE quickdial (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, source INTEGER,"
                + " icon_url TEXT, position INTEGER)");
        String insert = "INSERT INTO quickdial VALUES (?, ?, ?, ?, ?, ?)";
        db.execSQL(insert, new Object[] { 3, "Old", "http://old.example/", 2, "http://old.example/o.png", 9 });
        db.execSQL(insert, new Object[] { 7, "Rec", "http://rec.example/", 1, "http://x.example/a/rec.png", 4 });

        // Positions are renumbered from 0 in _id order for this data: id 3 moves from 9 to 0 and
        // id 7 from 4 to 1.
        QuickDialDbWrapper.resetQuickDial(db);
        Cursor c = db.rawQuery("SELECT position FROM quickdial ORDER BY _id", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.moveToNext();
        assertEquals(1, c.getInt(0));
        c.close();

        QuickDialDbWrapper.migrateOldQuickdial(db);
        // Migration into mxquickdial finishes asynchronously, so the test polls until the row
        // appears.
        waitFor("migration", () -> QuickDialDbWrapper.isExistQuickDialItem("http://rec.example/"));
        assertTrue(QuickDialDbWrapper.isExistQuickDialItem("http://old.example/"));
        Cursor rec = db.rawQuery("SELECT icon_url FROM mxquickdial WHERE url=?", new String[] { "http://rec.example/" });
        rec.moveToFirst();
        // The recommended row (source 1) keeps its file name rec.png, and the rest of its icon URL
        // is replaced with a fixed prefix.
        assertEquals("http://static.example/webapp/quickdail/rec.png", rec.getString(0));
        rec.close();
    }

    @Test
    public void extensionRowTakesPackageTitleAndIcon() {
        // An extension row is keyed by its package name stored in the url column.
        long row = insert("Ext", "com.example.addon", 0);
        BitmapDrawable icon = new BitmapDrawable(app.getResources(), AppUtils.createBitmapFromColor(Color.BLUE, 4, 4));

        // Returns true only when a row matches the package name.
        assertTrue(QuickDialDbWrapper.updateMxExtension("com.example.addon", icon));
        assertFalse(QuickDialDbWrapper.updateMxExtension("com.example.missing", icon));
        // The update sets the title to the package name, the source to SOURCE_PLUGIN and stores a
        // non-empty icon blob.
        assertEquals("com.example.addon", column(row, "title"));
        assertEquals("" + QuickDialDbWrapper.SOURCE_PLUGIN, column(row, "source"));
        assertTrue(Integer.parseInt(column(row, "length(icon)")) > 0);
    }

    @Test
    public void addAndNotifyChangeToastsAndTellsTheGrid() throws Exception {
        List<String> told = new ArrayList<>();
        BroadcastDispatcher.BroadcastListener listener = (context, intent) -> told.add(intent.getStringExtra("type"));
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.user.quickdial.updated", listener);

        // The add runs off the main thread, so the toast and the broadcast are awaited rather than
        // read at once.
        QuickDialDbWrapper.addQuickDialAndNotifyChange(app, "Example", "http://example.org/");
        waitFor("added toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(com.mx.garralia.R.string.quick_dial_add_success), ShadowToast.getTextOfLatestToast());
        // The updated broadcast carries type "qd".
        waitFor("update told", () -> told.contains("qd"));

        // A second add of the same URL shows the already-exists toast instead.
        QuickDialDbWrapper.addQuickDialAndNotifyChange(app, "Example", "http://example.org/");
        waitFor("exists toast", () -> app.getString(com.mx.garralia.R.string.quick_dial_url_had_exist)
                .equals(ShadowToast.getTextOfLatestToast()));
        BroadcastDispatcher.getInstance().unRegisterListener(listener);
    }

    @Test
    public void touchIconUrlFillsOnlyAnEmptyOneAndRecommendFlagIsCleared() throws Exception {
        long row = insert("Site", "http://site.example/", 0);
        QuickDialDbWrapper.updateTouchIconUrlByWebUrl("http://site.example/", "http://site.example/touch.png");
        // The icon URL is filled only while empty, so this second call changes nothing.
        QuickDialDbWrapper.updateTouchIconUrlByWebUrl("http://site.example/", "http://site.example/other.png");
        assertEquals("http://site.example/touch.png", column(row, "icon_url"));

        android.content.SharedPreferences prefs = app.getSharedPreferences("qd_rcmd", 0);
        // The recommend flag in qd_rcmd is keyed by the MD5 of the URL's bytes.
        String key = com.mx.beldelix.StringUtils.getMD5("http://site.example/".getBytes());
        prefs.edit().putBoolean(key, true).commit();
        QuickDialDbWrapper.uncheckQuickDialRecommend(app, "http://site.example/");
        // The preference write happens in the background and must finish before it is read.
        drainIo();
        // The default of true means a false result proves the stored flag was cleared.
        assertFalse(prefs.getBoolean(key, true));
        // A row id with no row gives null.
        assertNull(QuickDialDbWrapper.queryQuickDialItemByRowId(9999, ""));
    }
}
