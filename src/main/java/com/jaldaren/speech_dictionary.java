/*
 * Plays a shared vocabulary list aloud one entry at a time, either through the platform
 * TextToSpeech engine or through SpeechTask, while showing each entry's text, score, date and star
 * level and letting the user re-score it mid-play. onCreate loads the list and saved settings from
 * SharedPreferences, wires every control and creates the engine; onInit then sets Korean, rate,
 * pitch and an utterance listener. Playback starts in speakCurrentWord: TTS mode queues repeats,
 * silences and a note voice ending in an "@index" marker utterance, while web mode chains
 * SpeechTask callbacks through onTaskCompleted and the SpeechPhase cycle. Both routes reach
 * advanceAndPlay and advanceWord, which choose the next position by play style, counter page and
 * skip rule, or end through stopSpeech. Settings and position are written back by savePreferences
 * in onStop.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.WordActionDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 文件: speech_dictionary.java
 * 角色: TTS 听力播放器
 * <p>
 * 支持原生 Android TTS 与在线发音（SpeechTask）两种发音方式。
 * <p>
 * 核心功能：
 * - 4 种播放方式：单次 / 循环全部 / 重复本页 / 乱序
 * - 单词重复次数与间隔控制
 * - 注释语音：中文 / 日文 / 英文
 * - 倒计时模式：Timer（计时总时间）vs Counter（计数词数）
 * - 播放中可直接对单词标星/标熟悉/标忘记
 * - 屏幕常亮控制
 * - 状态持久化：播放进度/设置保存到 SharedPreferences
 */
