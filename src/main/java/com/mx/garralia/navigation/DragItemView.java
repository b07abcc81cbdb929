package com.mx.garralia.navigation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mx.beldelix.Log;

import java.util.HashMap;
import java.util.Map;

/***
 * Implement IdropTarget  interface 
 * process the item move when item drag on itself
 */
public abstract class DragItemView extends RelativeLayout implements DragFolderInterface.IDropTarget,View.OnClickListener,DragFolderInterface.IDragIconListener{
	private final String TAG = "DragItemView ";
	/**
	 * These are drag action codes handled by moveIcon.
	 */
	public static final int DRAG_ON_LEFT = 10003;
	public static final int DRAG_ON_RIGHT = 10004;
	public static final int DRAG_ON_FOLDER = 10005;
	public static final int DRAG_ON_ADDICON = 10006;
	private long enterIconTime = 0;
	private long stayOnIconTime = 0;
	protected DragLayerLayout mDragLayer = null;
    protected DragWorkspace mWorkspace ;
	protected boolean isDrop = false;
	protected  boolean mIsFolder = false ;
	private boolean mDraging = true ; // indicate the icon is draging
	private DragCellLayout.LayoutParams mParams;
	protected DragFolderInterface.OnDragOutFolderListener mDragOutFolderListener;
	protected boolean mDragExit = false ;

	public DragItemView(Context context) {
		super(context);
	}

	public DragItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDrop() {
		return isDrop;
	}

	public void setDrop(boolean isDrop) {
		this.isDrop = isDrop;
	}

	public boolean IsFolder() {
		return mIsFolder;
	}

	public void setFolder(boolean mIsFolder) {
		this.mIsFolder = mIsFolder;
	}	

	public boolean isDraging() {
		return mDraging;
	}
	public void setDraging(boolean mDraging) {
		this.mDraging = mDraging;
	}

	public void setLauncher(DragLayerLayout dragLayer) {
		mDragLayer = dragLayer;
	}

	public void setWorkspace(DragWorkspace workspace) {
		mWorkspace = workspace; 
		if(mWorkspace != null) {
		   // This item becomes the workspace's drag listener.
		   mWorkspace.setOnDragListener(this);
		}
	}
	public void setOnDragOutFolderListener(DragFolderInterface.OnDragOutFolderListener dragOutFolderListener ) {
		mDragOutFolderListener = dragOutFolderListener ;
	}

	/*
	*dispatch the drag action to the matching move operation
	*/
	protected void moveIcon(View dragView ,int drag_action) {
		// This is -1 when the parent is not a DragCellLayout.
		int thisViewParentIndex = getParentViewScreenIndex(this);
		int thisViewIndex = getViewIndex(thisViewParentIndex,this);
		switch (drag_action) {
			case DRAG_ON_LEFT:
			case DRAG_ON_RIGHT:
			case DRAG_ON_FOLDER:
					moveIconInWorkspace(dragView,drag_action);
				break;	
			case DRAG_ON_ADDICON:
				// Only an add needs this item's index. It is -1 when this item is not on a
				// workspace screen, because getChildAt(-1) returns null.
				if(thisViewIndex != -1) {
					moveAddIconViewToScreen(dragView,thisViewParentIndex,thisViewIndex);
				}
				break;
		}
	}

