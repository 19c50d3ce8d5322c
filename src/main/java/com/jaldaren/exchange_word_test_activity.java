/*
 * Runs one timed word question. The plain text of the item is handed to the exchange_draw_word
 * view, which runs on its own thread and reports through a listener, while a Chronometer counts
 * down a limit derived from the word's length and speed level. Completion in onEnd, time-out in
 * onTimerTick and giving up in onWrongClick all stop and null the shared timer field, so later
 * clicks and completions are ignored. Each of these updates the WordBook score and VocabSession
 * counters and then goes to showResult, which either closes the activity with RESULT_OK after a
 * delay or, on the last item, shows the session summary. Sound, voice and speed choices are saved
 * to shared preferences from the options menu and read back in onCreate.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.SpeechTask;
import com.belnovio.exchange_draw_word;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.HashMap;
import java.util.Locale;

public class exchange_word_test_activity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * Static, so the hint choice outlives this activity instance and is applied to the next
	 * question's drawing view in onCreate.
	 */
	static boolean hintEnabled;

	private AdView adView = null;
	private Chronometer timer = null;

	private String itemName = null;
	/**
	 * Default only; onCreate replaces it with the ItemInfo extra, which onStart shows as the
	 * single-line quiz text.
	 */
	private String itemInfo = "n.Explain";
	/**
	 * Drives both the drawn puzzle and the time limit, since timeLimit scales with its length.
	 */
	private String questionText = null; // without html tag
	private HashMap<String, String> wordData = null;
	private exchange_draw_word drawView = null;
	private boolean readVocab = true;
	private boolean soundEffect = true;
	private boolean hasErrors = false;
	private SoundPool soundPool = null;
	private int soundId = 0;
	private float volume = 1.0f;
	/**
	 * True when the study index equals the item total, which switches showResult from a delayed
	 * exit to the summary dialog.
	 */
	private boolean lastQuestion = false;
	private int totalCount = 0;
	private boolean resetOnWrong = true;

	/**
	 * Half of the countdown in seconds: the clock starts at twice this plus one, and the hint is
	 * forced on as it passes this value.
	 */
	int timeLimit = 0;

	private TextToSpeech tts = null;
	private boolean onlineVoice = false;
	private boolean useWebSpeak = true;

	/**
	 * Uses the online SpeechTask when the network was up at creation and the UseWebSpeak
	 * preference is set; otherwise uses the local engine, but only if onInit marked VocabSession
	 * as enabled and tts has not been shut down.
	 */
	private void speakQuestion(){
		String readText = KoreanMemoUtils.stripTags(itemName);
		// "믿음,일체감,소속감을 불러 일으키는 ...생각하는 것을 원한다." --->
		// "믿음 일체감 소속감을 불러 일으키는 ...생각하는 것을 원한다."
		if(readText != null)
			readText = readText.replaceAll("[,.~\\-…]", " ");
		if(onlineVoice && useWebSpeak){
			new SpeechTask(this, 4, readText, false, null).execute();
		}
		else{
			if(VocabSession.getInstance().enabled){
				if(tts != null)
					tts.speak(readText, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	/** Property Update */
	private void updateLayout(int orientation)
	{
		// Used only in portrait, to make the top answer frame fill its parent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) findViewById(R.id.tqab_top_frame)).setLayoutParams(params);
		}

		// Create and load the ad view
		try {
			// Runs on every onStart and orientation change, so any previous AdView is detached and
			// destroyed first; without that, banners would stack in the container.
			LinearLayout admob_layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null) {
				if (admob_layout != null)
					admob_layout.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// Premium hides the container, and non-premium users get an ad only when the network
			// is connected, so offline the container stays empty.
			if (KoreanMemoUtils.isPremium(this)) {
				// premium user, no banner ad
				if (admob_layout != null)
					admob_layout.setVisibility(View.GONE);
			} else {
				if (KoreanMemoUtils.isNetworkConnected(this))
					adView = new AdView(this);
			}
			if (adView != null && admob_layout != null) {
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.SMART_BANNER);
				admob_layout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch (Exception ex) {
		}
	}

	private void onTimerTick(Chronometer Chron) {
		// Counts down from twice the limit plus one. Example: a two-letter word at level 5 gives
		// timeLimit (int)(3*1.3)*5 = 15, so the clock starts at 00:31 and reaches zero after about
		// 31 seconds.
		int t = timeLimit * 2 + 1 - (int) ((SystemClock.elapsedRealtime() - Chron.getBase()) / 1000);
		String txt = String.format(Locale.getDefault(), "%02d:%02d", t / 60, t % 60);
		Chron.setText(txt);

		// True only while t is timeLimit or timeLimit-1 (15 or 14 in the example), so the hint is
		// forced on once, near the middle, even if the user turned it off.
		if (timeLimit - 2 < t && t <= timeLimit && drawView != null)
			drawView.setShowHint(true);
		if (t <= 0) {
			if (timer != null)
				timer.stop();
			timer = null;

			if (drawView != null)
				drawView.freezeBalls();
			// A time-out counts as a skip, costs one point via updateScore, and bookmarks the word
			// for the incorrect summary.
			VocabSession.getInstance().skipCount++;
			WordBook.getInstance().updateScore(wordData, -1, resetOnWrong);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.sm5);
			builder.setTitle(R.string.test_answer_time_up);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(itemName));
			VocabSession.getInstance().addBookmark(wordData);
			// The answer is spoken below, so retryTest calls showResult with 1, which skips
			// speaking again and exits after about a millisecond.
			builder.setNeutralButton(R.string.ok, (DialogInterface.OnClickListener) (dialog, ret) -> retryTest(dialog, ret));
			builder.show();

			if (readVocab) {
				speakQuestion();
			}
		}
	}

	/*
	 * ActionMenu
	 */
	private ActionMenu menu = null;
	private void onMenuItemSelected(ActionMenu menu, int actionId) {
		handleMenuAction(actionId);
	}

	/**
	 * Returning early while the menu is showing keeps repeated taps or Menu presses from opening a
	 * second popup.
	 */
	private boolean showMenu(View v) {
		if (this.menu != null && this.menu.isShowing()) {
			return true;
		}
		this.menu = new ActionMenu(this, LinearLayout.VERTICAL);
		this.menu.setOnItemClickListener((bar, actionId) -> onMenuItemSelected(bar,actionId));
		// The item ids passed here are the actionId values that handleMenuAction switches on.
		this.menu.addItem(0, 0, 0, getString(R.string.game_sound_switch));
		this.menu.addItem(0, 1, 0, getString(R.string.computer_degree));
		this.menu.addItem(0, 3, 0, getString(R.string.game_engvoice_switch));
		this.menu.addItem(1, 4, 0, R.string.readme);
		this.menu.show(v);
		this.menu.setStyle(4);

		return true;
	}

	private void exitTest(){
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	private static void dismissDialog(DialogInterface dialog, int ret)
	{
		dialog.cancel();
	}

	private void onSpeechClick(View v) {
		speakQuestion();
	}

	/**
	 * Returns true for the four known ids and false for any other. The toggles are saved to the
	 * same preference keys that onCreate reads, so they apply to later questions too.
	 */
	private boolean handleMenuAction(int actionId) {
		switch (actionId) {
		case 0: { // sound effect
			soundEffect = !soundEffect;
			Toast.makeText(getApplication(), soundEffect ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
			editor.putBoolean("game_sound_effect", soundEffect);
			editor.apply();
			return true;
		}
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.computer_degree);
			builder.setIcon(R.drawable.stopwatch);
			// The tapped row index goes to setTimeLevel as which.
			builder.setItems(R.array.game_time_level, (DialogInterface.OnClickListener)(dialog, ret) -> setTimeLevel(dialog, ret));
			builder.show();

			return true;
		}
		case 3:{ // vocab voice
			readVocab = !readVocab;
			Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
			return true;
		}
		case 4: { // help
			String message = getString(R.string.exchange_word_info);
			new AlertDialog.Builder(this).setTitle(R.string.readme)
										.setMessage(message)
										.setNeutralButton(R.string.quit, (DialogInterface.OnClickListener) (dialog, ret) -> dismissDialog(dialog, ret))
										.show();		
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * A delay above 1 also speaks the answer when voice is on. With voice on, the exit wait is
	 * stretched by 1.5, so 1000 becomes 1500 ms.
	 */
	private void showResult(int delay) {
		if (readVocab && delay > 1)
			speakQuestion();
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
		if (!lastQuestion) {
			Handler handler = new Handler();
			handler.postDelayed(() -> exitTest(), (long) (delay * (readVocab ? 1.5f : 1.0f)));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.quiz_item1);
			builder.setTitle(R.string.test_finish);
			builder.setCancelable(false);
			// The final score is the answers minus the skips plus wrongCount, which onEnd raises
			// by each speed bonus.
			int score = VocabSession.getInstance().answerCount - VocabSession.getInstance().skipCount + VocabSession.getInstance().wrongCount;
			String message = getString(R.string.match_head) + String.valueOf(totalCount) + getString(R.string.test_title3)
					+ String.valueOf(VocabSession.getInstance().answerCount) + getString(R.string.test_title4)
					+ String.valueOf(VocabSession.getInstance().skipCount) + getString(R.string.test_title7) + VocabSession.getInstance().wrongCount 
					+ "\n" + getString(R.string.test_score) + ":" + score;
			// Bookmarked words from time-outs are listed below the counts.
			if (!VocabSession.getInstance().isBookmarksEmpty())
			{
				message = message + "\n\n" + getString(R.string.incorrect_sum) + ":\n" + 
						VocabSession.getInstance().buildExportText(true);
			}
			builder.setMessage(message);
			builder.setNeutralButton(R.string.ok, (dialog, id) -> finishWithResult(dialog, id));
			builder.show();
		}
	}

	private void finishWithResult(DialogInterface dialog, int which) {
		dialog.cancel();
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	private void setTimeLevel(DialogInterface dialog, int which) {
		int value = 5;
		// Rows 0, 1 and 2 map to speeds 7, 5 and 4; any other index falls to 5.
		switch(which) {
		case 0: 
			value = 7;
			break;
		case 1: 
		default:
			value = 5;
			break;
		case 2:
			value = 4;
			break;
		}
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("game_time_level", value);
		editor.apply();

		// The chronometer base is left alone, so the countdown jumps to the new limit at the next
		// tick. Example: a two-letter word at level 7 gives 3*7 = 21, so the clock shows 43 minus
		// the elapsed seconds.
		timeLimit = (int) ((questionText.length() + 1) * 1.3) * value;
		if (drawView != null)
			drawView.setSpeedLevel(value);
	}

	private void onWrongClick(View view)
	{
		// A null timer means the question is already over by time-out, completion or an earlier
		// tap, so the tap does nothing.
		if (timer == null)
			return;
		timer.stop();
		timer = null;

		if (drawView != null) {
			drawView.setShowHint(true);
			drawView.freezeBalls();
		}
		// Giving up is scored like a time-out (skip, one point lost), but it is not bookmarked.
		VocabSession.getInstance().skipCount++;
		WordBook.getInstance().updateScore(wordData, -1, resetOnWrong);

		String message = getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(itemName);
		Toast mToastToShow = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		mToastToShow.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		mToastToShow.show();
		
		// Passing 1000 makes showResult speak the answer and exit after 1 or 1.5 seconds.
		showResult(1000);
	}

	private void retryTest(DialogInterface dialog, int which){
		dialog.cancel();
		showResult(1);
	}

	private void toggleHint(View view){
		// Flips the static flag shared with later instances and updates the view and the
		// light-bulb icon to match.
		hintEnabled = !hintEnabled;
		if (drawView != null)
			drawView.setShowHint(hintEnabled);
		((ImageView) view).setImageResource(hintEnabled ? R.drawable.lighter_on
				: R.drawable.lighter_off);
	}

	private void quitTest(DialogInterface dialog, int which) {
		dialog.cancel();
		// Bookmarks are cleared only when the user quits through this dialog.
		VocabSession.getInstance().clearBookmarks();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Other orientation values are ignored, leaving the current layout.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			updateLayout(newConfig.orientation);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_word_test);
		
		// Full screen is requested only for non-premium users.
		if (!KoreanMemoUtils.isPremium(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WordBook.getInstance().init(this, null);

		itemInfo = getIntent().getStringExtra("ItemInfo");
		itemName = getIntent().getStringExtra("ItemName");
		questionText = KoreanMemoUtils.stripTags(itemName);

		// This map is the word record passed to updateScore and addBookmark on every outcome.
		wordData = (HashMap<String, String>) getIntent().getSerializableExtra("HashObject");

		SharedPreferences shares = KoreanMemoUtils.getPreferences(this);
		if (shares != null) {
			readVocab = shares.getBoolean("game_read_vocab", true);
			soundEffect = shares.getBoolean("game_sound_effect", true);
			resetOnWrong = shares.getBoolean("m_bWrongReset", true);
			
			useWebSpeak = shares.getBoolean("UseWebSpeak", true);
		}

		// The network is checked once here; speakQuestion uses this snapshot for the rest of the
		// question.
		onlineVoice = KoreanMemoUtils.isNetworkConnected(this);
		tts = new TextToSpeech(getApplicationContext(), this); // Initialize text-to-speech

		findViewById(R.id.ivBack2Main).setOnClickListener((View.OnClickListener) (view) -> onBackClick(view));
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));

		View v = findViewById(R.id.ivMenu);
		if (v != null)
			v.setOnClickListener((View.OnClickListener) (view) -> showMenu(view));

		// The total defaults to 1 when missing. With zero, the progress label is skipped and
		// lastQuestion stays false.
		totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
		if (totalCount != 0) {
			int n = VocabSession.getInstance().getStudyIndex();
			String title = "" + n + "/" + totalCount;

			lastQuestion = (n == totalCount);

			((TextView) findViewById(R.id.tvQuizArrow)).setText(title);
		}
		findViewById(R.id.ivCorrect).setVisibility(View.GONE);
		findViewById(R.id.tvCorrect).setVisibility(View.GONE);
		findViewById(R.id.ivAcross).setVisibility(View.GONE);
		findViewById(R.id.tvAcross).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);

		v = findViewById(R.id.ivHint);
		ImageView iv = (ImageView) v;
		iv.setImageResource(hintEnabled ? R.drawable.lighter_on : R.drawable.lighter_off);
		iv.setOnClickListener((View.OnClickListener) (view) -> toggleHint(view));

		v = findViewById(R.id.ivCrow);
		v.setOnClickListener((View.OnClickListener) view -> onWrongClick(view));

		v = findViewById(R.id.ivSpeech);
		v.setOnClickListener((View.OnClickListener) view -> onSpeechClick(view));

		// Ten streams on the music stream; the loaded sample is what onStart in the listener
		// plays.
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
		}

		// draw component, after OnCreate
		int timeLevel = 5;
		if (shares != null)
			timeLevel = shares.getInt("game_time_level", 5);

		// Same formula as setTimeLevel, using the saved level, which defaults to 5.
		timeLimit = (int) ((questionText.length() + 1) * 1.3) * timeLevel;
		drawView = (exchange_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(Color.TRANSPARENT);
		drawView.start(questionText);
		drawView.setShowHint(hintEnabled);
		drawView.setSpeedLevel(timeLevel);
		// The view calls onStart and onEnd from its own thread, so onEnd moves its work to the UI
		// thread.
		drawView.setBroadcaseListener(new exchange_draw_word.BroadcastListener() {
			@Override
			public void onStart() {
				if (hasErrors)
					return;
				if (soundEffect) {
					// Plays at the volume ratio measured in onStart, followed by a 30 ms
					// vibration.
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
				}
			}

			@Override
			public void onEnd() {
				// The timer, scoring, toast and views must be touched on the UI thread. The drawing
				// view runs on its own thread, started below.
				runOnUiThread(() -> {
					// A null timer means a time-out or give-up happened first, so a late
					// completion is not scored twice.
					if (timer == null)
						return;
					WordBook.getInstance().updateScore(wordData, 1, resetOnWrong);
					VocabSession.getInstance().answerCount++;
					// Unlike the display, this has no +1. Example: a 20-letter word at level 5 has
					// timeLimit (int)(27.3)*5 = 135; solved after 30 s, t = 240 and the bonus is
					// 240*20/160 = 30. A two-letter word gets 0 from integer division.
					int t = timeLimit * 2 - (int) ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000);
					timer.stop();
					timer = null;
					final int bonus = (t > 0) ? (t * questionText.length() / 160) : 0;
					// The bonus is added to wrongCount, which showResult adds into the final
					// score.
					VocabSession.getInstance().wrongCount += bonus;
					String msg = getString(R.string.test_answer) + KoreanMemoUtils.stripTags(itemName);
					if (bonus > 0)
						msg += ("\n" + getString(R.string.speedMatch) + (bonus));
					Toast mToastToShow = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					mToastToShow.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					mToastToShow.show();
					showResult(1000);
				});
			}
		});
		// The drawing view is a Runnable driven by this separate thread.
		new Thread(drawView).start();

		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		// The base is now, so onTimerTick measures elapsed time from the moment the question
		// appears.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.setOnChronometerTickListener((Chronometer.OnChronometerTickListener) chron -> onTimerTick(chron));
		timer.start();
	}

	private void onBackClick(View view)
	{
		// Releasing here stops the drawing thread's view before the dialog or finish.
		if (drawView != null) {
			drawView.release();
			drawView = null;
		}
		setResult(Activity.RESULT_CANCELED, null);

		// With no bookmarks the activity finishes at once; otherwise quitting goes through the
		// summary dialog and quitTest.
		if (VocabSession.getInstance().isBookmarksEmpty())
		{
			finish();
		}
		else
		{
			String msg = getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);		
			new AlertDialog.Builder(this)
				.setMessage(msg)
				.setCancelable(false)
				.setNeutralButton(R.string.quit, (dialog, which) -> quitTest(dialog, which) )
				.show();
		}
	}

	/**
	 * 函数名称 : onDestroy
	 * 函数功能 : 退出函数
	 * 输入参数 : 无
	 * 返 回 值 : 无
	 */
	@Override
	public void onDestroy()
	{
		// Each resource is released and nulled, so a repeated call or a late callback finds
		// nothing to act on.
		if (drawView != null) {
			drawView.release();
			drawView = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (tts != null) {
			tts.stop();
			// The field is nulled before shutdown, so a late onInit sees null and marks speech
			// disabled.
			TextToSpeech ts = tts;
			tts = null;
			ts.shutdown();
		}

		if (adView != null) {
			LinearLayout admob_layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (admob_layout != null)
				admob_layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/** implements OnInitListener
	 * Implements TextToSpeech.OnInitListener.
	 * @param status {@link TextToSpeech#SUCCESS} or {@link TextToSpeech#ERROR}.
	 */
	@Override
	public void onInit(int status) {
		// Any failure, exception or shutdown engine falls through and marks speech disabled.
		if(status == TextToSpeech.SUCCESS && tts != null) {
			try {
				// Set Korean as the speech language; a TTS engine may or may not support it.
				int result = tts.setLanguage(Locale.KOREAN);
				// Speech is enabled unless the engine lacks Korean data or support.
				VocabSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
				return;
			}
			catch(Exception ex){}
		}
		VocabSession.getInstance().enabled = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key runs the back icon's click handler, so it gets the same cleanup and
		// bookmark dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			View v = (View)findViewById(R.id.ivBack2Main);
			if (v != null) 
			{
				// callOnClick exists only from API 15; older versions use performClick.
				if (android.os.Build.VERSION.SDK_INT >= 15)
					v.callOnClick();
				else
					v.performClick();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware Menu key opens the same ActionMenu as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = (View)findViewById(R.id.ivMenu);
			if (v != null)
			{
				if (android.os.Build.VERSION.SDK_INT >= 15)
					v.callOnClick();
				else
					v.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		updateLayout(getResources().getConfiguration().orientation);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music stream volume as a 0 to 1 ratio; for example, 7 of 15 gives about 0.47, which
		// is passed to SoundPool.play.
		volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		TextView scoreView = (TextView) findViewById(R.id.tvScore);
		scoreView.setText(String.valueOf(WordBook.getInstance().getScore()));
		TextView quizView = (TextView) findViewById(R.id.tvQuiz);
		quizView.setText(itemInfo);
		quizView.setSingleLine();
		KoreanMemoUtils.applyTypeface(this, false, (TextView) findViewById(R.id.tvQuizCount), timer, scoreView, quizView);
	}

}
