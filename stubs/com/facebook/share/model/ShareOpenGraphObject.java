// Stand-in for the Facebook SDK's Open Graph object: its properties.
package com.facebook.share.model;

public final class ShareOpenGraphObject extends ShareContent<ShareOpenGraphObject, ShareOpenGraphObject.Builder> {
    private ShareOpenGraphObject(Builder builder) {
        super(builder);
    }

    public static final class Builder extends ShareContent.Builder<Builder> {
        public Builder putString(String key, String value) {
            return put(key, value);
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
