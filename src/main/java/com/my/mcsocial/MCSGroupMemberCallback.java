/*
 * Callback for a group membership check: either the answer or the error that stopped it.
 */
package com.my.mcsocial;

public interface MCSGroupMemberCallback {
    void onSuccess(boolean isMember);
    void onError(MCSocialException error);
}