	protected void moveIconInWorkspace(View dragView,int drag_action){
		switch (drag_action) {
			case DRAG_ON_LEFT:
					moveOverToLeftSide(dragView,drag_action);
				break;	
			case DRAG_ON_RIGHT:					
					moveOverToRightSide(dragView,drag_action);
				break;
			case DRAG_ON_FOLDER:
					moveOverToCenter(dragView);
					break;
		}
	
	}
	protected void moveAddIconViewToScreen(View dropView, int currentScreenIndex,int thisViewIndex) {
		Log.d(TAG, "DragItemView  drop moveAddIconViewToScreen："+"currentScreenIndex"+currentScreenIndex+" dropView:"+thisViewIndex);
		DragCellLayout  cellLy = (DragCellLayout)mWorkspace.getChildAt(currentScreenIndex);
		View view = cellLy.getChildAt(thisViewIndex);
		// A view can have only one parent, so it is detached from its old layout before being
		// added here.
		if (dropView.getParent() != null) {
            ViewParent parent = dropView.getParent();
            if (parent instanceof DragCellLayout) {
				DragCellLayout fCellLy = (DragCellLayout) parent;
				fCellLy.removeView(dropView);
				mDragLayer.refreshLayout(fCellLy);
			}
        }  
		// The target's params must be read before moveForAddIcon runs, because that loop reassigns
		// the target's params to the next cell. The drop view then takes the cell the target held.
		DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) view.getLayoutParams();
	    if (cellLy.isFull() == false ) {
	    	Log.d(TAG, "DragItemView  drop getCellParamsFromIndex:"+cellLy.getNextAddIndex());
			//if the last add view has already exsisted the last cell, add a new row to the screen.
			if(cellLy.getNextAddIndex() >= cellLy.getCellManagerCount()) {
				cellLy.initChildLocation(cellLy.getColumns(), cellLy.getRows() + 1);
				
			}
	    	int []cell = cellLy.getCellParamsFromIndex(cellLy.getNextAddIndex());
	    	DragCellLayout.LayoutParams layoutParams =cellLy.getCalculateCoordinateLayoutParams(cell);
			dropView.setLayoutParams(lp);
			moveForAddIcon(cellLy, thisViewIndex,  layoutParams);	
			cellLy.addChildView(dropView, thisViewIndex);
			changeViewScreen(dropView, mWorkspace.indexOfChild(cellLy), lp.cellX, lp.cellY);
	    }
	}

	public void moveForAddIcon(DragCellLayout cellLayout,int thisViewIndex, DragCellLayout.LayoutParams params)
	{
		Log.d(TAG, "DragItemView  drop moveForAddIcon:thisViewIndex:"+thisViewIndex+" params:x:"+params.x+" params:y:"+params.y);
		DragCellLayout.LayoutParams params2 = params;
		Map<Object,Integer> updateMap = new HashMap<Object,Integer>();
		// The loop walks backwards from the last child. The last child moves into the free
		// next-add cell, and each earlier child takes the cell its successor just left. This frees
		// the cell at thisViewIndex.
		for(int i=cellLayout.getChildCount() -1 ;i >= thisViewIndex ;i--) {
			View v = cellLayout.getChildAt(i);
		    DragCellLayout.LayoutParams layoutParams =(DragCellLayout.LayoutParams) v.getLayoutParams();
			v.setLayoutParams(params2);
			int index = cellLayout.getIndexParams(params2.cellX, params2.cellY);
			updateMap.put(v.getTag(),index);
	    	Log.d(TAG, "DragItemView  drop moveForAddIcon:"+index);
			// The params already hold the new cell, so the animation starts at the old-minus-new
			// offset and slides to 0 over 100 ms.
			v.startAnimation(getMoveAnimation(layoutParams.x -params2.x , 0,layoutParams.y -params2.y , 0, 100));			
			params2 = layoutParams;							 				
		
		}
		mDragLayer.updatePostions(updateMap);

	}

	
	public boolean isInCurrentScreen(View v) {
		if( v == mWorkspace.getCurrentCellLayout())
			return true;
		return false;
	}

	public void moveOverToCenter(View dragView) {
		Log.d(TAG, "DragItemView  drop moveOverToCenter ");
		int dragScreenIndex = getParentViewScreenIndex(dragView);
		if(dragScreenIndex == -1) 
			return; 
		int dragViewIndex = getViewIndex(dragScreenIndex,dragView);
		if(dragViewIndex == -1) 
			return;
		DragCellLayout cellLayout =(DragCellLayout)mWorkspace.getChildAt(dragScreenIndex);
		// The drag view is taken off its screen and every later item shifts back one cell. The
		// method returns early if the drag view is not on a workspace screen.
		childMoveOut(cellLayout,dragView,cellLayout.getChildCount() -1,dragViewIndex);
	}


	/**
	*condition 1:  the drag view and drop view are in the different screen.
	*condition 2 : normal movement, drag view and drop view are in the same screen
	*/
	public void moveOverToLeftSide(View dragView,int drag_action) {
		DragCellLayout currentCellLayout =  (DragCellLayout)getParent();
		DragCellLayout dragCellLy =  (DragCellLayout)dragView.getParent();
		int dragIndex = dragCellLy.indexOfChild(dragView);
		int dropIndex = currentCellLayout.indexOfChild(this);
		if (dragView.getParent() == getParent()) {
            int currentScreen = mWorkspace.indexOfChild(currentCellLayout);
            boolean isExits = isExitsView(currentScreen, currentScreen, dragView,
                    drag_action);
			if (isExits) {
				moveInCurrentToLeftSide(currentCellLayout, dragIndex, dropIndex,
						dragView);
			}
		} else {
			Log.d(TAG, "onDrag moveOverToLeftSidethis is not parent");
			// A drag view from another screen is handled as an add beside this item, and then its
			// old screen is refreshed.
			moveIcon(dragView, DRAG_ON_ADDICON);
			mDragLayer.refreshLayout(dragCellLy);
			dragCellLy.invalidate();
		}		
	}
	
	/*
	*only handled when drag icon and goal icon are in the same screen
	*/
	public void moveOverToRightSide(View dragView,int drag_action) {
		boolean isExits = false;
		DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
		int dragIndex = cellLayout.indexOfChild(dragView);
		int dropIndex = cellLayout.indexOfChild(this);
		if (isDragInCurrentScreen(dragView)) {
			int currentScreen = mWorkspace.indexOfChild(cellLayout);
			isExits = isExitsView(currentScreen, currentScreen, dragView, drag_action);
			//drag icon and goal icon is in the same screen
			if (isExits) {
				moveInCurrentToRightSide(cellLayout, dragIndex, dropIndex, dragView);
				} 
			}
	}

	public void moveIconFromdropFullScreen(View dropView, DragCellLayout cellLayout) {
		Log.d(TAG, "moveIconFromDropFullScreen");
		if (dropView.getParent() != null) {
            ViewParent parent = dropView.getParent();
            if (parent instanceof DragCellLayout) {
                DragCellLayout cellLy = (DragCellLayout) parent;
                cellLy.removeView(dropView);
				mDragLayer.refreshLayout(cellLy);
			}
        } 
		// The view stays detached from its old layout and is appended only when the target layout
		// has room.
		if(! cellLayout.isFull()) {
            mDragLayer.addToLastPostion(dropView);
		}
	}
	/**
	 * 
	* @ change the location after one item has been deleted or update the location for all items in the cellayout
	*/
	public void childMoveOut(DragCellLayout cellLayout, View dragView, int endIndex, int dragViewIndex) {
		DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) dragView.getLayoutParams();
		// The gap is closed while the drag view is still a child, so the indices used in the loop
		// still match the children. Only then is the drag view removed.
		handleCurrentScreenViewMove(cellLayout, dragViewIndex, endIndex, params);
		// remove the drag view from its parent layout
		DragCellLayout parentLayout = (DragCellLayout) dragView.getParent();
		parentLayout.removeView(dragView);
	}
	/**
	 * 
	 * @ shift the items after startIndex up to endindex one cell back
	 */
	public void childMoveOut(DragCellLayout cellLayout, int startIndex, int endindex, DragCellLayout.LayoutParams params) {
		handleCurrentScreenViewMove(cellLayout, startIndex, endindex, params);
	}

	/**
	 * 
	* @Title: handleCurrentScreenViewMove
	* @update the icon position of one cell layout and the cellmanger in the launcher 
	 */
	public void handleCurrentScreenViewMove(DragCellLayout cellLayout, int start, int end, DragCellLayout.LayoutParams layoutParams) {
		DragCellLayout.LayoutParams preParams = layoutParams;
		Map<Object,Integer> updateDatas = new HashMap<Object,Integer>();
		// items in the current cellLayout dragged out  and update the location.
		for(int i = start + 1; i <= end; i++) {
			View view = cellLayout.getChildAt(i);
			DragCellLayout.LayoutParams params=(DragCellLayout.LayoutParams) view.getLayoutParams();
			view.setLayoutParams(preParams);
			TranslateAnimation animation = new TranslateAnimation(params.x-preParams.x,0,params.y-preParams.y,0);
			animation.setDuration(DragFolderSettings.ANIMATION_LITTER_SHORT_TIME);
			view.startAnimation(animation);
			preParams = params;
			updateDatas.put(view.getTag(), i-1);
		}	
		mDragLayer.updatePostions(updateDatas);
	}

	/**
	 * 
	* @Title: moveInCurrentToLeftSide
	 */
	public void moveInCurrentToLeftSide(DragCellLayout cellLayout, int dragIndex, int dropIndex, View dragView) {
		DragCellLayout.LayoutParams  dragParams = cellLayout.getCellLayoutLayoutParams(dragView);
		View dropView = cellLayout.getChildAt(dropIndex);	
		DragCellLayout.LayoutParams  dropParams = (DragCellLayout.LayoutParams)dropView.getLayoutParams();
		Map<Object,Integer> updateMap = new HashMap<Object,Integer>();
		// This expects dragIndex > dropIndex. Children from dragIndex-1 down to dropIndex each
		// move one cell forward. When the loop ends, dragParams holds the cell of the child at
		// dropIndex.
		for(int i=dragIndex-1; i >= dropIndex;i--) {
		  	// items before the drag item  move to the right.
		   	View v = cellLayout.getChildAt(i);
			DragCellLayout.LayoutParams params = cellLayout.getCellLayoutLayoutParams(v);
			v.setLayoutParams(dragParams);
			int index = cellLayout.getIndexParams(dragParams.cellX, dragParams.cellY);
			updateMap.put(v.getTag(),index);
			TranslateAnimation animMove = new TranslateAnimation(params.x -dragParams.x, 0, params.y - dragParams.y ,0);
			animMove.setDuration(DragFolderSettings.ANIMATION_LITTER_SHORT_TIME);
			v.startAnimation(animMove);
			dragParams = params;							 				
		}
		//move dragview into the drop postion
		cellLayout.removeView(dragView);
		dragView.setLayoutParams(dragParams);
		cellLayout.addView(dragView, dropIndex);
		cellLayout.invalidate();
		int pos = cellLayout.getIndexParams(dropParams.cellX,dropParams.cellY);
		updateMap.put(dragView.getTag(),pos);
		mDragLayer.updatePostions(updateMap);
	}

	/**
	 * 
	* @Title: moveInCurrentToRightSide
	 */
	public void moveInCurrentToRightSide(DragCellLayout cellLayout, int dragIndex, int dropIndex, View dragView) {
		View dropView = cellLayout.getChildAt(dropIndex);	
		// The drop params are captured before childMoveOut, because that shift overwrites the drop
		// view's params.
		DragCellLayout.LayoutParams  dropParams = (DragCellLayout.LayoutParams)dropView.getLayoutParams();
		childMoveOut(cellLayout,dragView,dropIndex,dragIndex);
		dragView.setLayoutParams(dropParams);
		// After the drag view is removed, the former drop view sits at dropIndex-1. Inserting at
		// dropIndex places the drag view in the drop view's old cell.
		cellLayout.addView(dragView,dropIndex);
		int pos = cellLayout.getIndexParams(dropParams.cellX,dropParams.cellY);
		mDragLayer.updatePosition(dragView.getTag(),pos);
	}

	@Override
	public void onDragEnter(DragFolderInterface.IDragSource source, View view, int x, int y,int xOffset, int yOffset,Object dragInfo) {
		mDragExit = false;
		enterIconTime = System.currentTimeMillis();
		Log.d(TAG, "onDrag Enter side icon time is "+enterIconTime );
		if(mWorkspace == null)
			return;
		// A drag from another source whose view is not on any screen of this workspace is detached
		// and inserted beside this item.
		if(source != mWorkspace ) {
			DragCellLayout folderCellLayout = (DragCellLayout)view.getParent();
			if(folderCellLayout == null)
				return;
			int index = mWorkspace.indexOfChild(folderCellLayout);
			if(index == -1) {
				Log.d(TAG,"drop onDragEnter move to the diffrent workspace");
				folderCellLayout.removeView(view);
				mDragLayer.refreshLayout(folderCellLayout);
				moveIcon(view, DRAG_ON_ADDICON);
			}
			mDragLayer.setUpdateDataAfterDrop(true);
		}	
	}

	@Override
	public void onDragExit(DragFolderInterface.IDragSource source, View view, int x, int y,int xOffset, int yOffset,Object dragInfo) {
		Log.d(TAG,"onDragExit");
		mDragExit = true;
		hideDragOnBg(true);
	
	}

	@Override
	public void onDragOver(DragFolderInterface.IDragSource source, View view, int x, int y,int xOffset, int yOffset,Object dragInfo) {
		stayOnIconTime = System.currentTimeMillis();
		// Over-events within 100 ms of the last onDragEnter are ignored, so a quick pass across
		// the icon does not reorder anything. If enter was never called, enterIconTime is still 0
		// and the check passes.
		if((stayOnIconTime - enterIconTime) < 100 ) {
			return;		
		}
		if(mWorkspace == null)
			return;
		if(source != mWorkspace ) {
			View folderCellLayout = (View)view.getParent();
			int index = mWorkspace.indexOfChild(folderCellLayout);
			if(index == -1) {
				Log.d(TAG,"drop onDragOver move to the diffrent workspace");
				moveIcon(view, DRAG_ON_ADDICON);
				mDragLayer.setUpdateDataAfterDrop(true);
			}
		}
		int cellWidth = getIconView().getMeasuredWidth();
		// Integer division runs first, so a 96 px icon gives 96/7 = 13, then 13*2 = 26 px of
		// margin. An icon narrower than 7 px gives a margin of 0.
		int margin = cellWidth /7*2;
		Log.d(TAG,"onDragOver move to the same workspace:"+margin);
		// The center is tested first and is also bounded vertically. A point above or below the
		// center square that is not in a side zone triggers no move.
		if(isContainCenterCoordinate(x, y, xOffset, yOffset, margin)) {
			if(!isCanDrop(dragInfo))
				return;
			/*
			* when the workspace is in Folder DragWorkspace ,donot support create folder
			*/
			if(mWorkspace.getIsFolderChildLayout() == false)
				dragOnView();
		} else {
			// Leaving the center clears the pending folder drop before any side move.
			setDrop(false);
			if(isContainLeftCoordinate(x, y, xOffset, yOffset, margin)) {
				intercpteDragOperation(view,DragItemView.DRAG_ON_LEFT);
			} else if (isContainRightCoordinate(x, y, xOffset, xOffset, margin)) {
				intercpteDragOperation(view,DragItemView.DRAG_ON_RIGHT);	
			}
		hideDragOnBg(true);
		}
	
	}
	/*
	*when the drag out the current workspace ,close the folder
	*/
	@Override
	public boolean acceptDrop(DragFolderInterface.IDragSource source,
			View view, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		if(mWorkspace == null)
			return false;
		if(source != mWorkspace ) {	
			 // The open folder is closed once. mDragOutFolderListener is called without a null
			 // check, so it must be set first.
			 if(mDragLayer.getIsFolderLayoutDisplay()) {
		 		Log.d(TAG,"drop acceptDrop close folder");
				if(!mDragLayer.IsCloseFolder()){
					mDragLayer.closeFolderChildLayout(true);
					mDragOutFolderListener.onDragOutRefreshFolder(view);
				}		
			 }
			mDragLayer.setUpdateDataAfterDrop(true);
		}
		return mWorkspace.mAppectDrop;

	}

	/**
	 * find drag item from id to goal id doesnot included 
	 * find item from current index to the goal id index
	 * @start view id
	 * @end view id
	 */
	public boolean isExitsView(int startIndex,int endIndex ,View dragView,int dropAction) {
		boolean isSearch = false;
		for(int i=startIndex;i<= endIndex;i++) {
			DragCellLayout cellLayout = (DragCellLayout)mWorkspace.getChildAt(i);
			for(int j=0;j<cellLayout.getChildCount();j++){
				View view = cellLayout.getChildAt(j);
				switch(dropAction) {
					// For a left drop, this returns true only when the drag view is found at or
					// after this item in the scan order.
					case DRAG_ON_LEFT:
							// search form the goal id
							if(this == view) {
								isSearch = true;
							}
							//from drag  id to this id search
							if(isSearch&&dragView ==view){
								return true;
							}
						break;
					// For a right drop, this returns true only when the drag view appears before
					// this item.
					case DRAG_ON_RIGHT:
							// find from left to right
							if(view == dragView){
								// find the drag item first ,no need to find goal id
								return true;
							}else if(view == this) {
								// find goal id first ,the drag item is not before it
								return false;
							}
				}
			}

		}
		return false;
			
	}
	
	public void intercpteDragOperation(View dragView ,int location) {
		moveIcon(dragView,location);
	}

	/**
	 * @find drag item is in current workspace 
	 * @dragView
	 */
	public boolean isDragInCurrentScreen(View dragView) {
		DragCellLayout cellLayout = (DragCellLayout)mWorkspace.getCurrentCellLayout();
		if(cellLayout.indexOfChild(dragView) != -1)
			return true;
		return false;
	}

	protected abstract void dragOnView();
	protected abstract void hideDragOnBg(boolean hide);
	protected abstract Animation getMoveAnimation(int fromX,int toX,int fromY,int toY,long mDuration) ;
	protected abstract void changeViewScreen(View view ,int currentScreen ,int targetX,int targetY) ;
	protected abstract View getIconView();
	protected abstract boolean isCanDrop(Object dragInfo);
	private int getParentViewScreenIndex(View view){
		ViewParent v = view.getParent();
		if( v instanceof DragCellLayout) {
			DragCellLayout  cellLayout = (DragCellLayout)v;
			return mWorkspace.indexOfChild(cellLayout);
		}
		return -1;
	}
	
	private int getViewIndex(int parentIndex,View dragView) {
		DragCellLayout cellLayout =  (DragCellLayout)mWorkspace.getChildAt(parentIndex);
		// This covers a parentIndex of -1 or one past the last screen, where getChildAt returns
		// null.
		if(cellLayout == null) return -1 ;
		return cellLayout.indexOfChild(dragView);
	}

	/**
	 * A standard rectangle
	 * [x,y] is in the rectangle original at(ox,oy), width is w ,and height is h;
	 * (x >= ox)&&(x <= ox + w )&&(y >= oy)&&(y <=oy +h)
	 * 
	 * Description: find folder create condition
	 *       * condition 1 : the drag coordinate is in the center of the item, create folder
	 *       ** condition 2: the drag coordinate  is in the right of the item,change item to right
	 *       *** condition 3: the drag coordinate  is in the left of the item,change item to left
	 */
	public  boolean isContainCenterCoordinate(int x ,int y,int offsetX , int offsetY ,int margin) {
		// The center square spans offsetX-margin inclusive to offsetX+margin exclusive, because
		// Rect.contains excludes right and bottom. With offsetX 48 and margin 26 that is x 22..73.
		// The left zone then ends at 21 and the right zone starts at 74, so the three zones never
		// overlap horizontally.
		Rect rect = new Rect();		
		/**                 
		width = w        +         margin        +       margin
		             A                                      B                                     C
		     ===========================================================
		                              
		center is  the offset coordinate
		*/
		// A
		rect.left = offsetX - margin ;
		rect.top = offsetY  -margin;
		//=========================================
		// B 
		rect.right = offsetX +margin ;
		rect.bottom = offsetY + margin; 
		return rect.contains(x, y);
	}
	 
	public  boolean isContainRightCoordinate(int x ,int y,int offsetX , int offsetY ,int margin) {
		Rect rect = new Rect();
		/**                 
		width = w        +        margin               +       margin
		             A                                      B                                      C
		     ===========================================================
	             	 	 |x1--------------------------x2 	|
		center is  the offset coordinate
		*/
		// C
		rect.left = offsetX + margin;
		rect.top = 0;
		rect.right = getWidth();
		rect.bottom = getHeight();
		return rect.contains(x, y);
	}
	
	public  boolean isContainLeftCoordinate(int x ,int y,int offsetX , int offsetY ,int margin) {
		Rect rect = new Rect();
		/**                 
		width = w        +        margin               +       margin
		             A                                      B                                      C
		     ===========================================================
	             	 	 |x1--------------------------x2 	|
		center is  the offset coordinate
		*/
		// A
		rect.left = 0;
		rect.top = 0 ;
		rect.right = offsetX - margin ;
		rect.bottom =  getHeight() ;
		return rect.contains(x, y);
	}
   public DragCellLayout getCurrentLayout(int currentIndex){
        return (DragCellLayout)mWorkspace.getChildAt(currentIndex);
    }
	public abstract void updateView(int position);
}
