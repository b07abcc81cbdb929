/*
 * Puts every request and plain job on one cached pool of daemon threads that grows when no thread
 * is idle. For requests it also keeps a locked list of pending ids: executeTask adds the id before
 * queueing and the worker removes it when the run ends, so duplicate checks see a task from
 * queueing to completion.
 */
package com.mx.braretro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks and plain jobs on background threads.
 */
public class MxTaskManager {

    private static MxTaskManager sInstance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MxTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Ids of the tasks queued or running, once per task.
     */
    private final List<Integer> mPendingIds = new ArrayList<Integer>();

    public static synchronized MxTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new MxTaskManager();
        }
        return sInstance;
    }

    /**
     * Runs onPreExecute and then doTaskInBackground on a worker. A request that may be ignored is
     * dropped while a task with its id is pending.
     */
    public void executeTask(final MxAsyncTaskRequest request) {
        final Integer taskId = request.getTaskId();
        synchronized (mPendingIds) {
            if (request.mIgnoreIfExist && mPendingIds.contains(taskId)) {
                return;
            }
            mPendingIds.add(taskId);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!request.mCancelled) {
                        // A cancelled request skips all three calls and sends no Handler message;
                        // an exception from onPreExecute or doTaskInBackground skips onFinished.
                        request.mStarted = true;
                        request.onPreExecute();
                        request.doTaskInBackground();
                        request.onFinished();
                    }
                } finally {
                    synchronized (mPendingIds) {
                        // taskId is an Integer, so this is remove(Object) and drops one matching
                        // id, not the entry at that index; a request that may not be ignored adds
                        // a second copy, and each run removes one.
                        mPendingIds.remove(taskId);
                    }
                }
            }
        });
    }

    public void execute(Runnable job) {
        mExecutor.execute(job);
    }
}
