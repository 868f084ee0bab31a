// Stand-in for the device's Google Play Games state, which a run or a test sets, and for the
// sign-in and consent screens that act on it.
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class Device extends Activity {
    public static final String CONSENT = "consent";

    /** The device's Google account, null when it has none. */
    public static String account;
    /** Whether the account is signed in to Play Games. */
    public static boolean signedIn;
    /** Whether the account granted the games scope. */
    public static boolean consented;
    /** The account's player. */
    public static Player player;
    /** The players that can be loaded. */
    public static final List<Player> players = new ArrayList<>();
    /** The token the games scope gives once consented. */
    public static String token;

    /** Signs the account in, or grants consent with an intent of action CONSENT. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (account != null) {
            if (CONSENT.equals(getIntent().getAction())) consented = true;
            else signedIn = true;
        }
        setResult(account != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
