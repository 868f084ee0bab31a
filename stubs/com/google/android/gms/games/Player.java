// Stand-in for a Google Play Games player.
package com.google.android.gms.games;

/**
 * Play Games makes Player an interface.
 */
public class Player {
    private final String mId;
    private final String mName;

    public Player(String id, String displayName) {
        mId = id;
        mName = displayName;
    }

    public String getPlayerId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }
}
