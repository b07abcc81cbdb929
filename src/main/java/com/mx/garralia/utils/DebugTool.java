/*
 * Reports whether the running app was built debuggable, reading the flag from the context held by
 * MxBrowserProperties.
 */
package com.mx.garralia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mx.garralia.MxBrowserProperties;

public class DebugTool {

    /**
     * True when the app is a debuggable build.
     */
    public static boolean isInDebug() {
        Context context = MxBrowserProperties.getInstance().getContext();
        // Until that context is set, the answer is false.
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
