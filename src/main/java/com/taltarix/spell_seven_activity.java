/*
 * Runs a timed spelling game in which the player selects letters on the spell_seven_draw_word view
 * and taps OK to submit them as a word. The submitted text is looked up off the UI thread in the
 * WordBook entries, and onWordResult scores the result. A hit is spoken, bookmarked and committed,
 * and the round ends after seven hits or when pickHintWord finds no word the remaining letters can
 * form. A miss costs one point. The VocabSession and WordBook singletons hold the counters, study
 * list, bookmarks and score across these methods and across rounds. The activity also handles
 * hints, the dictionary web lookup, the result dialog, text-to-speech, the ad banner and the
 * menus.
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
import com.words.koreans.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class spell_seven_activity extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Static, so it is shared by every instance; each showToast cancels the previous toast first,
     * so rapid messages replace one another instead of queuing.
     */
    private static Toast toast;
    /**
     * Holds the result dialog built in showResult; bindCancelButton reads this field rather than
     * its own parameter.
     */
    private AlertDialog dialog;
    /**
     * Started in onCreate and restarted by onPlayAgain; onQuit sets it to null, so showResult and
     * onPlayAgain check it before use.
     */
    private Chronometer timer = null;

    /**
     * Assigned in onCreate and set to null in onDestroy after release().
     */
    private spell_seven_draw_word drawView = null;

    /**
     * Loaded from the "game_read_vocab" preference in onCreate and flipped and saved again by
     * popup action 5.
     */
    private boolean readVocabEnabled = true;//語音輸出

    /**
     * Number of found words that ends a round, compared against VocabSession.answerCount in
     * onWordResult.
     */
    private final int questionTotal = 7;

    /**
     * Receives the matched dictionary entry, or null when nothing matched or the search failed.
     */
    interface WordCallback {
        void onTaskCompleted(Map<String, String> map);
    }

    /**
     * Scans the WordBook entries on a background thread and hands the first matching entry to the
     * delegate on the UI thread.
     */
    private class WordSearchTask extends AsyncTask<Void, Void, Void> {
        WordCallback delegate;
        String keyword;
        Map<String, String> found = null;

        WordSearchTask(String wd, WordCallback dlgt) {
            keyword = wd;
            delegate = dlgt;
        }

        /**
         * Override this method to perform a computation on a background thread.
         */
        protected Void doInBackground(Void... params) {
            try {
                List<Map<String, String>> dict = com.belrenex.WordBook.getInstance().getEntries();
                // With no dictionary, found stays null and the delegate treats the word as a miss.
                if (dict == null) return null;
                boolean regex = false;
                Pattern p = null;
                // Length is taken before '=' is rewritten; the rewrite keeps the length, so it
                // still equals the pattern length.
                int len = keyword.length();
                // '=' stands for any single letter
                if (keyword.contains("=")) {
                    regex = true;
                    // Each '=' becomes the regex "any character", so "ab=" only matches
                    // three-letter words beginning with "ab". The rest of the keyword is compiled
                    // as a regex too, and if compiling fails p stays null and no entry can match.
                    keyword = keyword.replaceAll("=", ".");
                    try {
                        p = Pattern.compile(keyword);
                    } catch (PatternSyntaxException e) {
                        p = null;
                    }
                }
                // The loop stops at the first hit, so the dictionary order decides which entry
                // wins when several match.
                for (Map<String, String> item : dict) {
                    // Entries are compared without their markup tags; entries whose stripped text
                    // is null are skipped.
                    String w = KoreanMemoUtils.stripTags(item.get("Kr"));
                    // Words shorter than the keyword can neither equal it nor fully match the
                    // pattern, so they are skipped early.
                    if (w != null && len <= w.length()) {
                        if (regex) {
                            // matches() requires the whole word to fit the pattern, not just a
                            // part of it.
                            if (p != null && p.matcher(w).matches()) {
                                found = item;
                                break;
                            }
                        } else if (w.equals(keyword)) {
                            found = item;
                            break;
                        }
                    }
                }   /*for */
            } catch (Exception ex) {
            }
            // Any exception is swallowed, and found keeps whatever was set before it, so a failure
            // reaches the callback as a miss.
            return null;
        }

        /**
         * Runs on the UI thread, which lets the delegate touch views directly.
         */
        protected void onPostExecute(Void arg) {
            super.onPostExecute(arg);
            try {
                if (delegate != null) {
                    delegate.onTaskCompleted(found);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Completes a submission started by onNextQuiz. It hides the spinner and unlocks the board,
     * then scores a hit or a miss, decides whether the round is over and refreshes the counters.
     */
    private void onWordResult(Map<String, String> map) {
        try {
            View spinner = findViewById(R.id.marker_progress);
            spinner.setVisibility(View.GONE);
            // The board was locked in onNextQuiz; it must be unlocked here on every result, or the
            // player could not select letters again.
            drawView.setLocked(false);
            if (map != null) {
                String kor = map.get("Kr");
                kor = KoreanMemoUtils.stripTags(kor);
                if (readVocabEnabled) {
                    speakWord(kor);
                }
                recordWord(map);
                // answerCount is shared session state; onPlayAgain resets it, and showResult
                // records it in the history.
                com.belrenex.VocabSession.getInstance().answerCount++;
                //是否整個單字都用到？ //all used?
                drawView.showSpellLine(1);
                // Marks the selected word as used on the board before the end-of-round check
                // below.
                drawView.commitWord();//確認使用題庫的單字 //mark current quiz as correct!!
                com.belrenex.WordBook.getInstance().updateScore(map, 1, false);
                // check if game is over
                if (questionTotal <= com.belrenex.VocabSession.getInstance().answerCount) {
                    refreshScores();
                    // Integer division, so 10 spell letters give a wrongCount of 3 and 2 give 0.
                    // showResult adds a positive wrongCount to the score and picks its message
                    // from it.
                    com.belrenex.VocabSession.getInstance().wrongCount = drawView.getSpellLetters() / 3;
                    showResult();
                    return;
                }
                // The entry itself is unused; a null result means no word can be formed from the
                // remaining letters, so the round ends early. wrongCount is not recomputed on this
                // path.
                Map<String, String> map2 = pickHintWord();
                if (map2 == null) {
                    showToast(R.string.no_data, 250, Gravity.TOP);
                    refreshScores();
                    showResult();
                    return;
                }
            } else {
                // A miss costs one point and is counted in skipCount, which showResult adds to the
                // question total.
                com.belrenex.VocabSession.getInstance().skipCount++;   //game master skip
                //利用word計算字數 // used to calculate the number of words
                drawView.showSpellLine(-1);
                com.belrenex.WordBook.getInstance().addScore(-1);
                showToast(R.string.dictionary_unfound_word, -150, Gravity.CENTER);
                // Clears the rejected selection so the player starts a new word.
                drawView.cancelSelection();
            }  /*if(found){}else{}*/
            refreshScores();
        } catch (Exception ex) {
        }
    } /*onWordResult*/

    /**
     * Rejects submissions shorter than two letters; otherwise it hides the OK button, locks the
     * board and starts the background search whose result goes to onWordResult.
     */
    private void onNextQuiz(View v) {
        String text = drawView.getText();
        if (text.length() < 2) {
            showToast(R.string.two_char_at_least, 250, Gravity.TOP);
        } else {
            v.setVisibility(View.INVISIBLE);
            // The board stays locked until onWordResult, so the selection cannot change while the
            // search runs.
            drawView.setLocked(true);
            View spinner = findViewById(R.id.marker_progress);
            spinner.setVisibility(View.VISIBLE);
            new WordSearchTask(text, map -> onWordResult(map)).execute();
        }
    }

    /**
     * Punctuation is turned into spaces before speaking, so "a-b" is sent as "a b". Web speech is
     * used when the device was online at onCreate and the UseWebSpeak preference is on. Otherwise
     * the local engine speaks only if onInit marked Korean as available.
     */
    private void speakWord(String word) {
        String text = KoreanMemoUtils.stripTags(word);
        if (text != null) {
            text = text.replaceAll("[,.~\\-…]", " ");
        }
        if (online && useWebSpeak) {
            new SpeechTask(this, 4, text, false, null).execute();
        } else if (com.belrenex.VocabSession.getInstance().enabled && tts != null) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Bookmarked words are cleared by onPlayAgain and the hardware back key.
     */
    private void recordWord(Map<String, String> map) {
        com.belrenex.VocabSession.getInstance().addBookmark(map);
    }

    /**
     * Also clears the hint word that onMenuItemSelected put in tvQuizCount, so a hint lasts only
     * until the next score update.
     */
    private void refreshScores() {
        ((TextView) findViewById(R.id.tvQuizCount)).setText("");
        ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(com.belrenex.VocabSession.getInstance().answerCount));
        ((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(com.belrenex.VocabSession.getInstance().skipCount));
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(com.belrenex.WordBook.getInstance().getScore()));
    }

    /**
     * yBias is the vertical pixel offset from the given gravity; the String overload below behaves
     * the same.
     */
    private void showToast(int rsid, int yBias, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), rsid, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yBias);
        toast.show();
    }

    private void showToast(String s, int yBias, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yBias);
        toast.show();
    }

    /**
     * Ends a round. It stops the chronometer and records elapsed milliseconds, questions (hits
     * plus misses), hits and misses in the WordBook history. A positive wrongCount is added to the
     * score. It then shows a non-cancelable result dialog offering quit, the used-word list, or
     * another round.
     */
    private void showResult() {
        long totalTime = 0;
        if (timer != null) {
            // Elapsed time is measured from the chronometer base, which onCreate and onPlayAgain
            // set to the moment the round started.
            totalTime = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        com.belrenex.WordBook.getInstance().addHistory(
                com.belrenex.VocabSession.getInstance().getStartTime(),
                (int) totalTime,
                com.belrenex.VocabSession.getInstance().answerCount + com.belrenex.VocabSession.getInstance().skipCount,
                com.belrenex.VocabSession.getInstance().answerCount,
                com.belrenex.VocabSession.getInstance().skipCount);

        String msg = "";
        if (0 < com.belrenex.VocabSession.getInstance().wrongCount) {
            com.belrenex.WordBook.getInstance().addScore(com.belrenex.VocabSession.getInstance().wrongCount);//skip score=줄어든 글자
            String smSubscore = getString(R.string.subscore);
            msg = getString(R.string.test_finish) + " " + smSubscore + com.belrenex.VocabSession.getInstance().wrongCount + " ";
        } else {
            msg = getString(R.string.game_over) + "\n";
        }
        String winmsg = msg + getString(R.string.test_title6) + String.valueOf(com.belrenex.WordBook.getInstance().getScore());
        dialog = new AlertDialog.Builder(this)
                .setMessage(winmsg)
                .setCancelable(false)
                .setNeutralButton(R.string.quit, (dialog, id) -> onQuit(dialog, id))
                .setNegativeButton(R.string.already_used, (dialog, id) -> ignoreDialog(dialog, id))
                .setPositiveButton(R.string.play_again, (dialog, id) -> onPlayAgain(dialog, id))
                .create();
        // Buttons exist only once the dialog is shown, so the negative button is rebound here.
        // Clicking it then opens the used-word list without closing the result dialog.
        dialog.setOnShowListener(d -> bindCancelButton(d));
        Window win = dialog.getWindow();
        if (win != null) {
            win.setGravity(Gravity.TOP);
        }
        dialog.show();
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(com.belrenex.WordBook.getInstance().getScore()));
    }

    private void bindCancelButton(DialogInterface d) {
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(v -> showAnswerDialog(v));
    }

    /**
     * Placeholder listener; bindCancelButton replaces the negative button's click handling once
     * the dialog shows.
     */
    private static void ignoreDialog(DialogInterface dialog, int whichButton) {
    }

    /**
     * Reports RESULT_OK to the caller and closes the activity.
     */
    private void onQuit(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        timer = null;
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Starts a new round. The study position wraps to the start once it passes the end, and
     * bookmarks and counters are cleared. The WordBook score is not reset, so it carries over
     * across rounds.
     */
    private void onPlayAgain(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        //remove study data
        if (com.belrenex.VocabSession.getInstance().getStudyIndex() >= com.belrenex.VocabSession.getInstance().getStudySize()) {
            com.belrenex.VocabSession.getInstance().resetStudyIndex();
        }
        // new bookmark for another round
        com.belrenex.VocabSession.getInstance().clearBookmarks();


        com.belrenex.VocabSession.getInstance().answerCount = 0;
        com.belrenex.VocabSession.getInstance().skipCount = 0;
        com.belrenex.VocabSession.getInstance().wrongCount = 0;
        drawView.reset();

        drawView.newRound();
        refreshScores();
        if (timer != null) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * Shows the same used-word list as popup action 1.
     */
    private void onQuizCountClick(View view) {
        onPopupAction(1);
    }

    /**
     * The dictionary entry is offered only when a network connection exists at the moment the menu
     * opens.
     */
    private void showHintMenu(View view) {//顯示提示單字　//show hint menu
        ChoiceDialog dialog = new ChoiceDialog(spell_seven_activity.this, 0);
        dialog.addItem(1, R.string.testingHintText2);
        if (KoreanMemoUtils.isNetworkConnected(spell_seven_activity.this)) {
            dialog.addItem(2, R.string.dictionary);
        }
        dialog.setOnItemClickListener((menu, which) -> onMenuItemSelected(menu, which));
        dialog.show(view);
    }

    /**
     * Finds a word that can be formed from the letters left on the board, or returns null. It
     * tries three sources in turn: the board's own word list, then the study list, then the whole
     * dictionary. The last two keep the candidate with the largest matchLetters value among those
     * sampled.
     */
    private Map<String, String> pickHintWord() {
        Map<String, String> hint = null;
        if (drawView == null) return null;
        ArrayList<Map<String, String>> list = drawView.getWordList();
        if ((list != null)) {
            // choose one word from learned list
            int size = drawView.getWordList().size();
            SecureRandom rand = new SecureRandom();
            // Draws size random indexes with replacement, so some entries may never be tried; the
            // first formable word wins.
            for (int i = 0; i < size; i++) {
                int index = rand.nextInt(size);
                Map<String, String> item = drawView.getWordList().get(index);
                String word = item.get("Kr");
                boolean selectable = (-1 != drawView.matchLetters(KoreanMemoUtils.stripTags(word)));
                if (selectable) {
                    hint = item;
                    break;
                }
            }
        }/*if*/
        if (hint == null) {
            // choose from study list
            int studySize = com.belrenex.VocabSession.getInstance().getStudySize();
            // choice is a random count from 0 to studySize-1 that caps how many matching words are
            // sampled. With choice 0 the loop stops after the first match, because the decrement
            // makes it -1.
            int choice = (int) (studySize * Math.random());
            int max = -1;
            int match = -1;
            SecureRandom rand = new SecureRandom();

            for (int i = 0; i < studySize; i++) {
                int index = rand.nextInt(studySize);
                HashMap<String, String> item = com.belrenex.VocabSession.getInstance().getStudyItem(index);
                String word = item.get("Kr");
                word = KoreanMemoUtils.stripTags(word);
                if (word.length() >= 2) {
                    match = drawView.matchLetters(word);
                    if (match != -1) {
                        if (match > max) {
                            max = match;
                            hint = item;
                        }
                        choice--;
                        if (0 >= choice) break;
                        // After each match there is also about a one-in-three chance of stopping
                        // early.
                        if ((Math.random() * 100.0) > 67) break;
                    }
                }
            }
            // max is still -1 only when no study word matched, including an empty study list, so
            // the full dictionary is tried next.
            if (max == -1) {
                List<Map<String, String>> dict = com.belrenex.WordBook.getInstance().getEntries();
                if (dict == null) return null;
                max = -1;
                rand = new SecureRandom();
                for (int i = 0, N = dict.size(); i < N; i++) {
                    // Once a match exists, each later iteration ends the search with about a 69%
                    // chance, so the dictionary is only briefly sampled for a better match.
                    if (max != -1) {
                        if ((Math.random() * 100.0) <= 68) break;
                    }
                    int index = rand.nextInt(dict.size());
                    Map<String, String> item = dict.get(index);
                    if (item == null) continue;
                    String word = KoreanMemoUtils.stripTags(item.get("Kr"));
                    // One-letter words are never offered as hints.
                    if (word.length() < 2) continue;
                    match = drawView.matchLetters(word);
                    if (match == -1) continue;
                    if (match > max) {
                        hint = item;
                        max = match;
                    }
                }
                //retry dictionary
            }
        }/*if*/
        return hint;
    }

    /**
     * Action 1 shows a hint word in a toast and in tvQuizCount. Action 2 opens the web dictionary
     * for the current selection. Failures fall through to a single toast with the message chosen
     * in rs. Unknown actions do nothing.
     */
    private void onMenuItemSelected(ChoiceDialog menu, int action) {
        int rs = -1;
        switch (action) {
            case 1:
                Map<String, String> item = pickHintWord();
                if (item != null) {
                    String word = item.get("Kr");
                    word = KoreanMemoUtils.stripTags(word);
                    String msg = String.format(getString(R.string.hint_word_message), word);
                    showToast(msg, 250, Gravity.TOP);
                    TextView tv = (TextView) findViewById(R.id.tvQuizCount);
                    tv.setText(word);
                    return;
                } else {
                    rs = R.string.no_data;
                }
                break;
            case 2:
                String key = drawView.getText();
                // Searching needs a non-empty selection; otherwise the search_hint3 message is
                // shown.
                if (key == null || key.length() <= 0) {
                    rs = R.string.search_hint3;
                } else {
                    String first_time_run_word_bubble_pop = "first_time_run_word_bubble_pop";
                    SharedPreferences mPrefs = KoreanMemoUtils.getPreferences(this);
                    boolean first_time = mPrefs.getBoolean(first_time_run_word_bubble_pop, true);
                    // On the first dictionary lookup the default web dictionary is stored and the
                    // flag is cleared, so this happens only once.
                    if (first_time) {
                        SharedPreferences.Editor edt = mPrefs.edit();
                        edt.putInt("m_nWebDictSelect", WebDictionaryLoader.defaultIndex);
                        edt.putBoolean(first_time_run_word_bubble_pop, false);
                        edt.apply();
                    }
                    Intent intent = new Intent(this, to_web_activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("searchkey", key);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return;
                }
                break;
            default:
                return;
        }
        showToast(rs, 250, Gravity.TOP);
    }

    /**
     * Opened from the result dialog's negative button; it lists the session's exported words.
     */
    private void showAnswerDialog(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.already_used)
                .setMessage(com.belrenex.VocabSession.getInstance().buildExportText(true))
                .setNeutralButton(R.string.cancel, (dialog, id) -> cancelDialog(dialog, id))
                .show();
    }

    /**
     * Landscape lays the title bar out horizontally and hides the horizontal_hide view; portrait
     * reverses both. The banner is rebuilt only while a network connection exists. Any existing
     * AdView is destroyed first, premium users get the ad area hidden, and others get a fresh
     * banner loaded.
     */
    private void applyOrientation(int newOrientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == newOrientation) {//Landscape
            LinearLayout titlebar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            titlebar.setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {//Portrait
            LinearLayout titlebar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            titlebar.setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        try {
            if (KoreanMemoUtils.isNetworkConnected(this)) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
                if (adView != null) {
                    if (layout != null) {
                        // The old banner is detached and destroyed before a new one is made, so
                        // repeated calls from onStart and rotations do not stack banners.
                        layout.removeView(adView);
                    }
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                if (KoreanMemoUtils.isPremium(this)) {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                } else {
                    if (KoreanMemoUtils.isNetworkConnected(this)) {
                        adView = new AdView(this);
                    }
                }
                if (adView != null && layout != null) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.SMART_BANNER);
                    layout.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }

            }/*if*/
        } catch (java.lang.Exception ex) {
        }
    }   /*applyOrientation*/

    /**
     * Created by applyOrientation and released by onDestroy; onResume and onPause forward
     * lifecycle calls to it.
     */
    private AdView adView = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values, such as undefined, leave the layout unchanged.
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation || Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            applyOrientation(newConfig.orientation);
        }
    }

    /**
     * Captured once in onCreate, so speakWord does not notice a later connection change.
     */
    private boolean online = false;
    private TextToSpeech tts = null;
    /**
     * Read from the UseWebSpeak preference in onCreate; defaults to true.
     */
    private boolean useWebSpeak = true;
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題
        setContentView(R.layout.spell_seven_test);
        if (!KoreanMemoUtils.isPremium(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除狀態列
        }
        com.belrenex.WordBook.getInstance().init(this, null);
        SharedPreferences mPrefs = KoreanMemoUtils.getPreferences(this);
        int answerMax = 3;
        if (mPrefs != null) {
            readVocabEnabled = mPrefs.getBoolean("game_read_vocab", true);
            answerMax = mPrefs.getInt("m_nLearningAtleast", 3);
            useWebSpeak = mPrefs.getBoolean("UseWebSpeak", true);
        }
        // The study list is rebuilt from the m_nLearningAtleast preference, default 3. If it ends
        // up empty the activity finishes before any view or speech setup, and onDestroy copes with
        // the null fields.
        com.belrenex.VocabSession.getInstance().rebuildStudyList(answerMax);
        if (com.belrenex.VocabSession.getInstance().isStudyEmpty())
        {
            finish();
            return;
        }
        online = KoreanMemoUtils.isNetworkConnected(this);
        // Initialization is asynchronous; onInit later decides whether local speech may be used.
        tts = new TextToSpeech(getApplicationContext(), this);

        ImageView ivBack = (ImageView) findViewById(R.id.ivBack2Main);
        ivBack.setOnClickListener(view -> onBackClick(view));
        TextView tv = (TextView) findViewById(R.id.tvTestTitle);
        Intent it = getIntent();
        String tstk = it.getStringExtra("TestKind");
        tv.setText(tstk);
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        if (ivMenu != null) {
            ivMenu.setVisibility(View.VISIBLE);
            ivMenu.setOnClickListener(view -> showPopupMenu(view));
        }
        //隱藏閱讀率　//hide reading rate
        findViewById(R.id.ivCrow).setVisibility(View.GONE);

        ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setOnClickListener(view -> showHintMenu(view));
        ImageView ivQuizCount = (ImageView) findViewById(R.id.ivQuizCount);
        ivQuizCount.setOnClickListener(view -> onQuizCountClick(view));
        Button btn = (Button) findViewById(R.id.btnNextQuiz);
        btn.setText(R.string.ok);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        // Stays hidden until the board reports a selection through the listener set below.
        btn.setVisibility(View.INVISIBLE);
        btn.setOnClickListener(v -> onNextQuiz(v));

        drawView = (spell_seven_draw_word) findViewById(R.id.surfaceView1);
        // Color.alpha(0) is 0, so the board's background is fully transparent.
        drawView.setBackgroundColor(Color.alpha(0));//半透明 轉為透明
        drawView.newRound();

        drawView.setBroadcaseListener(new spell_seven_draw_word.BroadcastListener() {
            @Override
            public void onSelectionChanged(boolean selected) {
                View btn = findViewById(R.id.btnNextQuiz);
                btn.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        });

        timer = (Chronometer) findViewById(R.id.crChronometer);
        timer.setFormat("%s");  //00:00:00
        // The base marks the round's start; showResult subtracts it from the current time.
        timer.setBase(SystemClock.elapsedRealtime());//設置started 时间
        timer.start();
    }  /*OnCreate*/

    /**
     * Reapplies the orientation layout and rebuilds the ad each time the activity becomes visible,
     * then refreshes the counters and fonts.
     */
    @Override
    public void onStart() {
        super.onStart();
        int orientation = getResources().getConfiguration().orientation;
        applyOrientation(orientation);
        refreshScores();
        int[] ids = new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross};
        boolean is_zh_cn = false;
        KoreanMemoUtils.applyTypefaceToIds(this, is_zh_cn, ids);
        TextView[] tvs = new TextView[]{timer};
        KoreanMemoUtils.applyTypeface(this, is_zh_cn, tvs);
    }

    /**
     * Scores are saved first. The board, speech engine and banner are then released, each only if
     * it was created.
     */
    @Override
    public void onDestroy() {
        com.belrenex.WordBook.getInstance().saveScores();
        if (drawView != null) {
            drawView.release();
            drawView = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (adView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (layout != null) {
                layout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                int ret = tts.setLanguage(Locale.KOREAN);
                com.belrenex.VocabSession.getInstance().enabled =
                        !(ret == TextToSpeech.LANG_MISSING_DATA
                                || ret == TextToSpeech.LANG_NOT_SUPPORTED);
            } catch (Exception ex) {
                com.belrenex.VocabSession.getInstance().enabled = false;
            }
        } else {
            com.belrenex.VocabSession.getInstance().enabled = false;
        }
    }

    /**
     * Unlike the hardware back key, this leaves the study list and bookmarks in place.
     */
    private void onBackClick(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Clears the shared study list and bookmarks before leaving, and consumes the key so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            com.belrenex.VocabSession.getInstance().clearStudy();
            com.belrenex.VocabSession.getInstance().clearBookmarks();
            setResult(RESULT_CANCELED, null);
            finish();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key acts like tapping the menu icon and is consumed even when that icon is
        // absent.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = findViewById(R.id.ivMenu);
            if (view != null) {
                if (Build.VERSION.SDK_INT >= 15) {
                    view.callOnClick();
                } else {
                    view.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private ActionMenu popupMenu = null;
    /**
     * If the menu is already open, nothing happens. Otherwise a new menu is built each time, so
     * the voice item shows the current on/off state.
     */
    private boolean showPopupMenu(View view) {
        if (popupMenu != null) {
            if (popupMenu.isShowing()) return true;
        }

        popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        popupMenu.setOnItemClickListener((menu, action) -> onPopupItemSelected(menu, action));

        popupMenu.addItem(0, 1, 0, getString(R.string.already_used));

        String text = getString(R.string.game_engvoice_switch) + ":" + getString(readVocabEnabled ? R.string.on : R.string.off);
        popupMenu.addItem(0, 5, 0, text);

        popupMenu.addItem(2, 7, 0, R.string.readme);

        popupMenu.show(view);
        popupMenu.setStyle(4);
        return true;
    }

    private void onPopupItemSelected(ActionMenu menu, int action) {
        onPopupAction(action);
    }

    /**
     * Shared by the popup menu and the quiz-count icon. It returns true for handled actions 1, 5
     * and 7, and false for any other.
     */
    private boolean onPopupAction(int action) {
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        switch (action) {
            case 5://語音輸出開關
                readVocabEnabled = !readVocabEnabled;
                int nRes = readVocabEnabled ? R.string.on : R.string.off;
                Toast.makeText(getApplication(), nRes, Toast.LENGTH_SHORT).show();
                // Persists the toggle under the key onCreate reads, so the choice survives
                // restarts.
                editor.putBoolean("game_read_vocab", readVocabEnabled);
                editor.apply();
                return true;
            case 1://答案
                new AlertDialog.Builder(this)
                        .setTitle(R.string.already_used)
                        .setMessage(com.belrenex.VocabSession.getInstance().buildExportText(true))
                        .setNeutralButton(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id))
                        .show();
                return true;
            case 7://作者的話　
            {
                String message = getString(R.string.spell_seven_info);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(message)
                        .setNeutralButton(R.string.quit, (dialog, id) -> closeDialog(dialog, id))
                        .show();
                return true;
            }
        }/*switch (action)*/
        return false;
    }

    /**
     * Both handlers below cancel their dialog; they are used by the readme and used-word dialogs.
     */
    private static void closeDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

}
