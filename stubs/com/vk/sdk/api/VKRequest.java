// Stand-in for the VK SDK's API request: the service is not rebuilt, so every request (and the
// login screen) is answered with the API's JSON text by the static responder that a run or a test
// sets, from the method and parameters; with none set, the request fails as offline.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiFunction;
import java.util.function.Function;

public class VKRequest {
    public static volatile BiFunction<String, VKParameters, String> responder;

    /**
     * This is ignored here; in the VK SDK it makes the request ask for answers in the device's
     * language.
     */
    public boolean useSystemLanguage;

    private final String mMethod;
    private final VKParameters mParameters;
    /** Set by VKApi for requests whose "response" array becomes parsedModel. */
    Function<JSONArray, Object> mParser;

    public abstract static class VKRequestListener {
        public abstract void onComplete(VKResponse response);

        public abstract void onError(VKError error);
    }

    public VKRequest(String method) {
        this(method, new VKParameters());
    }

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
        mParameters = parameters;
    }

    /** The responder's answer, or null when none is set. */
    public static String respond(String method, VKParameters parameters) {
        BiFunction<String, VKParameters, String> r = responder;
        return r != null ? r.apply(method, parameters) : null;
    }

    /**
     * The answer reaches the listener on the main thread: an "error" object as onError with the
     * API's error in apiError.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String answer = respond(mMethod, mParameters);
            if (answer == null) {
                listener.onError(new VKError(-1, "offline"));
                return;
            }
            try {
                JSONObject json = new JSONObject(answer);
                JSONObject error = json.optJSONObject("error");
                if (error != null) {
                    // The outer error's code is always -1 here; the VK SDK gives an API error the
                    // code VKError.VK_API_ERROR.
                    VKError e = new VKError(-1, "API error");
                    e.apiError = new VKError(error.getInt("error_code"), error.optString("error_msg"));
                    listener.onError(e);
                } else {
                    VKResponse response = new VKResponse();
                    response.json = json;
                    if (mParser != null) {
                        response.parsedModel = mParser.apply(json.getJSONArray("response"));
                    }
                    listener.onComplete(response);
                }
            } catch (JSONException e) {
                listener.onError(new VKError(-1, e.getMessage()));
            }
        });
    }
}
