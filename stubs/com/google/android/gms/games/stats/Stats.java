// Stand-in for Google Play Games' player stats API.
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Stats {
    /**
     * Lacks getPlayerStats, which Play Games' result has.
     */
    interface LoadPlayerStatsResult {
        Status getStatus();
    }

    PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload);
}
