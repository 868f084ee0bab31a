/*
 * Holds Google API operations until the GoogleApiClient is connected, then runs them in the order
 * they arrived. add moves itself to the main thread, queues the operation and asks for a
 * connection. onConnected drains the queue, running UI operations directly and background ones on
 * MCSThreadUtil's pool, while onConnectionFailed gives every waiting operation the failure. An
 * exception thrown by an operation is reported to its onError on the main thread. init must run
 * before add, because connectApiClient uses the client.
 */
package com.my.mcsocial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs Google API operations once the client is connected: UI operations on the main thread,
 * background ones on a worker thread. An operation added on another thread is added on the
 * main thread.
 */
class MCSGoogleQueue implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    interface Operation {
        void onConnectionFailed(ConnectionResult result);
        void onError(MCSocialException ex);
    }

    interface GoogleUIOperation extends Operation {
        void execute(GoogleApiClient client);
    }

    interface GoogleBackgroundOperation extends Operation {
        void execute(GoogleApiClient client, Handler mainHandler);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Operations waiting for a connection, oldest first.
     */
    private final List<Operation> mOperations = new ArrayList<Operation>();
    private GoogleApiClient mClient;
    /**
     * Set by stop to end a drain early. onConnected clears it, so the next connection resumes the
     * queue.
     */
    private boolean mStopped;

    /**
     * Replaces the client, disconnecting the old one. Waiting operations wait for the new one.
     */
    void init(GoogleApiClient.Builder builder) {
        disconnectApiClient();
        // Registering this queue for both callbacks is what routes connection outcomes to
        // onConnected and onConnectionFailed.
        mClient = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    /**
     * Runs the operation at once when the client is connected; otherwise it waits and the
     * client is connected.
     */
    void add(final Operation operation) {
        // Re-posts the call to the main thread, so add touches the list and the client only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                public void run() {
                    add(operation);
                }
            });
            return;
        }
        mOperations.add(operation);
        connectApiClient();
    }

    /**
     * Operations not yet run wait until the client connects again.
     */
    void stop() {
        mStopped = true;
    }

    void connectApiClient() {
        if (mClient.isConnected()) {
            // Drains at once instead of waiting for a callback when the client is already
            // connected.
            onConnected(null);
        } else {
            mClient.connect();
        }
    }

    void disconnectApiClient() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mStopped = false;
        // The drain stops when stop was called, the client disconnects, or the list is empty. Each
        // operation is removed before it runs, so one that throws never stays queued.
        while (!mStopped && mClient.isConnected() && !mOperations.isEmpty()) {
            final Operation op = mOperations.remove(0);
            if (op instanceof GoogleUIOperation) {
                execute(op);
            } else {
                // Runs off the main thread; the operation receives mMainHandler so it can post its
                // results back.
                MCSThreadUtil.invokeInBackground(new Runnable() {
                    public void run() {
                        execute(op);
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Copies and clears before calling back, so an operation that calls add from
        // onConnectionFailed goes into a fresh list instead of the one being iterated.
        List<Operation> failed = new ArrayList<Operation>(mOperations);
        mOperations.clear();
        for (Operation op : failed) {
            op.onConnectionFailed(result);
        }
    }

    private void execute(final Operation op) {
        try {
            if (op instanceof GoogleUIOperation) {
                ((GoogleUIOperation) op).execute(mClient);
            } else {
                ((GoogleBackgroundOperation) op).execute(mClient, mMainHandler);
            }
        } catch (final Exception e) {
            // Errors are posted to the main thread whether the operation ran there or on a worker
            // thread.
            mMainHandler.post(new Runnable() {
                public void run() {
                    op.onError(new MCSocialException(e));
                }
            });
        }
    }
}
