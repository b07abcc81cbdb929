/*
 * Keeps listeners per action string in one process-wide map and delivers intents by posting to a
 * main-looper Handler, so a send never calls listeners directly. Register and unregister lock the
 * instance; delivery looks up the action only when the posted runnable runs, copies the list under
 * the lock and calls the listeners outside it.
 */
package com.mx.braretro;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mx.garralia.MxBrowserProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-process broadcasts by action. Listeners are called on the main thread with the app's context,
 * whatever thread sends.
 */
public class BroadcastDispatcher {

    public interface BroadcastListener {
        void onReceiveAction(Context context, Intent intent);
    }

    private static BroadcastDispatcher sInstance;

    private final HashMap<String, List<BroadcastListener>> mListeners = new HashMap<String, List<BroadcastListener>>();
    /**
     * Bound to the main looper at construction, so getInstance may first be called from any
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized BroadcastDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new BroadcastDispatcher();
        }
        return sInstance;
    }

    public synchronized void registerBroadcastListener(String action, BroadcastListener listener) {
        List<BroadcastListener> listeners = mListeners.get(action);
        if (listeners == null) {
            listeners = new ArrayList<BroadcastListener>();
            mListeners.put(action, listeners);
        }
        // A listener is added once per action but may sit under several actions.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterListener(BroadcastListener listener) {
        for (List<BroadcastListener> listeners : mListeners.values()) {
            // Removes the listener from every action; lists left empty stay in the map.
            listeners.remove(listener);
        }
    }

    public void sendBroadcast(Intent intent) {
        // Even from the main thread, zero delay still queues delivery behind the current message
        // rather than running it now.
        setAlarmNotify(intent, 0);
    }

    /**
     * Delivers the intent to its listeners after the delay.
     */
    public void setAlarmNotify(final Intent intent, long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(intent);
            }
        }, delayMillis);
    }

    private void deliver(Intent intent) {
        List<BroadcastListener> listeners;
        synchronized (this) {
            List<BroadcastListener> registered = mListeners.get(intent.getAction());
            if (registered == null) {
                return;
            }
            // The copy lets a listener register or unregister during its callback without changing
            // the list being walked; listeners added after the send but before this lookup are
            // called too.
            listeners = new ArrayList<BroadcastListener>(registered);
        }
        Context context = MxBrowserProperties.getInstance().getContext();
        for (BroadcastListener listener : listeners) {
            listener.onReceiveAction(context, intent);
        }
    }
}
