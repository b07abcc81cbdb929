/*
 * Places tile views at pixel rectangles worked out from their cell numbers, answers which cells
 * are free for a drop, and remembers the tile under each touch-down. initChildLocation must run
 * first: it sets the column count used for spacing and replaces the CellManager that maps cells to
 * indexes. A cell's pixel x depends on the measured width, so coordinates built before the first
 * measure have no gaps. Every child needs this class's LayoutParams, as checkLayoutParams demands.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The grid of cells holding the tiles of a workspace or of a folder. Cells are numbered row by row
 * (CellManager). Each child's LayoutParams names its cell; the cell's pixel place and size come
 * from DragFolderSettings and are worked out again on every measure. The tag is a CellInfo whose
 * cell is the child under the last touch-down, or null for empty space.
 */
public class DragCellLayout extends ViewGroup {

    /**
     * Built without a size until initChildLocation replaces it.
     */
    private CellManager mCellManager = new CellManager();
    private int mColumns;
    private int mRows;
    private boolean mIsFolder = false;
    private DragLayerLayout mDragLayer;
    private DragWorkspace mWorkspace;
    /**
     * The same object is the view's tag, so a reader of getTag sees the cell set by the latest
     * touch-down.
     */
    private final CellInfo mCellInfo = new CellInfo();

