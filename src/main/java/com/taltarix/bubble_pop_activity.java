/*
 * Runs a word-building bubble game. The bubble_pop_draw_word view holds the tiles, and its
 * getText() string is what the player submits. The OK button sends that string to a background
 * dictionary search. The result updates the shared VocabSession counters, the WordBook score and
 * the view's tiles. onCreate reads preferences, builds the study list, derives the average word
 * length used to size refills and starts the chronometer. A round ends when the view calls
 * onAnswerReady or when the bookmark count reaches m_nFinishNum; both paths go through
 * showResultDialog. Popup menus change persisted settings, some of which reset the round.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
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
import com.dorrorio.WebDictionaryLoader;
import com.dorrorio.to_web_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Also acts as the TextToSpeech init listener; onInit decides whether the local engine may be used
 * by speakWord.
 */
public class bubble_pop_activity extends Activity implements TextToSpeech.OnInitListener{
	/**
	 * Its base is the elapsed-realtime start of the round; showResultDialog subtracts it to get
	 * the round duration in milliseconds.
	 */
	private  Chronometer timer=null;  
	private bubble_pop_draw_word m_SurfaceView=null;
	/**
	 * When true, each found word is spoken; toggled by menu item 5 and persisted as
	 * "game_read_vocab".
	 */
	private boolean m_bReadVocab=true;
	/**
	 * Column count passed to the view, and also the cap on the extra bubbles added in
	 * updateBubbles.
	 */
	private int m_nMax=5;
	/**
	 * Average length of study words with two or more characters, computed once in onCreate; it is
	 * the base refill size.
	 */
	private int m_nAvg=2;
	/**
	 * Number of bookmarked words that completes a round; the picker limits it to 20..1000.
	 */
	private int m_nFinishNum=30;
	private TextToSpeech mTts=null;  // TTS 物件
	/**
	 * Sampled once in onCreate, so a later connection change does not switch speakWord between web
	 * and local speech.
	 */
	private boolean m_bNetworkConnected=false;	
	private boolean m_bWebSpeak=true;
	/**
	 * Kept so setupDialogButtons can fetch the dialog's negative button after it is shown.
	 */
	private AlertDialog m_oSummary=null;

	/**
	 * Static so a new toast from either showToast method first cancels the previous one; only one
	 * is visible at a time.
	 */
	private static Toast ortoast=null;
	//Google ad
	private AdView admobview = null;
	/**
	 * Kept so showPopupMenu can ignore a second tap while the menu is still open.
	 */
	private ActionMenu popupMenu=null;
	//----------------------------------------------------------------------------------------------------------------------
	
