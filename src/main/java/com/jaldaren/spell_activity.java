/*
 * Runs one spelling question per launch: it shows an item's display text, the user types the
 * Korean word, and the answer is checked, scored and reported before the screen finishes. onCreate
 * reads preferences, sets up speech and sound, and wires the views, then calls loadNextWord,
 * showWord and startTimer in that order. The Enter key, the give-up icon or the countdown's end
 * all lead into submitAnswer. submitAnswer locks input, stops the clock and updates counters
 * shared through the VocabSession and WordBook singletons. It then either finishes with RESULT_OK
 * after a delay or shows a result dialog whose button finishes. startTimer and stopTimer pick
 * between a CountDownTimer and a ticker thread by timeLimitEnabled, so that flag must only change
 * between a stop and a start.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.Locale;
import java.util.Map;


public class spell_activity extends Activity implements OnInitListener {

  /**
   * The hint flags are static, so a hint chosen for one word stays on for later launches in the
   * same process; initViews and showWord read them.
   */
  private static boolean speechHint = false;
  private static boolean textHint = false;
  private static boolean answerHint = false;
  /**
   * Overwritten from the integer preference "font_size" in onCreate and onResume. Quiz and input
   * text are drawn at this value plus 2.
   */
  private float fontSize = 3.0f;
  private String koreanWord = null;
  private String speechText = null;
  /**
   * Set in onCreate just before the timer starts. submitAnswer measures answer speed from it,
   * whereas the clock and history use VocabSession's start time.
   */
  private long startTime;

  private AdView adView = null;
  /**
   * Sampled once in onCreate; speak uses it to choose web speech over the local engine.
   */
  private boolean isOnline = false;		// network connected (or Wifi active)
  private boolean useWebSpeak = true;
  private TextToSpeech tts = null;

  private EditText answerInput = null;
  /**
   * Set only by the countdown's onFinish, then read by submitAnswer to report a time-up.
   */
  private boolean timeUp = false;       // timer is run up
  private boolean timeLimitEnabled = true; // set time limitation or not
  /**
   * When 1, loadNextWord resets the countdown for every word and showElapsed drops the minutes
   * field under one minute. When 0, the remaining time carries over between words and running out
   * ends the test.
   */
  private int timeLimitStyle = 1;			// set (total/each)-timelimit. 0: total, 1: each

  /**
   * loadNextWord turns this into eachTimeLimit * 3000 + 1000 ms. With the preference default of 8
   * that is 25000 ms; the field value 20 applies only if no preferences are available.
   */
  private int eachTimeLimit = 20;			// set each time limitation if timeLimitStyle = 1
  /**
   * Set by submitAnswer and cleared by loadNextWord, so a second submission (Enter plus countdown
   * end, say) is ignored.
   */
  private boolean answerLocked = false;     // disable some operation when displaying result dialog.

  /**
   * Rebuilt on every submitAnswer, then shown either at once or from a delayed post via
   * showResultDialog.
   */
  private Builder resultDialogBuilder = null;

  private SoundPool soundPool = null;
  /**
   * Sample ids returned by SoundPool.load in onCreate, played for right and wrong typed answers.
   */
  private int correctSoundId = 0;
  private int wrongSoundId = 0;
  /**
   * Ratio of the current music-stream volume to its maximum, passed as both channel volumes to
   * SoundPool.play. For example, 6 of 15 gives 0.4.
   */
  private float volume = 1.0f;
  private boolean readVocabEnabled = true;        // Read vocab
  private boolean soundEffectEnabled = true;        // Sound effect
  private boolean resetOnWrong = true;
  /**
   * Delays are in seconds. finishAfterDelay scales them by 1200 or 1000 ms, and the result dialog
   * waits delay * 1000 ms.
   */
  private int correctDelay = 1;
  private int wrongDelay = 2;

  /**
   * Lists the bookmarked items when leaving. It is kept so a second back press does not open
   * another copy while one is showing.
   */
  private AlertDialog quitDialog = null;      // for showing incorrect list
  private ActionMenu menuPopup = null;


  /**
   * Item being asked; showWord reads its "Kr" entry as the expected answer.
   */
  Map<String, String> currentWord = null;

  /** TIME COUNT DOWN  */
  /** time unit: ONE second  */
  private CountDownTimer timer = null;

  /**
   * clock ticker thread used when there is no time limit
   */
  private Thread thread = null;


  /**
   * Chooses the Html.fromHtml overload by API level, so the same call works below and above API
   * 24.
   */
  private Spanned toSpanned(String htmlText) {

    //since android 7.0. FROM_HTML_MODE_COMPACT ==> use FROM_HTML_MODE_LEGACY.
    Spanned spanned = Build.VERSION.SDK_INT >= 24 ?
       Html.fromHtml(htmlText, android.text.Html.FROM_HTML_MODE_LEGACY)  :
       Html.fromHtml(htmlText);

    return spanned;
  }

  /**
   * Refreshes the elapsed-time clock once a second while no time limit is set. An interrupt during
   * sleep restores the interrupted flag, which ends the loop; any other exception just starts the
   * next pass.
   */
  class ClockTicker implements Runnable {
    public void run() {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          refreshClockOnUi();
          Thread.sleep(1000); // Waiting for 1 sec...

        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (Exception e) {
          continue;
        }
      }
    }
  }

  /**
   * Only landscape and portrait trigger a relayout; other orientation values such as undefined or
   * square are ignored.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyOrientation(newConfig.orientation);
    }

  }

  /**
   * The order matters: preferences first, then the empty-study exit before any engine is created,
   * then views, because loadNextWord writes to answerInput, which initViews assigns.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.spell_letter);

    // Full screen applies only when the user is not premium, where an ad banner is also added by
    // applyOrientation.
    if (!KoreanMemoUtils.isPremium(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    WordBook.getInstance().init(this, null);

    SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);

    if (prefs != null) {
      fontSize = prefs.getInt("font_size", KoreanMemoUtils.defaultPadding);
      soundEffectEnabled = prefs.getBoolean("game_sound_effect", true);
      useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
      readVocabEnabled = prefs.getBoolean("game_read_vocab", true);
      resetOnWrong = prefs.getBoolean("m_bWrongReset", true);
      timeLimitEnabled = prefs.getBoolean("m_bTimeLimit", true);
      timeLimitStyle = prefs.getInt("timelimit_style", 1);
      // Default is 8 seconds per word, which loadNextWord turns into a 25-second countdown.
      eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);

      timeUp = false;

      correctDelay = prefs.getInt("test_nCorrectDelay", 1);
      wrongDelay = prefs.getInt("test_nWrongDelay", 2);
    }

    isOnline = KoreanMemoUtils.isNetworkConnected(this);

    // With nothing to study the screen cancels at once; returning here skips TTS, sound and view
    // setup.
    if (VocabSession.getInstance().isStudyEmpty()) {
      setResult(Activity.RESULT_CANCELED, null);
      finish();
      return;
    }

    // 初始化 TTS 引擎
    tts = new TextToSpeech(this.getApplicationContext(), this);

    // Up to 10 simultaneous streams on the music stream. Both effect samples load asynchronously,
    // so an early play call may be silent.
    if (soundPool == null) {
      soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

      correctSoundId = soundPool
              .load(this.getApplicationContext(), R.raw.wee_ok, 1);

      wrongSoundId = soundPool
              .load(this.getApplicationContext(), R.raw.dwdw_err, 1);
    }

    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    float actVolume = (float) audioManager
            .getStreamVolume(AudioManager.STREAM_MUSIC);
    float maxVolume = (float) audioManager
            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Example: current 6 of max 15 gives 0.4.
    volume = actVolume / maxVolume;

    initViews();

    // loadNextWord returns false when the study list is used up or the item's text is empty. In
    // that case the screen cancels instead of showing a question.
    if (loadNextWord()) {
      showWord();

      startTime = System.currentTimeMillis();
      startTimer();
    } else {
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    }
  }

  /**
   * Releases everything created in onCreate and applyOrientation: timer, ad banner, TTS engine and
   * sound pool. The ad is detached from its layout before being destroyed.
   */
  @Override
  public void onDestroy() {

    stopTimer();

    if (adView != null) {

      LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

      if (ll != null)
        ll.removeView(adView);

      adView.removeAllViews();
      adView.destroy();
      adView = null;
    }

    if (tts != null) {

      tts.stop();
      tts.shutdown();
      tts = null;
    }

    if (soundPool != null) {

      try {
        soundPool.release();
      } catch (Exception ex) {
      }

      soundPool = null;
    }

    super.onDestroy();
  }

  /**
   * setLanguage returns a negative code when Korean data is missing or unsupported. Only a
   * non-negative result enables local speech, and any failure leaves it disabled.
   */
  @Override
  public void onInit(int status) {

    if (status == TextToSpeech.SUCCESS && tts != null) {
      try {
        int result = tts.setLanguage(Locale.KOREAN);

        VocabSession.getInstance().enabled = (result >= 0);
        return;
      } catch (Exception ex) {
      }
    }
    VocabSession.getInstance().enabled = false;
  }

  /**
   * Back is routed through the on-screen back icon, so both paths run onBackClick. Returning true
   * keeps the system from finishing the activity directly.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {

      View v = findViewById(R.id.ivBack2Main);
      if (v != null) {
        if (Build.VERSION.SDK_INT >= 15) {
          v.callOnClick();
        } else {
          v.performClick();
        }
      }

      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * The hardware menu key opens the same popup as the on-screen menu icon.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_MENU) {

      View v = findViewById(R.id.ivMenu);
      if (v != null) {
        if (Build.VERSION.SDK_INT >= 15) {
          v.callOnClick();
        } else {
          v.performClick();
        }
      }

      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  /**
   * Stopping here keeps the countdown from firing while the screen is hidden. Each tick saved the
   * remaining time, so onResume continues from it.
   */
  @Override
  public void onPause() {
    stopTimer();

    if (adView != null) adView.pause();
    super.onPause();
  }

  /**
   * font_size is re-read so a change made in the settings screen, opened from the menu, applies on
   * return.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (adView != null) adView.resume();

    KoreanMemoUtils.applyTypefaceToIds(this, false, new int[]{
            R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount,
            R.id.tvCorrect, R.id.tvWordLength, R.id.tvAcross,
            R.id.tvQuiz, R.id.tvQuizArrow, R.id.tvExplainArrow, R.id.tvExplain});

    SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);

    if (prefs != null) {
      fontSize = prefs.getInt("font_size", KoreanMemoUtils.defaultPadding);
    }

    try {
      ((TextView) findViewById(R.id.tvQuiz)).setTextSize(fontSize + 2.0f);
      answerInput.setTextSize(fontSize + 2.0f);
    } catch (Exception e) {
    }

    // startTimer does nothing if a timer is already running, so a resume that follows onCreate
    // does not start a second one.
    startTimer();
  }

  @Override
  public void onStart() {
    super.onStart();

    Configuration c = getResources().getConfiguration();

    // Applies the layout for the current orientation on every start, which also (re)creates the ad
    // banner.
    applyOrientation(c.orientation);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * h matches the delay list position: 0 correct-answer delay, 1 wrong-answer delay, 2 the value
   * kept in VocabSession.extraCount and saved as "test_trans_delay". It restarts the timer that
   * case 3 of onMenuAction stopped.
   */
  private void setDelay(int h, int delay) {


    Editor edit = KoreanMemoUtils.getEditor(this);

    // 正確答案停留
    if (h == 0) {

      correctDelay = delay;
      edit.putInt("test_nCorrectDelay", correctDelay);

    } else if (h == 1) {       // 錯誤答案停留

      wrongDelay = delay;
      edit.putInt("test_nWrongDelay", wrongDelay);

    } else if (h == 2) {       // 結果頁換下字停留
      VocabSession.getInstance().extraCount = delay;
      edit.putInt("test_trans_delay", delay);
    }

    edit.apply();

    startTimer();
  }

  /**
   * 顯示時鐘
   *
   * @param mClockCounter time in milliseconds
   */
  private void showElapsed(long mClockCounter) {

    String timeS;

    try {
      Chronometer cc = (Chronometer) findViewById(R.id.crChronometer);

      // Integer division truncates, so 8999 ms shows as 8 seconds.
      int time = (int) (mClockCounter / 1000L);// counter in seconds
      int mins = time / 60;
      int secs = time % 60;

      if (timeLimitStyle == 1 && mins == 0) timeS = String.format(Locale.getDefault(), "%02d", secs);
      else timeS = String.format(Locale.getDefault(), "%02d:%02d", mins, secs);

      cc.setText(timeS);

    } catch (Exception ex) {
    }
  }

  /**
   * The study data is cleared when this was the last item, the study list is exhausted, or the
   * total-time countdown ran out; the screen then finishes with RESULT_OK either way.
   */
  private void onResultNextClick(DialogInterface dialog, int which) {
    dialog.cancel();

    if (VocabSession.getInstance().getStudyIndex() >= KoreanMemoUtils.testCount || VocabSession.getInstance().getStudyIndex() >= VocabSession.getInstance().getStudySize() ||
            (timeUp && timeLimitStyle == 0)) {

      VocabSession.getInstance().clearBookmarks();
      VocabSession.getInstance().clearStudy();
    }

    finishAfterDelay(0);
  }

  private void onMenuItemSelected(ActionMenu popup, int idx) {
    onMenuAction(idx);
  }

  /**
   * The picker's start value and unit follow the list position. Positions 0 and 1 are seconds for
   * correct and wrong answers, and position 2 is extraCount in quarter seconds. Any position other
   * than 0 starts from wrongDelay unless it is 2.
   */
  private void onDelayChosen(DialogInterface dialog, int which) {

    dialog.dismiss();

    int val = (which == 0) ? correctDelay : wrongDelay;
    if (which == 2) val = VocabSession.getInstance().extraCount;

    // The picker allows 0 to 10, and the chosen value is passed with the same position to
    // setDelay.
    KoreanMemoUtils.showRangePicker(this, 0, 10, val, (which == 2) ? "quarter sec" : "sec",
            value -> setDelay(which, value));
  }

  /**
   * The cases match the second argument of each addItem call in showSettingsMenu (5, 2, 1, 3, 0).
   * Any other value returns false.
   */
  private boolean onMenuAction(int idx) {
    int titleId = 0;

    switch (idx) {
      case 0: // Settings
        startActivity(new Intent(this, SettingActivity.class));
        return true;

      case 1: // Read Korean word
        // Toggles reading the word aloud after each answer; submitAnswer checks it, and
        // finishAfterDelay uses 1200 ms per second when it is on.
        readVocabEnabled = !readVocabEnabled;
        titleId = (readVocabEnabled) ? R.string.on : R.string.off;
        Toast.makeText(getApplication(), titleId, Toast.LENGTH_SHORT).show();

        Editor edit = KoreanMemoUtils.getEditor(this);
        edit.putBoolean("game_read_vocab", readVocabEnabled);
        edit.apply();
        return true;

      case 2: // Sound effect
        soundEffectEnabled = !soundEffectEnabled;
        titleId = (soundEffectEnabled) ? R.string.on : R.string.off;
        Toast.makeText(getApplication(), titleId, Toast.LENGTH_SHORT).show();

        edit = KoreanMemoUtils.getEditor(this);
        edit.putBoolean("game_sound_effect", soundEffectEnabled);
        edit.apply();
        return true;

      case 3: { // Delay next quiz
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settestingdelay);
        builder.setIcon(R.drawable.stopwatch);
        builder.setItems(R.array.testingdelay_ary, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
            onDelayChosen(dialog, which);
          }
        });
        builder.setOnCancelListener(dialog -> startTimer());
        builder.show();

        // The timer stays stopped while the delay list is open. setDelay, or cancelling the list,
        // restarts it.
        stopTimer();
        return true;
      }

      case 5: // Timer on/off
        // The timer is stopped before the flag flips because stopTimer decides what to stop by
        // timeLimitEnabled; flipping first would leave the old timer running.
        stopTimer();
        timeLimitEnabled = !timeLimitEnabled;
        titleId = (timeLimitEnabled) ? R.string.testingTimeLimitOn
                : R.string.testingTimeLimitOff;
        Toast.makeText(getApplication(), titleId, Toast.LENGTH_SHORT).show();
        startTimer();

        edit = KoreanMemoUtils.getEditor(this);
        edit.putBoolean("m_bTimeLimit", timeLimitEnabled);
        edit.apply();
        return true;
    }

    return false;
  }

  /**
   * A second tap while the popup is open is swallowed. The time-limit entry names the action,
   * showing "off" while the limit is on.
   */
  private boolean showSettingsMenu(View v) {

    if (menuPopup != null && menuPopup.isShowing()) {
      return true;
    }

    menuPopup = new ActionMenu(this, LinearLayout.VERTICAL);
    menuPopup.setOnItemClickListener((popup, idx) -> onMenuItemSelected(popup, idx));

    menuPopup.addItem(0, 5, 0, timeLimitEnabled ? R.string.testingTimeLimitOff : R.string.testingTimeLimitOn);
    menuPopup.addItem(0, 2, 0, getString(R.string.game_sound_switch));
    menuPopup.addItem(0, 1, 0, getString(R.string.game_engvoice_switch));
    menuPopup.addItem(0, 3, 0, getString(R.string.settestingdelay));
    menuPopup.addItem(0, 0, 0, getString(R.string.setting));

    menuPopup.show(v);
    menuPopup.setStyle(4);
    return true;
  }

  /**
   * Binds each icon to its handler and sets the title from the "TestKind" intent extra. The
   * next-quiz button is hidden because moving on happens through the result dialog or the delayed
   * finish.
   */
  private void initViews() {

    randomizeBackground();

    ImageView imageView = (ImageView) findViewById(R.id.ivMenu);
    if (imageView != null) {
      imageView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          showSettingsMenu(v);
        }
      });
    }

    imageView = (ImageView) findViewById(R.id.ivBack2Main);
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackClick(v);
      }
    });

    String pagerTitle = getIntent().getStringExtra("TestKind");

    TextView textView = (TextView) findViewById(R.id.tvTestTitle);
    textView.setText(pagerTitle);

    imageView = (ImageView) findViewById(R.id.ivChronometer);
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onTimerClick(v);
      }
    });

    imageView = (ImageView) findViewById(R.id.ivHint);
    // The hint icon is lit when any of the three static hint flags is on.
    int hint3 = (speechHint || answerHint || textHint) ? R.drawable.lighter_on
            : R.drawable.lighter_off;
    imageView.setImageResource(hint3);

    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onHintClick(v);
      }
    });

    textView = (TextView) findViewById(R.id.tvQuiz);
    textView.setTextSize(fontSize + 2.0f);

    View v = findViewById(R.id.tqab_input_frame);
    v.setVisibility(View.VISIBLE);

    answerInput = (EditText) findViewById(R.id.etSpellWord);
    answerInput.setSingleLine();
    answerInput.setInputType(InputType.TYPE_CLASS_TEXT);
    answerInput.setTextSize(fontSize + 2.0f);
    answerInput.setOnKeyListener(new OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        return onAnswerKey(v, keyCode, event);
      }
    });

    imageView = (ImageView) findViewById(R.id.ivEraser);
    imageView.setVisibility(View.VISIBLE);
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onEraserClick(v);
      }
    });

    imageView = (ImageView) findViewById(R.id.ivCrow);
    imageView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onGiveUpClick(v);
      }
    });

    Button btn = (Button) findViewById(R.id.btnNextQuiz);
    btn.setVisibility(View.GONE);
  }

  /**
   * Only an Enter key-down submits. The typed text is trimmed and compared ignoring case against
   * koreanWord, which showWord has stripped of , . ~ - and …. An empty entry hides the keyboard
   * and stays on the same word.
   */
  private boolean onAnswerKey(View v, int keyCode, KeyEvent event) {
    // If the event is a key-down event on the "enter" button
    if ((event.getAction() == KeyEvent.ACTION_DOWN)
            && (keyCode == KeyEvent.KEYCODE_ENTER)) {

      // hide input method from screen
      InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);

      String sw = answerInput.getText().toString().trim();
      if (sw.length() == 0) return true;

      submitAnswer(sw.equalsIgnoreCase(koreanWord), true);

      return true;
    }

    return false;
  }

  private void onEraserClick(View v) {
    answerInput.setText("");

    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.showSoftInput(answerInput, 0);
  }

  @SuppressLint("NewApi")
  private void randomizeBackground() {
    try {
      // Before the swaps a falls in 190..255, b in 240..255 and c in 190..205, since the random
      // int 0..1023 is reduced mod 66 or mod 16.
      int a = 190 + ((int) (Math.random() * 1024) % 66);
      int b = 240 + ((int) (Math.random() * 1024) % 16);
      int c = 190 + ((int) (Math.random() * 1024) % 16);

      // The random swaps shuffle which channel gets the brightest range, so the light tint varies
      // in hue. The gradient runs from white at the top to this color.
      if (Math.random() > 0.5) {
        int t = a;
        a = b;
        b = t;
      }
      if (Math.random() <= 0.5) {
        int t = a;
        a = c;
        c = t;
      }
      if (Math.random() <= 0.5) {
        int t = a;
        a = b;
        b = t;
      }

      int color = Color.rgb(c, a, b);
      final int newColor = Color.WHITE;

      View testContainer = findViewById(R.id.testcontainer);
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
              newColor, color});

      gd.setCornerRadius(0f);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        testContainer.setBackground(gd);
      } else {
        testContainer.setBackgroundDrawable(gd);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * showWeb is true here, so a failed attempt to speak shows an error toast.
   */
  private void onSpeechClick(View v) {
    speak(true);
  }

  /**
   * Giving up goes through the same path as a wrong answer but with youranswer false: no error
   * sound, and the title says unanswered.
   */
  private void onGiveUpClick(View v) {
    submitAnswer(false, false);
  }

  /**
   * Positions 0 to 4 are off, sound, text, both, and answer. The timer stops while the list is
   * open, and onHintSelected restarts it.
   */
  private void onHintClick(View v) {
    ChoiceDialog choiceDialog = new ChoiceDialog(this, 0);
    choiceDialog.addItem(0, R.string.testingHintOff);
    choiceDialog.addItem(1, R.string.testingHintSound);
    choiceDialog.addItem(2, R.string.testingHintText2);
    choiceDialog.addItem(3, R.string.testingHintBoth);
    choiceDialog.addItem(4, R.string.testingHintAnswer);

    choiceDialog.setOnItemClickListener((menu, idx) -> onHintSelected(menu, idx));

    choiceDialog.show(v);
    stopTimer();
  }

  private void onHintSelected(ChoiceDialog menu, int idx) {
    // Position 4 turns on speech as well as the answer hint, and 3 turns on speech and text.
    // showWord then redraws the hint frame and speech icon.
    speechHint = (idx == 1) || (idx == 3)|| (idx == 4);
    textHint = (idx == 2) || (idx == 3);
    answerHint = (idx == 4);

    showWord();

    ImageView imageView = (ImageView) findViewById(R.id.ivHint);
    int hint3 = ((speechHint || answerHint || textHint)) ? R.drawable.lighter_on
            : R.drawable.lighter_off;
    imageView.setImageResource(hint3);

    startTimer();
  }

  /**
   * Quitting from the bookmark list drops the study data and cancels, so the caller gets
   * RESULT_CANCELED instead of RESULT_OK.
   */
  private void onQuitClick(DialogInterface dialog, int which) {
    dialog.cancel();

    VocabSession.getInstance().clearStudy();

    setResult(Activity.RESULT_CANCELED, null);
    finish();
  }

  /**
   * The timer is stopped first so the clock does not run out while deciding. With no bookmarked
   * items the screen cancels straight away; otherwise the quit dialog lists them, and cancelling
   * it restarts the timer.
   */
  private void onBackClick(View v) {
    stopTimer();

    // hidden input method screen
    try {
      InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
    } catch (Exception ex) {

    }

    if (VocabSession.getInstance().isBookmarksEmpty()) {
      VocabSession.getInstance().clearStudy();

      setResult(Activity.RESULT_CANCELED, null);
      finish();
    } else {
      if (quitDialog != null && quitDialog.isShowing())
        return;

      String message = getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);

      quitDialog = new AlertDialog.Builder(this)
              .setMessage(message)
              .setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  onQuitClick(dialog, which);
                }
              }).setOnCancelListener(dialog -> startTimer()).create();

      quitDialog.show();
    }
  }

  /**
   * Same toggle as menu case 5: stop, flip, start, so the matching timer kind is stopped and the
   * other started. The choice is saved as "m_bTimeLimit".
   */
  private void onTimerClick(View v) {
    stopTimer();
    timeLimitEnabled = !timeLimitEnabled;
    int titleId = (timeLimitEnabled) ? R.string.testingTimeLimitOn
            : R.string.testingTimeLimitOff;
    Toast.makeText(getApplication(), titleId, Toast.LENGTH_SHORT).show();
    startTimer();

    Editor edit = KoreanMemoUtils.getEditor(this);
    edit.putBoolean("m_bTimeLimit", timeLimitEnabled);
    edit.apply();
  }

  /**
   * Counts down from the time left in VocabSession. Each tick writes the remaining time back, so a
   * stop and restart continues where it was. Reaching zero marks timeUp and submits as unanswered.
   */
  private void startCountdown() {
    timer = new CountDownTimer(VocabSession.getInstance().getLastTime(), 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
        VocabSession.getInstance().setLastTime(millisUntilFinished);
        showElapsed(millisUntilFinished);
      }

      @Override
      public void onFinish() {
        timeUp = true;
        VocabSession.getInstance().setLastTime(0L);
        showElapsed(0L);

        submitAnswer(false, false);
      }
    }.start();
  }

  /**
   * Idempotent: a new countdown or ticker thread is created only when none exists, which lets
   * onResume, dialog cancels and setDelay all call it freely.
   */
  private void startTimer() {
    if (timeLimitEnabled) {
      if (timer == null) {
        startCountdown();
      }
    } else {
      if (thread == null) {
        Runnable r = new ClockTicker();
        thread = new Thread(r);
        thread.start();
      }
    }
  }

  /**
   * The reference is cleared after cancelling so the next startTimer creates a fresh one.
   */
  private void stopTimer() {
    if (timeLimitEnabled) {
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
    } else {
      if (thread != null) {
        thread.interrupt();
      }
      thread = null;
    }
  }

  /**
   * Elapsed time counts from the session start in VocabSession, not from this word's startTime, so
   * the clock keeps adding up across words.
   */
  private void updateElapsed() {
    long elapsed = System.currentTimeMillis() - VocabSession.getInstance().getStartTime();
    showElapsed(elapsed);
  }

  /**
   * Called from the ticker thread, so the view update is posted to the UI thread.
   */
  public void refreshClockOnUi() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateElapsed();
      }
    });
  }

  /**
   * Landscape lays the title and answer bars out horizontally and hides horizontal_hide; portrait
   * stacks them vertically and shows it. The answer frame is hidden in both.
   */
  private void applyOrientation(int orientation) {

    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT);

    if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
      LinearLayout ll = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
      ll.setOrientation(LinearLayout.HORIZONTAL);
      View v = findViewById(R.id.horizontal_hide);
      v.setVisibility(View.GONE);

      ll = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
      ll.setOrientation(LinearLayout.HORIZONTAL);
      ll = (LinearLayout) findViewById(R.id.tqab_top_frame);
      v = findViewById(R.id.tqab_answer_frame);
      v.setVisibility(View.GONE);
      ll.setLayoutParams(vp);
    } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {

      LinearLayout ll = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
      ll.setOrientation(LinearLayout.VERTICAL);
      View v = findViewById(R.id.horizontal_hide);
      v.setVisibility(View.VISIBLE);

      ll = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
      ll.setOrientation(LinearLayout.VERTICAL);
      ll = (LinearLayout) findViewById(R.id.tqab_top_frame);
      ll.setLayoutParams(vp);
      v = findViewById(R.id.tqab_answer_frame);
      v.setVisibility(View.GONE);
    }

    // Any existing banner is destroyed, and a new one is created only for non-premium users with a
    // network connection. Premium users get the ad area hidden instead.
    try {// 調整廣告排列
      LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

      if (adView != null) {

        if (ll != null)
          ll.removeView(adView);

        adView.removeAllViews();
        adView.destroy();
        adView = null;
      }

      if (KoreanMemoUtils.isPremium(this)) {
        if (ll != null) ll.setVisibility(View.GONE);
      } else {
        // is there internet connected?
        if (KoreanMemoUtils.isNetworkConnected(this)) {
          // Create the adView
          adView = new AdView(this);
        }
      }

      if (adView != null && ll != null) {
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        ll.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
      }
    } catch (Exception ex) {
    }

    // Redraws the clock at once after relayout: the remaining countdown time, or the elapsed time
    // when there is no limit.
    if (timeLimitEnabled) {
      showElapsed(VocabSession.getInstance().getLastTime());
    } else {
      refreshClockOnUi();
    }
  }

  /**
   * Example: a delay of 1 with read-aloud on finishes after 1200 ms, giving speech a little more
   * time. Zero or less finishes immediately with RESULT_OK.
   */
  public void finishAfterDelay(int seconds) {
    if (seconds > 0) {

      Handler handler = new Handler();
      int mspd = (readVocabEnabled) ? 1200 : 1000;

      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          finishWithOk();
        }
      }, seconds * mspd);
    } else {
      setResult(RESULT_OK, null);
      finish();
    }
  }

  private void finishWithOk() {

    try {
      setResult(RESULT_OK, null);
      finish();
    } catch (Exception e) {
    }
  }

  /**
   * Web speech is used when online and enabled, and the local TTS engine only if onInit enabled
   * Korean. QUEUE_FLUSH drops anything still queued. The error toast appears only for the
   * user-requested case (showWeb true).
   */
  public void speak(boolean showWeb) {
    if (isOnline && useWebSpeak) {
      new SpeechTask(this, 4, speechText, showWeb, null).execute();
    } else if (VocabSession.getInstance().enabled && (tts != null)) {
      tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null);
    } else if (showWeb) {
      Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT)
              .show();
    }
  }

  /**
   * Runs from a delayed post, so any exception from show, such as when the window has gone in the
   * meantime, is ignored.
   */
  private void showResultDialog() {
    try {
      resultDialogBuilder.show();
    } catch (Exception ex) {
    }
  }

  /**
   * correctAnswer says whether the typed text matched, and youranswer says whether the user typed
   * it, as opposed to giving up or running out of time.
   */
  public void submitAnswer(boolean correctAnswer, boolean youranswer) {

    // Only the first submission per word counts; loadNextWord clears the lock.
    if (answerLocked) return;
    answerLocked = true;

    stopTimer();

    // hided input method screen
    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);

    String msg = null;

    int study = VocabSession.getInstance().getStudySize();
    // The test length is the smaller of the configured count and the study size; for example, 20
    // and 12 gives 12.
    int testCount = (KoreanMemoUtils.testCount < study) ? KoreanMemoUtils.testCount
            : study;

    // Reads the word aloud after every answer when enabled, with showWeb false so a failure is
    // silent.
    if (readVocabEnabled) {
      speak(false);
    }

    int nextFlag = -1;
    String title = null;
    // check timer
    if (timeUp) {
      title = getString(R.string.test_time_up);

      // With per-word limits a time-up counts as a skip and bookmarks the word. With a total limit
      // nextFlag stays 0, so no score update is made and the test ends.
      if (timeLimitStyle == 1) { // each count down timer
        VocabSession.getInstance().skipCount++;
        msg = getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(koreanWord);

        VocabSession.getInstance().addBookmark(currentWord);
      } else {
        nextFlag = 0;
      }
    } else if (correctAnswer) {
      VocabSession.getInstance().answerCount++;// 答對數加1

      if (soundEffectEnabled) {
        soundPool.play(correctSoundId, this.volume, this.volume, 1, 0, 1f);
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(30);
      }

      title = getString(R.string.test_correct);

      //multiply by letters.
      long wordtime = System.currentTimeMillis() - startTime;
      // Longer words earn a bonus of one point per three letters, and the time is then shared
      // across ml + 1 parts. Example: 7 letters gives ml 2; 9000 ms becomes 3000 ms, which is not
      // under 3000, so the speed bonus is 2.
      int ml = koreanWord.length() / 3;
      if (ml > 0) {
        WordBook.getInstance().addScore(ml);
        VocabSession.getInstance().wrongCount += ml;

        title += "\n" + getString(R.string.spellExtra) + ml;
        wordtime = wordtime / (ml + 1);
      }

      //Fast speed match
      int scr = 0;
      // Bonus bands: under 2 s gives 4, under 3 s 3, under 4 s 2, under 5 s 1, otherwise none.
      if (wordtime < 2000) {
        scr = 4;
      } else if (wordtime < 3000) {
        scr = 3;
      } else if (wordtime < 4000) {
        scr = 2;
      } else if (wordtime < 5000) {
        scr = 1;
      } else {
        scr = 0;
      }

      if (scr != 0) {
        WordBook.getInstance().addScore(scr);
        // Bonus points also go into VocabSession.wrongCount, which the summary shows as a
        // sub-score and the history adds to the correct count.
        VocabSession.getInstance().wrongCount += scr;
        title += "\n" + getString(R.string.speedMatch) + scr;
      }

      // A correct answer before the last item skips the dialog: the score is updated, a toast
      // shows the title, and the screen finishes after correctDelay. Only the last item falls
      // through with nextFlag 1.
      if (VocabSession.getInstance().getStudyIndex() < testCount) {

        WordBook.getInstance().updateScore(currentWord, 1, resetOnWrong);

        Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();

        finishAfterDelay(correctDelay);
        return;
      } else {
        nextFlag = 1;
      }
    } else {
      // Typed wrong answers play the error sound and vibrate; give-ups do not. Either way the word
      // is bookmarked and the right spelling is shown.
      VocabSession.getInstance().skipCount++;// 不對數加1

      if (youranswer) {
        if (soundEffectEnabled) {
          soundPool.play(wrongSoundId, volume, volume, 1, 0, 1f);
          Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          vibrator.vibrate(80);
        }

        title = getString(R.string.test_incorrect);

      } else {
        title = getString(R.string.test_unanswer);
      }

      msg = getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(koreanWord);

      VocabSession.getInstance().addBookmark(currentWord);

      if (youranswer) {// 如果是答錯的，增加 你的答案
        msg = getString(R.string.test_youranswer)
                + answerInput.getText().toString() + "\n" + msg;
      }
    }

    // nextFlag is -1 for wrong or per-word time-up answers and 1 for a correct last answer. 0
    // (total time-up) skips the score update.
    if (nextFlag != 0) {
      WordBook.getInstance().updateScore(currentWord, nextFlag, resetOnWrong);
    }

    String summary = getString(R.string.match_head)
            + String.valueOf(testCount) + getString(R.string.test_title3)
            + String.valueOf(VocabSession.getInstance().answerCount) + getString(R.string.test_title4)
            + String.valueOf(VocabSession.getInstance().skipCount) + getString(R.string.test_title5)
            + String.valueOf(WordBook.getInstance().getScore());// update final statistics

    if (VocabSession.getInstance().wrongCount != 0) {
      summary += "," + getString(R.string.subscore) + VocabSession.getInstance().wrongCount;
    }

    // The counters are refreshed under the dialog so they match the summary.
    TextView textView;
    textView = (TextView) findViewById(R.id.tvQuizCount);
    textView.setText(String.valueOf(VocabSession.getInstance().getStudyIndex()) + "/" + testCount);
    textView = (TextView) findViewById(R.id.tvCorrect);
    textView.setText(String.valueOf(VocabSession.getInstance().answerCount));
    textView = (TextView) findViewById(R.id.tvAcross);
    textView.setText(String.valueOf(VocabSession.getInstance().skipCount));
    textView = (TextView) findViewById(R.id.tvScore);
    textView.setText(String.valueOf(WordBook.getInstance().getScore()));

    resultDialogBuilder = new AlertDialog.Builder(this);

    String nextStr;

    // "Next" while items remain and the total time has not run out; otherwise "Finish", where the
    // summary absorbs the message, the bookmarked items are appended and a history row is
    // recorded.
    if (VocabSession.getInstance().getStudyIndex() < testCount && (!timeUp || timeLimitStyle != 0)) {
      nextStr = "Next";
      resultDialogBuilder.setIcon(youranswer ? R.drawable.sm5 : R.drawable.crow);
    } else {

      if (msg != null) summary = msg + "\n" + summary;

      if (!VocabSession.getInstance().isBookmarksEmpty()) {

        msg = summary + "\n\n" + getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);
      } else {
        msg = summary;
      }

      nextStr = "Finish";
      //量秒錶停止
      long endTime = System.currentTimeMillis();
      long elapsed = endTime - VocabSession.getInstance().getStartTime();

      // History gets the session start, the elapsed ms cast to int, the test length, correct
      // answers plus bonus points, and skips.
      WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int) elapsed,
              testCount, VocabSession.getInstance().answerCount + VocabSession.getInstance().wrongCount, VocabSession.getInstance().skipCount);
    }

    resultDialogBuilder.setTitle(title);
    // Not cancelable, so the button, and through it onResultNextClick, is the only way on.
    resultDialogBuilder.setCancelable(false);

    if (msg != null) resultDialogBuilder.setMessage(msg);

    resultDialogBuilder.setNeutralButton(nextStr, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        onResultNextClick(dialog, which);
      }
    });

    // After a typed answer the dialog waits correctDelay or wrongDelay seconds, leaving time for
    // the sound and speech. Give-ups and time-ups show it at once.
    if (youranswer) {
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          showResultDialog();
        }
      }, (correctAnswer ? correctDelay : wrongDelay) * 1000);
    } else {
      resultDialogBuilder.show();
    }

  }

  /**
   * Pulls the next study item while the index is below the test length. The display text is made
   * plain and cut at its first comma only to reject items with no text. Running out clears the
   * study and returns false.
   */
  public boolean loadNextWord() {

    int study = VocabSession.getInstance().getStudySize();
    int testCount = (KoreanMemoUtils.testCount < study) ? KoreanMemoUtils.testCount
            : study;
    if (VocabSession.getInstance().getStudyIndex() < testCount) {
      currentWord = VocabSession.getInstance().nextStudyItem();

      if (currentWord != null) {

        String word = VocabSession.getInstance().getDisplayText(currentWord);
        word = KoreanMemoUtils.toPlainText(word);
        int idx = word.indexOf(',');
        if (idx != -1) word = word.substring(0, idx);

        if (word.length() == 0)
          return false;

        answerInput.setText("");
        answerInput.requestFocus();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (timeLimitEnabled) { // time limit

          // Only per-word limits reset the countdown; with a total limit the remaining time
          // carries over from the previous word.
          if (timeLimitStyle != 0) {
            VocabSession.getInstance().setLastTime(eachTimeLimit * 3000
                    + 1000);
          }
        }

        // Re-enables answering for this word now that it is set up.
        answerLocked = false;
        return true;
      }
    }

    VocabSession.getInstance().clearStudy();
    return false;
  }

  /**
   * Redrawn on launch and after each hint change. A missing or empty "Kr" entry cancels the
   * screen.
   */
  public void showWord() {

    if (currentWord == null) {
      return;
    }

    koreanWord = currentWord.get("Kr");

    if ((koreanWord != null) && (koreanWord.length() != 0)) {

      // Punctuation becomes spaces in the spoken text but is removed from the expected answer, so
      // the typed answer must leave it out.
      speechText = koreanWord.replaceAll("[,.~\\-…]", " ");
      koreanWord = koreanWord.replaceAll("[,.~\\-…]", "");

      String engWord = VocabSession.getInstance().getDisplayText(currentWord);

      View v = findViewById(R.id.ivWordLength);
      v.setVisibility(View.VISIBLE);
      TextView tv = (TextView) findViewById(R.id.tvWordLength);
      tv.setVisibility(View.VISIBLE);
      // The length shown is that of the stripped answer, the same string onAnswerKey compares
      // with.
      tv.setText(String.valueOf(koreanWord.length()));

      TextView tvEw = (TextView) findViewById(R.id.tvQuiz);
      tvEw.setText(toSpanned(engWord));
      tvEw.setMovementMethod(new ScrollingMovementMethod());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        tvEw.setMaxLines(15);

        // The listener removes itself and so runs once per showWord. It caps the line count so the
        // text fits 35% of defaultWidth. Example: 20 lines at 600 px with a 420 px cap gives 14
        // lines.
        tvEw.addOnLayoutChangeListener(new OnLayoutChangeListener() {

          @Override
          public void onLayoutChange(View v, int left, int top, int right,
                                     int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            try {
              TextView tw = (TextView) v;

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tw.removeOnLayoutChangeListener(this);
              }

              float maxHeight = KoreanMemoUtils.defaultWidth * 0.35f;

              int lc = tw.getLineCount();
              float th = tw.getHeight();

              if (th > maxHeight) {
                int mx = (int) (lc * maxHeight / th);
                tw.setMaxLines(mx);
              }
            } catch (Exception ex) {
            }
          }
        });
      }

      LinearLayout ll = (LinearLayout) findViewById(R.id.ThreeFrame);

      if (answerHint || textHint) {// show answer

        ll.setVisibility(View.VISIBLE);

        TextView arrowView = (TextView) findViewById(R.id.tvExplainArrow);
        tv = (TextView) findViewById(R.id.tvExplain);

        // The answer hint wins over the text hint when both flags are set.
        if (answerHint) {
          arrowView.setText(R.string.testingHintAnswer);
          tv.setText(toSpanned("<code>" + koreanWord + "</code>"));
        } else if (textHint) {
          arrowView.setText(R.string.testingHintText2);
          String kw;

          // The pattern keeps the first letter when the word has at least 2 letters and the last
          // when it has more than 3. Examples: 5 letters "abcde" gives "a___e", 3 letters "a__", 2
          // letters "a_", 1 letter "_".
          if (koreanWord.length() > 1) kw = "" + koreanWord.charAt(0);
          else kw = "_";

          for (int i = 1; i < koreanWord.length() - 1; i++) kw += ("_");

          if (koreanWord.length() > 3) kw += koreanWord.charAt(koreanWord.length() - 1);
          else if (koreanWord.length() > 1) kw += "_";

          tv.setText(kw);
        }
      } else {
        ll.setVisibility(View.GONE);
      }

      ImageView iv = (ImageView) findViewById(R.id.ivSpeech);

      // The speech icon appears only with a speech hint; tapping it speaks with the error toast
      // enabled.
      if (speechHint) {

        iv.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            onSpeechClick(v);
          }
        });
        iv.setVisibility(View.VISIBLE);
      } else {
        iv.setVisibility(View.GONE);
      }

      // The progress counters are refreshed with the same test-length rule as submitAnswer.
      int study = VocabSession.getInstance().getStudySize();
      int testCount = (KoreanMemoUtils.testCount < study) ? KoreanMemoUtils.testCount
              : study;
      tv = (TextView) findViewById(R.id.tvQuizCount);
      tv.setText(String.valueOf(VocabSession.getInstance().getStudyIndex()) + "/" + testCount);
      tv = (TextView) findViewById(R.id.tvCorrect);
      tv.setText(String.valueOf(VocabSession.getInstance().answerCount));
      tv = (TextView) findViewById(R.id.tvAcross);
      tv.setText(String.valueOf(VocabSession.getInstance().skipCount));
      tv = (TextView) findViewById(R.id.tvScore);
      tv.setText(String.valueOf(WordBook.getInstance().getScore()));
    } else {
      setResult(Activity.RESULT_CANCELED, null);
      finish();
    }
  }
}
