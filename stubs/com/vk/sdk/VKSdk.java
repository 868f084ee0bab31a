// Stand-in for the VK SDK's entry point: the session (current token) is kept in the app's
// preferences; login runs VKLoginActivity for result on the given activity, and the result the
// activity forwards is turned into the new current token; logout clears it. Trackers are told of both.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

public class VKSdk {
    private static final String KEY = "com.vk.sdk.token";
    private static final int REQUEST_CODE = 0x564b;

    private static Context sContext;
    private static int sAppId;

    public static void customInitialize(Context context, int appId, String apiVersion) {
        sContext = context;
        sAppId = appId;
        VKAccessToken.sCurrent = VKAccessToken.tokenFromSharedPreferences(context, KEY);
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.sCurrent != null;
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(activity, VKLoginActivity.class).putExtra("client_id", sAppId)
                .putExtra("scope", TextUtils.join(",", scope)), REQUEST_CODE);
    }

    /** False, and the callback is not called, for another request's result. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(new VKError(-1, "Canceled"));
        } else {
            VKAccessToken token = new VKAccessToken();
            token.accessToken = data.getStringExtra("access_token");
            token.secret = data.getStringExtra("secret");
            token.userId = data.getStringExtra("user_id");
            token.expiresIn = data.getIntExtra("expires_in", 0);
            token.created = System.currentTimeMillis();
            token.saveTokenToSharedPreferences(sContext, KEY);
            VKAccessToken old = VKAccessToken.sCurrent;
            VKAccessToken.sCurrent = token;
            for (VKAccessTokenTracker tracker : VKAccessTokenTracker.sTrackers) {
                tracker.onVKAccessTokenChanged(old, token);
            }
            callback.onResult(token);
        }
        return true;
    }

    public static void logout() {
        VKAccessToken old = VKAccessToken.sCurrent;
        VKAccessToken.sCurrent = null;
        sContext.getSharedPreferences(KEY, 0).edit().clear().apply();
        for (VKAccessTokenTracker tracker : VKAccessTokenTracker.sTrackers) {
            tracker.onVKAccessTokenChanged(old, null);
        }
    }
}
