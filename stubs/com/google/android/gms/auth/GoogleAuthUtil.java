// Stand-in for Google auth's token source: Device's token once its account has consented, the
// consent screen's intent in a UserRecoverableAuthException before.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.Device;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException {
        if (accountName == null || !accountName.equals(Device.account)) throw new IOException("unknown account");
        if (!Device.consented) {
            throw new UserRecoverableAuthException("consent needed",
                    new Intent(context, Device.class).setAction(Device.CONSENT));
        }
        return Device.token;
    }
}
