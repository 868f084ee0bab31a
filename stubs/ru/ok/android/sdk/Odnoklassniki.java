// Stand-in for the Odnoklassniki SDK object. Not a client of the service: its network calls go to
// the static responder (none set: an IOException, as offline); the token is kept in
// SharedPreferences.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Odnoklassniki {
    /** Answers an API call from its method and parameters; a run or a test sets it. */
    public interface Responder {
        String answer(String method, Map<String, String> params) throws IOException;
    }

    public static Responder responder;

    static Odnoklassniki sInstance;

    private final SharedPreferences mPrefs;
    private OkTokenRequestListener mListener;

    private Odnoklassniki(Context context) {
        mPrefs = context.getSharedPreferences("ok_sdk", Context.MODE_PRIVATE);
    }

    /**
     * The app id and keys are ignored here; the Odnoklassniki SDK signs its calls with them.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String secretKey, String publicKey) {
        return sInstance = new Odnoklassniki(context);
    }

    public String getCurrentAccessToken() {
        return mPrefs.getString("token", null);
    }

    public boolean hasAccessToken() {
        return getCurrentAccessToken() != null;
    }

    public void clearTokens(Context context) {
        mPrefs.edit().remove("token").commit();
    }

    public void refreshToken(Context context) {
        token("auth.refresh", "token", getCurrentAccessToken());
    }

    public void requestAuthorization(Activity activity, boolean revoke, String[] scopes) {
        activity.startActivityForResult(new Intent(activity, OkAuthActivity.class)
                .putExtra("scope", TextUtils.join(";", scopes)), 22890);
    }

    /** Asks for a token; an answer of null is a cancel. Returns whether a token came. */
    boolean token(String method, String key, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        try {
            String token = request(method, params, "get");
            if (token == null) {
                mListener.onCancel();
                return false;
            }
            mPrefs.edit().putString("token", token).commit();
            mListener.onSuccess(token);
            return true;
        } catch (IOException e) {
            mListener.onError();
            return false;
        }
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mListener = listener;
    }

    public void removeTokenRequestListener() {
        mListener = null;
    }

    /**
     * httpMethod is ignored here; the Odnoklassniki SDK sends the call with that HTTP method.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (responder == null) throw new IOException("offline");
        return responder.answer(method, params);
    }

    public String request(String method, String httpMethod) throws IOException {
        return request(method, new HashMap<String, String>(), httpMethod);
    }

    public String inviteFriends(List<String> uids, String text, String... devices) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uids", TextUtils.join(",", uids));
        params.put("text", text);
        params.put("devices", TextUtils.join(",", devices));
        return request("friends.appInvite", params, "get");
    }
}
