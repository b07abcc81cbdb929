/*
 * Robolectric checks of three background helpers: MxTaskManager dropping a request that matches a
 * pending one, LocalIOWorker's queue order, and BroadcastDispatcher delivery by action on the main
 * thread, both at once and after a delay. Latches hold jobs inside their background threads so
 * that later requests meet a known state.
 */
package com.mx.braretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Looper;

import com.mx.garralia.QuickDialTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest extends QuickDialTestBase {

    /**
     * Every instance passes the same constructor value and counts its run before blocking on the
     * shared latch, so a started task stays pending until the latch opens.
     */
    private static class Blocking extends MxAsyncTaskRequest {
        final CountDownLatch release;
        final AtomicInteger runs;

        Blocking(CountDownLatch release, AtomicInteger runs) {
            super(0x7f0042);
            this.release = release;
            this.runs = runs;
        }

        @Override
        protected void doTaskInBackground() {
            runs.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aPendingTaskIdDropsAnIgnorableRequestOnly() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        MxTaskManager.getInstance().executeTask(new Blocking(release, runs));
        waitFor("first run", () -> runs.get() == 1);

        // Sent while the first task still blocks, this default request is expected to be dropped.
        // The one marked setCanIgnoreIfExist(false) runs even so, and alongside the first, since
        // runs reaches 2 before the release.
        MxTaskManager.getInstance().executeTask(new Blocking(release, runs));
        Blocking kept = new Blocking(release, runs);
        kept.setCanIgnoreIfExist(false);
        MxTaskManager.getInstance().executeTask(kept);
        waitFor("kept run", () -> runs.get() == 2);
        release.countDown();
        // The pause gives a queued copy time to run; a count still at 2 shows the dropped request
        // was discarded, not deferred.
        Thread.sleep(200);
        assertEquals(2, runs.get());

        // With nothing pending, the same value is accepted again. The latch is already open, so
        // this run returns at once.
        MxTaskManager.getInstance().executeTask(new Blocking(release, runs));
        waitFor("run after the others ended", () -> runs.get() == 3);
    }

    @Test
    public void frontOfQueueJobsRunBeforeQueuedOnes() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        LocalIOWorker worker = LocalIOWorker.getInstance();
        worker.append(() -> {
            started.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            order.add("running");
        });
        // Waiting until the first job is running keeps it ahead of the next two; otherwise the
        // front-of-queue job could start before it.
        started.await();
        worker.append(() -> order.add("queued"));
        // This job is added after "queued" but placed before it, giving running, front, queued
        // once the gate opens.
        worker.appendAtFrontOfQueue(() -> order.add("front"));
        gate.countDown();
        drainIo();
        assertEquals(Arrays.asList("running", "front", "queued"), order);
    }

    @Test
    public void broadcastsReachTheirActionsListenersOnTheMainThread() throws Exception {
        List<String> a = new ArrayList<>();
        List<String> b = new ArrayList<>();
        BroadcastDispatcher.BroadcastListener listenerA = (context, intent) -> {
            assertNotNull(context);
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            a.add(intent.getAction());
        };
        BroadcastDispatcher.BroadcastListener listenerB = (context, intent) -> b.add(intent.getAction());
        BroadcastDispatcher dispatcher = BroadcastDispatcher.getInstance();
        dispatcher.registerBroadcastListener("x", listenerA);
        dispatcher.registerBroadcastListener("y", listenerA);
        dispatcher.registerBroadcastListener("y", listenerB);

        // The broadcast is sent from a plain thread. listenerA's looper check shows that delivery
        // moves to the main thread, where idle lets it run.
        Thread sender = new Thread(() -> dispatcher.sendBroadcast(new Intent("x")));
        sender.start();
        sender.join();
        idle(10);
        // This removes listenerA for both x and y, so list a ends with only x.
        dispatcher.unRegisterListener(listenerA);
        dispatcher.sendBroadcast(new Intent("y"));
        // The immediate y reaches b during the next idle, and the delayed one only after 5000 ms,
        // so b has one entry at 4900 ms and two after 200 ms more.
        dispatcher.setAlarmNotify(new Intent("y"), 5000);
        idle(4900);
        assertEquals(Arrays.asList("y"), b);
        idle(200);
        dispatcher.unRegisterListener(listenerB);

        assertEquals(Arrays.asList("x"), a);
        assertEquals(Arrays.asList("y", "y"), b);
    }
}
