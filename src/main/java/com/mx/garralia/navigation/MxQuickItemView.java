/*
 * Shows one quick-dial grid cell with an icon, a title, a delete badge and a folder highlight
 * behind the icon, and handles drops onto it. When a dragged item hovers over the cell, dragOnView
 * shows the enlarged highlight. onDrop then checks whether that highlight is visible to decide
 * whether to merge the two items. A merge either replaces this cell with a new folder or adds the
 * item to an existing folder, and QuickDialDbWrapper is updated in step. The item data in each
 * view's tag is the shared state, and folder icons are redrawn from cached child bitmaps through a
 * background wait and a Handler message.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.navigation.DragFolderInterface.IDragSource;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;
import com.mx.garralia.utils.AppUtils;
import com.mx.braretro.LocalIOWorker;
import com.mx.beldelix.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MxQuickItemView extends DragItemView {

	private static final String TAG = MxQuickItemView.class.getSimpleName();

	private ImageView mIconView;
	private ImageView mDeleteView;
	private ImageView mFolderBgView;
	private TextView mTitleView;

	private Context mContext;
	/**
	 * Message code sent by startCreateFolderIcon and handled by mHandler, which calls
	 * updateFolderIcon.
	 */
	private final int MSG_UPDATE_FOLDER_UI = 0;
	/**
	 * Grid of drawing areas from MxImageUtils.getDrawIconArea for the icon's measured size,
	 * rebuilt on every folder icon redraw.
	 */
	private Rect[][] mRect;
	/**
	 * mDeleted and mIsAdd together decide the delete badge in updateView: the badge shows only
	 * when mDeleted is true and mIsAdd is false for a non-folder item.
	 */
	private boolean mDeleted = false;
	private boolean mIsAdd = false;

	public MxQuickItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MxQuickItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
	}

	public Resources getResource() {
		return this.mContext.getResources();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findChildrenView();
	}

	/**
	 * Runs from onFinishInflate, so the delete badge is wired to onClick once inflation is done;
	 * the setters below look up their views again if this has not run yet.
	 */
	public void findChildrenView() {
		mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		mDeleteView = (ImageView) findViewById(R.id.qd_item_delete);
		mFolderBgView = (ImageView) findViewById(R.id.qd_item_folder_bg);
		mTitleView = (TextView) findViewById(R.id.qd_item_title);
		mDeleteView.setOnClickListener(this);
	}

	public void setText(CharSequence titleStr) {
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.qd_item_title);
		}
		// A null title throws NullPointerException from toString.
		mTitleView.setText(titleStr.toString());
	}

	public String getText() {
		if (mTitleView == null) {
			return "";
		}
		return mTitleView.getText().toString();
	}

	public Drawable getDrawable() {
		if (mIconView == null) {
			return null;
		}
		return mIconView.getDrawable();
	}

	public void setIcon(Drawable icon) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		mIconView.setImageDrawable(icon);
	}

	public void setIcon(int resId) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		mIconView.setImageResource(resId);
	}

	public void setIconColor(int resId) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		// Sets the color behind the image and leaves the image itself in place.
		mIconView.setBackgroundColor(resId);// resId argb
	}

	public void setIcon(Bitmap bmp) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		// A null bitmap leaves the current image in place, while setIcon(byte[]) with no data
		// clears it.
		if (bmp == null) {
			return;
		} else {
			mIconView.setImageBitmap(bmp);
		}
	}

	public void setIcon(byte[] bytes) {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		Bitmap bmp = null;
		// Null or empty bytes leave bmp null, so the image is cleared.
		if (bytes != null && bytes.length != 0) {
			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		mIconView.setImageBitmap(bmp);

	}

	@Override
	public View getIconView() {
		if (mIconView == null) {
			mIconView = (ImageView) findViewById(R.id.qd_item_icon);
		}
		return mIconView;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean mDeleted) {
		this.mDeleted = mDeleted;
	}

	public boolean IsAdd() {
		return mIsAdd;
	}

	public void setIsAdd(boolean mIsAdd) {
		this.mIsAdd = mIsAdd;
	}

	private MxQuickDialDragLayer mMxDragLayer = null;

	public void setMxDragLayer(MxQuickDialDragLayer dragLayer) {
		this.mMxDragLayer = dragLayer;
	}

	/**
	 * Returns true while the folder highlight is visible, which is from dragOnView until
	 * hideDragOnBg; onDrop relies on this to pick the folder merge path.
	 */
	public boolean isFolderBgViewHide() {
		return mFolderBgView.getVisibility() == View.VISIBLE;
	}

	private DeleteDragItemViewListener mDeleteListener;;

	public void setdeleteRefreshBackgroundListener(DeleteDragItemViewListener deleteListener) {

		this.mDeleteListener = deleteListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	// store the new position of the dropped view
	@Override
	public void changeViewScreen(View dropView, int screen, int cellX, int cellY) {
		// dropView must sit directly in a DragCellLayout and carry a QuickDialItemData tag, or
		// these casts throw.
		DragCellLayout cellLayout = (DragCellLayout) dropView.getParent();
		int index = cellLayout.getIndexParams(cellX, cellY);
		Log.d(TAG, TAG + " drop changeViewScreen:" + index);
		final QuickDialItemData info = (QuickDialItemData) dropView.getTag();

		// The in-memory position changes at once, while the database write is queued on
		// LocalIOWorker rather than run here.
		info.position = index;

		LocalIOWorker.getInstance().append(new Runnable() {

			@Override
			public void run() {
				QuickDialDbWrapper.updateQuickDialItemPosition(info.rowId, info.position);
			}
		});
	}

	@Override
	public void onDrop(IDragSource source, View view, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// mWorkspace comes from the superclass; without it the drop does nothing, and the
		// highlight is not hidden either.
		if (mWorkspace == null) {
			return;
		}
		Log.d(TAG, TAG + "onDrop");
		if (isFolderBgViewHide()) {
			try {
				dropOnFolder(source, view, x, y, xOffset, yOffset, dragInfo);
			} catch (Exception e) {
				// Failures in the merge, such as database or cast errors, are only printed, and
				// the highlight is still hidden below.
				e.printStackTrace();
			}
		} else {
			// For a plain drop, the drag layer's source is reset to the workspace.
			if (source != mWorkspace) {
				source = mWorkspace;
				mDragLayer.setDragSource(mWorkspace);
			}

			Log.d(TAG, TAG + "onDrop: is not folder");
		}
		// The highlight is hidden with its shrink animation after every drop that reaches this
		// point.
		hideDragOnBg(true);
	}

	public void dropOnFolder(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo)
			throws Exception {

		// dragInfo holds the dragged item's data, and this view's tag holds the target's data.
		QuickDialItemData info = (QuickDialItemData) dragInfo;

		QuickDialItemData thisInfo = (QuickDialItemData) getTag();// this is
																	// icon

		if (!thisInfo.isFolder) { // create icon and drag icon to the folder

			// The new folder takes the target's position and holds both row ids. Its row id comes
			// back as a string that Integer.valueOf parses below, which throws
			// NumberFormatException if the string is not numeric.
			String parentId = QuickDialDbWrapper.insertFolderItem(null, null, thisInfo.position, thisInfo.rowId + "",
					info.rowId + "");
			QuickDialDbWrapper.changeFolderName(parentId, getResource().getString(R.string.qd_folder_name));
			QuickDialItemData folderInfo = QuickDialDbWrapper.queryQuickDialItemByRowId(Integer.valueOf(parentId), "");

			DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
			// The folder view is built for this view's parent and takes this view's layout params,
			// so it fills the same cell. It is added at this view's index before this view is
			// removed, so sibling order stays the same.
			View folderView = mMxDragLayer.createIconView(R.layout.qd_dial_item, (ViewGroup) this.getParent(),
					folderInfo, mWorkspace);

			folderView.setOnClickListener(mDragLayer);
			DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) this.getLayoutParams();
			folderView.setLayoutParams(params);
			cellLayout.addChildView(folderView, cellLayout.indexOfChild(this)); // 增加文件夹View
			cellLayout.removeView(this);

			// If the dragged view is in no workspace cell layout, the method stops here, after the
			// folder has been created.
			DragCellLayout dragLayout = mWorkspace.getCellLayoutByView(v);
			if (dragLayout == null) {
				return;
			}
			DragCellLayout.LayoutParams dragParams = (DragCellLayout.LayoutParams) v.getLayoutParams();
			// On the same page, the dragged view's index and params are read before it is removed,
			// so closeAfterFolder can shift the views after it into the gap. From another page,
			// the folder opens without params and the source page is laid out again.
			if (dragLayout == mWorkspace.getCurrentCellLayout()) {
				int in = dragLayout.indexOfChild(v);
				mWorkspace.getCurrentCellLayout().removeView(v);
				
				mDragLayer.createAndOpenFolder(folderView, dragParams, in, true);
				closeAfterFolder(dragParams, in);

			} else {
				Log.d(TAG, "IconView createAndOpenFolder(view, null, 0, false);");
				mDragLayer.createAndOpenFolder(folderView, null, 0, false);
				dragLayout.removeView(v);
				mDragLayer.refreshLayout(dragLayout);
			}
		} else if (thisInfo.isFolder) {
			// For an existing folder, the dragged row is placed under this folder with position 0.
			QuickDialDbWrapper.insertFolderItem(thisInfo.rowId + "", null, 0, info.rowId + "");
			moveIcon(v, DRAG_ON_FOLDER);
			List<QuickDialItemData> infos = mMxDragLayer.getFolderItemData(thisInfo.rowId + "");
			// The folder icon is redrawn only when the child count, after the insert, is above 2
			// and within getFolderDrawIconCounts. If that limit were 4, counts of 3 and 4 would
			// redraw and a fifth child would not.
			if (infos.size() <= DragFolderSettings.getInstance().getFolderDrawIconCounts() && infos.size() > 2) {
				startCreateFolderIcon();
			}
			mDragLayer.refreshLayout((DragCellLayout) this.getParent());
			QuickDialHelper.getInstance().markQuickdialModified();
		}
	}

	/**
	 * Fills the gap left by the removed dragged view. Each view from moveIndex on takes the layout
	 * params of the slot before it; the first takes the removed view's. Example: removing slot 4
	 * moves the view in slot 5 to slot 4 and the one in slot 6 to slot 5. The new indices, keyed
	 * by tag, go to updatePostions.
	 */
	private void closeAfterFolder(DragCellLayout.LayoutParams dragFolderParams, int moveIndex) {

		DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();

		DragCellLayout.LayoutParams preParams = dragFolderParams;
		Map<Object, Integer> updateMap = new HashMap<Object, Integer>();;
		for (int i = moveIndex; i <= cellLayout.getChildCount() - 1; i++) {
			View view = cellLayout.getChildAt(i);
			updateMap.put(view.getTag(), i);
			DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) view.getLayoutParams();
			view.setLayoutParams(preParams);

			// The animation starts at the old slot's offset from the new params and ends at zero,
			// so the view seems to slide into place.
			TranslateAnimation animation = new TranslateAnimation(params.x - preParams.x, 0, params.y - preParams.y, 0);

			animation.setDuration(DragFolderSettings.ANIMATION_LITTER_SHORT_TIME);
			view.startAnimation(animation);

			preParams = params;
		}

		mDragLayer.updatePostions(updateMap);

	}

	// Hides the folder background view,
	// optionally with an exit animation
	@Override
	public void hideDragOnBg(boolean animation) {

		// Does nothing when the highlight is already hidden.
		if (mFolderBgView != null && isFolderBgViewHide()) {
			Log.d(TAG, "onDrag hideDragOnBg");
			if (animation) {
				mFolderBgView.startAnimation(getDragExitAnimation());
			}
			// The view is set GONE straight after the exit animation starts.
			mFolderBgView.setVisibility(View.GONE);
		}

	}

	@Override
	protected void dragOnView() {
		// Returns early if the highlight is already showing, so repeated hover events do not
		// restart it.
		if (isFolderBgViewHide()) {
			return;
		}
		int iconWidth = mIconView.getWidth();
		int iconHeight = mIconView.getHeight();
		// Both sides grow by 10% of the icon's width. Example: an 80x60 icon gives 80 + 8 = 88
		// wide and 60 + 8 = 68 high.
		int width = (int) (iconWidth * 0.1) + iconWidth;
		int height = (int) (iconWidth * 0.1) + iconHeight;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mFolderBgView.setLayoutParams(params);
		mFolderBgView.setVisibility(View.VISIBLE);

		Drawable drawable = this.getResource().getDrawable(R.drawable.qd_item_folder_corners_bg);
		// An alpha of 100 out of 255 makes the highlight partly see-through.
		drawable.setAlpha(100);
		mFolderBgView.setBackgroundDrawable(drawable);
		AnimationSet animationSet = getDragEnterAnimation();
		mFolderBgView.startAnimation(animationSet);
		setDrop(true);

	}

	public void onClick(View v) {
		if (v.getId() == R.id.qd_item_delete) {
			QuickDialItemData info = (QuickDialItemData) this.getTag();
			// mDeleteListener must have been set through setdeleteRefreshBackgroundListener, or
			// this throws NullPointerException.
			mDeleteListener.doDeleteDragItemView(this);
		}

	}

	public interface DeleteDragItemViewListener {
		public void doDeleteDragItemView(View view);

	}

	/**
	 * Plays the shrink animation on the whole cell, then moves it with the superclass's moveIcon.
	 */
	public void afterDelete() {
		startAnimation(getDragExitAnimation());
		moveIcon(this, DRAG_ON_FOLDER);
	}

	@Override
	public void onDropListener(View view, DragCellLayout cellLayout) {
		onFolderChildDragOut(view, cellLayout);
		Log.d(TAG, "onDropListener");
	}

	/**
	 * Clears the item's parent in the database. Only when at least one row changed does it clear
	 * the in-memory parent, move the view and refresh folder backgrounds. A null view or tag is
	 * ignored, and exceptions are printed.
	 */
	public void onFolderChildDragOut(View view, DragCellLayout cellLayout) {
		try {
			if (view == null) {
				return;
			}
			if (view.getTag() == null) {
				return;
			}

			QuickDialItemData info = (QuickDialItemData) view.getTag();

			int flag = QuickDialDbWrapper.updateItemParent(info.rowId, null);
			Log.d(TAG, "drop onFolderChildDragOut:" + info.toString());
			if (flag > 0) {
				info.parentId = null;
				moveIconFromdropFullScreen(view, cellLayout);
				mDragLayer.refreshFolderBackground();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new thread checks every 100 ms until the icon has a nonzero width and height, meaning it
	 * has been laid out. It then sends MSG_UPDATE_FOLDER_UI, so updateFolderIcon runs on
	 * mHandler's thread.
	 */
	public void startCreateFolderIcon() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					if (mIconView.getWidth() > 0 && mIconView.getHeight() > 0) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(MSG_UPDATE_FOLDER_UI);
			}
		}).start();

	}

	/**
	 * A folder with no children is handed to the delete listener, and one with a single child to
	 * the drag-out listener. Otherwise a composite icon is drawn from the children's cached
	 * bitmaps.
	 */
	public void updateFolderIcon() {
		Log.d(TAG, TAG + " begin updateFolderIcon");
		final QuickDialItemData info = (QuickDialItemData) this.getTag();
		if (info.isFolder) {
			List<QuickDialItemData> infos = mMxDragLayer.getFolderItemData(info.rowId + "");

			if (infos != null) {
				if (infos.size() == 0 && info.isFolder) {
					if (mDeleteListener != null) {
						mDeleteListener.doDeleteDragItemView(this);
					}
				} else if (infos.size() == 1 && info.isFolder) {
					if (mDragOutFolderListener != null) {
						mDragOutFolderListener.onDragOutRefreshFolder(this);
					}
				} else {

					int width = mIconView.getMeasuredWidth();
					int height = mIconView.getMeasuredHeight();
					Rect rect = new Rect();
					mIconView.getHitRect(rect); // icon

					mRect = MxImageUtils.getDrawIconArea(width, height);

					Rect[] rest = MxImageUtils.getArrayFrom2Array(mRect);

					// create Drawable

					Bitmap[] folderChunkbp = new Bitmap[4];
					// The array has four slots; the loop fills at most getFolderDrawIconCounts of
					// them, in child order, and a child with no cached bitmap leaves its slot
					// null.
					for (int i = 0; i < infos.size() && i < DragFolderSettings.getInstance().getFolderDrawIconCounts(); i++) {
						folderChunkbp[i] = mMxDragLayer.getBitmapFromMemCache(infos.get(i).rowId + "");
					}
					Drawable bgDrawable = getResources().getDrawable(R.drawable.qd_item_folder_corners_bg);
					Bitmap bitmap = MxImageUtils.drawFolderIcon(folderChunkbp, AppUtils.drawableToBitmap(bgDrawable, width, height), width, height, rest);

					if (bitmap != null) {
						setIcon(bitmap);
						// The composite is stored as bytes on the tag data and queued for a
						// database write, so the folder icon persists.
						byte[] icons = AppUtils.bitmap2byte(bitmap);
						info.icon = icons;
						LocalIOWorker.getInstance().append(new Runnable() {

							@Override
							public void run() {

								QuickDialDbWrapper.updateQuickDialItemIcon(info.rowId, info.icon);
							}
						});

					}

				}
			}
		}
		Log.d(TAG, TAG + "end updateFolderIcon");
	}

	@Override
	protected boolean isCanDrop(Object dragInfo) {
		// Rejects a null drag, a drag with the same non-null URL as this item, a dragged folder,
		// and a drag onto itself. Example: dragging an item with the same URL as this one returns
		// false.
		if (dragInfo != null) {
			QuickDialItemData info = (QuickDialItemData) dragInfo;
			QuickDialItemData thisInfo = (QuickDialItemData) getTag();
			if (info.url != null && thisInfo.url != null && info.url.equals(thisInfo.url)) {
				return false;
			} else if (info.isFolder || dragInfo.equals(this.getTag())) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void updateView(int updateState) {
		// Hide and pause remove the badge and the highlight without animation. Show displays the
		// badge only under the conditions below; mIsFolder comes from the superclass.
		if (DragFolderSettings.QD_KILL_BTN_HIDE == updateState || DragFolderSettings.QD_KILL_BTN_PAUSE == updateState) {
			mDeleteView.setVisibility(View.GONE);
			hideDragOnBg(false);
		} else if (DragFolderSettings.QD_KILL_BTN_SHOW == updateState) {
			if (!mIsFolder && mDeleted && !mIsAdd) {
				mDeleteView.setVisibility(View.VISIBLE);
			} else {
				mDeleteView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This Handler has no explicit looper, so it is tied to the thread that constructs the view.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			Log.d(TAG, TAG + " msg:" + msg.what);
			switch (msg.what) {
			case MSG_UPDATE_FOLDER_UI:
				updateFolderIcon();
				break;
			default:
				break;
			}
		}

	};

	public AnimationSet getDragEnterAnimation() {

		// Grows from half size to full size around the center, accelerating, over
		// ANIMATION_LITTER_SHORT_TIME.
		Animation myAnimation_Scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AnimationSet mAnimationSet = new AnimationSet(true);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		mAnimationSet.addAnimation(myAnimation_Scale);
		mAnimationSet.setDuration(DragFolderSettings.ANIMATION_LITTER_SHORT_TIME);
		return mAnimationSet;

	}

	private AnimationSet getDragExitAnimation() {
		// Shrinks from full size to nothing around the center; used when the highlight is hidden
		// and after a delete.
		Animation myAnimation_Scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.addAnimation(myAnimation_Scale);
		mAnimationSet.setDuration(DragFolderSettings.ANIMATION_LITTER_SHORT_TIME);
		return mAnimationSet;
	}

	@Override
	public Animation getMoveAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta, long durationMillis) {
		// A plain translation with pixel deltas, used by the superclass for icon moves.
		TranslateAnimation animFall = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		animFall.setDuration(durationMillis);
		return animFall;
	}

}
