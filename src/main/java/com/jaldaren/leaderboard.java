/*
 * Shows the learning score against a Google Play Games leaderboard, using GameHelper for sign-in
 * and forwarding onStart, onStop and onActivityResult to it. The WordBook singleton holds the
 * current score and mHighScore. Ranking submits the current score, fetches the player's
 * leaderboard entry and opens the leaderboard screen. The fetched score is kept in the paired
 * fields scoreTimes3 and scoreTimes7 and copied into mHighScore. The sync button appears when that
 * remote score is above 800 while the local score is at most 800, and tapping it copies the remote
 * score into WordBook. Each resume reapplies the background and typefaces and refreshes the
 * summary.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.WordBook;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.GameHelper;
import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

public class leaderboard extends Activity implements GameHelper.GameHelperListener {

	/**
	 * Created in onCreate only if still null, but setup runs on every onCreate.
	 */
	GameHelper gameHelper = null;

	// Score is sensitive to be altered.
	private int scoreTimes3 = 0;
	/**
	 * Holds the same score times 7, and getScore decodes it together with scoreTimes3.
	 */
	private int scoreTimes7 = 0;
	private AdView adView = null;
	/**
	 * Starts at -1, so the first onResume applies a background unless the stored style is also -1.
	 */
	private int backgroundStyle = -1;

	private void closeScreen(View view) {
		finish();
	}

	private void onScoresLoaded(Leaderboards.LoadScoresResult result) {
		// A nonzero status code means the load failed, and the method returns without changing
		// anything.
		if (result.getStatus().getStatusCode() != 0)
			return;
		LeaderboardScoreBuffer scoreBuffer = result.getScores();
		int size = scoreBuffer.getCount();
		// Keeps the largest raw score in the buffer, cut to an int.
		for (int i = 0; i < size; i++) {
			int iEssScore = (int) scoreBuffer.get(i).getRawScore();
			if (iEssScore > getScore()) {
				setScore(iEssScore);
			}
		}
		scoreBuffer.release();
		// mHighScore and the summary are updated only when the fetched best differs from the
		// stored one.
		if (WordBook.getInstance().mHighScore != getScore()) {
			WordBook.getInstance().mHighScore = getScore();
			updateScoreSummary();
		}
	}

	private void syncScore(View view) {
		int bestScore = WordBook.getInstance().getScore();
		// For example, a remote score of 950 with a local score of 600 is copied in. saveScores
		// runs only if WordBook's score afterwards differs from 600.
		if (getScore() > 800 && bestScore <= 800) {
			WordBook.getInstance().setScore(getScore(), true);
			updateScoreSummary();
			if (bestScore != WordBook.getInstance().getScore()) {
				WordBook.getInstance().saveScores();
			}
		}
	}

	/**
	 * Offline shows a centered NetUnconnect toast. Online but signed out shows signin_message at
	 * default gravity. Signed in submits the score and opens the leaderboard with no toast.
	 */
	private void onRankingClicked(View view) {
		Toast toast = null;
		if (KoreanMemoUtils.isNetworkConnected(getApplicationContext())) {
			if (gameHelper.isSignedIn()) {
				submitScore();
				showLeaderboard();
				return;
			} else
				toast = Toast.makeText(getApplicationContext(), getString(R.string.signin_message), Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		}
		toast.show();
	}

	private void onSignOutClicked(View view) {
		gameHelper.signOut();
		findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSignOut).setVisibility(View.GONE);
	}

	private void onSignInClicked(View view) {
		if (KoreanMemoUtils.isNetworkConnected(getApplicationContext()))
			gameHelper.beginUserInitiatedSignIn();
		else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	private void updateScoreSummary() {
		boolean showSyncScore = false;
		// Uses the same condition as syncScore, so the button appears only when tapping it would
		// act.
		if (getScore() > 800 && WordBook.getInstance().getScore() <= 800) {
			showSyncScore = true;
		}
		findViewById(R.id.btnSyncScore).setVisibility(showSyncScore ? View.VISIBLE : View.GONE);
		// Two lines: the best fetched score, then the current local score.
		String summary = getString(R.string.leaderboard_score) + String.valueOf(WordBook.getInstance().mHighScore)
				+ "\n" + getString(R.string.leaderboard_curscore) + String.valueOf(WordBook.getInstance().getScore());
		TextView scoreView = (TextView) findViewById(R.id.SummaryScore);
		scoreView.setText(summary);
	}

	@Override
	public void onSignInFailed() {
		findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSignOut).setVisibility(View.GONE);
	}

	/**
	 * For example, setScore(120) stores 360 and 840. A val above Integer.MAX_VALUE / 7 overflows
	 * scoreTimes7, and getScore then returns 0 for it.
	 */
	public void setScore(int val) {
		this.scoreTimes3 = val * 3;
		this.scoreTimes7 = val * 7;
	}

	@Override
	public void onSignInSucceeded() {
		findViewById(R.id.btnSignIn).setVisibility(View.GONE);
		findViewById(R.id.btnSignOut).setVisibility(View.VISIBLE);
	}

	/**
	 * Both fields must decode to the same value. For example, 360 and 840 give 120, but if 360
	 * alone became 363, the results 121 and 120 disagree and 0 is returned. The initial 0 and 0
	 * give 0.
	 */
	public int getScore() {
		int value1 = scoreTimes3 / 3;
		int value2 = scoreTimes7 / 7;
		return value1 == value2 ? value1 : 0;
	}

	public boolean submitScore() {
		// Above either limit nothing is sent and false is returned. Otherwise true is returned
		// once the requests are issued, whatever their outcome.
		if (WordBook.getInstance().mHighScore > 1000100)
			return false;
		if (WordBook.getInstance().getScore() > 1000000)
			return false;
		Games.Leaderboards.submitScore(gameHelper.getApiClient(),
				getResources().getString(R.string.leaderboard_learning_score), WordBook.getInstance().getScore());
		// Asks for a single entry around the player, and onScoresLoaded folds that entry into
		// mHighScore when it arrives.
		Games.Leaderboards
				.loadPlayerCenteredScores(gameHelper.getApiClient(),
						getResources().getString(R.string.leaderboard_learning_score), 2, 1, 1)
				.setResultCallback(b1 -> this.onScoresLoaded(b1));
		if (WordBook.getInstance().getScore() < 50)
			Toast.makeText(getApplicationContext(), R.string.board_encourage_test, Toast.LENGTH_LONG).show();
		return true;
	}

	public void showLeaderboard() {
		// The 9003 result comes back through onActivityResult, which hands every result to
		// GameHelper.
		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gameHelper.getApiClient(),
				getResources().getString(R.string.leaderboard_learning_score)), 9003);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		gameHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		KoreanMemoUtils.applyLocale(this, config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		KoreanMemoUtils.applyLanguage(this);
		setContentView(R.layout.activity_leaderboard);
		if (KoreanMemoUtils.isPremium(this)) {
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// WordBook must be initialized before the buttons or onResume read its scores.
		WordBook.getInstance().init(this, null);
		if (gameHelper == null) {
			gameHelper = new GameHelper(this, 1);
		}
		gameHelper.setup(this);
		Button btnSignIn = (Button) findViewById(R.id.btnSignIn);
		if (btnSignIn != null) {
			btnSignIn.setOnClickListener(view -> onSignInClicked(view));
		}
		Button btnSignOut = (Button) findViewById(R.id.btnSignOut);
		if (btnSignOut != null) {
			btnSignOut.setOnClickListener(view -> onSignOutClicked(view));
		}
		Button btnRanking = (Button) findViewById(R.id.btnRanking);
		if (btnRanking != null) {
			btnRanking.setOnClickListener(view -> onRankingClicked(view));
		}
		Button btnSyncScore = (Button) findViewById(R.id.btnSyncScore);
		if (btnSyncScore != null) {
			btnSyncScore.setOnClickListener(view -> syncScore(view));
		}
		Button btnBack2Main = (Button) findViewById(R.id.btnBack2Main);
		if (btnBack2Main != null) {
			btnBack2Main.setOnClickListener(view -> closeScreen(view));
		}
		try {
			LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (KoreanMemoUtils.isPremium(this)) {
				linearLayoutAdmob.setVisibility(LinearLayout.GONE);
			} else {
				adView = new AdView(this); // Create an admob ad dynamically
			}
			if (adView != null && linearLayoutAdmob != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				linearLayoutAdmob.addView(adView);
				AdRequest adRequestBuilder = new AdRequest.Builder().build();
				adView.loadAd(adRequestBuilder);
			}
		} catch (Exception e) {
		} // Adview failed to load
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		gameHelper.onStop();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		try {
			SharedPreferences settings = getSharedPreferences("koreanmemo", MODE_PRIVATE);
			int newBackgroundStyle = settings.getInt("background_style", 0);
			// The background is rebuilt only when the stored style changes, scaled to the current
			// screen size in pixels.
			if (backgroundStyle != newBackgroundStyle) {
				backgroundStyle = newBackgroundStyle;
				View containerView = findViewById(R.id.leadbgcontainer);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				KoreanMemoUtils.applyBackground(this, containerView, new int[] { R.drawable.def_bg1,
						R.drawable.def_bg2, R.drawable.def_bg3, R.drawable.def_bg4,
						R.drawable.def_bg5 }, metrics.widthPixels, metrics.heightPixels);
			}
			// The summary and typefaces are refreshed on every resume, since the scores may change
			// while this screen is hidden. Exceptions here are swallowed.
			updateScoreSummary();
			KoreanMemoUtils.applyTypefaceToIds(this, true, new int[] { R.id.SummaryScore, R.id.btnSignIn,
					R.id.btnRanking, R.id.btnSyncScore, R.id.btnSignOut, R.id.btnBack2Main });
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		gameHelper.onStart(this);
		// Points WordBook at this activity again each time it becomes visible.
		WordBook.getInstance().setContext(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		gameHelper.onStop();
	}
}
