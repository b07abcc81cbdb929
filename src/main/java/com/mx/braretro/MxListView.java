/*
 * A ListView with a transparent cache color hint, no dividers and long press opening the context
 * menu. It registers with BroadcastDispatcher for "com.mx.action.skin.changed" and calls setSkin
 * whenever that action arrives. destory removes the registration.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.mx.garralia.R;

public class MxListView extends ListView implements BroadcastDispatcher.BroadcastListener
{

    public MxListView(Context context)
    {
        super(context);
        init();
    }

    public MxListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MxListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // A zero (transparent) cache color hint keeps scrolling over a custom background from
        // being filled with a solid color.
        setCacheColorHint(0);
        setDividerHeight(0);
        setLongClickable(true);
        setOnLongClickListener(new OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                showContextMenu();
                // Returning true consumes the long press, so no other long-click handling runs.
                return true;
            }
        });
        setSkin();
        BroadcastDispatcher.getInstance().registerBroadcastListener(
                "com.mx.action.skin.changed", this);
    }

    /**
     * Decodes the resource into a bitmap tiled in both directions with dithering; an id of 0
     * leaves the current background unchanged.
     */
    public void setBackground(Resources res, int id)
    {
        if (id == 0)
        {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bd.setDither(true);
        setBackgroundDrawable(bd);
    }

    protected void setSkin()
    {

        int id = R.drawable.list_bg;
    }

    @Override
    public void onReceiveAction(final Context context, final Intent intent)
    {
        if (intent.getAction().equals("com.mx.action.skin.changed"))
        {
            setSkin();
        }
    }

    /**
     * The registration made in init stays in place until this is called.
     */
    public void destory()
    {
        BroadcastDispatcher.getInstance().unRegisterListener(this);
    }
}
