/*
 * A LinearLayout the user can drag inside a parent container, which remembers its top-left
 * position separately for each screen orientation in stored preferences. setup loads the saved or
 * default position for the current orientation and lays the view out. The caller forwards touch
 * events to moveView. Once the finger moves beyond the touch slop while the drag view is pressed,
 * the view is re-laid out with its centre clamped to the parent, and on release the position is
 * stored. mStartMoving ties dragging to clicks: a drag clears it, so the click that ends a drag
 * does not reach DragViewOnlyClickListener.
 */
package com.mx.braretro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mx.garralia.MxBrowserProperties;
import com.mx.beldelix.Log;

public class DragViewGroup extends LinearLayout {
    protected static final String LOGTAG = "DragViewGroup";  
    
    // 非法的标识
    private static final int ILLEGAL_VALUE = -1;
    //默認方向
    private static final int DEFAULT_ORIENTATION = -1;
    
    // 保存的地址
    private int mSaveX = -1;
    /**
     * Top-left corner of this view in parent coordinates. -1 means no position is known, and when
     * both are -1 resetViewLayout anchors the view to the parent's bottom-right corner instead.
     */
    private int mSaveY = -1;
    
    // 拖動view
    private View mDragView;
    
    // 開始移動的標誌
    protected boolean mStartMoving = false;
    
    // 当前收到的ACTION_DOWN消息事件对象
    MotionEvent mCurrentDownEvent = null;
    
    //單擊監聽，使開始按鈕變為停止後，單擊停止按鈕會有彈出菜單的需求
    private DragViewOnlyClickListener mDragViewOnlyClickListener;
    
    // 拖动偏移量的平方，由系统的触摸阈值得出
    private int mTouchSlopSquare;
    // 上次屏幕方向
    private int mLastOrientation = DEFAULT_ORIENTATION;
    
    /**
     * Insets from the parent's right and bottom edges, used only when both saved coordinates are
     * -1. With parent 1080x1920, view 200x100 and defaults (20, 30), the view is laid out at left
     * 860, top 1790, right 1060, bottom 1890.
     */
    private int mDefaultX = 0;
    private int mDefaultY = 0;
    
	public static final String AXIS_X = "x";
	public static final String AXIS_Y = "y";
    
    public DragViewGroup(Context context) {
        super(context);
        init(context);
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * 控件默认起始点位置
     * @param x 默认x轴
     * @param y 默认y轴
     */
    public void setDefaultXY(int x, int y){
    	mDefaultX = x;
    	mDefaultY = y;
    }
    /**
     * Squares the scaled touch slop once, so moveView can compare squared distances without a
     * square root.
     */
    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        mTouchSlopSquare = touchSlop * touchSlop;
    }
    
    public void setup(ViewGroup parent, boolean resetValues){
    	setup(parent, ILLEGAL_VALUE, ILLEGAL_VALUE, resetValues);
    }
    
    /**
     * @param parent 父容器
     * @param defaultLocationX 相对左上角默认x轴位置
     * @param defaultLocationY 相对左上角Y轴位置
     * @param resetValues 是否强制刷新
     */
    public void setup(ViewGroup parent, int defaultLocationX, int defaultLocationY, boolean resetValues){
    	// mLastOrientation starts at -1, so the first call always counts as an orientation change
    	// and reloads both coordinates.
    	int curOrientation = parent.getResources().getConfiguration().orientation;
    	boolean changeOrientation = false;
    	// 横竖屏状态不一样，按新状态重新设置保存数据
        if((mLastOrientation == ILLEGAL_VALUE) || mLastOrientation != curOrientation){
        	changeOrientation = true;
        	// 保存方向状态
        	mLastOrientation = curOrientation;
        }
        // 没有保存过数据或需要重新刷新
        if(mSaveX == ILLEGAL_VALUE || changeOrientation || resetValues){
        	// Reads under the orientation-specific key with the caller's default (-1 from the
        	// short overload), so portrait and landscape positions are kept apart.
        	mSaveX = MxBrowserProperties.getInstance().getPreferenceValues(
            		getStorageVariable(mLastOrientation, AXIS_X), defaultLocationX);
        }
        if(mSaveY == ILLEGAL_VALUE || changeOrientation || resetValues){
        	mSaveY = MxBrowserProperties.getInstance().getPreferenceValues(
            		getStorageVariable(mLastOrientation, AXIS_Y), defaultLocationY);
        }
        Log.e(LOGTAG, "MxBrowserClientView.x=" + mSaveX + 
        		",y=" + mSaveY + 
        		",variable=" + getStorageVariable(mLastOrientation, AXIS_X));
        resetViewLayout(parent);
    }
    
