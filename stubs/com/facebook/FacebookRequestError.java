// Stand-in for the Facebook SDK's error of a Graph request.
package com.facebook;

public final class FacebookRequestError {
    private final int mStatusCode;
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int statusCode, int errorCode, String errorMessage) {
        mStatusCode = statusCode;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return mStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
