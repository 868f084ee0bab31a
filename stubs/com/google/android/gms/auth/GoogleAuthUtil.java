// Stand-in for Google auth's token source: Device's token once its account has consented, the
// consent screen's intent in a UserRecoverableAuthException before; never on the main thread.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.Device;

import java.io.IOException;

public final class GoogleAuthUtil {
    /**
     * The scope is ignored here; the real getToken asks for a token of that scope.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        // The token source blocks, so the main thread may not ask it.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("called on the main thread");
        if (accountName == null || !accountName.equals(Device.account)) throw new IOException("unknown account");
        if (!Device.consented) {
            throw new UserRecoverableAuthException("consent needed",
                    new Intent(context, Device.class).setAction(Device.CONSENT));
        }
        return Device.token;
    }
}
