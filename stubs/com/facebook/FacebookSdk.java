// Stand-in for the Facebook SDK's set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Both methods do nothing here; the Facebook SDK stores the id and initializes itself.
     */
    public static void setApplicationId(String applicationId) {
    }

    public static void sdkInitialize(Context context) {
    }
}
