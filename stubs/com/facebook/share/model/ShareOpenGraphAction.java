// Stand-in for the Facebook SDK's Open Graph action: its type and objects.
package com.facebook.share.model;

public final class ShareOpenGraphAction extends ShareContent<ShareOpenGraphAction, ShareOpenGraphAction.Builder> {
    private ShareOpenGraphAction(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder setActionType(String actionType) {
            return put("action_type", actionType);
        }

        /**
         * A null object throws here; the SDK stores it.
         */
        public Builder putObject(String key, ShareOpenGraphObject object) {
            mParameters.putBundle(key, object.parameters);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
