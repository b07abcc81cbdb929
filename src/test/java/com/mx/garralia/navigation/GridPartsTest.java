/*
 * Checks the quick-dial grid's helpers without an activity: CellManager's index arithmetic,
 * DragFolderSettings' row counts and title shortening, DragCellScrollView's sizing of its single
 * child, and the view tree QuickDialItem builds. DragFolderSettings is a singleton, so the column
 * counts set here stay in force for later callers in the same process.
 */
package com.mx.garralia.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridPartsTest {

    @Test
    public void cellsAreNumberedRowByRowAndClampedAtTheEnd() {
        // Four columns and three rows give 12 cells numbered row by row from 0: index 9 is column
        // 1, row 2, because 9 = 2 × 4 + 1.
        CellManager cells = new CellManager(4, 3);
        assertEquals(12, cells.getCount());
        assertArrayEquals(new int[] { 1, 2 }, cells.getIndexParamsFromIndex(9));
        assertEquals(9, cells.getIndexList(1, 2));
        // An index past the end clamps to the last cell, column 3, row 2.
        assertArrayEquals(new int[] { 3, 2 }, cells.getIndexParamsFromIndex(50));
        // An array that is not a column-and-row pair gives -1.
        assertEquals(-1, cells.getIndexListForArray(new int[] { 1 }));
        assertEquals(0, new CellManager().getCount());
    }

    @Test
    public void settingsRoundRowsUpAndShortenTitles() {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        settings.setmWorkSpaceColumns(4);
        settings.setmFolerColumns(3);
        // Rows round up: 10 items in 4 columns need 3 rows, 8 need exactly 2, 6 items over the
        // folder's 3 columns need 2, and 0 items need 0.
        assertEquals(3, settings.getScreenRow(10, false));
        assertEquals(2, settings.getScreenRow(8, false));
        assertEquals(2, settings.getScreenRow(6, true));
        assertEquals(0, settings.getScreenRow(0, true));
        // A long title keeps its first three and last two characters around an ellipsis, so the
        // ten-character abcdefghij becomes abc...ij; a six-character title stays whole.
        assertEquals("abc...ij", settings.formatQuikcItemTitle("abcdefghij"));
        assertEquals("abcdef", settings.formatQuikcItemTitle("abcdef"));
        settings.setPortrait(true);
        assertEquals(settings.getmDragLayerPaddingTopPixPortrait(), settings.getmDragLayerPaddingTopPix());
    }

    @Test
    public void scrollViewGivesItsChildTheSetHeight() {
        DragCellScrollView scroll = new DragCellScrollView(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        scroll.addView(child);
        // The raw ints 300 and 200 are MeasureSpecs in UNSPECIFIED mode, yet the child is still
        // measured exactly to the view's width and the set height.
        scroll.measure(300, 200);
        scroll.layout(0, 0, 300, 200);
        assertEquals(200, scroll.getChildHeight());
        assertEquals(200, child.getHeight());
        assertEquals("measured exactly", 300, child.getMeasuredWidth());
        // Moving the scroll view leaves the child at left 0 in the parent's own coordinates and
        // keeps its height.
        scroll.layout(10, 20, 310, 220);
        assertEquals(0, child.getLeft());
        assertEquals(200, child.getHeight());

        // A set height of 500 makes the child taller than the 200-pixel view, which keeps its own
        // height.
        scroll.invalidateChildHeight(500);
        scroll.requestLayout();
        scroll.measure(300, 200);
        scroll.layout(0, 0, 300, 200);
        assertEquals(500, scroll.getChildHeight());
        assertEquals(500, child.getHeight());
        assertEquals(200, scroll.getHeight());
    }

    @Test
    public void quickDialItemFramesACentredIconOverItsTitle() {
        // 96 is the item's frame width and 48 its icon size, as the assertions below show.
        QuickDialItem item = new QuickDialItem(RuntimeEnvironment.getApplication(), 96, 48);
        FrameLayout.LayoutParams icon = (FrameLayout.LayoutParams) item.mItemIcon.getLayoutParams();
        assertEquals(48, icon.width);
        assertEquals(Gravity.CENTER, icon.gravity);
        assertEquals(96, ((View) item.mItemIcon.getParent()).getLayoutParams().width);
        assertEquals(View.GONE, item.mDeleteButton.getVisibility());
        assertEquals(1, item.mItemTitle.getMaxLines());
    }
}
