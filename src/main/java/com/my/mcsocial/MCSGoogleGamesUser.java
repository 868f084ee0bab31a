/*
 * Builds an MCSUser with social id 7 from a Google Play Games Player, keeping only its player id
 * and display name.
 */
package com.my.mcsocial;

import com.google.android.gms.games.Player;

class MCSGoogleGamesUser extends MCSUser {

    MCSGoogleGamesUser() {
        super(7);
    }

    /**
     * The display name is both nick and name.
     */
    static MCSGoogleGamesUser fromPlayer(Player player) {
        MCSGoogleGamesUser u = new MCSGoogleGamesUser();
        u.setId(player.getPlayerId());
        // First, last and middle names stay null, because the Player supplies only a display name.
        u.setName(player.getDisplayName(), player.getDisplayName(), null, null, null);
        return u;
    }
}
