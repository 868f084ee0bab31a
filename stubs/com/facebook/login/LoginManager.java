// Stand-in for the Facebook SDK's login: the login screen (DialogActivity, dialog "oauth") is
// started for result; its answer (access_token, expires_in seconds) becomes the current token,
// holding the permissions asked for.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.DialogActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager sInstance = new LoginManager();

    private Collection<String> mPermissions;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            long expires = System.currentTimeMillis() + 1000 * Long.parseLong(data.getString("expires_in"));
            // The token holds the permissions that were asked for, whereas the Facebook SDK keeps
            // the ones the server granted.
            AccessToken.setCurrentAccessToken(new AccessToken(data.getString("access_token"), new Date(expires), mPermissions));
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mPermissions = permissions;
        Bundle parameters = new Bundle();
        parameters.putString("scope", TextUtils.join(",", permissions));
        DialogActivity.start(activity, REQUEST_CODE, "oauth", parameters);
    }

    public void logOut() {
        // Only the token is cleared here; the Facebook SDK's logOut also clears the current
        // profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
