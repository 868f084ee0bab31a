// Stand-in for Google Play services' API client: it connects when Device's account is signed in
// and fails with SIGN_IN_REQUIRED and the sign-in screen as resolution otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Device;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private String mAccount;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The API and its options are ignored here, as is the scope in addScope; the Play services
         * builder registers both for the connection.
         */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccount = accountName;
            return this;
        }

        public Builder useDefaultAccount() {
            mAccount = null;
            return this;
        }

        /**
         * Only the last callbacks and failed listener are kept here; the Play services builder
         * registers every one that is added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    /** Answers on the main thread, unless disconnect comes first. */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mConnecting) return;
            mConnecting = false;
            String account = mBuilder.mAccount != null ? mBuilder.mAccount : Device.account;
            mConnected = Device.signedIn && account != null && account.equals(Device.account);
            if (mConnected) {
                mBuilder.mCallbacks.onConnected(null);
            } else {
                mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(mBuilder.mContext, Device.class)));
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
