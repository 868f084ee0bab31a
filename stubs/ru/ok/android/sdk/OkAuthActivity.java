// Stand-in for the Odnoklassniki SDK's authorisation screen: when run, it asks the responder and
// reports to the SDK object.
package ru.ok.android.sdk;

import android.app.Activity;
import android.os.Bundle;

public class OkAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean ok = Odnoklassniki.sInstance.token("oauth.authorize", "scope", getIntent().getStringExtra("scope"));
        setResult(ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
