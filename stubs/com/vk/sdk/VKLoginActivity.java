// Stand-in for the VK SDK's login screen: asks VKRequest's responder for "oauth.authorize" with
// the app id and scope and returns the token fields as its result; offline or refused, it is
// cancelled.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VKLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKParameters parameters = new VKParameters();
        parameters.put("client_id", getIntent().getIntExtra("client_id", 0));
        parameters.put("scope", getIntent().getStringExtra("scope"));
        String answer = VKRequest.respond("oauth.authorize", parameters);
        if (answer != null) {
            try {
                JSONObject json = new JSONObject(answer);
                setResult(RESULT_OK, new Intent().putExtra("access_token", json.getString("access_token"))
                        .putExtra("secret", json.optString("secret")).putExtra("user_id", json.getString("user_id"))
                        .putExtra("expires_in", json.optInt("expires_in")));
            } catch (JSONException e) {
                // Refused: the result stays cancelled.
            }
        }
        finish();
    }
}
