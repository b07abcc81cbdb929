/*
 * A draggable floating button built on DragViewGroup that serves as a fullscreen toggle and a
 * page-load progress indicator. A click that is not a drag calls the FullscreenEvent's show(),
 * then hides and disables this view; a later moveView call while the view is GONE calls hide() and
 * re-enables it. setProgress switches the button between a plain background and an animated skin
 * drawable labelled with a percentage. init runs changeSkin before any setProgress call can
 * happen, since setProgress relies on the cached animation.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;

public class MxFullscreenButton extends DragViewGroup
{
    /**
     * Initial x and y position, in the units setDefaultXY expects.
     */
    private int defaultXY = 100;

    /**
     * Callbacks for entering fullscreen on click (show) and for leaving it when the hidden button
     * is moved again (hide).
     */
    public interface FullscreenEvent
    {
        public void show();

        public void hide();
    }

    private Button mFullscreenButton;

    private FullscreenEvent mFullscreenEvent;

    private AnimationDrawable mIndeterminateDrawble;

    public MxFullscreenButton(Context context)
    {
        super(context);
        init();
    }

    public MxFullscreenButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MxFullscreenButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mFullscreenButton = new Button(this.getContext());
        AppUtils.disableHardWareAcceleration(this);
        setDragView(mFullscreenButton);
        addView(mFullscreenButton);
        this.setDragViewOnlyClickListener(new DragViewOnlyClickListener()
        {

            @Override
            public void click()
            {
                // With no FullscreenEvent set, a click does nothing and the button stays visible.
                if (mFullscreenEvent != null)
                {
                    mFullscreenEvent.show();
                    MxFullscreenButton.this.setVisibility(View.GONE);
                    MxFullscreenButton.this.setEnabled(false);
                }
            }
        });
        setDefaultXY(defaultXY, defaultXY);
        changeSkin();
        requestFocus();
    }

    public void setProgress(int progress)
    {
        // Both 100 and any value below 1 count as not loading; for example, 45 shows "45%" in
        // white on the running animation, and 100 stops it.
        if (progress == 100 || progress < 1)
        {
            // Not loading: show the plain move background without progress text
            mFullscreenButton.setText("");
            mFullscreenButton
                    .setBackgroundResource(R.drawable.fs_move_bg);
            mIndeterminateDrawble.stop();
        }
        else
        {
            mFullscreenButton.setText(progress + "%");
            mFullscreenButton.setTextColor(Color.WHITE);
            mFullscreenButton.setTextSize(12);
            mFullscreenButton.setBackgroundDrawable(mIndeterminateDrawble);
            // Blue text shadow with radius 30 and offset (3, 10).
            mFullscreenButton.setShadowLayer(30, 3, 10, Color.BLUE);
            mIndeterminateDrawble.start();
        }
    }

    public void setFullscreenEvent(FullscreenEvent fullscreenEvent)
    {
        mFullscreenEvent = fullscreenEvent;
    }

    @Override
    public boolean moveView(ViewGroup viewGroup, MotionEvent ev)
    {
        // The base class moves the view first; its result is passed back unchanged.
        boolean flag = super.moveView(viewGroup, ev);
        // Only after a click has hidden the button does movement call hide() and make it usable
        // again.
        if (mFullscreenEvent != null && this.getVisibility() == View.GONE)
        {
            mFullscreenEvent.hide();
            this.setEnabled(true);
        }
        return flag;
    }

    private void changeSkin()
    {
        // Cached so setProgress can set it as the background and start or stop it.
        mIndeterminateDrawble = (AnimationDrawable) SkinResource.getInstance()
                .getAnimationDrawable(R.anim.fs_show_progress_bg_anim);
    }
}
