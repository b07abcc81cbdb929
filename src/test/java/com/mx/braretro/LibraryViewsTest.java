/*
 * Robolectric checks of the library's views and services: stroke gestures; the draggable
 * fullscreen button with its stored position, progress text and show/hide toggling; the clearable
 * edit text and the context-menu list; skin resource fallback; named SQLite databases through
 * create, upgrade and close; XML pull parsing and DOM building; and the current-activity holder.
 * Most tests drive a real component with synthetic MotionEvents or callbacks, record what it
 * reports in a list and compare that list in one assertion, so the order is checked as well as the
 * content.
 */
package com.mx.braretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mx.braretro.xmlhandler.XmlHandlerBase;
import com.mx.braretro.xmlhandler.XmlParser;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest extends QuickDialTestBase {

    /**
     * Down time is 0 and there is no meta state; the event time is now, so events made one after
     * another carry non-decreasing times.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void gestureStrokesAreNamedAndDiagonalOnesIgnored() {
        List<String> gestures = new ArrayList<>();
        MxGestureDetector detector = new MxGestureDetector(app, new MxGestureDetector.MxGestureListener() {
            @Override
            public void onGestureProformed(String gestureDesc) {
                gestures.add(gestureDesc);
            }
        });
        // The first stroke moves about 60 px right twice with 2 px of drift, then about 60 px down
        // twice, and is reported as "R-D". The second stroke steps 60 right and 50 down together,
        // and since the list holds one entry, it must add nothing.
        float[][] rightThenDown = { { 100, 100 }, { 160, 102 }, { 220, 104 }, { 222, 164 }, { 224, 224 } };
        float[][] diagonal = { { 0, 0 }, { 60, 50 }, { 120, 100 } };
        for (float[][] stroke : new float[][][] { rightThenDown, diagonal }) {
            detector.regonizeMxGesture(event(MotionEvent.ACTION_DOWN, stroke[0][0], stroke[0][1]));
            for (int i = 1; i < stroke.length; i++) {
                detector.regonizeMxGesture(event(MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1]));
            }
            detector.regonizeMxGesture(event(MotionEvent.ACTION_UP, stroke[stroke.length - 1][0], stroke[stroke.length - 1][1]));
        }
        assertEquals(Arrays.asList("R-D"), gestures);
    }

    @Test
    public void fullscreenButtonDragsStoresItsPlaceShowsAndShowsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MxFullscreenButton button = new MxFullscreenButton(activity);
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Every touch on the parent goes to moveView first; the non-short-circuit | makes
                // super.dispatchTouchEvent run even when moveView returns true.
                return button.moveView(this, ev) | super.dispatchTouchEvent(ev);
            }
        };
        parent.addView(button, new FrameLayout.LayoutParams(100, 60));
        activity.setContentView(parent);
        idle(10);
        List<String> calls = new ArrayList<>();
        button.setFullscreenEvent(new MxFullscreenButton.FullscreenEvent() {
            public void show() {
                calls.add("show");
            }

            public void hide() {
                calls.add("hide");
            }
        });
        button.setup(parent, false);

        // The drag view is marked pressed, as a finger on it would leave it, before the stroke is
        // fed in.
        button.getDragView().setPressed(true);
        button.moveView(parent, event(MotionEvent.ACTION_DOWN, 10, 10));
        button.moveView(parent, event(MotionEvent.ACTION_MOVE, 150, 200));
        button.moveView(parent, event(MotionEvent.ACTION_UP, 150, 200));
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        // The finger ends at 150,200. The expected 100 and 170 equal that point minus half the
        // button's 100x60, and they are stored under per-orientation keys, here portrait.
        assertEquals(100, MxBrowserProperties.getInstance().getPreferenceValues(button.getStorageVariable(orientation, "x"), -1));
        assertEquals(170, MxBrowserProperties.getInstance().getPreferenceValues(button.getStorageVariable(orientation, "y"), -1));
        assertEquals(100, button.getLeft());
        // A tap through the window, below the action bar, whose finger slips 3 px is no drag.
        int[] at = new int[2];
        // Taking the parent's window offset makes the point 120,190 in parent terms land inside
        // the button (left 100 to 200, top 170 to 230) when it is sent through the decor view.
        parent.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 120, at[1] + 190));
        window.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at[0] + 123, at[1] + 190));
        assertTrue(at[1] > 0 && button.getDragView().isPressed());
        assertEquals(100, button.getLeft());

        // Partial progress shows as a percentage, and 100 clears the text.
        button.setProgress(42);
        assertEquals("42%", ((Button) button.getDragView()).getText().toString());
        button.setProgress(100);
        assertEquals("", ((Button) button.getDragView()).getText().toString());

        // The drag view is unpressed so the next two calls act as plain clicks: the first reports
        // show, the second hide, after which the button is expected to be gone and disabled.
        button.getDragView().setPressed(false);
        button.getDragView().performClick();
        button.getDragView().performClick();
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(button.isEnabled());
        // The callback list is compared after this move, so a move on the hidden button must not
        // add to it.
        button.moveView(parent, event(MotionEvent.ACTION_MOVE, 150, 200));
        assertEquals(Arrays.asList("show", "hide"), calls);
    }

    @Test
    public void editTextClearsAndListViewOpensItsContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setText returns the MxEditText itself, so creating it and setting text can be chained.
        // The clear button both empties the text and hides itself.
        MxEditText edit = new MxEditText(activity).setText("abc");
        edit.getClearBtn().performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, edit.getClearBtn().getVisibility());

        MxListView list = new MxListView(activity);
        activity.setContentView(list);
        List<View> menus = new ArrayList<>();
        // A long click on the empty list must open its context menu with the list itself as the
        // view.
        list.setOnCreateContextMenuListener((menu, view, info) -> menus.add(view));
        assertTrue(list.performLongClick());
        assertEquals(Arrays.asList(list), menus);
        list.destory();
    }

    @Test
    public void skinLookupsFallBackToTheAppsOwnResources() throws Exception {
        SkinResource skin = SkinResource.getInstance();
        // With no skin package given, and with one that isn't installed, lookups return the app's
        // own string.
        assertEquals(app.getString(R.string.bp_add_item), skin.getString(R.string.bp_add_item));
        assertEquals(app.getString(R.string.bp_add_item), skin.getString("com.example.absent.skin", R.string.bp_add_item));
        // hasIt is expected to be true for the absent package until markAsAvailable is called on
        // it, and false after.
        assertTrue(skin.hasIt("com.example.absent.skin"));
        skin.markAsAvailable("com.example.absent.skin");
        assertFalse(skin.hasIt("com.example.absent.skin"));
        assertEquals(app.getResources().getColor(R.color.qb_black), skin.getColor(R.color.qb_black));
        // The animation and the default DIY drawable come from the app's resources: two frames,
        // and a BitmapDrawable before any picture is set.
        assertEquals(2, ((AnimationDrawable) skin.getAnimationDrawable(R.anim.fs_show_progress_bg_anim)).getNumberOfFrames());
        assertTrue(skin.getDiySkinDrawable() instanceof BitmapDrawable);

        File picture = new File(temp.getRoot(), "diy.png");
        // A 12x12 cyan PNG written under the test's temporary folder becomes the DIY picture once
        // its path is stored under diy_skin_pic. commit writes synchronously, so the next lookup
        // sees it.
        Files.write(picture.toPath(), AppUtils.bitmap2byte(AppUtils.createBitmapFromColor(Color.CYAN, 12, 12)));
        app.getSharedPreferences("skin", 0).edit().putString("diy_skin_pic", picture.getPath()).commit();
        assertEquals(12, ((BitmapDrawable) skin.getDiySkinDrawable()).getBitmap().getWidth());
    }

    @Test
    public void databasesAreCreatedUpgradedAndClosedByName() {
        List<String> calls = new ArrayList<>();
        SqliteDbManager.DbInitCallBack callBack = new SqliteDbManager.DbInitCallBack() {
            public void onCreate(String dbName, SQLiteDatabase db) {
                calls.add("create " + dbName);
                // Creating table t here lets the inserted row show later that the upgrade kept the
                // existing file.
                db.execSQL("CREATE TABLE t (v INTEGER)");
            }

            public void onUpgrade(String dbName, SQLiteDatabase db, int oldver, int newver) {
                calls.add("upgrade " + oldver + ">" + newver);
            }
        };
        SqliteDbManager manager = SqliteDbManager.getInstance();
        manager.registerAppDataBase("lib.db", 1, callBack);
        // Registration alone counts as open, before getDataBase is ever called.
        assertTrue(manager.isOpenDatabase("lib.db"));
        manager.getDataBase(app, "lib.db").execSQL("INSERT INTO t VALUES (?)", new Object[] { 7 });
        // Closing also unregisters the name, so getDataBase must throw IllegalStateException until
        // the name is registered again.
        manager.closeDataBase("lib.db");
        try {
            manager.getDataBase(app, "lib.db");
            fail("a closed database is no longer registered");
        } catch (IllegalStateException expected) {
        }
        // Re-registering at version 2 reopens the same file: onUpgrade from 1 to 2 runs instead of
        // onCreate, and the row holding 7 is still there.
        manager.registerAppDataBase("lib.db", 2, callBack);
        try (Cursor c = manager.getDataBase(app, "lib.db").rawQuery("SELECT v FROM t", null)) {
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
        }
        manager.closeDataBase("lib.db");
        assertEquals(Arrays.asList("create lib.db", "upgrade 1>2"), calls);

        // A name that was registered but never fetched can still be closed, and is then reported
        // as not open.
        manager.registerAppDataBase("unopened.db", 1, callBack);
        manager.closeDataBase("unopened.db");
        assertFalse(manager.isOpenDatabase("unopened.db"));
    }

    @Test
    public void xmlParserHandsEventsFromTheRootAndBuildsDocuments() throws Exception {
        List<String> events = new ArrayList<>();
        new XmlParser(new XmlHandlerBase() {
            @Override
            public void doParse(XmlPullParser parser, int eventCode) {
                if (eventCode == XmlPullParser.START_TAG) {
                    events.add("<" + parser.getName());
                } else if (eventCode == XmlPullParser.END_TAG) {
                    events.add(parser.getName() + ">");
                }
            }
        }).parse(new StringReader("<?xml version=\"1.0\"?><!-- note --><a x=\"1\"><b/>text</a>"));
        // Only tags are recorded. The XML declaration, the comment and the text give no entries,
        // and the self-closing b yields both a start and an end tag event.
        assertEquals(Arrays.asList("<a", "<b", "b>", "a>"), events);

        // buildDocument returns a DOM Document. The text between the items is not an element, so
        // item(1) is the second item.
        Element root = new XmlParser().buildDocument(new StringReader("<root k=\"v\"><item n=\"1\"/>t<item n=\"2\"/></root>"))
                .getDocumentElement();
        assertEquals("root", root.getTagName());
        assertEquals("v", root.getAttribute("k"));
        assertEquals(2, root.getElementsByTagName("item").getLength());
        assertEquals("2", ((Element) root.getElementsByTagName("item").item(1)).getAttribute("n"));
    }

    @Test
    public void activityManagerKeepsTheCurrentActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // freshCurrentActivity records the given activity as current, and the handler from
        // getLeisurelylHandler is expected to run on the main looper.
        MxActivityManager.getsInstance().freshCurrentActivity(activity);
        assertSame(activity, MxActivityManager.getsInstance().getCurrentActivity());
        assertSame(Looper.getMainLooper(), MxActivityManager.getsInstance().getLeisurelylHandler().getLooper());
    }
}