    public String getStorageVariable(int curOrientation, String  axis){
    	// Uses the runtime class name, so subclasses get their own keys. For this class in
    	// portrait (orientation 1), the x key is com.mx.braretro.DragViewGroup_1_x.
    	return this.getClass().getName() + "_" + curOrientation + "_" + axis;
    }
    /**
     * 设置拖动view，停止移动后的点击才会回调单击监听
     * 
     * @param v
     */
    public void setDragView(View v) {
    	mDragView = v;
 	    // A click reaches the listener only when mStartMoving is already true. The first click
 	    // after a drag merely sets the flag, and the listener must be set by the time a click
 	    // calls it.
 	    mDragView.setOnClickListener(new android.view.View.OnClickListener() {		
 			@Override
 			public void onClick(View v) {
 	               if (mStartMoving) {
 	            	   //停止移动后点击才有效
 	            	   mDragViewOnlyClickListener.click();	
 	               }
 	               mStartMoving = true;
 			}
 		});
    }
    
    /**
     * 获取拖動view
     */
    public View getDragView(){
    	return this.mDragView;
    }
    
    /**
     * 設置單擊監聽
     * @param dragViewOnlyClickListener
     */
    public void setDragViewOnlyClickListener(DragViewOnlyClickListener dragViewOnlyClickListener){
    	this.mDragViewOnlyClickListener = dragViewOnlyClickListener;
    }
    /**
     * 點擊事件
     */
    public interface  DragViewOnlyClickListener{
    	public void click();
    }

    /**
     * 处理触摸事件，在父容器内拖动该view，抬起时保存位置
     */
    public boolean moveView(ViewGroup parent, MotionEvent event) {
        // getAction is compared against the plain action codes, so any other action skips every
        // case and is still reported as consumed.
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 保存收到的ACTION_DOWN消息事件对象
                mCurrentDownEvent = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_MOVE: {
                // 必须要有过ACTION_DOWN消息事件
                if(mCurrentDownEvent == null){
                	return false;
                }
                
                int dx = (int)(eventX - mCurrentDownEvent.getX());
                int dy = (int) (eventY - mCurrentDownEvent.getY());
                // Squared distance is compared with the squared slop. With a slop of 8 (64), a
                // move of 6 by 6 gives 72 and starts dragging.
                int diff = dx * dx + dy * dy;

                // 将偏移量平方化,加快运算速度
                if (diff > mTouchSlopSquare && (mDragView != null && mDragView.isPressed())) {
                    // 此时不再开始移动，用户可以正常点击开始按钮
                    mStartMoving = false;

                    // 获取自身的高宽,方便求坐标
                    int viewHeight = getHeight();
                    int viewWidth = getWidth();

                    // x轴的处理
                    int x = eventX;
                    int y = eventY;
                    // Treats the touch point as the view's centre and clamps it so the whole view
                    // stays inside the parent. With a view width of 200 and a parent width of
                    // 1080, x stays within 100..980, so mSaveX stays within 0..880.
                    if (x <= viewWidth / 2) {
                        x = viewWidth / 2;
                    }
                    if (x > parent.getWidth() - viewWidth / 2) {
                        x = parent.getWidth() - viewWidth / 2;
                    }

                    // y轴的处理
                    if (y < viewHeight / 2) {
                        y = viewHeight / 2;
                    }
                    if (y > parent.getHeight() - viewHeight / 2) {
                        y = parent.getHeight() - viewHeight / 2;
                    }
                    
                    // 保存当前坐标
                    mSaveX = x - viewWidth / 2;
                    mSaveY = y - viewHeight / 2;

                    // 刷新布局
                    resetViewLayout(parent);
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            	//需要判断dragview是否为空，可能在做初始化后没有做存储
                    if(mDragView != null && mDragView.isPressed()){
                    	// Stores under the orientation current at release, matching the key that
                    	// setup reads for that orientation.
                    	int curOrientation = parent.getResources().getConfiguration().orientation;
                    	MxBrowserProperties.getInstance().setPreferenceValues(getStorageVariable(curOrientation, AXIS_X), mSaveX);
                        MxBrowserProperties.getInstance().setPreferenceValues(getStorageVariable(curOrientation, AXIS_Y), mSaveY);
                	    Log.e(LOGTAG, "action=" + event.getAction() + mStartMoving);
                    }
                
                break;
        }
        return true;
    }

    /**
     * 重新刷新视图布局
     */
    private void resetViewLayout(ViewGroup parent) {
        // When both saved coordinates are -1, the view is inset from the parent's bottom-right
        // corner by mDefaultX and mDefaultY. Otherwise its top-left is the saved position and its
        // size is its measured size.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // 第一次初始化时，此时只会执行这里的代码
        // 初始化时产生的事件坐标是在最右边正下方
        if (mSaveX == ILLEGAL_VALUE && mSaveY == ILLEGAL_VALUE) {
            //第一次初始化时布局尚未完成，getMeasuredWidth可能为0
            left = parent.getMeasuredWidth() - this.getMeasuredWidth() - mDefaultX;
            top = parent.getMeasuredHeight() - this.getMeasuredHeight() - mDefaultY;
            right = parent.getMeasuredWidth() - mDefaultX;
            bottom = parent.getMeasuredHeight() - mDefaultY;
        }
        else {
            // 之后点击事件的响应就会执行到这
            left = mSaveX;
            top = mSaveY;
            right = mSaveX + this.getMeasuredWidth();
            bottom = mSaveY + this.getMeasuredHeight();
        }

        this.layout(left, top, right, bottom);
    }
}
