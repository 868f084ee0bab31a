/*
 * Posts a network's results to the game's callbacks on the main looper, passing its MCSocial as
 * the source. Each invoke method wraps one callback call in a Runnable for a shared Handler. So
 * callers on any thread reach the game only on the main thread, in the order they posted. The
 * error methods differ only in their callback type and all go through invokeError.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Delivers a network's answers to the game's callbacks on the main thread.
 */
class MCSUiThreadHelper {
    private final Handler mHandler;
    private final MCSocial mSocial;

    MCSUiThreadHelper(Context context, MCSocial social) {
        // Bound to the context's main looper, so posts from worker threads still run on the main
        // thread.
        mHandler = new Handler(context.getMainLooper());
        mSocial = social;
    }

    void invokeCustom(Runnable runnable) {
        // Returns at once and the runnable runs later, so a caller cannot assume the game's
        // callback has run when this returns.
        mHandler.post(runnable);
    }

    /**
     * Accepts any ErrorCallback; the typed wrappers below tie each kind of result to its own
     * callback type.
     */
    private void invokeError(final MCSocial.ErrorCallback callback, final MCSocialException error) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onError(mSocial, error);
            }
        });
    }

    void invokeUserError(MCSocial.UserCallback callback, MCSocialException error) {
        invokeError(callback, error);
    }

    void invokeUserListError(MCSocial.UserListCallback callback, MCSocialException error) {
        invokeError(callback, error);
    }

    void invokeUserIdsError(MCSocial.UserIdsCallback callback, MCSocialException error) {
        invokeError(callback, error);
    }

    void invokePostError(MCSocial.PostOnWallCallback callback, MCSocialException error) {
        invokeError(callback, error);
    }

    void invokeInviteError(MCSocial.InviteCallback callback, MCSocialException error) {
        invokeError(callback, error);
    }

    void invokeUserSuccess(final MCSocial.UserCallback callback, final MCSUser user) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, user);
            }
        });
    }

    void invokeUserListSuccess(final MCSocial.UserListCallback callback, final List<MCSUser> users) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, users);
            }
        });
    }

    void invokeUserIdsSuccess(final MCSocial.UserIdsCallback callback, final List<String> ids) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, ids);
            }
        });
    }

    void invokePostSuccess(final MCSocial.PostOnWallCallback callback, final MCSPost post) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, post);
            }
        });
    }

    void invokeInviteSuccess(final MCSocial.InviteCallback callback, final MCSInvite invite) {
        invokeCustom(new Runnable() {
            public void run() {
                callback.onSuccess(mSocial, invite);
            }
        });
    }
}
