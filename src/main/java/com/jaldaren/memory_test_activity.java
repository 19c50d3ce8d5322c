/*
 * Runs a card-matching memory game in which each word appears on two face-down buttons and the
 * player flips two at a time to find pairs. Board size comes from saved preferences or the menu;
 * rebuildBoard lays out the buttons and sizes the cards array, then prepareCards fills and
 * shuffles it and loads the word list. A tap reveals a card and may speak its Korean text; the
 * second tap schedules a delayed message so that MatchHandler compares both cards on the UI
 * thread. The selections are guarded by a shared lock. Scores, bonus and history go to WordBook
 * when every pair is found.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.words.koreans.R;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the TextToSpeech init listener, so onInit decides whether offline speech is
 * available.
 */
public class memory_test_activity extends Activity implements
		TextToSpeech.OnInitListener{	
	private AdView adView=null;
	private TableLayout cardTable;
	private Chronometer timer=null;
	
	private CardClickListener cardClickListener;
	/**
	 * The card flipped first in the current turn, or null when no card is face-up and unmatched.
	 */
	private Selection firstSelection;
	/**
	 * Non-null only while two cards are face-up and waiting for MatchHandler to compare them.
	 */
	private Selection secondSelection;
	private MatchHandler matchHandler;
	/**
	 * Static, so one monitor is shared by every instance of this activity; it guards the two
	 * selections between the click listener, the timer thread and the handler.
	 */
	private static Object lock=new Object();
	/**
	 * Indexed [column][row]; dimensions and pairCount are set only by rebuildBoard.
	 */
	private int[][] cards;
	/**
	 * pairCount is half the cell count, rounded down, so a 3 by 5 board has 7 pairs and one unused
	 * cell.
	 */
	private int rowCount=0,colCount=0,pairCount; 
	
	private List<Map<String, String>> wordList=null;	
	
	public class Selection{
		public int row, col;
		public Button button;
		/**
		 * showCard passes the column as _row and the row as _col, so row holds the column index
		 * and col the row index; checkMatch reads cards[row][col] to match this.
		 */
		public Selection(Button b,int _row,int _col){row=_row;col=_col;button=b;}
	}
	
	int correctCount=0;
	int wrongCount=0;
	
	private float fontSize=3;
	private int learningAtLeast=1;
	private int testMethod=1;
	private boolean speechOn=true;
	private TextToSpeech tts=null;
	private boolean adEnabled=false;
	private boolean useWebSpeak=true;
	private boolean resetOnWrong=true;
	
	class MatchHandler extends Handler{
		/**
		 * Runs on the thread the handler was created on, which onCreate makes the UI thread, so
		 * touching buttons and views here is allowed.
		 */
		public void checkMatch(){
			TextView tv=null;
			int val=0;
			// Dividing by 100 drops the side digit, so two cards match when they carry the same
			// word index even though their sides differ.
			if ((cards[secondSelection.row][secondSelection.col]/100)==
				(cards[firstSelection.row][firstSelection.col]/100)) 
			{
				// Disabling matched buttons keeps them face-up and out of any later turn.
				firstSelection.button.setEnabled(false);
				secondSelection.button.setEnabled(false);
				// Each channel is drawn below 200, and both cards of a pair share one color.
				int color=Color.rgb((int)(Math.random()*200), 
				(int)(Math.random()*200), (int)(Math.random()*200));
				firstSelection.button.setTextColor(color);
				secondSelection.button.setTextColor(color);
				int idx=cards[secondSelection.row][secondSelection.col]/100;
				Map<String, String> wMap=wordList.get(idx);
				// The matched word's score is raised by 1; resetOnWrong comes from the
				// m_bWrongReset preference.
				com.belrenex.WordBook.getInstance().updateScore(wMap, 1, resetOnWrong);
				correctCount++;
				
				// Every pair found ends the game.
				if (correctCount>=pairCount) {
					int score=pairCount;
					// Elapsed milliseconds since the chronometer base, which rebuildBoard resets
					// for each new board.
					long record=SystemClock.elapsedRealtime()-
							timer.getBase();
					timer.stop();
					timer=null;
					AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(
						memory_test_activity.this);
					dialogBuilder.setTitle(R.string.finishMatch);
					dialogBuilder.setCancelable(false);
					// Par time in seconds: 6 pairs give 6*6-8 = 28 seconds.
					int speedStd=pairCount*6-8;
					if (record<speedStd*1000) {
						// Two bonus points per second under par: with par 28 and record 20000 ms,
						// add = 56 - 40 = 16. Because record is below speedStd*1000, record/500 is
						// below speedStd*2 and add is at least 1.
						int add=speedStd*2-(int)(record/500);
						score+=add;
						com.belrenex.WordBook.getInstance().addScore(add);
						dialogBuilder.setIcon(R.drawable.sm9);
						dialogBuilder.setMessage(getString(R.string.speedMatch)+
								add+getString(R.string.test_title6)
								+String.valueOf(com.belrenex.WordBook.
								getInstance().getScore()));
					}else dialogBuilder.setIcon(R.drawable.sm7);
					// Subtracting the run length from the current wall-clock time gives the time
					// the run began.
					com.belrenex.WordBook.getInstance().addHistory(
						System.currentTimeMillis()-record, (int)record, 
						pairCount, score,0);
					// The dialog cannot be cancelled, so its only button closes the game.
					dialogBuilder.setNeutralButton(R.string.ok, 
					(dlg,which)->onFinishDialogClosed(dlg,which));
					dialogBuilder.show();
				}	
				tv=(TextView)findViewById(R.id.tvScore);
				tv.setText(String.valueOf(com.belrenex.WordBook.
						getInstance().getScore()));
				tv=(TextView)findViewById(R.id.tvCorrect);
				val=correctCount;
			}else {
				// A mismatch turns both cards face-down again by restoring the back drawable and
				// clearing the text.
				firstSelection.button.setBackgroundResource(R.drawable.widgetbk_bg);
				firstSelection.button.setText("");
				secondSelection.button.setBackgroundResource(R.drawable.widgetbk_bg);
				secondSelection.button.setText("");
				wrongCount++;
				tv=(TextView)findViewById(R.id.tvAcross);
				val=wrongCount;
			}
			tv.setText(String.valueOf(val));
			// Clearing both selections reopens onClick, which ignores taps while both are set.
			firstSelection=null;
			secondSelection=null;
		}
		private void onFinishDialogClosed(DialogInterface dialog,int which){
			dialog.cancel();
			finish();
		}	
		
		@Override
		public void handleMessage(Message msg) {
			// Rechecks both selections under the lock, since the board may have been reset between
			// scheduling and delivery.
			synchronized (lock) {
				if (firstSelection!=null && secondSelection!=null) checkMatch();
			}
		}
	}	
	
	class CardClickListener implements View.OnClickListener{
		
		/**
		 * Parameters are in column, row order, matching the decoding in onClick.
		 */
		private void showCard(Button b,int col,int row) {
			b.setBackgroundResource(R.drawable.widget_bg);
			int idx=cards[col][row]/100;
			Map<String, String> wMap=wordList.get(idx);
			String msg;
			boolean showTransFirst=true;
			if (testMethod==1) {
				// With test method 1, side 1 shows the translation text cut to 18 characters and
				// side 0 shows the Korean; otherwise side 0 shows Korean plus a 10-character
				// translation and side 1 shows Korean alone.
				if ((cards[col][row]%100)!=0) {
					showTransFirst=false;
					msg=KoreanMemoUtils.truncateText(
							com.belrenex.VocabSession.getInstance().
							getDisplayText(wMap),18);
				}
				else msg=KoreanMemoUtils.stripTags(wMap.get("Kr"));
			}else {
				if ((cards[col][row]%100)==0)
					msg=KoreanMemoUtils.stripTags(wMap.get("Kr"))+" "+
						KoreanMemoUtils.truncateText(com.belrenex.VocabSession.
								getInstance().getDisplayText(wMap),10);
				else msg=KoreanMemoUtils.stripTags(wMap.get("Kr"));
			}
			b.setText(msg);
			// Under test method 1 only Korean-side cards are spoken; other methods leave
			// showTransFirst true, so every revealed card is spoken.
			if (speechOn && showTransFirst) {
				String pronounce=wMap.get("Kr");
				pronounce=KoreanMemoUtils.stripTags(pronounce);
				// The listed punctuation becomes spaces before the text is spoken.
				if (pronounce!=null)
					pronounce=pronounce.replaceAll("[,.~\\-\u2026]", " ");
				// The web speech task is used when the network was up at onStart and UseWebSpeak
				// is set; otherwise the device engine speaks, if onInit found Korean support.
				if (adEnabled && useWebSpeak) {
					new SpeechTask(memory_test_activity.this,4,
							pronounce,false,null).execute();
				}
				else if (com.belrenex.VocabSession.getInstance().enabled && 
							tts!=null)
					tts.speak(pronounce,TextToSpeech.QUEUE_FLUSH, null);
			}
			if (firstSelection==null) 
				firstSelection=new Selection(b, col, row);
			else {
				// Tapping the first card again returns before a second selection exists, so the
				// turn continues; the card has already been redrawn and spoken once more.
				if (firstSelection.row==col && firstSelection.col==row)
					return; //Double click
				secondSelection=new Selection(b, col, row);						
				// A local java.util.Timer, separate from the Chronometer field of the same name;
				// it is not a daemon and cancels itself after its single run.
				final Timer timer=new Timer(false);
				TimerTask tt=new TimerTask(){
					@Override
					public void run() {
						try {
							synchronized (lock){
								// Sending a message instead of calling checkMatch hands the
								// comparison to the UI thread after the 500 ms delay that lets the
								// player see both cards.
								matchHandler.sendEmptyMessage(0);
							}
						}catch (Exception e) {}
						timer.cancel();
					}				
				};
				timer.schedule(tt,500);
			}			
		}
		
		@Override
		public void onClick(View view) {
			synchronized (lock){
				// Taps are ignored while two cards wait for comparison, so at most two cards are
				// unmatched and face-up.
				if (firstSelection!=null && secondSelection!=null) return;
				int retVal=view.getId();
				// Reverses createCard's id encoding: id 203 gives column 2, row 3. Rows must stay
				// below 100 for this to work.
				int col=retVal/100;
				int row=retVal%100;
				showCard((Button)view,col,row);
			}
		}		
	}
	
	private View createCard(int col,int row){
		Button b=new Button(cardTable.getContext());
		b.setBackgroundResource(R.drawable.widgetbk_bg);
		// Encodes the cell position into the view id, read back in onClick.
		b.setId(col*100+row);
		b.setOnClickListener(cardClickListener);				
		b.setMaxLines(2);
		b.setTextSize(fontSize);
		// Clearing the transformation method shows text exactly as set rather than in the button's
		// default style.
		b.setTransformationMethod(null);
		KoreanMemoUtils.applyTypeface(this, false, b);
		return b;
	}
	
	/**
	 * Switches the control bar between horizontal and vertical and shows horizontal_hide only in
	 * portrait, then, when online, replaces any existing banner with a new one unless the user is
	 * premium.
	 */
	private void updateOrientation(int orient){
		LinearLayout.LayoutParams params=new LinearLayout.
			LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	    if (orient==Configuration.ORIENTATION_LANDSCAPE)  //Horizontal	    	
	    {
	    	LinearLayout play_bar=(LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			play_bar.setOrientation(LinearLayout.HORIZONTAL);			
			View hzv=findViewById(R.id.horizontal_hide);
			hzv.setVisibility(View.GONE);
	    }else if (orient==Configuration.ORIENTATION_PORTRAIT) //Vertical
	    {
	    	LinearLayout play_bar=(LinearLayout)findViewById(R.id.title_bar_ctrl_hv);		
			play_bar.setOrientation(LinearLayout.VERTICAL);			
			View hzv=findViewById(R.id.horizontal_hide);
			hzv.setVisibility(View.VISIBLE);
	    }
	    // Any failure while setting up the banner is swallowed, so the game still runs without an
	    // ad.
	    try {
			if (KoreanMemoUtils.isNetworkConnected(this))
			{
				LinearLayout linearLayoutAdviewContainer=
					(LinearLayout)findViewById(R.id.linearLayoutAdmob);
				// The old banner is removed and destroyed before a new one is made, so orientation
				// changes never stack banners.
				if (adView!=null) {
					if (linearLayoutAdviewContainer!=null) 
						linearLayoutAdviewContainer.removeView(adView);
					adView.removeAllViews();
					adView.destroy();
					adView=null;
				}
				if (KoreanMemoUtils.isPremium(this))
					linearLayoutAdviewContainer.setVisibility(View.GONE);
				else {
					if (KoreanMemoUtils.isNetworkConnected(this))
						adView=new AdView(this);					    	
				}
							
				if (adView!=null && linearLayoutAdviewContainer!=null)
				{
					adView.setAdUnitId(
						"ca-app-pub-0000000000000000/0000000000");
					adView.setAdSize(AdSize.SMART_BANNER);				    	
					linearLayoutAdviewContainer.addView(adView);	
					adView.loadAd(
						new AdRequest.Builder().build());
				}    
		    	
			}
		} catch (Exception e) {}	    
	}	
	
	private static void cancelDialog(DialogInterface dialog,int which){
		dialog.cancel();
	}
	private static void setColsValue(View vctrl,int value){
		((Button)vctrl).setText(String.valueOf(value));
	}
	private static void setRowsValue(View vctrl,int value){
		((Button)vctrl).setText(String.valueOf(value));
	}
	/**
	 * OK handler of the custom-size dialog: the two buttons hold the sizes chosen in the range
	 * pickers, which are saved and then applied as a fresh game.
	 */
	private void applyTurnSettings(Button btnCols,Button btnRows,
								   DialogInterface dialog,int which){
		dialog.dismiss();
		try {
			colCount=Integer.valueOf(btnCols.getText().toString().trim());
			rowCount=Integer.valueOf(btnRows.getText().toString().trim());
			SharedPreferences.Editor editor=KoreanMemoUtils.getEditor(this);
			editor.putInt("test_turn_col", colCount);
			editor.putInt("test_turn_row", rowCount);
			editor.apply();					
			// rebuildBoard must run before prepareCards, because it allocates cards and sets
			// pairCount, both of which prepareCards uses.
			rebuildBoard();		
			firstSelection=null;
			prepareCards();
			correctCount=0;
			wrongCount=0;
			secondSelection=null;
		}catch (Exception ex) {}
	}
	/**
	 * Columns can be chosen from 1 to 4; the choice only updates the button text until OK is
	 * pressed.
	 */
	private void pickCols(View btn2Set){
		KoreanMemoUtils.showRangePicker(this, 1, 4, colCount, null,
							value -> setColsValue(btn2Set,value));
	}
	/**
	 * Rows can be chosen from 4 to 16.
	 */
	private void pickRows(View btn2Set){
		KoreanMemoUtils.showRangePicker(this, 4, 16, rowCount, null,
							value -> setRowsValue(btn2Set,value));
	}
	
	private TableRow createRow(int row) {
		TableRow tr=new TableRow(cardTable.getContext());
		tr.setHorizontalGravity(Gravity.CENTER);
		// A width of 1 with MATCH_PARENT height, paired with the table's row height of 1, gives
		// the cards a shared cell size.
		TableRow.LayoutParams lp=new TableRow.LayoutParams(1,
			TableRow.LayoutParams.MATCH_PARENT);
		for (int col = 0; col < colCount; col++) {
			// On a board with an odd cell count the last cell of the last row gets no button,
			// leaving pairCount*2 buttons.
			if (row+1==rowCount && col+1==colCount && 
					rowCount*colCount%2==1)
				break;
			View card=createCard(col,row);
			tr.addView(card,lp);		
		}
		return tr;
	}
	
	/**
	 * Resets the board for the current colCount and rowCount and restarts the chronometer; it does
	 * not fill the cards array.
	 */
	private void rebuildBoard(){
		// A new array is zero-filled; prepareCards writes the values.
		cards=new int[colCount][rowCount];
		pairCount=rowCount*colCount/2;
		TextView tv=(TextView)findViewById(R.id.tvQuizCount);
		tv.setText(String.valueOf(pairCount));
		cardTable.removeAllViews();
		TableLayout.LayoutParams lp=new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, 1);
		for (int row = 0; row < rowCount; row++) {
			TableRow tr=createRow(row);
			cardTable.addView(tr,lp);
		}
		timer.setBase(SystemClock.elapsedRealtime());
	}
	
	private void prepareCards(){
		try {
			Random rnd=new Random();
			int itemNum=0;
			for (int col=0;col<colCount;col++) 
				for (int row=0;row<rowCount;row++) {
					// word index * 100 + side of the pair (0 or 1)
					cards[col][row]=itemNum/2*100+itemNum%2;
					itemNum++;					
				}
			// Each cell swaps with a randomly chosen cell. A swap is skipped when the target is
			// the same cell or when either cell is the unused last cell of an odd board, so that
			// cell keeps its value and never reaches a visible button.
			for (int col=0;col<colCount;col++) 
				for (int row=0;row<rowCount;row++) {
					int rndX=rnd.nextInt(colCount);
					int rndY=rnd.nextInt(rowCount);
					boolean exchange=true;
					if (col==rndX&&row==rndY) exchange=false;
					if (col+1==colCount && row+1==rowCount && rowCount*colCount%2==1) 
						exchange=false;
					if (rndX+1==colCount && rndY+1==rowCount && 
							rowCount*colCount%2==1)
						exchange=false;
					if (exchange) {
						int v1=cards[col][row];
						int v2=cards[rndX][rndY];
						cards[col][row]=v2;
						cards[rndX][rndY]=v1;
					}
				}
			// Word indexes 0 to pairCount-1 in cards refer to this list, so it must hold at least
			// pairCount entries.
			wordList=com.belrenex.VocabSession.getInstance().
					buildShuffledList(learningAtLeast);

			if (wordList==null) {
				finish();
				return;			
			}
			// A short list is topped up with WordBook entries it does not already contain; the
			// activity finishes when even both sources together are too few.
			if (wordList.size()<pairCount) {
				List<Map<String, String>> lWordList=com.belrenex.WordBook.
						getInstance().getEntries();
				if (lWordList==null) {
					finish();
					return;
				}
				Set<Map<String, String>> extra=new HashSet<>(lWordList);
				extra.removeAll(wordList);
				// Example: 4 study words, 6 pairs needed and 10 extra entries pass this check, and
				// the loop below adds 2 random entries not already present.
				if (wordList.size()+extra.size()<pairCount) {
					finish();
					return;
				}
				// Random picks may repeat; the contains check skips repeats, and the check above
				// guarantees enough entries are left to end the loop.
				while (wordList.size()<pairCount) {
					Map<String, String> ws=lWordList.get((int)
							(Math.random()*50000)%lWordList.size());
					if (!wordList.contains(ws)) wordList.add(ws);					
				}	
			}
		} catch (Exception e) {finish();}
	}
	
	/**
	 * Menu ids: 0 opens settings, 2 to 5 are preset sizes and 6 opens the custom-size dialog.
	 * Returns true when the choice was handled.
	 */
	private boolean handleMenuChoice(int which){
		boolean changeCardNum=false;
		switch(which) {
			case 0:{startActivity(new Intent(this,SettingActivity.class));return true;}
			// 2 columns by 6 rows gives 12 cards and 6 pairs.
			case 2:  {colCount=2;rowCount=6;changeCardNum=true;break;}
			case 3:  {colCount=2;rowCount=8;changeCardNum=true;break;}
			case 4: {colCount=3;rowCount=4;changeCardNum=true;break;}
			case 5:  {colCount=3;rowCount=6;changeCardNum=true;break;}
			case 6:	{
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(R.string.testingTurnPoker);
				LinearLayout layout=new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout row1=new LinearLayout(this);
				row1.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv=new TextView(this);
				tv.setText(R.string.testingTurnCols);
				row1.addView(tv);
				
				final Button btnCols=new Button(this);
				btnCols.setText(String.valueOf(colCount));
				btnCols.setOnClickListener(v->pickCols(v));
				row1.addView(btnCols);
				layout.addView(row1);
				
				row1=new LinearLayout(this);
				row1.setOrientation(LinearLayout.HORIZONTAL);
				tv=new TextView(this);
				tv.setText(R.string.testingTurnRows);
				row1.addView(tv);
				
				final Button btnRows=new Button(this);
				btnRows.setText(String.valueOf(rowCount));
				btnRows.setOnClickListener(v->pickRows(v));
				row1.addView(btnRows);
				layout.addView(row1);
				
				builder.setView(layout);
				builder.setPositiveButton(R.string.ok,
					(d,which2)->applyTurnSettings(btnCols,btnRows,d,which2));				
				builder.setNegativeButton(R.string.cancel,
					(d,which2)->cancelDialog(d,which2));				
				builder.show();
				return true;
			}
		}
		// A preset size is saved under the same keys that onStart reads, then the game restarts
		// with zeroed counters.
		if (changeCardNum) {		
			SharedPreferences.Editor editor=KoreanMemoUtils.getEditor(this);
			editor.putInt("test_turn_col", colCount);
			editor.putInt("test_turn_row", rowCount);
			editor.apply();					
			rebuildBoard();		
			firstSelection=null;
			prepareCards();
			correctCount=0;
			wrongCount=0;
			secondSelection=null;
			return true;
		}
		return false;
	}
	
	private void onMenuItemSelected(com.valtalix.ActionMenu menu,
			int which) {
		handleMenuChoice(which);
	}	
	
	private com.valtalix.ActionMenu settingMenu=null;
	/**
	 * Ids passed to addItem are the values handleMenuChoice switches on. Returns without
	 * rebuilding if the menu is already showing.
	 */
	private boolean showMenu(View v) {
		if (settingMenu!=null)
			if (settingMenu.isShowing()) return true;
		settingMenu=new com.valtalix.ActionMenu(this, 1);
		settingMenu.setOnItemClickListener(
			(menu,which)->onMenuItemSelected(menu,which));			
		settingMenu.addItem(0,2,0, "2*6");
		settingMenu.addItem(0,3,0, "2*8");
		settingMenu.addItem(0,4,0,"3*4");
		settingMenu.addItem(0,5,0, "3*6");
		settingMenu.addItem(0,6,0,R.string.testingTurnUser);
		settingMenu.addItem(0,0,0,R.string.setting);
		settingMenu.show(v);
		settingMenu.setStyle(4);
		return true;
	}	
	
	/**
	 * Flips speech for revealed cards, updates the icon and saves the choice under the key that
	 * onCreate and onStart read.
	 */
	private void toggleSpeech(View v){
		speechOn=!speechOn;
		((ImageView)v).setImageResource(
			speechOn?R.drawable.lighter_on:
			R.drawable.lighter_off);		
		SharedPreferences.Editor editor=KoreanMemoUtils.getEditor(this);
		editor.putBoolean("m_bMemoryShowSpeech", speechOn);
		editor.apply();
	}

	private void closeActivity(View v){
		this.finish(); 
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE || 
			newConfig.orientation== Configuration.ORIENTATION_PORTRAIT ) 
			updateOrientation(newConfig.orientation);					 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating the handler here binds it to the UI thread, where checkMatch must run.
		matchHandler=new MatchHandler();
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.memory_test);
		// Full screen is used only for non-premium users.
		if (!KoreanMemoUtils.isPremium(this))
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		com.belrenex.WordBook.getInstance().init(this, null);
		// TestMethod selects which face of each card shows the translation in showCard; default 1.
		testMethod=getIntent().getIntExtra("TestMethod",1);
		ImageView ivMenu=(ImageView)findViewById(R.id.ivMenu);
		if (ivMenu!=null) 
			ivMenu.setOnClickListener(v->showMenu(v));
		((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(v->closeActivity(v));
		((TextView)findViewById(R.id.tvTestTitle)).
			setText(getIntent().getStringExtra("TestKind"));
		ImageView ivSpeech=(ImageView)findViewById(R.id.ivHint);
		speechOn=getSharedPreferences("koreanmemo", Context.MODE_PRIVATE).getBoolean("m_bMemoryShowSpeech", true);
		ivSpeech.setImageResource(speechOn?R.drawable.lighter_on:R.drawable.lighter_off);
		ivSpeech.setOnClickListener(v->toggleSpeech(v));		
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		cardClickListener=new CardClickListener();
		cardTable=(TableLayout)findViewById(R.id.MyTableLayout);
		// Initialization is asynchronous; until onInit runs, showCard falls back to its null and
		// enabled checks.
		tts=new TextToSpeech(getApplicationContext(), this);
		// The board is not built here; colCount and rowCount start at 0, so onStart sees the saved
		// size as different and builds the first board.
		timer=(Chronometer)findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();	
	}

	/**
	 * Releases the banner and the speech engine before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (adView!=null)
		{
			LinearLayout linearLayoutAdviewContainer=
				(LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (linearLayoutAdviewContainer!=null)
				linearLayoutAdviewContainer.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView=null;
		}	
		if (tts!=null) {
			tts.stop();
			tts.shutdown();
			tts=null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status==TextToSpeech.SUCCESS && tts!=null) {
			try {
				// Offline speech is enabled only when the engine accepts Korean.
				int result=tts.setLanguage(Locale.KOREAN);
				com.belrenex.VocabSession.getInstance().enabled= 
						!(result==TextToSpeech.LANG_MISSING_DATA||
						  result==TextToSpeech.LANG_NOT_SUPPORTED);
			}catch(Exception e) {com.belrenex.VocabSession.
					getInstance().enabled=false;}
		}
		else com.belrenex.VocabSession.getInstance().enabled=false;
	}	
	
	/**
	 * Back clears the study session and returns RESULT_CANCELED to the caller.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			com.belrenex.VocabSession.getInstance().clearStudy();
			setResult(RESULT_CANCELED,null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}	
	
	/**
	 * The hardware menu key opens the same menu as the ivMenu icon; callOnClick is used from API
	 * 15 on, performClick before that.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_MENU){
			View botBtn=findViewById(R.id.ivMenu);
			if (botBtn!=null) {
				if (Build.VERSION.SDK_INT>=
					Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			    	botBtn.callOnClick();
				else botBtn.performClick();    	
			}
		    return true;
		}	
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) 
		{
			adView.resume();
		}
	}

	/**
	 * Re-reads preferences each time the activity becomes visible, such as on return from
	 * SettingActivity, then refreshes the counters shown.
	 */
	@Override
	public void onStart() {
		super.onStart();		
		updateOrientation(getResources().getConfiguration().orientation);
		SharedPreferences sharedPreferences=getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
		if (sharedPreferences!=null)
		{
			fontSize = sharedPreferences.getInt("font_size", 
					KoreanMemoUtils.defaultPadding);
			learningAtLeast = sharedPreferences.getInt(
					"m_nLearningAtleast", 10);
			int col=sharedPreferences.getInt("test_turn_col", 2);
			int row=sharedPreferences.getInt("test_turn_row", 5);
			// The board is rebuilt only when the saved size changed, so a game in progress
			// survives a trip to the settings screen.
			if (col!=colCount || row!=rowCount) {
				colCount=col;
				rowCount=row;
				rebuildBoard();
				firstSelection=null;
				prepareCards();
				correctCount=0;
				wrongCount=0;
			}
			useWebSpeak=sharedPreferences.getBoolean("UseWebSpeak", true);
			resetOnWrong=sharedPreferences.getBoolean(
					"m_bWrongReset",true);
			speechOn=sharedPreferences.getBoolean(
					"m_bMemoryShowSpeech", true);
		}
		// Network availability at this point decides whether showCard uses web speech.
		adEnabled=KoreanMemoUtils.isNetworkConnected(this);
		TextView tv=(TextView)findViewById(R.id.tvScore);
		tv.setText(String.valueOf(com.belrenex.WordBook.
				getInstance().getScore()));
		tv=(TextView)findViewById(R.id.tvQuizCount);
		tv.setText(String.valueOf(pairCount));
		tv=(TextView)findViewById(R.id.tvCorrect);
		tv.setText(String.valueOf(correctCount));
		tv=(TextView)findViewById(R.id.tvAcross);
		tv.setText(String.valueOf(wrongCount));
		KoreanMemoUtils.applyTypeface(this,false, timer,
				(TextView)findViewById(R.id.tvScore),
				(TextView)findViewById(R.id.tvQuizCount),
				(TextView)findViewById(R.id.tvCorrect), tv);
	}

	/**
	 * Scores are saved whenever the activity leaves the screen, not only when a game ends.
	 */
	@Override
	public void onStop() {	
		com.belrenex.WordBook.getInstance().saveScores();
		super.onStop();
	}	
}
