// Stand-in for the Facebook SDK's set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static void sdkInitialize(Context context) {
    }
}
