// Stand-in for the Facebook SDK's login and dialog screens: the screen asks GraphRequest's
// responder (GET /dialog/<name> with the dialog's parameters) and returns its answer as the result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;

public class DialogActivity extends Activity {
    public static void start(Activity activity, int requestCode, String dialog, Bundle parameters) {
        activity.startActivityForResult(new Intent(activity, DialogActivity.class)
                .putExtra("dialog", dialog).putExtra("parameters", parameters), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the Facebook SDK, no dialog is shown: the answer comes at once from
        // GraphRequest.respond, and the screen finishes within onCreate.
        GraphResponse response = GraphRequest.respond(HttpMethod.GET,
                "/dialog/" + getIntent().getStringExtra("dialog"), getIntent().getBundleExtra("parameters"));
        Bundle result = new Bundle();
        if (response.getError() != null) {
            result.putString("error", response.getError().getErrorMessage());
        } else {
            // Each answer field becomes a string of the result.
            JSONObject json = response.getJSONObject();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.putString(key, json.optString(key));
            }
        }
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }
}
