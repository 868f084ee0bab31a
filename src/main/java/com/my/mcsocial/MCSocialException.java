/*
 * Wraps errors from the Facebook and VKontakte SDKs in one checked exception that keeps a numeric
 * code beside the message, so callers can branch on the network's own code.
 */
package com.my.mcsocial;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.vk.sdk.api.VKError;

/**
 * An error reported by a network, with the network's error code (-1 when it has none).
 */
public class MCSocialException extends Exception {
    public static final int UNKNOWN = -1;

    private final int mCode;

    public MCSocialException() {
        this(UNKNOWN, "Social network error");
    }

    public MCSocialException(String message, Throwable cause) {
        super(message, cause);
        mCode = UNKNOWN;
    }

    public MCSocialException(Throwable cause) {
        super(cause);
        mCode = UNKNOWN;
    }

    public MCSocialException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    static MCSocialException fromFacebook(FacebookRequestError error) {
        return new MCSocialException(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * An SDK exception, unlike a request error, carries no code, so this keeps the cause and its
     * message and leaves the code UNKNOWN.
     */
    static MCSocialException fromFacebook(FacebookException exception) {
        return new MCSocialException(exception.getMessage(), exception);
    }

    /**
     * An API error carries the API's own code (113 for an unknown user) in apiError.
     */
    static MCSocialException fromVKontakte(VKError error) {
        // Without an apiError, the outer error's own code and message are used.
        VKError source = error.apiError != null ? error.apiError : error;
        return new MCSocialException(source.errorCode, source.errorMessage);
    }

    @Override
    public String toString() {
        // A request error with code 190 and message "bad token" prints as MCSocialException(190):
        // bad token; a subclass prints its own name.
        return getClass().getSimpleName() + "(" + mCode + "): " + getMessage();
    }
}
