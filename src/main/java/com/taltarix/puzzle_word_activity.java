/*
 * Runs a word-building puzzle game. A board view asks for letter tiles through a listener, the
 * player builds a word and submits it, and a background task looks the word up in the shared word
 * book. A found word is bookmarked, scored, optionally spoken and counted toward a finish target,
 * while a miss costs a point. Progress counters live on the VocabSession singleton and scores on
 * the WordBook singleton; refreshStats redraws them after each change. When bookmarks reach the
 * target, a game-over dialog records history and offers quit, stats or replay, and menu choices
 * persist finish count, board size and speech in shared preferences.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class puzzle_word_activity extends Activity implements OnInitListener {

	/**
	 * Foreground tile colors, paired by position with tileBackgroundColors; requestLetter reads
	 * both arrays with the same shuffled index, so their order must stay aligned.
	 */
	private static final int[] tileForegroundColors = { -35389387, -38535040, -34971904, -50221364, -33895680, -38488395, -40783834, -40812005,
	                                                    -36593918, -35074381, -50303570, -34968684, -35631024, -251686316, -264241601, -251710401 };
	/**
	 * Background colors matching tileForegroundColors entry for entry; requestLetter writes them
	 * into colors[1].
	 */
	private static final int[] tileBackgroundColors = { -33685466, -36831103, -33587452, -50286108, -33561322, -37765179, -40383967, -39168998,
	                                                    -34879488, -34611258, -50303032, -34505063, -40873904, -254718975, -261108129, -255848432 };
	private Chronometer crStopWatch = null; // 누적되는 시간을 표시할 ChronoMeter 객체
	private puzzle_word_draw_word draw_word = null;
	private AlertDialog alertDlg = null;
	/**
	 * Whether a found word is read aloud; toggled by menu item 5 and saved as "game_read_vocab".
	 */
	private boolean m_bReadVocabulary = true;
	/**
	 * Board size sent to the board view; it also bounds which shuffled letter slots requestLetter
	 * can pick (size minus two of them).
	 */
	private int m_nBoardSize = 7;
	/**
	 * Number of bookmarked words that ends the game; the range picker allows 20 to 1000.
	 */
	private int m_nWinNum = 50;
	private TextToSpeech tts = null;

	/**
	 * Static so the next toast can cancel the one still showing, leaving only the latest message
	 * on screen.
	 */
	private static Toast toast = null;
	/**
	 * Network state read once in onCreate; speak uses it to choose web speech over the local
	 * engine.
	 */
	private boolean m_bOnline = false;
	private boolean m_bUseWebSpeak = true;
	private AdView adView = null;
	/**
	 * Shuffled permutation of the letter slots 0 to 11; created lazily in requestLetter and
	 * replaced on each restart or resize.
	 */
	private ArrayList<Integer> m_letterIndices = null;

	/**
	 * Counts letter requests for tiles placed on the board, so every 21st one becomes a challenge
	 * tile.
	 */
	private int m_nChallengeDetection = 0;
	private ActionMenu menuPopup = null;

	/**
	 * Landscape lays the title controls out horizontally and hides the extra row; portrait undoes
	 * both. Any other orientation leaves the layout unchanged.
	 */
	private void applyOrientation(int orientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
		// The banner is torn down and rebuilt on every call, so an orientation change or onStart
		// never leaves two ad views in the layout. Exceptions are swallowed so ad trouble cannot
		// stop the screen.
		try {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null) {
				if (adLayout != null) {
					adLayout.removeView(adView);
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// Premium users get no ad row at all; others get a banner only while a network
			// connection is present.
			if (KoreanMemoUtils.isPremium(this)) {
				if (adLayout != null) {
					adLayout.setVisibility(LinearLayout.GONE);
				}
			} else {
				if (KoreanMemoUtils.isNetworkConnected(puzzle_word_activity.this)) {
					adView = new AdView(this);
				}
			}
			if (adView != null && adLayout != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				adLayout.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels the previous toast first so repeated hints or errors replace each other instead of
	 * queueing.
	 */
	private void showToast(int resid, int y, int gravity) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(getApplicationContext(), resid, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, y);
		toast.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the two known orientations are forwarded; an undefined orientation keeps the
		// current layout.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyOrientation(newConfig.orientation);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window will not accept
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.puzzle_word_test);
		if (!KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WordBook.getInstance().init(this, null);
		SharedPreferences preferences = KoreanMemoUtils.getPreferences(this);
		// Default minimum learning count used when no preferences are available.
		int study_least = 3;
		if (preferences != null) {
			m_bReadVocabulary = preferences.getBoolean("game_read_vocab", true);
			m_nBoardSize = preferences.getInt("game_word_puzzle_word_size", 7);
			m_nWinNum = preferences.getInt("puzzle_word_finish_num", 50);
			m_bUseWebSpeak = preferences.getBoolean("UseWebSpeak", true);
			study_least = preferences.getInt("m_nLearningAtleast", 3);
		}
		// Builds the study list from words meeting the minimum count. If it is empty the game has
		// nothing to ask, so the activity closes before any view or engine is set up.
		VocabSession.getInstance().rebuildStudyList(study_least);
		if (VocabSession.getInstance().isStudyEmpty()) {
			finish();
			return;
		}
		m_bOnline = KoreanMemoUtils.isNetworkConnected(puzzle_word_activity.this);
		// Engine setup is asynchronous; onInit later decides whether local speech is usable.
		tts = new TextToSpeech(getApplicationContext(), this);

		ImageView backButton = (ImageView) findViewById(R.id.ivBack2Main);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackClicked(v);
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tvTestTitle);
		tvTitle.setText(getIntent().getStringExtra("TestKind"));

		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if (ivMenu != null) {
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu(v);
				}
			});
		}
		View ivCrow = (View) findViewById(R.id.ivCrow);
		ivCrow.setVisibility(View.GONE);
		ImageView btnHint = (ImageView) findViewById(R.id.ivHint);
		btnHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHintMenu(v);
			}
		});
		ImageView btnStats = (ImageView) findViewById(R.id.ivQuizCount);
		btnStats.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStatsClicked(v);
			}
		});
		TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
		tvQuizCount.setEnabled(true);
		tvQuizCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuizCount(v);
			}
		});
		Button b2Quiz = (Button) findViewById(R.id.btnNextQuiz);
		b2Quiz.setText(R.string.ok);
		b2Quiz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
		// The OK button stays hidden until the board reports a filled-in word through
		// onBoardChanged.
		b2Quiz.setVisibility(View.INVISIBLE);
		b2Quiz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmitClicked(v);
			}
		});
		draw_word = (puzzle_word_draw_word) findViewById(R.id.surfaceView1);
        draw_word.setBackgroundColor(Color.TRANSPARENT);
        draw_word.setBroadcaseListener(new puzzle_word_draw_word.BroadcastListener() {
            @Override
            public void onBoardChanged(boolean bFillin) {
                findViewById(R.id.btnNextQuiz).setVisibility(bFillin ? View.VISIBLE : View.INVISIBLE);
            }

            // Fills colors with foreground and background and returns the tile character. Any
            // exception yields a blank tile.
            @Override
            public char requestLetter(int[] colors, boolean bInBoard) {
                try {
                    if (bInBoard) {
                        m_nChallengeDetection++;
                        // With the counter at 21, 42 and so on, a challenge tile is returned
                        // instead of a normal letter, drawn from eleven consecutive characters in
                        // dark colors.
                        if (m_nChallengeDetection % 21 == 0) { // Challenge letter
                        	int nChallenge = (int) (Math.random() * 11.0);
                            colors[0] = 0xff000000;
                            colors[1] = 0xff2f2f2f;
                            return (char) (0x2654 + nChallenge); // Challenge letters
                        }
                    }
                    // For a board size of 7 this gives 0 to 4, so only the first five entries of
                    // the shuffled list are used; reshuffling changes which letter slots the board
                    // can show.
                    int nLetter = (int) (Math.random() * (double) (m_nBoardSize - 2));
                    if (m_letterIndices == null)
                    	shuffleIndices();
                    int index = m_letterIndices.get(nLetter);
					colors[0] = tileForegroundColors[index];
					colors[1] = tileBackgroundColors[index];
                    return (char) (0x2648 + index);  // symbol letter
                } catch (Exception e) {
                }
                return ' '; // Empty space letter
            }
        });

		// Board size is applied only after the listener is installed, so any letters requested
		// while the board is built go through requestLetter.
		draw_word.setBoardSize(m_nBoardSize);

		crStopWatch = (Chronometer) findViewById(R.id.crChronometer);
		crStopWatch.setFormat("%s");
		// Starts the elapsed-time count from now; showGameOverDialog later subtracts this base.
		crStopWatch.setBase(SystemClock.elapsedRealtime());
		crStopWatch.start();
	}

	@Override
	public void onDestroy() {
		// Scores are saved before the board and speech engine are released.
		WordBook.getInstance().saveScores();
		if (draw_word != null) {
			draw_word.release();
			draw_word = null;
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (adView != null) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adLayout != null) {
				adLayout.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				int result = tts.setLanguage(Locale.KOREAN);
				// Local speech counts as available only when the Korean language data is present
				// and supported; speak checks this shared flag.
				VocabSession.getInstance().enabled = !(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED);
				return;
			}
		} catch (Exception e) {
		}
		// Reached on init failure or on an exception, turning local speech off.
		VocabSession.getInstance().enabled = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key, unlike the on-screen back icon, also clears the study list and
		// bookmarks before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			VocabSession.getInstance().clearStudy();
			VocabSession.getInstance().clearBookmarks();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View iv = findViewById(R.id.ivMenu);
			if (iv != null) {
				// callOnClick exists only from API 15; older devices use performClick.
				if (Build.VERSION.SDK_INT >= 15) {
					iv.callOnClick();
				} else {
					iv.performClick();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onStart() {
		super.onStart();
		applyOrientation(getResources().getConfiguration().orientation);
		refreshStats();
		KoreanMemoUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross });
		KoreanMemoUtils.applyTypeface(this, false, new TextView[] { crStopWatch });
	}

	// Methods
	private boolean handleMenuItem(int itemId) {
		// Menu ids 1, 2, 5, 6 and 7 match the items added in showMenu; any other id returns false.
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		switch (itemId) {
		case 1:
			new android.app.AlertDialog.Builder(this).setTitle(R.string.already_used)
					.setMessage(VocabSession.getInstance().buildExportText(true)).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancelDialog(dialog, which);
						}
					}).show();
			return true;
		case 2: // set finish number
			KoreanMemoUtils.showRangePicker(this, 20, 1000, m_nWinNum, null, new KoreanMemoUtils.ValueCallback() {
				@Override
				public void onGetValue(int value) {
					setFinishNum(value);
				}
			});
			return true;
		case 5:
			// Flips read-aloud, confirms with a toast and saves it right away.
			m_bReadVocabulary = !m_bReadVocabulary;
			Toast.makeText(getApplication(), m_bReadVocabulary ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			editor.putBoolean("game_read_vocab", m_bReadVocabulary);
			editor.apply();
			return true;
		case 6:
			// Board size can be picked from 6 to 10; setWordSize then restarts the round.
			KoreanMemoUtils.showRangePicker(this, 6, 10, m_nBoardSize, null, new KoreanMemoUtils.ValueCallback() {
				@Override
				public void onGetValue(int value) {
					setWordSize(value);
				}
			});
			return true;
		case 7:
			String msg = getString(R.string.puzzle_word_info);
			new android.app.AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(msg).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeDialog(dialog, which);
				}
			}).show();
			return true;
		default:
			break;
		}
		return false;
	}

	private void showHintMenu(View v) {
		ChoiceDialog menu = new ChoiceDialog(this, 0);
		menu.addItem(1, R.string.testingHintText2);
		if (KoreanMemoUtils.isNetworkConnected(this))
			menu.addItem(2, R.string.dictionary);
		menu.setOnItemClickListener(new ChoiceDialog.OnItemSelectedListener() {
			@Override
			public void onItemSelected(ChoiceDialog menu, int itemId) {
				switch (itemId) {
				case 1: { // Hint
					// Shows a word from the study list, or from the whole word book, that the
					// current board can form.
					Map<String, String> one = selectNextWord();
					if (one != null) {
						String question = KoreanMemoUtils.stripTags(one.get("Kr"));
						question = question.toLowerCase(Locale.US);
						showToast(String.format(getString(R.string.hint_word_message), question), 250, Gravity.TOP);
						((TextView) findViewById(R.id.tvQuizCount)).setText(question);
					} else {
                        showToast(R.string.no_data, 250, Gravity.TOP);
                    }
					break;
                }
				case 2: // Dictionary
					String searchWord = draw_word.getText();
					if (searchWord != null && searchWord.length() > 0) {
						SharedPreferences prefs = KoreanMemoUtils.getPreferences(puzzle_word_activity.this);
						// On the first dictionary lookup from this game only, the default web
						// dictionary choice is stored and the flag is cleared so it is not reset
						// again.
						if (prefs.getBoolean("first_time_run_word_puzzle_word", true)) {
							int orDictselect = WebDictionaryLoader.defaultIndex;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("m_nWebDictSelect", orDictselect);
							editor.putBoolean("first_time_run_word_puzzle_word", false);
							editor.apply();
						}
						Intent i = new Intent(puzzle_word_activity.this, to_web_activity.class);
						Bundle bd = new Bundle();
						// The board text uses "=" as a wildcard, which is turned into "?" for the
						// web search key.
						bd.putString("searchkey", searchWord.replaceAll("=", "?"));
						i.putExtras(bd);
						startActivity(i);
						break;
					}
					// Reached when the board holds no text to look up.
					showToast(R.string.search_hint3, 250, Gravity.TOP);
					break;
				default:
					break;
				}
			}
		});
		menu.show(v);
	}

	/**
	 * Resets the study position, bookmarks and all counters, then rebuilds the board at the new
	 * size. Unlike restartGame the study index is reset unconditionally and the stopwatch keeps
	 * running.
	 */
	private void setWordSize(int size) {
		m_nBoardSize = size;
		VocabSession.getInstance().resetStudyIndex();
		VocabSession.getInstance().clearBookmarks();
		VocabSession.getInstance().answerCount = 0;
		VocabSession.getInstance().skipCount = 0;
		VocabSession.getInstance().wrongCount = 0;
		shuffleIndices();
		draw_word.clearBoard();
		draw_word.setBoardSize(m_nBoardSize);
		refreshStats();
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("game_word_puzzle_word_size", m_nBoardSize);
		editor.apply();
	}

	private void shuffleIndices() {
		// Twelve slots, matching the letter offsets requestLetter adds to its base character.
		int entries = 12;
		ArrayList<Integer> indices = new ArrayList<Integer>(entries);
		for (int i = 0; i < entries; i++)
			indices.add(i);
		Collections.shuffle(indices);
		m_letterIndices = indices;
	}

	private void showStats(View view) {
		new android.app.AlertDialog.Builder(this).setTitle(R.string.already_used)
				.setMessage(VocabSession.getInstance().buildExportText(true)).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissCancelDialog(dialog, which);
					}
				}).show();
	}

	/**
	 * Changes only the target; the game is not reset, so if the new target is already met the
	 * dialog appears on the next found word.
	 */
	private void setFinishNum(int num) {
		m_nWinNum = num;
		refreshStats();
		SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("puzzle_word_finish_num", m_nWinNum);
		editor.apply();
	}

	private void quitGame(DialogInterface dialog, int which) {
		dialog.cancel();
		// Nulling the stopwatch makes restartGame and showGameOverDialog skip timing afterwards.
		crStopWatch = null;
		setResult(RESULT_OK, null);
		finish();
	}

	private void restartGame(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The study index goes back to the start only once it has run past the list; otherwise the
		// next round continues where the last stopped.
		if (VocabSession.getInstance().getStudyIndex() >= VocabSession.getInstance().getStudySize()) {
            VocabSession.getInstance().resetStudyIndex();
        }
		VocabSession.getInstance().clearBookmarks();
		VocabSession.getInstance().answerCount = 0;
		VocabSession.getInstance().skipCount = 0;
		VocabSession.getInstance().wrongCount = 0;
		shuffleIndices();
		draw_word.clearBoard();
		draw_word.setBoardSize(m_nBoardSize);
		refreshStats();
		if (crStopWatch != null) {
			crStopWatch.setBase(SystemClock.elapsedRealtime());
			crStopWatch.start();
		}
	}

	/**
	 * Shows bookmarks over target (for example "12/50"), found count, miss count and total score.
	 */
	private void refreshStats() {
		((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(VocabSession.getInstance().getBookmarkCount()) + "/" + m_nWinNum);
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(VocabSession.getInstance().answerCount));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(VocabSession.getInstance().skipCount));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
	}

	/**
	 * The negative button's click handler is replaced after the dialog is shown, so pressing it
	 * opens the stats dialog and leaves the game-over dialog open instead of dismissing it.
	 * alertDlg must already be assigned.
	 */
	private void onDialogShow(DialogInterface dialogInterface) {
		alertDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showStats(view);
			}
		});
	}

	private void showGameOverDialog() {
		long elapsedTime = 0;
		if (crStopWatch != null) {
			// Elapsed milliseconds since the stopwatch base. It stays 0 if the stopwatch was
			// released.
			elapsedTime = SystemClock.elapsedRealtime() - crStopWatch.getBase();
			crStopWatch.stop();
		}
		// History records attempts as found plus missed; with 40 found and 5 missed the attempt
		// count is 45.
		WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int) elapsedTime, VocabSession.getInstance().answerCount + VocabSession.getInstance().skipCount, VocabSession.getInstance().answerCount, VocabSession.getInstance().skipCount);
		String message;
		// Any wrongCount is added to the score and reported; otherwise a plain game-over line is
		// shown.
		if (VocabSession.getInstance().wrongCount > 0) {
			WordBook.getInstance().addScore(VocabSession.getInstance().wrongCount);
			message = getString(R.string.test_finish) + " " + getString(R.string.subscore) + VocabSession.getInstance().wrongCount + " ";
		} else {
			message = getString(R.string.bubble_over_line) + " " + getString(R.string.game_over) + "\n";
		}
		message += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getScore());
		// Not cancelable, so the player must choose quit, stats or play again.
		alertDlg = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				quitGame(dialog, which);
			}
		}).setNegativeButton(R.string.already_used, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onDialogNoOp(dialog, which);
			}
		}).setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				restartGame(dialog, which);
			}
		}).create();
		alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				onDialogShow(dialogInterface);
			}
		});
		Window window = alertDlg.getWindow();
		if (window != null)
			window.setGravity(Gravity.TOP);
		alertDlg.show();
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
	}

	// Listener methods
	private void onWordResult(Map<String, String> one) {
		try {
			// Clears the progress marker and unlocks input set in onSubmitClicked, whatever the
			// outcome.
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			draw_word.setInputLocked(false);
			if (one != null) {
				String question = KoreanMemoUtils.stripTags(one.get("Kr"));
				if (m_bReadVocabulary) {
					speak(question);
				}
				recordWord(one);
				// A found word adds 1 to the word's score entry and to the found count. The board
				// drops the used tiles.
				VocabSession.getInstance().answerCount++;
				final int nScore = 1;
				draw_word.showScorePopup(nScore);
				WordBook.getInstance().updateScore(one, nScore, false);
				draw_word.dismissSelected();
				// Ends the game as soon as bookmarks reach the target, skipping the delayed board
				// reset.
				if (m_nWinNum <= VocabSession.getInstance().getBookmarkCount()) {
					refreshStats();
					showGameOverDialog();
					return;
				}
				// Every 13th found word (13, 26, ...) asks the board to reset with a tip, after a
				// two-second pause that leaves the score popup visible.
				final boolean bDrawTip = (VocabSession.getInstance().answerCount % 13 == 0);
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						setNextEnabled(bDrawTip);
					}
				}, 2000);
			} else { // if not found word
				// A missed word clears the selection, counts a miss and takes one point off the
				// total score.
				draw_word.clearSelection();
				VocabSession.getInstance().skipCount++;
				final int nScore = -1;
				draw_word.showScorePopup(nScore);
				WordBook.getInstance().addScore(nScore);
				showToast(R.string.dictionary_unfound_word, 250, Gravity.TOP);
			}
			refreshStats();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the word to the session bookmarks, which drive the finish check, and updates the count
	 * label.
	 */
	private void recordWord(Map<String, String> one) {
		VocabSession.getInstance().addBookmark(one);
		((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(VocabSession.getInstance().getBookmarkCount()) + "/" + m_nWinNum);
	}

	private void showMenu(View v) {
		// Ignores the tap while a menu is already open, so two popups never stack.
		if (menuPopup != null && menuPopup.isShowing()) {
			return;
		}
		menuPopup = new ActionMenu(this, LinearLayout.VERTICAL);
		menuPopup.setOnItemClickListener(new ActionMenu.OnMenuItemSelectedListener() {
			@Override
			public void onMenuItemSelected(ActionMenu actionMenu, int itemId) {
				puzzle_word_activity.this.onMenuItemSelected(actionMenu, itemId);
			}
		});
		menuPopup.addItem(0, 1, 0, getString(R.string.already_used));
		menuPopup.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
		String szString = getString(R.string.game_engvoice_switch) + ":" + getString(m_bReadVocabulary ? R.string.on : R.string.off);
		menuPopup.addItem(0, 5, 0, szString);
		menuPopup.addItem(1, 6, 0, R.string.testingTurnUser);
		menuPopup.addItem(2, 7, 0, R.string.readme);
		menuPopup.show(v);

		menuPopup.setStyle(4);
	}

	private void onStatsClicked(View v) {
		handleMenuItem(1);
	}

	private void onBackClicked(View v) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void onSubmitClicked(View v) {
		String keyword = draw_word.getText();
		// Words under two characters are refused with a toast.
		if (keyword.length() >= 2) {
			draw_word.spreadTiles();
			v.setVisibility(View.INVISIBLE);
			// Input stays locked and the progress marker visible until the search task reports
			// back through onWordResult.
			draw_word.setInputLocked(true);
			findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
			SearchWordTask task = new SearchWordTask(keyword, new TaskCompletedListener() {
				public void onTaskCompleted(Map<String, String> one) {
					onWordResult(one);
				}
			});
			task.execute();
			return;
		}
		showToast(R.string.two_char_at_least, 250, Gravity.TOP);
	}

	private void showQuizCount(View v) {
		((TextView) v).setText(String.valueOf(VocabSession.getInstance().getBookmarkCount()) + "/" + m_nWinNum);
	}

	private static void dismissCancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void onDialogNoOp(DialogInterface dialog, int which) {
	}

	private static void closeDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Passes the tip flag through to the board's reset.
	 */
	private void setNextEnabled(boolean enabled) {
		if (draw_word != null) {
			draw_word.resetBoard(enabled);
		}
	}

	private void onMenuItemSelected(ActionMenu menu, int itemId) {
		handleMenuItem(itemId);
	}

	private void speak(String text) {
		// Tags are removed and punctuation such as commas, periods, tildes, hyphens and ellipses
		// becomes spaces before speaking.
		text = KoreanMemoUtils.stripTags(text);
		if (text != null)
			text = text.replaceAll("[,.~\\-…]", " ");
		// Web speech is used when the device was online at start and the preference allows it;
		// otherwise the local engine speaks if onInit enabled it.
		if (m_bOnline && m_bUseWebSpeak) {
			new SpeechTask(this, 4, text, false, null).execute();
		} else if (VocabSession.getInstance().enabled && tts != null) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	private void showToast(String message, int y, int gravity) {
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, y);
		toast.show();
	}

	/**
	 * Returns a word the current board can form, preferring the highest matchWord result found, or
	 * null when no word matches.
	 */
	private Map<String, String> selectNextWord() {
		int study_count = VocabSession.getInstance().getStudySize();
		SecureRandom randomNum = new SecureRandom();
		Map<String, String> pCard = null;
		// Random cap on how many matches the first pass collects; a value of 0 stops the loop at
		// the first match.
		int nRequireIterator = (int) (study_count * Math.random());
		int detection = -1;
		// Samples the study list study_count times with replacement, so some items may be checked
		// twice and others never.
		for (int i = 0; i < study_count; i++) {
			int index = randomNum.nextInt(study_count);
			HashMap<String, String> one = VocabSession.getInstance().getStudyItem(index);
			String keyword = KoreanMemoUtils.stripTags(one.get("Kr"));
			if (keyword.length() < 2)
				continue;
			int result = draw_word.matchWord(keyword);
			if (result != -1) {
				if (result > detection) {
					detection = result;
					pCard = one;
				}
				nRequireIterator--;
				if (nRequireIterator <= 0)
					break;
				// After each match there is roughly a one-in-three chance to stop early, so hints
				// vary between calls.
				if ((Math.random() * 100.0) > 67.0)
					break;
			}
		}
		// Falls back to the full word book only when no study word matched.
		if (detection == -1) { // No matching word in study list
			List<Map<String, String>> vocabularies = WordBook.getInstance().getEntries();
			if (vocabularies == null)
				return null;
			randomNum = new SecureRandom();
			int vocab_count = vocabularies.size();
			for (int i = 0; i < vocab_count; i++) {
				// Once a match exists, each further iteration has about a 68 percent chance of
				// stopping the search.
				if (detection != -1 && (Math.random() * 100.0) <= 68.0)
					break;
				int index = randomNum.nextInt(vocabularies.size());
				Map<String, String> one = vocabularies.get(index);
				if (one == null)
					continue;
				String keyword = KoreanMemoUtils.stripTags(one.get("Kr"));
				if (keyword.length() <= 1)
					continue;
				int result = draw_word.matchWord(keyword);
				if (result != -1) {
					if (result > detection) {
						detection = result;
						pCard = one;
					}
				}
			}
		}
		return pCard;
	}

/**
 * Looks up the submitted word off the main thread and hands the first matching word book entry, or
 * null, to the listener on the UI thread.
 */
public class SearchWordTask extends AsyncTask<Void, Void, Void> {
	String searchWord;
	Map<String, String> matchedResult = null;
	TaskCompletedListener listener = null;

	SearchWordTask(String searchWord, TaskCompletedListener listener) {
		this.searchWord = searchWord;
		this.listener = listener;
	}

	protected Void doInBackground(Void... params) {
		try {
			List<Map<String, String>> vocabularies = WordBook.getInstance().getEntries();
			if (vocabularies == null) {
                return null;
            }

			// An entry must be at least as long as the search text; for a regex search a full
			// match also makes the length equal.
			int search_char_count = searchWord.length();
			boolean isRegexSearch = false;
			Pattern pattern = null;
			// "=" marks a wildcard: "ab=" becomes the pattern "ab.", which matches "abc" but not
			// "ab" or "abcd". An invalid pattern leaves pattern null so nothing matches.
			if (searchWord.contains("=")) {
				isRegexSearch = true;
				searchWord = searchWord.replaceAll("=", ".");
				// Enable regular expression in search
				try {
					pattern = Pattern.compile(searchWord);
				} catch (PatternSyntaxException e) {
					pattern = null;
				}
			}
			for (Map<String, String> vocabType : vocabularies) {
				String keyword = vocabType.get("Kr");
				keyword = KoreanMemoUtils.stripTags(keyword);
				if (keyword == null)
					continue;
				// Without a wildcard the entry must equal the search text exactly. The first match
				// in word book order wins.
				if (search_char_count <= keyword.length() && (isRegexSearch ? (pattern != null && pattern.matcher(keyword).matches()) : (keyword.equals(searchWord)))) {
                    matchedResult = vocabType;
					return null;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Runs on the UI thread, so the listener may update views; matchedResult is null when nothing
	 * matched or the search failed.
	 */
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if (listener != null)
					listener.onTaskCompleted(matchedResult);
		} catch (Exception e) {
		}
	}
}	// End of class

	/**
	 * Callback used by SearchWordTask to deliver the matched entry, or null, to the activity.
	 */
	public interface TaskCompletedListener {
		public void onTaskCompleted(Map<String, String> one);
	}
}
