/*
 * Drives the quick-dial grid end to end. Each test seeds mxquickdial rows, starts BrowserActivity
 * with Robolectric and waits until the drag layer's cell layout holds the expected tiles. It then
 * sends synthetic touches, key events, broadcasts and configuration changes, and checks both the
 * tiles on screen and the stored rows. Touches go straight to the MxQuickDialDragLayer in its own
 * coordinates, with long-press and drag timing supplied by idling the main looper. The layer stays
 * registered as a broadcast listener, so the @After step unregisters it and restores the
 * uncaught-exception handler that starting the app replaces.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mx.braretro.BroadcastDispatcher;
import com.mx.garralia.BrowserActivity;
import com.mx.beldelix.StringUtils;
import com.mx.braretro.MxActivityManager;
import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.lorrivex.ExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickDialGridTest extends QuickDialTestBase {

    /**
     * Captured when the test instance is built, before start installs the app's own handler; the
     * first test checks that this replacement happened.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<BrowserActivity> controller;
    private MxQuickDialDragLayer layer;
    /**
     * Set only on ACTION_DOWN and reused for later moves and ups, so their events form one
     * gesture.
     */
    private long downTime;

    @After
    public void stopGrid() {
        BroadcastDispatcher.getInstance().unRegisterListener(layer);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static long add(String title, int position) {
        // The URL is built from the lower-cased title exactly as url() builds it, so tests can
        // look a row up by title alone.
        return QuickDialDbWrapper.insertQuickDialItem(-1, title, "http://" + title.toLowerCase() + ".example/", null,
                null, QuickDialDbWrapper.SOURCE_USER_ADD, position, true, false, "normal", null, 0, false, false, null);
    }

    private static String url(String title) {
        return "http://" + title.toLowerCase() + ".example/";
    }

    private static int centrePixel(MxQuickItemView tile) {
        // Casts assume the tile's icon is an ImageView holding a BitmapDrawable.
        Bitmap icon = ((BitmapDrawable) ((ImageView) tile.getIconView()).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private View badge(String title) {
        return tile(title).findViewById(R.id.qd_item_delete);
    }

    private void tap(View view) {
        // Each event idles only 20 ms, far below longPress's 700 ms, so this counts as a tap.
        touch(MotionEvent.ACTION_DOWN, view, .5f, .5f);
        touch(MotionEvent.ACTION_UP, view, .5f, .5f);
    }

    /** Drags the tile and holds it over the point of the target for a moment before letting go. */
    private void drag(View tile, View target, float fx, float fy) throws InterruptedException {
        longPress(tile);
        // Two moves start the drag over the target, and the pause then lets the layer treat the
        // tile as held there before the last move and release.
        touch(MotionEvent.ACTION_MOVE, target, fx, fy);
        touch(MotionEvent.ACTION_MOVE, target, fx, fy);
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, target, fx, fy);
        touch(MotionEvent.ACTION_UP, target, fx, fy);
        // Lets the background database writes and the grid reload finish before the caller
        // asserts.
        drainIo();
        idle(500);
    }

    /** Starts the app and lets its start-up sync and the reload after it finish. */
    private void start(int tiles) throws InterruptedException {
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        // Gives the start-up sync and the reload after it time to settle.
        drainIo();
        idle(1500);
        // The drag layer is the first child of the content view.
        layer = (MxQuickDialDragLayer) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Waits for both the tile count and a laid-out first tile, since touch() needs real sizes
        // to compute coordinates.
        waitFor("grid", () -> cells().getChildCount() == tiles && cells().getChildAt(0).getWidth() > 0);
    }

    private DragCellLayout cells() {
        return controller.get().findViewById(R.id.qd_workspace_cell);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cells().getChildCount(); i++) {
            // Child order is the on-screen order, with the Add tile last.
            titles.add(((MxQuickItemView) cells().getChildAt(i)).getText());
        }
        return titles;
    }

    private MxQuickItemView tile(String title) {
        for (int i = 0; i < cells().getChildCount(); i++) {
            if (((MxQuickItemView) cells().getChildAt(i)).getText().equals(title)) {
                return (MxQuickItemView) cells().getChildAt(i);
            }
        }
        // Fails with the missing title rather than returning null.
        throw new AssertionError("no tile " + title);
    }

    /** Sends a touch event to the grid at the point (fx, fy), in fractions, of the view. */
    private void touch(int action, View view, float fx, float fy) {
        int[] in = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(in);
        layer.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Converts to layer-local coordinates: the view's window position minus the layer's, plus
        // a fraction of the view's size. For example, a view at (100, 300) that is 200x100 wide
        // and high, in a layer at (0, 50), with fractions 0.5 and 0.5, gives (200, 300).
        MotionEvent event = MotionEvent.obtain(downTime, now, action, in[0] - origin[0] + fx * view.getWidth(),
                in[1] - origin[1] + fy * view.getHeight(), 0);
        layer.dispatchTouchEvent(event);
        event.recycle();
        // Lets handlers posted by the event run before the next one.
        idle(20);
    }

    private void longPress(View view) {
        touch(MotionEvent.ACTION_DOWN, view, .5f, .5f);
        // Idles past the long-press delay without lifting, so the caller can go on with moves or
        // an up.
        idle(700);
    }

    private static List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery(
                "SELECT title, position FROM mxquickdial WHERE deleted=0 AND parent_id IS NULL ORDER BY position", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "@" + c.getInt(1));
            }
        }
        return rows;
    }

    @Test
    public void startSyncsTheServersQuickDialsIntoTheGrid() throws Exception {
        // Fake server files: update.xml points the quickdial resource at res/qd.xml, which lists
        // two items.
        write("update.xml", "<update><resource><item name=\"quickdial\" version=\"1\""
                + " url=\"http://static.vendor.example/res/qd.xml\"/></resource></update>");
        write("res/qd.xml", "<quickdial><item quickdialid=\"1\" title=\"News\" url=\"http://news.example/\"/>"
                + "<item quickdialid=\"2\" title=\"Mail\" url=\"http://mail.example/\"/></quickdial>");

        // Two server rows plus the Add tile make 3.
        start(3);

        assertEquals(Arrays.asList("News", "Mail", "Add"), titles());
        waitFor("statistic", () -> requests().contains("/phone-1/online?"));
        // The update request carries the source type, channel id and revision as query parameters.
        assertTrue(requests().contains("update.jsp?source_type=phone&channelid=1001&revision=r1"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        assertEquals(controller.get(), MxActivityManager.getsInstance().getCurrentActivity());

        String banners = MxBrowserProperties.BANNERS_DIR;
        // A second activity registers its own layer; @After only unregisters the first, so this
        // one is removed here.
        BrowserActivity second = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        BroadcastDispatcher.getInstance().unRegisterListener(
                (MxQuickDialDragLayer) ((ViewGroup) second.findViewById(android.R.id.content)).getChildAt(0));
        // An unchanged BANNERS_DIR shows process set-up ran once.
        assertEquals("a second start sets the process up once", banners, MxBrowserProperties.BANNERS_DIR);
        assertEquals(second, MxActivityManager.getsInstance().getCurrentActivity());
    }

    @Test
    public void gridShowsLiveTopLevelRowsInPositionOrderWithTheAddTileLast() throws Exception {
        // The only row with a stored icon: a red 40x40 bitmap, so its tile shows red at the
        // centre.
        QuickDialDbWrapper.insertQuickDialItem(-1, "First", url("First"), null, AppUtils.bitmap2byte(
                AppUtils.createBitmapFromColor(Color.RED, 40, 40)), 2, 0, true, false, "normal", null, 0, false, false, null);
        long second = add("Second", 1);
        // Soft-deleted, so it is not shown.
        QuickDialDbWrapper.deleteQuickDialItem(add("Gone", 2), false);
        // Inner moves into the folder, leaving only the folder "Box" at the top level.
        String box = QuickDialDbWrapper.insertFolderItem(null, null, 3, "" + add("Inner", 3));
        QuickDialDbWrapper.changeFolderName(box, "Box");
        add("Fourth", 4);
        add("Fifth", 5);

        start(6);

        assertEquals(Arrays.asList("First", "Second", "Box", "Fourth", "Fifth", "Add"), titles());
        // Six tiles fill two rows of cells.
        assertEquals(2, cells().getRows());
        assertEquals(Color.RED, centrePixel(tile("First")));
        int[] palette = { 0xff7dd379, 0xff45b0e3, 0xff343434, 0xffff4500, 0xffe51e1e, 0xff00a78d, 0xff0062dc, 0xffff9000 };
        // Second has no icon, so its tile takes a colour chosen by row id modulo 8; for example,
        // id 2 gives palette[2].
        assertEquals(palette[(int) second % 8], centrePixel(tile("Second")));
        assertTrue(tile("Add").IsAdd());
        assertTrue(tile("Box").IsFolder());
    }

    @Test
    public void tapOpensTheUrlOrHandsItToTheListener() throws Exception {
        add("A", 0);
        add("B", 1);
        // A row with an empty URL; tapping it neither calls the listener nor starts an activity.
        QuickDialDbWrapper.insertQuickDialItem(-1, "Blank", "", null, null, 2, 2, true, false, "normal", null, 0, false, false, null);
        start(4);

        tap(tile("A"));
        // With no listener set, a tap starts an ACTION_VIEW intent for the URL.
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url("A"), opened.getDataString());

        List<String> urls = new ArrayList<>();
        // Once a listener is set, URLs go to it instead of starting an activity.
        layer.setQuickDialOpenUrlListener(urls::add);
        tap(tile("B"));
        tap(tile("Blank"));
        assertEquals(Arrays.asList(url("B")), urls);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void addTileOpensTheAddScreenAndTheGridReloadsOnReturn() throws Exception {
        add("A", 0);
        start(2);

        tap(tile("Add"));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(QuickDialAddActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.mx.quickdial.ADD_QUICKDIAL", intent.getAction());

        // The row is added while the activity is paused, so resuming alone must bring it into the
        // grid.
        controller.pause();
        QuickDialDbWrapper.addQuickDial("Added", url("Added"));
        controller.resume();
        waitFor("reload", () -> titles().equals(Arrays.asList("A", "Added", "Add")));
    }

    @Test
    public void longPressShowsDeleteBadgesAndDeletingClosesTheGap() throws Exception {
        add("A", 0);
        // A recommended row with server id 5, unlike "Own" below, which has the same source but id
        // -1.
        QuickDialDbWrapper.insertQuickDialItem(5, "Rec", url("Rec"), null, null, 1, 1, true, false, "normal", null, 0, false, false, null);
        add("C", 2);
        // The eighth argument is false here, and this row gets no delete badge.
        QuickDialDbWrapper.insertQuickDialItem(-1, "Fixed", url("Fixed"), null, null, 2, 3, false, false, "normal", null, 0, false, false, null);
        String box = QuickDialDbWrapper.insertFolderItem(null, null, 4, "" + add("X", 4), "" + add("Y", 5));
        QuickDialDbWrapper.changeFolderName(box, "Box");
        QuickDialDbWrapper.insertQuickDialItem(-1, "Own", url("Own"), null, null, 1, 6, true, false, "normal", null, 0, false, false, null);
        start(7);

        longPress(tile("A"));
        // Releasing over the Add tile drops nothing but leaves the grid in delete mode.
        touch(MotionEvent.ACTION_UP, tile("Add"), .5f, .5f);
        assertEquals(View.VISIBLE, badge("A").getVisibility());
        assertEquals(View.VISIBLE, badge("Rec").getVisibility());
        assertEquals(View.GONE, badge("Fixed").getVisibility());
        assertEquals(View.GONE, badge("Box").getVisibility());
        assertEquals(View.GONE, badge("Add").getVisibility());

        // Deleting Rec, C and Own closes the gaps: Fixed goes from 3 to 1 and Box from 4 to 2.
        badge("Rec").performClick();
        badge("C").performClick();
        badge("Own").performClick();
        drainIo();
        idle(500);
        assertEquals(app.getString(R.string.quick_dial_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("A", "Fixed", "Box", "Add"), titles());
        assertEquals(Arrays.asList("A@0", "Fixed@1", "Box@2"), stored());
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery("SELECT title, deleted FROM mxquickdial"
                + " WHERE title IN (?, ?, ?)", new String[] { "Rec", "C", "Own" })) {
            // Rec, which has a server id, is soft-deleted, while C and Own are removed outright.
            assertEquals("only the recommended row with a server id is kept, marked deleted", 1, c.getCount());
            c.moveToFirst();
            assertEquals("Rec", c.getString(0));
        }

        // Back is consumed and leaves delete mode.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, badge("A").getVisibility());
        longPress(tile("A"));
        touch(MotionEvent.ACTION_UP, tile("A"), .5f, .5f);
        assertEquals(View.VISIBLE, badge("A").getVisibility());
        // A tap on empty space low in the cell layout also leaves delete mode.
        touch(MotionEvent.ACTION_DOWN, cells(), .5f, .9f);
        touch(MotionEvent.ACTION_UP, cells(), .5f, .9f);
        assertEquals(View.GONE, badge("A").getVisibility());
    }

    @Test
    public void dragOntoTheRightPartOfATileMovesItThere() throws Exception {
        add("A", 0);
        add("B", 1);
        add("C", 2);
        start(4);

        // Dropping on the right part of B places A after it, while dropping on the left part
        // places C before it.
        drag(tile("A"), tile("B"), .9f, .5f);
        assertEquals(Arrays.asList("B", "A", "C", "Add"), titles());
        drag(tile("C"), tile("B"), .1f, .5f);

        assertEquals(Arrays.asList("C", "B", "A", "Add"), titles());
        // Stored positions are rewritten to match the new order.
        assertEquals(Arrays.asList("C@0", "B@1", "A@2"), stored());

        longPress(tile("A"));
        touch(MotionEvent.ACTION_MOVE, tile("C"), .5f, .5f);
        touch(MotionEvent.ACTION_MOVE, tile("C"), .5f, .5f);
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, tile("C"), .5f, .5f);
        // The same drag is ended by a cancel instead of an up.
        touch(MotionEvent.ACTION_CANCEL, tile("C"), .5f, .5f);
        tap(tile("C"));
        drainIo();
        idle(500);
        assertEquals("a cancelled drag drops nothing, then or at the next tap", Arrays.asList("C", "B", "A", "Add"), titles());
    }

    @Test
    public void droppingOnATileMakesAFolderThatOpensRenamesAndDissolves() throws Exception {
        add("A", 0);
        add("B", 1);
        add("C", 2);
        start(4);

        // Dropping on the centre of a tile, rather than its left or right part, merges the two
        // tiles into a new folder.
        drag(tile("A"), tile("B"), .5f, .5f);
        // The folder view is found as the parent of the name field.
        MxQuickDialDragFolder folder = controller.get().findViewById(R.id.qd_folder_name).getParent() instanceof MxQuickDialDragFolder
                ? (MxQuickDialDragFolder) controller.get().findViewById(R.id.qd_folder_name).getParent() : null;
        waitFor("open folder", () -> folder.getVisibility() == View.VISIBLE);
        // The folder, with its default name, replaces A and B at the top level.
        assertEquals(Arrays.asList(app.getString(R.string.qd_folder_name), "C", "Add"), titles());
        DragCellLayout inside = folder.findViewById(R.id.cell);
        assertEquals(2, inside.getChildCount());
        // The target tile B comes first inside the folder.
        assertEquals("B", ((MxQuickItemView) inside.getChildAt(0)).getText());

        folder.getNameEdit().setText("Mine");
        // Finishing the edit with IME done renames both the tile and the stored row.
        folder.getNameEdit().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("Mine", "C", "Add"), titles());
        assertEquals(Arrays.asList("Mine@0", "C@1"), stored());

        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("closed by back", () -> folder.getVisibility() == View.GONE);
        tap(tile("Mine"));
        waitFor("opened by a tap", () -> folder.getVisibility() == View.VISIBLE);
        folder.getNameEdit().setText("Ours");
        // An Enter key down also commits the name.
        folder.getNameEdit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Ours", "C", "Add"), titles());
        // A tap low in the layer, outside the folder, closes it.
        touch(MotionEvent.ACTION_DOWN, layer, .5f, .95f);
        touch(MotionEvent.ACTION_UP, layer, .5f, .95f);
        waitFor("closed by a tap outside", () -> folder.getVisibility() == View.GONE);
        tap(tile("Ours"));
        waitFor("opened again", () -> folder.getVisibility() == View.VISIBLE);

        // Drags A, the second child, out of the folder to the bottom of the layer.
        longPress(inside.getChildAt(1));
        touch(MotionEvent.ACTION_MOVE, layer, .5f, .95f);
        touch(MotionEvent.ACTION_MOVE, layer, .5f, .95f);
        touch(MotionEvent.ACTION_UP, layer, .5f, .95f);
        drainIo();
        idle(1000);
        // Left with only B, the folder dissolves: B takes its position 0, C stays at 1 and A is
        // placed at 2.
        waitFor("dissolved", () -> titles().equals(Arrays.asList("B", "C", "A", "Add")));
        assertEquals(View.GONE, folder.getVisibility());
        assertEquals(Arrays.asList("B@0", "C@1", "A@2"), stored());
    }

    @Test
    public void broadcastsAndConfigurationChangesReloadTheGrid() throws Exception {
        add("A", 0);
        start(2);

        QuickDialDbWrapper.addQuickDial("B", url("B"));
        // The grid reloads only on this broadcast, since addQuickDial alone does not update it
        // here.
        QuickDialDbWrapper.notifyQuickDialUpdated();
        waitFor("update", () -> titles().equals(Arrays.asList("A", "B", "Add")));

        String key = StringUtils.getMD5(url("A").getBytes());
        app.getSharedPreferences("qd_rcmd", 0).edit().putBoolean(key, true).commit();
        QuickDialDbWrapper.deleteQuickDialItems(url("A"));
        // Deleting by URL also clears the recommend flag stored under the MD5 of the URL.
        waitFor("recommend flag cleared", () -> !app.getSharedPreferences("qd_rcmd", 0).getBoolean(key, true));
        waitFor("delete", () -> titles().equals(Arrays.asList("B", "Add")));

        // Added without a broadcast, so C only appears through the reload on rotation.
        QuickDialDbWrapper.addQuickDial("C", url("C"));
        BrowserActivity activity = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The activity handles the rotation itself instead of being recreated, and it still
        // reloads the rows.
        assertSame("the grid handles the rotation itself", activity, controller.get());
        assertEquals(Arrays.asList("B", "C", "Add"), titles());

        for (int i = 0; i < 30; i++) {
            // Thirty more rows at positions 10 to 39, plus B, C and Add, make 33 tiles, enough to
            // scroll.
            add("T" + i, 10 + i);
        }
        QuickDialDbWrapper.notifyQuickDialUpdated();
        waitFor("many rows", () -> cells().getChildCount() == 33);
        controller.pause().resume();
        idle(500);
        DragCellScrollView scroll = controller.get().findViewById(R.id.qd_drag_scrollview);
        scroll.scrollTo(0, 100);
        QuickDialDbWrapper.notifyQuickDialUpdated();
        idle(1500);
        // The reload keeps the scroll view's offset.
        assertEquals("a reload keeps the scroll offset", 100, scroll.getScrollY());

        controller.pause().stop().destroy();
        ShadowLog.clear();
        QuickDialDbWrapper.notifyQuickDialUpdated();
        idle(1500);
        // The tag has a trailing space as written. No "received action" entry after destroy shows
        // the layer stopped listening.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MxQuickDialDragLayer ")) {
            assertFalse("a destroyed grid hears no more: " + item.msg, item.msg.contains("received action"));
        }
    }

    @Test
    public void quickDialWindowShowsTheGridAsADropDown() throws Exception {
        add("A", 0);
        start(2);
        View anchor = cells();

        QuickDialWindow window = new QuickDialWindow(controller.get());
        assertFalse(window.isShowing());
        // Dismissing before showing is harmless.
        window.dimiss();
        window.show(anchor);
        idle(200);
        // The popup builds its own drag layer and loads the rows into it separately.
        DragCellLayout popupCells = window.getQuickDialDragLayer().findViewById(R.id.qd_workspace_cell);
        waitFor("popup grid", () -> popupCells.getChildCount() == 2);

        assertTrue(window.isShowing());
        assertEquals("A", ((MxQuickItemView) popupCells.getChildAt(0)).getText());
        // A click on the popup tile opens the URL just as a tap on the main grid does.
        popupCells.getChildAt(0).performClick();
        assertEquals(url("A"), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        window.dimiss();
        assertFalse(window.isShowing());
        // The popup's layer is also a broadcast listener and must be removed here, since @After
        // only removes the main one.
        BroadcastDispatcher.getInstance().unRegisterListener(window.getQuickDialDragLayer());
    }
}
