/*
 * Shared FrameLayout parameters for children that fill or wrap their parent, plus the device-class
 * strings phone, tablet7 and tablet10.
 */
package com.mx.braretro;

import android.widget.FrameLayout;

public final class MxUiDefine
{
    /**
     * Each constant is a single shared instance, so changing its fields affects every view that
     * uses it.
     */
    public static final FrameLayout.LayoutParams COVER_PARENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);
    
    public static final FrameLayout.LayoutParams WRAPCONTENT_PARENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    
    public static final String PHONE = "phone";
    
    public static final String TABLET7 = "tablet7";
    
    public static final String TABLET10 = "tablet10";

}
