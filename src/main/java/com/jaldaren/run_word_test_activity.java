/*
 * Runs one spelling-quiz item. The launching Intent supplies a word and its clue; the clue is
 * shown and the word is handed to a run_draw_word surface, whose own thread reports back through a
 * BroadcastListener. Each letter hit extends the typed answer over an underscore mask, and each
 * miss counts up until the fifth ends the item. When the item ends, it is scored into WordBook and
 * the shared VocabSession tallies, then the activity finishes with an "itemscore" extra, or shows
 * a summary on the last item. onCreate builds the mask and game, onStart refreshes the views,
 * layout and banner, and onDestroy releases drawing, sounds, speech and banner.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belnovio.run_draw_word;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Solve quizzes
 */
public class run_word_test_activity extends Activity implements
		TextToSpeech.OnInitListener {

	private AdView adView = null;
	/**
	 * Replaced in onCreate by the stored "font_size" int; the clue and answer views both use
	 * fontSize + 2 as their text size.
	 */
	private float	fontSize = 3.0f;
	private Chronometer chronometer = null;

	/**
	 * Raw word from the "ItemName" extra; it may carry tags, so every use goes through
	 * KoreanMemoUtils.stripTags first.
	 */
	private String			itemName = null;
	private String			itemInfo = "n.Explain";
	/**
	 * Letters already revealed, plus any spaces and commas that have been passed over; for words
	 * longer than 7 characters it starts with the first letter.
	 */
	private String			typedAnswer = "";
	/**
	 * Mask of the slots still hidden: one '_' per letter, with spaces and commas kept in place.
	 * tvAnswer always shows typedAnswer + pendingHint, so the two together span the whole word.
	 */
	private String			pendingHint = "";
	private HashMap<String, String> itemObject		= null;
	/**
	 * Number of '_' slots the player must find; a first letter shown in advance is not counted.
	 */
	private int		wordLength = 0;
	private int		correctCount = 0;
	/**
	 * Misses on this item: more than 2 turns the item score to -1, and more than 4 ends the item.
	 */
	private int		wrongCount = 0;
	/**
	 * Set by revealAnswer; onRestart then scores the item -1 and gives no speed bonus.
	 */
	private boolean	answerRevealed = false;
	private run_draw_word drawView = null;
	/* Sound effects */
	private SoundPool soundPool	= null;
	private int		okSoundId = 0,
					errSoundId = 0;
	/**
	 * Ratio of the current music-stream volume to its maximum, recomputed in onStart, so it lies
	 * between 0 and 1.
	 */
	private float	soundVolume = 1.0f;
	private boolean soundEnabled = true;
	private boolean monsterEnabled = true;
	private boolean stickyEnabled = false;
	/**
	 * True when the study index equals the item total; onRestart then shows the final summary
	 * instead of finishing after a delay.
	 */
	private boolean			lastItem = false;
	private int				totalCount = 0;
	/**
	 * Passed to WordBook.updateScore with each item result; loaded from "m_bWrongReset" in
	 * onStart.
	 */
	private boolean			resetOnWrong = true;
	/**
	 * Count handed to drawView; the picker limits it to 5 through 12, and the default is 7.
	 */
	private int				minimumBlocks = 7;
	private boolean			readVocab = true;
	/**
	 * When true, the clue stays visible and the toggle icon is gone; when false, the clue is
	 * hidden, the toggle icon appears and the word is spoken shortly after onStart.
	 */
	private boolean			coverMode = true;
	private TextToSpeech tts = null;
	/** Check whether the network is available */
	private boolean online = false;
	/** Use online voice reading */
	private boolean useWebSpeak = true;

	/**
	 * Kept so a repeated back press while the bookmark dialog is showing does not open a second
	 * one.
	 */
	private AlertDialog dialog = null;
	/**
	 * Kept so a repeated menu tap while the menu is showing does not open another.
	 */
	private ActionMenu menu = null;

	/** Read the quiz aloud */
	private void speakQuiz()
	{
		// Each of , . ~ - and … becomes a space before speaking. If stripTags returns null, the
		// value stays null.
		String vocab = KoreanMemoUtils.stripTags(itemName);
		vocab = vocab != null? vocab.replaceAll("[,.~\\-…]", " ") : vocab;
		// Web speech is preferred when the network was up at onCreate and "UseWebSpeak" is set.
		// Otherwise device speech is used only if onInit marked the Korean voice usable, and with
		// neither, nothing is spoken.
		if ( online && useWebSpeak )
			new SpeechTask(this, 4, vocab, false, null).execute();
		else if ( VocabSession.getInstance().enabled && tts != null )
			tts.speak(vocab, TextToSpeech.QUEUE_FLUSH, null);
	}
	/** Adjust the layout according to the direction of the mobile device */
	private void applyOrientation( int orientation )
	{		
		// Used only by the portrait branch below.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			final LinearLayout tbCtrl = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			tbCtrl.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
			final LinearLayout lfCtrl = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			lfCtrl.setOrientation(LinearLayout.HORIZONTAL);
			final LinearLayout frLeft = (LinearLayout)findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
			// In landscape the clue frame gets half the screen width, so the clue and the answer
			// bar sit side by side.
			LinearLayout.LayoutParams llFrLphv = new LinearLayout.LayoutParams(this.getResources().getDisplayMetrics().widthPixels/2, LinearLayout.LayoutParams.MATCH_PARENT);
			frLeft.setLayoutParams( llFrLphv );
			if ( Build.VERSION.SDK_INT >= 11 )
			{
				TextView tv = (TextView)findViewById(R.id.tvQuiz);
				tv.setMaxLines(2);
				// One-shot listener: it removes itself on the first layout pass. If the clue then
				// wraps past one line, the bar falls back to vertical stacking and full width, and
				// any exception in this check is ignored.
				tv.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
					
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						try {
							TextView vt = (TextView)v;							
							if ( Build.VERSION.SDK_INT >= 11 )
								vt.removeOnLayoutChangeListener(this);
							if ( vt.getLineCount() > 1 )
							{
								final LinearLayout lfCtrl = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
								lfCtrl.setOrientation(LinearLayout.VERTICAL);
								final LinearLayout frLeft = (LinearLayout)findViewById(R.id.tqab_top_frame);
								frLeft.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
							}
						} catch (Exception e) {}
					}
				});
			}
		}
		else if ( orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			final LinearLayout tbCtrl = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			tbCtrl.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
			final LinearLayout lfCtrl = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			lfCtrl.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout frLeft = (LinearLayout)findViewById(R.id.tqab_top_frame);
			frLeft.setLayoutParams( llParams );
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		}
		
		// applyOrientation runs on every onStart and orientation change, so an existing banner is
		// detached and destroyed before a new one is built; otherwise banners would pile up in the
		// container.
		try {
			//Ad
			LinearLayout linearView = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if ( adView != null )
			{
				if ( linearView != null )
					linearView.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// Premium users get the container hidden. Others get a banner only when the network is
			// connected at this moment.
			if ( KoreanMemoUtils.isPremium(this) )		//Paid version without ads
			{
				if ( linearView != null )
					linearView.setVisibility(View.GONE);
			}
			else if ( KoreanMemoUtils.isNetworkConnected(this) )
				adView = new AdView(this);
			if ( adView != null && linearView != null )
			{
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				linearView.addView( adView );
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch (Exception e1) {}
	}
	/**
	 * Quit button of the bookmark dialog: it clears the session's bookmarks and study state, then
	 * finishes with the RESULT_CANCELED that onBackClicked already set.
	 */
	private void closeTest(DialogInterface dialog, int id) {
		dialog.cancel();
		VocabSession.getInstance().clearBookmarks();
		VocabSession.getInstance().clearStudy();
		finish();
	}
	private void onMenuItemSelected(ActionMenu dlg,int item)
	{
		// Menu ids map one-to-one onto the cases in toggleSetting.
		toggleSetting(item);
	}
	/**
	 * Always reports the click as handled, even when it only returns because the menu is already
	 * showing.
	 */
	private boolean showSettingsMenu(View v) {
		if ( menu != null )
		{
			if ( menu.isShowing() )
				return true;
		}
		menu = new ActionMenu(this, LinearLayout.VERTICAL);
		menu.setOnItemClickListener(this::onMenuItemSelected);
		// Ids: 4 cover mode, 0 avatar, 1 sticky, 2 sound, 3 voice, 5 minimum blocks. Each matches
		// a case in toggleSetting.
		menu.addItem(Menu.NONE, 4, Menu.NONE , getString(R.string.game_showinfo_switch));
		menu.addItem(Menu.NONE, 0, Menu.NONE , getString(R.string.game_monster_switch));
		menu.addItem(Menu.NONE, 1, Menu.NONE , getString(R.string.game_sticky_switch));
		menu.addItem(Menu.NONE, 2, Menu.NONE , getString(R.string.game_sound_switch));
		menu.addItem(Menu.NONE, 3, Menu.NONE , getString(R.string.game_engvoice_switch));
		menu.addItem(Menu.NONE, 5, Menu.NONE , getString(R.string.game_minimum_blocks));
		menu.show(v);
		menu.setStyle(4);
		return true;
	}
	private void onSpeechClick(View view) {
		speakQuiz();
	}
	/** Toggle setting */
	private boolean toggleSetting(int settingId)
	{
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		switch (settingId)
		{
		case 2:	/* Game sound effect switch */
			soundEnabled = !soundEnabled;
			Toast.makeText(getApplication(), soundEnabled? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("game_sound_effect", soundEnabled);
			editor.apply();
			break;
		case 3:
			readVocab = !readVocab;
			Toast.makeText(getApplication(), readVocab? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
			break;
		case 0:	/* Cute avatar switch */
			monsterEnabled = !monsterEnabled;
			Toast.makeText(getApplication(), monsterEnabled? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			// The draw view gets the new avatar state at once, so the running game follows the
			// toggle.
			if (drawView != null)
				drawView.setMonster(monsterEnabled);
			settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("game_monster_effect", monsterEnabled);
			editor.apply();
			break;
		case 1:
			stickyEnabled = !stickyEnabled;
			Toast.makeText(getApplication(), stickyEnabled? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			if (drawView != null)
				drawView.setStopMove(stickyEnabled);
			settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("game_sticky_mode", stickyEnabled);
			editor.apply();
			break;
		case 4:
			coverMode = !coverMode;
			Toast.makeText(getApplication(), coverMode? R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
			settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("game_cover_mode", coverMode);
			editor.apply();
			// The clue and toggle icon are updated at once, using the same rule onStart applies.
			findViewById(R.id.tvQuiz).setVisibility(coverMode? View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.ivSwitchTag).setVisibility(coverMode? View.GONE:View.VISIBLE);
			break;
		case 5:	/* Minimum number of bricks */
			// Opens a picker bounded 5 to 12 and starting at the current count; saveMinimumBlocks
			// receives the choice.
			KoreanMemoUtils.showRangePicker(this,5, 12, minimumBlocks, "blocks", this::saveMinimumBlocks);
			break;
		default:
			return false;
		}
		return true;
	}
	/**
	 * Persists the picked count under "game_minimum_blocks", the key onCreate reads before passing
	 * the count to drawView.
	 */
	private void saveMinimumBlocks(int blocks)
	{
		minimumBlocks = blocks;
		SharedPreferences settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
		SharedPreferences.Editor	editor = settings.edit();
		editor.putInt("game_minimum_blocks", minimumBlocks);
		editor.apply();
	}
	private void toggleQuizVisibility(View v) {
		TextView tv = (TextView)findViewById(R.id.tvQuiz);
		if (tv != null )
			tv.setVisibility( tv.isShown()? View.INVISIBLE : View.VISIBLE);
	}
	/**
	 * Shows the whole word, marks the item as revealed so onRestart scores it -1 with no bonus,
	 * and resets the game in the draw view.
	 */
	private void revealAnswer(View v) {
		TextView tv = (TextView)findViewById(R.id.tvAnswer);
		if ( tv != null )
			tv.setText( KoreanMemoUtils.stripTags(itemName) );
		answerRevealed = true;
		if ( drawView != null )
			drawView.resetGame();
	}
    private void onBackClicked(View v) {
		// The cancel result is set first, so both the direct finish and the later quit button
		// report RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED,null);

		// With no bookmarked wrong items the test simply ends; otherwise their exported list is
		// shown before quitting.
		if ( VocabSession.getInstance().isBookmarksEmpty() )
		{
			VocabSession.getInstance().clearStudy();
			finish();
		}
		else
		{
			if ( dialog != null && dialog.isShowing() )
				return;
			String msg = getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);
			dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setNeutralButton(R.string.quit, this::closeTest)
				.create();
			dialog.show();
		}
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Other orientation values are ignored, so the current layout stays as it is.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            applyOrientation(newConfig.orientation);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.run_word_test);
	    // Only the non-premium build hides the status bar.
	    if ( !KoreanMemoUtils.isPremium(this) )
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    WordBook.getInstance().init(this, null);
	    
	    itemInfo = getIntent().getStringExtra("ItemInfo");
	    itemName = getIntent().getStringExtra("ItemName");
		String word = KoreanMemoUtils.stripTags(itemName);
	    // Unchecked cast of the serialized item map; it is later passed to updateScore and
	    // addBookmark.
	    itemObject = (HashMap<String, String>)getIntent().getSerializableExtra("HashObject");

		/** Get initialization settings */
		SharedPreferences settings = KoreanMemoUtils.getPreferences((Context) this);
		if ( null != settings )
		{
			// Default font size comes from KoreanMemoUtils.defaultPadding; the int is widened into
			// the float field.
			fontSize	= settings.getInt("font_size", KoreanMemoUtils.defaultPadding);
			monsterEnabled	= settings.getBoolean("game_monster_effect", true);
			stickyEnabled = settings.getBoolean("game_sticky_mode", false);
			minimumBlocks = settings.getInt("game_minimum_blocks", 7);
			readVocab = settings.getBoolean("game_read_vocab", true);
			coverMode = settings.getBoolean("game_cover_mode", true);
			useWebSpeak = settings.getBoolean("UseWebSpeak", true);
		}
		/** Check whether the network is available */
		online = KoreanMemoUtils.isNetworkConnected(this);
		// Initialization is asynchronous; onInit later decides whether device speech can be used.
		tts = new TextToSpeech(getApplicationContext(), this);

	    // Long words show their first letter in advance
	    if ( word.length() > 7 )
	    {
			// Example: "international" (13 characters) shows "i" at once, and only "nternational"
			// goes to the draw view and the mask.
			typedAnswer = word.substring(0, 1);
			word = word.substring(1);
		}

	  	for ( int j = 0; j < word.length(); ++j )
	  	{
	  		switch ( word.charAt(j) )
	  		{
	  		case ' ':
	  			if ( j == 0 )
	  				typedAnswer = typedAnswer + ' ';
	  			else
	  				pendingHint = pendingHint + " ";
	  			break;
	  		case ',':
	  			pendingHint = pendingHint + ",";
	  			break;
	  		default:
	  			pendingHint = pendingHint + "_";
	  			++wordLength;
	  			break;
	  		}
	  	}
	    final run_word_test_activity activity = this;
	    ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(this::onBackClicked);
	    ((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
	    final ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
	    if ( ivMenu != null )
	    	ivMenu.setOnClickListener(this::showSettingsMenu);

	    TextView tv = (TextView)findViewById(R.id.tvQuizCount);
	    if ( tv != null )
	    {
	    	// A missing extra counts as 1. With study index 10 and total 10, the counter reads
	    	// "10/10" and this is the last item.
	    	totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
	    	if ( totalCount != 0 )
	    	{
	    		int defaultMinimum = VocabSession.getInstance().getStudyIndex();
	    		String content = defaultMinimum + "/" + totalCount;
	    		tv.setVisibility(View.VISIBLE);
	    		tv.setText(content);
	    		lastItem = defaultMinimum == totalCount;
	    	}
	    	else
	    	{
	    		// A total of 0 hides the counter and its icon, and lastItem stays false.
	    		tv.setVisibility(View.GONE);
	    		findViewById(R.id.ivQuizCount).setVisibility(View.INVISIBLE);
	    	}
	    }

		/** Initialize sound effects */
		if ( soundPool == null )
		{
			// Up to 10 simultaneous streams on the music stream; the ids loaded here are played in
			// the letter and miss callbacks.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0/*quality*/);
			okSoundId	= soundPool.load(getApplicationContext(), R.raw.wee_ok, 1/*prority*/);
			errSoundId	= soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1/*prority*/);
		}
		// Only the answer frame is used here; the hint icon and input frame stay hidden.
		findViewById(R.id.ivHint).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);

		//Prompt button
		((ImageView) findViewById(R.id.ivCrow)).setOnClickListener(this::revealAnswer);
		//Toggle question
		ImageView iv = (ImageView) findViewById(R.id.ivSwitchTag);
		if ( iv !=  null )
			iv.setOnClickListener(this::toggleQuizVisibility);

		((ImageView) findViewById(R.id.ivSpeech)).setOnClickListener(this::onSpeechClick);

		/** Init letter animation */
		drawView =  (run_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(Color.TRANSPARENT);
	    drawView.setStopMove(stickyEnabled);
		drawView.setMonster(monsterEnabled);
		drawView.setMinimumBlocks(minimumBlocks);
		drawView.setWord(word);
		drawView.setBroadcaseListener(new run_draw_word.BroadcastListener(){

			// Used by the final summary dialog: it finishes with RESULT_OK and this item's score.
			private void closeProc(int itemScore, DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent();
				intent.putExtra("itemscore", itemScore);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}

			// Used after the fifth miss: onRestart(1) scores the item. The value 1 also tells
			// onRestart to skip speaking and showing the clue, since onCheckHint already did both.
			private void closeProc(DialogInterface dialog, int id) {
				dialog.cancel();
				onRestart(1);
			}
			
			@Override
			public void onLetterSolved( char ch ) {
				if ( soundEnabled )
		        {
					soundPool.play(okSoundId, soundVolume, soundVolume, 1, 0, 1.0f);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
		        }
				TextView tvAnswer = (TextView)findViewById(R.id.tvAnswer);
				typedAnswer = typedAnswer.concat( String.valueOf(ch) );
				// Last slot filled: the mask is emptied and the full typed word is shown.
				if ( pendingHint.length() <= 1 )
				{
					pendingHint = "";
					tvAnswer.setText( typedAnswer );
				}
				else
				{
					// After the slot is dropped, the leading spaces and commas move into
					// typedAnswer, so the next visible slot is a letter.
					pendingHint = pendingHint.substring(1);
					while ( pendingHint.length() > 0 && pendingHint.charAt(0) != '_' )
					{
						if ( pendingHint.charAt(0) == ' ' )
						{
							typedAnswer = typedAnswer.concat(" ");
							pendingHint = pendingHint.substring(1);
						}
						else if ( pendingHint.charAt(0) == ',' )
						{
							typedAnswer = typedAnswer.concat(",");
							pendingHint = pendingHint.substring(1);
						}
					}
					tvAnswer.setText( typedAnswer + pendingHint);
				}
				++correctCount;
				TextView tvCorrect = (TextView)findViewById(R.id.tvCorrect);
				tvCorrect.setText( String.valueOf(correctCount) );
				// Each hit adds 1 to the WordBook score, on top of the item result added later.
				WordBook.getInstance().addScore(1);
				TextView tvScore = (TextView)findViewById(R.id.tvScore);
				tvScore.setText(String.valueOf(WordBook.getInstance().getScore()));
			}

			@Override
			public void onRestart(int nDelayMillis) {
				int itemScore = 1;
				int speedScore = 2;
				if ( answerRevealed || wrongCount > 2 )
					itemScore = -1;
				WordBook.getInstance().updateScore(itemObject, itemScore, resetOnWrong);
				if ( itemScore > 0 )
					++VocabSession.getInstance().answerCount;
				else
					++VocabSession.getInstance().skipCount;
				// The chronometer is null here after the fifth miss, so that path gets no speed
				// bonus and no toast; it is cleared here so the item is timed only once.
				if ( chronometer != null )
				{
					long currentTime = SystemClock.elapsedRealtime() - chronometer.getBase();
				    chronometer.stop();
				    chronometer = null;
				    
				    String msg = null;
				    if ( answerRevealed )
				    {
				    	msg = getString(R.string.test_unanswer)+"\n"+getString(R.string.test_incor_right)+ KoreanMemoUtils.stripTags(itemName);
				    	speedScore = 0;
				    }
				    else
				    {
				    	msg = getString(R.string.test_correct);
				    	// Elapsed time is compared with the letters found. With 6 letters, 2.5 s
				    	// (under 3000 ms) earns 5, 4.5 s keeps the default 2, and 7 s (6000 ms or
				    	// more) earns 0.
				    	if (currentTime <  correctCount * 500)	// Fast answers get the top speed bonus
				    	{
				    		speedScore = 5;
				    	}
				    	else if ( currentTime >= correctCount * 1000 ) // Slow answers get no speed bonus
				    	{
				    		speedScore = 0;
				    	}
				    	if ( speedScore != 0 )
				    	{
				    		WordBook.getInstance().addScore(speedScore);
				    		msg += "\n" + getString(R.string.speedMatch)+speedScore;
				    	}
				    }
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					speedScore = 0;
				}
				// A delay of exactly 1 marks a call from the too-many-misses dialog, which has
				// already spoken and shown the clue.
				if ( nDelayMillis != 1 )
				{
					//Matching tests read aloud
					if ( readVocab )
						speakQuiz();
					if ( !coverMode )
					{
						TextView tv = (TextView)findViewById(R.id.tvQuiz);
						if ( tv != null )
							tv.setVisibility(View.VISIBLE);
					}
				}
				// Despite its name, the session's wrongCount gathers points per item as hits −
				// misses + bonus. Example: 6 hits, 2 misses and bonus 5 add 9.
				VocabSession.getInstance().wrongCount = VocabSession.getInstance().wrongCount + correctCount - wrongCount + speedScore;
				TextView tvScore = (TextView)findViewById(R.id.tvScore);
				tvScore.setText(String.valueOf(WordBook.getInstance().getScore()));
				if ( lastItem )
				{
			   		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setIcon(R.drawable.quiz_item1);
					alert.setTitle(R.string.test_finish);
					alert.setCancelable(false);			
					// Final score = answered items − skipped items + that point tally.
					int totalScore = VocabSession.getInstance().answerCount - VocabSession.getInstance().skipCount + VocabSession.getInstance().wrongCount;
					String msg = getString(R.string.match_head)+String.valueOf(totalCount)+getString(R.string.test_title3)+String.valueOf(VocabSession.getInstance().answerCount)+getString(R.string.test_title4)+String.valueOf(VocabSession.getInstance().skipCount)+getString(R.string.test_title7)+VocabSession.getInstance().wrongCount + "\n" + getString(R.string.test_score) + ":" + totalScore;
					if ( !VocabSession.getInstance().isBookmarksEmpty() ) {
						msg += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);
					}
					alert.setMessage(msg);
					// Copied into an effectively final local so the lambda can capture it.
					int finalItemScore = itemScore;
					alert.setNeutralButton(R.string.ok, (dialog, id) -> closeProc(finalItemScore,dialog,id));
					alert.show();
				}
				else
				{
					int finalItemScore1 = itemScore;
					// Not the last item: after nDelayMillis the activity finishes with RESULT_OK
					// and the item score for the caller.
					new Handler().postDelayed(() -> { 
			  				Intent intent = new Intent();
							intent.putExtra("itemscore", finalItemScore1);
			  		        setResult(Activity.RESULT_OK,intent);
			  		        finish();
	  			}, nDelayMillis);
				}
	
			}

			@Override
			public void onCheckHint( boolean[] bStop ) {
				++wrongCount;
				TextView tvAcross = (TextView)findViewById(R.id.tvAcross);
				tvAcross.setText( String.valueOf( wrongCount ) );
				WordBook.getInstance().addScore(-1);
				TextView tvScore = (TextView)findViewById(R.id.tvScore);
				tvScore.setText(String.valueOf(WordBook.getInstance().getScore()));

				if ( soundEnabled )
				{				
					soundPool.play(errSoundId, soundVolume, soundVolume, 1, 0, 1.0f);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(80);
				}
				
				// On the fifth miss the game and timer stop, and clearing the chronometer denies
				// the speed bonus. The word is spoken or shown, the item is bookmarked as wrong,
				// and the dialog's OK scores it through onRestart(1).
				if ( wrongCount > 4 )
				{
					bStop[0] = true;
				    drawView.stopGame();
					if (chronometer != null)
						chronometer.stop();
					chronometer = null;

					//Matching tests read aloud
					if ( readVocab )
						speakQuiz();
					if ( !coverMode )
					{
						TextView tv = (TextView)findViewById(R.id.tvQuiz);
						if ( tv != null )
							tv.setVisibility(View.VISIBLE);
					}

					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setIcon(R.drawable.sm5);
					alert.setTitle(R.string.test_lot_wrong2);
					alert.setCancelable(false);	
					alert.setMessage(getString(R.string.test_incor_right)+KoreanMemoUtils.stripTags(itemName));
					VocabSession.getInstance().addBookmark(itemObject);
					alert.setNeutralButton(R.string.ok, (dialog, id) -> closeProc(dialog,id));
					alert.show();
				}
			}
		});
		// Started only after the listener is attached, so callbacks from the drawing thread always
		// have a target.
		Thread thread = new Thread(drawView);
		thread.start();//start drawing thread
		
		// Timing starts at the end of onCreate; onRestart measures elapsed time from this base.
		chronometer = (Chronometer) findViewById(R.id.crChronometer);
		chronometer.setFormat("%s");
	    chronometer.setBase(SystemClock.elapsedRealtime());
	    chronometer.start();
	}
	@Override
	public void onDestroy() 
	{
	    // Teardown order: the game is stopped and dropped, the sound pool released, speech stopped
	    // and shut down, and the banner detached and destroyed, all before super.onDestroy.
	    if (drawView != null) {
	      drawView.stopGame();
	      drawView = null;
	    }
	    if (soundPool != null)
	    {
	    	soundPool.release();
	    	soundPool = null;
	    }
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if ( adView != null )
		{
			LinearLayout linearView = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if ( linearView != null )
				linearView.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
	    super.onDestroy();
	}
	@Override
	public void onInit(int status) {
		if ( status == TextToSpeech.SUCCESS && tts != null )
		try {
			int result = tts.setLanguage(java.util.Locale.KOREAN);
			VocabSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
		} catch (Exception e) {
			VocabSession.getInstance().enabled = false;
		}
		else
		{
			VocabSession.getInstance().enabled = false;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is routed through the back icon's click handler, so it follows the same
    	// bookmark-dialog path. The key is consumed even when the icon is missing.
    	if ( keyCode == KeyEvent.KEYCODE_BACK )
    	{
    		View v = findViewById(R.id.ivBack2Main);
    		if ( v != null )
    		{
    			// callOnClick exists from API 15; older systems use performClick.
    			if ( Build.VERSION.SDK_INT >= 15 )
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
		// The hardware menu key opens the same ActionMenu as the menu icon, and is consumed even
		// without the icon.
		if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			View v = findViewById(R.id.ivMenu);
			if ( v != null )
			{
	    		if ( Build.VERSION.SDK_INT >= 15 )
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
		// The banner's lifecycle follows the activity's; it is null in premium or offline cases.
		if (adView != null)
			adView.pause();
		super.onPause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if ( adView != null )
			adView.resume();
	}
	@Override
	public void onStart() {
		super.onStart();
	    // Sound and reset preferences are reread on every start; the other settings were read once
	    // in onCreate.
	    final SharedPreferences settings = run_word_test_activity.this.getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
	    if (settings != null)
	    {
			soundEnabled = settings.getBoolean("game_sound_effect", true);
			resetOnWrong = settings.getBoolean("m_bWrongReset", true);
		}
		/** Quiz */
	    TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
	    tvQuiz.setText( itemInfo );
		tvQuiz.setTextSize( fontSize + 2 );
		tvQuiz.setVisibility(coverMode? View.VISIBLE:View.INVISIBLE);
		tvQuiz.setMovementMethod(new ScrollingMovementMethod());
		/** Adjust the layout according to the direction of the mobile device */
		applyOrientation(this.getResources().getConfiguration().orientation);
		final AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Example: music volume 6 of a 15-step maximum gives 0.4 for both channels.
		soundVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
		tvScore.setText( String.valueOf( WordBook.getInstance().getScore() ) );
		TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizCount);
		findViewById(R.id.ivSwitchTag).setVisibility(coverMode? View.GONE:View.VISIBLE);
		// Without cover mode the clue is hidden, so the word is spoken after 1.5 s instead.
		if ( !coverMode )
			new Handler().postDelayed(this::speakQuiz, 1500);
		/** Display the answer */
		TextView tvAnswer = (TextView)findViewById(R.id.tvAnswer);
		// Example: "I " + "__ ____" on first show, so the mask always spans the full word.
		tvAnswer.setText(typedAnswer + pendingHint);
		tvAnswer.setTextSize( fontSize + 2 );
		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		TextView tvWordLength = (TextView)findViewById(R.id.tvWordLength);
		tvWordLength.setVisibility(View.VISIBLE);
		// Shows only the letters still to find, not the pre-shown first letter.
		tvWordLength.setText(String.valueOf(wordLength));
		/* Correct */
		TextView tvCorrect = (TextView)findViewById(R.id.tvCorrect);
		tvCorrect.setText(String.valueOf(correctCount));
		/* Wrong */
		TextView tvAcross = (TextView)findViewById(R.id.tvAcross);
		tvAcross.setText(String.valueOf(wrongCount));
		KoreanMemoUtils.applyTypeface(this,false, tvQuizCount,chronometer,tvScore,tvCorrect,tvAcross,tvQuiz,tvWordLength);
	}
}
