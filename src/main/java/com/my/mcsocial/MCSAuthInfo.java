/*
 * An immutable snapshot of one network session: network id, token, secret and expiry, filled in by
 * a network and read by the game.
 */
package com.my.mcsocial;

/**
 * A network session as the game may hand it to its server. expires is in Unix seconds, 0 when
 * unknown.
 */
public class MCSAuthInfo {
    public final int socialId;
    public final String token;
    public final String secret;
    public final long expires;

    public MCSAuthInfo(int socialId, String token, String secret, long expires) {
        this.socialId = socialId;
        this.token = token;
        this.secret = secret;
        this.expires = expires;
    }

    @Override
    public String toString() {
        // secret is left out, so logging this object does not print it.
        return "MCSAuthInfo{socialId=" + socialId + ", token='" + token + "', expires=" + expires + "}";
    }
}
