// Stand-in for Play Games services' LeaderboardScoreBuffer: the loaded scores.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScoreBuffer {
    private long[] scores;

    LeaderboardScoreBuffer(long[] scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.length;
    }

    public LeaderboardScore get(int i) {
        return new LeaderboardScore(scores[i]);
    }

    public void release() {
        scores = new long[0];
    }
}
