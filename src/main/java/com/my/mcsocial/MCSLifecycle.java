/*
 * Keeps a stack of the game's started activities and tells listeners when the top one changes or
 * when a result arrives. Start pushes and stop pops under the class lock; each compares the top
 * before and after and notifies only on a change, passing the new top. Results go to every result
 * listener without filtering by request code, so each listener must recognise its own.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the game's activities and hands their results on. The game's activity calls
 * onActivityStarted, onActivityStopped and onActivityResult from its own callbacks.
 */
public class MCSLifecycle {

    public interface ActivityListener {
        void onActivityChanged(Activity activity);
    }

    public interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Activities in the order they started; currentActivity reads its top.
     */
    private static final MCSActivityStack mActivities = new MCSActivityStack();
    // Copy-on-write: listeners unregister themselves while they are being called.
    private static final List<ActivityListener> mListeners = new CopyOnWriteArrayList<ActivityListener>();
    private static final List<ActivityResultListener> mResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();

    public static synchronized Activity currentActivity() {
        return mActivities.peek();
    }

    public static void onActivityStarted(Activity activity) {
        // Read before the push so that notifyIfChanged can tell whether the top moved.
        Activity before = currentActivity();
        synchronized (MCSLifecycle.class) {
            mActivities.push(activity);
        }
        notifyIfChanged(before);
    }

    public static void onActivityStopped(Activity activity) {
        Activity before = currentActivity();
        synchronized (MCSLifecycle.class) {
            mActivities.pop(activity);
        }
        notifyIfChanged(before);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        MCSLog.v("onActivityResult(%d, %d)", requestCode, resultCode);
        // Iterates a snapshot, so a listener that unregisters during this loop is removed starting
        // with the next result.
        for (ActivityResultListener listener : mResultListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    private static void notifyIfChanged(Activity before) {
        Activity current = currentActivity();
        // Compares identity. Listeners hear of a change only when a different activity is on top,
        // for example when a second activity starts over the game's.
        if (current != before) {
            for (ActivityListener listener : mListeners) {
                listener.onActivityChanged(current);
            }
        }
    }

    static void registerListener(ActivityListener listener) {
        mListeners.add(listener);
    }

    static void registerResultListener(ActivityResultListener listener) {
        mResultListeners.add(listener);
    }

    static void unregisterResultListener(ActivityResultListener listener) {
        mResultListeners.remove(listener);
    }
}
