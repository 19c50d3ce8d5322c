/*
 * Shows a local HTML alphabet page in a WebView and plays any tapped .mp3 link with a MediaPlayer
 * instead of navigating to it. The page comes from the "HtmlInfo" extra and the language index,
 * and each page sets a matching level type on the shared VocabSession singleton. onCreate then
 * resets the session's filters and reselects and sorts it in level mode, so the test activities
 * started from the Test dialog work on that set. A speech dictionary button is shown depending on
 * a preference and connectivity, and non-premium users get a banner ad whose lifecycle is
 * forwarded in onPause, onResume and onDestroy.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.io.File;

public class html_activity extends Activity {
	/**
	 * Stays null for premium users, so every lifecycle method checks for null before forwarding.
	 */
	private AdView adView = null;

	/**
	 * Index 0 opens run_word_hdltest_activity with TestMethod 1, and indexes 1 and 2 open
	 * memory_test_activity with TestMethod 1 and 2. Any other index leaves intent null, so nothing
	 * is started.
	 */
	private void launchTestByIndex(DialogInterface dialog,
			int which) {
		Intent intent = null;
		switch (which) {
		case 0:
			intent = new Intent(this, run_word_hdltest_activity.class);
			intent.putExtra("TestMethod", 1);
			break;
		case 1:
			intent = new Intent(this, memory_test_activity.class);
			intent.putExtra("TestMethod", 1);
			break;
		case 2:
			intent = new Intent(this, memory_test_activity.class);
			intent.putExtra("TestMethod", 2);
			break;
		}
		if (intent != null) {
			// TestKind is the dialog label at the same index, so the order of test_alphabet_array
			// must match the switch cases above.
			intent.putExtra("TestKind", getResources().getStringArray(R.array.test_alphabet_array)[which]);
			VocabSession.getInstance().markRebuild();
			startActivity(intent);
		}
	}

	private void showTestMethodDialog(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.test_method_title);
		builder.setIcon(R.drawable.learnning_plan);
		// The items come from the same array that launchTestByIndex indexes, so the clicked
		// position passes straight through as which.
		builder.setItems(R.array.test_alphabet_array,
				(dialog, which) -> launchTestByIndex(dialog, which));
		builder.show();
	}

	private void openSpeechDictionary(View view) {
		startActivity(new Intent(this, speech_dictionary.class));
	}

	private void finishOnTextClick(View view) {
		finish();
	}

	private void goBack(View view) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Re-applies the app's chosen locale after the framework has applied the new
		// configuration.
		KoreanMemoUtils.applyLocale(this, config);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		KoreanMemoUtils.applyLanguage(this);
		setContentView(R.layout.activity_titleweb);
		// Premium users keep the status bar, and everyone else gets fullscreen.
		if (KoreanMemoUtils.isPremium(this)) {
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		((ImageView) findViewById(R.id.ivBack2Main))
				.setOnClickListener(view -> goBack(view));
		SharedPreferences settings = getSharedPreferences("koreanmemo", MODE_PRIVATE);
		settings.getInt("font_size", KoreanMemoUtils.defaultPadding);
		String actionBarTitle = getIntent().getStringExtra("ShowTitle");
		// Without a ShowTitle extra, tvText keeps its layout text and gets no click listener, so
		// tapping it does not close the screen.
		if (actionBarTitle != null) {
			TextView textView = (TextView) findViewById(R.id.tvText);
			textView.setOnClickListener(v -> finishOnTextClick(v));
			textView.setText(actionBarTitle);
		}
		String url = null;
		// Language index 1, 2 and 3 pick the cn, tw and ja pages, and any other value keeps the en
		// page. An HtmlInfo outside 0 to 2 leaves url null and sets no level type.
		int value = KoreanMemoUtils.getLanguageIndex(this);
		switch (intent.getIntExtra("HtmlInfo", 0)) {
		case 0:
			url = "file:///android_asset/alphabet_vowels_en.html";
			if (value == 1)
				url = "file:///android_asset/alphabet_vowels_cn.html";
			else if (value == 2)
				url = "file:///android_asset/alphabet_vowels_tw.html";
			else if (value == 3)
				url = "file:///android_asset/alphabet_vowels_ja.html";
			VocabSession.getInstance().setLevelType('V');
			break;
		case 1:
			url = "file:///android_asset/alphabet_cons_en.html";
			if (value == 1)
				url = "file:///android_asset/alphabet_cons_cn.html";
			else if (value == 2)
				url = "file:///android_asset/alphabet_cons_tw.html";
			else if (value == 3)
				url = "file:///android_asset/alphabet_cons_ja.html";
			VocabSession.getInstance().setLevelType('C');
			break;
		case 2:
			url = "file:///android_asset/alphabet_comb_en.html";
			VocabSession.getInstance().setLevelType('A');
			break;
		}
		WebView webView = (WebView) findViewById(R.id.webView1);
		if (webView != null) {
			try {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.endsWith(".mp3")) {
							MediaPlayer mp = null;
							try {
								mp = new MediaPlayer();
								// Playback starts from the prepared callback, and completion
								// releases the player, so each tap builds and disposes of its own
								// player.
								mp.setOnPreparedListener((theMp) -> {
									theMp.start();
								});
								mp.setOnErrorListener((theMp, bOOT, bOOT2) -> {
									releasePlayerOnError(theMp, bOOT, bOOT2);
									return false;
								});
								mp.setOnCompletionListener(theMp -> {
									releasePlayer(theMp);
								});
								// For example, a URL ending in /ga.mp3 is looked up as ga.mp3 in
								// the voice directory, and an existing file there is played in
								// place of the URL.
								int separator = url.lastIndexOf(File.separator);
								boolean cached = false;
								if (separator != -1) {
									String fileName = url.substring(separator + 1);
									File cacheFile = new File(KoreanMemoUtils.getVoiceDirectory(false), fileName);
									if (cacheFile.exists()) {
										mp.setDataSource(cacheFile.getPath());
										cached = true;
										mp.prepare();
									}
								}
								if (!cached) {
									if (url.startsWith("http:")) {
										mp.setDataSource(getApplicationContext(), Uri.parse(url));
									} else {
										String filePath = url.replace("file:///android_asset/", "");
										AssetFileDescriptor afd;
										afd = getAssets().openFd(filePath);
										try {
											mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
													afd.getLength());
										} finally {
											// The caller owns the asset descriptor and may close
											// it once setDataSource has returned.
											afd.close();
										}
									}
									mp.prepare();
								}
							} catch (Exception e) {
								if (mp != null) {
									mp.stop();
									mp.release();
									mp = null;
								}
							}
						}
						return true;
					}

					private void releasePlayer(MediaPlayer mp) {
						mp.stop();
						mp.release();
					}

					private boolean releasePlayerOnError(MediaPlayer mp, int bof, int arg0) {
						mp.stop();
						mp.release();
						return false;
					}
				});
				// Zoom controls are enabled after loading begins. Any WebView setup failure is
				// only printed, and the rest of onCreate still runs.
				webView.loadUrl(url);
				WebSettings webSettings = webView.getSettings();
				webSettings.setBuiltInZoomControls(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// These session calls run whatever happened to the WebView, so the level type set above
		// takes effect when the session is reselected in level mode.
		VocabSession.getInstance().showUsi = true;
		VocabSession.getInstance().resetFilterMask();
		VocabSession.getInstance().resetFilters();
		VocabSession.getInstance().selectByMode(VocabSession.ListMode.eLevel);
		VocabSession.getInstance().sortCurrent(true, 0);
		boolean useWebSpeak = settings.getBoolean("UseWebSpeak", true);
		boolean isConnected = KoreanMemoUtils.isNetworkConnected(this);
		Button speechButton = (Button) findViewById(R.id.btnPlaySpeech);
		if (speechButton != null) {
			// With UseWebSpeak (default true) the button needs a network connection. Without it,
			// the button needs VocabSession's enabled flag instead. For example, UseWebSpeak true
			// while offline hides the button.
			if (((!useWebSpeak) && (VocabSession.getInstance().enabled))
					|| ((useWebSpeak) && (isConnected))) {
				speechButton.setVisibility(View.VISIBLE);
				speechButton.setOnClickListener(v -> openSpeechDictionary(v));
			} else {
				speechButton.setVisibility(View.GONE);
			}
		}
		Button btnTest = (Button) findViewById(R.id.btnTest);
		if (btnTest != null) {
			btnTest.setVisibility(View.VISIBLE);
			btnTest.setOnClickListener((View v) -> showTestMethodDialog(v));
		}
		try {
			LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// For premium users the container is hidden and adView stays null, so the setup block
			// is skipped. Exceptions are swallowed so that an ad failure never stops the screen.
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
			// Clearing the field makes any later lifecycle call skip the destroyed view.
			adView = null;
		}
		super.onDestroy();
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
	}
}
