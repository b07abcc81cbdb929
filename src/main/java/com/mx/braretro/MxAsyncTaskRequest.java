/*
 * Carries a task id, an optional Handler and two volatile flags that MxTaskManager's worker and a
 * cancelling thread both read and write.
 */
package com.mx.braretro;

import android.os.Handler;

/**
 * A background task run by MxTaskManager. When it has run, the Handler, if any, gets a message
 * whose what is the task id and arg1 is 1.
 */
public abstract class MxAsyncTaskRequest {

    /**
     * While true, MxTaskManager drops this request if a task with the same id is still pending.
     */
    protected boolean mIgnoreIfExist = true;

    private final Handler mHandler;
    private final int mTaskId;
    /**
     * Set by MxTaskManager on its worker just before onPreExecute.
     */
    volatile boolean mStarted = false;
    /**
     * Checked by MxTaskManager before starting; setting it after the start does not stop the task.
     */
    volatile boolean mCancelled = false;

    public MxAsyncTaskRequest(int taskId) {
        this(null, taskId);
    }

    public MxAsyncTaskRequest(Handler handler, int taskId) {
        mHandler = handler;
        mTaskId = taskId;
    }

    public void setCanIgnoreIfExist(boolean ignoreIfExist) {
        mIgnoreIfExist = ignoreIfExist;
    }

    protected int getTaskId() {
        return mTaskId;
    }

    protected void onPreExecute() {
    }

    protected abstract void doTaskInBackground();

    /**
     * Keeps the task from starting; false when it has already started.
     */
    public boolean tryCancel() {
        mCancelled = true;
        return !mStarted;
    }

    void onFinished() {
        if (mHandler != null) {
            // arg2 is 0; the message is handled on the Handler's own thread, not on the worker.
            mHandler.obtainMessage(mTaskId, 1, 0).sendToTarget();
        }
    }
}
