// Stand-in for Google Play Games' players API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Players {
    interface LoadPlayersResult {
        PlayerBuffer getPlayers();
    }

    Player getCurrentPlayer(GoogleApiClient client);

    PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId);
}
