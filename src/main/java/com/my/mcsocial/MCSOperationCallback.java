/*
 * Callback for an operation with no result: either success or the error that stopped it.
 */
package com.my.mcsocial;

public interface MCSOperationCallback {
    void onSuccess();
    void onError(MCSocialException error);
}
