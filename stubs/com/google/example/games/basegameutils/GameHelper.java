// Stand-in for the Play Games sample helper GameHelper (BaseGameUtils): signing in always
// succeeds when the player asks for it, and the player stays signed in (kept in the app's
// "standin_games" preferences) until signing out; a later start connects again by itself.
// The listener is called on the main thread, as the helper does.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity activity;
    private GoogleApiClient client;
    private GameHelperListener listener;
    private boolean connected;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient.Builder(activity).build();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return connected;
    }

    public void onStart(Activity act) {
        connect(Leaderboards.store(activity).getBoolean("signed_in", false));
    }

    public void onStop() {
        connected = false;
    }

    public void beginUserInitiatedSignIn() {
        Leaderboards.store(activity).edit().putBoolean("signed_in", true).apply();
        connect(true);
    }

    public void signOut() {
        Leaderboards.store(activity).edit().putBoolean("signed_in", false).apply();
        connected = false;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    private void connect(boolean signedIn) {
        connected = signedIn;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (signedIn)
                listener.onSignInSucceeded();
            else
                listener.onSignInFailed();
        });
    }
}
