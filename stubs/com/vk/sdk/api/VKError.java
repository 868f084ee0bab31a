// Stand-in for the VK SDK's request error: the call's failure, holding in apiError the error the
// API answered with.
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
    public String errorMessage;
    public VKError apiError;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
