/*
 * Runs Odnoklassniki calls one at a time. add appends, start opens the gate, and next hands one
 * operation to a background thread while the queue is started. The raw answer is trimmed and
 * parsed as JSON, with a top-level array wrapped as {"array": [...]}. I/O and parse failures go to
 * onError. When a run ends, it clears mBusy and calls next under the queue's lock, which starts
 * the following operation.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;

/**
 * Runs Odnoklassniki requests one at a time off the main thread while started. An answer that
 * is a JSON array reaches onSuccess wrapped under "array".
 */
class MCSOkQueue {
    interface OkOperation {
        String execute(Odnoklassniki ok) throws IOException;

        void onSuccess(JSONObject result) throws JSONException;

        void onError(MCSocialException error);
    }

    private final Odnoklassniki mOdnoklassniki;
    private final LinkedList<OkOperation> mOperations = new LinkedList<OkOperation>();
    private boolean mStarted;
    /**
     * True while an operation is running, so next never starts a second one.
     */
    private boolean mBusy;

    MCSOkQueue(Odnoklassniki odnoklassniki, Context context) {
        mOdnoklassniki = odnoklassniki;
    }

    synchronized void start() {
        mStarted = true;
        next();
    }

    synchronized void stop() {
        mStarted = false;
    }

    synchronized void add(OkOperation operation) {
        mOperations.add(operation);
        next();
    }

    private void next() {
        // Must be called with the lock held. stop does not cancel a running operation; it only
        // keeps the next one from starting.
        if (!mStarted || mBusy || mOperations.isEmpty()) return;
        mBusy = true;
        final OkOperation operation = mOperations.poll();
        MCSThreadUtil.invokeInBackground(new Runnable() {
            public void run() {
                try {
                    String text = operation.execute(mOdnoklassniki).trim();
                    // A JSONException thrown inside onSuccess is also caught and reported to the
                    // same operation's onError.
                    operation.onSuccess(text.startsWith("[") ? new JSONObject().put("array", new JSONArray(text)) : new JSONObject(text));
                } catch (IOException | JSONException e) {
                    operation.onError(new MCSocialException(e));
                } finally {
                    synchronized (MCSOkQueue.this) {
                        mBusy = false;
                        next();
                    }
                }
            }
        });
    }
}
