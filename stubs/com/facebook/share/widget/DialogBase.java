// Stand-in for the Facebook SDK's dialogs: show starts the dialog screen (DialogActivity) for result
// on the given activity; the forwarded result reaches the callback registered on a CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.DialogActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

import java.util.function.Function;

abstract class DialogBase<R> {
    private final Activity mActivity;
    private final int mRequestCode;
    private final String mName;
    private final Function<Bundle, R> mReader;

    DialogBase(Activity activity, int requestCode, String name, Function<Bundle, R> reader) {
        mActivity = activity;
        mRequestCode = requestCode;
        mName = name;
        mReader = reader;
    }

    public void show(ShareContent<?, ?> content) {
        DialogActivity.start(mActivity, mRequestCode, mName, content.parameters);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<R> callback) {
        callbackManager.register(mRequestCode, callback, mReader);
    }
}
