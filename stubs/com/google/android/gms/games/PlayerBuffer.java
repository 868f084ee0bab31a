// Stand-in for Google Play Games' buffer of loaded players.
package com.google.android.gms.games;

import java.util.List;

public class PlayerBuffer {
    private final List<Player> mPlayers;

    PlayerBuffer(List<Player> players) {
        mPlayers = players;
    }

    public int getCount() {
        return mPlayers.size();
    }

    public Player get(int position) {
        return mPlayers.get(position);
    }

    /**
     * This does nothing here; in Play Games it releases the buffer's data.
     */
    public void close() {
    }
}
