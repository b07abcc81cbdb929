/*
 * A horizontal container that holds a single-line EditText, which takes the free width, and a
 * clear button to its right that starts hidden. Touch and focus listeners on the inner editor copy
 * pressed and focused states onto the container's own background drawable, so the outer frame
 * reacts as if it were the editor. Clicking the clear button empties the editor and hides the
 * button again. Callers reach both children through getEditText and getClearBtn.
 */
package com.mx.braretro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.beldelix.ReflectionUtils;

public class MxEditText extends LinearLayout
{
    private EditText mEditor;
    private ImageView mClearBtn;

    public MxEditText(Context context)
    {
        super(context);
        init();
    }

    public MxEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Returns this so calls can be chained.
     */
    public MxEditText setText(CharSequence text)
    {
        if (mEditor != null)
        {
            mEditor.setText(text);
        }
        return this;
    }

    /**
     * Returns the editor's live Editable, or null if there is no editor.
     */
    public CharSequence getText()
    {
        if (mEditor != null)
        {
            return mEditor.getText();
        }
        return null;
    }

    public EditText getEditText()
    {
        return mEditor;
    }

    public ImageView getClearBtn()
    {
        return mClearBtn;
    }

    private void init()
    {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditor = new EditText(this.getContext());
        // The cursor tweak runs only when MxBrowserProperties.SDK_VER reports level 13 or higher.
        if (MxBrowserProperties.SDK_VER >= 13)
        {
            // Reset the cursor drawable so the text color is used for the cursor
            try
            {
                ReflectionUtils.setFieldValue(TextView.class, mEditor, "mCursorDrawableRes", 0);
            }
            catch (Exception e)
            {
                // A reflection failure is only printed, so construction still finishes with the
                // default cursor.
                e.printStackTrace();
            }
        }
        mEditor.setSingleLine();
        mEditor.setMaxLines(1);
        // Dropping the editor's own background leaves the container's background as the only
        // visible frame, which the listeners below drive.
        mEditor.setBackgroundDrawable(null);
        mEditor.setPadding(5, 0, 5, 0);
        mEditor.setTextColor(getResources().getColor(R.color.qb_black));
        
        mEditor.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Drawable bg = getBackground();
                if(null != bg)
                {
                    // A press shows the pressed, focused and selected look; release falls back to
                    // just focused, because the editor keeps focus after a tap.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        bg.setState(PRESSED_FOCUSED_SELECTED_STATE_SET);
                    }
                    
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        bg.setState(FOCUSED_STATE_SET);
                    }
                }
                
                // Returning false lets the editor still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });
        
        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
        { 
            public void onFocusChange(View v, boolean hasFocus)
            {
                Drawable bg = getBackground();
                
                if(null != bg)
                {
                    if (hasFocus)
                    {
                        bg.setState(FOCUSED_STATE_SET);
                    }
                    else
                    {
                        // On focus loss the container's own current drawable state is restored
                        // instead of a fixed set.
                        bg.setState(getDrawableState());
                    }
                }
            }
        });
        
        // Full width with weight 1 makes the editor fill whatever space the wrap-content clear
        // button leaves.
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(mEditor, lp);

        mClearBtn = new ImageView(getContext());
        mClearBtn.setVisibility(View.GONE);
        mClearBtn.setImageResource(R.drawable.quickdial_search_back_delete);
        mClearBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // TextView treats null text as empty, so this clears the field.
                mEditor.setText(null);
                mClearBtn.setVisibility(View.GONE);
            }
        });

        LayoutParams clp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mClearBtn, clp);
    }

}
