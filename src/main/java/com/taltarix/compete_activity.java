/*
 * Runs a word-claiming game on a letter grid against the computer. The user selects letters on the
 * compete_draw_word view and submits them with the OK button; onSubmit checks the word against the
 * WordBook entries and the used-word list, claims the tiles for the user, disables touch and picks
 * a computer reply with pickComputerWord. Two seconds later finishComputerTurn plays that reply
 * through computerTurn, and startComputerTurn then claims the computer's tiles and hands touch
 * back; with no reply the computer passes. quizWords, pendingComputerWord and the VocabSession
 * counters are shared across these steps and are reset together by the grid-size menu items and by
 * play again, and when the board reports no letters left a result dialog compares the tiles each
 * side owns.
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
import android.os.Build;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class compete_activity extends Activity implements TextToSpeech.OnInitListener 
{		
	/**
	 * Result dialog built in onNoMoreLetters; kept in a field so its OnShowListener can reach the
	 * negative button.
	 */
	private AlertDialog resultDialog;
	/**
	 * Static, so one toast is shared by every instance; each show cancels the previous one so only
	 * the latest message is on screen.
	 */
	private static Toast toast = null;
	/**
	 * Words already played by either side, in play order; created at the end of onCreate and
	 * cleared at each new round.
	 */
	private List<String> quizWords = null;
	private Chronometer timer = null;	
	/**
	 * The letter board; nulled in onDestroy, and the delayed turn callbacks check for null before
	 * touching it.
	 */
	private compete_draw_word drawView = null;
	/**
	 * Whether accepted words are spoken; persisted as game_read_vocab and toggled by menu item 5.
	 */
	private boolean readVocab = true;
	private int wordCount = 5; //grid size
	/**
	 * Computer strength, 0 being easy; also used as an index into game_time_level for the menu
	 * title, and persisted as game_computer_degree.
	 */
	private int computerDegree = 1;
	private TextToSpeech	mTTS = null;
	/**
	 * Set in onCreate from the network state; together with mUseWebSpeak it selects SpeechTask
	 * over the device TTS.
	 */
	private boolean bUseTTS = false;
	private boolean mUseWebSpeak = true;
	private AdView adView = null;
	/**
	 * Set once the 2 second pause after a user's word has ended; onSubmit clears it before
	 * scheduling finishComputerTurn.
	 */
	private boolean turnEnded = false;
	/**
	 * Copied from pickComputerWord's out flag and passed to selectWord when the pending move is
	 * played.
	 */
	private boolean computerWordFound = false;
	/**
	 * Computer move chosen right after the user's word and played once the pause ends; null means
	 * the computer passes.
	 */
	private Map<String, String> pendingComputerWord = null;
	/**
	 * Kept so showMenu can tell whether the menu is already open.
	 */
	private ActionMenu menuDialog = null;

	/**
	 * Chooses an unused word the board can take, for the computer's move or for a hint. It first
	 * draws nq random study items with replacement; a word canFormWord accepts is returned at once
	 * with pbLongestFound[0] set, otherwise scoreWord ranks the candidates. Only if nothing in the
	 * study list scores does it search the whole WordBook. Returns null when neither source yields
	 * a word or the word book has no entries.
	 */
	private Map<String, String> pickComputerWord(boolean bDraw, boolean[] pbLongestFound)
	{
		int nq = VocabSession.getInstance().getStudySize();
		double r = Math.random();
		// Easy mode gets only a tenth of the study size as budget; integer division makes it 0
		// below 10 items, so the first scored word ends the search.
		double range = computerDegree == 0 ? nq/10 : nq;
		SecureRandom random = new SecureRandom();
		// Number of scored candidates allowed before stopping, e.g. nq 50 on easy with r 0.5 gives
		// range 5 and tries 2.
		int tries = (int)(r * range);
		int bestScore = -1;
		Map<String, String> bestFound = null;
		for(int n = 0; n < nq; n++)
		{
			HashMap<String, String> item = VocabSession.getInstance().getStudyItem(random.nextInt(nq));
			String word = KoreanMemoUtils.stripTags(item.get("Kr"));
			if(word.length() >= 2 && -1 == indexOfUsedWord(word))
			{
				if(drawView.canFormWord(word, bDraw))
				{
					// Setting bestScore here also keeps the word-book fallback below from running.
					bestScore = word.length();
					if(pbLongestFound != null)
						pbLongestFound[0] = true;
					bestFound = item;
					break;
				}
				int score = drawView.scoreWord(word, bDraw);
				if(score != -1)
				{
					// easy mode keeps the shortest match, otherwise the longest
					if(computerDegree == 0 ? bestScore == -1 || score < bestScore : score > bestScore)
					{
						bestFound = item;
						bestScore = score;
					}
					// Stops once the budget is spent; at degree 1 each scored word also has about
					// a one-in-three chance (a random value above 67 of 100) of ending the search
					// early.
					if(--tries <= 0 || computerDegree == 1 && Math.random() * 100.0 > 67.0)
						break;
				}
			}
		}
		if(bestScore == -1)
		{
			// nothing fits from the study list, try the whole word book
			List<Map<String, String>> items = WordBook.getInstance().getEntries();
			if(items == null)
				return null;
			SecureRandom random2 = new SecureRandom();
			int size = items.size();
			// Draws until some word scores, then keeps drawing only while a random 0 to 100 value
			// exceeds 90 - degree*22, which is 90 at degree 0 and 68 at degree 1, so easy stops
			// sooner.
			for(int n = 0; n < size && (bestScore == -1 || Math.random() * 100.0 > 90 - computerDegree * 22); n++)
			{
				// Draws with replacement, so the at most size draws may repeat entries and miss
				// others.
				Map<String, String> item = items.get(random2.nextInt(items.size()));
				if(item != null)
				{
					String word = KoreanMemoUtils.stripTags(item.get("Kr"));
					if(word.length() > 1 && -1 == indexOfUsedWord(word))
					{
						if(drawView.canFormWord(word, bDraw))
						{
							if(pbLongestFound != null)
								pbLongestFound[0] = true;
							return item;
						}
						int score = drawView.scoreWord(word, bDraw);
						if(score != -1 && (computerDegree == 0 ? bestScore == -1 || score < bestScore : score > bestScore))
						{
							bestFound = item;
							bestScore = score;
						}
					}
				}
			}
		}
		return bestFound;
	}

	/**
	 * Shows the used-word count, the tiles owned by each side (countOwned fills scores[0] for the
	 * user and scores[1] for the computer), the WordBook score, and swaps the turn icons by
	 * whether the board currently accepts touch.
	 */
	private void refreshScores()
	{
		int scores[] = new int[]{0,0};
		drawView.countOwned(scores);		
		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(quizWords.size()));
		((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(scores[0]));
		((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(scores[1]));		
		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
		((ImageView)findViewById(R.id.ivCorrect)).setImageResource(drawView.isTouchEnabled() ? R.drawable.my_turn : R.drawable.smiling_face);
		((ImageView)findViewById(R.id.ivAcross)).setImageResource(drawView.isTouchEnabled() ? R.drawable.sad_face : R.drawable.your_turn);
	}

	/**
	 * Lays out the title bar horizontally in landscape and vertically in portrait, then rebuilds
	 * the banner ad. Any existing AdView is removed and destroyed first so repeated calls from
	 * onStart and onConfigurationChanged don't leave an older banner in the layout. A new one is
	 * made only for non-premium users with a network; premium hides the ad area. Exceptions from
	 * the ad setup are ignored.
	 */
	private void applyOrientation(int orientation)
	{
		if(Configuration.ORIENTATION_LANDSCAPE == orientation)
		{		
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		}
		else if(Configuration.ORIENTATION_PORTRAIT == orientation)
		{			
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		try
		{
			LinearLayout linearLayoutAdmob = (LinearLayout)findViewById(R.id.linearLayoutAdmob);			
			if(adView != null)
			{
				if(linearLayoutAdmob != null)
				{
					linearLayoutAdmob.removeView(adView);	
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			if(KoreanMemoUtils.isPremium(this))
			{
				if(linearLayoutAdmob != null)
				{
					linearLayoutAdmob.setVisibility(View.GONE);
				}	
			}
			else
			{	
				if(KoreanMemoUtils.isNetworkConnected(this))
				{
					adView = new AdView(this);
				}	
			}
	        if(adView != null && linearLayoutAdmob != null)
			{	
		        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		        adView.setAdSize(AdSize.SMART_BANNER);	        
				linearLayoutAdmob.addView(adView);
		        adView.loadAd(new AdRequest.Builder().build());
			}	
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Cancels the shared toast before showing the new one so rapid messages replace each other
	 * instead of queueing; ypos offsets it from the gravity edge.
	 */
	private void showToastAt(int resId, int ypos, int gravity)
	{
		if(toast != null)
			toast.cancel();
		toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, ypos);
		toast.show();
	}

	private static void cancelDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	private void onMenuItem(ActionMenu menu, int itemId)
	{
		onMenuAction(itemId);
	}

	/**
	 * Item 1 asks pickComputerWord for a word with bDraw false, where the computer's turn passes
	 * true, and puts it in the quiz-count field until the next refresh or a tap there restores the
	 * count. Item 2 opens the web dictionary on the current selection, or asks for a selection
	 * when there is none.
	 */
	private void onHintItem(ChoiceDialog dialog, int itemId)
	{
		switch (itemId)
		{
			case 1: {
				Map<String, String> found = pickComputerWord(false, null);
				if (found != null) {
					String testWord = KoreanMemoUtils.stripTags(found.get("Kr"));
					showToastText(String.format(getString(R.string.hint_word_message), testWord), 250, Gravity.TOP);
					((TextView)findViewById(R.id.tvQuizCount)).setText(testWord);
				} else {
					showToastAt(R.string.no_data, 250, Gravity.TOP);
				}
				break;
			}
			case 2: {
				String text = drawView.getText();
				if (text != null && text.length() > 0) {
					SharedPreferences pref = KoreanMemoUtils.getPreferences((Context) this);
					// Only the first run sets the default dictionary and clears the flag, so later
					// runs keep whatever m_nWebDictSelect holds.
					if (pref.getBoolean("first_time_run_word_compete", true)) {
						SharedPreferences.Editor edit = pref.edit();
						edit.putInt("m_nWebDictSelect", WebDictionaryLoader.defaultIndex);
						edit.putBoolean("first_time_run_word_compete", false);
						edit.apply();
					}
					Intent myIntent = new Intent(this, to_web_activity.class);
					Bundle bundle = new Bundle();
					bundle.putString("searchkey", text);
					myIntent.putExtras(bundle);
					startActivity(myIntent);
				} else {
					showToastAt(R.string.search_hint3, 250, Gravity.TOP);
				}
				break;
			}
		}
	}

	/**
	 * Speaks a word with tags stripped and the characters , . ~ … - turned into spaces. SpeechTask
	 * is used when the network was up at onCreate and UseWebSpeak is on; otherwise the device TTS
	 * speaks only if onInit set VocabSession.enabled, flushing anything still queued.
	 */
	private void speakWord(String word)
	{
		String text = KoreanMemoUtils.stripTags(word);
		text = text != null ? text.replaceAll("[,.~…-]", " ") : text;
		if(bUseTTS && mUseWebSpeak == true) {
			new SpeechTask(this, 4, text, false, null).execute();
		} else {
			if (VocabSession.getInstance().enabled && mTTS != null) {
				mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	private void showToastText(String text, int ypos, int gravity)
	{
		if(toast != null)
			toast.cancel();
		toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, ypos);		
		toast.show();		
	}

	/**
	 * Records a word once: it is appended to quizWords and its entry bookmarked in VocabSession,
	 * which buildExportText lists as the used words. A word indexOfUsedWord already matches,
	 * including a prefix of a played word, is skipped.
	 */
	private void addUsedWord(String word, Map<String, String>found)
	{
		if (-1 == indexOfUsedWord(word))
		{			
			quizWords.add(word);
			VocabSession.getInstance().addBookmark(found);			
			((TextView)findViewById(R.id.tvQuizCount)).setText(
					String.valueOf(quizWords.size()));
		}
	}

	/**
	 * Opens the game menu unless it is already showing. Item ids match the cases in onMenuAction,
	 * and the degree title indexes game_time_level with computerDegree, so the saved degree must
	 * stay within that array.
	 */
	private boolean showMenu(View v)
	{
		if(menuDialog != null && menuDialog.isShowing())
			return true;
		menuDialog = new ActionMenu(this, LinearLayout.VERTICAL);
		menuDialog.setOnItemClickListener(this::onMenuItem);
		menuDialog.addItem(0, 1, 0, getString(R.string.already_used));
		String[] listitems = getResources().getStringArray(R.array.game_time_level);										
		String title = getString(R.string.computer_degree) + ":" + 
				listitems[computerDegree];
		menuDialog.addItem(0, 2, 0, title);
		title = getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off);
		menuDialog.addItem(0, 5, 0, title);		
		menuDialog.addItem(1, 6, 0, "4*4");
		menuDialog.addItem(1, 7, 0, "5*5");
		menuDialog.addItem(1, 8, 0, "6*6");	
		menuDialog.addItem(2, 9, 0, R.string.readme);
		menuDialog.show(v);
		menuDialog.setStyle(4);
		return true;
	}

	/**
	 * Returns the index of the first used word that equals word or starts with it, else -1. A
	 * shorter word that prefixes a played word counts as used, but a longer word containing one
	 * doesn't: with ABCD played, AB matches and ABCDE does not.
	 */
	private int indexOfUsedWord(String word)
	{		
		for(int i = 0; i < quizWords.size(); i++)
		{
			String usedWord = quizWords.get(i);
			if(word.length() == usedWord.length())
			{
				if(usedWord.equals(word))
					return i;
			} 
			else if(word.length() < usedWord.length())
			{
				if(usedWord.startsWith(word))
					return i;
			}			
		}
		return -1;
	}

	/**
	 * Plays the pending computer move: speaks it if enabled, marks it on the board, records it,
	 * and 3 seconds later startComputerTurn claims its tiles and returns the turn. Clearing the
	 * pending fields makes a second call do nothing until a new move is chosen.
	 */
	private void computerTurn()
	{
		if(drawView != null)
		{
			if(pendingComputerWord != null)
			{
			String sword = KoreanMemoUtils.stripTags(pendingComputerWord.get("Kr"));
			if(readVocab)				
			{
				speakWord(sword);
			}			

			drawView.selectWord(sword, computerWordFound);	
			
			addUsedWord(sword, pendingComputerWord);
			
			new Handler().postDelayed(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
			    	startComputerTurn(); 
			    }
			}, 3000);
			computerWordFound = false;
			pendingComputerWord = null;
			}
		}
	}

	/**
	 * Stores the tapped row of game_time_level as the degree; pickComputerWord reads it on its
	 * next call.
	 */
	private void saveDegree(DialogInterface dialog, int which)
	{
		computerDegree = which;
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("game_computer_degree", computerDegree);
		editor.apply();
	}

	/**
	 * Runs 2 seconds after a user's word is accepted. It marks the pause as over and plays the
	 * computer's move if one was chosen; without one the computer passes and the user plays on.
	 */
	private void finishComputerTurn()
	{
		turnEnded = true;
		if (pendingComputerWord != null) {
			computerTurn();
		} else if (drawView != null) {
			showToastText("PASS! your turn", 250, Gravity.TOP);
			drawView.setTouchEnabled(true);
			refreshScores();
		}
	}

	/**
	 * Handles the OK button. Words under 2 letters are refused, and used words get a message that
	 * tells an exact repeat from a prefix of a longer played word. Otherwise the word must equal
	 * an entry's stripped Kr text: a match calls updateScore with 1 and claims the tiles, while a
	 * miss counts a skip and takes one point off the WordBook score.
	 */
	private void onSubmit(View v)
	{
		String word = drawView.getText();			
		if(word.length() < 2)
		{
			showToastAt(R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		int found = indexOfUsedWord(word);	
		if(found >= 0)
		{
			String usedWord = quizWords.get(found); 
			String info;
			if(usedWord.equals(word))
				info = getString(R.string.already_used_word);			
			else
				info = getString(R.string.already_used_long_word);
			showToastText(String.format(info, usedWord), 250, Gravity.TOP);
		} 
		else
		{				
			List<Map<String, String>> items = WordBook.getInstance().getEntries();
			if (items == null)
			{				
				return;
			}				
			Map<String, String> selected = null;
			// Linear scan of every entry; the first exact match wins.
			for(Map<String, String> map : items)
			{
				String Word = KoreanMemoUtils.stripTags(map.get("Kr"));			
				if(Word != null && Word.equals(word))
				{
					selected = map;
					break;
				}
			}	
			if (selected != null)
			{
				// Hides the OK button until onSelectionChanged shows it again.
				v.setVisibility(View.INVISIBLE);	
				if(readVocab)
				{
					speakWord(word);						
				}			
				addUsedWord(word, selected);
				
				VocabSession.getInstance().answerCount++;
				drawView.showBonus(1);
				WordBook.getInstance().updateScore(selected, 1, false);
				
				drawView.claimSelected(LetterTile.TileState.eUser);
				// A computer reply is scheduled and chosen only when setTouchEnabled(false)
				// returns true.
				if (drawView.setTouchEnabled(false)) {
					// Cleared before the 2 second timer is posted so finishComputerTurn can mark
					// when the pause is over.
					turnEnded = false;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finishComputerTurn();
						}
					}, 2000);

					boolean[] capWord = new boolean[1];
					capWord[0] = false;
					// The reply is chosen now, during the pause, so it is ready when
					// finishComputerTurn runs.
					pendingComputerWord = pickComputerWord(true, capWord);
					computerWordFound = capWord[0];
					// If the pause has already ended the move is played here; otherwise
					// finishComputerTurn plays it or passes.
					if (turnEnded) {
						if(pendingComputerWord != null)
							computerTurn();
						else {
							showToastText("PASS! your turn", 250, Gravity.TOP);
							drawView.setTouchEnabled(true);
						}
					}
				}
			} 			
			else
			{ 				
				VocabSession.getInstance().skipCount++;
				drawView.showBonus(-1);	
				WordBook.getInstance().addScore(-1);
				showToastAt(R.string.dictionary_unfound_word, 250, Gravity.TOP);
			}	
			refreshScores();			
		}
	}

	/**
	 * Runs a menu item by id and returns whether it was handled; unknown ids return false. Items
	 * 6, 7 and 8 set a 4, 5 or 6 grid and start a fresh round: the pending move, study position,
	 * bookmarks, used words and all three counters are reset before the board is cleared and
	 * resized, and the size is saved.
	 */
	private boolean onMenuAction(int itemId)
	{
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		boolean bHandled = false;
		switch(itemId)
		{		
			case 1: {
				new AlertDialog.Builder(this)
						.setTitle(R.string.already_used)
						.setMessage(VocabSession.getInstance().buildExportText(true))
						.setNeutralButton(R.string.cancel, (dialog, which) -> cancelResultDialog(dialog, which))
						.show();
				bHandled = true;
				break;
				
			}
			case 2: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.computer_degree);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.game_time_level, (dialog, which) -> saveDegree(dialog, which));
				builder.show();
				bHandled = true;
				break;
			}
			case 5:
				// The toggled value is saved so onCreate reads it back on the next start.
				readVocab = !readVocab;
				Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				editor.putBoolean("game_read_vocab", readVocab);
				editor.apply();
				bHandled = true;
				break;
			case 6:
				wordCount = 4;
				pendingComputerWord = null;
				VocabSession.getInstance().resetStudyIndex();
				VocabSession.getInstance().clearBookmarks();
				quizWords.clear();
				VocabSession.getInstance().answerCount = 0;
				VocabSession.getInstance().skipCount = 0;
				VocabSession.getInstance().wrongCount = 0;
				drawView.clearBoard();
	    		drawView.setGridSize(wordCount);
	    		refreshScores();
	    		editor.putInt("game_word_compete_size", wordCount);
	    		editor.apply();	    		
				bHandled = true;
				break;
			case 7:
				wordCount = 5;
				pendingComputerWord = null;
				VocabSession.getInstance().resetStudyIndex();
				VocabSession.getInstance().clearBookmarks();
				quizWords.clear();
				VocabSession.getInstance().answerCount = 0;
				VocabSession.getInstance().skipCount = 0;
				VocabSession.getInstance().wrongCount = 0;
				drawView.clearBoard();
	    		drawView.setGridSize(wordCount);
	    		refreshScores();
	    		editor.putInt("game_word_compete_size", wordCount);
	    		editor.apply();	    		
				bHandled = true;
				break;
			case 8:
				wordCount = 6;
				pendingComputerWord = null;
				VocabSession.getInstance().resetStudyIndex();
				VocabSession.getInstance().clearBookmarks();
				quizWords.clear();
				VocabSession.getInstance().answerCount = 0;
				VocabSession.getInstance().skipCount = 0;
				VocabSession.getInstance().wrongCount = 0;
				drawView.clearBoard();
	    		drawView.setGridSize(wordCount);
	    		refreshScores();
	    		editor.putInt("game_word_compete_size", wordCount);
	    		editor.apply();	    		
				bHandled = true;
				break;
			case 9:
				String info = getString(R.string.word_compete_info);		    	
		    	new AlertDialog.Builder(this)
				.setTitle(R.string.readme)
				.setMessage(info)
				.setNeutralButton(R.string.quit, (dialog, which) -> cancelDialog(dialog, which))
		    	.show();
				bHandled = true;
				break;
		}
		return bHandled;
	}

	/**
	 * Ends the computer's turn 3 seconds after its word was shown: the still-selected tiles go to
	 * the computer and touch returns to the user. Exceptions here are ignored.
	 */
	private void startComputerTurn()
	{
		try
		{
			if(drawView != null) {
				drawView.claimSelected(LetterTile.TileState.eComputer);
				drawView.setTouchEnabled(true);
				refreshScores();
			}
		} 
		catch(Exception e)
		{
		}
	}

	private static void cancelResultDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	/**
	 * Restores the count after a hint has written a word into this field.
	 */
	private void updateQuizCount(View v)
	{
		((TextView)v).setText(String.valueOf(quizWords.size()));
	}

	private void onQuizCountClick(View v)
	{
		onMenuAction(1);
	}

	private void showHintMenu(View v)
	{
		ChoiceDialog hintDialog = new ChoiceDialog(this, 0);
		hintDialog.addItem(1, R.string.testingHintText2);
		if (KoreanMemoUtils.isNetworkConnected(this)) {
			hintDialog.addItem(2, R.string.dictionary);
		}
		hintDialog.setOnItemClickListener(this::onHintItem);
		hintDialog.show(v);
	}

	/**
	 * Leaves with RESULT_CANCELED; unlike the back key in onKeyDown it leaves the study list and
	 * bookmarks as they are.
	 */
	private void onBackClick(View v)
	{
		setResult(RESULT_CANCELED, null);
		this.finish();
	}

	/**
	 * Only landscape and portrait are passed on; any other orientation leaves the layout and ad
	 * unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) 
	{
	    super.onConfigurationChanged(configuration);
	    
	    int orientation = configuration.orientation;
	    if(Configuration.ORIENTATION_LANDSCAPE == orientation || Configuration.ORIENTATION_PORTRAIT == orientation) 
	    {
	    	applyOrientation(orientation);
	    }  
	}
	/**
	 * Sets up the screen and the first round. Fullscreen is used only for non-premium users. Saved
	 * settings are read before the study list is rebuilt with m_nLearningAtleast (default 3), and
	 * an empty list ends the activity at once. The TTS engine is created here and reports back
	 * through onInit.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.word_compete_test);
		if (!KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		WordBook.getInstance().init(this, null);
		
		int nGameTime = 3;
		SharedPreferences pref = KoreanMemoUtils.getPreferences((Context) this);
		if (pref != null)
		{
			readVocab = pref.getBoolean("game_read_vocab", true);
			computerDegree = pref.getInt("game_computer_degree", 1);
			wordCount = pref.getInt("game_word_compete_size", 5);
			mUseWebSpeak = pref.getBoolean("UseWebSpeak", true);
			nGameTime = pref.getInt("m_nLearningAtleast", nGameTime);
		}
		VocabSession.getInstance().rebuildStudyList(nGameTime);
		if(VocabSession.getInstance().isStudyEmpty())
		{
			// Returns before any listener or the timer is set up, so none of the code below runs
			// without study items.
			finish();
			return;
		}
		
		bUseTTS = KoreanMemoUtils.isNetworkConnected(this);
		mTTS = new TextToSpeech(getApplicationContext(), this);
      
		((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(this::onBackClick);		
		((TextView)findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		
		ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
		if(ivMenu != null)
		{
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(this::showMenu);
		}
		findViewById(R.id.ivCrow).setVisibility(View.GONE);		
		ImageView ivHint = (ImageView)findViewById(R.id.ivHint);
		ivHint.setOnClickListener(this::showHintMenu);
		ImageView qccontainer = (ImageView) findViewById(R.id.ivQuizCount);
		qccontainer.setOnClickListener(this::onQuizCountClick);
		TextView tvQuizCount = ((TextView)findViewById(R.id.tvQuizCount));
		tvQuizCount.setEnabled(true);
		tvQuizCount.setOnClickListener(this::updateQuizCount);
		
		Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
		nextButton.setText(R.string.ok);
		nextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
		nextButton.setVisibility(View.INVISIBLE);
		nextButton.setOnClickListener(b -> onSubmit(b));
		
		drawView = (compete_draw_word)findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(Color.TRANSPARENT);
		// The grid size is set before play and reapplied after every clearBoard.
		drawView.setGridSize(wordCount);
		drawView.setBroadcaseListener(new compete_draw_word.CompeteListener() {
			@Override
			public void onNoMoreLetters() {
				// Called when the board runs out of letters: stops the clock and compares owned
				// tiles. A win adds 3 points per tile of lead, e.g. 14 to 9 adds 15 to the
				// WordBook score, with wrongCount reused to hold that bonus. The round is logged
				// with its start time, elapsed milliseconds, attempts (answers plus skips),
				// answers and skips.
				long elapsedMillis = 0;
				if (timer != null) {
					elapsedMillis = SystemClock.elapsedRealtime() - timer.getBase();
					timer.stop();
				}
				int scores[] = new int[]{0,0};
				drawView.countOwned(scores);
				boolean bWin = scores[0] > scores[1];
				String info = "";
				if(bWin)
					info = "YOU WIN!";
				else if(scores[0] == scores[1])
					info = "EVEN!";
				else 
					info = "YOU LOST!";
				AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(compete_activity.this)
			    .setTitle(info);
				info = "yourself: " + scores[0] + "\nopponent: " + scores[1] + "\n";
				if(bWin)
				{
					VocabSession.getInstance().wrongCount = 3 * (scores[0] - scores[1]);
					if(VocabSession.getInstance().wrongCount > 0)
					{
						WordBook.getInstance().addScore(VocabSession.getInstance().wrongCount);
						info += getString(R.string.subscore) + VocabSession.getInstance().wrongCount +
								getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getScore());
					}
				}
				WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(),
						(int)elapsedMillis,
						VocabSession.getInstance().answerCount + VocabSession.getInstance().skipCount, VocabSession.getInstance().answerCount, VocabSession.getInstance().skipCount);	
				// Not cancelable, so back or an outside tap can't close it; the player must quit
				// or play again.
				resultDialogBuilder.setMessage(info)
				.setCancelable(false)
				.setNeutralButton(R.string.quit, (dialog, which) -> {
					dialog.cancel();
					timer = null;
					setResult(RESULT_OK, null);
					finish();
				})
				.setNegativeButton(R.string.already_used, (dialog, which) -> {
				})
		    	.setPositiveButton(R.string.play_again, (dialog, which) -> {
					dialog.dismiss();
					// The study position is rewound only once it has run past the end, so a new
					// round otherwise continues from where the last one stopped.
					if(VocabSession.getInstance().getStudyIndex() >= VocabSession.getInstance().getStudySize())
					{
						VocabSession.getInstance().resetStudyIndex();
					}
					VocabSession.getInstance().clearBookmarks();
					quizWords.clear();
					VocabSession.getInstance().answerCount = 0;
					VocabSession.getInstance().skipCount = 0;
					VocabSession.getInstance().wrongCount = 0;
					drawView.clearBoard();
					drawView.setGridSize(wordCount);
					refreshScores();
					if(timer != null) 
					{
						timer.setBase(SystemClock.elapsedRealtime());
						timer.start();
					}
				});				
				resultDialog = resultDialogBuilder.create();
				// the negative button shows the used words without closing the result dialog
				resultDialog.setOnShowListener((dialog) -> {
					resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener((v) -> {
						new AlertDialog.Builder(compete_activity.this)
								.setTitle(R.string.already_used)
								.setMessage(VocabSession.getInstance().buildExportText(true))
								.setNeutralButton(R.string.cancel, (di, which) -> di.cancel())
								.show();
					});
				});
				Window window = resultDialog.getWindow();
				if (window != null) {
					window.setGravity(Gravity.TOP);
				}
				resultDialog.show();
				((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
			}

			@Override
			public void onSelectionChanged(boolean hasSelection) {
				// Shows the OK button only while letters are selected.
				findViewById(R.id.btnNextQuiz).setVisibility(hasSelection ? View.VISIBLE : View.INVISIBLE);
			}
		});
		// The clock starts with the round; onNoMoreLetters reads it for the elapsed time and play
		// again restarts it.
		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
		
		// Created last; onStart, which follows onCreate, reads its size in refreshScores.
		quizWords = new ArrayList<String>();
	}
	/**
	 * Saves the WordBook scores and releases the board view, the TTS engine and the banner ad,
	 * nulling each so the null checks in later callbacks skip them.
	 */
	@Override	
    public void onDestroy()
    {
		WordBook.getInstance().saveScores();
		if(drawView != null)
		{
			drawView.release();
			drawView = null;
		}
		if(mTTS != null)
		{
			mTTS.stop();
			mTTS.shutdown();
			mTTS = null;
		}
		if(adView != null)
		{
			LinearLayout linearLayoutAdmob = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if(linearLayoutAdmob != null)
			{	
				linearLayoutAdmob.removeView(adView);	
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
    }
    /**
     * TTS callback: device speech is allowed only when the engine started and Korean is supported
     * with its data installed; any exception also disables it. The result goes to
     * VocabSession.enabled, which speakWord checks.
     */
    @Override
    public void onInit(int status)
    {
    	if(status == TextToSpeech.SUCCESS && mTTS != null)
    	{
	        try
	        {
	            int result = mTTS.setLanguage(Locale.KOREAN);
	            if(result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) 
	            {
	                VocabSession.getInstance().enabled = false;
	            }
	            else
	            {
	                VocabSession.getInstance().enabled = true;
	             }
	        } 
	        catch(Exception e)
	        {
	        	VocabSession.getInstance().enabled = false;
	        }
    	} 
    	else
    	{
    		VocabSession.getInstance().enabled = false;
    	}
    }
    /**
     * The back key clears the study list and bookmarks before leaving with RESULT_CANCELED and
     * consumes the event; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {	
    	if(android.view.KeyEvent.KEYCODE_BACK == keyCode)
    	{    		
    		VocabSession.getInstance().clearStudy();    	
    		VocabSession.getInstance().clearBookmarks(); 
    		setResult(RESULT_CANCELED, null);
    		finish();
    		return true;
    	} 
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * The menu key opens the same menu as the menu icon, using callOnClick from API 15 and
	 * performClick before it. The key is consumed even when the icon is missing.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(android.view.KeyEvent.KEYCODE_MENU == keyCode)
		{
			View view = findViewById(R.id.ivMenu);
			if(null != view)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					view.callOnClick();
				}
				else
				{
					view.performClick();
				}
			}
			return true;
		} 
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Pauses the banner with the activity, when one exists; onResume resumes it.
	 */
	@Override
	public void onPause() 
	{
		if(adView != null)
			adView.pause();
		super.onPause();
	}
	@Override
	public void onResume() 
	{
	  super.onResume();
	  if(adView != null)
	  {
		  adView.resume();
	  }
	}
	/**
	 * Runs on each start: sets the layout and banner for the current orientation, refreshes the
	 * counts, and applies the app typeface to the title, score, count and timer text.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		int orientation = getResources().getConfiguration().orientation;	    
	    applyOrientation(orientation);
	    refreshScores();
	    KoreanMemoUtils.applyTypefaceToIds(this, false, new int[]{R.id.tvTestTitle,
	    		R.id.tvScore,
	    		R.id.tvQuizCount,
	    		R.id.tvCorrect,
	    		R.id.tvAcross});
	    KoreanMemoUtils.applyTypeface(this, false,new TextView[]{timer});
	}
}
