// Stand-in for the Facebook SDK's content of the app invite dialog.
package com.facebook.share.model;

public final class AppInviteContent extends ShareContent<AppInviteContent, AppInviteContent.Builder> {
    private AppInviteContent(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder setApplinkUrl(String url) {
            return put("app_link_url", url);
        }

        public Builder setPreviewImageUrl(String url) {
            return put("preview_image_url", url);
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
