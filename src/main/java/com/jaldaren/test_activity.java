/*
 * Runs one multiple-choice vocabulary question per activity instance: onCreate reads settings,
 * loads a word with four distractors into five choice slots, renders it and starts a timer. A tap,
 * a give-up or the countdown's end goes through onAnswer, which scores the word, plays feedback
 * and then either finishes the activity with RESULT_OK after a delay or, on the last question or a
 * session-wide timeout, builds a result dialog with the session summary. Progress, remaining time,
 * bookmarks of wrong words and scores are held in the VocabSession and WordBook singletons, so
 * they carry from one instance to the next. Two timers take turns: a CountDownTimer when a time
 * limit applies outside manual mode, otherwise a background thread that shows elapsed time every
 * second.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class test_activity extends Activity
	implements TextToSpeech.OnInitListener
{
	/**
	 * Static, so the hint toggle persists across instances of this activity within the same
	 * process, not only for the current question.
	 */
	private static boolean showHints = false;
	/**
	 * Position 0..4 of the right answer inside choices and the parallel view-id arrays; set at
	 * random in loadQuestion.
	 */
	private int correctIndex = 0;
	private String answerText = null;
	/**
	 * Korean text of the current word with punctuation turned into spaces; it is what gets spoken,
	 * whatever the quiz kind.
	 */
	private String questionText = null;
	private AdView adView = null;
	/**
	 * Overwritten from the font_size preference in onCreate and onResume; text views use
	 * fontSize+2.
	 */
	private float fontSize = 3.0f;
	private boolean online = false;
	private boolean useWebSpeak = true;
	private TextToSpeech tts = null;
	private boolean handcraftMode = false;
	private boolean timeUp = false;
	private boolean timeLimit = true;
	/**
	 * 1 means each question has its own countdown and a timeout only skips that question; 0 means
	 * one countdown spans the session and a timeout ends the test.
	 */
	private int timeLimitStyle = 1;
	/**
	 * Five entries in display order, with currentWord at correctIndex; indices line up with
	 * selImageIds, selTextIds, speakIds and contentIds.
	 */
	ArrayList<Map<String, String>> choices;
	Map<String, String> currentWord;
	private QuizKind quizKind;
	/**
	 * Seconds per question before padding; loadQuestion adds one second, or doubles it and adds
	 * one for listening questions.
	 */
	private int eachTimeLimit = 20;
	/**
	 * Set once the question has been resolved; later taps only expand or speak a choice instead of
	 * answering again.
	 */
	private boolean answered = false;

	private boolean missionMode = false;

	private AlertDialog.Builder resultDialog = null;

	private SoundPool soundPool = null;

	private int correctSoundId = 0;
	private int wrongSoundId = 0;
	private float volume = 1.0f;

	private boolean readVocab = true;
	private boolean soundEffect = true;
	private boolean resetOnWrong = true;
	/**
	 * Seconds used both for the wait before the next question and before the result dialog;
	 * scheduleNext stretches them by 1.2 when the word is read aloud.
	 */
	private int correctDelay = 1; /* 1 second */
	private int wrongDelay = 4; /* 4 second */

	private AlertDialog quitDialog = null;

	private boolean useCsk = true;
	private boolean useKsc = true;
	private boolean useListen = true;


	/**
	 * CSK shows the display text and asks for the Korean word; KSC shows the Korean word and asks
	 * for the display text; the listening kind asks the same as KSC but speaks the word and hides
	 * it unless hints are on.
	 */
	private enum QuizKind {
		eCSK, eKSC, eLisen;
	}

	private ActionMenu menuPopup = null;

	private CountDownTimer countDownTimer;

	/**
	 * With kSc true a choice shows its display text reduced to plain text; otherwise its Korean
	 * field with tags stripped. Null items yield null.
	 */
	private String getQuizText(Map<String, String> item, boolean kSc)
	{
		if (item != null) {
			String text;
			if (kSc) {
				text = VocabSession.getInstance().getDisplayText(item);
				text = KoreanMemoUtils.toPlainText(text);
			} else {
				text = KoreanMemoUtils.stripTags(item.get("Kr"));
			}
			return text;
		}
		return null;
	}

	private void onMenuItem(ActionMenu menu, int idx)
	{
		onMenuSelected(idx);
	}

	/**
	 * which follows the order of the delay list: 0 is the correct-answer delay, 1 the wrong-answer
	 * delay, 2 a third value kept in VocabSession and labelled in quarter seconds by the picker.
	 * The timer is restarted because the delay menu stopped it before opening.
	 */
	private void saveDelay(int which, int delay)
	{
		SharedPreferences.Editor editor = getSharedPreferences("koreanmemo", MODE_PRIVATE).edit();
		if (which == 0) {
			correctDelay = delay;
			editor.putInt("test_nCorrectDelay", correctDelay);
		} else if (which == 1) {
			wrongDelay = delay;
			editor.putInt("test_nWrongDelay", wrongDelay);
		} else if (which == 2) {
			VocabSession.getInstance().extraCount = delay;
			editor.putInt("test_trans_delay", delay);
		}
		editor.apply();
		startDefaultTimer();
	}

	/**
	 * The four arrays below are indexed by choice position, so each must keep exactly five ids in
	 * the same order as choices.
	 */
	private final int[] selImageIds = new int[] {
		R.id.ivSelButton1, R.id.ivSelButton2, R.id.ivSelButton3, R.id.ivSelButton4, R.id.ivSelButton5};
	private final int[] selTextIds = new int[] {
		R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5};
	private final int[] speakIds = new int[] {
		R.id.ivSpeakBtn1, R.id.ivSpeakBtn2, R.id.ivSpeakBtn3, R.id.ivSpeakBtn4,	R.id.ivSpeakBtn5 };
	private final int[] contentIds = new int[] {
		R.id.ivContentBtn1, R.id.ivContentBtn2, R.id.ivContentBtn3, R.id.ivContentBtn4,	R.id.ivContentBtn5};


	/** 자세한 설명 도우미. */
	private WordActionDialog bookmarkHelper = null;

	/**
	 * answer is a choice position; callers that give up or time out pass correctIndex+1 with
	 * spoken false, a value that never equals correctIndex and is never used to look up a view, so
	 * 5 is acceptable there.
	 */
	private void onAnswer(int answer, boolean spoken)
	{
		// A repeat tap on an already answered question only lets that choice's text grow to ten
		// lines.
		if (answered) {
			if (answer < selTextIds.length) {
				TextView tanswer = (TextView)findViewById(selTextIds[answer]);
				tanswer.setMaxLines(10);
			}
			return;
		}

		answered = true;
		// Only the countdown is stopped here; the elapsed-time thread keeps running in manual mode
		// or without a time limit.
		if (timeLimit && !handcraftMode)
			stopDefaultTimer();

		ImageView ivAnswers = (ImageView)findViewById(selImageIds[correctIndex]);
		if (ivAnswers != null) ivAnswers.setImageResource(R.drawable.check_fg_yes);

		// Manual mode reveals the full word on every choice; a listening question reveals at least
		// the right one, whose text was hidden by the question.
		if (handcraftMode) {
			for (int i=0; i<selTextIds.length; i++)
				updateChoice(i);
		} else if (quizKind == QuizKind.eLisen)
			updateChoice(correctIndex);

		if (readVocab) {
			speak(questionText, false);
		}

		// qTotal is the smaller of the study list size and the configured test count, e.g. 30
		// words with a count of 20 gives 20.
		int qTotal = VocabSession.getInstance().getStudySize();
		if(KoreanMemoUtils.testCount < qTotal) qTotal = KoreanMemoUtils.testCount;

		int score = -1;
		String title, message = null;
		// A timeout with per-question limits counts as a skip and bookmarks the word; with a
		// session-wide limit the score stays 0 so WordBook is not updated and the test ends below.
		if (timeUp) {
			if (missionMode) {
				title = getString(R.string.mission_expeveryday_nopass);
			} else
				title = getString(R.string.test_time_up);

			if (timeLimitStyle == 1){
				message = getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(answerText);
				VocabSession.getInstance().skipCount++;
				VocabSession.getInstance().addBookmark(currentWord);
			}
			else
				score = 0;
		} else if (correctIndex == answer) {
			if (missionMode)
				title = getString(R.string.mission_expeveryday_pass);
			else
				title = getString(R.string.test_correct);
			VocabSession.getInstance().answerCount++;

			if (soundEffect) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1.0f);
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(30);
			}

			// Before the last question a correct answer is scored at once and the activity moves
			// on without a dialog; on the last one it falls through with score 1 so the summary
			// dialog is built.
			if (VocabSession.getInstance().getStudyIndex() < qTotal) {
				WordBook.getInstance().updateScore(currentWord, 1, resetOnWrong);
				Toast.makeText(getApplicationContext(), R.string.test_correct, Toast.LENGTH_SHORT).show();
				scheduleNext(correctDelay);
				return;
			}

			score = 1;
		} else {
			// Any wrong or given-up answer counts as a skip and bookmarks the word, so it appears
			// in the incorrect list shown on quit or at the end.
			VocabSession.getInstance().skipCount++;
			if (spoken && soundEffect) {
				soundPool.play(wrongSoundId, volume, volume, 1, 0, 1.0f);
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(80);
			}
			if (missionMode)
				title = getString(R.string.mission_expeveryday_nopass);
			else {
				title = spoken ? getString(R.string.test_incorrect) : getString(R.string.test_unanswer);
			}
			message = getString(R.string.test_incor_right) + KoreanMemoUtils.stripTags(answerText);

			VocabSession.getInstance().addBookmark(currentWord);
			// Only a real tap marks the chosen slot with the wrong icon; a give-up passes an index
			// that must not be used to find a view.
			if (spoken) {
				ImageView ivAnswer = (ImageView)findViewById(selImageIds[answer]);
				if (ivAnswer != null) ivAnswer.setImageResource(R.drawable.check_fg_no);
				if (!handcraftMode)
					updateChoice(answer);
			} else
				title = getString(R.string.test_unanswer);
		}

		// score is -1 for wrong and per-question timeout answers, 1 for a correct last answer, and
		// 0 only for a session-wide timeout, which skips the update.
		if (score != 0) WordBook.getInstance().updateScore(currentWord, score, resetOnWrong);

		// Summary of total, correct, skipped and book score built from localized fragments; it is
		// only shown in the end-of-test dialog.
		StringBuilder summary = new StringBuilder(64);
		summary.append(getString(R.string.match_head))
			.append(qTotal)
			.append(getString(R.string.test_title3))
			.append(VocabSession.getInstance().answerCount)
			.append(getString(R.string.test_title4))
			.append(VocabSession.getInstance().skipCount)
			.append(getString(R.string.test_title5))
			.append(WordBook.getInstance().getScore());

		if (!missionMode) {
			((TextView)findViewById(R.id.tvQuizCount)).setText(VocabSession.getInstance().getStudyIndex() + "/" + qTotal);
			((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(VocabSession.getInstance().answerCount));
			((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(VocabSession.getInstance().skipCount));
		}

		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));

		// More questions remain and this is not a session-wide timeout, so the activity finishes
		// after the wrong delay instead of showing a dialog.
		if (VocabSession.getInstance().getStudyIndex() < qTotal && (!timeUp || timeLimitStyle != 0)) {
			Toast toast;
			if (timeUp) {
				toast = Toast.makeText(getApplicationContext(), R.string.test_answer_time_up, Toast.LENGTH_SHORT);
				toast.show();
			} else if (spoken) {
				toast = Toast.makeText(getApplicationContext(), R.string.test_incorrect, Toast.LENGTH_SHORT);
				toast.show();
			}
			scheduleNext(wrongDelay);
			return;
		}
		else {
			// End of test: the message collects the right answer if any, the summary and the
			// bookmarked wrong words, and the run is stored in the WordBook history with its
			// duration.
			if (!missionMode) {
				if (message != null)
					message += "\n" + summary;
				else
					message = summary.toString();

				if (!VocabSession.getInstance().isBookmarksEmpty()) {
					message += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + VocabSession.getInstance().buildExportText(true);
				}
			}
			// Duration in milliseconds since the session start, cast to int for the history
			// record.
			long takeTime = System.currentTimeMillis() - VocabSession.getInstance().getStartTime();
			WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int)takeTime, qTotal, VocabSession.getInstance().answerCount, VocabSession.getInstance().skipCount);
		}

		resultDialog = new AlertDialog.Builder(this);
		resultDialog.setTitle(title);
		resultDialog.setCancelable(false);
		if (message != null) resultDialog.setMessage(message);
		resultDialog.setNeutralButton("Finish", (dialog, which) -> onFinishDialog(dialog, which));

		// The dialog waits as long as the feedback delay so the toast, sound and revealed answer
		// are seen first; e.g. a wrong answer with wrongDelay 4 waits 4000 ms.
		Handler handler = new Handler();
		handler.postDelayed(() -> showResultDialog(),
			(correctIndex == answer ? correctDelay : wrongDelay) * 1000);
	}

	private void updateChronometer(long elapsed) {
		try {
			Chronometer crChronometer = (Chronometer)findViewById(R.id.crChronometer);
			// Milliseconds are cut to whole seconds, e.g. 75000 ms gives 1 minute 15 seconds.
			int allsecond = (int)(elapsed/1000);
			int minute = allsecond / 60;
			int second = (allsecond % 60);

			String timestr;
			// Per-question countdowns under a minute show only seconds, e.g. 9000 ms as 09;
			// otherwise 75000 ms shows as 01:15.
			if (timeLimitStyle == 1 && minute == 0)
				timestr = String.format(Locale.getDefault(), "%02d", second);
			else
				timestr = String.format(Locale.getDefault(), "%02d:%02d", minute, second);

			crChronometer.setText(timestr);
		} catch(Exception e) {}
	}

	private void onFinishDialog(DialogInterface dialog, int whichCurrency)
	{
		dialog.cancel();

		// Here the raw test count is compared, and the study size separately, so either limit ends
		// the session; a session-wide timeout also ends it.
		int qTotal = KoreanMemoUtils.testCount;
		if (VocabSession.getInstance().getStudyIndex() >= qTotal || VocabSession.getInstance().getStudyIndex() >= VocabSession.getInstance().getStudySize() ||
			(timeUp && timeLimitStyle == 0)) {
			// Clearing the session here means the next instance finds an empty study list in
			// onCreate and finishes at once.
			VocabSession.getInstance().clearBookmarks();
			VocabSession.getInstance().clearStudy();

			/* 종료바로 표시 */
			Button btnConfirm = (Button)findViewById(R.id.btnNextQuiz);
			btnConfirm.setText(R.string.quit);
		}

		// In exam mode this finishes the activity immediately; in manual mode it only shows the
		// next button.
		scheduleNext(0);
	}

	/**
	 * The Context-taking overload is the only one below API 23, hence the version split.
	 */
	@SuppressWarnings("deprecation")
	private void applyTextAppearance(CheckBox checkBox)
	{
		if (Build.VERSION.SDK_INT >= 23)
			checkBox.setTextAppearance(android.R.style.TextAppearance_Medium);
		else
			checkBox.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	}

	private void saveTestKinds(CheckBox cbCSK, CheckBox cbKSC, CheckBox cbLisen, DialogInterface dialog, int id)
	{
		dialog.dismiss();

		// useCsk is forced on when all three are cleared because loadQuestion's selection loop
		// never ends with no kind enabled.
		try {
			useCsk = cbCSK.isChecked();
			useKsc = cbKSC.isChecked();
			useListen = cbLisen.isChecked();
			// at least one quiz kind must stay enabled
			if (!useCsk && !useKsc && !useListen)
				useCsk = true;

			SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
			editor.putBoolean("m_bTestKindCSK", useCsk);
			editor.putBoolean("m_bTestKindKSC", useKsc);
			editor.putBoolean("m_bTestKindLisen", useListen);
			editor.apply();
		} catch(Exception ignore) { }
	}

	/**
	 * Online web speech is preferred when allowed; the device engine is used only after onInit
	 * found Korean available; a failure message appears only when the user asked to hear the word.
	 */
	private void speak(String item, boolean clicked)
	{
		try {
			if (item != null && item.length() != 0) {
				// The web speech request runs through a separate SpeechTask object each time; its
				// arguments other than the text and the click flag are fixed here.
				if (online && useWebSpeak) {
					new SpeechTask(this, 4, item, clicked, null).execute();
				} else if (VocabSession.getInstance().enabled && tts != null) {
					tts.speak(item, TextToSpeech.QUEUE_FLUSH, null);
				} else if (clicked)
					Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {}
	}

	private boolean showMenu(View view)
	{
		// An open menu is left as is so repeated taps do not stack popups.
		if (menuPopup != null && menuPopup.isShowing()) return true;

		menuPopup = new ActionMenu(this, LinearLayout.VERTICAL);
		menuPopup.setOnItemClickListener((menu,id) -> onMenuItem(menu,id));

		// Item ids are the cases of onMenuSelected; switching between manual and exam mode is
		// offered only outside mission mode.
		if (!missionMode)
			menuPopup.addItem(Menu.NONE, 5, Menu.NONE, !handcraftMode ? R.string.testingManualMode : R.string.testingExamMode);
		menuPopup.addItem(Menu.NONE, 2, Menu.NONE, R.string.game_sound_switch);
		menuPopup.addItem(Menu.NONE, 1, Menu.NONE, R.string.game_engvoice_switch);
		menuPopup.addItem(Menu.NONE, 3, Menu.NONE, R.string.settestingdelay);
		menuPopup.addItem(Menu.NONE, 4, Menu.NONE, R.string.testingKind);
		menuPopup.addItem(Menu.NONE, 0, Menu.NONE, R.string.setting);

		menuPopup.show(view);
		menuPopup.setStyle(4);
		return true;
	}

	/** Picks a wrong choice that does not clash with the question or the choices already taken. */
	private Map<String,String> pickDistractor(String questionPrefix)
	{
		// The first stage draws up to four random words from the study list; only if none is
		// accepted does it search the whole word book.
		Map<String, String> two = null;
		boolean accepted = false;

		int referenceCount = VocabSession.getInstance().getStudySize();
		if (referenceCount > 0){
			int triesLeft = 4;
			while(!accepted) {
				if (triesLeft-- == 0)
					break;

				// The large multiplier spreads the random value before the modulo, giving an index
				// from 0 to referenceCount-1.
				int index = (int)(Math.random() * 50000) % referenceCount;
				two = VocabSession.getInstance().getStudyItem(index);

				String twoStr = VocabSession.getInstance().getDisplayText(two);
				twoStr = KoreanMemoUtils.toPlainText(twoStr);

				// questionPrefix is the current word's display text cut at its first comma, so a
				// distractor whose meaning starts the same way is rejected.
				boolean rejected = (twoStr == null || twoStr.length() == 0 || twoStr.startsWith(questionPrefix));

				if (!rejected) {
					String twoKr = two.get("Kr");
					// choices already holds the current word at this point, so the identity and
					// Korean-text checks also reject the word being asked.
					for (Map<String, String> one : choices) {
						if (two == one) {
							rejected = true;
							break;
						}
						String oneKr = one.get("Kr");
						if (twoKr.length() > 0 && twoKr.equals(oneKr)) {
							rejected = true;
							break;
						}

						String oneStr = VocabSession.getInstance().getDisplayText(one);
						oneStr = KoreanMemoUtils.toPlainText(oneStr);
						// Only the part of an existing choice before its first comma is compared,
						// e.g. a choice reading "to eat, to consume" rejects any candidate
						// starting with "to eat".
						int lastIndex = oneStr.indexOf(',');
						if (lastIndex != -1)
							oneStr = oneStr.substring(0, lastIndex);

						if (twoStr.startsWith(oneStr)) {
							rejected = true;
							break;
						}
					}
				}
				// The explicit check against currentWord guards the case where choices does not
				// yet contain it.
				accepted = !rejected && two != currentWord;
			}
			if (accepted) return two;
		}

		// Falls back to the whole word book, and returns null when the book has no entries or every
		// entry has been tried and rejected.
		List<Map<String, String>> listAll = WordBook.getInstance().getEntries();
		if (listAll == null || listAll.size() == 0) return null;

		// tried marks indices drawn at least once; the loop stops when every entry has been drawn,
		// although an index can be drawn again before that.
		boolean[] tried = new boolean[listAll.size()];
		int untried = listAll.size();
		while(!accepted && untried > 0)
		{
			// Same modulo spread as above, over the whole book.
			int index = (int)(Math.random() * 500000) % listAll.size();
			if (!tried[index]) {
				tried[index] = true;
				untried--;
			}
			two = listAll.get(index);

			String twoStr = VocabSession.getInstance().getDisplayText(two);
			twoStr = KoreanMemoUtils.toPlainText(twoStr);

			boolean rejected = (twoStr == null || twoStr.length() == 0 || twoStr.startsWith(questionPrefix));
			if (!rejected) {
				String twoKr = two.get("Kr");
				for(Map<String, String> one : choices) {
					if (two == one){
						rejected = true;
						break;
					}
					String oneKr = one.get("Kr");
					if (twoKr.length() > 0 && twoKr.equals(oneKr)) {
						rejected = true;
						break;
					}

					String oneStr = VocabSession.getInstance().getDisplayText(one);
					oneStr = KoreanMemoUtils.toPlainText(oneStr);
					int lastIndex = oneStr.indexOf(',');
					if (lastIndex != -1)
						oneStr = oneStr.substring(0, lastIndex);

					if (twoStr.startsWith(oneStr)) {
						rejected = true;
						break;
					}
				}
			}
			accepted = !rejected && two != currentWord;
		}
		return accepted ? two : null;
	}

	/**
	 * Rebuilds layouts for the orientation, recreates the banner ad and refreshes the clock text;
	 * it runs from onStart and on configuration changes.
	 */
	private void applyOrientation(int orientation)
	{
		// Landscape lays the title and answer bars out horizontally and hides the portrait-only
		// spacer; portrait stacks them vertically. The answer frame stays hidden in both.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout titleHorizontal = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			titleHorizontal.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

			LinearLayout horizon = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			horizon.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout ll = (LinearLayout)findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(layout);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout titleHorizontal = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			titleHorizontal.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);

			LinearLayout horizon = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			horizon.setOrientation(LinearLayout.VERTICAL);

			LinearLayout ll = (LinearLayout)findViewById(R.id.tqab_top_frame);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(layout);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
		}

		try {
			// Any previous ad is removed and destroyed first so repeated calls never leave two
			// banners in the container.
			LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (adView != null) {
				if (ll != null) ll.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// Premium users get the ad container hidden; without a network no ad is created.
			if (KoreanMemoUtils.isPremium(this)) {
				if (ll != null) ll.setVisibility(View.GONE);
			} else if (KoreanMemoUtils.isNetworkConnected(this)) {
				adView = new AdView(this);
			}
			if (adView != null && ll != null) {
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.SMART_BANNER);

				ll.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch(Exception e) {}

		// Shows the remaining time for a running countdown, otherwise the time elapsed since the
		// session started.
		if (timeLimit && !handcraftMode)
			updateChronometer(VocabSession.getInstance().getLastTime());
		else
			updateDefaultTimer();

	}

	private static void cancelDialog(DialogInterface dialog, int i) {
		dialog.cancel();
	}

	/**
	 * 원형 아이콘 누름.
	 */
	private void onBookmarkClick(View view)
	{
		// The tag is the choice position set in updateChoice; the size check keeps a stale tag
		// from indexing past the list.
		int ary_id = (int)view.getTag();
		if (bookmarkHelper != null && ary_id < choices.size())
			bookmarkHelper.show(view, choices.get(ary_id));
	}

	private void setupViews()
	{
		// Each question gets a fresh random gradient behind the quiz.
		applyRandomBackground();

		ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
		if (ivMenu != null) ivMenu.setOnClickListener(v -> showMenu(v));

		((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(v -> onBackClick(v));

		TextView tvTestTitle = (TextView)findViewById(R.id.tvTestTitle);
		// Mission mode hides the counters, the give-up icon and the next button, and uses a fixed
		// title instead of the one passed in the intent.
		if (!missionMode) {
			Intent intent = getIntent();
			String title = intent.getStringExtra("TestKind");
			tvTestTitle.setText(title);

			((ImageView)findViewById(R.id.ivChronometer)).setOnClickListener(v -> onChronometerClick(v));
			((ImageView)findViewById(R.id.ivCrow)).setOnClickListener(v -> onCrowClick(v));
			((Button)findViewById(R.id.btnNextQuiz)).setOnClickListener(v -> onNextClick(v));
		} else {
			findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
			findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
			findViewById(R.id.ivCorrect).setVisibility(View.GONE);
			findViewById(R.id.tvCorrect).setVisibility(View.GONE);
			findViewById(R.id.ivAcross).setVisibility(View.GONE);
			findViewById(R.id.tvAcross).setVisibility(View.GONE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
			findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
			tvTestTitle.setText(R.string.mission_testing);
		}

		ImageView
			ivHint = (ImageView)findViewById(R.id.ivHint);
		ivHint.setImageResource(showHints ? R.drawable.lighter_on : R.drawable.lighter_off);
		ivHint.setOnClickListener(v -> onHintClick(v));

		// The typed-answer frame is hidden; this screen always uses the five choice lines.
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.llQuizSelGroup).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvQuiz)).setTextSize(fontSize+2);

		((LinearLayout)findViewById(R.id.llSelBtnLine1)).setOnClickListener(v -> onLine1Click(v));
		((LinearLayout)findViewById(R.id.llSelBtnLine2)).setOnClickListener(v -> onLine2Click(v));
		((LinearLayout)findViewById(R.id.llSelBtnLine3)).setOnClickListener(v -> onLine3Click(v));
		((LinearLayout)findViewById(R.id.llSelBtnLine4)).setOnClickListener(v -> onLine4Click(v));
		((LinearLayout)findViewById(R.id.llSelBtnLine5)).setOnClickListener(v -> onLine5Click(v));

		// Tags carry the choice position so one listener serves all five slots.
		for (int an=0; an<selImageIds.length; an++) {
			ImageView selection = (ImageView)findViewById(selImageIds[an]);
			if (selection != null) {
				selection.setTag(an);
				selection.setOnClickListener(v -> onChoiceClick(v));
			}
		}
		for (int an=0; an<speakIds.length; an++) {
			ImageView speaker = (ImageView)findViewById(speakIds[an]);
			if (speaker != null) {
				speaker.setTag(an);
				speaker.setOnClickListener(v -> onSpeakChoice(v));
			}
		}

		ScrollView scrollFrame = (ScrollView)findViewById(R.id.ScrollFrame);
		// In manual mode a mostly horizontal swipe to the right acts as the next button. With a
		// default width of 1080 the finger must move more than 216 px right while drifting less
		// than 54 px vertically.
		scrollFrame.setOnTouchListener(new View.OnTouchListener() {

			float startx = 0;
			float starty = 0;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean handled = false;

				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startx = motionEvent.getRawX();
						starty = motionEvent.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						if (handcraftMode) {
							float eventx = motionEvent.getRawX();
							if(Math.abs(eventx - startx) > KoreanMemoUtils.defaultWidth/5 &&
								startx < eventx && // swipe to the right
								(Math.abs(motionEvent.getRawY() - starty) < KoreanMemoUtils.defaultWidth/20))
							{
								Button btnConfirm = (Button)findViewById(R.id.btnNextQuiz);
								if (btnConfirm != null && btnConfirm.getVisibility() == View.VISIBLE) {

									// callOnClick runs the listener without click sound or
									// accessibility events and exists from API 15; older versions
									// use performClick.
									if (Build.VERSION.SDK_INT >= 15) {
										if (btnConfirm.callOnClick()) handled = true;
									} else {
										if (btnConfirm.performClick()) handled = true;
									}
								}
							}
						}
						break;
				}
				// Returning false for other gestures leaves normal scrolling to the ScrollView.
				return handled;
			}
		});
	}

	private void onDelayChosen(DialogInterface dialog, int whichDelay)
	{
		dialog.dismiss();

		// Index 0 and 1 preload the correct and wrong delays, index 2 the value kept in
		// VocabSession; the picker allows 0 to 10 and its result goes to saveDelay with the same
		// index.
		int delay = whichDelay == 0 ? correctDelay : wrongDelay;
		if (whichDelay == 2) delay = VocabSession.getInstance().extraCount;
		KoreanMemoUtils.showRangePicker(this, 0, 10, delay, whichDelay==2 ? "quarter sec" : "sec", result -> saveDelay(whichDelay, result));
	}

	private void onSpeechClick(View view)
	{
		speak(questionText, true);
	}

	private boolean onMenuSelected(int featureId)
	{
		Intent intent;

		// Each case matches an item id added in showMenu; unknown ids return false.
		switch (featureId) {
			case 0:
				intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
				return true;
			case 1:
				// The two toggles below flip a flag, announce the new state and save it at once so
				// later instances start with it.
				readVocab = !readVocab;
				Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				SharedPreferences.Editor editor1 = KoreanMemoUtils.getEditor(this);
				editor1.putBoolean("game_read_vocab", readVocab);
				editor1.apply();
				return true;

			case 2:
				soundEffect = !soundEffect;
				Toast.makeText(getApplication(), soundEffect ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				SharedPreferences.Editor editor2 = KoreanMemoUtils.getEditor(this);
				editor2.putBoolean("game_sound_effect", soundEffect);
				editor2.apply();
				return true;

			case 3: {
				// The pick is handled in onDelayChosen, which leads to saveDelay and a restarted
				// timer.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settestingdelay);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.testingdelay_ary, (dialog, index) -> onDelayChosen(dialog, index));
				builder.setOnCancelListener(dialog -> startDefaultTimer());
				builder.show();
				// The timer is paused while the dialog is open; saveDelay, or cancelling the dialog,
				// restarts it.
				stopDefaultTimer();
			} return true;

			case 4: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.testingKind);

				// The three kinds are offered as check boxes; the new choice is saved on OK and
				// applies from the next question, since loadQuestion reads it.
				ScrollView scrollView = new ScrollView(this);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setBackgroundColor(0xFFCCCCCC);

				CheckBox cbCSK = new CheckBox(this);
				cbCSK.setText(R.string.testingCSK);
				applyTextAppearance(cbCSK);
				cbCSK.setChecked(useCsk);
				layout.addView(cbCSK);

				CheckBox cbKSC = new CheckBox(this);
				cbKSC.setText(R.string.testingKSC);
				applyTextAppearance(cbKSC);
				cbKSC.setChecked(useKsc);
				layout.addView(cbKSC);

				CheckBox cbLisen = new CheckBox(this);
				cbLisen.setText(R.string.testingLisen);
				applyTextAppearance(cbLisen);
				cbLisen.setChecked(useListen);
				layout.addView(cbLisen);

				scrollView.addView(layout);

				builder.setView(scrollView);
				builder.setPositiveButton(R.string.ok, (dialog, id) -> saveTestKinds(cbCSK, cbKSC, cbLisen, dialog, id));
				builder.setNegativeButton(R.string.cancel, (dialog, id) -> cancelDialog(dialog, id));

				builder.show();
			} return true;

			case 5:
				// The timer must be stopped before the mode flips, because stopDefaultTimer picks
				// which timer to stop from the current mode; it is then restarted in the new mode.
				stopDefaultTimer();
				handcraftMode = !handcraftMode;
				Toast.makeText(getApplication(), (!handcraftMode) ? R.string.testingExamMode : R.string.testingManualMode, Toast.LENGTH_SHORT).show();

				startDefaultTimer();

				SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
				editor.putBoolean("m_bHandcraftMode", handcraftMode);
				editor.apply();
				return true;
		}
		return false;
	}

	private void refreshQuiz()
	{
		// Needs currentWord and choices from loadQuestion; without a word nothing is drawn.
		if (currentWord == null) return;

		String kr = null;
		boolean ksc = false;
		// The question and the text of the right answer swap sides between the CSK kind and the
		// other two kinds.
		switch (quizKind)
		{
			case eCSK:
				answerText = currentWord.get("Kr");
				kr = VocabSession.getInstance().getDisplayText(currentWord);
				break;

			case eKSC:
			case eLisen:
				ksc = true;
				answerText = VocabSession.getInstance().getDisplayText(currentWord);
				kr = currentWord.get("Kr");
				break;
		}

		TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
		tvQuiz.setText(toSpanned(kr));
		tvQuiz.setMovementMethod(new ScrollingMovementMethod());

		// Punctuation such as commas, dots, tildes and dashes becomes spaces so the speech engine
		// reads the words without pausing on symbols.
		questionText = currentWord.get("Kr");
		if (questionText != null && questionText.length() > 0)
			questionText = questionText.replaceAll("[,.~\\-…]", " ");

		ImageView ivSpeech = (ImageView)findViewById(R.id.ivSpeech);
		// Listening questions always offer the speaker and hide the written question unless hints
		// are on; the word is spoken after 600 ms.
		if (quizKind == QuizKind.eLisen || showHints) {
			ivSpeech.setOnClickListener(v -> onSpeechClick(v));
			ivSpeech.setVisibility(View.VISIBLE);
			tvQuiz.setVisibility(quizKind == QuizKind.eLisen && !showHints ? View.GONE : View.VISIBLE);
			if (quizKind == QuizKind.eLisen) {
				Handler h = new Handler();
				h.postDelayed(()->speakQuiz(), 600);
			}
		} else {
			ivSpeech.setVisibility(View.GONE);
			tvQuiz.setVisibility(View.VISIBLE);
		}

		// Once answered, the choice texts may already have been revealed by updateChoice, so they
		// are not reset when hints are toggled.
		if (answered) return;

		TextView tvSelButton1 = (TextView)findViewById(R.id.tvSelButton1);
		tvSelButton1.setTextSize(fontSize+2);
		tvSelButton1.setText(toSpanned(getQuizText(choices.get(0), ksc)));

		TextView tvSelButton2 = (TextView)findViewById(R.id.tvSelButton2);
		tvSelButton2.setTextSize(fontSize+2);
		tvSelButton2.setText(toSpanned(getQuizText(choices.get(1), ksc)));

		TextView tvSelButton3 = (TextView)findViewById(R.id.tvSelButton3);
		tvSelButton3.setTextSize(fontSize+2);
		tvSelButton3.setText(toSpanned(getQuizText(choices.get(2), ksc)));

		TextView tvSelButton4 = (TextView)findViewById(R.id.tvSelButton4);
		tvSelButton4.setTextSize(fontSize+2);
		tvSelButton4.setText(toSpanned(getQuizText(choices.get(3), ksc)));

		TextView tvSelButton5 = (TextView)findViewById(R.id.tvSelButton5);
		tvSelButton5.setTextSize(fontSize+2);
		tvSelButton5.setText(toSpanned(getQuizText(choices.get(4), ksc)));

		// Every selection icon returns to the empty, enabled state for a new question.
		for(int imageId : selImageIds) {
			ImageView selection = (ImageView)findViewById(imageId);
			if (selection != null) {
				selection.setBackgroundResource(R.drawable.check_bg_gr);
				selection.setImageResource(R.drawable.check_fg_emt);
				selection.setEnabled(true);
			}
		}
		// A speaker icon appears only with hints on and only for choices that have a Ch field.
		for(int i=0; i<speakIds.length; i++) {
			View speaker = (View)findViewById(speakIds[i]);
			if (speaker != null)
				speaker.setVisibility(showHints && choices.get(i).containsKey("Ch") ? View.VISIBLE : View.GONE);
		}

		if (!missionMode) {
			int qTotal = VocabSession.getInstance().getStudySize();
			if(KoreanMemoUtils.testCount < qTotal) qTotal = KoreanMemoUtils.testCount;

			((TextView)findViewById(R.id.tvQuizCount)).setText(VocabSession.getInstance().getStudyIndex() + "/" + qTotal);
			((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(VocabSession.getInstance().answerCount));
			((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(VocabSession.getInstance().skipCount));
		}
		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));

	}

	/**
	 * Replaces a choice's text with its Korean word followed by its display text; a choice with no
	 * display text is darkened and disabled instead.
	 */
	private void updateChoice(int answer)
	{
		if (answer >= selTextIds.length) return;

		TextView tvSelButton = (TextView)findViewById(selTextIds[answer]);
		if (tvSelButton != null) {
			Map<String, String> one = choices.get(answer);
			String two = VocabSession.getInstance().getDisplayText(one);
			two = KoreanMemoUtils.toPlainText(two);
			if (two != null) {
				String kr = KoreanMemoUtils.stripTags(one.get("Kr"));
				StringBuilder word = new StringBuilder(kr);
				word.append(" ").append(two);
				tvSelButton.setText(word.toString());

				View bookmark = (View)findViewById(contentIds[answer]);
				// Manual mode also shows the detail button for the choice, its icon depending on
				// whether a word file exists for the Korean text, and makes the choice's speaker
				// visible.
				if (handcraftMode && bookmark != null) {
					bookmark.setVisibility(View.VISIBLE);
					// The helper is created on first use and reused for every later choice and
					// tap.
					if (bookmarkHelper == null) bookmarkHelper = new WordActionDialog(this);
					bookmark.setBackgroundResource(bookmarkHelper.hasWordFile(kr) ?
						R.drawable.note_book : R.drawable.arrow_right);
					((ImageView)bookmark).setImageResource(
						VocabSession.getInstance().isShowUsi() && one.containsKey("UsI") ?
						R.drawable.user_upright : 0);

					bookmark.setTag(answer);
					bookmark.setOnClickListener(v -> onBookmarkClick(v));

					ImageView ivSelection = (ImageView)findViewById(selImageIds[answer]);
					ivSelection.setBackgroundResource(R.drawable.check_bg_spk);
					ivSelection.setEnabled(true);

					View speaker = (View)findViewById(speakIds[answer]);
					speaker.setVisibility(View.VISIBLE);
				}
			} else {
				ImageView ivSelection = (ImageView)findViewById(selImageIds[answer]);
				ivSelection.setBackgroundResource(R.drawable.check_bg_dk);
				ivSelection.setEnabled(false);
			}
		}
	}

	private void onQuitDialog(DialogInterface dialog, int whichCurrency)
	{
		// Quitting drops the study list so no later instance continues this session.
		dialog.cancel();
		VocabSession.getInstance().clearStudy();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void onSpeakChoice(View view)
	{
		// The tag set in setupViews is the choice position; punctuation is replaced as for
		// questionText before speaking.
		int index = (int)view.getTag();
		String kr = choices.get(index).get("Kr");
		if (kr != null && kr.length() > 0)
			speak(kr.replaceAll("[,.~\\-…]", " "), true);
	}

	@SuppressLint("NewApi")
	private void applyRandomBackground()
	{
		try {
			// Green ends up in 190..255, blue in 240..255 and red in 190..205; the random swaps
			// below move the strong component between channels to vary the tint.
			int green = (int)(Math.random() * 1024) % 66 + 190;
			int blue = (int)(Math.random() * 1024) % 16 + 240;
			int red = (int)(Math.random() * 1024) % 16 + 190;

			if (Math.random() > 0.5) {
				int temp = blue;
				blue = green;
				green = temp;
			}
			if (Math.random() <= 0.5) {
				int temp = red;
				red = green;
				green = temp;
			}
			if (Math.random() <= 0.5) {
				int temp = blue;
				blue = green;
				green = temp;
			}
			int res =  Color.rgb(red, green, blue);

			View layout = findViewById(R.id.testcontainer);
			// The gradient runs from white at the top to the chosen colour at the bottom.
			GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, res});
			d.setCornerRadius(0f);
			if (Build.VERSION.SDK_INT >= 16)
				layout.setBackground(d);
			else
				layout.setBackgroundDrawable(d);

		} catch (Exception e) {}

	}

	private void onChoiceClick(View view)
	{
		// After the question is resolved, a tap on a choice speaks that choice instead of
		// answering.
		int answer = (int)view.getTag();

		if (answered){
			String enAnswer = choices.get(answer).get("Kr");
			if (enAnswer != null && enAnswer.length() > 0) {
				enAnswer = enAnswer.replaceAll("[,.~\\-…]", " ");
				speak(enAnswer, true);
			}
			return;
		}

		onAnswer(answer, true);
	}

	private void startCountdown()
	{
		// The duration comes from the remaining time kept in VocabSession, and each tick writes it
		// back, so a countdown stopped in onPause resumes where it left off.
		countDownTimer = new CountDownTimer(VocabSession.getInstance().getLastTime(), 1000) {
			public void onTick(long millisUntilFinished) {
				VocabSession.getInstance().setLastTime(millisUntilFinished);
				updateChronometer(millisUntilFinished);
			}
			public void onFinish() {
				// A timeout is treated as a give-up: timeUp makes onAnswer use the timeout titles
				// and rules.
				timeUp = true;
				VocabSession.getInstance().setLastTime(0);
				updateChronometer(0);
				onAnswer(correctIndex+1, false);
			}
		}.start();
	}

	private void onLine5Click(View view)
	{
		onAnswer(4, true);
	}

	private void startDefaultTimer()
	{
		// The null and thread checks make repeated calls, e.g. from onResume and dialog cancels,
		// start at most one timer of each kind.
		if (timeLimit && !handcraftMode) {
			if (countDownTimer == null)
				startCountdown();
		} else {
			if (clockThread == null) {
				ClockTicker runnable  = new ClockTicker();
				clockThread = new Thread(runnable);
				clockThread.start();
			}
		}
	}

	/**
	 * Refreshes the elapsed-time display once a second until its thread is interrupted.
	 */
	class ClockTicker implements Runnable
	{
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					updateDefaultTimer();
					Thread.sleep(1000);
				} catch(InterruptedException e){
					Thread.currentThread().interrupt();
				} catch(Exception e){}
			}
		}
	}

	private void onLine4Click(View view)
	{
		onAnswer(3, true);
	}

	/** Thread for a timer */
	private Thread clockThread = null;

	/**
	 * Setting the field to null lets startDefaultTimer create a new countdown from the saved
	 * remaining time.
	 */
	private void stopCountdown()
	{
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = null;
	}

	/**
	 * Which timer is stopped depends on the flags at call time, so callers must stop before
	 * changing timeLimit or handcraftMode.
	 */
	private void stopDefaultTimer()
	{
		if (timeLimit && !handcraftMode)
			stopCountdown();
		else {
			if (clockThread != null)
				clockThread.interrupt();
			clockThread = null;
		}
	}

	private void onLine3Click(View view)
	{
		onAnswer(2, true);
	}

	private void updateElapsed() {
		updateChronometer(System.currentTimeMillis() - VocabSession.getInstance().getStartTime());
	}

	private void onLine2Click(View view)
	{
		onAnswer(1, true);
	}

	private void finishTest()
	{
		try {
			setResult(RESULT_OK, null);
			finish();
		} catch(Exception e){}
	}

	private  void onLine1Click(View view)
	{
		onAnswer(0, true);
	}

	/**
	 * The builder is prepared in onAnswer before this runs after its delay.
	 */
	private  void showResultDialog()
	{
		try {
			resultDialog.show();
		} catch(Exception e){}
	}

	private void onHintClick(View v)
	{
		// Redrawing the question applies the new hint state to the speaker icon, the hidden
		// listening text and the choice speakers.
		showHints = !showHints;
		refreshQuiz();
		((ImageView)v).setImageResource(showHints ? R.drawable.lighter_on : R.drawable.lighter_off);
	}

	private void speakQuiz()
	{
		speak(questionText, false);
	}

	private void onNextClick(View v)
	{
		setResult(RESULT_OK, null);
		finish();
	}

	private Spanned toSpanned(String word)
	{
		if (Build.VERSION.SDK_INT >= 24) {
			// The flag-taking overload exists from API 24; FROM_HTML_MODE_LEGACY keeps the older
			// behaviour used on earlier versions.
			return Html.fromHtml(word, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(word);
		}
	}

	private  void onCrowClick(View v)
	{
		// Giving up passes a position that cannot be the right one, so onAnswer records a skip
		// without marking any slot.
		onAnswer(correctIndex + 1, false);
	}

	private void onChronometerClick(View v)
	{
		// The time limit can only be toggled in exam mode; the timer is stopped before the flag
		// changes and restarted after it, for the reason given at stopDefaultTimer.
		if (!handcraftMode) {
			stopDefaultTimer();
			timeLimit = !timeLimit;
			Toast.makeText(getApplication(), timeLimit ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
			startDefaultTimer();

			SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
			editor.putBoolean("m_bTimeLimit", timeLimit);
			editor.apply();
		}
	}

	/**
	 * Shows the elapsed test time on the UI thread.
	 */
	public void updateDefaultTimer()
	{
		// May be called from the clock thread, so the view update is posted to the UI thread.
		runOnUiThread(() -> updateElapsed());
	}

	private void onBackClick(View v)
	{
		// The timer is stopped while the quit question is open; cancelling the dialog restarts it.
		stopDefaultTimer();
		// With no wrong words bookmarked the user leaves at once; otherwise the quit dialog lists
		// them first.
		if (VocabSession.getInstance().isBookmarksEmpty()) {
			VocabSession.getInstance().clearStudy();
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}

		// A second back press while the dialog is open does nothing.
		if (quitDialog != null && quitDialog.isShowing()) return;

		StringBuilder sb = new StringBuilder(128);
		sb.append(getString(R.string.incorrect_sum)).append(":\n")
			.append(VocabSession.getInstance().buildExportText(true));
		quitDialog = new AlertDialog.Builder(this).setMessage(sb)
			.setNeutralButton(R.string.quit, (dialog, whichCurrency) -> onQuitDialog(dialog, whichCurrency))
			.setOnCancelListener(dialog -> startDefaultTimer())
			.create();
		quitDialog.show();
	}

	/**
	 * @param delay gap before next question. in second
	 */
	public void scheduleNext(int delay)
	{
		// Exam mode finishes after delay seconds, stretched to 1.2 s each when the word is read
		// aloud, e.g. wrongDelay 4 gives 4800 ms; 0 finishes at once. Manual mode waits for the
		// next button or a swipe.
		if (!handcraftMode) {
			if (delay > 0) {
				Handler h = new Handler();
				h.postDelayed(() -> finishTest(), delay * (readVocab ? 1200: 1000));
			} else {
				setResult(RESULT_OK, null);
				finish();
			}
		} else {
			findViewById(R.id.btnNextQuiz).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
		}
	}

	public boolean loadQuestion()
	{
		int second, qTotal = VocabSession.getInstance().getStudySize();
		if(KoreanMemoUtils.testCount < qTotal) qTotal = KoreanMemoUtils.testCount;
		// Past the last question the session is cleared and false makes onCreate finish with
		// RESULT_CANCELED.
		if (VocabSession.getInstance().getStudyIndex() >= qTotal) {
			VocabSession.getInstance().clearStudy();
			return false;
		}
		currentWord = VocabSession.getInstance().nextStudyItem();
		if (currentWord == null){
			VocabSession.getInstance().clearStudy();
			return false;
		}

		String _eText = VocabSession.getInstance().getDisplayText(currentWord);
		_eText = KoreanMemoUtils.toPlainText(_eText);
		// The display text up to its first comma becomes the prefix that distractors must not
		// start with; an empty result fails the load.
		int lastIndex = _eText.indexOf(',');
		if (lastIndex != -1) _eText = _eText.substring(0, lastIndex);
		if (_eText.length() == 0) return false;

		// cycle through the enabled quiz kinds a random number of steps
		int work = (int)(Math.random() * 100) % QuizKind.values().length + 1;
		while(work != 0){
			if (useCsk) {
				quizKind = QuizKind.eCSK;
				work--;
			}

			if (work != 0 && useKsc) {
				quizKind = QuizKind.eKSC;
				work--;
			}

			if (work != 0 && useListen) {
				quizKind = QuizKind.eLisen;
				work--;
			}
		}

		// The current word is placed first only so pickDistractor rejects it and any same-text
		// word; it is then removed and reinserted at a random position.
		choices = new ArrayList<>(5);
		choices.add(currentWord);
		for(int i=0; i<4; i++)
			choices.add(pickDistractor(_eText));
		// A book too small for four distinct wrong choices fails the load.
		if (choices.contains(null)) return false;

		choices.remove(0);

		// correctIndex is 0..4, so the word can land in any of the five slots.
		correctIndex = (int)(Math.random() * 100) % 5;
		choices.add(correctIndex, currentWord);

		/* Set time limit for this question */
		if (!timeLimit || handcraftMode || timeLimitStyle == 0) {
			// nothing
		} else {
			// Listening questions get twice the time, e.g. eachTimeLimit 8 gives 9 seconds
			// normally and 17 seconds for listening.
			if (quizKind == QuizKind.eLisen)
				second = eachTimeLimit * 2 + 1;
			else
				second = eachTimeLimit + 1;

			VocabSession.getInstance().setLastTime(second*1000);
		}

		// Reset last so a failed load leaves the question unanswerable.
		answered = false;
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Other orientation values leave the layout unchanged.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
			newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			applyOrientation(newConfig.orientation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_letter);
		// Non-premium users get a fullscreen window.
		if (!KoreanMemoUtils.isPremium(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		WordBook.getInstance().init(this, null);

		Intent intent = getIntent();
		missionMode = intent.getBooleanExtra("mission_one_test", false);

		SharedPreferences sharedPref = KoreanMemoUtils.getPreferences(this);
		if (sharedPref != null) {
			fontSize = sharedPref.getInt("font_size", KoreanMemoUtils.defaultPadding);

			readVocab = sharedPref.getBoolean("game_read_vocab", true);
			soundEffect = sharedPref.getBoolean("game_sound_effect", true);
			useWebSpeak = sharedPref.getBoolean("UseWebSpeak", true);
			resetOnWrong = sharedPref.getBoolean("m_bWrongReset", true);
			handcraftMode = sharedPref.getBoolean("m_bHandcraftMode", false);
			// Mission mode always uses a time limit, whatever the saved setting.
			timeLimit = (missionMode) || sharedPref.getBoolean("m_bTimeLimit", true);
			timeLimitStyle = sharedPref.getInt("timelimit_style", 1);

			eachTimeLimit = sharedPref.getInt("test_eachtimelimit", 8);
			timeUp = false;
			correctDelay = sharedPref.getInt("test_nCorrectDelay", 1);
			wrongDelay = sharedPref.getInt("test_nWrongDelay", 4);

			useCsk = sharedPref.getBoolean("m_bTestKindCSK", true);
			useKsc = sharedPref.getBoolean("m_bTestKindKSC", true);
			useListen = sharedPref.getBoolean("m_bTestKindLisen", true);
			// Same rule as in saveTestKinds: the kind selection loop needs at least one enabled
			// kind.
			if (!useCsk && !useKsc && !useListen)
				useCsk = true;
		}

		online = KoreanMemoUtils.isNetworkConnected(this);

		// An empty study list ends the activity before speech, sound or views are set up.
		if (VocabSession.getInstance().isStudyEmpty()){
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		// onInit receives the engine's result; speak only uses the engine once Korean is
		// confirmed.
		tts = new TextToSpeech(getApplicationContext(), this);

		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
			wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Effects play at the music stream's current level as a fraction, e.g. level 6 of 15 gives
		// 0.4.
		volume = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Views must be wired before loadQuestion and refreshQuiz, which fill them.
		setupViews();

		if (!loadQuestion()) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}

		refreshQuiz();
		startDefaultTimer();
	}

	@Override
	public void onDestroy()
	{
		// Stops the running timer so the clock thread or countdown cannot call into a destroyed
		// activity; the ad, speech engine and sound pool are then released.
		stopDefaultTimer();
		if (adView != null) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (ll != null) ll.removeView(adView);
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
			soundPool.release();
			soundPool = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status)
	{
		// setLanguage returns a negative code when Korean is missing or unsupported, so only a
		// non-negative result enables device speech.
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try {
				int result = tts.setLanguage(Locale.KOREAN);
				VocabSession.getInstance().enabled = result >= 0;
				return;
			} catch (Exception ignore) { }
		}
		VocabSession.getInstance().enabled = false;
	}

	/** KeyDown handler	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is routed through the on-screen back icon so both paths share the quit logic.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View viewBack = (View)findViewById(R.id.ivBack2Main);
			if (viewBack != null) {
				if (Build.VERSION.SDK_INT >= 15) {
					viewBack.callOnClick();
				} else {
					viewBack.performClick();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The menu key opens the same popup as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View viewMenu = (View)findViewById(R.id.ivMenu);
			if (viewMenu != null) {
				if (Build.VERSION.SDK_INT >= 15) {
					viewMenu.callOnClick();
				} else {
					viewMenu.performClick();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		// Pausing stops the timer; the countdown's remaining time is already stored, so onResume
		// continues from it.
		stopDefaultTimer();
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null) adView.resume();
		KoreanMemoUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross,
				R.id.tvQuiz, R.id.tvQuizArrow, R.id.tvExplainArrow, R.id.tvExplain });

		KoreanMemoUtils.applyTypefaceToIds(this, false, selTextIds);

		//SYNCHRONIZE SETTING APPLICATION
		SharedPreferences sharedPref = KoreanMemoUtils.getPreferences(this);
		if (sharedPref != null) fontSize = sharedPref.getInt("font_size", KoreanMemoUtils.defaultPadding);

		try {
			// The question's line limit comes from 35% of the default width divided by one
			// counter's measured height, e.g. 378 / 50 gives 7 lines, at least 1.
			final float densityMultiple = 0.35f;

			TextView _corrects = (TextView)findViewById(R.id.tvCorrect);
			_corrects.measure(100, 100);

			float height = _corrects.getMeasuredHeight();
			int lines = (int)((densityMultiple * KoreanMemoUtils.defaultWidth) / height);
			if (lines < 1) lines = 1;

			TextView quiz = (TextView)findViewById(R.id.tvQuiz);
			quiz.setMaxLines(lines);
			quiz.setTextSize(fontSize+2);
		} catch (Exception e) {}

		// Restarts whichever timer the current mode needs, after onPause or a return from
		// settings.
		startDefaultTimer();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Configuration config = getResources().getConfiguration();
		// Layout and ads follow the current orientation each time the activity becomes visible.
		applyOrientation(config.orientation);
	}

	@Override
	public void onStop() { super.onStop(); }
}
