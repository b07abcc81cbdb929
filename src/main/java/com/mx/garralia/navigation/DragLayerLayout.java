/*
 * Runs drag and drop over a grid workspace and its folders. startDrag snapshots the dragged view
 * into a slightly enlarged bitmap, may hide the original, and records the source, payload and
 * touch offset. Once mDragging is set, onInterceptTouchEvent hands the gesture to onTouchEvent.
 * That method moves the floating bitmap drawn in dispatchDraw, hit-tests nested children for an
 * IDropTarget to send enter, over and exit callbacks, and starts a self-reposting runnable that
 * scrolls the current scroll view near its edges. On release, drop asks the target to accept and
 * reports to the source through onDropCompleted, then endDrag restores state. Subclasses supply
 * the folder and persistence hooks.
 */
package com.mx.garralia.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mx.garralia.navigation.DragFolderInterface.IDropTarget;
import com.mx.beldelix.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the drag controller for sources and targets. The drag fields below are shared state
 * between startDrag, the touch handlers, drop and endDrag, so each drag must go through startDrag
 * before the touch handlers use them.
 */
@SuppressLint("NewApi")
public abstract class DragLayerLayout extends FrameLayout implements
		DragFolderInterface.IDragController, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener,
		DragFolderInterface.OnDragOutFolderListener {
	public final static String TAG = "DragLayerLayout ";

	// scroll

	private final int SCROLL_DELAY = 20;

	/**
	 * Values of mScrollState: IN_ZONE means the edge-scroll runnable is already posted and
	 * reposting itself.
	 */
	private final int SCROLL_OUTSIDE_ZONE = 0;
	private final int SCROLL_IN_ZONE = 1;
	private final int SCROLL_DELTA_X = 3;
	private final int SCROLL_DELTA_Y = 3;

	/**
	 * Values of mDirection; VerticalScrollRunnable acts only on SCROLL_TOP and SCROLL_BOTTOM.
	 */
	private final static int SCROLL_LEFT = 0;
	private final static int SCROLL_RIGHT = 1;
	private final static int SCROLL_TOP = 2;
	private final static int SCROLL_BOTTOM = 3;

	/**
	 * Serves both as the delay in ms between scroll steps and as the pixels moved per step, so at
	 * 20 each step moves 20 px every 20 ms.
	 */
	private int mScrollMove = SCROLL_DELAY;
	private float mDeltaX = 0;
	private float mDeltaY = 0;
	private int mScrollState = SCROLL_OUTSIDE_ZONE;
	private int mDirection = -1;

	/**
	 * Y limits measured from the scroll view's top: a move above mScrollVerTopZone or below
	 * mScrollVerBottomZone triggers edge scrolling. These are only placeholders until
	 * setCurrentCellScrollView computes the real values.
	 */
	private float mScrollVerTopZone = 0;
	private float mScrollVerBottomZone = 10000;
	/**
	 * Scroll view top found by getScrollViewTop plus this layout's own top; subtracted from the
	 * touch y to test the zones.
	 */
	private float mScrollViewTop = 0;
	private VerticalScrollRunnable mVerScrollRunnable = new VerticalScrollRunnable();
	private boolean mIsVerScroll = true;
	protected float mParentTop = 0;
	protected float mBottomHeight = 0;
	private DragCellScrollView mCellScrollView = null;

	/**
	 * Last touch point in this layout's coordinates. It is set on ACTION_DOWN and read by
	 * startDrag, so a drag must start during a touch.
	 */
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Half of the size the scaled bitmap gained, used to center the enlarged image over where the
	 * original view was.
	 */
	private int mBitmapOffsetX;
	private int mBitmapOffsetY;
	/**
	 * Distance from the dragged view's top-left corner to the finger at drag start, which keeps
	 * the bitmap under the finger at the same spot.
	 */
	private float mTouchOffsetX;
	private float mTouchOffsetY;

	/**
	 * Scratch objects reused on every move to avoid allocation. mDragRect serves startDrag and the
	 * hit-test walks alike.
	 */
	private final Rect mRect = new Rect();
	private final int[] mDropCoordinates = new int[2];
	private Rect mDragRect = new Rect();

	private Bitmap mDragBitmap = null;
	private View mOriginator;
	private DragFolderInterface.IDragSource mDragSource;
	private Object mDragInfo;
	/**
	 * Skipped by findDropTarget but not by getHitChildItem.
	 */
	protected View mIgnoredDropTarget;
	private DragListener mDragListener;
	/**
	 * Held in raw screen coordinates because it is tested against getRawX/getRawY; entering it
	 * tints the bitmap with mTrashPaint.
	 */
	private RectF mDragRegion;

	private boolean mEnteredRegion;
	private DragFolderInterface.IDropTarget mLastDropTarget;
	protected boolean mDragging = false;
	/**
	 * Set by startDrag and cleared once a drop is attempted or the drag ends, so each drag drops
	 * at most once.
	 */
	private boolean mShouldDrop;

	protected DragCellLayout.LayoutParams mDragInFolderParams;
	protected int mMoveIndex;

	protected boolean mIsNewFolder = false;

	protected DragWorkspace mWorkspace;
	protected boolean mUpdateDataAfterDrop = false;

	protected final Paint mTrashPaint = new Paint();
	private Paint mDragPaint;
	/**
	 * Goes STARTING in startDrag, RUNNING on the first frame that draws the bitmap, then DONE once
	 * the scale duration has passed.
	 */
	private int mAnimationState = ANIMATION_STATE_DONE;
	private static final int ANIMATION_STATE_STARTING = 1;
	private static final int ANIMATION_STATE_RUNNING = 2;
	private static final int ANIMATION_STATE_DONE = 3;

	private static final int ANIMATION_TYPE_SCALE = 1;

	private static final int ANIMATION_SCALE_UP_DURATION = 110;
	private float mAnimationFrom;
	private float mAnimationTo;
	private int mAnimationDuration;
	private long mAnimationStartTime;
	private int mAnimationType;

	/**
	 * Pixels added to the view width to get the scale factor; a view 100 wide gives (100 + 12) /
	 * 100 = 1.12.
	 */
	private static final float DRAG_SCALE = 12;
	public final static int MSG_SCR_INDICATOR_DECAY = 0;

	/**
	 * Starts locked; only lockBackWorkspace and unlockBackWorkspace change it.
	 */
	private boolean mDesktopLocked = true;

	public DragLayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// SRC_ATOP tints only the bitmap's opaque pixels, so the drag image keeps its shape while
		// over the delete region.
		mTrashPaint.setColorFilter(new PorterDuffColorFilter(0xA5FF0000,

		PorterDuff.Mode.SRC_ATOP));

	}

	public DragLayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTrashPaint.setColorFilter(new PorterDuffColorFilter(0xA5FF0000, PorterDuff.Mode.SRC_ATOP));

	}

	/**
	 * Sets the drag listner which will be notified when a drag starts or ends.
	 */
	public void setDragListener(DragListener l) {
		// Holds a single listener; a later call replaces the earlier one.
		mDragListener = l;
	}

	/**
	 * Remove the previously set drag listener.
	 */
	public void removeDragListener(DragListener l) {
		// Clears the listener whichever one is passed.
		mDragListener = null;
	}

	void setIgnoredDropTarget(View source) {
		mIgnoredDropTarget = source;
	}

	void setDeleteRegion(RectF region) {
		mDragRegion = region;
	}

	public boolean IsNewFolder() {
		return mIsNewFolder;
	}

	public DragCellLayout.LayoutParams getDragInFolderParams() {
		return mDragInFolderParams;
	}

	public void setDragInFolderParams(DragCellLayout.LayoutParams dragInFolderParams) {
		this.mDragInFolderParams = dragInFolderParams;
	}

	public void setNewFolder(boolean isNewFolder) {
		this.mIsNewFolder = isNewFolder;
	}

	public boolean isUpdateDataAfterDrop() {
		return mUpdateDataAfterDrop;
	}

	public void setUpdateDataAfterDrop(boolean isUpdate) {
		this.mUpdateDataAfterDrop = isUpdate;
	}

	public void setDragSource(DragFolderInterface.IDragSource dragSource) {

		// When the drag moves from one workspace source to another, the current source's cell info
		// is copied into the new one so the dragged cell's data travels with it.
		if (dragSource instanceof DragWorkspace
				&& this.mDragSource instanceof DragWorkspace) {

			DragWorkspace dragWorkspaceSource = (DragWorkspace) dragSource;
			DragWorkspace currentSource = (DragWorkspace) mDragSource;

			DragCellLayout.CellInfo cellInfo = currentSource.getmDragInfo();

			dragWorkspaceSource.setmDragInfo(cellInfo);

		}

		mDragSource = dragSource;

	}

	/**
	 * Order matters: the listener is told first, then the touch offset is measured from
	 * mLastMotionX/Y, the view is snapshotted, and only then are the drag flags set so the next
	 * move is handled as a drag.
	 */
	@Override
	public void startDrag(View v, DragFolderInterface.IDragSource source,
			Object dragInfo, int dragAction) {
		if (mDragListener != null) {
			mDragListener.onDragStart(v, source, dragInfo, dragAction);
		}

		Rect r = mDragRect;
		// A zero-size rect at the view's scroll origin, mapped into this layout, gives the view's
		// top-left here. A view at (200, 300) touched at (230, 340) yields a touch offset of (30,
		// 40).
		r.set(v.getScrollX(), v.getScrollY(), 0, 0);
		offsetDescendantRectToMyCoords(v, r);

		mTouchOffsetX = mLastMotionX - r.left;
		mTouchOffsetY = mLastMotionY - r.top;

		v.clearFocus();
		v.setPressed(false);

		// Caching is forced on and the background colour cleared so the snapshot keeps
		// transparency; a cache built with a colour is thrown away first. The caller's settings
		// are put back after the bitmap is copied.
		final boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		final int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap viewBitmap = v.getDrawingCache();

		final int viewWidth = viewBitmap.getWidth();
		final int viewHeight = viewBitmap.getHeight();

		Matrix scale = new Matrix();
		// With width 100, scaleFactor is 1.12, so the bitmap is about 112 px wide. The animation
		// runs t from 1/1.12 ≈ 0.893 to 1, so the image starts at the view's own size and grows to
		// the enlarged one.
		float scaleFactor = v.getWidth();
		scaleFactor = (scaleFactor + DRAG_SCALE) / scaleFactor;
		scale.setScale(scaleFactor, scaleFactor);
		mAnimationTo = 1.0f;
		mAnimationFrom = 1.0f / scaleFactor;
		mAnimationDuration = ANIMATION_SCALE_UP_DURATION;

		mAnimationState = ANIMATION_STATE_STARTING;
		mAnimationType = ANIMATION_TYPE_SCALE;
		mDragBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, viewWidth,
				viewHeight, scale, true);
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		final Bitmap dragBitmap = mDragBitmap;
		// For 112 against 100 the offset is 6, and drawing 6 px up and left keeps the enlarged
		// image centered.
		mBitmapOffsetX = (dragBitmap.getWidth() - viewWidth) / 2;
		mBitmapOffsetY = (dragBitmap.getHeight() - viewHeight) / 2;

		// move action: the original view is hidden while dragging
		if (dragAction == 0) {
			v.setVisibility(GONE);
		}

		mDragPaint = null;
		mDragging = true;
		mShouldDrop = true;
		mOriginator = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mEnteredRegion = false;

		// The source must be a DragWorkspace whose parent is a DragCellScrollView, or the casts
		// throw ClassCastException.
		mCellScrollView = (DragCellScrollView) ((DragWorkspace) source)
				.getParent();
		// Any source other than the main workspace is treated as a folder, which chooses the
		// narrower folder scroll zones.
		setCurrentCellScrollView(mCellScrollView,
				mDragSource != mWorkspace ? true : false);

		// Reset here; onTouchEvent sets it when the drag leaves an open folder.
		mUpdateDataAfterDrop = false;
		invalidate();
	}

	/**
	 * Depth-first search for the view with the same id, adding each ancestor's top on the way
	 * back. For a group at top 50 holding the scroll view at top 20 the result is 70. A branch
	 * that yields 0 counts as not found and the search goes on, as does a missing view.
	 */
	public float getScrollViewTop(DragCellScrollView cellScrollView,
			ViewGroup view) {
		if (cellScrollView == null) {
			return 0;
		}
		if (view == null) {
			return 0;
		}

		float top = 0;

		for (int n = 0; n < view.getChildCount(); n++) {
			View tmpView = view.getChildAt(n);

			if (tmpView instanceof DragCellScrollView) {
				if (tmpView.getId() == cellScrollView.getId()) {
					top = cellScrollView.getTop();
					break;
				}
			} else if (tmpView instanceof ViewGroup) {
				top = getScrollViewTop(cellScrollView, (ViewGroup) tmpView);
				if (top <= 0) {
					continue;
				} else {
					top += tmpView.getTop();
					break;
				}
			}
		}

		return top;
	}

	public void setCurrentCellScrollView(DragCellScrollView cellScrollView,
			boolean isFolder) {
		if (cellScrollView == null) {
			return;
		}
		// Combines the searched offset with this layout's own top before the zones are compared
		// against touch y.
		mScrollViewTop = getScrollViewTop(cellScrollView, this) + getTop();

		mCellScrollView = cellScrollView;

		if (mCellScrollView != null) {

			// Requires the scroll view's first child to be a DragWorkspace.
			int cellHeight = ((DragWorkspace) mCellScrollView.getChildAt(0))
					.getCurrentCellLayout().getCellHeight();

			// Folder zones are half a cell at each edge: height 600 and cell 100 give top 50 and
			// bottom 550. Workspace zones subtract a full cell plus mBottomHeight: 800 - 100 - 60
			// = 640. cellHeight / 2 is integer division, so 101 gives 50.
			if (isFolder) {
				mScrollVerBottomZone = mCellScrollView.getHeight()
						- cellHeight / 2;
				mScrollVerTopZone = cellHeight / 2;
			} else {
				if (DragFolderSettings.getInstance().isPortrait()) {
					mScrollVerBottomZone = mCellScrollView.getHeight()
							- cellHeight - mBottomHeight;
					mScrollVerTopZone = cellHeight / 2;
				} else {
					mScrollVerBottomZone = mCellScrollView.getHeight()
							- cellHeight - mBottomHeight;
					mScrollVerTopZone = cellHeight / 2;
				}
			}

			Log.d(TAG, "DragLayerLayout cellScrollView height:"
					+ mCellScrollView.getHeight() + "bottomHeight:"
					+ mBottomHeight + " paretnTop:" + mParentTop);
			Log.d(TAG, "DragLayerLayout scrollVerBottomZone:"
					+ mScrollVerBottomZone);
			Log.d(TAG, "DragLayerLayout scrollVerTopZOne:" + mScrollVerTopZone);
			Log.d(TAG, "DragLayerLayout scrollViewTop:" + mScrollViewTop);
		}

		// Reset so the next move into a zone posts the runnable afresh.
		mScrollState = SCROLL_OUTSIDE_ZONE;

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		Log.d(TAG, "DragLayerLayout dispatchKeyEvent:" + event.getKeyCode());

		// Key events are consumed for the whole drag.
		if (mDragging || super.dispatchKeyEvent(event)) {

			return true;
		}
		return false;

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		// Children are drawn first so the floating bitmap stays on top.
		super.dispatchDraw(canvas);
		if (!mDragging || mDragBitmap == null) {
			return;
		}

		final Paint paint = mDragPaint;
		final int state = mAnimationState;
		final float lastX = mLastMotionX;
		final float lastY = mLastMotionY;
		final float touchOffsetX = mTouchOffsetX;
		final float touchOffsetY = mTouchOffsetY;
		final int bitmapOffsetX = mBitmapOffsetX;
		final int bitmapOffsetY = mBitmapOffsetY;

		// The start time is stamped on the first drawn frame rather than in startDrag.
		// dispatchDraw does not invalidate itself, so the scale advances only when moves redraw
		// the layer.
		if (state == ANIMATION_STATE_STARTING) {
			mAnimationStartTime = SystemClock.uptimeMillis();
			mAnimationState = ANIMATION_STATE_RUNNING;
		}

		if (mAnimationState == ANIMATION_STATE_RUNNING) {
			// At 55 ms of 110, p is 0.5 and t = 0.893 + 0.107 × 0.5 ≈ 0.946.
			float p = (float) (SystemClock.uptimeMillis() - mAnimationStartTime)
					/ mAnimationDuration;
			if (p >= 1) {
				p = 1;
				mAnimationState = ANIMATION_STATE_DONE;
			}
			p = Math.min(p, 1.0f);
			final float t = mAnimationFrom + (mAnimationTo - mAnimationFrom)
					* p;
			final Bitmap b = mDragBitmap;

			switch (mAnimationType) {
			case ANIMATION_TYPE_SCALE:
				canvas.save();
				// Places the bitmap under the finger: touch point plus this layout's scroll, minus
				// the touch and bitmap offsets.
				canvas.translate(getScrollX() + lastX - touchOffsetX
						- bitmapOffsetX, getScrollY() + lastY - touchOffsetY
						- bitmapOffsetY);
				// Shifts by half the shrink so the scaled image stays centered; 112 × (1 - 0.946)
				// / 2 ≈ 3 px.
				canvas.translate(b.getWidth() * (1.0f - t) / 2.0f, b
						.getHeight()
						* (1.0f - t) / 2.0f);
				canvas.scale(t, t);
				canvas.drawBitmap(b, 0.0f, 0.0f, paint);
				canvas.restore();
				break;
			}

		} else {
			// After the animation the bitmap is drawn at full size with no canvas transform.
			canvas.drawBitmap(mDragBitmap, getScrollX() + lastX - touchOffsetX
					- bitmapOffsetX, getScrollY() + lastY - touchOffsetY
					- bitmapOffsetY, paint);
		}
	}

	/**
	 * Only the first call after a drag does the work, since mDragging gates it. The original view
	 * is made visible again whether or not it was hidden.
	 */
	protected void endDrag() {
		Log.d(TAG, "DragLayerLayout beign end drag :" + mDragging);
		// Clearing mDragging first stops dispatchDraw from touching the recycled bitmap. A drag that
		// ends without a drop leaves nothing for a later gesture to drop.
		mShouldDrop = false;
		if (mDragging) {
			mDragging = false;

			if (mDragBitmap != null) {
				mDragBitmap.recycle();
			}

			if (mOriginator != null) {
				mOriginator.setVisibility(View.VISIBLE);
			}

			if (mDragListener != null) {
				mDragListener.onDragEnd();
			}
		}
	}

	/**
	 * Dropping the reference stops endDrag from making that view visible again.
	 */
	public void cleanDragView() {
		mOriginator = null;

	}

	/**
	 * Returning mDragging lets this layer take the gesture once a drag has begun, so later moves
	 * reach onTouchEvent. ACTION_DOWN records the point that startDrag reads and forgets the last
	 * target; handlerDown may claim the event.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mLastDropTarget = null;

			if (handlerDown(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Only ACTION_UP drops; ACTION_CANCEL just ends the drag.
			if (mShouldDrop && action == MotionEvent.ACTION_UP) {
				if (drop(x, y)) {
					mShouldDrop = false;

				}
			}
			endDrag();
			break;
		}

		// After UP or CANCEL, endDrag has cleared mDragging, so false is returned.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragListener != null)
				mDragListener.onDragIng(mOriginator, (int) x, (int) y);

			if (mIsVerScroll) {
				mDeltaX = Math.abs(x - mLastMotionX);
				mDeltaY = Math.abs(y - mLastMotionY);

				// With the scroll view top at 100 and the bottom zone at 640, y = 760 gives 660
				// and scrolls down, while y = 720 gives 620 and does not.
				float yIntoScrollView = y - mScrollViewTop;

				if (yIntoScrollView > mScrollVerBottomZone) {
					mDirection = SCROLL_BOTTOM;
					// Posting only on entry avoids stacking runnables; the runnable reposts itself
					// while the state stays IN_ZONE.
					if (mScrollState != SCROLL_IN_ZONE) {
						mScrollState = SCROLL_IN_ZONE;
						postDelayed(mVerScrollRunnable, mScrollMove);
					}

				} else if (yIntoScrollView < mScrollVerTopZone) {
					mDirection = SCROLL_TOP;
					if (mScrollState != SCROLL_IN_ZONE) {
						mScrollState = SCROLL_IN_ZONE;
						postDelayed(mVerScrollRunnable, mScrollMove);
					}

				} else {

					// Leaving the zones stops scrolling: the state change ends the reposting and
					// removeCallbacks drops any pending step.
					mScrollState = SCROLL_OUTSIDE_ZONE;
					removeCallbacks(mVerScrollRunnable);
				}

			}

			final int scrollX = getScrollX();
			final int scrollY = getScrollY();

			final float touchOffsetX = mTouchOffsetX;
			final float touchOffsetY = mTouchOffsetY;
			final int bitmapOffsetX = mBitmapOffsetX;
			final int bitmapOffsetY = mBitmapOffsetY;

			// The dirty rect starts at the old bitmap position, so it must be computed before
			// mLastMotionX/Y are overwritten. It is then joined with the new position, with a 1 px
			// margin, so only that area is redrawn.
			final int left = (int) (scrollX + mLastMotionX - touchOffsetX - bitmapOffsetX);
			final int top = (int) (scrollY + mLastMotionY - touchOffsetY - bitmapOffsetY);

			final Bitmap dragBitmap = mDragBitmap;
			final int bitmapWidth = dragBitmap.getWidth();
			final int bitmapHeight = dragBitmap.getHeight();

			final Rect rect = mRect;
			rect.set(left - 1, top - 1, left + bitmapWidth + 1, top
					+ bitmapHeight + 1);

			mLastMotionX = x;
			mLastMotionY = y;

			final int x1 = (int) (scrollX + x - touchOffsetX - bitmapOffsetX);
			final int y1 = (int) (scrollY + y - touchOffsetY - bitmapOffsetY);

			rect.union(x1 - 1, y1 - 1, x1 + bitmapWidth + 1, y1 + bitmapHeight
					+ 1);

			int[] dropCoordinates = mDropCoordinates;
			// Also writes the target-local point into dropCoordinates for the callbacks below.
			DragFolderInterface.IDropTarget dropTarget = findDropTarget(
					(int) x, (int) y, dropCoordinates);

			if (dropTarget != null) {
				// The same target gets onDragOver; on a change the old target gets onDragExit,
				// using the new target's coordinates, before the new one gets onDragEnter.
				if (mLastDropTarget == dropTarget) {
					dropTarget.onDragOver(mDragSource, mOriginator,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY,
							mDragInfo);
				} else {
					if (mLastDropTarget != null) {
						mLastDropTarget.onDragExit(mDragSource, mOriginator,
								dropCoordinates[0], dropCoordinates[1],
								(int) mTouchOffsetX, (int) mTouchOffsetY,
								mDragInfo);
					}
					dropTarget.onDragEnter(mDragSource, mOriginator,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo);
				}

			} else {
				if (mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragSource, mOriginator,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo);
				}
				// Dragging off every target while a folder is shown closes the folder and flags
				// that data must be updated after the drop.
				if (getIsFolderLayoutDisplay()) {
					closeFolderChildLayout(true);
					onDragOutRefreshFolder(mOriginator);
					mUpdateDataAfterDrop = true;
				}
			}
			invalidate(rect);
			mLastDropTarget = dropTarget;
			// The tint toggles only when the raw touch point crosses the region edge.
			if (mDragRegion != null) {
				final RectF r = mDragRegion;
				final boolean r1 = r.contains(ev.getRawX(), ev.getRawY());
				if (!mEnteredRegion && r1) {
					mDragPaint = mTrashPaint;
					mEnteredRegion = true;

				} else if (mEnteredRegion && !r1) {
					mDragPaint = null;
					mEnteredRegion = false;

				}
			}
			break;

		// Drops at the final touch point; ACTION_CANCEL below ends without dropping.
		case MotionEvent.ACTION_UP:
			mLastMotionX = x;
			mLastMotionY = y;
			endDrop();
			break;

		case MotionEvent.ACTION_CANCEL:

			endDrag();
			break;
		}

		return true;
	}

	/**
	 * Stops edge scrolling before the drop so the view does not move while the target handles it.
	 */
	protected void endDrop() {
		if (mDragging) {
			removeCallbacks(mVerScrollRunnable);
			if (mShouldDrop) {
				drop(mLastMotionX, mLastMotionY);
				mShouldDrop = false;

			}

			endDrag();
		}

	}

	/**
	 * Each run moves the scroll view by mScrollMove in mDirection and reposts while the state is
	 * IN_ZONE. The top is clamped at 0; the bottom is not clamped here.
	 */
	public class VerticalScrollRunnable implements Runnable {
		public void run() {
			// Stops once the drag ends, even if a run was still queued.
			if (mDragging && mCellScrollView != null) {
				if (mDirection == SCROLL_TOP) {
					int nScrollY = mCellScrollView.getScrollY();
					nScrollY -= mScrollMove;
					if (nScrollY < 0) {
						nScrollY = 0;
					}
					mCellScrollView.scrollTo(0, nScrollY);

				}
				if (mDirection == SCROLL_BOTTOM) {
					int nScrollY = mCellScrollView.getScrollY();
					nScrollY += mScrollMove;
					mCellScrollView.scrollTo(0, nScrollY);

				}

				if (mScrollState == SCROLL_IN_ZONE) {
					postDelayed(this, mScrollMove);

				}
			}

		}
	}

	/**
	 * Either orientation aborts any drag without dropping and records the orientation in the
	 * settings that setCurrentCellScrollView reads.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "configuration:portrait");
			DragFolderSettings.getInstance().setPortrait(true);

			endDrag();
			removeCallbacks(mVerScrollRunnable);

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "configuration:landscape");
			DragFolderSettings.getInstance().setPortrait(false);

			endDrag();
			removeCallbacks(mVerScrollRunnable);

		}
	}

	/**
	 * Overload chosen when the static type is FrameLayout; it runs the same hit-rect check as the
	 * View version, in the parent's coordinates.
	 */
	public boolean isContainsCoordinate(FrameLayout v, int coordinateX,
			int coordinateY) {

		if (v != null) {
			Rect rect = new Rect();
			v.getHitRect(rect);

			if (rect.contains(coordinateX, coordinateY)) {

				return true;
			}
		}
		return false;
	}

	public boolean isContainsCoordinate(View v, int coordinateX,
			int coordinateY) {
		if (v != null) {
			Rect rect = new Rect();
			v.getHitRect(rect);
			if (rect.contains(coordinateX, coordinateY)) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the parent's left and top so the test runs in the grandparent's coordinates, one level
	 * only; the parent must be a View.
	 */
	public boolean isContainsCoordinateFolderEdit(View v, int coordinateX,
			int coordinateY) {
		if (v != null) {
			View parent = (View) v.getParent();

			Rect rectParent = new Rect();
			parent.getHitRect(rectParent);

			Rect rect = new Rect();
			v.getHitRect(rect);
			rect.left = rect.left + rectParent.left;
			rect.top = rect.top + rectParent.top;
			rect.bottom = rect.bottom + rectParent.top;
			rect.right = rect.right + rectParent.left;

			if (rect.contains(coordinateX, coordinateY)) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when any target is hit. When none is, the source learns through onDropCompleted
	 * with a null view and false.
	 */
	private boolean drop(float x, float y) {
		invalidate();
		Log.d(TAG, "begin: drop");
		final int[] dropCoordinates = mDropCoordinates;
		final IDropTarget dropTarget = findDropTarget((int) x, (int) y,
				dropCoordinates);

		if (dropTarget != null) {
			if (dropTarget instanceof DragItemView) {
				Log.d(TAG, "drop:dragItemView");
			} else {
				Log.d(TAG, "drop:workspace");
			}

			// Asked again with the real touch offsets; findDropTarget asked with zeros.
			if (dropTarget.acceptDrop(mDragSource, mOriginator,
					dropCoordinates[0], dropCoordinates[1],
					(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo)) {
				dropTarget.onDrop(mDragSource, mOriginator, dropCoordinates[0],
						dropCoordinates[1], (int) mTouchOffsetX,
						(int) mTouchOffsetY, mDragInfo);
				isDropTarget(dropTarget, true);
				return true;

			} else {
				isDropTarget(dropTarget, false);
			}
			// Any hit target counts as handled, even when it refuses the drop.
			return true;
		} else {
			Log.d(TAG, " drop the isDropTarget is null:x" + x + " y:" + y);

			// With no target and no open folder, a folder source is swapped for the main
			// workspace, carrying its cell info over, so the workspace completes the drop. The
			// cast needs a DragWorkspace source.
			if (!getIsFolderLayoutDisplay() || IsCloseFolder()) {
				Log.d(TAG, " drop  the folder is closed");
				if ((DragWorkspace) mDragSource != mWorkspace) {
					mWorkspace.setmDragInfo(((DragWorkspace) mDragSource)
							.getmDragInfo());
					mDragSource = mWorkspace;

				}

			}
			mDragSource.onDropCompleted((View) dropTarget, false);
			return false;
		}

	}

	/**
	 * A DragItemView supplies its own success flag through isDrop(), so the isDrop argument is
	 * used only for other targets.
	 */
	public void isDropTarget(IDropTarget dropTarget, boolean isDrop) {
		Log.d(TAG, "beigin isDropTarget:" + isDrop);
		if (dropTarget instanceof DragItemView) {

			mDragSource.onDropCompleted((View) dropTarget,
					((DragItemView) dropTarget).isDrop());
		} else {

			mDragSource.onDropCompleted((View) dropTarget, isDrop);
		}
	}

	protected IDropTarget findDropTarget(int x, int y,
			final int[] dropCoordinates) {
		return findDropTarget(this, x, y, dropCoordinates);
	}

	/**
	 * Walks children from the top of the z-order, hit-testing in scrolled coordinates and
	 * recursing into groups, so the deepest accepting target wins. A hit target that refuses ends
	 * the search with null, so views beneath it are not tried. A child at left 40, top 60 touched
	 * at (100, 100) gets (60, 40).
	 */
	private IDropTarget findDropTarget(ViewGroup container, int x, int y,
			int[] dropCoordinates) {
		final Rect r = mDragRect;
		final int count = container.getChildCount();
		final int scrolledX = x + container.getScrollX();
		final int scrolledY = y + container.getScrollY();
		View ignoredDropTarget = mIgnoredDropTarget;

		for (int i = count - 1; i >= 0; i--) {
			final View child = container.getChildAt(i);
			if ((child.getVisibility() == VISIBLE)
					&& (child != ignoredDropTarget)) {
				child.getHitRect(r);
				if (r.contains(scrolledX, scrolledY)) {
					IDropTarget target = null;

					if (child instanceof ViewGroup) {

						x = scrolledX - child.getLeft();
						y = scrolledY - child.getTop();
						target = findDropTarget((ViewGroup) child, x, y,
								dropCoordinates);
					}

					if (target != null) {
						return target;
					} else if (child instanceof DragFolderInterface.IDropTarget) {
						DragFolderInterface.IDropTarget dropTarget = (DragFolderInterface.IDropTarget) child;
						if (dropTarget.acceptDrop(mDragSource, mOriginator, x,
								y, 0, 0, mDragInfo)) {

							// These are child-local coordinates only when the target is a
							// ViewGroup; otherwise they are the point passed to this call.
							if (dropCoordinates != null) {
								dropCoordinates[0] = x;
								dropCoordinates[1] = y;
							}

							return (DragFolderInterface.IDropTarget) child;
						} else {
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as findDropTarget, but it checks neither acceptDrop nor mIgnoredDropTarget and
	 * writes no coordinates.
	 */
	protected IDropTarget getHitChildItem(ViewGroup container, int x, int y) {
		final Rect r = mDragRect;
		final int count = container.getChildCount();
		x += container.getScrollX();
		y += container.getScrollY();

		for (int i = count - 1; i >= 0; i--) {
			final View child = container.getChildAt(i);
			if ((child.getVisibility() == VISIBLE)) {

				child.getHitRect(r);
				if (r.contains(x, y)) {
					IDropTarget target = null;

					if (child instanceof ViewGroup) {

						final int childX = x - child.getLeft();
						final int childY = y - child.getTop();
						target = getHitChildItem((ViewGroup) child, childX,
								childY);
					}

					if (target != null) {
						return target;
					} else if (child instanceof DragFolderInterface.IDropTarget) {
						DragFolderInterface.IDropTarget dropTarget = (DragFolderInterface.IDropTarget) child;
						return dropTarget;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing: targets are found by walking the view tree.
	 */
	@Override
	public void addDropTarget(IDropTarget target) {

	}

	/**
	 * Subclass hooks. handlerDown sees every intercepted ACTION_DOWN and can consume it.
	 * getIsFolderLayoutDisplay and IsCloseFolder steer the folder branches in onTouchEvent and
	 * drop. updatePostions receives the tag-to-index map from refreshLayout.
	 */
	protected abstract void updateData(boolean updateFolderName, long time);

	protected abstract boolean handlerDown(MotionEvent ev);

	public abstract boolean getIsFolderLayoutDisplay();

	public abstract boolean IsCloseFolder();

	public abstract void refreshFolderBackground();

	public abstract void createAndOpenFolder(View view, DragCellLayout.LayoutParams lp,
			int screenIndex, boolean isOpenFolder);

	public abstract void closeFolderChildLayout(boolean isDraw);

	public abstract void addToLastPostion(View v);

	public abstract void updatePostions(Map<Object, Integer> Map);

	public abstract void updatePosition(Object obj, int which);

	public abstract Bitmap getBitmapFromMemCache(String key);

	public abstract void addBitmapToMemoryCache(String key, Bitmap bitmap);

	public abstract void closeAfterFolder();

	public abstract float getParentTop();

	/**
	 * Starts from the display metrics and replaces them by reflection with the full display size
	 * on API 14 to 16 and on 17 and later. A failed call keeps the earlier values.
	 */
	public Point getScreenRealResolution(Context context) {
		Point point = new Point();

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			try {
				width = (Integer) Display.class.getMethod("getRawWidth")
						.invoke(display);
				height = (Integer) Display.class.getMethod("getRawHeight")
						.invoke(display);
			} catch (Exception ignored) {
			}
		}

		// includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(
						display, realSize);
				width = realSize.x;
				height = realSize.y;
			} catch (Exception ignored) {
			}
		}

		point.x = width;
		point.y = height;

		return point;
	}

	/**
	 * Column count is the usable width divided by cell width, rounded down: 1080 wide with 30
	 * padding and 200 cells gives (1080 - 60) / 200 = 5. The new count is always stored and true
	 * means it changed; a cellWidth of 0 throws ArithmeticException.
	 */
	protected boolean changOrientation() {
		DragFolderSettings settings = DragFolderSettings.getInstance();
		boolean isChang = false;
		int screenWidth = 0;
		int cellWidth = 0;

		Point point = getScreenRealResolution(getContext());
		screenWidth = point.x;

		Log.d(TAG, "DragLayerLayout getScreenRealResolution:"
				+ point.toString());

		int mDragLayerPaddingLeftPix = settings.getmDragLayerPaddingLeftPix();
		cellWidth = settings.getCellWidth();

		int Cols = (screenWidth - mDragLayerPaddingLeftPix * 2) / cellWidth;

		int oldCols = settings.getmWorkSpaceColumns();

		if (oldCols != Cols) {
			isChang = true;

		}

		settings.setmWorkSpaceColumns(Cols);

		return isChang;

	}

	public boolean isWorkspaceLocked() {
		return mDesktopLocked;
	}

	/**
	 * Keeps the workspace lock, its drop flag and mDesktopLocked in step.
	 */
	public void lockBackWorkspace() {
		mWorkspace.lock();
		mWorkspace.mAppectDrop = false;
		mDesktopLocked = true;

	}

	public void unlockBackWorkspace() {
		mWorkspace.unlock();
		mWorkspace.mAppectDrop = true;
		mDesktopLocked = false;

	}

	/**
	 * The index must name a DragCellLayout child of the workspace.
	 */
	public int[] getViewVisibleLoaction(int index) {

		DragCellLayout cellLayout = (DragCellLayout) mWorkspace
				.getChildAt(index);

		return cellLayout.getVisibleLocation();

	}

	/**
	 * Scrolls back to the top after the height change so the old offset cannot exceed the new
	 * content.
	 */
	public void setScrollViewChildHeight(DragCellScrollView cellScrollView,
			int height) {
		cellScrollView.invalidateChildHeight(height);

		cellScrollView.scrollTo(0, 0);
		cellScrollView.requestLayout();
	}

	/**
	 * Reassigns each child's cell from its child index and maps its tag to that index for
	 * updatePostions. Duplicate tags keep the last index.
	 */
	public void refreshLayout(DragCellLayout cellLayout) {
		Map<Object, Integer> map = new HashMap<Object, Integer>();
		for (int i = 0; i < cellLayout.getChildCount(); i++) {
			final View child = cellLayout.getChildAt(i);
			map.put(child.getTag(), i);
			DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) child
					.getLayoutParams();
			int[] xy = cellLayout.getCellParamsFromIndex(i);
			lp.setCell(xy);

		}
		updatePostions(map);
		Log.d("celllayout", "drop refreshLayout");
	}

	/**
	 * setLayoutParams is called again so the new cell and isChange flag trigger a relayout.
	 */
	public void resetMoveIconCoordinate(DragCellLayout cellLayout,
			View moveView, int countX, int countY, boolean isChange) {
		final DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) moveView.getLayoutParams();
		cellLayout.setLayoutParamsCoordinate(lp, countX, countY);
		lp.isChange = isChange;
		moveView.setLayoutParams(lp);
	}

	/**
	 * The rect is in the view's parent's coordinates.
	 */
	public Rect getViewRect(View view) {

		Rect localRect = new Rect();
		view.getHitRect(localRect);
		return localRect;
	}

	/**
	 * Reports the workspace update state only for a view in a DragCellLayout placed directly in a
	 * DragWorkspace; otherwise 0.
	 */
	public int getCurrentAnimationState(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof DragCellLayout) {

			DragCellLayout cellLayout = (DragCellLayout) parent;
			ViewParent desktop = cellLayout.getParent();

			if (desktop instanceof DragWorkspace) {

				DragWorkspace workspace = (DragWorkspace) desktop;
				return workspace.getUpdateState();

			}

		}

		return 0;

	}

	public DragWorkspace getWorkspace() {
		return mWorkspace;
	}

}
