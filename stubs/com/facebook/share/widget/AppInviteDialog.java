// Stand-in for the Facebook SDK's app invite dialog (dialog "appinvite"; the answer's fields, such
// as request and to[0], to[1]..., are the result's data).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

public class AppInviteDialog extends DialogBase<AppInviteDialog.Result> {
    public AppInviteDialog(Activity activity) {
        super(activity, 0xFB04, "appinvite", Result::new);
    }

    public static final class Result {
        private final Bundle mData;

        Result(Bundle data) {
            mData = data;
        }

        public Bundle getData() {
            return mData;
        }
    }
}
