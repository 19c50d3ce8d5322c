// Stand-in for Play Games services' Games entry point: only its leaderboard API
// (see leaderboard.Leaderboards), which keeps scores on this device.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }
}
