/*
 * Wraps the quick dial drag layer in a drop-down popup. The constructor inflates and initializes
 * the layer once, and routes its open-URL callbacks to AppUtils.openNewUrl with the owning
 * activity. Later popups created by show() reuse that same layer.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;

public class QuickDialWindow {
    private Activity mContext;
    private PopupWindow mPopupWindow;
    
    /**
     * Inflated once and shared by every popup, so its state persists across show calls.
     */
    MxQuickDialDragLayer mMainQuickDial;
    
    public QuickDialWindow(Activity context) {
        mContext = context;
        // Inflated without a parent so the popup, not a container, owns the layer; init must run
        // before the listener is set.
        mMainQuickDial = (MxQuickDialDragLayer) LayoutInflater.from(mContext).inflate(R.layout.qd_dial_draglayer, null, false);
        mMainQuickDial.init(mContext);
        
        mMainQuickDial.setQuickDialOpenUrlListener(new MxQuickDialDragLayer.QuickDialOpenUrlListener() {
            
            @Override
            public void openUrl(String url) {
                AppUtils.openNewUrl(mContext, url);
            }
        });
    }
    
    public MxQuickDialDragLayer getQuickDialDragLayer() {
        return mMainQuickDial;
    }
    
    public void show(View view) {
        // Each call creates a new focusable popup, so dimiss() and isShowing() only see the most
        // recent one. Until show() has been called there is no popup: it is not showing.
        mPopupWindow = new PopupWindow(mMainQuickDial, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // Anchors the popup below the given view; the popup is focusable and accepts touches both
        // inside and outside its bounds.
        mPopupWindow.showAsDropDown(view);
    }
    
    /**
     * Safe to call before show(), when there is no popup yet.
     */
    public void dimiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
    
    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }
}
