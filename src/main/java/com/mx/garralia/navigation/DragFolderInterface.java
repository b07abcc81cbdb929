/*
 * Groups the callback contracts for moving views by drag. A controller starts a drag from a source
 * with a drag info object and a move or copy action. Registered targets receive enter, over, exit
 * and drop calls with coordinates, offsets and that info. The source is then told whether the drop
 * succeeded. Separate listeners report icon drops onto a DragCellLayout, drawable updates after a
 * delete, and views dragged out of a folder.
 */
package com.mx.garralia.navigation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Class :
 * IDropTarget
 * IDragSource
 * IDragController
 * IDragIconListener
 * OnDeleteRefreshListener
 * OnDragOutFolderListener
 * 
 * These interface use for Dratable program
 */
public class DragFolderInterface {
  public static interface IDropTarget {
    void onDrop(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo);
    void onDragEnter(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo);
    void onDragOver(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo);
    void onDragExit(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo);
    /**
     * Lets a target refuse a drop before onDrop is delivered to it.
     */
    boolean acceptDrop(IDragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo);
  }

  public static interface IDragSource {
    /**
     * success tells the source whether the target view took the dropped item.
     */
    void onDropCompleted(View target, boolean success);
  }
  
  public static interface IDragController {
    /**
     * Values passed as dragAction to startDrag and DragListener.onDragStart.
     */
    public static int DRAG_ACTION_MOVE = 0;
    public static int DRAG_ACTION_COPY = 1;

    public void addDropTarget(IDropTarget target);
    public void startDrag(View v, IDragSource source, Object dragInfo, int dragAction);
    
    public static interface DragListener{
      void onDragStart(View v, IDragSource source, Object dragInfo, int dragAction);
      void onDragIng(View v, int x, int y);
      void onDragEnd();
    }
  }
  
  public static interface IDragIconListener{
    public static final int MOVE_TARGET_LEFT  = 10001;
    public static final int MOVE_TARGET_RIGHT = 10002;
    public void onDropListener(View v, DragCellLayout target);
  }
  
  public static interface OnDeleteRefreshListener {
    public void onDeleteUpdateDrawable(Drawable drawable);
  }
  
  public static interface OnDragOutFolderListener{
    public void onDragOutRefreshFolder(View view);
  }
  
}
