/*
 * Starts a single daemon thread at the first getInstance that takes jobs from a deque and runs
 * each to completion before the next, so jobs never overlap.
 */
package com.mx.braretro;

import com.mx.garralia.utils.ProcessUtils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * One background thread that runs database and file jobs one at a time, in queue order.
 */
public class LocalIOWorker {

    private static LocalIOWorker sInstance;

    private final LinkedBlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<Runnable>();

    public static synchronized LocalIOWorker getInstance() {
        if (sInstance == null) {
            sInstance = new LocalIOWorker();
        }
        return sInstance;
    }

    private LocalIOWorker() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessUtils.setThreadBackgroundPriority();
                while (true) {
                    try {
                        // takeFirst blocks while the deque is empty; a RuntimeException from a job
                        // is printed and the loop moves on, but an interrupt ends the thread.
                        mQueue.takeFirst().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "LocalIOWorker");
        thread.setDaemon(true);
        thread.start();
    }

    public void append(Runnable job) {
        mQueue.addLast(job);
    }

    public void appendAtFrontOfQueue(Runnable job) {
        // Goes ahead of waiting jobs but not the one running; two front appends run in reverse
        // order, the later one first.
        mQueue.addFirst(job);
    }
}
