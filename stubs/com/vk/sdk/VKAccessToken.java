// Stand-in for the VK SDK's access token: the session fields, kept in the app's preferences under
// a key. The current token is the SDK's session.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class VKAccessToken {
    public String accessToken;
    public String secret;
    public String userId;
    /** Milliseconds. */
    public long created;
    /** Seconds; 0 never expires. */
    public int expiresIn;

    static VKAccessToken sCurrent;

    public static VKAccessToken currentToken() {
        return sCurrent;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        context.getSharedPreferences(key, 0).edit().putString("access_token", accessToken)
                .putString("secret", secret).putString("user_id", userId)
                .putLong("created", created).putInt("expires_in", expiresIn).apply();
    }

    /** Null when nothing is saved under the key or the saved token has expired. */
    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        SharedPreferences p = context.getSharedPreferences(key, 0);
        VKAccessToken t = new VKAccessToken();
        t.accessToken = p.getString("access_token", null);
        t.secret = p.getString("secret", null);
        t.userId = p.getString("user_id", null);
        t.created = p.getLong("created", 0);
        t.expiresIn = p.getInt("expires_in", 0);
        boolean expired = t.expiresIn != 0 && t.created + t.expiresIn * 1000L < System.currentTimeMillis();
        return t.accessToken == null || expired ? null : t;
    }
}
