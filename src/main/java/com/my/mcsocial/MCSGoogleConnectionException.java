/*
 * Turns a Google Play services ConnectionResult into an MCSocialException that carries the
 * result's error code and a fixed message.
 */
package com.my.mcsocial;

import com.google.android.gms.common.ConnectionResult;

/**
 * A failed connection to Google Play services, with the ConnectionResult's error code.
 */
public class MCSGoogleConnectionException extends MCSocialException {
    public MCSGoogleConnectionException(ConnectionResult result) {
        super(result.getErrorCode(), "Google API connection failed");
    }
}
