// Stand-in for the Play Games leaderboard screen: shows the player's best score kept by the
// stand-in Leaderboards for the leaderboard it was opened on.
package standin.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.games.leaderboard.Leaderboards;

public class LeaderboardActivity extends Activity {
    public static final String EXTRA_ID = "leaderboard_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Leaderboard");
        String key = "score." + getIntent().getStringExtra(EXTRA_ID);
        TextView text = new TextView(this);
        text.setTextSize(24);
        text.setPadding(32, 32, 32, 32);
        text.setText(Leaderboards.store(this).contains(key)
                ? "1. You: " + Leaderboards.store(this).getLong(key, 0) : "No scores yet");
        setContentView(text);
    }
}
