/*
 * Connects the game's activity to the social layer. It initialises MCSocial when created and
 * reports start, stop and result events to MCSLifecycle, which tracks the current activity and
 * hands results to its listeners.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;

/**
 * The game's part: it initialises the social layer and hands it its activity changes and
 * results.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MCSocial.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MCSLifecycle.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        MCSLifecycle.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call, a result meant for the library never reaches the listeners registered
        // with MCSLifecycle.
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
    }
}