	private void showResultDialog() {
		// Builds the end-of-round message, records history and score, then shows a modal summary
		// at the top of the screen.
		String msg="";
		long timespend=0;
		if (timer!=null) {
			// Milliseconds since the round started, e.g. base 10000 and now 70000 gives 60000; it
			// is cast to int for addHistory.
			timespend=SystemClock.elapsedRealtime()-timer.getBase();
			timer.stop();
		}
		// Total attempts passed to history are answerCount plus skipCount, e.g. 30 found and 4
		// unfound gives 34.
		WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int)timespend, VocabSession.getInstance().answerCount+VocabSession.getInstance().skipCount, VocabSession.getInstance().answerCount, VocabSession.getInstance().skipCount);
		// wrongCount is only set above zero by onSearchResult when the finish target is reached.
		// So a positive value means the target was met and is added to the score as a bonus; zero
		// means the view ended the round.
		if (VocabSession.getInstance().wrongCount>0) {
			WordBook.getInstance().addScore(VocabSession.getInstance().wrongCount);
			msg=getString(R.string.test_finish)+" "+getString(R.string.subscore)+VocabSession.getInstance().wrongCount+" ";
		} else 
			msg=getString(R.string.bubble_over_line)+" "+getString(R.string.game_over)+"\n"; 
		msg=msg+getString(R.string.test_title6)+String.valueOf(WordBook.getInstance().getScore());
		
		// Not cancelable, so the player must pick quit, show used words, or play again.
		m_oSummary = new AlertDialog.Builder(this)
			.setMessage(msg)
			.setCancelable(false)
			.setNeutralButton(R.string.quit, (dialog, which) -> exitActivity(dialog, which))
			.setNegativeButton(R.string.already_used, (dialog, which) -> ignoreDialog(dialog, which))
			.setPositiveButton(R.string.play_again, (dialog, which) -> restartGame(dialog, which))
			.create();

		// The negative button can only be fetched once the dialog is shown, so its listener is
		// swapped in the show callback.
		m_oSummary.setOnShowListener(arg0 -> setupDialogButtons(arg0));

		// Show dialog at top
		Window window = m_oSummary.getWindow();
		if (window != null) {
			window.setGravity(Gravity.TOP);
		}

		m_oSummary.show();

		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));

	}
	//----------------------------------------------------------------------------------------------------------------------
	private void applyOrientation(int orientation) {
		// Landscape lays the title controls out horizontally and hides a block; portrait restores
		// both. Other orientation values change nothing here.
		if( Configuration.ORIENTATION_LANDSCAPE == orientation ){
			((android.widget.LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if( Configuration.ORIENTATION_PORTRAIT == orientation ){
			((android.widget.LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
		//Ad
		try {
			// Any existing banner is detached and destroyed first, so repeated calls from onStart
			// and configuration changes never stack two AdViews.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(admobview!=null) {
				if( linearLayout!= null )
					linearLayout.removeView(admobview);
				admobview.removeAllViews();
				admobview.destroy();
				admobview = null;
			}
			// Premium users get the ad area hidden; otherwise a banner is created only when the
			// network is connected.
			if (KoreanMemoUtils.isPremium(this)){
				if( linearLayout!= null )
					linearLayout.setVisibility(View.GONE);
				//no ad
			}else {
				if (KoreanMemoUtils.isNetworkConnected(this))
					admobview = new AdView(this);
			}
			if (admobview!= null && linearLayout != null) {
				admobview.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");    //for bubble_pop_test
				admobview.setAdSize(AdSize.SMART_BANNER);
				linearLayout.addView(admobview);
				AdRequest.Builder builder = new AdRequest.Builder();
				AdRequest adRequest = builder.build();
				admobview.loadAd(adRequest);
			}
		} catch (Exception ignored) {
		}

		
	
	}	
	//--------------------------------------------------------------------------------------------------------------------
 
   private static void ignoreDialog(DialogInterface d, int n) {
 	}
   
    /**
     * Shows a string resource as a short toast at the given gravity, offset Y pixels vertically.
     */
    private void showToastRes(int rcId,int Y,int gravity) {
       if(ortoast!=null) ortoast.cancel();
       ortoast = Toast.makeText(getApplicationContext(),rcId, Toast.LENGTH_SHORT);
       ortoast.setGravity(gravity,0,Y); 
       ortoast.show();
    }

    //----------------------------------------------------------------------------------------------------------------------
    //dialog setting
   private void setupDialogButtons(DialogInterface arg0) {
	   // Setting the button's own click listener replaces the dialog's default handler, so tapping
	   // it opens the stats dialog without closing the summary.
	   Button b = m_oSummary.getButton(DialogInterface.BUTTON_NEGATIVE);
	   b.setOnClickListener(view -> showStatsDialog(view));
  }
   //to_web_view
	private void onHintMenuItemClick(ChoiceDialog action, int which) {
		// Stays 0 unless a case needs a failure toast; the check at the end shows it only when
		// positive.
		int idStr = 0;
		switch (which) {
			case 1:
				// Option 1 picks a hint word that the current tiles can form. The word is shown in
				// a toast and temporarily replaces the count text, which a tap on the count or the
				// next refreshStats restores.
				Map<String, String> item = pickHintWord();
				if (item != null) {
					String kr = KoreanMemoUtils.stripTags(item.get("Kr"));
					showToastText(String.format(getString(R.string.hint_word_message), kr), 250, Gravity.TOP);
					((TextView) findViewById(R.id.tvQuizCount)).setText(kr);
				} else
					idStr = R.string.no_data;
				break;
			case 2:
				// Option 2 searches the current tile text in the web dictionary activity. '=' is
				// the game's wildcard and is passed to the web search as '?'.
				String str = m_SurfaceView.getText();
				if (str != null && str.length() > 0) {
					SharedPreferences settings = KoreanMemoUtils.getPreferences((Context) this);
					// On the first run of this game, the dictionary choice is reset to
					// WebDictionaryLoader.defaultIndex and the flag is cleared.
					if (settings.getBoolean("first_time_run_word_bubble_pop", true)) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("m_nWebDictSelect", WebDictionaryLoader.defaultIndex);
						editor.putBoolean("first_time_run_word_bubble_pop", false);
						editor.apply();
					}
					Intent intent = new Intent(this, to_web_activity.class);
					Bundle bundle = new Bundle();
					bundle.putString("searchkey", str.replaceAll("=", "?"));
					intent.putExtras(bundle);
					this.startActivity(intent);
				} else
					idStr = R.string.search_hint3;
				break;
		}
		if (idStr > 0)
			this.showToastRes(idStr, 250, Gravity.TOP);
	}
   //--------------------------------------------------------------------------------------------------------------------
	private void onMenuItemClick(ActionMenu action, int which) {
		// Popup menu ids are handled by onMenuAction, the same path the menu key uses.
		onMenuAction(which);
	}
	//-----------to_web_view----------------------------------------------------------------------------------------------------------
	//hint word
	private void showToastText(String str, int Y, int gravity) {
		// Same single-toast rule as showToastRes, but with literal text.
		if(ortoast!=null) ortoast.cancel();
		ortoast = Toast.makeText(getApplicationContext(),str, Toast.LENGTH_SHORT);
		ortoast.setGravity(gravity,0,Y);
		ortoast.show();
	}
   private void onQuizCountClick(View v) {
		// Tapping the count icon opens the list of words found so far, as menu item 1 does.
		onMenuAction(1);		
	}
   //------------------------------added words recorded----------------------------------------------------------------------------------
	private void recordWord(Map<String,String> pWord) {
		// Bookmarks the found word in the session and shows progress as found/target, e.g.
		// "12/30".
		VocabSession.getInstance().addBookmark(pWord);
		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(VocabSession.getInstance().getBookmarkCount())+"/"+m_nFinishNum);
	}

   // --------------------------- text to speech ----------------------------------------------------
	private void speakWord(String word) {
		// Tags are removed, then commas, periods, tildes, ellipses and hyphens become spaces
		// before speaking.
		word=KoreanMemoUtils.stripTags(word);
	
		if(word!=null) word=word.replaceAll("[,.~…-]", " ");
		// Web speech is preferred when the network was up at start and the setting allows it.
		// Otherwise the local engine is used only if onInit marked it enabled.
		if (m_bNetworkConnected && m_bWebSpeak) { //use Network
			SpeechTask task = new SpeechTask(this, 4, word, false, null);
			task.execute();//要求背景工作開始處理
		} else
			if (VocabSession.getInstance().enabled && mTts != null)
				mTts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
	}
	/**
	 * Restores the found/target text, e.g. after a hint word replaced it.
	 */
	private void updateQuizCount(View v) {
		TextView textView = (TextView)v;
		String str=String.valueOf(VocabSession.getInstance().getBookmarkCount())+"/"+m_nFinishNum;
		textView.setText(str);
	}   

	/**
	 * The dictionary option is added only when the network is connected at the moment the menu
	 * opens.
	 */
	private void showHintMenu(View v) {
		ChoiceDialog popup = new ChoiceDialog(this, 0);

		popup.addItem(1, R.string.testingHintText2);
		if( KoreanMemoUtils.isNetworkConnected(this) )
			popup.addItem(2, R.string.dictionary);
		popup.setOnItemClickListener((action, which) -> onHintMenuItemClick(action, which));
		popup.show(v);
	}
	/**
	 * Leaves with RESULT_CANCELED; unlike the back key, this path does not clear the session's
	 * study list or bookmarks.
	 */
	private void closeActivity(View v) {
 	   setResult(RESULT_CANCELED,null);
 	   finish();
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait trigger a relayout; other orientation values are ignored.
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			applyOrientation(newConfig.orientation);
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.bubble_pop_test);
		// Non-premium users get a fullscreen window.
		if (!KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	   
	    WordBook.getInstance().init(this, null);	
	    
	    // Minimum learning value passed to rebuildStudyList, used when preferences are
	    // unavailable.
	    int nLearningAtleast=3;
	    SharedPreferences settings = KoreanMemoUtils.getPreferences((Context) this);
	    if (settings!=null) {
	    	m_bReadVocab=settings.getBoolean("game_read_vocab", true);
	    	m_nMax=settings.getInt("game_word_bubble_pop_size", 5);
			m_nFinishNum=settings.getInt("bubble_pop_finish_num", 30);
			m_bWebSpeak=settings.getBoolean("UseWebSpeak", true); 
			nLearningAtleast=settings.getInt("m_nLearningAtleast", 3); 
		}
	    VocabSession.getInstance().rebuildStudyList(nLearningAtleast);
	    // With no study words there is nothing to play, so the activity closes immediately.
	    if( VocabSession.getInstance().isStudyEmpty() ){
	    	finish();
	    	return;
	    }
	    long avg=0;/*finding average length*/
	    int nSize=0;/*under 2c is not included*/
	    
	    // Averages lengths of tag-stripped Korean words with at least two characters. For example,
	    // lengths 1, 2, 3 and 4 give (2+3+4)/3 = 3, and the one-character word is skipped.
	    for( int i=0, j=VocabSession.getInstance().getStudySize() ; i<j ; i++ ){
	    	Map<String,String> wordmap = (Map<String, String>) VocabSession.getInstance().getStudyItem(i);
	    	String word= KoreanMemoUtils.stripTags(wordmap.get("Kr"));
	    	if(word.length()>=2) {
	    		avg+=word.length();
	    		nSize++;
	    	}
	    }
	    // If every word is shorter than two characters, no valid answer can exist, so the activity
	    // closes.
	    if(nSize==0) { //all 2c
    		finish();
	    	return;
	    }
	    m_nAvg=(int)(avg/nSize);

	    m_bNetworkConnected=KoreanMemoUtils.isNetworkConnected(this);
		// Initialisation is asynchronous; onInit is called later with the result.
		mTts = new TextToSpeech(getApplicationContext(), this);

	    ImageView close=(ImageView)findViewById(R.id.ivBack2Main);
	    close.setOnClickListener(view -> closeActivity(view));
	    TextView title=(TextView)findViewById(R.id.tvTestTitle); 
	    title.setText(getIntent().getStringExtra("TestKind"));
	    ImageView menu=(ImageView)findViewById(R.id.ivMenu); 
		if (menu != null) {
			menu.setVisibility(View.VISIBLE);
			menu.setOnClickListener(view -> showPopupMenu(view));
		}
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		ImageView hint=(ImageView)findViewById(R.id.ivHint);
	    hint.setOnClickListener(view -> showHintMenu(view));
	    ImageView countbtn=(ImageView)findViewById(R.id.ivQuizCount);
	    countbtn.setOnClickListener(view -> onQuizCountClick(view));
	    
	    // Tapping the count text restores it after a hint overwrote it.
	    TextView tvCount=(TextView)findViewById(R.id.tvQuizCount);
	    tvCount.setEnabled(true);
	    tvCount.setOnClickListener(view -> updateQuizCount(view));
	    
	    Button submit=(Button)findViewById(R.id.btnNextQuiz);
	    submit.setText(R.string.ok);
	    submit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
	    // Hidden until the view reports through onCanSubmit that the current tiles can be
	    // submitted.
	    submit.setVisibility(View.INVISIBLE);
	    submit.setOnClickListener(view -> startSearch(view));
	    
	    m_SurfaceView=(bubble_pop_draw_word)this.findViewById(R.id.surfaceView1);
	    m_SurfaceView.setBackgroundColor(Color.TRANSPARENT);
	    m_SurfaceView.setColumns(m_nMax);
	    m_SurfaceView.setBroadcaseListener(new bubble_pop_draw_word.BroadcastListener() {
			@Override	    	
			public void onAnswerReady() {
				showResultDialog();
			}
			@Override
			public void onCanSubmit(boolean submitVisible) {
				findViewById(R.id.btnNextQuiz).setVisibility(submitVisible ? View.VISIBLE : View.INVISIBLE);					
			}
	    });
		// Restarted from zero in onCreate and restartGame.
		timer = (Chronometer)findViewById(R.id.crChronometer);
    	timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();    
	}
	
    @Override
    public void onDestroy() {
    	// Scores are saved before releasing the view, the TTS engine and the banner.
    	WordBook.getInstance().saveScores();
    	if (m_SurfaceView != null){
    		m_SurfaceView.release();
    		m_SurfaceView = null;
    	}
		if (mTts != null) {
			mTts.stop(); // 不管有沒有正在朗讀的聲音，請停止
			mTts.shutdown(); // Don't forget to shutdown TTS！
			mTts = null;
		}
		if(admobview!=null) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if( linearLayout!= null ) linearLayout.removeView(admobview);
            admobview.removeAllViews();
            admobview.destroy();
            admobview = null;
		}
       super.onDestroy();

    }	
	 
	/**
 	 * Implements TextToSpeech.OnInitListener.
 	 */
	@Override
	public void onInit(int status) {
		// TTS引擎初始化完成，status狀態值為SUCCESS或ERROR
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			// Set preferred language to Korean.
			// Note that a language may not be available, and the result will
			// indicate this.
			try {
				// Korean missing or unsupported disables local speech through the shared session
				// flag, and any exception does the same.
				int result = mTts.setLanguage(Locale.KOREAN); // 設定TTS語言為韓語
				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Language data is missing or the language is not supported.
					VocabSession.getInstance().enabled = false;
				} else {
					// The TTS engine has been successfully initialized.
					VocabSession.getInstance().enabled = true;
				}
			} catch (Exception e) {
				VocabSession.getInstance().enabled = false;
			}
		} else {
			// Initialization failed.
			VocabSession.getInstance().enabled = false;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back clears the session's study list and bookmarks before leaving with
		  // RESULT_CANCELED.
		  if( keyCode == KeyEvent.KEYCODE_BACK ) {//back to main
			  VocabSession.getInstance().clearStudy();
			  VocabSession.getInstance().clearBookmarks();
			  setResult(RESULT_CANCELED,null); 
			  finish();
			  return true;
		  }
		  return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		  // The hardware menu key opens the same popup as the menu icon. callOnClick exists from
		  // API 15; older devices use performClick.
		  if( keyCode == KeyEvent.KEYCODE_MENU ) {
			  View _View=  findViewById(R.id.ivMenu);
			  if( _View != null ){
					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
						_View.callOnClick();
					} else {
						_View.performClick();
					}
			  }
			  return true;
		  }
		  return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onPause() {//Ad
		// The banner is paused before the activity pauses and resumed after it resumes.
		if(admobview!=null) admobview.pause();
		super.onPause();
	}
	@Override
	public void onResume() {//Ad
		super.onResume(); 
		if(admobview!=null) admobview.resume();
	}
	@Override
	public void onStart() {
		super.onStart();		
		// Runs on every start, so the layout, banner and counters match the current configuration
		// and session.
		this.applyOrientation(this.getResources().getConfiguration().orientation);
		refreshStats();
		
		KoreanMemoUtils.applyTypefaceToIds(this, false, new int[]{
			R.id.tvTestTitle,
			R.id.tvScore,
			R.id.tvQuizCount,
			R.id.tvCorrect,
			R.id.tvAcross
		});
		KoreanMemoUtils.applyTypeface(this, false, new TextView[]{timer});
	}
	//-----------------------------------------------------------------------------------------------------------------------------
	
	// 產生新的提示用單字
	private Map<String, String> pickHintWord() {
		// First samples study words at random, with repeats. It keeps the one with the highest
		// matchWord score, skipping words shorter than two characters and those scoring -1.
		Map<String, String> foundItem = null;
		int nSize=VocabSession.getInstance().getStudySize();
		//選一個可能的單字
		double d =Math.random()*100;
	 	// Target number of usable candidates, e.g. 50 study words and d = 40 gives k = 20.
	 	int k=(int)(nSize * d / 100);
		SecureRandom sr = new SecureRandom();
		int maxScore=-1;
		for( int i=0 ; i<nSize; i++ ){
			int randomIdx=sr.nextInt(nSize);
			HashMap<String,String> wordmap = VocabSession.getInstance().getStudyItem(randomIdx);
			String kr = KoreanMemoUtils.stripTags(wordmap.get("Kr"));
			if( kr.length()<2 ) continue;
			int score=m_SurfaceView.matchWord(kr);
			if(score==-1) continue;
			if(score>maxScore) {
				maxScore=score;
				foundItem=wordmap;
			}
			k--;
			// Sampling stops after k usable candidates, or after any usable one with about a 33%
			// chance, so fewer than k are usually checked.
			if(k<=0) break;//找到這麼多可能
			d =Math.random()*100;
			if(d>67.0) break;//67%
		}
		// If no study word fits, the whole word book is sampled instead. After the first usable
		// word is found, each later iteration stops with about a 68% chance.
		if(maxScore==-1) {
		   List<Map<String,String>> list = WordBook.getInstance().getEntries();
		   if (list == null)
		       return null;
		   sr = new SecureRandom();
		   for( int i=0, j=list.size() ; i<j ; i++ ){
				// 隨機取出詞彙的 Map 物件取出
				if( maxScore!=-1 ) {
					d =Math.random()*100;
					if(d<=68.0) break;
				}
				Map<String,String> wordmap = list.get(sr.nextInt(list.size()));
				if( wordmap == null )
					continue;
				String kr = KoreanMemoUtils.stripTags(wordmap.get("Kr"));
				if( kr.length()<2 ) continue;
				int score=m_SurfaceView.matchWord(kr);
				if(score==-1) continue;
				if(score>maxScore) {
					maxScore=score;
					foundItem=wordmap;
				}
		   }
		}
		// Null means no word in either list can be formed from the current tiles.
		return foundItem;
	}
	private void restartGame(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The study index is reset only if it has run past the end; otherwise the next round
		// continues from it.
		if( VocabSession.getInstance().getStudyIndex()>=VocabSession.getInstance().getStudySize())
			VocabSession.getInstance().resetStudyIndex();
		VocabSession.getInstance().clearBookmarks();
		// All session counters go back to zero, so the next round starts as a fresh game.
		VocabSession.getInstance().answerCount = 0;
		VocabSession.getInstance().skipCount=0;
		VocabSession.getInstance().wrongCount=0;
		m_SurfaceView.clearTiles();
		m_SurfaceView.setColumns(m_nMax);
		refreshStats();
	    if (timer != null) {
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		}         
	}
	private void showStatsDialog(View v) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.already_used)
		.setMessage(VocabSession.getInstance().buildExportText(true))
 		.setNeutralButton(R.string.cancel,  (dialog, whichButton) -> dismissDialog(dialog, whichButton))
		 .show();	
	}
	private void exitActivity(DialogInterface dialog, int which) {
		dialog.cancel();
		// Cleared so no later call to showResultDialog stops this chronometer or reads its base.
		timer=null;
		setResult(RESULT_OK,null);//not called when back
 		finish();
 	}
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	private boolean showPopupMenu(View view) {
		// Returns without building a new menu while one is already showing.
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
		popupMenu.setOnItemClickListener((action, which) -> onMenuItemClick(action, which));
		popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
		popupMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
		// The label shows the current state of the read-aloud setting.
		popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":" + getString(m_bReadVocab?R.string.on:R.string.off));
		// Id 6 opens the bubble-size picker in onMenuAction.
		popupMenu.addItem(1, 6, 0, R.string.testingTurnUser);
    	popupMenu.addItem(2, 7, 0, R.string.readme);
    	popupMenu.show(view);		
		popupMenu.setStyle(4);
		return true;    
	}			
	private void refreshStats() {
		// Writes found/target, found count, unfound count and total score into the header views.
		TextView textView = (TextView) findViewById(R.id.tvQuizCount);
		String countString=String.valueOf(VocabSession.getInstance().getBookmarkCount())+"/"+m_nFinishNum;
		textView.setText(countString);
		textView = (TextView) findViewById(R.id.tvCorrect);
		textView.setText(String.valueOf(VocabSession.getInstance().answerCount));
		textView = (TextView) findViewById(R.id.tvAcross);
		textView.setText(String.valueOf(VocabSession.getInstance().skipCount));
		textView = (TextView) findViewById(R.id.tvScore);
		textView.setText(String.valueOf(WordBook.getInstance().getScore()));
	}
	
	private void updateBubbles(boolean bOver) {	  
        // Extra bubbles grow with correct answers, capped at m_nMax. For example, m_nMax 5 and 30
        // answers gives 150/70 = 2, so the view gets m_nAvg+2. With 100 answers, 500/70 = 7 is
        // capped to 5.
        int i=VocabSession.getInstance().answerCount*m_nMax/70;//增加泡泡
        if(i>m_nMax) i=m_nMax;
          
	    if( m_SurfaceView != null )
	    	m_SurfaceView.replenish( m_nAvg+i, bOver );
	}	
	private void onSearchResult(Map oEntry){        	
       	try{          		
			// The progress marker is hidden and input unlocked first, so the tiles are usable
			// again whatever the result.
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			m_SurfaceView.setInputLocked(false);//搜尋完釋放鎖定
       		if( oEntry != null ){
				String kr = KoreanMemoUtils.stripTags(( String)oEntry.get("Kr")); // Only need the normal text
           		if(m_bReadVocab) speakWord(kr);
           		recordWord(oEntry);
       			VocabSession.getInstance().answerCount++;  	 
       			m_SurfaceView.showEffect(1);       			
				WordBook.getInstance().updateScore(oEntry,1,false);				
				m_SurfaceView.flushAnswer();
       			// Reaching the finish target sets wrongCount to the target so showResultDialog
       			// awards it as a bonus. The early return skips the refill.
       			if (m_nFinishNum <= VocabSession.getInstance().getBookmarkCount()) {
       				refreshStats();
       				VocabSession.getInstance().wrongCount=m_nFinishNum;
       				showResultDialog();
       				return;
       			}
       		} else {
       			// An unfound word counts as a skip, costs one point, and its tiles go back to the
       			// board.
       			VocabSession.getInstance().skipCount++;
       			m_SurfaceView.showEffect(-1);
		   		WordBook.getInstance().addScore(-1);
		   		showToastRes(R.string.dictionary_unfound_word,-150,Gravity.CENTER);
          		m_SurfaceView.returnAnswerTiles();                     
       		} 
    	  refreshStats();
    	  // bOver is true only on a found word that makes answerCount a multiple of 10, e.g. the
    	  // 10th or 20th.
    	  boolean bOver=(oEntry != null) && (VocabSession.getInstance().answerCount % 10 == 0);// 如果有答對一個單字，而且是第十的倍數
    	  // The refill waits two seconds, which gives the feedback effect time to finish.
    	  new Handler().postDelayed(() -> updateBubbles(bOver), 2000);
    	}catch (Exception e) {}
   }  
    private void startSearch(View v) {
		String keyword = m_SurfaceView.getText();
		// Words shorter than two characters are rejected before any search.
		if (keyword.length() < 2) {
			showToastRes(R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		m_SurfaceView.fanAnswerRow();
		v.setVisibility(View.INVISIBLE);
		// Input stays locked until onSearchResult runs, so the tiles cannot change during the
		// background search.
		m_SurfaceView.setInputLocked(true);
   	 	findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);  
		//Async Call
		WordSearchTask task = new WordSearchTask(keyword, oEntry -> onSearchResult(oEntry));
		task.execute();//要求背景工作開始處理
	}

	private boolean onMenuAction(int id){
		// The editor is only used by case 5; the other cases persist through their setter
		// callbacks.
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		switch (id){				
			case 1://already_used
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.already_used)
						.setMessage(VocabSession.getInstance().buildExportText(true))
						.setNeutralButton(R.string.cancel, (dialog12, whichButton) -> dismissHelpDialog(dialog12, whichButton))
						.show();
				return true;
			case 2: //m_nFinishNum
				// Range 20..1000, starting at the current target; setFinishNum applies and saves
				// the value.
				KoreanMemoUtils.showRangePicker(this,20,1000,m_nFinishNum,null, nSetValue -> setFinishNum(nSetValue));
				return true;				
			case 5: //read vocab aloud			
				m_bReadVocab = !m_bReadVocab;
				Toast.makeText(getApplication(), m_bReadVocab?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();
				editor.putBoolean("game_read_vocab", m_bReadVocab);
				editor.apply();		
				return true;
			case 6: //m_nMax
				// Range 4..8; setBubbleSize applies the value and restarts the round.
				KoreanMemoUtils.showRangePicker(this,4,8,m_nMax,null, nSetValue -> setBubbleSize(nSetValue));
				return true;
			case 7://readme		
			    final String message = this.getString(R.string.bubble_pop_info);
			    dialog=new AlertDialog.Builder(this)
						.setTitle(R.string.readme)
						.setMessage(message)
						.setNeutralButton(R.string.quit, (dialog13, which) -> dismissStatsDialog(dialog13, which))
						.show();
			    return true; 
		}                                 
		// Ids other than 1, 2, 5, 6 and 7 are not handled.
		return false;                                 
	} 
	private static void dismissHelpDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	private static void dismissStatsDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	//----------------------------------------------------------------------------------------------------------------
	public interface OnTaskCompleteListener {
		public void onTaskCompleted(Map<String,String> result);
	}
	// Task Async Call ，需要傳入 覺得是目標物件哪些東西先自行產生，第一為輸入型態，第二個是途中的參數，第三個是結果型態
	public class WordSearchTask extends AsyncTask<Void,Integer,Void> {
		
		//宣告參數
		String query;      //目標字串  
		/**
		 * Stays null unless a word-book entry matches; onPostExecute passes it on as is.
		 */
		Map<String,String> foundEntry;
		OnTaskCompleteListener listener;
        //建構子
        WordSearchTask(String s, OnTaskCompleteListener onTaskCompleteListener){
	        query=s;
	        foundEntry=null;
	        listener = onTaskCompleteListener;
        }    
     @Override
     protected Void doInBackground(Void... vvoid) {//背景作業，裡面不能操作畫面物件
    	 // Any exception ends the search with foundEntry still null, which the caller treats as
    	 // not found.
    	 try {    		 
	 		List<Map<String,String>> dictionary = WordBook.getInstance().getEntries();// 取得全部的字典單字
	      	if (dictionary == null ) { //資訊有誤，不執行
	    		 return null; 
	     	} 	
	      	// Entries shorter than the query are skipped before any comparison.
	      	int nQueryLength=query.length();
	      	boolean bRegular=false;
	      	Pattern mPattern=null;
	    	// '=' is the wildcard tile and becomes the regex '.'. For example, "사=" matches any
	    	// two-character word starting with 사. Other regex metacharacters in the query are also
	    	// read by Pattern.
	    	if(query.contains("=")) {
	    		bRegular=true;
	    		query = query.replaceAll("=", ".");
		   		try {
		   			 mPattern = Pattern.compile(query);
		   		} catch (PatternSyntaxException e) {
		   			 // An invalid pattern is left null, and the loop returns with no result at the
		   			 // first entry that passes the length check.
		   			 mPattern=null;
		   		}	    	  		
	    	}
	     	for (Map<String,String> oEntry : dictionary) {//檢查字典裡每一個單字              	
	     		String kr = KoreanMemoUtils.stripTags(oEntry.get("Kr"));
	     		if(kr==null) continue;
	     		if(nQueryLength>kr.length()) continue;
	     		if (!bRegular) {
	     			// Without a wildcard, only an exact match of the tag-stripped word counts.
	     			if(!kr.equals(query)) continue;       			
	     		} else {
	     	   		if (mPattern==null) return null;
	     			// matches() requires the whole word to match, not just a part of it.
	     			if (!mPattern.matcher(kr).matches()) continue;
	     		}
	 			// The first match in word-book order wins.
	 			foundEntry=oEntry;//有找到  
	 			break;
	     	} // End For	

    	 } catch (Exception e) { }
		return null;
    	} // End doInBackground Function

     @Override
     protected void onPostExecute(Void oVoid) {      // 背景作業完成後的處理
        // Runs on the UI thread, so the listener may touch views.
        super.onPostExecute(oVoid);
        try{
	    	if(listener!=null)
	    		listener.onTaskCompleted(foundEntry);
        }catch (Exception e){/*may be closed*/}
     	}
	}
	/**
	 * Changes only the target, not the counts, so a round in progress continues toward the new
	 * number; the value is persisted.
	 */
	private void setFinishNum(int nSetValue) {
		m_nFinishNum=nSetValue;
		refreshStats();
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("bubble_pop_finish_num", m_nFinishNum);
		editor.apply();	
	}
	private void setBubbleSize(int nSetValue) {
		// The column count cannot change mid-round, so the round is reset: the study index is
		// always reset, counters and bookmarks are cleared, and the board is rebuilt. The timer is
		// not restarted.
		m_nMax=nSetValue;
		VocabSession.getInstance().resetStudyIndex();
		VocabSession.getInstance().clearBookmarks();
		VocabSession.getInstance().answerCount=0;
		VocabSession.getInstance().skipCount=0;
		VocabSession.getInstance().wrongCount=0;
		m_SurfaceView.clearTiles();
		m_SurfaceView.setColumns(m_nMax);
 		refreshStats();		
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("game_word_bubble_pop_size", m_nMax);
		editor.apply();	
	}	
}
