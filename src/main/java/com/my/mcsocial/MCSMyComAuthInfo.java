/*
 * Holds a web-login session whose expiry is in Unix seconds, and stores it in the MCSMyCom
 * SharedPreferences file. save writes all five values, load reads them back under the same keys,
 * and clearSaved empties the file. clear wipes only the copy in memory, so a saved session
 * survives until clearSaved. isValid compares the expiry with the current time.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The web-login network's session. expirationDate is in Unix seconds. save keeps it in
 * SharedPreferences so that the next MCSMyCom restores it.
 */
class MCSMyComAuthInfo {
    private static final String PREFS = "MCSMyCom";

    private String mAccessToken;
    private String mRefreshToken;
    private long mExpirationDate;
    private String mUserId;
    private String mUserName;

    MCSMyComAuthInfo(String accessToken, String refreshToken, long expirationDate, String userId, String userName) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpirationDate = expirationDate;
        mUserId = userId;
        mUserName = userName;
    }

    String accessToken() {
        return mAccessToken;
    }

    String refreshToken() {
        return mRefreshToken;
    }

    long expirationDate() {
        return mExpirationDate;
    }

    String userId() {
        return mUserId;
    }

    String userName() {
        return mUserName;
    }

    /**
     * A token that has not expired.
     */
    boolean isValid() {
        // Seconds are floored. With an expiry of 1000, a current time of 999500 ms gives 999 and
        // the session is valid, while 1000000 ms gives 1000 and it is not. A loaded empty info has
        // a null token, so it is never valid.
        return mAccessToken != null && mExpirationDate > System.currentTimeMillis() / 1000;
    }

    void clear() {
        // Clears the fields only; the saved preferences stay as they are.
        mAccessToken = mRefreshToken = mUserId = mUserName = null;
        mExpirationDate = 0;
    }

    void save(Context context) {
        // apply writes in the background. load reads these same key names, so renaming one here
        // breaks restoring.
        prefs(context).edit().putString("access_token", mAccessToken).putString("refresh_token", mRefreshToken)
                .putLong("expiration_date", mExpirationDate).putString("user_id", mUserId)
                .putString("user_name", mUserName).apply();
    }

    /**
     * Never null: an empty, invalid info when nothing is saved.
     */
    static MCSMyComAuthInfo load(Context context) {
        SharedPreferences p = prefs(context);
        return new MCSMyComAuthInfo(p.getString("access_token", null), p.getString("refresh_token", null),
                p.getLong("expiration_date", 0), p.getString("user_id", null), p.getString("user_name", null));
    }

    static void clearSaved(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
