/*
 * Runs a timed word-finding game. A custom drawing view holds a grid of Korean vocabulary entries,
 * the player confirms a selection with the answer button, and a list shows each entry's display
 * text with either its Korean form (once answered) or its letter count. Session counters and the
 * study list live in the VocabSession singleton, and scores live in the WordBook singleton.
 * onCreate builds the study list, wires the listeners and starts the chronometer; onAnswerClick
 * updates the counters until every grid word is found, then showGameOver records history and
 * offers quit or replay. Replay and grid-size menu choices both zero the counters, refill the
 * drawing view and hand its word list to the adapter.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valtalix.ActionMenu;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate reports back to onInit,
 * which decides whether local speech may be used.
 */
public class little_word_activity extends Activity implements TextToSpeech.OnInitListener {
    private Chronometer timer = null;
    private little_word_draw_word drawView = null;
    /**
     * Whether a found word is spoken aloud; loaded from "game_read_vocab" and flipped by menu item
     * 2.
     */
    private boolean readVocab=true;
    private TextToSpeech tts=null;
    /**
     * Sampled once in onCreate; speak does not check connectivity again.
     */
    private boolean online=false;
	/**
	 * Read from "UseWebSpeak"; it only matters when online is also true.
	 */
	private boolean useWebSpeak=true;	// 使用网络语音
    private AdView adView = null;
    private Typeface typeface=null;
    /**
     * Text size for both columns of the word list, loaded from "font_size".
     */
    private float fontSize = 12;
    private WordAdapter adapter=null;
    /**
     * Number of words placed in the drawing view. Menu ids 4 to 7 map to 16, 20, 24 or 28; the
     * stored default is 20.
     */
    private int gridSize=20;
    private ActionMenu popupMenu=null;
    private AlertDialog gameOverDialog= null;

    /**
     * Static, so a toast from an earlier instance can still be cancelled; each new toast replaces
     * the previous one instead of queuing behind it.
     */
    private static Toast lastToast = null;

