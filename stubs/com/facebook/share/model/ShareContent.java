// Stand-in for the Facebook SDK's dialog content: the parameters that a dialog, or a part of one,
// carries to its screen.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent<P, B> {
    public final Bundle parameters;

    ShareContent(Builder<?> builder) {
        parameters = builder.mParameters;
    }

    abstract static class Builder<B> {
        final Bundle mParameters = new Bundle();

        @SuppressWarnings("unchecked")
        B put(String key, String value) {
            mParameters.putString(key, value);
            return (B) this;
        }
    }
}
