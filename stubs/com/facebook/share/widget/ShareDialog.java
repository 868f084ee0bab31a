// Stand-in for the Facebook SDK's share dialog (dialog "share"; the answer's post_id is the result).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends DialogBase<Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity, 0xFB02, "share", data -> new Sharer.Result(data.getString("post_id")));
    }

    /** The stand-in screen shows any content. */
    public boolean canShow(ShareContent<?, ?> content) {
        return true;
    }
}
