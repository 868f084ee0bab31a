// Stand-in for the Facebook SDK's link content of the share dialog.
package com.facebook.share.model;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {
    private ShareLinkContent(Builder builder) {
        super(builder);
    }

    /**
     * A null url or peopleIds throws here; the SDK's builder stores null.
     */
    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder setContentUrl(Uri url) {
            return put("link", url.toString());
        }

        public Builder setPeopleIds(List<String> peopleIds) {
            return put("to", TextUtils.join(",", peopleIds));
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
