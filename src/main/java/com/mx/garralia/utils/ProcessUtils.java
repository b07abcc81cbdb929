package com.mx.garralia.utils;

import com.mx.beldelix.Log;

/**
 * Dedicated helper class related to processes.
 *
 */
public class ProcessUtils {
    private static final String LOGTAG = "ProcessUtils";

    /** Return current Thread priority. */
    public static int getThreadPriority() {
        // Android thread priorities are Linux nice values, so a higher number means the thread
        // gets less CPU time.
        return android.os.Process.getThreadPriority(android.os.Process.myTid());
    }

    /** Be in background, the Thread will be put in a group which is less possible to be dispatched to CPU. */
    public static void setThreadBackgroundPriority() {
        // setThreadPriority(int) only affects the calling thread, so the worker must call this
        // itself.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    /** The Thread will be assigned less favorable priority than the UI Thread. */
    public static void setThreadLessFavorablePriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
    }

    /** It is the lowest or most unfavored priority possible. */
    public static void setThreadLowestPriority() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
    }

    /** For debug purpose. */
    public static void dumpThreadPriority() {
        // Only debug builds pay for the priority lookup and string building.
        if (DebugTool.isInDebug()) {
            Log.d(LOGTAG, "dumpCurrentThreadPriority priority=" + getThreadPriority());
        }
    }
}
