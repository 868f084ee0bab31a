// Stand-in for the Facebook SDK's CallbackManager: hands a login or dialog screen's result to the
// callback registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, BiConsumer<Integer, Intent>> mReceivers = new HashMap<Integer, BiConsumer<Integer, Intent>>();

    /**
     * Used by the login and the dialogs: reader makes the callback's result from the screen's
     * answer. A later registration for the same request code replaces the earlier one.
     */
    public <R> void register(int requestCode, final FacebookCallback<R> callback, final Function<Bundle, R> reader) {
        mReceivers.put(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(reader.apply(data.getExtras()));
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> receiver = mReceivers.get(requestCode);
        if (receiver != null) {
            receiver.accept(resultCode, data);
        }
        return receiver != null;
    }
}
