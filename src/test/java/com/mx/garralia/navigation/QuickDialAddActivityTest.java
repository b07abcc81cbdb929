/*
 * Tests QuickDialAddActivity end to end on the shared base: tab switching, the manual add and edit
 * form with its validation and duplicate check, the recommended-sites list loaded page by page
 * from the stub with icons, cache files and add/remove toggles, and the failure prompt with
 * tap-to-retry. Each activity is opened from an intent action and given 100 ms of looper time.
 * Results are read from the mxquickdial table of the user database and from the latest toast.
 * Cached page files are deleted before each test, so every list load has to go to the stub.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickDialAddActivityTest extends QuickDialTestBase {

    /** The page's cache file; the fragment fixes its folder when its class loads. */
    private static File cached(int page) throws ReflectiveOperationException {
        // dataFileBase is a private static field read by reflection; the page number and .json are
        // appended to it, so page 1 is the base path followed by 1.json.
        Field base = QuickDialRecommendFragment.class.getDeclaredField("dataFileBase");
        base.setAccessible(true);
        return new File(base.get(null) + "" + page + ".json");
    }

    @Before
    public void forgetCachedPages() throws ReflectiveOperationException {
        cached(1).delete();
        cached(2).delete();
    }

    private QuickDialAddActivity open(Intent intent) {
        intent.setClass(app, QuickDialAddActivity.class);
        // setup takes the activity through create, start and resume before the looper gets its 100
        // ms.
        QuickDialAddActivity activity = Robolectric.buildActivity(QuickDialAddActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private QuickDialAddActivity open(String action) {
        return open(new Intent(action));
    }

    private static String stored(String column, String url) {
        // Only rows with deleted=0 count, so a removed quick dial reads as null; only the first
        // matching row is read.
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery(
                "SELECT " + column + " FROM mxquickdial WHERE url=? AND deleted=0", new String[] { url })) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Depth-first search, the view itself included, that returns the first view of the type in
     * child order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tabLabelsSwitchPagesAndTheEditActionOpensTheSecond() {
        QuickDialAddActivity activity = open("com.mx.quickdial.ADD_QUICKDIAL");
        ViewPager pager = activity.findViewById(R.id.quickdial_add_viewpager);
        TextView websites = activity.findViewById(R.id.textview_websites);
        TextView manually = activity.findViewById(R.id.textview_add_manually);
        assertEquals(0, pager.getCurrentItem());

        // The selected label turns white, the other takes the normal colour, and only the selected
        // tab's indicator stays visible.
        manually.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.WHITE, manually.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.quickdial_add_toppanel_normal), websites.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout_third_tab_indicator).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearlayout_first_tab_indicator).getVisibility());
        websites.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.WHITE, websites.getCurrentTextColor());

        // The edit action opens straight on the manual page.
        ViewPager editPager = open("com.mx.quickdial.EDIT_QUICKDIAL").findViewById(R.id.quickdial_add_viewpager);
        assertEquals(1, editPager.getCurrentItem());
    }

    @Test
    public void addManuallyChecksTheFieldsAndStoresANewUrlOnce() throws Exception {
        QuickDialAddActivity activity = open("com.mx.quickdial.ADD_QUICKDIAL");
        EditText title = activity.findViewById(R.id.qd_title_edit);
        EditText url = activity.findViewById(R.id.qd_url_edit);
        Button ok = activity.findViewById(R.id.qd_ok);

        // The title is checked before the URL, and each click stops at the first empty field and
        // sets that field's error.
        ok.performClick();
        assertEquals(activity.getString(R.string.bm_error_title_empty), title.getError().toString());
        title.setText("Kit's Notes");
        ok.performClick();
        assertEquals(activity.getString(R.string.bm_error_url_empty), url.getError().toString());
        url.setText("example.org/kit's");
        ok.performClick();

        waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.quick_dial_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals("stored as typed", "Kit's Notes", stored("title", "http://example.org/kit's"));

        // Adding the same URL again under another title is refused with the exists toast, and the
        // activity stays open.
        QuickDialAddActivity again = open("com.mx.quickdial.ADD_QUICKDIAL");
        ((EditText) again.findViewById(R.id.qd_title_edit)).setText("Other");
        ((EditText) again.findViewById(R.id.qd_url_edit)).setText("http://example.org/kit's");
        again.findViewById(R.id.qd_ok).performClick();
        waitFor("exists toast", () -> again.getString(R.string.quick_dial_url_had_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void editFillsTheFieldsAndSavesTheRow() throws Exception {
        // The row id from the insert travels as an int extra named id, which the save uses to find
        // the row.
        long row = QuickDialDbWrapper.addQuickDial("Old", "http://old.example/");
        Intent intent = new Intent("com.mx.quickdial.EDIT_QUICKDIAL")
                .putExtra("title", "Old").putExtra("url", "http://old.example/").putExtra("id", (int) row);
        QuickDialAddActivity activity = open(intent);
        EditText title = activity.findViewById(R.id.qd_title_edit);
        Button ok = activity.findViewById(R.id.qd_ok);
        assertEquals("Old", title.getText().toString());
        assertEquals("http://old.example/", ((EditText) activity.findViewById(R.id.qd_url_edit)).getText().toString());
        // In edit mode the button shows the edit label.
        assertEquals(activity.getString(R.string.quickdial_add_button_edit), ok.getText().toString());

        title.setText("New");
        ok.performClick();

        waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.quick_dial_edit_success), ShadowToast.getTextOfLatestToast());
        // The row under the unchanged URL now holds the new title.
        assertEquals("New", stored("title", "http://old.example/"));
    }

    /** Decodes the picture through the host's graphics, as the start does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recommendedSitesPageScrollAndToggleTheirQuickDial() throws Exception {
        // A 16 by 16 solid blue PNG is every site's icon; pixel (8, 8) is read later to prove the
        // served picture came through.
        byte[] png = AppUtils.bitmap2byte(AppUtils.createBitmapFromColor(Color.BLUE, 16, 16));
        new File(data, "apps").mkdirs();
        Files.write(new File(data, "apps/icon.png").toPath(), png);
        StringBuilder apps = new StringBuilder();
        // Twelve JSON lines with percent-encoded URLs; site 1 is marked new and site 2
        // recommended. Page 1 shows ten of them and page 2 brings the total to twelve.
        for (int i = 1; i <= 12; i++) {
            apps.append("{\"appname\":\"Site ").append(i).append("\",\"description\":\"About ").append(i)
                    .append("\",\"categorytitle\":\"News\",\"icon\":\"http://static.vendor.example/apps/icon.png\",")
                    .append("\"url\":\"http%3A%2F%2Fsite").append(i).append(".example%2F\",\"isnew\":")
                    .append(i == 1 ? 1 : 0).append(",\"iscommend\":").append(i == 2 ? 1 : 0).append("}\n");
        }
        write("apps.jsonl", apps.toString());

        QuickDialAddActivity activity = open("com.mx.quickdial.ADD_QUICKDIAL");
        ListView list = find(activity.findViewById(R.id.quickdial_add_viewpager), ListView.class);
        // Ten entries on page 1, and at least two rows laid out so the second row can be checked
        // too.
        waitFor("page 1", () -> list.getCount() == 10 && list.getChildCount() > 1);
        File page1 = cached(1);
        // Once loaded, the page is written to its cache file, which holds the tenth entry.
        waitFor("page 1 cached", page1::exists);
        assertTrue(new String(Files.readAllBytes(page1.toPath())).contains("\"appname\":\"Site 10\""));
        View first = list.getChildAt(0);
        assertEquals("Site 1", ((TextView) first.findViewById(R.id.quickdial_recommend_sitename)).getText().toString());
        assertEquals("About 1", ((TextView) first.findViewById(R.id.quickdial_recommend_description)).getText().toString());
        assertEquals("News", ((TextView) first.findViewById(R.id.quickdial_recommend_category)).getText().toString());
        // isnew 1 shows the new mark and iscommend 1 the hot mark; each is gone otherwise.
        assertEquals(View.VISIBLE, first.findViewById(R.id.quickdial_recommend_feature_new).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.quickdial_recommend_feature_hot).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.quickdial_recommend_feature_hot).getVisibility());
        ImageView add = first.findViewById(R.id.quickdial_recommend_add);
        ImageView favicon = first.findViewById(R.id.quickdial_recommend_favicon);
        // The icon is fetched and set in the background, so it is awaited rather than checked at
        // once.
        waitFor("icon", () -> favicon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) favicon.getDrawable()).getBitmap().getPixel(8, 8) == Color.BLUE);
        waitFor("add mark", () -> add.getBackground() != null);
        assertEquals(R.drawable.quickdial_mostvisited_add, shadowOf(add.getBackground()).getCreatedFromResId());

        // Tapping a site not yet added stores it under its decoded URL, with its title and the
        // icon bytes.
        list.performItemClick(first, 0, 0);
        waitFor("added", () -> stored("title", "http://site1.example/") != null);
        assertEquals("Site 1", stored("title", "http://site1.example/"));
        try (Cursor c = BrowserDatabase.getInstance().getUserDb().rawQuery(
                "SELECT icon FROM mxquickdial WHERE url=?", new String[] { "http://site1.example/" })) {
            c.moveToFirst();
            byte[] icon = c.getBlob(0);
            // The stored blob decodes back to blue, so the downloaded icon itself was saved.
            assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(8, 8));
        }
        waitFor("added mark", () -> shadowOf(add.getBackground()).getCreatedFromResId() == R.drawable.quickdial_mostvisited_added);
        // A second tap on the same row removes it and shows the deleted toast, after which no live
        // row remains.
        list.performItemClick(first, 0, 0);
        waitFor("removed", () -> activity.getString(R.string.qd_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stored("title", "http://site1.example/"));

        // A drag upward from y 350 in 40 events 40 pixels apart, one down, 38 moves and one up,
        // with 16 ms of looper time after each, scrolls to the end of the list, which loads page
        // 2.
        long down = SystemClock.uptimeMillis();
        for (int y = 350, step = 0; step < 40; y -= 40, step++) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    step == 0 ? MotionEvent.ACTION_DOWN : step == 39 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0);
            list.dispatchTouchEvent(event);
            idle(16);
        }
        waitFor("page 2", () -> list.getCount() == 12);
        // The page 2 request went to getapp.php with page=2 in its query.
        assertTrue(requests().contains("getapp.php?os=Android&dev=1&apl=35&country=US&lang=en&nav=1&page=2&cv=1"));
    }

    @Test
    public void withoutDataOrServerTheFailureShowsAndATapRetries() throws Exception {
        // With the stub stopped the proxy port is closed, and with no cache file the first load
        // fails.
        stopStub();
        QuickDialAddActivity activity = open("com.mx.quickdial.ADD_QUICKDIAL");
        TextView prompt = activity.findViewById(R.id.qd_recommend_loaded_prompt);
        waitFor("failure", () -> activity.getString(R.string.qd_recommend_loaded_failure).equals(prompt.getText().toString()));
        // On failure the spinner is hidden.
        assertEquals(View.GONE, ((ProgressBar) activity.findViewById(R.id.qd_recommend_loading)).getVisibility());

        // New data and a restarted stub, on a new port written to the proxy settings, are in place
        // before the tap on the prompt's grandparent view retries the load.
        write("apps.jsonl", "{\"appname\":\"Back\",\"url\":\"http://back.example/\",\"icon\":\"\"}\n");
        startStub();
        ((View) prompt.getParent().getParent()).performClick();
        ListView list = find(activity.findViewById(R.id.quickdial_add_viewpager), ListView.class);
        // The retried load shows the single served entry.
        waitFor("retry", () -> list.getCount() == 1);
    }

}
