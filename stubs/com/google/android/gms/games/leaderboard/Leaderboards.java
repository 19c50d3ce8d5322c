// Stand-in for Play Games services' Leaderboards API: the player's best submitted score per
// leaderboard is kept in the app's "standin_games" preferences, loaded back as the player-centred
// list (the player's own entry), and shown by standin.games.LeaderboardActivity.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import standin.games.LeaderboardActivity;

public class Leaderboards {
    public interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    public static SharedPreferences store(Context context) {
        return context.getSharedPreferences("standin_games", Context.MODE_PRIVATE);
    }

    /** A leaderboard keeps the higher of the old and the new score. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences prefs = store(client.getContext());
        if (!prefs.contains("score." + leaderboardId) || prefs.getLong("score." + leaderboardId, 0) < score)
            prefs.edit().putLong("score." + leaderboardId, score).apply();
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        SharedPreferences prefs = store(client.getContext());
        return new PendingResult<>(() -> new LoadScoresResult() {
            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }

            @Override
            public LeaderboardScoreBuffer getScores() {
                return new LeaderboardScoreBuffer(prefs.contains("score." + leaderboardId)
                        ? new long[]{prefs.getLong("score." + leaderboardId, 0)} : new long[0]);
            }
        });
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(client.getContext(), LeaderboardActivity.class)
                .putExtra(LeaderboardActivity.EXTRA_ID, leaderboardId);
    }
}
