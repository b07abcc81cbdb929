/*
 * A quick dial tile: a square frame of frameSize holds a centered iconSize icon and a top-right
 * delete badge that starts hidden. Below it, a single-line title is pinned to the bottom of the
 * outer frame. The public fields carry the tile's data and are read and written directly by
 * callers. The XML constructor builds no children, so the three view fields stay null on that
 * path.
 */
package com.mx.garralia.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;

public class QuickDialItem extends FrameLayout {

	/**
	 * Public fields are set by callers after construction; nothing in this class keeps them
	 * consistent with the child views.
	 */
	public ImageView mItemIcon;
	public ImageView mDeleteButton;
	public TextView mItemTitle;
	public String mUrl;
	public int mPosition;
    public int mRowId;
	public int mSourceType;
	public String mScreen;
	public boolean mDeletable;
	public int mQuickDialId;

    public QuickDialItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Child order matters: the title is added to the outer frame before the icon frame, so the
	 * icon frame is drawn on top wherever the two overlap.
	 */
	public QuickDialItem(Context context, int frameSize, int iconSize) {
		super(context);

		FrameLayout fl = new FrameLayout(context);
		fl.setBackgroundResource(R.drawable.quickdial_item_window);
		mItemIcon = new ImageView(context);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(iconSize, iconSize);
		fp.gravity = Gravity.CENTER;
		fl.addView(mItemIcon, fp);

		mDeleteButton = new ImageView(context);
		fp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fp.gravity = Gravity.RIGHT | Gravity.TOP;
		mDeleteButton.setBackgroundResource(R.drawable.item_delete);
		// The delete badge starts GONE and takes no space until a caller makes it visible.
		mDeleteButton.setVisibility(GONE);
		fl.addView(mDeleteButton, fp);

		mItemTitle = new TextView(context);
		fp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		fp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		// setTextSize(float) is interpreted in sp, so the title scales with the user's font
		// setting; long titles are cut to one line ending in an ellipsis.
		mItemTitle.setTextSize(12);
        mItemTitle.setTextColor(0xff193142);
		mItemTitle.setSingleLine();
		mItemTitle.setEllipsize(TextUtils.TruncateAt.END);
		addView(mItemTitle, fp);

		fp = new FrameLayout.LayoutParams(frameSize, frameSize);
		fp.gravity = Gravity.TOP|Gravity.CENTER;
		addView(fl, fp);
	}

	/**
	 * Lists every field except mQuickDialId; the view fields print through their own toString.
	 */
	@Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("QuickDialItem [mItemIcon=");
        builder.append(mItemIcon);
        builder.append(", mDeleteButton=");
        builder.append(mDeleteButton);
        builder.append(", mItemTitle=");
        builder.append(mItemTitle);
        builder.append(", mUrl=");
        builder.append(mUrl);
        builder.append(", mPosition=");
        builder.append(mPosition);
        builder.append(", mRowId=");
        builder.append(mRowId);
        builder.append(", mSourceType=");
        builder.append(mSourceType);
        builder.append(", mScreen=");
        builder.append(mScreen);
        builder.append(", mDeletable=");
        builder.append(mDeletable);
        builder.append("]");
        return builder.toString();
    }

}
