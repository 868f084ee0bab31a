/*
 * Merges user lists from several partial requests into one result. Each part calls addUsers once,
 * or onError instead. Both methods are synchronized, so parts may finish on different threads.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the users of every part of a getUsers call and reports them once, in one list, when
 * all parts are in. The first error is reported once and ends it.
 */
class MCSUserListBuffer {
    private final MCSocial.UserListCallback mCallback;
    private final MCSUiThreadHelper mUiThread;
    private final List<MCSUser> mUsers = new ArrayList<MCSUser>();
    // Parts still missing; -1 once an error was reported.
    private int mParts;

    MCSUserListBuffer(int parts, MCSocial.UserListCallback callback, MCSUiThreadHelper uiThread) {
        mParts = parts;
        mCallback = callback;
        mUiThread = uiThread;
        // With zero parts, success is posted at once with the empty list.
        if (parts == 0) uiThread.invokeUserListSuccess(callback, mUsers);
    }

    synchronized void addUsers(List<MCSUser> users) {
        mUsers.addAll(users);
        // With 3 parts, the third addUsers brings mParts to 0 and posts the whole list. After an
        // error mParts is -1, so later decrements never reach 0 again.
        if (--mParts == 0) mUiThread.invokeUserListSuccess(mCallback, mUsers);
    }

    synchronized void onError(MCSocialException error) {
        if (mParts > 0) {
            mParts = -1;
            mUiThread.invokeUserListError(mCallback, error);
        }
    }
}
