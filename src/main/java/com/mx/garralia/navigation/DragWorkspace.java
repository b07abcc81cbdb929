/*
 * Hosts DragCellLayout pages side by side, draws only the page at mCurrentScreen, and serves as
 * both drag source and drop target for icons. startDrag records the CellInfo and hands the item to
 * the IDragController. The drop-target callbacks (acceptDrop, onDragEnter, onDrop, onDragExit) and
 * onDropCompleted then run against the current page; on a failed drop, onDropCompleted puts the
 * item back. A vacant-cell cache is built lazily by getDropLocation and discarded on enter, exit,
 * drop, completion and addChild. setDragLayer, setDragger, setOnDragListener and
 * setOnDragOutFolderListener must be called before drags reach these callbacks, since they use
 * those fields without null checks.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.mx.beldelix.Log;

public class DragWorkspace extends ViewGroup implements DragFolderInterface.IDropTarget,
		DragFolderInterface.IDragSource {
	private static final String TAG = "DragWorkspace ";
	/**
	 * Index of the page that is drawn and used for drags and drops; within this class it is only
	 * ever set to 0.
	 */
	protected int mCurrentScreen = 0;
	protected boolean mAllowLongPress;
	private boolean isFolderChildLayout = false;
	private OnLongClickListener mLongClickListener;
	private OnTouchListener mOnTouchListener;
	private DragFolderInterface.IDragIconListener mIDragIconListener;
	private DragFolderInterface.OnDragOutFolderListener mODragOutFolderListener;

	private DragLayerLayout mDragLayer = null;
	private DragFolderInterface.IDragController mDragger;
	private DragCellLayout.CellInfo mDragInfo;
	/**
	 * Vacant cells found for one page, reused by later getDropLocation calls until
	 * clearVacantCache releases it; it is not tied to a particular layout.
	 */
	private DragCellLayout.CellInfo mVacantCache = null;
	private boolean mLocked;
	/**
	 * Reset to true at the start of each drag.
	 */
	public boolean mAppectDrop = true;

	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		
		// Returning false stops focus requests from passing into the pages.
		return false;
	}

	final Rect mDrawerBounds = new Rect();
	final Rect mClipBounds = new Rect();
	int mDrawerContentHeight;
	int mDrawerContentWidth;

	public DragWorkspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragWorkspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWorkspace();
	}

	private void initWorkspace() {
		mCurrentScreen = 0;
	}

	public void setIsFolderChildLayout(boolean result) {
		isFolderChildLayout = result;
	}

	public boolean getIsFolderChildLayout() {
		return isFolderChildLayout;
	}

	public void setDragLayer(DragLayerLayout dragLayer) {
		mDragLayer = dragLayer;
	}

	public void setDragger(DragFolderInterface.IDragController dragger) {
		mDragger = dragger;
	}

	public void addChild(View bookmark, int cellX, int cellY, int spanX,
			int spanY, boolean insert) {
		// Adding a view changes which cells are occupied, so any cached vacant cells are now
		// stale.
		clearVacantCache();

		// Items are always added to the first cell layout.
		DragCellLayout dragCellLayout = (DragCellLayout) getChildAt(0);
		DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) bookmark.getLayoutParams();
		int[] xy = dragCellLayout.getCellParamsFromIndex(dragCellLayout
				.getNextAddIndex());
		// The next free cell is used only when both coordinates are -1; for example cellX=2,
		// cellY=-1 keeps those values as given.
		if (cellX == -1 && cellY == -1) {

			cellX = xy[0];
			cellY = xy[1];
		}
		// An existing LayoutParams is reused and overwritten; it must already be a
		// DragCellLayout.LayoutParams, or the cast above throws.
		if (lp == null) {

			lp = new DragCellLayout.LayoutParams(cellX, cellY, spanX, spanY);

		} else {

			lp.cellX = cellX;
			lp.cellY = cellY;
			lp.cellHSpan = spanX;
			lp.cellVSpan = spanY;
		}
		// Index 0 puts the view first among the page's children; -1 appends it at the end.
		int index = insert ? 0 : -1;
		dragCellLayout.addView(bookmark, index, lp);
		// Each added icon gets the listener most recently passed to setOnLongClickListener, which
		// may still be null.
		bookmark.setOnLongClickListener(mLongClickListener);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Every addView overload applies this check, so getChildAt casts to DragCellLayout
		// elsewhere in the class cannot fail.
		if (!(child instanceof DragCellLayout)) {
			throw new IllegalArgumentException(
					"A Workspace can only have CellLayout children.");
		}
		super.addView(child, index, params);
	}

	@Override
	public void addView(View child) {
		if (!(child instanceof DragCellLayout)) {
			throw new IllegalArgumentException(
					"A Workspace can only have CellLayout children.");
		}
		super.addView(child);
	}

	public DragCellLayout.CellInfo getmDragInfo() {
		return mDragInfo;
	}

	public void setmDragInfo(DragCellLayout.CellInfo mDragInfo) {
		this.mDragInfo = mDragInfo;
	}

	@Override
	public void addView(View child, int index) {
		if (!(child instanceof DragCellLayout)) {
			throw new IllegalArgumentException(
					"A Workspace can only have CellLayout children.");
		}
		super.addView(child, index);
	}

	@Override
	public void addView(View child, int width, int height) {
		if (!(child instanceof DragCellLayout)) {
			throw new IllegalArgumentException(
					"A Workspace can only have CellLayout children.");
		}
		super.addView(child, width, height);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if (!(child instanceof DragCellLayout)) {
			throw new IllegalArgumentException(
					"A Workspace can only have CellLayout children.");
		}
		super.addView(child, params);
	}

	public DragCellLayout getCurrentCellLayout() {
		return (DragCellLayout) getChildAt(mCurrentScreen);
	}

	/**
	 * Returns a page only when v's direct parent is one of this workspace's children; otherwise it
	 * returns null.
	 */
	public DragCellLayout getCellLayoutByView(View v) {
		final ViewParent parent = v.getParent();
		if (parent instanceof DragCellLayout) {
			final DragCellLayout cellLayout = (DragCellLayout) parent;
			if (this.indexOfChild(cellLayout) != -1) {
				return cellLayout;
			}
		}
		return null;
	}

	private void clearVacantCache() {
		if (mVacantCache != null) {
			mVacantCache.clearVacantCells();
			mVacantCache = null;
		}
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is kept for icons added later by addChild and is also set on each existing
		// page.
		mLongClickListener = l;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setOnLongClickListener(l);
		}
	}

	public void setOnViewTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
		}
	}

	public void setOnDragListener(DragFolderInterface.IDragIconListener l) {
		mIDragIconListener = l;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only the current page is drawn; the other pages are laid out to its right but never
		// painted.
		drawChild(canvas, getChildAt(mCurrentScreen), getDrawingTime());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every page is measured at exactly the workspace's full size, whatever the spec modes
			// are.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int w, int h) {
		// Pages are placed left to right at their measured width; with three 480-pixel pages the
		// lefts are 0, 480 and 960. GONE pages take no space.
		int childLeft = 0;
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth,
						child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return super.onInterceptTouchEvent(ev);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public void startDrag(View v, DragCellLayout.CellInfo cellInfo) {
		mAppectDrop = true;
		View item = cellInfo.cell;
		mDragInfo = cellInfo;
		// Records which page the drag started from.
		mDragInfo.screen = mCurrentScreen;
		DragCellLayout current = (DragCellLayout) getChildAt(mCurrentScreen);
		// The page is told its child is being dragged before the controller starts, with this
		// workspace as the source and the item's tag as the drag info.
		current.onDragChild(item);
		mDragger.startDrag(item, DragWorkspace.this, item.getTag(), 0);
		invalidate();
	}

	@Override
	public void onDrop(DragFolderInterface.IDragSource source, View item, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		Log.d(TAG, "DragWorkspace onDrop");
		DragCellLayout cellLayout = getCurrentDropLayout();

		// Drops originating here need no action. An item from another source that is not already
		// on the current page is handed to the IDragIconListener to place it.
		if (source != this) {
			int index = cellLayout.indexOfChild(item);
			if (index == -1) {
				mIDragIconListener.onDropListener(item, cellLayout);
			}
		}
		clearVacantCache();
	}

	@Override
	public void onDragEnter(DragFolderInterface.IDragSource source, View item, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {
		clearVacantCache();
		Log.d(TAG, "DragWorkspace drop onDragEnter");
		// When an item from another source enters while the folder layout is shown, the folder is
		// closed.
		if (source != null && source != this
				&& mDragLayer.getIsFolderLayoutDisplay()) {
			mDragLayer.closeFolderChildLayout(true);
		}
	}

	@Override
	public void onDragOver(DragFolderInterface.IDragSource source, View item, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {

	}

	@Override
	public void onDragExit(DragFolderInterface.IDragSource source, View item, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {
		clearVacantCache();

	}

	private DragCellLayout getCurrentDropLayout() {
		return (DragCellLayout) getChildAt(mCurrentScreen);
	}

	@Override
	public boolean acceptDrop(DragFolderInterface.IDragSource source, View item, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {
		// acceptDrop always returns true. For a foreign source with the folder shown and not yet
		// closing, it closes the folder and tells the drag-out listener which item left. The
		// reassignment of source only changes the local parameter.
		if (source != this) {
			if (mDragLayer.getIsFolderLayoutDisplay()) {
				Log.d(TAG, "DragWorkspace drop accept drop is folderLayout show ");
				if (!mDragLayer.IsCloseFolder()) {
					mDragLayer.closeFolderChildLayout(true);
					mODragOutFolderListener.onDragOutRefreshFolder(item);
				}
			}
			source = this;
		}
		return true;
	}

	private int[] estimateDropCell(int pixelX, int pixelY, int spanX,
			int spanY, View ignoreView, DragCellLayout layout, int[] recycle) {

		// The cache is computed once, ignoring ignoreView, and later calls reuse it even for
		// another layout until one of the drag callbacks clears it.
		if (mVacantCache == null) {
			mVacantCache = layout.findAllVacantCells(null, ignoreView);
		}
		return layout.findNearestVacantArea(pixelX, pixelY, spanX, spanY,
				mVacantCache, recycle);
	}

	public int[] getDropLocation(int pixelX, int pixelY, int spanX, int spanY,
			View ignoredView, DragCellLayout targetLayout, int[] recycle) {

		final int[] dropLocation = estimateDropCell(pixelX, pixelY, spanX,
				spanY, ignoredView, targetLayout, recycle);
		return dropLocation;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		clearVacantCache();
		Log.d(TAG, "begin onDropCompleted:" + success);
		// Restoration is attempted only when the target is null or a DragItemView. An item gone
		// from the current page is re-added through the listener; one still present is restored by
		// onDropAborted.
		if (!success) {// drop failed: put the dragged item back
			if (mDragInfo != null) {
				Log.d(TAG, "DragWorkspace  drop " + mDragInfo.toString());
				View item = mDragInfo.cell;
				if (target == null || target instanceof DragItemView) {

					DragCellLayout cellLayout = getCurrentCellLayout();
					int index = cellLayout.indexOfChild(item);
					Log.d(TAG, "drop complemed false :index:" + index);
					if (index == -1) {

						mIDragIconListener.onDropListener(item, cellLayout);
					} else {

						cellLayout.onDropAborted(mDragInfo.cell);
					}
				}
			} else {
				Log.d(TAG, "drop completed the dragInfo is null");
			}
		}
		// Cleared whatever the outcome, so the next drag starts without stale info.
		mDragInfo = null;
	}

	public void removeCellLayout(DragCellLayout layout) {
		int itemCount = layout.getChildCount();

		// Only a page with no children is removed; a page that still holds items stays.
		if (itemCount == 0) {// an empty DragCellLayout is removed
			removeView(layout);
		}
	}

	/*
	 * Inflates a new cell layout from the given resource and adds it to the
	 * workspace.
	 */
	public void addCellLayoutToWorkspace(int resId) {
		// Inflated with the drag layer's context and no parent, then linked to the drag layer. It
		// is added, passing the type check, before it receives its back-reference to this
		// workspace.
		DragCellLayout newCellLayout = (DragCellLayout) LayoutInflater.from(
				mDragLayer.getContext()).inflate(resId, null);
		newCellLayout.setLauncher(mDragLayer);
		addView(newCellLayout);
		newCellLayout.setWorkspcce(this);
	}

	/**
	 * Unlocks the Workspace after it has been locked.
	 */
	public void unlock() {
		mLocked = false;
	}

	/**
	 * Locks the Workspace.
	 */
	public void lock() {
		mLocked = true;
	}

	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	public boolean isLock() {
		return mLocked;
	}

	public void setAllowLongPress(boolean allowLongPress) {
		this.mAllowLongPress = allowLongPress;
	}

	private int mUpdateState = DragFolderSettings.QD_KILL_BTN_HIDE;

	public int getUpdateState() {
		return mUpdateState;
	}

	public void setUpdateState(int updateState) {
		mUpdateState = updateState;
		// Forwards the state only to the current page; other pages keep their previous state.
		getCurrentCellLayout().setUpdateState(updateState);

	}

	public void currentAnimationSet(View view) {
		DragItemView iconView = (DragItemView) view;
	}

	public int getLastViewIndex() {
		// Index of the last page, or -1 when the workspace has no pages.
		return getChildCount() - 1;
	}

	public void setOnDragOutFolderListener(DragFolderInterface.OnDragOutFolderListener l) {
		mODragOutFolderListener = l;
	}

}
