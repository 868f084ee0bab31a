// Stand-in for the Facebook SDK's game request dialog (dialog "apprequests"; the answer's request
// id and comma-separated recipients "to" are the result).
package com.facebook.share.widget;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class GameRequestDialog extends DialogBase<GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
        super(activity, 0xFB03, "apprequests", data -> new Result(data.getString("request"),
                Arrays.asList(TextUtils.split(data.getString("to", ""), ","))));
    }

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }
}
