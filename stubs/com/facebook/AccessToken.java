// Stand-in for the Facebook SDK's access token: the signed-in session is a static of this class.
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final Date mExpires;
    private final Set<String> mPermissions;

    public AccessToken(String token, Date expires, Collection<String> permissions) {
        mToken = token;
        mExpires = expires;
        mPermissions = new HashSet<String>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Only a static is set here; the Facebook SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public Date getExpires() {
        return mExpires;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return mExpires.before(new Date());
    }
}
