// Stand-in for Google Play Games' entry points: they answer from Device's state.
package com.google.android.gms.games;

import com.google.android.gms.common.Device;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.Stats;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final Object API = "games";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final class GamesOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * The argument is ignored here; in Play Games it decides whether the connecting popup
             * is shown.
             */
            public Builder setShowConnectingPopup(boolean show) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static final Players Players = new Players() {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            return Device.player;
        }

        @Override
        public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
            List<Player> found = new ArrayList<>();
            for (Player p : Device.players) {
                if (p.getPlayerId().equals(playerId)) found.add(p);
            }
            return new PendingResult<LoadPlayersResult>(() -> new PlayerBuffer(found));
        }
    };

    /** Succeeds while the client is connected and the account signed in. */
    public static final Stats Stats = (client, forceReload) -> new PendingResult<Stats.LoadPlayerStatsResult>(
            () -> new Status(client.isConnected() && Device.signedIn));

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        Device.signedIn = false;
        return new PendingResult<>(new Status(true));
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return Device.account;
    }
}
