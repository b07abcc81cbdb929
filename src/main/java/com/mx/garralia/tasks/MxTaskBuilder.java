/*
 * Factory that maps a task id to a new MxAsyncTaskRequest: SAMPLE_TASK gets an inline demo task
 * and STAT_OPEN_ONLINE gets an MxStatisticTask. Any other id is logged and yields null, so callers
 * must check for null.
 */
package com.mx.garralia.tasks;

import android.content.Context;
import android.os.Handler;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.TaskBuilder;
import com.mx.beldelix.Log;

public final class MxTaskBuilder implements TaskBuilder {
    private static final String LOG_TAG = "MxTaskBuilder"; //$NON-NLS-1$

    @Override
    public MxAsyncTaskRequest createTask(Context context, Handler h,
            int taskId) {
        switch (taskId) {
            case MxTaskDefine.SAMPLE_TASK:
                return new MxAsyncTaskRequest(h, taskId) {

                    @Override
                    protected void doTaskInBackground() {
                        // Counts down from 100 with a one-second sleep per step, so it runs about
                        // 100 seconds; an interrupt is rethrown as IllegalStateException, ending
                        // the task.
                        int count = 100;
                        while (count > 0) {
                            try {
                                Log.v(LOG_TAG, "sample task is running; count:" + count--);
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                };
            case MxTaskDefine.STAT_OPEN_ONLINE:
            	return new MxStatisticTask(context, h, taskId);
            default:
                Log.e(LOG_TAG, "Unknown task Id"); //$NON-NLS-1$
                return null;
        }
    }

}