public class speech_dictionary  extends Activity
									implements OnInitListener, TextToSpeech.OnUtteranceCompletedListener,
                                                SpeechTask.SpeechCallback {
	/**
	 * Created in onCreate with this activity as its OnInitListener, stopped by stopAll, and shut
	 * down and nulled in onDestroy; every speak path checks it for null before queuing anything.
	 */
	private TextToSpeech 		tts 		= null;
    private AdView    adView      = null;


    /**
     * Value chosen from the display menu: 0 shows only the ItemName view, 1 only ItemInfo, 2 both
     * and 3 neither, as applied by refreshWordView; it is saved immediately in
     * onDispMethodSelected rather than in savePreferences.
     */
    private int						displayMethod	= 2;		// 文字显示方式;	

    /**
     * Being static, this outlives a single activity instance; cancelCountdown nulls it, and
     * onFinish checks it for null so that only a still-registered timer ends playback.
     */
    private static CountDownTimer countDownTimer = null;    // to play a page

    /**
     * Position in playback order, which in shuffled style is mapped to a list index through
     * getWord; it is mostly moved by setting progressSeekBar's progress, whose listener writes it
     * back and refreshes the view.
     */
    private int                     currentIndex	= 0; 	    // 当前播放的词目
    /**
     * Playback position where the current Counter page begins; page arithmetic measures distances
     * from it modulo the list size, and onStopClick and onRadioCounter move it to the current
     * position.
     */
    private int                     counterStart	= 0; 	    // 每页的起始编号

    /**
     * Taken from VocabSession in onCreate and never empty afterwards, since an empty or null list
     * finishes the activity before any control is wired.
     */
    private List<Map<String, String>> wordList = null;
    /**
     * One entry per playback position, set the first time refreshWordView shows that position so
     * readCount grows once per position.
     */
    private List<Boolean>           learnedFlags = null;
    private int					    readCount	= 0;        // 已阅读的词语数量

    /**
     * True whenever nothing is playing; speakCurrentWord and speakWeb clear it, stopSpeech and the
     * exit paths set it, and the completion callbacks read it so a late callback after a stop does
     * not advance.
     */
    private boolean					isIdle		= true;     // 是否在非播放和读写状态
    private SeekBar 				progressSeekBar	= null;
    private TextView				numWordsText	= null;     //"词数"

    /**
     * In advanceWord, style 0 never advances, style 2 wraps from the end back to 0 and replays a
     * finished Counter page, and style 3 reads positions through shuffledOrder.
     */
    private int						playStyle	= 1; 		//'0' == Single play, '1' == Endless (repeat all the list in turn) , '2' == repeat the page, '3' == Shuffled
    /**
     * The plus and minus buttons keep this between 250 and 4750 in 250 ms steps, while the range
     * picker allows 250 to 5000.
     */
    private int						delayMs		= 750; 		//Delay between sample sounds (in milliseconds)
    /**
     * Kept between 1 and 30 by the buttons and the range picker; in web mode it is also the
     * modulus of chinaRepeatCount, so it must not drop to 0.
     */
    private int						repeatCount	= 2; 		// Number of repeats of each word

    private boolean					countdownEnabled = false;		// Flag to enable the countdown //倒计时
    /**
     * Persisted by ordinal under "sph_eCountdownType" and read back with CountdownType.values(),
     * so the enum order must stay Timer then Counter.
     */
    private CountdownType countdownType = CountdownType.Counter; 	//'0' == Timer, '1' == Counter
    /**
     * Stored in seconds but handed to VocabSession.setLastTime in milliseconds, 180 giving 180000;
     * the buttons keep it between 60 and 5940 and the picker allows 60 to 6000.
     */
    private int						timeLimitSec	= 180;		// 3 minutes
    /**
     * Used as a divisor in every page calculation; the buttons and the picker both keep it between
     * 1 and 250.
     */
    private int						counterLimit	= 50;		// count of word to play

    /**
     * Range 0 to 100 from the seek bar; the rate handed to the engine is value / 50 with a floor
     * of 0.1, so 50 gives 1.0, 25 gives 0.5 and 0 gives 0.1.
     */
    private int						speedValue	=  50; 	    // Speech rate (speed)
    private SeekBar 				speedSeekBar	= null;
    
    /**
     * Mapped to the engine pitch the same way as speedValue: value / 50 with a floor of 0.1.
     */
    private int						pitchValue	= 50; 		// Speech pitch (pitch)
    private SeekBar 				pitchSeekBar	= null;    
    
    private SeekBar					volumeSeekBar = null;
    
    /**
     * Read once in onCreate; web speech is used only when this and webSpeak are both true.
     */
    private boolean					hasNetwork	= false; 	// Flag of Has Network connection
    /**
     * Read from KoreanMemoUtils.getLanguageIndex; the speak paths send 1 and 2 down the Chinese
     * branch, 3 to Japanese for non-ASCII notes, and every other case to US English.
     */
    private int						chineseVoiceType = 4;		// Voice of the notes: '1', '2' == Chinese, '3' == Japanese, '4' == English
    private boolean					keepScreenOn = true;		// '1' Keep the screen light on
    private boolean					skipKnows	= false;		// Flag to skip words whose learning score is 20 or more
    /**
     * Lets stopAll clear FLAG_KEEP_SCREEN_ON only when keepScreenOn actually added it.
     */
    private boolean					screenOnApplied = false;	//Flag for if "keep screen light" flag has applied
    private boolean					chinaSound	= false;		// append China sound.
    /**
     * Both latch to false when a setLanguage call fails, so later words skip the failed voice;
     * nothing in this class sets either back to true.
     */
    private boolean					chinaSoundOk = true;		// Detect China sound is ok
    private boolean					englishOk    = true;        // Detect English voice is ok
    private boolean                 webSpeak    = true;
    /**
     * When true, refreshSettingVisibility shows ScrollFrame and hides PlayerFrame; the back key
     * resets it to false before it considers leaving, and swipes are ignored while it is true.
     */
    private boolean					settingHidden = false;
    /**
     * The font seek bars map progress 0..81 to 3..84 dp; defaults come from
     * KoreanMemoUtils.defaultPadding when nothing is saved.
     */
    private int                     fontSizeN   = 40;       //Font size of name part
    private int                     fontSizeI   = 70;       //Font size of info part

    /**
     * Built lazily by the first getWord call in shuffled style and not rebuilt while the activity
     * lives, so the order stays fixed across replays.
     */
    private ArrayList<Integer>     shuffledOrder = null;
    private WordActionDialog			noteBook	= null;
    private boolean					showNumber	= true;			// 是否显示分数
    private boolean					showLastDay	= true;			// 是否显示日期
    private boolean					showStar	= true;			// 是否显示‘星标’

    /**
     * The unanswered-words dialog; kept so a second request while it is showing returns true
     * without opening another.
     */
    private android.app.AlertDialog	dialog		= null;

    /**
     * ARGB values loaded from preferences in onCreate; the two frame colours are applied only when
     * they differ from these defaults, while the text colours are applied on every
     * refreshWordView.
     */
    private int[] rowColors = {
            0xFF000000,                             //Color of name
            0xFF1C3C1C,                             //Color of info
            0xFFFFFFFF,                             //Color of name-frame
            0xE0F7F7E3                              //Color of info-frame
    };
    private AudioManager 			audioManager = null;
    /**
     * The list position whose "@" marker utterance counts as finished; onUtteranceCompleted
     * ignores markers with any other number, such as one queued before the user moved on.
     */
    private int						utteranceIndex = -1;	// Utterance Index for compare and detect utterance completed.
    private ActionMenu              settingMenu = null;
    /**
     * Created in speakCurrentWord; speakTts writes its marker id into this same map, so
     * speakCurrentWord must have run before speakTts is reached.
     */
    private HashMap<String, String> utteranceParams = null;

    /**
     * Which limit ends a run: Timer counts down timeLimitSec, Counter ends after counterLimit
     * positions from counterStart.
     */
    private enum CountdownType
    {
        Timer,
        Counter
    };

    /**
     * Web-mode cycle driven by onTaskCompleted; eEnd is used only as the modulus, so the phase
     * wraps eEnglish, eChina, eDelay and back to eEnglish.
     */
    private enum SpeechPhase {
        eEnglish,
        eChina,
        eDelay,
        eEnd
    }

    /**
     * Reset to eEnglish by speakWeb and moved forward only by onTaskCompleted.
     */
    private SpeechPhase			speechPhase;

    /**
     * Copied from advanceAndPlay's argument; advanceWord reads it together with hasNetwork to
     * choose web or TTS speech for the next word.
     */
    private boolean		pendingQuit 	= false;
    /**
     * Recorded on ACTION_DOWN so onTouchEvent can measure the swipe distance on ACTION_UP.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // The language chosen in the app is reapplied after every configuration change so it
        // overrides the system locale.
        super.onConfigurationChanged(newConfig);

        KoreanMemoUtils.applyLocale(this, newConfig);

    }
    /**
     * 首次打开播放页（speech_dictionary，TTS 听力器）
     * 加载单词列表 → 初始化 TTS 引擎 → 构建播放控制面板 → 恢复上次播放进度
     */
    @SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        KoreanMemoUtils.applyLanguage(this);

        setContentView(R.layout.speech_page);

        // Full-screen mode is applied only for non-premium users; premium users keep the status
        // bar.
        if (!KoreanMemoUtils.isPremium(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // WordBook must be initialised before the scoring handlers call setAnswer or setDirty on
        // it.
        WordBook.getInstance().init(this, null);

        wordList = VocabSession.getInstance().getCurrentList();
        // An empty or missing list ends the activity at once; everything below, including the seek
        // bar maximum of size - 1, relies on at least one entry.
        if (wordList == null || wordList.size() == 0) {
            finish();
            return;
        }
        // Arrays.asList over a fresh Boolean array holds nulls, so the list is filled with FALSE
        // before refreshWordView unboxes its entries.
        learnedFlags = new ArrayList<Boolean>(Arrays.asList(new Boolean[wordList.size()]));
        Collections.fill(learnedFlags, Boolean.FALSE);

        // onInit arrives later through the OnInitListener this activity implements and reads
        // speedValue and pitchValue at that point.
        tts = new TextToSpeech(this, this);

        hasNetwork = KoreanMemoUtils.isNetworkConnected(this);
        chineseVoiceType = KoreanMemoUtils.getLanguageIndex(this);
        SharedPreferences preferences = com.belnovio.KoreanMemoUtils.getPreferences(this);
        // When preferences are unavailable, the field defaults above stay in effect and the
        // gradient background is not applied.
        if (preferences != null) {
            try {
                View frame = findViewById(R.id.speechcontainer);
                Drawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFFFDB9D, 0xFFC6F89A});
                ((GradientDrawable) gradientDrawable).setCornerRadius(0f);
                // setBackground exists only from API 16; older releases use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    frame.setBackground(gradientDrawable);
                else
                    frame.setBackgroundDrawable(gradientDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }

            fontSizeN = preferences.getInt("speechNfont_size", (int) (KoreanMemoUtils.defaultPadding * 2.6f));
            fontSizeI = preferences.getInt("speechIfont_size", (int) (KoreanMemoUtils.defaultPadding * 1.7f));

            displayMethod = preferences.getInt("spd_disp_method", 2);

            playStyle = preferences.getInt("tts_nStyle", 1);
            delayMs = preferences.getInt("tts_nDelay", 750);
            repeatCount = preferences.getInt("tts_nRepeat", 2);

            countdownEnabled = preferences.getBoolean("sph_bEnableCountdown", false);
            countdownType = CountdownType.values()[preferences.getInt("sph_eCountdownType", 1)];
            timeLimitSec = preferences.getInt("tts_nTimeLimit", 180);
            // The remaining countdown time in VocabSession is reset to the full limit on every
            // open, so a run never resumes a partial timer from an earlier visit.
            VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
            counterLimit = preferences.getInt("tts_nCounterLimit", 50);

            speedValue = preferences.getInt("tts_nSpeed", 50);
            pitchValue = preferences.getInt("tts_nPitch", 50);

            // The saved position key ends with the list size modulo 8, so a list of 100 uses
            // "tts_nPlayCount4"; lists whose sizes share that remainder share one slot, which is
            // why an out-of-range saved value falls back to 0.
            currentIndex = preferences.getInt("tts_nPlayCount" + (wordList.size() % 8), 0);
            if (currentIndex >= wordList.size())
                currentIndex = 0;

            keepScreenOn = preferences.getBoolean("speak_keep_screenon", true);
            skipKnows = preferences.getBoolean("speak_skip_knows", false);
            chinaSound = preferences.getBoolean("web_chinese_snd", true);
            webSpeak = preferences.getBoolean("UseWebSpeak", true);
            showNumber = preferences.getBoolean("m_bDispNumber", true);
            showLastDay = preferences.getBoolean("m_bDispLastday", true);
            showStar = preferences.getBoolean("m_bDispStar", true);
            rowColors[0] = preferences.getInt("rowcolor0", 0xFF000000);
            rowColors[1] = preferences.getInt("rowcolor1", 0xFF1C3C1C);
            rowColors[2] = preferences.getInt("rowcolor2", 0xFFFFFFFF);
            rowColors[3] = preferences.getInt("rowcolor3", 0xE0F7F7E3);
        }
        // Frame colours are set only when a saved colour differs from the default, leaving the
        // layout's own background otherwise.
        if (rowColors[2] != 0xFFFFFFFF) {
            View name_frame = findViewById(R.id.NameFrame);
            if (name_frame != null)
                name_frame.setBackgroundColor(rowColors[2]);
        }
        if (rowColors[3] != 0xE0F7F7E3) {
            View info_frame = findViewById(R.id.InfoFrame);
            if (info_frame != null)
                info_frame.setBackgroundColor(rowColors[3]);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.ItemTitle);
        if (tv != null) {
            // Tapping the title acts like the back button: it stops playback and leaves unless the
            // unanswered dialog opens.
            tv.setOnClickListener(this::onTitleClick);
            tv.setText(R.string.speech_words);
        }
        ImageView imageView = (ImageView) findViewById(R.id.ivBack2Main);
        imageView.setOnClickListener(this::onBackToMainClick);

        // Menu item ids 0 to 3 are passed straight into displayMethod by onDispMethodSelected, so
        // they must match refreshWordView's cases.
        ActionMenu menu = new ActionMenu(this, LinearLayout.VERTICAL);
        menu.addItem(0, R.string.dispShowEn);
        menu.addItem(1, R.string.dispShowCh);
        menu.addItem(2, R.string.dispShowBoth);
        menu.addItem(3, R.string.dispHideBoth);
        menu.setOnItemClickListener(this::onDispMethodSelected);
        Button button = (Button) findViewById(R.id.btnSDispMethod);;
        if (button != null)
            button.setOnClickListener(menu::show);

        button = (Button) findViewById(R.id.btnHideSetting);
        if (button != null)
            button.setOnClickListener(this::onHideSettingClick);

        tv = (TextView) findViewById(R.id.tvHeard);
        if (tv != null) {
            tv.setOnClickListener(this::onHeardClick);
        }
        tv = (TextView) findViewById(R.id.tvForget);
        if (tv != null) {
            tv.setOnClickListener(this::onForgetClick);
        }
        tv = (TextView) findViewById(R.id.tvFamiliar);
        if (tv != null) {
            tv.setOnClickListener(this::onFamiliarClick);
        }

        Button btn = (Button) findViewById(R.id.btnSpeech);
        if (btn != null) {
            btn.setOnClickListener(this::onSpeakClick);
        }
        // Initialize Notebook dialog
        noteBook = new WordActionDialog(this);
        imageView = (ImageView) findViewById(R.id.ivContentBtn);
        if (imageView != null)
            imageView.setOnClickListener(this::onContentBtnClick);

        btn = (Button) findViewById(R.id.ItemNameSwitchTag);
        if (btn != null) {
            btn.setOnClickListener(this::onItemNameSwitch);
        }

        btn = (Button) findViewById(R.id.ItemInfoSwitchTag);
        if (btn != null) {
            btn.setOnClickListener(this::onItemInfoSwitch);
        }

        TextView textView = (TextView) findViewById(R.id.ItemTimeUp);
        textView.setOnTouchListener(this::onTimeUpTouch);

        // The saved style is checked before the listener is attached, so restoring it does not run
        // onStyleChecked.
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
        if (group != null) {
            if (playStyle == 0) {
                group.check(R.id.radioButton1);
            } else if (playStyle == 1) {
                group.check(R.id.radioButton2);
            } else if (playStyle == 2) {
                group.check(R.id.radioButton3);
            } else if (playStyle == 3) {
                group.check(R.id.radioButton4);
            }
            group.setOnCheckedChangeListener(this::onStyleChecked);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.ivPlay);
        iv.setOnClickListener(this::onPlayClick);

        iv = (ImageView) findViewById(R.id.ivStop);
        iv.setOnClickListener(this::onStopClick);

        iv = (ImageView) findViewById(R.id.ivPrevious);
        iv.setOnClickListener(this::onPreviousClick);

        iv = (ImageView) findViewById(R.id.ivNext);
        iv.setOnClickListener(this::onNextClick);

        iv = (ImageView) findViewById(R.id.ivBackward2start);
        iv.setOnClickListener(this::onBackwardStartClick);

        iv = (ImageView) findViewById(R.id.ivForward2end);
        iv.setOnClickListener(this::onForwardEndClick);

        numWordsText = (TextView) findViewById(R.id.tvNumWords);
        String text;
        // Shows the position one-based, so index 0 of 120 reads "1/120".
        text = String.valueOf(currentIndex + 1) + "/" + wordList.size();
        numWordsText.setText(text);

        refreshWordView();

        // onProgressChanged also fires for programmatic setProgress calls, which is how every
        // navigation handler and advanceWord move currentIndex and redraw the word.
        progressSeekBar = (SeekBar) findViewById(R.id.seekBarWords);
        progressSeekBar.incrementProgressBy(1);
        progressSeekBar.setMax(wordList.size() - 1);
        progressSeekBar.setProgress(currentIndex);
        progressSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentIndex = progress;
                String text;
                text = String.valueOf(currentIndex + 1) + "/" + wordList.size();
                numWordsText.setText(text);
                refreshWordView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The secondary progress marks where the user last released the thumb.
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        Button button_m = (Button) findViewById(R.id.btnForeachMinus);
        // The repeat count is changed by the minus and plus buttons or by a range picker opened
        // from the value button.
        button_m.setOnClickListener(this::onRepeatMinus);
        Button button_p = (Button) findViewById(R.id.btnForeachPlus);
        button_p.setOnClickListener(this::onRepeatPlus);
        Button button_v = (Button) findViewById(R.id.btnForeachValue);
        if (button_v != null) {
            button_v.setText(String.valueOf(repeatCount));
            button_v.setOnClickListener(this::onRepeatValueClick);
        }
        button_m = (Button) findViewById(R.id.btnWordDelayMinus);
        button_m.setOnClickListener(this::onDelayMinus);
        button_p = (Button) findViewById(R.id.btnWordDelayPlus);
        button_p.setOnClickListener(this::onDelayPlus);
        button_v = (Button) findViewById(R.id.btnWordDelayValue);
        if (button_v != null) {
            // The delay is shown in seconds with two decimals, so 750 ms reads "0.75".
            DecimalFormat tmpFmt = new DecimalFormat("#0.00");
            button_v.setText(tmpFmt.format(delayMs / 1000D));
            button_v.setOnClickListener(this::onDelayValueClick);
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.RGCountdownType);
        if (radioGroup != null) {
            // Any type other than Timer checks the Counter button, matching the fallback used by
            // the limit value text below.
            if (countdownType != CountdownType.Timer) {
                radioGroup.check(R.id.RBCounter);
            } else {
                radioGroup.check(R.id.RBTimer);
            }
        }
        RadioButton radioButton = (RadioButton) findViewById(R.id.RBTimer);
        radioButton.setOnClickListener(this::onRadioTimer);
        radioButton = (RadioButton) findViewById(R.id.RBCounter);
        radioButton.setOnClickListener(this::onRadioCounter);

        CheckBox box = (CheckBox) findViewById(R.id.cbSpeechTimeLimit);
        box.setChecked(countdownEnabled);
        box.setOnCheckedChangeListener(this::onCountdownToggled);

        button_m = (Button) findViewById(R.id.btnWordTimeLimitMinus);
        button_m.setOnClickListener(this::onTimeLimitMinus);
        button_p = (Button) findViewById(R.id.btnWordTimeLimitPlus);
        button_p.setOnClickListener(this::onTimeLimitPlus);

        button_v = (Button) findViewById(R.id.btnWordTimeLimitValue);
        if (button_v != null) {
            if (countdownType != CountdownType.Timer) {
                button_v.setText(String.valueOf(counterLimit));
            } else {
                // The time limit is shown as minutes and seconds, so 180 reads "03:00".
                button_v.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
            }
            button_v.setOnClickListener(this::onTimeLimitValueClick);
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarNFont);
        TextView textView_nfont = (TextView) findViewById(R.id.textNFontSize);
        text = getString(R.string.NfontsizeSetting) + " (" + fontSizeN + "dp)";
        textView_nfont.setText(text);
        seekBar.incrementProgressBy(1);
        // Progress 0..81 maps to font sizes 3..84 dp; a saved size of 40 sets progress 37.
        seekBar.setMax(78 + 3);
        seekBar.setProgress(fontSizeN - 3);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSizeN = progress + 3;
                String text = getString(R.string.NfontsizeSetting) + " (" + fontSizeN + "dp)";
                ((TextView) findViewById(R.id.textNFontSize)).setText(text);
                refreshWordView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        seekBar = (SeekBar) findViewById(R.id.seekBarIFont);
        TextView textView_ifont = (TextView) findViewById(R.id.textIFontSize);
        text = getString(R.string.IfontsizeSetting) + " (" + fontSizeI + "dp)";
        textView_ifont.setText(text);
        seekBar.incrementProgressBy(1);
        seekBar.setMax(78 + 3);
        seekBar.setProgress(fontSizeI - 3);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSizeI = progress + 3;
                String text = getString(R.string.IfontsizeSetting) + " (" + fontSizeI + "dp)";
                ((TextView) findViewById(R.id.textIFontSize)).setText(text);
                refreshWordView();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radioSpeak);
        if (radioGroup != null) {
            if (webSpeak) {
                radioGroup.check(R.id.RBByWeb);
            } else {
                radioGroup.check(R.id.RBByTTS);
            }
        }
        radioButton = (RadioButton) findViewById(R.id.RBByWeb);
        radioButton.setOnClickListener(this::onRadioWeb);
        radioButton = (RadioButton) findViewById(R.id.RBByTTS);
        radioButton.setOnClickListener(this::onRadioTts);

        // Web mode shows the note-voice checkbox and hides the TTS group; TTS mode does the
        // opposite, and the radio handlers repeat this switch.
        if (webSpeak) {
            findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
            findViewById(R.id.tts_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
            findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
        }

        box = (CheckBox) findViewById(R.id.chkKeepScreenOn);
        if (box != null) {
            box.setChecked(keepScreenOn);
            box.setOnCheckedChangeListener(this::onKeepScreenToggled);
        }
        box = (CheckBox) findViewById(R.id.chkSkipKnows);
        if (box != null) {
            box.setChecked(skipKnows);
            box.setOnCheckedChangeListener(this::onSkipKnowsToggled);
        }
        box = (CheckBox) findViewById(R.id.chkChinaSound);
        if (box != null) {
            box.setChecked(chinaSound);
            box.setOnCheckedChangeListener(this::onChinaSoundToggled);
        }

        // The ringer radios set the device ringer mode directly; onStart checks the one matching
        // the current mode.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        radioButton = (RadioButton) findViewById(R.id.radioNormal);
        radioButton.setOnClickListener(this::onRingerNormal);
        radioButton = (RadioButton) findViewById(R.id.radioSlient);
        radioButton.setOnClickListener(this::onRingerSilent);
        radioButton = (RadioButton) findViewById(R.id.radioVibrate);
        radioButton.setOnClickListener(this::onRingerVibrate);

        volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceVolume);
        // The volume bar controls the music stream, from 0 to that stream's maximum; its position
        // is set from the current volume in onStart.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setKeyProgressIncrement(1);
        volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume, so the programmatic setProgress in onStart
                // does not echo back into setStreamVolume.
                if (fromUser)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        speedSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceSpeed);
        speedSeekBar.incrementProgressBy(1);
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedValue);
        speedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                speedValue = progress;
                if (tts != null) {
                    // A progress of 60 gives 1.2 times normal rate; anything under 5 is raised to
                    // the 0.1 floor.
                    float acc = (float) (speedValue / 50.0);
                    if (acc < 0.1)
                        acc = 0.1f;
                    tts.setSpeechRate(acc);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        button = (Button) findViewById(R.id.btnVoiceSpeedDefault);
        if (button != null) {
            button.setOnClickListener(this::onSpeedDefault);
        }
        pitchSeekBar = (SeekBar) findViewById(R.id.seekBarVoicePitch);
        pitchSeekBar.incrementProgressBy(1);
        pitchSeekBar.setMax(100);
        pitchSeekBar.setProgress(pitchValue);
        pitchSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                pitchValue = progress;
                if (tts != null) {
                    float acc = (float) (pitchValue / 50.0);
                    if (acc < 0.1)
                        acc = 0.1f;
                    tts.setPitch(acc);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        button = (Button) findViewById(R.id.btnVoicePitchDefault);
        if (button != null) {
            button.setOnClickListener(this::onPitchDefault);
        }
        // A short tap opens the star level picker, while a long press toggles the star between 0
        // and 3.
        ImageView imageView2 = (ImageView) findViewById(R.id.tvStar);
        if (imageView2 != null) {
            imageView2.setOnClickListener(this::onStarClick);
            imageView2.setOnLongClickListener(this::onStarLongClick);
        }
        // Check whether the ad banner should be initialized
        try {
            // Premium users get the banner layout hidden and no AdView; any failure while building
            // the banner is printed and the screen continues without it.
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (KoreanMemoUtils.isPremium(this))
                layout.setVisibility(View.GONE);
            else
                adView = new AdView(this);

            if (adView != null && layout != null) {
                // Initializing layout
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);

                layout.addView(adView);
                // Initializing request
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                // Actually load an advertisement
                adView.loadAd(adBuilder.build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 页面销毁时释放 TTS 引擎资源
     */
    @Override
	public void onDestroy(){
		// The countdown is cancelled first so no tick or finish callback touches views of a
		// destroyed activity.
		cancelCountdown();
		if (adView != null){
			adView.destroy();
			adView = null;
		}
		
		// Marking idle before stopping the players makes any completion callback still in flight
		// fall through to stopSpeech instead of advancing.
		isIdle = true;
		SpeechTask.stopPlayer();
		if (tts != null) {
        	tts.stop();
        	tts.shutdown();
            tts = null;
        }
		super.onDestroy();
	}

    /**
     * TTS 引擎初始化回调
     * - 设置韩语朗读语言
     * - 设置语速/音调
     */
    @SuppressLint("NewApi")
	@Override
	public void onInit(int status) {
        // setLanguage returns a negative code when Korean is missing or unsupported; the result
        // becomes VocabSession's enabled flag, which speakCurrentWord, onSpeakClick and the radio
        // handlers check before using the engine.
        if (status == TextToSpeech.SUCCESS) {
        	if (tts != null) {
        		try {
        			int ret = tts.setLanguage(Locale.KOREAN);
                    VocabSession.getInstance().enabled = (ret >= 0);
                	
                    float acc = (float) (speedValue / 50.0);
                    if (acc < 0.1)
                        acc = 0.1f;

                    // setSpeechRate and setPitch return -1 on failure, which is only reported with
                    // a toast; playback still proceeds.
                    if (-1 == tts.setSpeechRate(acc)) {
                        Toast.makeText(this, "Unsupport speech rate.", Toast.LENGTH_SHORT).show();
                    }
                    acc = (float) (pitchValue / 50.0);
                    if (acc < 0.1)
                        acc = 0.1f;
                    if (-1 == tts.setPitch(acc)) {
                        Toast.makeText(this, "Unsupport pitch adjustment.", Toast.LENGTH_SHORT).show();
                    }
                	// From API 15 completion arrives through onDone; unlike onUtteranceCompleted,
                	// it checks only the "@" prefix and not the position number.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
							@Override
							public void onDone(String utteranceId) {
								if(utteranceId.charAt(0) == '@')
                                    advanceAndPlay(false);
							}
	
							@Override
							public void onError(String utteranceId) {
							}
	
							@Override
							public void onStart(String utteranceId) {
							}
            			
                		});
                	}
	    		} catch (Exception e) {
	        		Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
	    		}
        	}
        	else{
        		Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
        	}
        } else {
        	Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
        }
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first closes the state toggled by settingHidden; otherwise it stops playback and
    	// finishes only when showUnansweredDialog had nothing to show, leaving the quit choice to
    	// that dialog.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {	        
        	if (settingHidden){
        		settingHidden = false;
                refreshSettingVisibility();       
        	}
        	else{
        		isIdle = true;
        	    stopAll();
        	    if (!showUnansweredDialog(true))
        	    	this.finish();
        	}
        	return true;
		}  
    	return super.onKeyDown(keyCode, event);
	}
    
    // The MENU key opens the setting menu
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	// The MENU key opens the same settings menu as the settings button, anchored to it.
    	if(keyCode == KeyEvent.KEYCODE_MENU){
        	return showSettingMenu(findViewById(R.id.btnHideSetting));
    	}
    	return super.onKeyUp(keyCode, event); 
    }


    /**
     * 页面暂停（被盖上）
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause(){
        // The banner is paused with the activity and resumed in onResume.
        if (adView != null)
            adView.pause();
    	super.onPause();
    }

    /**
     * 页面恢复时重新显示广告（如果有），刷新字体设置
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume(){
        super.onResume();
        if (adView != null)
            adView.resume();

        // The typeface is reapplied on every resume, including the return from SettingActivity
        // opened by the settings menu.
        KoreanMemoUtils.applyTypeface(this, false, (TextView) findViewById(R.id.ItemName), (TextView) findViewById(R.id.ItemInfo));

    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
        // audioManager is still null only when onCreate finished early on an empty list, so the
        // view updates below are skipped.
        if (audioManager == null)
        	return;
        
    	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// The radio group and the volume bar are refreshed on each start so changes made outside
    	// the app are reflected.
    	showRingerMode();
        if(volumeSeekBar != null)
        	volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

    /** Checks the sound-mode radio button that matches the device's ringer mode. */
    private void showRingerMode() {
    	RadioGroup group;
    	group = (RadioGroup) findViewById(R.id.radioSoundMode);
        if(group != null) {
            // Ringer modes other than the three handled leave the group's check unchanged.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    group.check(R.id.radioSlient);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    group.check(R.id.radioVibrate);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    group.check(R.id.radioNormal);
                    break;
            }
        }
    }

    @Override
    public void onStop(){
    	// Settings and the position are saved on every stop, so a later open resumes here.
    	savePreferences();
    	super.onStop();
    }
    
    // Swipe gestures: horizontal moves to next/previous word, downward starts playing
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        float x,y;

        // Horizontal movement over 100 px wins over vertical: a rightward swipe from x 50 to x 200
        // clicks Next, a leftward one clicks Previous, and a downward swipe over 100 px clicks
        // Play.
        switch(event.getAction()){  
        case MotionEvent.ACTION_DOWN:
        	touchDownX = event.getX();
            touchDownY = event.getY();
           break;  
        case MotionEvent.ACTION_UP:  
        	if(settingHidden)
        		break;
        	x = event.getX();
        	y = event.getY();
        	if(Math.abs(x - touchDownX) > 100){
        		if(touchDownX < x){ //right touch move, show next word
            		ImageView iv = (ImageView) findViewById(R.id.ivNext);
            		if(iv != null) {
                        // callOnClick exists only from API 15; both calls return true only when a
                        // click listener ran, and only then is the event consumed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            if(iv.callOnClick())
                                return true;
                        } else{
                            if(iv.performClick())
                                return true;
                        }
            		}
        		}else if(touchDownX > x){ //left touch move, show previous word
            		ImageView iv = (ImageView) findViewById(R.id.ivPrevious);
            		if(iv != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            if(iv.callOnClick())
                                return true;
                        } else{
                            if(iv.performClick())
                                return true;
                        }
            		}
        		}
        	}else if(Math.abs(y - touchDownY) > 100){
        		if(touchDownY < y){ //downward touch move, start playing
            		ImageView iv = (ImageView) findViewById(R.id.ivPlay);
            		if(iv != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            if(iv.callOnClick())
                                return true;
                        } else{
                            if(iv.performClick())
                                return true;
                        }
            		}
        		}
        	}        	
        	break;
        }  
        
        return super.onTouchEvent(event);
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
    	// Marker ids look like "@12"; the number after "@" must equal utteranceIndex before
    	// playback advances, and ids beginning with "S" are ignored.
    	if(utteranceId.charAt(0) == '@') {
    		int i = Integer.valueOf(utteranceId.substring(1));
    	    if(i == utteranceIndex)
    	    	advanceAndPlay(false);
    	}
    }

    @Override
    public void onTaskCompleted() {
        // Each SpeechTask completion moves the web cycle on. With repeatCount 2 and note voice on,
        // the first completion leaves chinaRepeatCount at 1 and repeats the word; the second wraps
        // it to 0, moves to eChina and speaks the note; the next reaches eDelay, sleeps delayMs,
        // wraps to eEnglish and advances to the next word.
        if (webSpeak && !isIdle) {
            boolean delay = false;
            if (speechPhase == SpeechPhase.eEnglish) {
                chinaRepeatCount = (chinaRepeatCount + 1) % repeatCount;
                delay = (chinaRepeatCount == 0);
            } else {
                delay = true;
            }
            if (delay) {
                // eEnd's ordinal 3 is the modulus, so eDelay (2) wraps to eEnglish (0); with note
                // voice off, eChina is stepped over straight to eDelay.
                speechPhase = SpeechPhase.values()[(speechPhase.ordinal() + 1) % SpeechPhase.eEnd.ordinal()];
                if (speechPhase == SpeechPhase.eChina && !chinaSound)
                    speechPhase = SpeechPhase.values()[(speechPhase.ordinal() + 1) % SpeechPhase.eEnd.ordinal()];
                if (speechPhase == SpeechPhase.eDelay) {
                    // Single-play style stops here, after the word and its note, instead of
                    // sleeping and advancing.
                    if (playStyle == 0) {
                        stopSpeech();
                        return;
                    }

                    // SystemClock.sleep blocks whichever thread delivered this callback for the
                    // whole delay.
                    SystemClock.sleep(delayMs);
                    speechPhase = SpeechPhase.values()[(speechPhase.ordinal() + 1) % SpeechPhase.eEnd.ordinal()];
                }
                if (speechPhase == SpeechPhase.eEnglish) {
                    advanceAndPlay(true);
                    return;
                }
            }
            // The next utterance starts 500 ms later and only if nothing set isIdle in between, so
            // a stop during the gap ends the chain.
            new android.os.Handler().postDelayed(() -> { if (!isIdle) speakWebWord(); }, 500);
        } else {
            // A completion that arrives when idle or after switching to TTS mode just finalises
            // the stop.
            stopSpeech();
        }
    }

    // Repeat counter of the web speech
    private int chinaRepeatCount = 0;

    /**
     * Speaks one step of the web cycle for currentIndex, using speechPhase to pick the word or its
     * note and chinaRepeatCount to count word repeats; its completion comes back through
     * onTaskCompleted.
     */
    private void speakWebWord() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call ends playback instead of speaking over it.
        if(null != telephonyManager && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            stopSpeech();
            return;
        }

        HashMap<String, String> map = getWord(currentIndex);
        if (map != null) {
            String strLang = null;
            // Language id 4 is the one used for the word itself here and in speakWeb and
            // onSpeakClick.
            int langId = 4;

            if (speechPhase == SpeechPhase.eEnglish) {
                strLang = KoreanMemoUtils.stripTags(map.get("Kr"));
            } else if (speechPhase == SpeechPhase.eChina) {
                String notes = VocabSession.getInstance().getDisplayText(map);
                // For voice types 1 and 2 the note is cut to 4 units by truncateText and stripped
                // of Latin letters, braces, parentheses, dots and slashes, and the id is 3 for
                // type 1 and 2 for type 2.
                if (chineseVoiceType == 1 || chineseVoiceType == 2) { // Chinese voice
                    String shortNotes = KoreanMemoUtils.truncateText(notes, 4);
                    strLang = shortNotes != null ? shortNotes.replaceAll("[a-zA-Z{}()./]", "").trim() : shortNotes;
                    langId = (chineseVoiceType == 1) ? 3 : 2;
                } else {
                    // Other voice types take up to 10 units of the note, with id 5 for type 3 and
                    // 0 otherwise.
                    strLang = KoreanMemoUtils.truncateText(notes, 10);
                    langId = (chineseVoiceType == 3) ? 5 : 0;

                    int dotPos = strLang.indexOf('.');
                    // A prefix ending in a dot within the first five characters is dropped when
                    // the dot comes before index 3 or the text starts with a, c, e, i, n, p or v;
                    // "adj. big" becomes " big", while a remainder of one character or less is
                    // kept as it was.
                    if (dotPos != -1 && dotPos < 5) {
                        char firstChar = strLang.charAt(0);
                        firstChar = Character.toLowerCase(firstChar);
                        if(dotPos < 3 || firstChar == 'a' || firstChar == 'c' || firstChar == 'e' ||
                                firstChar == 'i' || firstChar == 'n' || firstChar == 'p' || firstChar == 'v') { // strip part-of-speech prefix
                            String rest = strLang.substring(dotPos + 1);
                            if (rest.length() > 1)
                                strLang = rest;
                        }
                    }
                }
            }

            // Commas, dots, tildes, hyphens and ellipses become spaces before the text is sent.
            if (strLang != null)
                strLang = strLang.replaceAll("[,.~\\-…]", " ").trim();

            // Nothing left to speak counts as a completed step, so the cycle moves on without a
            // network request.
            if (strLang == null || strLang.length() == 0) {
                onTaskCompleted();
            } else {
                SpeechTask speechTask = new SpeechTask(this, langId, strLang, true, this);
                speechTask.execute();
            }
        }
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON only when the user enabled it, and records that so stopAll removes
     * only a flag it added.
     */
    void keepScreenOn(){
        if (keepScreenOn){
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenOnApplied = true;
        }
    }

    /**
     * Stops both speech paths and the countdown and releases the screen lock; it leaves isIdle
     * alone, so each caller sets that itself.
     */
    void stopAll(){
        if (tts != null) {
            tts.stop();
        }
        SpeechTask.stopPlayer();
        cancelCountdown();
        if (screenOnApplied){
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        screenOnApplied = false;
    }

    /**
     * Shows the "So" value and, on a second line, the "Da" value, each only when enabled; the
     * colour comes from the parsed "So" number, with -5 or lower red, -4 to -1 magenta and
     * anything else, including unparsable or hidden values, blue.
     */
    public void updateScoreView(HashMap<String, String> oneWord) {
        TextView tv = (TextView)findViewById(R.id.tvScore);
        if (tv != null) {
            int score = 0;
            String scoreStr = "";
            if (showNumber && oneWord.containsKey("So")) {
                try {
                    scoreStr = oneWord.get("So");
                    score = Integer.valueOf(scoreStr);
                } catch (Exception e) {
                }
            }
            if (showLastDay && oneWord.containsKey("Da")) {
                scoreStr = scoreStr + "\n" + oneWord.get("Da");
            }
            tv.setText(scoreStr);
            if (score <= -5)
                tv.setTextColor(Color.RED);
            else if (score < 0)
                tv.setTextColor(0xFFFF00FF);
            else
                tv.setTextColor(Color.BLUE);
        }
    }

    /**
     * Queues the next word during continuous TTS playback, called from advanceWord; unlike
     * speakCurrentWord it only appends with QUEUE_ADD and does not touch isIdle or the countdown.
     */
    public void speakTts(int index) {
        HashMap<String, String> oneWord = getWord(index);
        if (oneWord == null || tts == null)
            return;

        String strLang = oneWord.get("Kr");

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(null != telephonyManager && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            strLang = null;
        }
        // This queue is TTS only. In web mode with a network, or with no word text or a ringing
        // call, playback stops instead.
        if ((hasNetwork && webSpeak) || strLang == null) {
            stopSpeech();
            return;
        }

        strLang = KoreanMemoUtils.stripTags(strLang.replaceAll("[,.~\\-…]", " "));

        // Plain ASCII text is spoken with the English voice
        boolean englishSet = false;
        // getBytes uses the platform default charset, UTF-8 on Android, so the byte and char
        // counts match only when every character is ASCII.
        boolean isAscii = (strLang.getBytes().length == strLang.length());
        if (isAscii && englishOk) {
            englishSet = (tts.setLanguage(Locale.US) >= 0);
            if (!englishSet)
                englishOk = false;
        }

        // Every repeat is followed by the delay silence, so a repeat count of 2 queues word,
        // delay, word, delay.
        for(int i = 0; i < repeatCount; ++i) {
            tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
            tts.playSilence(delayMs, TextToSpeech.QUEUE_ADD, null);
        }
        // Korean is restored after the English voice so the note and later words start from the
        // default language.
        if (englishSet)
            tts.setLanguage(Locale.KOREAN);

        // The note voice follows the word: Chinese for non-ASCII notes with voice type 1 or 2,
        // Japanese for non-ASCII notes with type 3, otherwise US English, each after a 750 ms gap;
        // a failed language switch latches chinaSoundOk or englishOk off.
        if (chinaSound && chinaSoundOk) { // voice of the notes
            String notes = VocabSession.getInstance().getDisplayText(oneWord);
            isAscii = (notes.getBytes().length == notes.length());
            if (!isAscii && (chineseVoiceType == 1 || chineseVoiceType == 2)) { // Chinese
                if (tts.setLanguage(Locale.CHINA) >= 0) {
                    String shortNotes = KoreanMemoUtils.truncateText(notes, 4);
                    if (shortNotes != null) {
                        strLang = shortNotes.replaceAll("[a-zA-Z{}()./]", "").trim();
                        if (strLang.length() > 0) {
                            tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                            tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                } else {
                    chinaSoundOk = false;
                }
            } else { // Japanese, English
                strLang = KoreanMemoUtils.truncateText(notes, 10);
                int dotPos = strLang.indexOf('.');
                if (dotPos != -1 && dotPos < 5) {
                    char firstChar = strLang.charAt(0);
                    firstChar = Character.toLowerCase(firstChar);
                    if(dotPos < 3 || firstChar == 'a' || firstChar == 'c' || firstChar == 'e' ||
                            firstChar == 'i' || firstChar == 'n' || firstChar == 'p' || firstChar == 'v') { // strip part-of-speech prefix
                        String rest = strLang.substring(dotPos + 1);
                        if (rest.length() > 1)
                            strLang = rest;
                    }
                }
                if (!isAscii && chineseVoiceType == 3) {
                    if (tts.setLanguage(Locale.JAPAN) >= 0) {
                        tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        chinaSoundOk = false;
                    }
                } else {
                    if (tts.setLanguage(Locale.US) >= 0) {
                        tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        // A failed English switch disables the note voice only for voice type 4,
                        // but always marks English unusable so ASCII words keep the Korean voice
                        // from then on.
                        if (chineseVoiceType == 4) {
                            chinaSoundOk = false;
                        }
                        englishOk = false;
                    }
                }
            }
            tts.setLanguage(Locale.KOREAN);
        }

        // By now advanceWord's setProgress has already moved currentIndex to index, so the marker
        // id names the word just queued; the 100 ms marker silence ends the queue, and its
        // completion triggers the following advance.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@"+String.valueOf(currentIndex));
        utteranceIndex = currentIndex;
        tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
    }

    /**
     * Starts playback at currentIndex: web mode hands off to speakWeb, and TTS mode clears the
     * engine queue and queues repeats, delays, the note voice and the "@" marker utterance.
     */
    public void speakCurrentWord() {
        if(hasNetwork && webSpeak) {
            speakWeb();
        } else if(!VocabSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else if (tts != null) {
            HashMap<String, String> oneWord = getWord(currentIndex);
            if (oneWord == null)
                return;

            String strLang = oneWord.get("Kr");

            if (strLang == null) {
                stopSpeech();
                return;
            }

            strLang = strLang.replaceAll("[,.~\\-…]", " ");
            strLang = KoreanMemoUtils.stripTags(strLang);

            // Continuous styles resume the Timer countdown and hold the screen on; single play
            // cancels any timer and just refreshes the counter label.
            if (playStyle != 0) { //non-stop page
                if(countdownEnabled && countdownType == CountdownType.Timer)
                    resumeCountdown();
                keepScreenOn();
            } else { //stops tts after one word
                cancelCountdown();
                refreshCounterText();
            }
            utteranceParams = new HashMap<String, String>();
            utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "S"+String.valueOf(currentIndex));

            isIdle = false;
            // The QUEUE_FLUSH silence discards anything still queued from before; its "S" id is
            // ignored by both completion handlers.
            tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, utteranceParams);

            // Plain ASCII text is spoken with the English voice
            boolean englishSet = false;
            boolean isAscii = (strLang.getBytes().length == strLang.length());
            if (isAscii && englishOk) {
                englishSet = (tts.setLanguage(Locale.US) >= 0);
                if (!englishSet)
                    englishOk = false;
            }

            // In single play the last repeat has no trailing delay, so repeatCount 2 queues word,
            // delay, word; continuous styles add the delay after every repeat.
            for(int i = repeatCount; i > 0; --i) {
                tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                if (playStyle != 0 || i != 1)
                    tts.playSilence(delayMs, TextToSpeech.QUEUE_ADD, null);
            }
            if (englishSet)
                tts.setLanguage(Locale.KOREAN);

            // The note voice uses the same language choice and failure latching as in speakTts.
            if (chinaSound && chinaSoundOk) { // voice of the notes
                String notes = VocabSession.getInstance().getDisplayText(oneWord);
                isAscii = (notes.getBytes().length == notes.length());

                if (!isAscii && (chineseVoiceType == 1 || chineseVoiceType == 2)) { // Chinese
                    if (tts.setLanguage(Locale.CHINA) >= 0) {
                        String shortNotes = KoreanMemoUtils.truncateText(notes, 4);
                        if (shortNotes != null) {
                            strLang = shortNotes.replaceAll("[a-zA-Z{}()./]", "").trim();
                            if (strLang.length() > 0) {
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                            }
                        }
                    } else {
                        chinaSoundOk = false;
                    }
                } else { // Japanese, English
                    strLang = KoreanMemoUtils.truncateText(notes, 10);
                    int dotPos = strLang.indexOf('.');
                    if (dotPos != -1 && dotPos < 5) {
                        char firstChar = strLang.charAt(0);
                        firstChar = Character.toLowerCase(firstChar);
                        if(dotPos < 3 || firstChar == 'a' || firstChar == 'c' || firstChar == 'e' ||
                                firstChar == 'i' || firstChar == 'n' || firstChar == 'p' || firstChar == 'v') { // strip part-of-speech prefix
                            String rest = strLang.substring(dotPos + 1);
                            if (rest.length() > 1)
                                strLang = rest;
                        }
                    }
                    if (!isAscii && chineseVoiceType == 3) {
                        if (tts.setLanguage(Locale.JAPAN) >= 0) {
                            tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                            tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                        } else {
                            chinaSoundOk = false;
                        }
                    } else {
                        if (tts.setLanguage(Locale.US) >= 0) {
                            tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                            tts.speak(strLang, TextToSpeech.QUEUE_ADD, null);
                        } else {
                            if (chineseVoiceType == 4) {
                                chinaSoundOk = false;
                            }
                            englishOk = false;
                        }
                    }
                }
                tts.setLanguage(Locale.KOREAN);
            }

            // The marker's id carries currentIndex, and utteranceIndex is set to match so
            // onUtteranceCompleted accepts only this marker.
            utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@"+String.valueOf(currentIndex));
            utteranceIndex = currentIndex;
            tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
        }
    }

    /**
     * Starts web playback on currentIndex: the word is cleaned, the countdown and screen flag
     * handled as in TTS mode, the first SpeechTask launched, and the phase cycle reset for
     * onTaskCompleted.
     */
    public void speakWeb() {
        HashMap<String, String> oneWord = getWord(currentIndex);
        if (oneWord == null)
            return;

        String strLang = oneWord.get("Kr");
        if (strLang == null) {
            stopSpeech();
            return;
        }

        strLang = KoreanMemoUtils.stripTags(strLang.replaceAll("[,.~\\-…]", " "));

        if (playStyle != 0) { //non-stop page
            if(countdownEnabled && countdownType == CountdownType.Timer)
                resumeCountdown();
            keepScreenOn();
        } else { //stops after one word
            cancelCountdown();
            refreshCounterText();
        }

        isIdle = false;
        SpeechTask speechTask = new SpeechTask(this, 4, strLang, true, this);
        speechTask.execute();
        speechPhase = SpeechPhase.eEnglish;
        chinaRepeatCount = 0;
    }
    
    /**
     * Receives a finished word from either speech path; idle or single-play ends playback,
     * anything else advances on the UI thread because completion callbacks can arrive on another
     * thread.
     */
    private void advanceAndPlay(boolean webSpeaked) {
        if (isIdle || playStyle == 0) {
            stopSpeech();
        } else {
            pendingQuit = webSpeaked;
            // UI must be touched in a UI-thread
            runOnUiThread(() -> advanceWord());
        }
    }

    /**
     * Steps forward from currentIndex to the next position to play, wrapping, replaying a page,
     * skipping high-scored words or stopping as the settings require; when skipKnows is off the
     * loop always returns or stops on its first pass.
     */
    private void advanceWord() {
        int nextIndex = currentIndex;

        while (true) {
            // Reaching the end wraps to 0 only in repeat-page style; every other style stops.
            if (++nextIndex == wordList.size()) {
                if (playStyle == 2)
                    nextIndex = 0;
                else {
                    stopSpeech();
                    return;
                }
            }

            // check whether the page of words has been read
            if (countdownType == CountdownType.Counter) {
                // Page end is detected from the distance to counterStart: with 100 words,
                // counterStart 10 and counterLimit 20, moving to 30 gives 20, a multiple of 20, so
                // the page is done.
                int count = nextIndex - counterStart;
                if (count < 0)
                    count += wordList.size();
                if (count % counterLimit == 0) {
                    // With the countdown enabled a finished page stops playback and offers the
                    // unanswered list; otherwise repeat-page style jumps back counterLimit
                    // positions, wrapping below 0, to replay the same page.
                    if (countdownEnabled) {
                        stopSpeech();
                        showUnansweredDialog(false);
                        return;
                    } else if (playStyle == 2) {
                        nextIndex -= counterLimit;
                        if (nextIndex < 0)
                            nextIndex += wordList.size();
                    }
                }
            }

            boolean shouldSkip = false;
            if (skipKnows) {
                // Coming all the way round to the starting word means every other word qualifies
                // for skipping, so the loop breaks out and stops.
                if (nextIndex == currentIndex) //prevent infinite loop;  if all word are in mastered status, the loop will run for ever
                    break;
                if (countdownEnabled && countdownType == CountdownType.Counter && playStyle != 3) {
                    int startA = currentIndex - counterStart;
                    if (startA < 0)
                        startA += wordList.size();
                    int startB = nextIndex - counterStart;
                    if (startB < 0)
                        startB += wordList.size();
                    // With a Counter countdown in a non-shuffled style, skipping never crosses
                    // into the next page: from 29 to 30 with counterStart 10 and limit 20, 19/20
                    // and 20/20 differ, so playback stops.
                    if (startA / counterLimit != startB / counterLimit) {
                        break;
                    }
                }

                HashMap<String, String> word = getWord(nextIndex);
                if (word != null) {
                    int score = 0;
                    if (word.containsKey("So")) {
                        try {
                            score = Integer.valueOf(word.get("So"));
                        } catch (Exception e) {
                        }
                    }
                    // A parsed "So" of 20 or more is skipped; a missing or unparsable value counts
                    // as 0 and is played.
                    shouldSkip = (score >= 20);
                }
            }
            if (!shouldSkip) {
                if (countdownType == CountdownType.Counter)
                    refreshCounterText();
                // Setting the progress moves currentIndex to nextIndex and redraws the word
                // through the seek bar listener before speech starts.
                progressSeekBar.setProgress(nextIndex);
                // Web speech continues only when a network was found and the previous word came
                // from the web path; otherwise the word is queued through TTS.
                if (hasNetwork && pendingQuit)
                    speakWebWord();
                else
                    speakTts(nextIndex);
                return;
            }
        }
        stopSpeech();
        showUnansweredDialog(false);
    }

    /**
     * Common stop used by every path; the play button is restored on the UI thread because this is
     * also called from speech callbacks.
     */
    private void stopSpeech() {
        isIdle = true;
        stopAll();
        runOnUiThread(() -> showPlayButton());
    }

    /**
     * Restores the play icon and the speak button that onPlayClick replaced or hid.
     */
    private void showPlayButton() {
        ImageView iv = (ImageView) findViewById(R.id.ivPlay);
        if (iv != null) {
            iv.setBackgroundResource(R.drawable.tts_play);
        }
        Button button = (Button) findViewById(R.id.btnSpeech);
        if (button != null)
            button.setVisibility(View.VISIBLE);
    }

    /**
     * Html.fromHtml with a mode flag exists only from API 24; older releases use the one-argument
     * form.
     */
    private Spanned toSpanned(String html){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(html);
        }
    }

    /**
     * Countdown ticks are forwarded to the UI thread before the label is touched.
     */
    private void showTimeUp(long ms) {
        // UI uses must be in a UI-thread
        runOnUiThread(() -> updateTimeUpText(ms));
    }

    private void updateTimeUpText(long ms) {

        try {
            // Milliseconds become minutes and seconds, so 125000 ms shows "02:05", followed by the
            // read and forget counts in HTML.
            int seconds = (int)(ms / 1000);
            int min = seconds / 60;
            int sec = seconds % 60;
            String text = getString(R.string.timelimit_time) + String.format(Locale.getDefault(), " %02d:%02d", min, sec) + buildCountText();
            final TextView tv = (TextView) this.findViewById(R.id.ItemTimeUp);
            if (tv != null) {
                tv.setText(toSpanned(text));
            }
        } catch (Exception e) {
        }
    }

    private void refreshCounterText() {
        String text = null;
        if (countdownType == CountdownType.Counter) {
            // The position within the page is taken modulo the list size and shown one-based: with
            // 100 words, counterStart 90, currentIndex 5 and limit 20, 105 - 90 = 15 shows
            // "16/20".
            int count = currentIndex >= counterStart? currentIndex : currentIndex + wordList.size();
            count -= counterStart;
            text = getString(R.string.timelimit_count) + ":" + String.valueOf(count % counterLimit + 1) + "/" + counterLimit + buildCountText();
        } else {
            // A running Timer countdown in a continuous style shows the remaining time stored in
            // VocabSession instead of counts.
            if (countdownEnabled && countdownType == CountdownType.Timer && playStyle != 0) {
                long millis = VocabSession.getInstance().getLastTime();
                showTimeUp(millis);
                return;
            }
            // While a timer exists its ticks own the label, so only the counts are written when
            // none is running.
            if (countDownTimer == null) {
                text = buildCountText();
            }
        }
        if (text != null)
            ((TextView)findViewById(R.id.ItemTimeUp)).setText(toSpanned(text));
    }

    /**
     * Builds the HTML suffix with the read count and the number of forgotten words; it is empty
     * when both are zero.
     */
    private String buildCountText() {
        String text = "";
        if (readCount > 0) {
            text = " " + getString(R.string.name_read) + ":" + readCount;
        }
        if (forgotList != null && forgotList.size() > 0) {
            text += " <font color=\"#7E69E9\"><b>" + getString(R.string.name_forget) + "</b></font>:" + forgotList.size();
        }

        return text;
    }

    private void startCountdown() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception ex) {
            }
        }
        // The timer runs from the remaining time stored in VocabSession with one-second ticks, and
        // each tick writes the time left back, so a cancelled run can be restarted from where it
        // stopped.
        countDownTimer = new CountDownTimer(VocabSession.getInstance().getLastTime(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                VocabSession.getInstance().setLastTime(millisUntilFinished);
                showTimeUp(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                showTimeUp(0);
                // Only a timer that was not cancelled in the meantime stops playback, offers the
                // unanswered list and resets the remaining time to the full limit.
                if (countDownTimer != null) {
                    countDownTimer = null;
                    stopSpeech();
                    showUnansweredDialog(false);
                    VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
                }
            }
        }.start();
    }

    /**
     * Without a timer a new one starts from the stored remaining time; an existing one is
     * restarted with CountDownTimer.start(), which counts again from the duration it was created
     * with.
     */
    private void resumeCountdown() {
        if (countDownTimer == null)
            startCountdown();
        else
            countDownTimer.start();
    }

    /**
     * Cancelling leaves the remaining time in VocabSession as the last tick stored it.
     */
    private void cancelCountdown() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;
    }

    /**
     * Words marked forgotten during this visit, at most one per "Kr" text; the forget count and
     * the unanswered dialog are built from it.
     */
    ArrayList<HashMap<String, String>> forgotList = null;

    /**
     * Adds the word unless an entry with the same "Kr" text is already present; any exception,
     * such as from a missing "Kr", is swallowed and the word is not added.
     */
    private void addForgot(HashMap<String, String> word) {
        try {
            if (forgotList == null) {
                forgotList = new ArrayList<HashMap<String, String>>();
            }
            String kr = word.get("Kr");
            for (HashMap<String, String> oneWord : forgotList) {
                if (kr.equals(oneWord.get("Kr")))
                    return;
            }
            forgotList.add(word);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the first entry whose "Kr" text matches; nothing happens when the list does not
     * exist yet.
     */
    private void removeForgot(HashMap<String, String> word) {
        try {
            if (forgotList != null) {
                String kr = word.get("Kr");
                HashMap<String, String> fitem = null;
                for (HashMap<String, String> oneWord : forgotList) {
                    if (kr.equals(oneWord.get("Kr"))) {
                        fitem = oneWord;
                        break;
                    }
                }
                if (fitem != null)
                    forgotList.remove(fitem);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the dialog is already showing or has just been shown, and false when there
     * is nothing to list, which lets the back, title and home handlers finish directly on false.
     */
    private boolean showUnansweredDialog(boolean quitFlag) {
        if (dialog != null && dialog.isShowing())
            return true;
        if (forgotList == null || forgotList.size() == 0)
            return false;

        String msg = "";
        for (HashMap<String, String> oneWord : forgotList) {
            if (oneWord == null)
                continue;

            try {
                String trans = KoreanMemoUtils.truncateText(VocabSession.getInstance().getDisplayText(oneWord), 8);
                // Each line is the "Kr" text followed by up to 8 units of the display text;
                // entries that throw are left out.
                msg += oneWord.get("Kr") + " " + trans + "\n";
            } catch (Exception e) {
            }
        }
        if (msg.length() <= 1)
            return false;

        // With quitFlag the positive button finishes the activity; otherwise it clears the
        // forgotten list and refreshes the counts.
        dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.test_unanswer)
                .setMessage(msg)
                .setPositiveButton(quitFlag ? R.string.quit : R.string.clear_page, (dlg, which) -> onUnansweredDialogClick(quitFlag, dlg, which))
                .setNeutralButton(R.string.cancel, (dlg, which) -> cancelDialog(dlg, which))
                .create();
        dialog.show();

        return true;
    }

    private static void cancelDialog(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }

    private void onUnansweredDialogClick(boolean quitFlag, DialogInterface dlg, int which) {
        dlg.dismiss();
        if (quitFlag)
            this.finish();
        else {
            forgotList.clear();
            refreshCounterText();
        }
    }

    /**
     * Maps a playback position to its word: positions at or past the list size give null, shuffled
     * style looks up shuffledOrder, and the result is clamped into the list, so with shuffledOrder
     * [2, 0, 1] position 0 returns wordList entry 2.
     */
    private HashMap<String, String> getWord(int index) {
        if (index >= wordList.size())
            return null;

        int idx = index;
        if (playStyle == 3) {
            if (shuffledOrder == null)
                shuffleOrder();
            try {
                idx = shuffledOrder.get(index % wordList.size());
            } catch (Exception ex) {
            }
        }

        if (idx < 0)
            idx = 0;
        else if (idx >= wordList.size())
            idx = wordList.size() - 1;
        return (HashMap<String, String>) wordList.get(idx);
    }

    /**
     * Stores the level as a single digit character in "Mk", so level 3 becomes "3", and marks
     * WordBook dirty so the change is written later.
     */
    private void setStar(int level) {
        HashMap<String, String> oneWord = getWord(currentIndex);
        if (oneWord != null) {
            oneWord.put("Mk", String.valueOf((char) ('0' + level)));
            WordBook.getInstance().setDirty(true);
            KoreanMemoUtils.setStarImage((ImageView)findViewById(R.id.tvStar), level, true);
        }
    }

    /**
     * Toggles the star between 0 and 3: a missing "Mk" or one starting with '0' becomes "3", any
     * other level becomes "0"; returning true consumes the press so the short-tap handler does not
     * also run.
     */
    private boolean onStarLongClick(View view) {
        HashMap<String, String> oneWord = getWord(currentIndex);
        if (oneWord != null) {
            stopSpeech();
            String level = "0";
            if (!oneWord.containsKey("Mk") || '0' == oneWord.get("Mk").charAt(0)) {
                level = "3";
            }
            oneWord.put("Mk", level);
            WordBook.getInstance().setDirty(true);

            int starLevel = 0;
            if (oneWord.containsKey("Mk")) {
                starLevel = oneWord.get("Mk").charAt(0) - '0';
            }
            KoreanMemoUtils.setStarImage((ImageView) view, starLevel, true);
        }
        return true;
    }

    /**
     * Stops playback and opens the level picker at the word's current level; the chosen level
     * reaches setStar.
     */
    private void onStarClick(View view) {
        HashMap<String, String> oneWord = getWord(currentIndex);
        if (oneWord != null) {
            stopSpeech();
            int level = 0;
            if (oneWord.containsKey("Mk")) {
                level = oneWord.get("Mk").charAt(0) - '0';
            }
            KoreanMemoUtils.showBelreVel(this, null, view, true, level, true, l -> setStar(l));
        }
    }
    
    /**
     * Builds the identity order 0..n-1 and shuffles it, so each list index appears exactly once.
     */
    private void shuffleOrder() {
    	shuffledOrder = new ArrayList<Integer>(wordList.size());
    	for (int i = 0; i < wordList.size(); ++i)
    		shuffledOrder.add(i);
        Collections.shuffle(shuffledOrder);
    }

    /**
     * Raises the parsed "So" value by one, so -2 becomes -1, starting at 1 when it is missing or
     * unparsable, then stores it with the date from WordBook.updateDate and drops the word from
     * the forgotten list.
     */
    private void onHeardClick(View view) {
        if (currentIndex >= wordList.size())
            return;

        HashMap<String, String> map = getWord(currentIndex);

        if (map != null) {
            int score = 1;
            if (map.containsKey("So")) {
                try {
                    score = Integer.valueOf(map.get("So")) + 1;
                } catch (Exception ex) {
                }
            }
            WordBook.getInstance().setAnswer(map, score, WordBook.getInstance().updateDate());
            updateScoreView(map);
            removeForgot(map);

            refreshCounterText();
        }
    }

    /**
     * Lifts the score to at least 20, the level at which advanceWord skips words when skipKnows is
     * on, and stores the infinity sign as its date.
     */
    private void onFamiliarClick(View view) {
        if (currentIndex >= wordList.size())
            return;

        HashMap<String, String> map = getWord(currentIndex);

        if (map != null) {
            int score = 0;
            if (map.containsKey("So")) {
                try {
                    score = Integer.valueOf(map.get("So"));
                } catch (Exception ex) {
                }
            }
            if (score < 20)
                score = 20;
            WordBook.getInstance().setAnswer(map, score, "\u221e");
            updateScoreView(map);
            removeForgot(map);

            refreshCounterText();
        }
    }

    /**
     * Resets a positive score to 0 and lowers any other by one, so 5 becomes 0, 0 becomes -1 and
     * -3 becomes -4, then adds the word to the forgotten list.
     */
    private void onForgetClick(View view) {
        if (currentIndex >= wordList.size())
            return;

        HashMap<String, String> map = getWord(currentIndex);

        if (map != null) {
            int score = 0;
            if (map.containsKey("So")) {
                try {
                    score = Integer.valueOf(map.get("So"));
                } catch (Exception ex) {
                }
            }
            if (score > 0)
                score = 0;
            else
                --score;

            WordBook.getInstance().setAnswer(map, score, WordBook.getInstance().updateDate());
            updateScoreView(map);
            addForgot(map);

            refreshCounterText();
        }
    }

    /**
     * Speaks the current word once without changing playback state; the web call passes no
     * callback, unlike speakWeb, and the TTS call uses QUEUE_FLUSH, which replaces whatever the
     * engine had queued.
     */
    private void onSpeakClick(View view) {
        if (currentIndex >= wordList.size())
            return;

        HashMap<String, String> map = getWord(currentIndex);
        if (map != null) {
            String text = map.get("Kr");
            if (text != null && text.length() > 0) {
                text = KoreanMemoUtils.stripTags(text.replaceAll("[,.~\\-…]", " "));
                if (hasNetwork && webSpeak) {
                    SpeechTask speechTask = new SpeechTask(this, 4, text, true, null);
                    speechTask.execute();
                } else if (VocabSession.getInstance().enabled && tts != null) {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stopping first keeps speech from running under the word action dialog.
     */
    private void onContentBtnClick(View view) {
        HashMap<String, String> oneWord = this.getWord(currentIndex);
        if (oneWord != null) {
            stopSpeech();
            if (noteBook != null) {
                noteBook.show(view, oneWord);
            }
        }
    }

    /**
     * isShown is also false while an ancestor is hidden; the next refreshWordView reapplies
     * displayMethod to this view regardless.
     */
    private void onItemNameSwitch(View view) {
        TextView tv = (TextView) this.findViewById(R.id.ItemName); // kr name
        if (tv != null) {
            tv.setVisibility(tv.isShown() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void onItemInfoSwitch(View view) {
        TextView tv = (TextView) this.findViewById(R.id.ItemInfo); // word info
        if (tv != null) {
            tv.setVisibility(tv.isShown() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Returning true for events other than MOVE keeps the touch sequence coming so ACTION_UP
     * arrives; the tap is acted on only while idle.
     */
    private boolean onTimeUpTouch(View view, MotionEvent event) {
        int touchEvent = event.getActionMasked();
        if (MotionEvent.ACTION_MOVE == touchEvent)
            return false;
        if (isIdle && MotionEvent.ACTION_UP == touchEvent) {
            TextView tv1 = (TextView) view;
            Layout layout = tv1.getLayout();
            int x = (int)event.getX();
            int y = (int)event.getY();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                String text = tv1.getText().toString();
                int start = 0;
                int end = text.length();
                int pos = 0;

                // find the word under the touch point
                while (-1 != pos && pos < offset) {
                    pos = text.indexOf(" ", pos + 1);
                    if (-1 != pos) {
                        if (pos < offset) {
                            start = pos + 1;
                        } else {
                            end = pos;
                        }
                    }
                }
                // Tapping the forget count, whose label begins with the name_forget string, opens
                // the unanswered dialog.
                if (start > 0 && text.substring(start, end).startsWith(getString(R.string.name_forget))) {
                    showUnansweredDialog(false);
                    return false;
                }
            }
        }
        return true;
    }

    private void onStyleChecked(RadioGroup group, int checkedId) {
        // Any unrecognised button id falls back to single play.
        playStyle = 0;
        if (checkedId == R.id.radioButton2) {
            playStyle = 1;
        } else if (checkedId == R.id.radioButton3) {
            playStyle = 2;
        } else if (checkedId == R.id.radioButton4) {
            playStyle = 3;
        }
    }

    private void onPlayClick(View view) {
        if (isIdle) {
            // In a continuous style with a Counter countdown, starting on the last position of a
            // page first moves one ahead: with counterStart 0 and limit 50, index 49 gives count
            // 50, so playback begins at 50.
            if (playStyle != 0 && countdownEnabled && countdownType == CountdownType.Counter) {
                int count = currentIndex - counterStart + 1;
                if (count < 0)
                    count += wordList.size();
                if (count % counterLimit == 0) {
                    Toast.makeText(this, R.string.speak_play_nextgroup, Toast.LENGTH_SHORT).show();
                    currentIndex ++;
                    if (currentIndex >= wordList.size())
                        currentIndex = 0;
                    progressSeekBar.setProgress(currentIndex);
                }
            }
            refreshCounterText();

            // The play icon becomes pause and the speak button is hidden until showPlayButton
            // restores them.
            view.setBackgroundResource(R.drawable.tts_pause);
            Button button = (Button) findViewById(R.id.btnSpeech);
            if (button != null)
                button.setVisibility(View.GONE);

            speakCurrentWord();
        } else {
            stopSpeech();
        }
    }

    private void onStopClick(View view) {
        // In continuous styles a stop also resets the timer to the full limit and starts a new
        // counter page here.
        if (playStyle != 0) {
            VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
            counterStart = currentIndex;
            refreshCounterText();
        }
        stopSpeech();
        showUnansweredDialog(false);
    }


    // for play next word.
    private void onNextClick(View view) {
        if ((currentIndex + 1) < wordList.size()) {
            // Stepping onto the first position of a new Counter page offers the unanswered list
            // before moving.
            if (countdownType == CountdownType.Counter) {
                int count = currentIndex + 1 - counterStart;
                if (count < 0)
                    count += wordList.size();
                if (count % counterLimit == 0)
                    showUnansweredDialog(false);
            }
            progressSeekBar.setProgress(currentIndex + 1);
            // In single play while idle, moving also speaks the new word.
            if (isIdle && playStyle == 0)
                speakCurrentWord();
        } else if (countdownType != CountdownType.Timer) {
            showUnansweredDialog(false);
        }
    }

    private void onPreviousClick(View view) {
        if (currentIndex - 1 >= 0) {
            progressSeekBar.setProgress(currentIndex - 1);
            if (isIdle && playStyle == 0)
                speakCurrentWord();
        }
    }

    /**
     * Both jump buttons only set the progress, and the seek bar listener moves currentIndex and
     * redraws.
     */
    private void onBackwardStartClick(View view) {
        progressSeekBar.setProgress(0);
    }

    private void onForwardEndClick(View view) {
        progressSeekBar.setProgress(wordList.size() - 1);
    }

    private void onRepeatMinus(View view) {
        int repeat = repeatCount;
        // The minus button stops at 1 and the plus button at 30.
        if (--repeat >= 1) {
            repeatCount = repeat;
            Button bv = (Button) findViewById(R.id.btnForeachValue);
            if (bv != null)
                bv.setText(String.valueOf(repeatCount));
        }
    }

    private void onRepeatPlus(View view) {
        int repeat = repeatCount;
        if (++repeat < 31) {
            repeatCount = repeat;
            Button bv = (Button) findViewById(R.id.btnForeachValue);
            if (bv != null)
                bv.setText(String.valueOf(repeatCount));
        }
    }

    private void onRepeatValueClick(View view) {
        // The picker offers the same 1 to 30 range as the buttons.
        KoreanMemoUtils.showRangePicker(this, 1, 30, repeatCount, "times", l -> setRepeat(view, l));
    }

    private void setRepeat(View view, int value) {
        repeatCount = value;
        ((Button)view).setText(String.valueOf(repeatCount));
    }

    private void onDelayPlus(View view) {
        int delay = delayMs;
        // Steps of 250 ms below 5000, so the plus button reaches 4750 at most.
        if ((delay += 250) < 5000) {
            delayMs = delay;
            Button bv = (Button) findViewById(R.id.btnWordDelayValue);
            if (bv != null) {
                DecimalFormat tmpFmt = new DecimalFormat("#0.00");
                bv.setText(tmpFmt.format(delayMs / 1000D));
            }
        }
    }

    private void onDelayMinus(View view) {
        int delay = delayMs;
        // The minus button never goes below 250 ms.
        if ((delay -= 250) >= 250) {
            delayMs = delay;
            Button bv = (Button) findViewById(R.id.btnWordDelayValue);
            if (bv != null) {
                DecimalFormat tmpFmt = new DecimalFormat("#0.00");
                bv.setText(tmpFmt.format(delayMs / 1000D));
            }
        }
    }

    private void onDelayValueClick(View view) {
        KoreanMemoUtils.showRangePicker(this, 250, 5000, delayMs, "ms", l -> setDelay(view, l));
    }

    private void setDelay(View view, int value) {
        delayMs = value;
        DecimalFormat tmpFmt = new DecimalFormat("#0.00");
        ((Button)view).setText(tmpFmt.format(delayMs / 1000D));
    }

    private void onTimeLimitPlus(View view) {
        // The same buttons adjust the word count in Counter mode, from 1 to 250, and the time
        // limit in Timer mode in one-minute steps from 60 s up to 5940 s; each time change also
        // resets the stored remaining time.
        if (countdownType != CountdownType.Timer) {
            if (counterLimit >= 250)
                return;
            ++counterLimit;
            Button bv = (Button) this.findViewById(R.id.btnWordTimeLimitValue);
            if (bv != null)
                bv.setText(String.valueOf(counterLimit));
        } else {
            if (timeLimitSec + 60 >= 100 * 60)
                return;
            timeLimitSec += 60;
            VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
            Button bv = (Button) this.findViewById(R.id.btnWordTimeLimitValue);
            if (bv != null)
                bv.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
        }
    }

    private void onTimeLimitMinus(View view) {
        if (countdownType != CountdownType.Timer) {
            if (1 >= counterLimit)
                return;
            --counterLimit;
            Button bv = (Button) this.findViewById(R.id.btnWordTimeLimitValue);
            if (bv != null)
                bv.setText(String.valueOf(counterLimit));
        } else {
            if (timeLimitSec - 60 < 60)
                return;
            timeLimitSec -= 60;
            VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
            Button bv = (Button) this.findViewById(R.id.btnWordTimeLimitValue);
            if (bv != null)
                bv.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
        }
    }

    /**
     * The picker uses the limit that matches the countdown type: 1 to 250 words or 60 to 6000
     * seconds.
     */
    private void onTimeLimitValueClick(View view) {
        if (countdownType != CountdownType.Timer) {
            KoreanMemoUtils.showRangePicker(this, 1, 250, counterLimit, "words", l -> setCounterLimit(view, l));
        } else {
            KoreanMemoUtils.showRangePicker(this, 60, 100 * 60, timeLimitSec, "sec",  l -> setTimeLimit(view, l));
        }
    }

    private void setCounterLimit(View view, int value) {
        counterLimit = value;
        ((Button) view).setText(String.valueOf(counterLimit));
    }

    /**
     * A value of 300 stores 300000 ms as remaining time and shows "05:00".
     */
    private void setTimeLimit(View view, int value) {
        timeLimitSec = value;
        VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
        ((Button) view).setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
    }

    private void onCountdownToggled(CompoundButton button, boolean checked) {
        // Only the flag changes; it takes effect at the next start, advance or counter refresh.
        countdownEnabled = checked;
    }

    /**
     * Switching to Timer resets the remaining time to the full limit and stops playback so no run
     * continues under the old rule.
     */
    private void onRadioTimer(View v) {
        findViewById(R.id.tts_group).setVisibility(webSpeak ? View.GONE : View.VISIBLE);
        countdownType = CountdownType.Timer;
        VocabSession.getInstance().setLastTime(timeLimitSec * 1000);
        stopSpeech();

        Button bv = (Button) this.findViewById(R.id.btnWordTimeLimitValue);
        if (bv != null)
            bv.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
        refreshCounterText();
    }

    private void onRadioCounter(View v) {
        findViewById(R.id.tts_group).setVisibility(webSpeak ? View.GONE : View.VISIBLE);

        countdownType = CountdownType.Counter;
        // Switching to Counter starts a new page at the current position.
        counterStart = currentIndex;
        stopSpeech();

        if(!VocabSession.getInstance().enabled)
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();

        Button bv = (Button) findViewById(R.id.btnWordTimeLimitValue);
        if (bv != null)
            bv.setText(String.valueOf(counterLimit));
        refreshCounterText();
    }

    private void onRadioWeb(View v) {
        findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
        findViewById(R.id.tts_group).setVisibility(View.GONE);
        // Switching speech method stops playback, because the web and TTS chains advance through
        // different callbacks.
        webSpeak = true;
        stopSpeech();
    }

    private void onRadioTts(View v) {
        findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
        findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
        webSpeak = false;
        stopSpeech();

        if(!VocabSession.getInstance().enabled)
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
    }


    private void onRingerNormal(View v) {
        // Ringer changes can fail; failures for normal and vibrate are ignored, while a failed
        // silent switch is shown in a toast and the radios are re-synced to the actual mode.
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception ex) {
        }
    }

    private void onRingerSilent(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            showRingerMode();
        }
    }

    private void onRingerVibrate(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception ex) {
        }
    }

    /**
     * The screen flag is applied only at the next start of continuous playback.
     */
    private void onKeepScreenToggled(CompoundButton button, boolean checked) {
        keepScreenOn = checked;
    }

    private void onSkipKnowsToggled(CompoundButton button, boolean checked) {
        skipKnows = checked;
    }

    private void onChinaSoundToggled(CompoundButton button, boolean checked) {
        chinaSound = checked;
    }

    private void onSpeedDefault(View v) {
        // setProgress runs the seek bar listener, which also passes rate 1.0 to the engine.
        speedValue = 50;
        speedSeekBar.setProgress(speedValue);
    }

    private void onPitchDefault(View v) {
        pitchValue = 50;
        pitchSeekBar.setProgress(pitchValue);
    }

    protected void savePreferences() {
    	SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
    	// Each key mirrors the one read in onCreate; the display method and row colours are not
    	// saved here.
    	editor.putInt("tts_nStyle", playStyle); 
    	editor.putInt("tts_nDelay", delayMs);
    	editor.putInt("tts_nRepeat", repeatCount);
    	editor.putBoolean("sph_bEnableCountdown", countdownEnabled);
    	editor.putInt("sph_eCountdownType", countdownType.ordinal());
    	editor.putInt("tts_nTimeLimit", timeLimitSec);
    	editor.putInt("tts_nCounterLimit", counterLimit);

        editor.putInt("tts_nSpeed", speedValue);
        editor.putInt("tts_nPitch", pitchValue);
        // The position is stored under the same size-modulo-8 key that onCreate reads.
        editor.putInt("tts_nPlayCount" + (wordList.size() % 8), currentIndex);

        editor.putInt("speechNfont_size", fontSizeN);
        editor.putInt("speechIfont_size", fontSizeI);

        editor.putBoolean("speak_keep_screenon", keepScreenOn);
        editor.putBoolean("speak_skip_knows", skipKnows);
        editor.putBoolean("web_chinese_snd", chinaSound);
        editor.putBoolean("UseWebSpeak", webSpeak);

        // apply writes asynchronously, so onStop does not wait for storage.
        editor.apply();
    }

    
    /**
     * Adapts the ActionMenu listener signature to onSettingMenuSelected.
     */
    private void onSettingMenuItem(ActionMenu actionMenu, int itemId) {
    	onSettingMenuSelected(itemId);
    }
    
    private boolean showSettingMenu(View view) {
    	// An open menu is left as it is; otherwise a new one is built on each call.
    	if (settingMenu != null && settingMenu.isShowing()) {
    		return true;
    	}
		// Initialize the view
		settingMenu = new ActionMenu(this, LinearLayout.VERTICAL);
		settingMenu.setOnItemClickListener(this::onSettingMenuItem);

		// Item id 2 toggles settingHidden and item id 0 opens SettingActivity, matching
		// onSettingMenuSelected.
		settingMenu.addItem(1, 2, 0, getString(R.string.hidesetting));
		settingMenu.addItem(1, 0, 0, getString(R.string.setting));

		settingMenu.show(view);
		settingMenu.setStyle(4);
    	
    	return true;
    }
 
    private boolean onSettingMenuSelected(int itemId) {
    	switch(itemId) {
        // Unknown ids return false so callers can tell the item was not handled.
        case 0:
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
            break;
        case 2:
        	settingHidden = !settingHidden;
        	refreshSettingVisibility();
            break;
        default:
            return false;
    	}
    	return true;
    }

    /**
     * Updates the settings button icon and switches between ScrollFrame and PlayerFrame according
     * to settingHidden.
     */
    private void refreshSettingVisibility() {
        ((Button)findViewById(R.id.btnHideSetting)).setBackgroundResource(settingHidden ? R.drawable.hidespeed : R.drawable.preference);

        ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollFrame);
        if (scrollView != null)
            scrollView.setVisibility(settingHidden ? View.VISIBLE : View.GONE);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.PlayerFrame);
        if (linearLayout != null)
            linearLayout.setVisibility(settingHidden ? View.GONE : View.VISIBLE);

    }

    private void onHideSettingClick(View view) {
    	settingHidden = !settingHidden;
        refreshSettingVisibility();
    }


    /**
     * The display method is saved at once, unlike the other settings, and the word is redrawn with
     * it.
     */
    private void onDispMethodSelected(ActionMenu menu, int displayMethod_) {
    	displayMethod = displayMethod_;
    	SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
    	editor.putInt("spd_disp_method", displayMethod);
    	editor.apply();

        refreshWordView();
    }

    /**
     * Stops everything and leaves unless the unanswered dialog opens; its quit button then
     * finishes the activity.
     */
    private void onBackToMainClick(View view) {
        isIdle = true;
        stopAll();
        if (!showUnansweredDialog(true))
        	finish();
    }

    private void onTitleClick(View view) {
        isIdle = true;
        stopAll();
        if (!showUnansweredDialog(true))
        	finish();
    }
    
    /**
     * Redraws the word at currentIndex from its map, both texts as HTML, and, as a side effect,
     * counts a first visit toward readCount before refreshing the counter label.
     */
    public void refreshWordView() {
        if(currentIndex >= wordList.size())return;
        HashMap<String, String> oneWord = this.getWord(currentIndex);
        if(oneWord == null)
            return;
        
        String text;
        TextView tv;
        tv = (TextView)findViewById(R.id.ItemInfo); // word info
        if (tv != null) {
            tv.setTextColor(rowColors[1]);
            text = VocabSession.getInstance().getDisplayText(oneWord);
            tv.setText(toSpanned(text));
            tv.setTextSize(fontSizeI);
            // Info is visible for display methods 1 and 2; INVISIBLE keeps its space so the layout
            // does not jump.
            if(displayMethod == 1 || displayMethod == 2){
            	tv.setVisibility(View.VISIBLE);
            }else{
            	tv.setVisibility(View.INVISIBLE);
            }
        }

        text = oneWord.get("Kr");
        tv = (TextView)findViewById(R.id.ItemName); // kr word-name
        if (tv != null) {
            tv.setTextColor(rowColors[0]);
            tv.setText(toSpanned(text));
            tv.setTextSize(fontSizeN);
            if(displayMethod == 0 || displayMethod == 2){
            	tv.setVisibility(View.VISIBLE);
            }else{
            	tv.setVisibility(View.INVISIBLE);
            }
        }
        
        ImageView contentBtn = (ImageView) findViewById(R.id.ivContentBtn);
        if (contentBtn != null) {
            // The content button shows a notebook icon when a word file exists for the "Kr" text,
            // otherwise an arrow with a network or a no-network icon without one.
            contentBtn.setBackgroundResource(noteBook.hasWordFile(text)? R.drawable.note_book : hasNetwork ? R.drawable.arrow_right : R.drawable.no_wifi);
            // A user-entry overlay is drawn only when VocabSession enables it and the word has a
            // "UsI" entry; 0 clears the image.
            contentBtn.setImageResource(VocabSession.getInstance().isShowUsi() && oneWord.containsKey("UsI")? R.drawable.user_upright : 0);
        }

        ImageView starImage = (ImageView)findViewById(R.id.tvStar);
        if (starImage != null) {
            if (showStar) {
                int starLevel = 0;
                if (oneWord.containsKey("Mk")) {
                    // The first character of "Mk" is read as a digit level, so "3" gives 3.
                    starLevel = oneWord.get("Mk").charAt(0) - '0';
                }
                KoreanMemoUtils.setStarImage(starImage, starLevel, true);
            }
            starImage.setVisibility(showStar ? View.VISIBLE : View.GONE);
        }

        updateScoreView(oneWord);

        try {
            // A position beyond learnedFlags throws, and the swallowed exception simply leaves
            // readCount unchanged.
            boolean unread = !learnedFlags.get(currentIndex);
            if (unread) {
                ++readCount; // check first read
                learnedFlags.set(currentIndex, true);
            }
        } catch (Exception ex) {
        }

        refreshCounterText();
    }
}
