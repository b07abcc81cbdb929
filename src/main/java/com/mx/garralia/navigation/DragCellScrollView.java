/*
 * A ScrollView that measures and places its first child at the full view width. The child's height
 * is either the one set through invalidateChildHeight or, while that is zero, the view's own
 * height. A child height taller than the view leaves content beyond the visible area to scroll to.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class DragCellScrollView extends ScrollView {
  private final String TAG = "CellScrollView";
  /**
   * Zero means no explicit height; getChildHeight, measure and layout then fall back to the view's
   * own height.
   */
  private int mChildHeight;

  public DragCellScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public DragCellScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DragCellScrollView(Context context) {
    super(context);
  }

  public int getChildHeight() {
    if ( mChildHeight == 0 ) {
      return getHeight();
    }
      
    return mChildHeight;
  }

  /**
   * invalidate() requests a redraw rather than a new layout, so onMeasure and onLayout use the new
   * height only on the next layout pass.
   */
  public void invalidateChildHeight(int height) {
    mChildHeight = height;
    invalidate();
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);

    if ( mChildHeight != 0 ) {
      if ( getChildAt(0) != null ) {
        getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(mChildHeight, View.MeasureSpec.EXACTLY));
      }
          
      // The scroll view itself always takes the full size given by the specs, whatever height its
      // child gets.
      setMeasuredDimension(width, height);
    } else {
      if ( getChildAt(0) != null ) {
        getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      }

      setMeasuredDimension(width, height);
    }
  }

  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if ( mChildHeight != 0 ) {
      if ( getChildAt(0) != null ) {
        // The child sits at the top-left at the view's width; only its height differs between the
        // two branches.
        getChildAt(0).layout(0, 0, r - l, mChildHeight);
      }
    } else {
      if ( getChildAt(0) != null ) {
        getChildAt(0).layout(0, 0, r - l, b - t);
      }
    }
  }
}