    public DragCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTag(mCellInfo);
    }

    public void initChildLocation(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
        mCellManager = new CellManager(columns, rows);
        // Relayout so every child is placed again with the new column count.
        requestLayout();
    }

    public int getColumns() {
        return mColumns;
    }

    public int getRows() {
        return mRows;
    }

    public int getCellManagerCount() {
        return mCellManager.getCount();
    }

    /**
     * {cellX, cellY} of the cell with this index; an index past the end gives the last cell.
     */
    public int[] getCellParamsFromIndex(int index) {
        return mCellManager.getIndexParamsFromIndex(index);
    }

    public int getIndexParams(int cellX, int cellY) {
        return mCellManager.getIndexList(cellX, cellY);
    }

    public int getNextAddIndex() {
        // A child-order index for addChildView, not a cell index.
        return getChildCount();
    }

    public boolean isFull() {
        // Fullness is judged by child count against SCREEN_APP_COUNT, not by the number of cells.
        return getChildCount() >= DragFolderSettings.SCREEN_APP_COUNT;
    }

    /**
     * The pixels depend on the current measured width, so call this after a measure.
     */
    public LayoutParams getCalculateCoordinateLayoutParams(int[] cell) {
        LayoutParams lp = new LayoutParams(cell[0], cell[1], 1, 1);
        setCoordinate(lp);
        return lp;
    }

    public LayoutParams getCellLayoutLayoutParams(View child) {
        return (LayoutParams) child.getLayoutParams();
    }

    public void setLayoutParamsCoordinate(LayoutParams lp, int cellX, int cellY) {
        lp.cellX = cellX;
        lp.cellY = cellY;
        // No relayout is requested; onMeasure works out the same pixels on the next pass.
        setCoordinate(lp);
    }

    /**
     * Inserts the child at the index with the LayoutParams it already has.
     */
    public void addChildView(View child, int index) {
        addView(child, index);
    }

    public int getIndexChildAt(View child) {
        return indexOfChild(child);
    }

    public int getCellHeight() {
        return DragFolderSettings.getInstance().getCellHeight();
    }

    /**
     * The space above and below the rows.
     */
    public int getVertiaclPadding(int rows) {
        // Twice the top offset, assuming equal space below; a top offset of 12 px gives 24.
        return 2 * getCellTop();
    }

    public int[] getVisibleLocation() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return location;
    }

    /**
     * Passes the edit state (DragFolderSettings.QD_KILL_BTN_*) on to every tile.
     */
    public void setUpdateState(int state) {
        // Every child must be a DragItemView, or the cast fails.
        for (int i = 0; i < getChildCount(); i++) {
            ((DragItemView) getChildAt(i)).updateView(state);
        }
    }

    public void setIsFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public void setLauncher(DragLayerLayout dragLayer) {
        mDragLayer = dragLayer;
    }

    public void setWorkspcce(DragWorkspace workspace) {
        mWorkspace = workspace;
    }

    /**
     * The drag layer hides the child and draws its image while it is dragged.
     */
    public void onDragChild(View child) {
    }

    public void onDropAborted(View child) {
        // Relayout puts the child back at the pixels of the cell its LayoutParams still name.
        requestLayout();
    }

    /**
     * The cells no child but ignoreView stands in. occupied, when given, has one entry per cell
     * and is filled in.
     */
    public CellInfo findAllVacantCells(boolean[] occupied, View ignoreView) {
        // A caller's array is not cleared first, so entries it already holds as true stay
        // occupied.
        if (occupied == null) {
            occupied = new boolean[getCellManagerCount()];
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int index = getIndexParams(lp.cellX, lp.cellY);
            // ignoreView is left out so its own cell counts as free, and a negative index from
            // CellManager is skipped.
            if (child != ignoreView && index >= 0) {
                occupied[index] = true;
            }
        }
        CellInfo info = new CellInfo();
        // With 4 columns and 2 rows and children in cells 0, 1 and 5, the result lists cells 2, 3,
        // 4, 6 and 7 in index order, each as {cellX, cellY}, e.g. 6 as {2, 1}.
        for (int i = 0; i < occupied.length; i++) {
            if (!occupied[i]) {
                info.mVacantCells.add(getCellParamsFromIndex(i));
            }
        }
        return info;
    }

    /**
     * The vacant cell whose top-left lies nearest the pixel, or null when none is vacant. Every
     * cell spans one by one.
     */
    public int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY, CellInfo vacant, int[] recycle) {
        int[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int[] cell : vacant.mVacantCells) {
            // Each candidate gets throwaway LayoutParams only to read its pixel top-left.
            LayoutParams lp = getCalculateCoordinateLayoutParams(cell);
            double distance = Math.hypot(lp.x - pixelX, lp.y - pixelY);
            // Strict less-than keeps the first of equal distances, so a tie goes to the lowest
            // cell index. With cells 96 px wide, gaps of 19 and a top of 10, cell {1, 0} sits at
            // (134, 10), so a touch at (150, 30) is hypot(16, 20) ≈ 25.6 px from it.
            if (distance < nearestDistance) {
                nearest = cell;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            return null;
        }
        // The cell is copied into recycle when given, so the caller's array is reused and the
        // vacant list's own arrays are not handed out.
        int[] result = recycle != null ? recycle : new int[2];
        result[0] = nearest[0];
        result[1] = nearest[1];
        return result;
    }

    private int getCellTop() {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        // Folders and workspaces take their top offset from different settings.
        return mIsFolder ? settings.getmFolderCellMarginTop() : settings.getmDragLayerPaddingTopPix();
    }

    /**
     * Size and pixel place of the lp's cell: the columns are spread evenly across the width.
     */
    private void setCoordinate(LayoutParams lp) {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        int cellWidth = settings.getCellWidth();
        // Gaps share the width left after the cells equally, one more gap than columns: width 480
        // with 4 columns of 96 px gives (480 - 384) / 5 = 19, so column 2 starts at 19 + 2 * 115 =
        // 249. Cells wider than the view give gap 0 and pack from the left; with no columns set
        // the gap is 0.
        int gap = mColumns > 0 ? Math.max(0, (getMeasuredWidth() - mColumns * cellWidth) / (mColumns + 1)) : 0;
        lp.width = cellWidth;
        lp.height = settings.getCellHeight();
        lp.x = gap + lp.cellX * (cellWidth + gap);
        // Rows sit directly under one another with no vertical gap.
        lp.y = getCellTop() + lp.cellY * lp.height;
    }

    /**
     * The parents pass plain sizes, not measure specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's mode is ignored and its size taken as is.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Pixels are worked out again on every measure, so a width change or a new cellX/cellY
            // takes effect here, and each child is measured to exactly one cell.
            setCoordinate(lp);
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only touch-down updates the cell; later events in the gesture leave it as it was.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mCellInfo.cell = null;
            Rect frame = new Rect();
            // Checked from the last child down, so where tiles overlap the one drawn on top wins;
            // hidden children are passed over.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                child.getHitRect(frame);
                if (child.getVisibility() == VISIBLE && frame.contains((int) ev.getX(), (int) ev.getY())) {
                    mCellInfo.cell = child;
                    break;
                }
            }
        }
        // Never intercepts, so children keep receiving the events.
        return false;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied; the cell is {0, 0}.
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without LayoutParams goes to cell {0, 0}.
        return new LayoutParams(0, 0, 1, 1);
    }

    /**
     * A cell slot; cellX and cellY name the cell, x, y, width and height are its pixels.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        /**
         * Spans are stored, but placement always covers a single cell.
         */
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        public int x;
        public int y;
        public boolean isChange;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        /**
         * Pixels are not updated here; they follow at the next measure or setCoordinate call.
         */
        public void setCell(int[] xy) {
            cellX = xy[0];
            cellY = xy[1];
        }
    }

    /**
     * Serves two uses: as the tag it holds the touched cell, and from findAllVacantCells it holds
     * the free cells.
     */
    public static class CellInfo {
        public View cell;
        public int screen;
        final ArrayList<int[]> mVacantCells = new ArrayList<int[]>();

        public View getCell() {
            return cell;
        }

        public void clearVacantCells() {
            mVacantCells.clear();
        }
    }
}