    private void showToast(int messageId, int yOffset, int gravity) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
        lastToast.setGravity(gravity, 0, yOffset);
        lastToast.show();
    }

    private void showGameOver() {

        // Stays 0 when there is no chronometer.
        long elapsed = 0;
        if (timer != null) {
            // The base was set from elapsedRealtime at start or replay, so the difference is the
            // round's duration in milliseconds; it is cast to int when recorded.
            elapsed = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        // One history entry per round: start time, duration, attempts (answers plus skips),
        // answers and skips.
        WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int) elapsed,
                VocabSession.getInstance().answerCount + VocabSession.getInstance().skipCount,
                VocabSession.getInstance().answerCount, VocabSession.getInstance().skipCount);


        String gameOverMessage = "";
        // onAnswerClick sets wrongCount to the grid's word total just before calling here, so a
        // finished round normally takes this branch and adds that total to the score; the else
        // branch covers a total of zero.
        if (VocabSession.getInstance().wrongCount > 0) {
            WordBook.getInstance().addScore(VocabSession.getInstance().wrongCount);
            gameOverMessage = getString(R.string.test_finish) + " " + getString(R.string.subscore) + VocabSession.getInstance().wrongCount + " ";
        } else {
            gameOverMessage = getString(R.string.game_over) + "\n"  ;
        }
        gameOverMessage += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getScore());

        // Not cancelable, so the player must pick quit or play again; the chronometer stays
        // stopped until then.
        gameOverDialog = new AlertDialog.Builder(this).setMessage(gameOverMessage).setCancelable(false)
                .setNegativeButton(R.string.quit, (dialog, id) -> onQuit(dialog, id))
                .setPositiveButton(R.string.play_again, (dialog, id) -> onPlayAgain(dialog, id)).create();
        Window window = gameOverDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
        }
        gameOverDialog.show();

        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
    }

    /**
     * Lays out the title bar for the orientation, then, if the network is connected, tears down
     * any current banner and creates a fresh one unless the user is premium. It is called from
     * onStart and onConfigurationChanged, so the banner is rebuilt on each of those.
     */
    private void applyOrientation(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        // Any exception during ad setup is caught and ignored, leaving the game screen usable
        // without a banner.
        try {
            if( KoreanMemoUtils.isNetworkConnected(this)) {
                LinearLayout l=(LinearLayout)findViewById(R.id.linearLayoutAdmob);
                // The old banner is detached and destroyed before a new one is made, so repeated
                // calls do not stack banners in the container.
                if(adView != null){
                    if( l != null)l.removeView(adView);
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                // Premium users get the ad container hidden, and adView stays null, so the block
                // below is skipped.
                if( KoreanMemoUtils.isPremium(this) ) {
                    if( l != null)l.setVisibility(View.GONE);
                }else if (KoreanMemoUtils.isNetworkConnected(this)){ // 有网络，才有广告显示。
                    adView = new AdView(this);
                }
                if (adView != null && l != null) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    // A smart banner sizes itself to the screen width.
                    adView.setAdSize(AdSize.SMART_BANNER);

                    l.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        }catch(Exception ex){
        }
    }

    /**
     * Clears the timer reference and returns RESULT_OK, whereas the back icon and back key return
     * RESULT_CANCELED.
     */
    private void onQuit(DialogInterface dialog, int id) {
        dialog.cancel();
        timer = null;
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * The study index wraps to the start only when every study item has been used; otherwise the
     * new round continues from where the last one stopped. The counters are zeroed and the
     * chronometer restarts from now.
     */
    private void onPlayAgain(DialogInterface dialog, int id) {
        dialog.dismiss();
        if (VocabSession.getInstance().getStudyIndex() >= VocabSession.getInstance().getStudySize())
            VocabSession.getInstance().resetStudyIndex();
        VocabSession.getInstance().clearBookmarks();
        VocabSession.getInstance().answerCount=0;
        VocabSession.getInstance().skipCount=0;
        VocabSession.getInstance().wrongCount =0;

        // After clearAll and setMaxWords the adapter is pointed at the drawing view's word list,
        // which also resets its answered marks and line flags.
        if(drawView != null) {
            drawView.clearAll();
            drawView.setMaxWords(gridSize);
            if(adapter != null) {
                adapter.setWords(drawView.getWordList());
            }
            updateScoreViews();
        }
        if (timer != null) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
    }

    private void onMenuItemClick(ActionMenu mMenu, int itemPosition) {
        onMenuSelect(itemPosition);
    }
    /**
     * Strips tags, then turns commas, periods, tildes, hyphens and ellipses into spaces. Web
     * speech is used when online and enabled; otherwise local speech runs only if onInit enabled
     * it, and if neither applies nothing is spoken. QUEUE_FLUSH cuts off any utterance still
     * playing.
     */
    private void speak(String textString) {
        textString =KoreanMemoUtils.stripTags(textString);
        if(textString != null) textString = textString.replaceAll("[,.~\\-…]"," ");
        if (online && useWebSpeak) {
            new SpeechTask(this, 4, textString, false, null).execute();
        } else if (VocabSession.getInstance().enabled && tts != null) {
            tts.speak(textString, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
    /**
     * Returns early while the popup is already showing, so a second tap does not open another. The
     * item ids 2, 4 to 7 and 9 match the cases in onMenuSelect.
     */
    private boolean showMenu(View view) {
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        popupMenu.setOnItemClickListener((mMenu, itemPosition) -> onMenuItemClick(mMenu, itemPosition));//条目监听重定向响应
        // The label shows the current state, for example "...:on" while readVocab is true.
        popupMenu.addItem(0, 2, 0, getString(R.string.game_engvoice_switch) + ":"+getString(readVocab ? R.string.on : R.string.off));
        popupMenu.addItem(0, 4, 0, "4*4");
        popupMenu.addItem(0, 5, 0, "4*5");
        popupMenu.addItem(0, 6, 0, "4*6");
        popupMenu.addItem(0, 7, 0, "4*7");

        popupMenu.addItem(2, 9, 0, R.string.readme);
        popupMenu.show(view);
        popupMenu.setStyle(4);
        return true;
    }

    /**
     * The quiz label reads (gridSize − littleCount) + "/" + gridSize; for example, gridSize 20 and
     * littleCount 5 give "15/20". It reads just "20" when there is no drawing view.
     */
    private void updateScoreViews(){

        ((TextView) findViewById(R.id.tvQuizCount)).setText((drawView != null ? String.valueOf(gridSize - drawView.getLittleCount()) + "/" : "")  + gridSize);//小方格
        ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(VocabSession.getInstance().answerCount));
        ((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(VocabSession.getInstance().skipCount));
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getScore()));
    }

    /**
     * drawView.getText returns the matched entry or null. The button is hidden at once, and the
     * drawing view's broadcast listener shows it again when the screen becomes stable.
     */
    private void onAnswerClick(View view) {
        Map<String, String> answer = drawView.getText();

        view.setVisibility(View.INVISIBLE);
        drawView.shiftSelected();
        // Any exception in this block is caught and ignored, so counters already changed before a
        // failure stay changed.
        try {
            if (answer != null) {
                String word = answer.get("Kr");
                word = KoreanMemoUtils.stripTags(word);
                if (readVocab) {
                    speak(word);
                }
                // A correct answer counts up, adds a +1 trail, scores the word, marks it finished
                // in the view and marks it answered in the list, which reveals its Korean text.
                VocabSession.getInstance().answerCount++;
                drawView.addTrailAt(1);
                WordBook.getInstance().updateScore(answer, 1, false);
                drawView.finishWord(answer);
                if(adapter != null)adapter.markAnswered(answer);

                // The round ends once answers reach the grid's word total; a 20-word grid ends on
                // the 20th correct answer. Returning here skips the second label refresh.
                if (drawView.getWords() <= VocabSession.getInstance().answerCount) {
                    updateScoreViews();
                    VocabSession.getInstance().wrongCount = drawView.getWords();//总数已经固定了。
                    showGameOver();
                    return;
                }
            } else {
                // A null answer counts as a skip, costs one point, shows a toast 150 px above
                // centre and clears the selection.
                VocabSession.getInstance().skipCount++;
                drawView.addTrailAt(-1);
                WordBook.getInstance().addScore(-1);
                showToast(R.string.dictionary_unfound_word, -150, Gravity.CENTER);
                drawView.resetSelected();
            }
            updateScoreViews();
        } catch (Exception ex) {
        }
    }

    /**
     * Close handler for dialogs that have a single button.
     */
    private static void closeDialog(DialogInterface dlg, int what) {
        dlg.cancel();
    }

    /**
     * Returns true for handled ids and false otherwise. Preference writes use apply, which saves
     * without blocking.
     */
    private boolean onMenuSelect(int item)
    {
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        switch (item) {

            case 2: {
                readVocab = !readVocab;// 反向
				Toast.makeText(getApplication(),readVocab?R.string.on:R.string.off,Toast.LENGTH_SHORT).show();

				editor.putBoolean("game_read_vocab", readVocab);// 存储值
				editor.apply();
                return true;
            }
            // Each size item changes gridSize, saves it and starts a fresh round at once.
            case 4:
            case 5:
            case 6:
            case 7:   {
                // For example, item 5 gives 5 × 4 = 20 words, labelled "4*5" in the menu.
                gridSize = item * 4;
                editor.putInt("game_little_word_colrow_size", gridSize);
                editor.apply();

                // Unlike play again, the study index is always reset here, so the new grid starts
                // from the first study item.
                VocabSession.getInstance().resetStudyIndex();
                VocabSession.getInstance().clearBookmarks();
                VocabSession.getInstance().answerCount=0;
                VocabSession.getInstance().skipCount=0;
                VocabSession.getInstance().wrongCount =0;

                if(drawView != null) {
                    drawView.clearAll();
                    drawView.setMaxWords(gridSize);
                    if(adapter != null) {
                        adapter.setWords(drawView.getWordList());
                    }
                    updateScoreViews();
                }
                return true;
            }
		    case 9: {
                // Shows the game's help text in a dialog with one close button.
                String fontMessage = getString(R.string.little_word_info);
                 new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(fontMessage)
                         .setNeutralButton(R.string.quit, (dialog, id) -> closeDialog(dialog, id)).show();
		        return true;
	        }
        }

        return false;
    }

    /**
     * Asks the adapter for the first entry not yet answered and has the drawing view highlight it.
     * If that gives a valid index, the entry's Korean word replaces the quiz-count label until the
     * next updateScoreViews.
     */
    private void onHintClick(View view) {
        int answer = -1;
        if(drawView != null){
            answer= adapter.findUnanswered();
            int index = drawView.highlightWord(answer);
            if(index != -1) {
                String word= drawView.getWordList().get(index).get("Kr");
                word = KoreanMemoUtils.stripTags(word);
                TextView t=(TextView)findViewById(R.id.tvQuizCount);
                t.setText(word);
            }
        }
    }
    /**
     * Leaves without clearing the study list, unlike the hardware back key.
     */
    private void onBackClick(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait trigger a re-layout; any other orientation value is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)  {
            applyOrientation(newConfig.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.little_word_test);
        // Full screen is used only for non-premium users.
        if (! KoreanMemoUtils.isPremium(this)) {
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WordBook.getInstance().init(this,null);

        SharedPreferences preferences = KoreanMemoUtils.getPreferences((Context) this);
        // Minimum learning threshold passed to rebuildStudyList; 3 is used when no preferences are
        // available.
        int m_nLearningAtleast = 3;
        if (preferences != null) {
            readVocab = preferences.getBoolean("game_read_vocab", true);
            m_nLearningAtleast = preferences.getInt("m_nLearningAtleast", 3);
            fontSize = preferences.getInt("font_size",	KoreanMemoUtils.defaultPadding);
            typeface = KoreanMemoUtils.loadTypeface(getApplicationContext());
            gridSize = preferences.getInt("game_little_word_colrow_size",20);
            useWebSpeak = preferences.getBoolean("UseWebSpeak",true);
        }
        VocabSession.getInstance().rebuildStudyList(m_nLearningAtleast);
        // With no study items the activity finishes at once, and the timer, the drawing view and
        // the TTS engine are never set; onDestroy null-checks each of them.
        if ((VocabSession.getInstance().isStudyEmpty())) {
            finish();
            return;
        }

        online = KoreanMemoUtils.isNetworkConnected(this);
        // onInit is called later, so local speech stays as enabled or disabled by earlier state
        // until the engine reports back.
        tts = new TextToSpeech(getApplicationContext(), this);


        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(view -> onBackClick(view));
        ((TextView) findViewById(R.id.tvTestTitle)).setText( getIntent().getStringExtra("TestKind"));
        ImageView imageMenu = (ImageView) findViewById(R.id.ivMenu);
        if (imageMenu != null) {
            imageMenu.setVisibility(View.VISIBLE);
            imageMenu.setOnClickListener(view -> showMenu(view));
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ivHint)).setOnClickListener(view -> onHintClick(view));
        Button answer = (Button) findViewById(R.id.btnNextQuiz);
        answer.setText(R.string.ok);
        answer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        // The answer button starts hidden and is shown only when the drawing view reports a stable
        // screen.
        answer.setVisibility(View.INVISIBLE);
        answer.setOnClickListener(view -> onAnswerClick(view));

        drawView = (little_word_draw_word)findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(Color.TRANSPARENT);

        // setMaxWords runs before getWordList is passed to the adapter, so the list matches the
        // current grid size.
        drawView.setMaxWords(gridSize);
        drawView.setBroadcaseListener(new little_word_draw_word.BroadcastListener() {
            @Override
            public void onStateChanged(boolean screenStable) {
                findViewById(R.id.btnNextQuiz).setVisibility(screenStable ? View.VISIBLE : View.INVISIBLE);// 可见度
            }
        });
        ListView listView=(ListView) findViewById(R.id.lv_mystic_word);
        adapter = new WordAdapter(this, drawView.getWordList());
        listView.setAdapter(adapter);

        timer = (Chronometer) findViewById(R.id.crChronometer);
        // The "%s" format shows the bare elapsed time with no surrounding text.
        timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Scores are saved first, before any views or engines are released.
        WordBook.getInstance().saveScores();
        if (drawView != null) {
            drawView.release();
            drawView = null;
        }

        // stop then shutdown frees the speech engine; the field is nulled so later calls skip it.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (adView != null) {
            LinearLayout l=(LinearLayout)findViewById(R.id.linearLayoutAdmob);
            if( l != null)l.removeView(adView);

            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Local speech is enabled only when the engine started and Korean is neither missing data
        // nor unsupported; any exception disables it.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                int result = tts.setLanguage(Locale.KOREAN);
                VocabSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
            } catch (Exception ex) {
                VocabSession.getInstance().enabled = false;
            }
        } else {
            VocabSession.getInstance().enabled = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also clears the study list and bookmarks before finishing, unlike
        // the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            VocabSession.getInstance().clearStudy();
            VocabSession.getInstance().clearBookmarks();
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key acts like a tap on the menu icon. callOnClick exists only from API
        // 15, so performClick is used on older systems.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View b = findViewById(R.id.ivMenu);
            if (b != null) {
                if (Build.VERSION.SDK_INT >= 15) {
                    b.callOnClick();
                } else{
                    b.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // The banner is paused and resumed together with the activity.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart reapplies orientation and the banner, refreshes the counters, then applies the
        // loaded typeface to the header labels and the chronometer.
        applyOrientation(getResources().getConfiguration().orientation);
        updateScoreViews();

        KoreanMemoUtils.applyTypefaceToIds(this, false,
                new int[]{
                        R.id.tvTestTitle,
                        R.id.tvScore,
                        R.id.tvQuizCount,
                        R.id.tvCorrect,
                        R.id.tvAcross
                });
        KoreanMemoUtils.applyTypeface(this,false,new TextView[]{timer});
    }

    /**
     * Backs the word list. The answered set records found entries, and singleLineFlags holds one
     * single-line state per row, toggled by tapping the left text.
     */
    private  class WordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, String>> words = null;
        /**
         * A HashSet of maps compares by map contents, so two entries with equal keys and values
         * count as one answered word.
         */
        private HashSet<Map<String, String>> answered = null;
        private RowHolder holder;
        private ArrayList<Boolean> singleLineFlags = null;
        /**
         * Two row backgrounds, used alternately by position.
         */
        private int[] rowColors = new int[2];

        {
            rowColors[0] = 0xffffFFFF;
            rowColors[1] = 0xe0e3f7f7;
        }
        /**
         * Reads the row position from the tag set in getView, flips that row's single-line flag
         * and redraws the list.
         */
        private View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    int index = (int) ((TextView) view).getTag(R.id.tag_show_content);
                    boolean oldValue = singleLineFlags.get(index);
                    oldValue = !oldValue;
                    singleLineFlags.set(index, oldValue);
                    ((TextView) view).setSingleLine(oldValue);
                    notifyDataSetChanged();
                }catch(Exception ex) {

                }
            }
        };
        /**
         * Every row starts single-line.
         */
        WordAdapter(Context context, List<Map<String, String>> items) {
            inflater = LayoutInflater.from(context);
            words = items;
            answered = new HashSet<>();
            singleLineFlags = new ArrayList<>();
            singleLineFlags.addAll(Collections.nCopies(items.size(), true));
        }

        /**
         * Index of the first entry not in answered, or -1 when all entries are answered or there
         * are no words.
         */
        public int findUnanswered(){
            if (words != null) {
                for(int i=0;i<words.size();i++) {
                    Map<String,String> item = words.get(i);
                    if(!answered.contains(item))return i;
                }
            }
            return -1;
        }

        /**
         * Returns null for out-of-range positions, because getItem does.
         */
        HashMap<String, String> getMapItem(int item) {
            return (HashMap<String, String>) getItem(item);
        }

        /**
         * Swapping the list also clears the answered marks and resets every row to single-line.
         */
        public void setWords(List<Map<String, String>> items){
            words = items;
            answered = new HashSet<>();
            singleLineFlags = new ArrayList<>();
            singleLineFlags.addAll(Collections.nCopies(items.size(), true));
            notifyDataSetChanged();
        }

        void markAnswered(Map<String, String> item) {
            answered.add(item);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            if (words == null)
                return 0;
            return words.size();
        }
        @Override
        public Object getItem(int position) {
            if (words != null && position >= 0 && position < words.size())
                return words.get(position);
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Recycled rows keep their RowHolder in the view tag, so child lookups and typeface setup
         * happen only when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.left_right_tv_list_row, parent,
                        false);
                holder = new RowHolder();
                holder.leftView = (TextView) convertView.findViewById(R.id.tv_left_text_view);
                holder.rightView = (TextView) convertView.findViewById(R.id.tv_right_text_view);
                if(typeface != null) {
                    holder.rightView.setTypeface(typeface);
                    holder.leftView.setTypeface(typeface);
                }
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            if (words == null)
                return convertView;
            HashMap<String, String> item = getMapItem(position);
            if (item != null) {
                String wordId =VocabSession.getInstance().getDisplayText(item);
                holder.leftView.setText(KoreanMemoUtils.toPlainText(wordId));
                holder.leftView.setTextSize(fontSize);
                holder.leftView.setSingleLine(singleLineFlags.get(position));
                holder.leftView.setTag(R.id.tag_show_content, position);
                holder.leftView.setOnClickListener(toggleListener);
                String text = item.get("Kr");
                text = KoreanMemoUtils.stripTags(text);
                // Answered words show their Korean text in blue. Others show only the length plus
                // a unit, so a three-character word shows "3" followed by the unit string.
                if (answered.contains(item)) {
                    holder.rightView.setTextColor(0xff0000ff);
                    holder.rightView.setText(text);
                } else {
                    holder.rightView.setTextColor(0xff444444);
                    text = String.valueOf(text.length()) + getString(R.string.unit_aword);
                    holder.rightView.setText(text);
                }
                holder.rightView.setTextSize(fontSize);
            }
            // Even positions get the first colour and odd positions the second, which gives
            // striped rows.
            int color = position % rowColors.length;
            convertView.setBackgroundColor(rowColors[color]);
            return convertView;
        }
        private class RowHolder {
            TextView leftView;
            TextView rightView;
        }
    }
}
