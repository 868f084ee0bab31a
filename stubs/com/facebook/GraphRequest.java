// Stand-in for the Facebook SDK's Graph request: the sign-in service is not rebuilt, so every
// request (and every login or dialog screen) is answered by the static responder that a run or a
// test sets; with none set, the answer is an offline error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface Responder {
        GraphResponse respond(HttpMethod method, String path, Bundle parameters);
    }

    public static volatile Responder responder;

    private final String mPath;
    private Bundle mParameters;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    /**
     * The access token is ignored here; the Facebook SDK sends it with the request.
     */
    public GraphRequest(AccessToken accessToken, String path, Bundle parameters, HttpMethod method, Callback callback) {
        mPath = path;
        mParameters = parameters;
        mMethod = method;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /** The friends are the "data" array of the answer. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, response -> callback.onCompleted(
                response.getJSONObject() != null ? response.getJSONObject().optJSONArray("data") : null, response));
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** The answer reaches the callback on the main thread. */
    public void executeAsync() {
        // Unlike the Facebook SDK, no network request or background thread is used: the responder
        // itself runs on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(respond(mMethod, mPath, mParameters)));
    }

    static GraphResponse respond(HttpMethod method, String path, Bundle parameters) {
        Responder r = responder;
        return r != null ? r.respond(method, path, parameters)
                : new GraphResponse(null, new FacebookRequestError(-1, -1, "offline"));
    }
}
