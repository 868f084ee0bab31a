// Stand-in for the Facebook SDK's Open Graph content of the share dialog.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent<ShareOpenGraphContent, ShareOpenGraphContent.Builder> {
    private ShareOpenGraphContent(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        /**
         * A null action throws here; the SDK accepts null.
         */
        public Builder setAction(ShareOpenGraphAction action) {
            mParameters.putBundle("action", action.parameters);
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
