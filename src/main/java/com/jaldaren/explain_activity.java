/*
 * Shows one word list and lets the user search, mark, score, sort, recolour and save it. onCreate
 * reads the "HashObject" map from the launching intent and picks a list mode. It sets the filter
 * mask and number or level on the shared VocabSession singleton, then selects that session's
 * current list. onStart wraps the list in a WordListAdapter, and onResume reapplies the saved
 * display preferences. Any change to the session list must be followed by
 * setItems(filterWords(...)) to appear, because filterWords rereads the session list on each call.
 * The popup menu routes numeric ids through handleMenuItem to dialogs, and onStop saves marks and
 * settings through the WordBook singleton.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.valtalix.TestPickerPopup;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.WordListAdapter;
import com.ralrodor.CloudSync;
import com.ralrodor.myfolder_activity;
import com.belrevel.BelreVelPalette;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class explain_activity extends Activity {

    /**
     * Created once in onStart and released and nulled in onDestroy. Most handlers check it for
     * null because they can run before onStart or after onDestroy.
     */
    private WordListAdapter wordAdapter  = null;
    private ListView listView  = null;
    /**
     * Bound to the search box in onCreate. The key listener, the text watcher and the
     * keyboard-hiding code all use it without a null check.
     */
    EditText searchEdit = null;
    /**
     * Null or empty means no search filter. While the search bar is visible it mirrors the search
     * box text; it is set to null whenever the bar is hidden.
     */
    private String searchText = null;
    /**
     * Static, so every instance shares one toast. Each new message cancels the previous one
     * instead of queueing behind it.
     */
    private static Toast toast = null;
    private AdView adView = null;
    /**
     * Replaced from the "font_size" preference in onCreate and loadSettings before the adapter
     * uses it.
     */
    private float fontSize = 3.0f;
    /**
     * Restored in onCreate from the default preferences under listKey and clamped to 0 or more.
     * onPause writes the list's first visible row back under the same key.
     */
    private int scrollPosition = 0;
    private boolean markOnly = false;
    private String listKey = null;
    private String title = null;
    private String filePath = null;
    private String itemInfo = null;
    /**
     * Index of the display-mode choice: 0, 1 or 2, matching the three dispDialog entries. The
     * "clear cover" menu entry (id 8) is offered only when this is not 2.
     */
    private int dispMethod = 2;
    private boolean wrongRecMode = false;   // 오답설정
    private boolean minusScoreMode = false; // 기억력이 부족한 단어 설정
    /**
     * Guards the sort dialog: menu id 3 opens it only while this is false, and applySort sets it
     * during the sort.
     */
    private boolean sortBusy = false;
    private boolean learnPlanMode = false;
    private boolean userClassifyMode = false;
    private boolean showBackArrow = false;
    private boolean editable = false;
    /**
     * 0 for plain lists, 1 for the mark-only list, and 2 when onCreate applied a per-list star
     * filter. Any value above 0 shows the star button and makes applyStarPick use the per-list
     * star mask.
     */
    private int launchMode = 0; // 1: 표식 전용, 2: 필터 적용 목록
    /**
     * Chosen once in onCreate. Passed to VocabSession.selectByMode each time the list is rebuilt,
     * and tested to decide whether user-classify editing is allowed.
     */
    private VocabSession.ListMode listType;
    private TestPickerPopup testMenu = null;
    /**
     * Star colour picked in the change-mark dialog. -1 means nothing was picked, and applyStarPick
     * then does nothing.
     */
    private int pendingStar = -1;

    /**
     * Kept so that showPopupMenu does not open a second menu while one is still showing.
     */
    private ActionMenu optionsMenu = null;

    /**
     * Returns the session list itself, not a copy, when there is no search text or the list is
     * null. Otherwise it builds a new list of the entries whose "Kr" value or display text
     * contains searchText.
     */
    private List<Map<String, String>> filterWords(boolean showToast)
    {
        List<Map<String,String>> data = VocabSession.getInstance().getCurrentList();

        if (searchText==null || searchText.length()==0 || data==null)
            return data;

        List<Map<String,String>> newWords = new ArrayList<Map<String,String>>();

        // The length test skips contains() when the needle is longer than the text. For example,
        // "ab" (length 2) is never searched for inside a one-letter "Kr" value.
        int searchLength = searchText.length();
        VocabSession session = VocabSession.getInstance();
        for (Map<String,String> word : data)
        {
            // Null entries are dropped from the filtered result rather than passed to the adapter.
            if (word==null)
                continue;
            boolean bFound = false;
            String wordName = word.get("Kr");
            if (wordName!=null && searchLength<=wordName.length())
                bFound = wordName.contains(searchText);

            if (!bFound)
            {
                // The display text is checked only when the "Kr" value did not match, so each
                // entry is added at most once.
                String explain = session.getDisplayText(word);
                if (explain != null && searchLength <= explain.length())
                    bFound = explain.contains(searchText);
            }

            if (bFound)
                newWords.add(word);
        }

        // Only the typing and clear-search paths pass true; every other refresh filters silently.
        if (showToast)
            showToastText(getString(R.string.match_head) + String.valueOf(newWords.size()) + getString(R.string.match_tail),0, Gravity.CENTER_VERTICAL);

        return newWords;
    }

    private void showToast(int messageId, int yOffset) {
        // Delegates to showToastAt so that resource-id toasts also go through the shared-toast
        // cancel.
        showToastAt(messageId, yOffset, Gravity.CENTER_VERTICAL);
    }

    private void showToastAt(int messageId, int yOffset, int gravity) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    /**
     * Runs on every onResume. The whole body sits in one try that swallows every exception, so one
     * failing step silently skips all the steps after it.
     */
    private void loadSettings() {
        try {
            SharedPreferences pref = KoreanMemoUtils.getPreferences(this);

            fontSize = pref.getInt("font_size", KoreanMemoUtils.defaultPadding);
            dispMethod = pref.getInt("disp_method",2);
            // Reads dispMethod from preferences again, so a change made on the settings screen
            // takes effect when this screen returns.
            wordAdapter.setDisplayMode(dispMethod, false); // set disp method
            boolean useWebSpeak = pref.getBoolean("UseWebSpeak", true);
            boolean bNetworkConnected = KoreanMemoUtils.isNetworkConnected(this);
            if (listView != null)
            {
                // The list background reads "rowcolor2" with its own default, separate from the
                // adapter row-colour default read below.
                int bkg = pref.getInt("rowcolor2", Color.WHITE);
                listView.setBackgroundColor(bkg);
            }
            // set Web Speaking Options
            wordAdapter.setSoundOptions(useWebSpeak, pref.getBoolean("web_chinese_snd", true), bNetworkConnected);

            wordAdapter.setShowScore(pref.getBoolean("m_bDispNumber", true), false);     // show/hide score
            wordAdapter.setShowDate(pref.getBoolean("m_bDispLastday", true), false);		// m_bDispLastday
            wordAdapter.setShowStars(pref.getBoolean("m_bDispStar", true), false);	// m_bDispMark

            // These four defaults must match the defaultColors array in applyRowColor. That reset
            // path removes the keys and relies on these same values.
            int color0 = pref.getInt("rowcolor0", -16777216);
            wordAdapter.setRowColor(0,color0, false);
            int color1 = pref.getInt("rowcolor1", -14926820);
            wordAdapter.setRowColor(1,color1, false);
            int color2 = pref.getInt("rowcolor2", -1);
            wordAdapter.setRowColor(2,color2, false);
            int color3 = pref.getInt("rowcolor3", -520620061);
            wordAdapter.setRowColor(3,color3, false);

            // Of the adapter calls here, only this last one passes true.
            wordAdapter.setTextSize(fontSize, true);

            // Updates the learning-plan percentage only in learning-plan mode, because
            // applyLearningInfo returns early otherwise.
            applyLearningInfo(pref);

            Button speechBtn = (Button)findViewById(R.id.btnPlaySpeech);
            if (speechBtn!=null)
            {
                // Speech is offered when the session's own speech is enabled, or when the network
                // is up and web speech is turned on.
                boolean speechEnable = VocabSession.getInstance().enabled || (bNetworkConnected && useWebSpeak);
                if (speechEnable) {
                    speechBtn.setVisibility(View.VISIBLE);
                    // Re-enables the button that openSpeech disabled before starting the speech
                    // screen, so it works again after returning here.
                    speechBtn.setEnabled(true);
                } else
                    speechBtn.setVisibility(View.GONE);
            }

            KoreanMemoUtils.applyTypeface(this, false, (TextView)findViewById(R.id.ItemName), (TextView)findViewById(R.id.ItemInfo), searchEdit);

        } catch(Exception e){}

    }

    /**
     * Callback from the star picker opened by showMarkMenu. It recomputes and saves this list's
     * star mask, selects the list again for listType, sorts it and refreshes the adapter.
     */
    private void refreshWordList(int navigate) {

        if (wordAdapter!=null)
        {
            // User-classify lists share the "user_classify" preference name; other lists use
            // listKey. The third argument is true except for the mark-only list.
            int filtering = KoreanMemoUtils.getStarMask(this, userClassifyMode ? "user_classify" : listKey, !markOnly);
            VocabSession.getInstance().setFilterMask(filtering);
            VocabSession.getInstance().saveFilterSettings(this, userClassifyMode ? "user_classify" : listKey);
            VocabSession.getInstance().selectByMode(listType);
            // The list is sorted both before and after the adapter gets its items, using the same
            // stored key and direction each time.
            applySortOrder();

            wordAdapter.setItems(filterWords(false));
            applySortOrder();

            if (wordAdapter.getCount() == 0)
            {
                // An empty result warns only when the session reports rejected entries; otherwise
                // an empty list gets no toast.
                if (VocabSession.getInstance().hasRejected)
                    showToastAt(R.string.pre_control_mark,200, Gravity.BOTTOM);
            }
            else
            {
                String message = getString(R.string.total_head) + String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail);
                showToastText(message, 50, Gravity.BOTTOM);
            }
        }
    }

    /**
     * Shows "∞" when the picked month is older than the threshold built in showDatePicker;
     * otherwise it shows "MM/DD", adding 1 to the zero-based month. For example, month 2 day 7
     * gives "03/07".
     */
    private static void updateDateButton(int threshold, Button dateBtn, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // 기준 달보다 이전이면 무한대를 표시한다
        int sel = year*12+monthOfYear; //년, 달만으로 처리
        if (sel < threshold)
            dateBtn.setText("\u221E");
        else
            dateBtn.setText(String.format(Locale.getDefault(),"%02d/%02d",monthOfYear + 1, dayOfMonth));
    }

    /**
     * Called from the adapter's popup with a bit mask. Bit 4 with a new item replaces item in the
     * session list. Otherwise bit 2 saves a word that lacks the "USER" key as a user word. Bit 1
     * or 4 also writes an editable user-classify list to filePath.
     */
    private void updateWordList(int pos, Map item, Map newItem)
    {
        if (newItem!=null && (pos & 4)!=0)
        {
            // The new item is added only if it is not already present, so replacing with an equal
            // map does not duplicate it. It is appended at the end rather than put in the old
            // position.
            VocabSession.getInstance().getCurrentList().remove(item);
            if (!VocabSession.getInstance().getCurrentList().contains(newItem))
                VocabSession.getInstance().getCurrentList().add(newItem);
        }
        else if (!item.containsKey("USER") && (pos & 2)!=0)
            WordBook.getInstance().saveUserWord(item);

        // Example: pos 6 with a new item takes the replace branch, and 6 & 5 = 4, so an editable
        // user list is saved. pos 2 gives 2 & 5 = 0, so no file is written.
        if (listType==VocabSession.ListMode.eUserClassify && editable && (pos & 5)!=0)
        {
            WordBook.getInstance().saveDictionary(VocabSession.getInstance().getCurrentList(), filePath, true, null);
        }


        // The adapter is refreshed on every call, even when no branch changed the list.
        wordAdapter.setItems(filterWords(false));
    }

    private static void cancelDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    /**
     * Only learning-plan lists show a percentage. The target count comes from
     * "m_nLearningAtleast", defaulting to 10, and the text is also kept in itemInfo.
     */
    private void applyLearningInfo(SharedPreferences pref)
    {
        // set Learning Planned ratio
        if (learnPlanMode)
        {
            int learning_count = pref.getInt("m_nLearningAtleast", 10);
            itemInfo = getLearnPlanText(learning_count);
            TextView tv = (TextView) findViewById(R.id.ItemInfo);
            if (tv!=null)
            {
                tv.setVisibility(View.VISIBLE);
                tv.setText(itemInfo);
            }
        }

    }

    /**
     * OK handler of the sort dialog. The sort key was already saved by saveSortBy as the user
     * tapped a choice; only the direction radio is read and saved here.
     */
    private void applySort(RadioButton sortOrderRadio, DialogInterface dialog, int which)
    {

        dialog.dismiss();
        if (!sortBusy)
        {
            sortBusy = true;
            SharedPreferences pref = getListPreferences();
            int sortBy = pref.getInt("sort_by_Id", 0);
            SharedPreferences.Editor editor = pref.edit();
            boolean ascending_sort = sortOrderRadio.isChecked();
            editor.putBoolean("sort_ascending_order", ascending_sort);
            editor.apply();
            // Outside user-classify lists, sort key 0 is replaced by 1, so the first choice only
            // takes effect on user-classify lists. applySortOrder uses the same mapping.
            VocabSession.getInstance().sortCurrent(ascending_sort, userClassifyMode ? sortBy : sortBy == 0 ? 1 : sortBy);
            if (wordAdapter != null) wordAdapter.setItems(filterWords(false));
            applySortOrder();
        }
        // Reset after the if as well, so the flag is false again whenever this handler returns.
        sortBusy = false;
    }

    /**
     * The two sort-direction radios sit in a plain LinearLayout, not a RadioGroup, so each click
     * listener clears the other radio by hand to keep them exclusive.
     */
    private static void uncheckRadio(RadioButton radio, View view)
    {
        radio.setChecked(false);
    }

    private void applyMediumText(TextView textView) {
        // Before API 23 only the overload that takes a Context exists; later levels use the
        // single-argument form.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        else
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
    }

    private void onPopupItem(ActionMenu view, int itemIndex)
    {
        handleMenuItem(itemIndex);
    }

    /**
     * Result for the caller when the title's choice dialog is used: 0 cancels, and 1 or 2 return
     * RESULT_OK with "command_pos" set to that item. Any other item sets no result. The activity
     * finishes in every case.
     */
    private void finishWithCommand(ChoiceDialog dialog,int item)
    {
        switch (item) {
            case 0: setResult(RESULT_CANCELED, null);
                break;
            case 1:
            case 2:
                Intent intent = new Intent();
                intent.putExtra("command_pos", item);
                setResult(RESULT_OK, intent);
                break;
            default:
                break;
        }

        finish();
    }

    private void onStarPicked(BelreVelPalette palette, boolean[] stars, int color) {
        // Redraws the palette only when the picked colour actually changes.
        if (color != pendingStar) {
            pendingStar = color;
            palette.updateSelection(stars, pendingStar);
        }
    }

    /**
     * Target of the test picker's item listener. It passes the exercise count, test name and list
     * title to the chosen test activity, and calls markRebuild on the session before starting it.
     */
    private void startTest(Class activityClass, int exCount, String testName)
    {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("TestMethod", exCount);
        intent.putExtra("TestKind", testName);
        intent.putExtra("Book", title);

        VocabSession.getInstance().markRebuild();
        startActivity(intent);
    }

    /**
     * String version of showToastAt; it cancels the shared toast before showing the new text.
     */
    private void showToastText(String message, int yOffset, int gravity)
    {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    /**
     * Removal handler, installed only for editable user-classify lists. An entry whose "Pk" starts
     * with '1' gets "Pk" reset to "0" before removal, and the remaining list is written back to
     * filePath.
     */
    private void removeWord(Map item)
    {
        if (item.containsKey("Pk") && ((String) item.get("Pk")).charAt(0)=='1') //유저 단어장에서 지운다는 의미에서 Pk 를 0 으로 한다
            item.put("Pk","0");
        VocabSession.getInstance().getCurrentList().remove(item);
        WordBook.getInstance().saveDictionary(VocabSession.getInstance().getCurrentList(), filePath, true, null);

        wordAdapter.setItems(filterWords(false));
    }

    /**
     * Dispatches popup menu ids built in showPopupMenu. Handled ids return true, even when the
     * dialog is not shown. There is no case 7, so 7 and any other unhandled id return false.
     */
    private boolean handleMenuItem(int itemId) {

        switch (itemId) {
            case 0: //mark
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change Mark...");
                builder.setMessage(String.format(getString(R.string.confirm_change_star),wordAdapter.getCount()));
                builder.setIcon(R.drawable.change_selstar);

                LinearLayout linear = new LinearLayout(this);
                linear.setGravity(Gravity.CENTER);
                // Reset on each opening, so pressing OK without picking a star changes nothing
                // (see applyStarPick).
                pendingStar = -1;
                // Every star slot starts selected. The callback captures this same array, so
                // onStarPicked redraws with it.
                final boolean[] stars = new boolean[KoreanMemoUtils.getStarCount()];
                Arrays.fill(stars, true);
                final BelreVelPalette palette = new BelreVelPalette(this);
                palette.configure(6, true, false, (col)->onStarPicked(palette,stars,col));
                palette.populate(stars, pendingStar);
                linear.addView(palette);

                builder.setView(linear);
                builder.setPositiveButton(R.string.ok, (dialog,item)->applyStarPick(dialog, item));
                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelMarkDialog(dialog,item));
                builder.show();

            }
            return true;
            case 1: // clear all
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(R.string.confirm_delete_2);
                builder.setIcon(R.drawable.clear_allstars);
                // Confirming clears marks across the word book and closes this screen (see
                // clearAllRecords).
                builder.setPositiveButton(R.string.ok, (dialog,item)->clearAllRecords(dialog,item));
                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelDeleteDialog(dialog,item));
                builder.show();
            }
            return true;
            case 2: // setting
            {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
            }
            return true;
            case 3: //sorting
                // The sort dialog opens only for a non-empty list and while no sort is running;
                // either way the id counts as handled.
                if (!VocabSession.getInstance().isCurrentEmpty() && !sortBusy)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sorting_word);
                    builder.setIcon(R.drawable.sorting);

                    LinearLayout linear = new LinearLayout(this);
                    linear.setOrientation(LinearLayout.HORIZONTAL);
                    linear.setBackgroundColor(Color.LTGRAY);

                    RadioButton rb1 = new RadioButton(this);
                    rb1.setText(R.string.ascending_order);
                    applyMediumText(rb1);
                    linear.addView(rb1);

                    RadioButton rb2 = new RadioButton(this);
                    rb2.setText(R.string.descending_order);
                    applyMediumText(rb2);

                    SharedPreferences pref = getListPreferences();
                    // The current direction comes from this list's own preferences, so each list
                    // keeps its own sort direction.
                    boolean asc_sort = pref.getBoolean("sort_ascending_order", true);
                    if (asc_sort)
                        rb1.setChecked(true);
                    else
                        rb2.setChecked(true);
                    rb1.setOnClickListener((view)->uncheckRadioButton(rb2,view));
                    rb2.setOnClickListener((view)->uncheckRadio(rb1,view));
                    linear.addView(rb2);

                    builder.setView(linear)
                            .setSingleChoiceItems(R.array.sorting_array, pref.getInt("sort_by_Id", 0), (dialog,which)->saveSortBy(dialog,which))
                            .setPositiveButton(R.string.ok,	(dialog,item)->applySort(rb1,dialog,item))
                            .create()
                            .show();
                }
                return true;
            case 4: // edit history
                Intent intent = new Intent(this, edit_history_activity.class);
                startActivity(intent);
                return true;
            case 5: // 오답 삭제
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(getString(R.string.confirm_delete_item1) + getString(R.string.wrong_rec_word)
                        + "\"?");
                builder.setIcon(R.drawable.eraser);
                // Confirming clears wrong-answer records and then closes this screen.
                builder.setPositiveButton(R.string.ok, (dialog,item)->deleteWrongRecs(dialog,item));
                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelWrongRecDialog(dialog,item));
                builder.show();
            }
            return true;
            case 6: // word score
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Change...");
                builder.setMessage(String.format(getString(R.string.confirm_change_score),wordAdapter.getCount()));
                builder.setIcon(R.drawable.clear_score);

                LinearLayout linear = new LinearLayout(this);
                linear.setOrientation(LinearLayout.VERTICAL);

                LinearLayout scoreRow = new LinearLayout(this);
                scoreRow.setOrientation(LinearLayout.HORIZONTAL);
                final CheckBox testScore = new CheckBox(this);
                testScore.setText(R.string.test_score);
                // The score change starts enabled with the value "0". The date change starts
                // disabled, and its button stays empty until a date is picked.
                testScore.setChecked(true);
                scoreRow.addView(testScore);
                final Button scoreBtn = new Button(this);
                scoreBtn.setText("0");
                scoreBtn.setOnClickListener((view)->pickScore(scoreBtn,view));
                scoreRow.addView(scoreBtn);

                linear.addView(scoreRow);

                LinearLayout dateRow = new LinearLayout(this);
                dateRow.setOrientation(LinearLayout.HORIZONTAL);
                final CheckBox testDate = new CheckBox(this);
                testDate.setText(R.string.test_date);
                dateRow.addView(testDate);
                final Button dateBtn = new Button(this);
                dateBtn.setText("");
                dateBtn.setOnClickListener((view)->showDatePicker(dateBtn,view));
                dateRow.addView(dateBtn);

                linear.addView(dateRow);

                builder.setView(linear);
                // The dialog's widgets are passed to applyScoreChange, which reads their state
                // only when OK is pressed.
                builder.setPositiveButton(R.string.ok, (dialog,item)->applyScoreChange(testScore,scoreBtn,testDate,dateBtn,dialog,item));

                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelScoreDialog(dialog,item));
                builder.show();
            }
            return true;

            case 8: // clear
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Cover...");
                builder.setMessage(R.string.confirm_clear_cover);
                builder.setIcon(R.drawable.clear_cover);

                builder.setPositiveButton(R.string.ok, (dialog,item)->clearCoverMarks(dialog,item));

                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelCoverDialog(dialog,item));
                builder.show();
            }
            return true;
            case 9: //user priority
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.priority_user_classify);
                // Preselects the second entry when usage display is on, matching how
                // onPriorityChosen treats choice 1.
                int sel = VocabSession.getInstance().showUsi ? 1 : 0;
                builder.setSingleChoiceItems(R.array.priority_classify_array, sel, (dialog,which)->onPriorityChosen(dialog,which));
                builder.show();
            }
            return true;
            case 10://fast scroll
            {
                // Fast Scroll
                SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
                if (listView != null && pref != null)
                {
                    // Reads the stored flag and inverts it. The new value is applied to the list
                    // and written back, so each press toggles fast scroll.
                    boolean backUp = !pref.getBoolean("fastscroll", false);
                    listView.setFastScrollEnabled(backUp);
                    int messageId = backUp ? R.string.on : R.string.off;
                    showToast(messageId, 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("fastscroll", backUp);
                    editor.apply();
                }
            }
            return true;
            case 11: // search
            {
                SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
                // Toggles the search bar from its stored state. Turning it on reuses the text left
                // in the box, so an earlier search filters again at once.
                boolean isSearchMode = !(pref.getBoolean("searchtoolbar", false));
                SharedPreferences.Editor editor = pref.edit();

                String msg = getString(isSearchMode?R.string.on:R.string.off);
                LinearLayout linearLayout = (LinearLayout)findViewById(R.id.SearchFrame);
                if (linearLayout != null)
                {
                    if (isSearchMode)
                    {
                        linearLayout.setVisibility(View.VISIBLE);
                        editor.putBoolean("searchtoolbar", true);
                        if (searchEdit!=null)
                            searchText = searchEdit.getText().toString();
                    }
                    else
                    {
                        linearLayout.setVisibility(View.GONE);
                        // The key is removed rather than set to false; onCreate reads a missing
                        // key as false.
                        editor.remove("searchtoolbar");
                        searchText = null;

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }

                    if (wordAdapter != null) wordAdapter.setItems(filterWords(false));
                    // The toast and the preference write happen only when the search frame exists,
                    // but the editor is applied in either case.
                    msg += "\n"+getString(R.string.total_head) + String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail);
                    showToastText(msg,0,Gravity.CENTER_VERTICAL);
                }

                editor.apply();
            }
            return true;
            case 12: //backGround color
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setbackgroudcolor);
                builder.setIcon(R.drawable.rowcolor);
                builder.setItems(R.array.bgcolor_ary, (dialog,item)->applyRowColor(dialog,item));
                builder.show();
            }
            return true;
            case 13: // save as
            {
                // An empty list cannot be saved; the menu just shows a toast.
                if (VocabSession.getInstance().isCurrentEmpty())
                {
                    showToast(R.string.unfound_data, 0);
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.save_as);
                builder.setIcon(R.drawable.filesave);
                builder.setMessage(String.format(getString(R.string.save_as_message),wordAdapter.getCount()));

                CloudSync sync = new CloudSync();
                ArrayList<String> items = sync.getCurrentList();
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,items);
                AutoCompleteTextView edit = new AutoCompleteTextView(this);
                // Suggestions from CloudSync's list of existing names start after the first typed
                // character.
                edit.setThreshold(1);
                edit.setAdapter(adapter);
                edit.setTextColor(Color.RED);
                builder.setView(edit);
                builder.setPositiveButton(R.string.ok, (dialog,item)->saveWordList(edit,sync,dialog,item));
                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelSaveDlg(dialog,item));
                builder.show();

            }
            return true;
            case 14: { //오답을 기준으로 자동 삭제하는 일수를 지정하는 코드
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.auto_clear_wrongrecs);
                builder.setIcon(R.drawable.erase_data);

                LinearLayout linear = new LinearLayout(this);
                linear.setOrientation(LinearLayout.HORIZONTAL);

                TextView colorLabel = new TextView(this);
                colorLabel.setText(R.string.review_day_min);
                linear.addView(colorLabel);

                final Button dayButton = new Button(this);
                // Shows the stored threshold, defaulting to 5. pickThreshold and saveThreshold
                // read and write the same "threshold_neg_val" key.
                dayButton.setText(String.valueOf(KoreanMemoUtils.getPreferences(this).getInt("threshold_neg_val", 5)));
                dayButton.setOnClickListener((view)->pickThreshold(dayButton,view));
                linear.addView(dayButton);

                builder.setView(linear);
                builder.setPositiveButton(R.string.ok, (dialog,item)->saveThreshold(dayButton,dialog,item));
                builder.setNegativeButton(R.string.cancel,(dialog,item)->cancelDialog(dialog,item));
                builder.show();

            }
            return true;
            case 15: //edit group
            {
                Intent intent1 = new Intent(this, editUserGroup_activity.class);
                intent1.putExtra("inActiveList",true);
                intent1.putExtra("title",title);
                // Request code 6614 is matched in onActivityResult, which reloads the word book
                // after the group editor returns.
                startActivityForResult(intent1,6614);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Rebuilds the menu on each opening, so the entries follow the current mode. Save-as appears
     * only for user, mark-only, low-score and wrong-answer lists; the wrong-answer tools only in
     * wrong-answer mode; clear-cover only when dispMethod is not 2.
     */
    private boolean showPopupMenu(View view) {

        if (optionsMenu!=null && optionsMenu.isShowing())
            return true;

        optionsMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        optionsMenu.setOnItemClickListener((menu,item)->onPopupItem(menu,item));
        optionsMenu.addItem(0,11, 0, getString(R.string.searchState));
        if (userClassifyMode || markOnly || minusScoreMode || wrongRecMode)
            optionsMenu.addItem(0,13, 0, getString(R.string.save_as));
        if (markOnly)
            optionsMenu.addItem(1,1, 0, getString(R.string.clear_mark));
        if (wrongRecMode)
        {
            optionsMenu.addItem(2,4, 0, getString(R.string.clear_selwrongrec));
            optionsMenu.addItem(2,5, 0, getString(R.string.clear_wrongrecs)); //오답을 지움
            optionsMenu.addItem(2,14, 0, getString(R.string.auto_clear_wrongrecs)); //오답을 기준으로 자동 삭제하는 일수 지정 코드
        }
        optionsMenu.addItem(1,0, 0, getString(R.string.change_selmark));
        optionsMenu.addItem(3,6, 0, getString(R.string.change_wordscore)); // 합격 점수와 테스트일 수정
        if (dispMethod != 2)
            optionsMenu.addItem(3,8, 0, getString(R.string.clear_dispShow));
        optionsMenu.addItem(3,3, 0, getString(R.string.sorting_word));
        // Editing the user group is offered only for user-classify lists opened with the
        // "editable" key.
        if (listType==VocabSession.ListMode.eUserClassify && editable) // editable 인 경우에만 수정 가능!
            optionsMenu.addItem(4, 15, 0, R.string.edit_user_classify); // 나의 단어장 수정

        optionsMenu.addItem(4,2, 0, getString(R.string.setting));
        optionsMenu.addItem(4,9, 0, getString(R.string.priority_user_classify));
        optionsMenu.addItem(4,10, 0, getString(R.string.speedscroll));
        optionsMenu.addItem(4,12, 0, getString(R.string.setbackgroudcolor));

        optionsMenu.show(view);
        // Called after show().
        optionsMenu.setStyle(4);

        return true;
    }

    private boolean onSearchKey(View view, int keyCode, KeyEvent event)
    {
        // Enter on key-down only hides the keyboard and consumes the key; filtering already
        // happens as the text changes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            return true;
        }

        return false;
    }

    /**
     * Chooses the preference file for per-list settings such as sort key and direction.
     * User-classify lists share "user_classify", other lists use listKey (for example "numChar3"),
     * and the default preferences are used when listKey is null.
     */
    private SharedPreferences getListPreferences()
    {
        String confName = null;
        if (userClassifyMode)
            confName = "user_classify";
        else if (listKey!=null)
            confName = listKey;
        return confName==null ? KoreanMemoUtils.getPreferences(this) : getSharedPreferences(confName,Context.MODE_PRIVATE);
    }



    /**
     * Sums min("So", learningCount) over entries that have "So" and divides by learningCount times
     * the list size. Example: count 10 and entries with So 4, 12 and no So give 4+10 = 14; 1400/30
     * = 46, so "46%".
     */
    private String getLearnPlanText(int learningCount)
    {
        List<Map<String,String>> list = VocabSession.getInstance().getCurrentList();
        if (list==null || list.size()==0) return getString(R.string.no_data);

        int cnt = 0;
        for (Map<String,String> info : list)
        {
            if (info==null || !info.containsKey("So"))
                continue;
            int level = Integer.valueOf(info.get("So"));
            // Capping at learningCount keeps one word from counting past the target. Entries
            // without "So" add nothing but still count in the denominator.
            cnt += Math.min(level,learningCount);
        }

        return String.valueOf((cnt*100)/(learningCount*list.size()))+'%'+getString(R.string.plan_ratio);
    }

    private void saveRowColor(int item, int color)
    {
        // Save to preference
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        // Keys "rowcolor0" to "rowcolor3" match the ones loadSettings reads and applyRowColor
        // removes.
        String key = "rowcolor"+item;
        editor.putInt(key, color);
        editor.apply();

        // reset row Color in wordAdapter
        wordAdapter.setRowColor(item,color,true);
    }

    private static void cancelSaveDlg(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    /**
     * Click handler on the title. When the list was opened without "NoJumpPage" it offers back,
     * previous and next; otherwise it just finishes.
     */
    private void onBackClick(View view)
    {
        if (showBackArrow) {
            ChoiceDialog dialog = new ChoiceDialog(this,0);
            dialog.addItem(0, R.string.go_back, R.drawable.arrow_left2);
            dialog.addItem(1, R.string.go_previous,R.drawable.previous_arrow);
            dialog.addItem(2, R.string.go_next, R.drawable.next_arrow);
            dialog.setOnItemClickListener((d,i)->finishWithCommand(d,i));
            // The dialog cannot be cancelled, so the user must pick an item and finishWithCommand
            // then always finishes the activity.
            dialog.setCancelable(false);
            dialog.show(view);
        }
        else
            finish();
    }

    /**
     * Used as the score picker callback; any exception from setText is swallowed.
     */
    private static void setButtonText(Button btn, int value){
        try {
            btn.setText(String.valueOf(value));
        } catch(Exception e){}
    }

    /**
     * Opens a date picker on today. The chosen date is written to the score dialog's date button
     * through updateDateButton, and any exception is swallowed.
     */
    private void showDatePicker(Button dateBtn,  View view)
    {
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // 9개월 전보다 이전 날짜는 무한대로 표시한다
            int threshold = 12 * year + month - 9;

            DatePickerDialog.OnDateSetListener listener = (picker,y,m,d)->updateDateButton(threshold,dateBtn,picker,y,m,d);
            new DatePickerDialog(this,  listener, year, month, day).show();

        }
        catch(Exception e){
        }
    }

    private static void uncheckRadioButton(RadioButton rd, View view)
    {
        rd.setChecked(false);
    }

    /**
     * Called from the display-mode dialog. It persists the chosen index and passes true to the
     * adapter, unlike the false used while the adapter is being set up.
     */
    private void setDispMethod(ChoiceDialog dialog, int i)
    {
        dispMethod = i;
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        editor.putInt("disp_method",dispMethod);
        editor.apply();

        wordAdapter.setDisplayMode(dispMethod, true); //update
    }

    /**
     * Sorts the session list with this list's stored key and direction; the direction defaults to
     * ascending.
     */
    private void applySortOrder()
    {
        SharedPreferences pref = getListPreferences();
        int sortBy = pref.getInt("sort_by_Id", 0);
        VocabSession.getInstance().sortCurrent(pref.getBoolean("sort_ascending_order",true), userClassifyMode ? sortBy : sortBy == 0 ? 1 : sortBy);
    }

    /**
     * Items 0 to 3 open a colour picker for that row colour, starting from the stored or default
     * value. Item 4 removes all four keys and reapplies the defaults, passing true only on the
     * last call.
     */
    private void applyRowColor(DialogInterface dialog, int item)
    {
        dialog.dismiss();
        SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
        int[] defaultColors = {-16777216, -14926820, -1, -520620061};
        if (item == 4)
        {
            // 기본 색상으로 되돌린다
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("rowcolor0");
            editor.remove("rowcolor1");
            editor.remove("rowcolor2");
            editor.remove("rowcolor3");
            editor.apply();
            wordAdapter.setRowColor(0, defaultColors[0], false);
            wordAdapter.setRowColor(1, defaultColors[1], false);
            wordAdapter.setRowColor(2, defaultColors[2], false);
            wordAdapter.setRowColor(3, defaultColors[3], true);
        }
        else
            KoreanMemoUtils.showColorPicker(this, pref.getInt("rowcolor" + item, defaultColors[item]), (color)->saveRowColor(item, color));
    }

    private static void setButtonValue(Button btn, int value) {
        btn.setText(String.valueOf(value));
    }

    /**
     * Integer.valueOf fails on non-numeric text. In the paths shown, the button only ever holds
     * the stored value or a picker value between 1 and 30.
     */
    private void saveThreshold(Button dayButton, DialogInterface dialog, int which)
    {
        String text = dayButton.getText().toString().trim();
        WordBook.getInstance().mNegThreshold = Integer.valueOf(text);
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        editor.putInt("threshold_neg_val", WordBook.getInstance().mNegThreshold);
        editor.apply();
    }

    private void pickThreshold(Button dayButton, View view)
    {
        SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
        // The picker starts from the stored value, not from the button's current text, and allows
        // 1 to 30.
        KoreanMemoUtils.showRangePicker(this, 1, 30, pref.getInt("threshold_neg_val", 5), "times", (value)->setButtonValue(dayButton,value));
    }

    /**
     * Applies the score and date changes from the score dialog. Every exception is swallowed, so a
     * failure in one step also skips the saving steps after it.
     */
    private void applyScoreChange(CheckBox testScore, Button scoreBtn, CheckBox testDate, Button dateBtn, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (wordAdapter == null) return;

        try {
            boolean bUpdated = false;
            if (testScore.isChecked()) {
                int score = 0;
                try{
                    // Unparsable text falls back to 0.
                    score = Integer.valueOf(scoreBtn.getText().toString().trim());
                } catch(Exception e){}
                wordAdapter.setScore(String.valueOf(score), false);
                SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
                applyLearningInfo(pref);

                // 합격 점수가 설정되면 lotto 정보를 기입하고
                // 0으로 되면 lotto 정보를 없애버리도록 코드를 적용시킨다.
                SharedPreferences.Editor editor = pref.edit();
                // Only a positive score sets the title+"lotto" flag. Zero and the negative values
                // the score picker allows both remove it.
                if (score>0)
                    editor.putBoolean(title+"lotto",true);
                else
                    editor.remove(title+"lotto");
                editor.apply();

                bUpdated = true;
            }

            if (testDate.isChecked()) {
                String dateStr = dateBtn.getText().toString().trim();
                wordAdapter.setDate(dateStr,false);
                bUpdated = true;
            }

            if (bUpdated)
            {
                // The adapter is redrawn and WordBook is marked dirty and flushed only if at least
                // one of the two boxes was checked.
                wordAdapter.notifyDataSetChanged();
                WordBook.getInstance().markDirty();
                WordBook.getInstance().flushIfDirty();
            }
        } catch(Exception e){
        }
    }

    /**
     * Close button of the search bar. It does the same as turning search off from the menu: it
     * hides the bar and keyboard, removes the preference and refilters the list without search
     * text.
     */
    private void hideSearchBar(View view)
    {
        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.SearchFrame);
        if (searchLayout != null)
            searchLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("searchtoolbar");
        editor.apply();
        searchText = null;
        if (wordAdapter != null) {
            wordAdapter.setItems(filterWords(false));
            String msg = getString(R.string.off) + "\n" + getString(R.string.total_head) + String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail);
            showToastText(msg, 0, Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Saves the sort key at once on each tap; applySort reads it back later.
     */
    private void saveSortBy(DialogInterface dialog, int which)
    {
        SharedPreferences pref = getListPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("sort_by_Id",which);
        editor.apply();
    }

    private static void cancelWrongRecDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    /**
     * Adapter update listener, so the learning-plan percentage follows score edits made in the
     * list.
     */
    private void refreshLearningInfo()
    {
        SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
        applyLearningInfo(pref);
    }

    private static void cancelCoverDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    private static void cancelMarkDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    private void showTestMenu(View view)
    {
        // Prevents a second test menu from opening while one is showing.
        if (testMenu!=null && testMenu.isShowing())
            return;
        testMenu = new TestPickerPopup(this,getString(R.string.test_method_title));
        testMenu.setItemListener(this::startTest);
        testMenu.showAt(view);
    }

    /**
     * Confirm handler for clearing hidden ("cover") entries; the adapter does the work.
     */
    private void clearCoverMarks(DialogInterface dialog, int item)
    {
        if (wordAdapter!=null)
            wordAdapter.clearHidden(true);
    }

    private void applyStarPick(DialogInterface dialog, int item)
    {
        dialog.dismiss();
        if (pendingStar!=-1)
        {
            // Filtered lists use this list's saved star mask; plain lists use the global
            // KoreanMemoUtils.starMask.
            int filtering = launchMode>0 ? KoreanMemoUtils.getStarMask(this,userClassifyMode ? "user_classify":listKey,!markOnly) : KoreanMemoUtils.starMask;
            int count = wordAdapter.setMarkForMatching(filtering,pendingStar);
            showToastText(getString(R.string.match_head)+count+getString(R.string.total_tail), 200, Gravity.BOTTOM);
            // In filtered modes the list contents depend on marks through the filter mask, so the
            // list is selected, sorted and filtered again; otherwise the rows are just redrawn.
            if (launchMode>0)
            {
                VocabSession.getInstance().selectByMode(listType);
                applySortOrder();
                wordAdapter.setItems(filterWords(false));
            }
            else if (wordAdapter != null)
                wordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Choice 1 turns the usage display on. It is stored in the session and in "user_priority",
     * which onCreate reads with a default of true.
     */
    private void onPriorityChosen(DialogInterface dialog, int which)
    {
        VocabSession.getInstance().showUsi = which == 1;

        // save to preference
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        editor.putBoolean("user_priority",which == 1);
        editor.apply();

        if (wordAdapter!=null)
        {
            wordAdapter.setShowUsage(which == 1, false);
            String filter = null;
            if (searchEdit!=null)
                filter = searchEdit.getText().toString();
            // Refilters only when the search box holds text; otherwise the rows are redrawn in
            // place.
            if (filter!=null && filter.length()!=0)
                wordAdapter.setItems(filterWords(false));
            else
                wordAdapter.notifyDataSetChanged();
        }
        dialog.dismiss();
    }

    /**
     * Clears the records, forces a save through markDirty and flushIfDirty, and closes this
     * screen.
     */
    private void deleteWrongRecs(DialogInterface dialog, int item)
    {
        WordBook.getInstance().clearNewMarks();
        WordBook.getInstance().markDirty();
        WordBook.getInstance().flushIfDirty();
        finish();
    }

    private static void cancelDeleteDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    /**
     * Star button handler, shown only when launchMode is above 0. It loads this list's saved
     * filter settings before opening the picker, and the picker's result goes to refreshWordList.
     */
    private void showMarkMenu(View view)
    {
        VocabSession.getInstance().loadFilterSettings(this, userClassifyMode ? "user_classify": listKey);
        SharedPreferences pref = getListPreferences();
        int initialStar = -1;
        KoreanMemoUtils.showBelreVel(this, pref, view, false, initialStar, launchMode==2, (int star)->refreshWordList(star));
    }

    private static void cancelScoreDialog(DialogInterface dialog, int item)
    {
        dialog.cancel();
    }

    /**
     * Disables the button so repeated taps do not start several speech screens. loadSettings
     * enables it again on resume.
     */
    private void openSpeech(View v)
    {
        v.setEnabled(false);
        Intent intent = new Intent(this, speech_dictionary.class);
        startActivity(intent);
    }

    /**
     * Runs 500 ms after the adapter is created, showing the title and word count. In filtered
     * modes it warns about rejected entries, except for a user-classify list whose count equals
     * WordBook.getWriteCount().
     */
    private void showTitleInfo()
    {
        if (title==null || wordAdapter==null) return;

        String text = title + "\n";
        if (launchMode>0 && !(userClassifyMode && wordAdapter!=null && wordAdapter.getCount()==WordBook.getInstance().getWriteCount()))
        {
            if (VocabSession.getInstance().hasRejected)
                text += getString(R.string.close_control_mark) + "\n";
        }

        if (wordAdapter!=null)
            text += getString(R.string.total_head) + String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail);

        showToastText(text,200, Gravity.BOTTOM);
    }


    private void finishActivity(View view)
    {
        finish();
    }

    private void clearAllRecords(DialogInterface dialog, int item)
    {
        // Mask with the low getStarCount()−1 bits set: for example 6 stars give (1<<5)−1 = 31. It
        // is passed to applyMarks with 0, and the activity then finishes.
        WordBook.getInstance().applyMarks((1 << (KoreanMemoUtils.getStarCount() - 1)) - 1, 0);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the return from the group editor (request 6614). The word book is reloaded only
        // on RESULT_OK, but the list is rebuilt on any result as long as the adapter exists.
        if (requestCode == 6614 && wordAdapter!=null) {
            if (resultCode == RESULT_OK) {
                boolean fileProcessed = false;
                // The saved file is preferred; without one, the book is loaded by title through
                // loadExternal.
                if (filePath!=null)
                {
                    File f = new File(filePath);
                    if (f.exists())
                    {
                        WordBook.getInstance().loadFile(f);
                        fileProcessed = true;
                    }
                }
                if (!fileProcessed)
                    WordBook.getInstance().loadExternal(title);
            }
            // Resets the session number before rebuilding, so the whole reloaded book is selected
            // again with this list's star mask and filter settings.
            VocabSession.getInstance().setNumber(0);
            int filtering = KoreanMemoUtils.getStarMask(this,userClassifyMode?"user_classify":listKey,!markOnly);
            VocabSession.getInstance().setFilterMask(filtering);
            VocabSession.getInstance().loadFilterSettings(this, userClassifyMode?"user_classify":listKey);
            VocabSession.getInstance().selectByMode(listType);
            applySortOrder();
            wordAdapter.setItems(filterWords(false));
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale after a configuration change.
        KoreanMemoUtils.applyLocale(this,newConfig);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        KoreanMemoUtils.applyLanguage(this);

        setContentView(R.layout.explain_word);

        if (!KoreanMemoUtils.isPremium(this)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, //eliminate top of the screen
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Initialises the shared word book before any list is selected from it.
        WordBook.getInstance().init(this,null);

        SharedPreferences pref = KoreanMemoUtils.getPreferences(this);

        // 현재 모드에 따라서 현재의 적합한 단어목록을 만들어낸다
        VocabSession.getInstance().resetFilters();
        Intent intent = getIntent();
        // Without this map the mode setup is skipped entirely: title stays null, so no list view
        // is bound and the adapter has no view to fill.
        HashMap item = (HashMap) intent.getSerializableExtra("HashObject");
        if (item != null) {
            listKey = (String) item.get("ItemName");
            itemInfo = (String) item.get("ItemInfo");
            boolean needsApplyFilter = false;
            boolean needsLoadFilter = false;

            VocabSession.getInstance().resetFilterMask();

            // Each branch sets title, listType and flags from the "ItemName" key, and most consume
            // itemInfo so the info line is hidden later.
            if (listKey.equals("Mark_Only")) { //Mark전용
                title = getString(R.string.mark_only);
                itemInfo = null;
                markOnly = true;
                launchMode = 1;
                // The mark-only list passes false as the third argument; filtered lists below pass
                // true.
                int filtering = KoreanMemoUtils.getStarMask(this,listKey,false);
                VocabSession.getInstance().setFilterMask(filtering);
                VocabSession.getInstance().loadFilterSettings(this, listKey);
                listType = VocabSession.ListMode.eMarkOnly;
            } else if (listKey.equals("MinusScoreWord")) { //기억력이 가장 적은 단어
                title = getString(R.string.incorrect_word);
                itemInfo = null;
                minusScoreMode = true;
                listType = VocabSession.ListMode.eMinusScoreWord;
            } else if (listKey.equals("WrongRecAnswer")) { //오답 보기
                title = getString(R.string.wrong_rec_word);
                itemInfo = null;
                wrongRecMode = true;
                listType = VocabSession.ListMode.eWrongRec;
            } else if (listKey.equals("numChar")) {
                // The key becomes, for example, "numChar3". It names the per-list preference file
                // and the saved scroll position, and itemInfo "3" picks title entry 2.
                listKey += itemInfo;
                int levelIndex = Integer.valueOf(itemInfo);
                title = getResources().getStringArray(R.array.numchar_array)[levelIndex - 1];
                itemInfo = null;
                needsApplyFilter = true;
                VocabSession.getInstance().setNumber(levelIndex); //numChar인 경우
                listType = VocabSession.ListMode.eNumber;
            } else if (listKey.equals("levelChar")) {
                listKey += itemInfo;
                title = (String) item.get("ShowTitle");
                needsApplyFilter = true;
                // Only the first character of itemInfo is used as the level type.
                VocabSession.getInstance().setLevelType(itemInfo.charAt(0));
                itemInfo = null;
                listType = VocabSession.ListMode.eLevel;
            } else if (listKey.equals("reviewWord")) {
                listKey += itemInfo;
                title = (String) item.get("ShowTitle");
                int day = Integer.valueOf(itemInfo);
                VocabSession.getInstance().setNumber(day);
                // The type key is '0' by default and 'R' when "ItemDateBy" starts with 'W'. It
                // becomes 'P' when both dates are present; that check runs last, so a date range
                // always wins.
                char typeKey = '0';
                if (item.containsKey("ItemDateBy")) {
                    String diffChar = (String) item.get("ItemDateBy");
                    if (diffChar.charAt(0) == 'W')
                        typeKey = 'R';
                }
                if (item.containsKey("ItemDate1") && item.containsKey("ItemDate2")) {
                    // The "date1~date2" string is used both as the title and as the session's
                    // range spec.
                    title = (String) item.get("ItemDate1") + "~" + (String) item.get("ItemDate2");
                    VocabSession.getInstance().setRangeSpec(title);
                    typeKey = 'P';
                }
                VocabSession.getInstance().setLevelType(typeKey);
                itemInfo = null;
                needsApplyFilter = true;
                listType = VocabSession.ListMode.eReviewWord;
            } else if (listKey.equals("user_classify")) {
                // User lists are identified by itemInfo. Their sort and filter settings live in
                // the shared "user_classify" preferences instead of a file named after the list.
                listKey = itemInfo;
                title = itemInfo;
                itemInfo = null;
                userClassifyMode = true;
                showBackArrow = !item.containsKey("NoJumpPage");
                editable = item.containsKey("editable"); // 수정가능토글 키
                if (item.containsKey("filepath"))
                    filePath = (String)item.get("filepath");
                // Only with "LoadWord" is the number reset to 0 and the list selected. Without it
                // the session keeps the current list it already holds.
                needsLoadFilter = item.containsKey("LoadWord");
                needsApplyFilter = true;
                if (needsLoadFilter)
                    VocabSession.getInstance().setNumber(0);
                listType = VocabSession.ListMode.eUserClassify;
            } else if (listKey.equals("userdefined")) {
                int until_day = 0;
                if (itemInfo != null)
                    until_day = Integer.valueOf(itemInfo);
                VocabSession.getInstance().setNumber(until_day);

                // for learn plan title
                if (until_day == 0) { // today
                    Date date = new Date(System.currentTimeMillis());
                    title = new SimpleDateFormat("M/d", Locale.US).format(date);
                }
                else {
                    int daysUnit = 1;
                    int unit = pref.getInt("m_nLearningUnit", 0);
                    if (unit == 1)
                        daysUnit = 7;
                    else if (unit == 2)
                        daysUnit = 30;

                    long basetime = pref.getLong("m_beginningDate",0); //m_beginningDate
                    long fromDate = daysUnit * 86400000L * (until_day - 1) + basetime;
                    Date date = new Date(fromDate);
                    title = new SimpleDateFormat("M/d", Locale.US).format(date);
                    if (daysUnit > 1) {
                        date.setTime(fromDate + (daysUnit - 1) * 86400000L);
                        title += "-" + new SimpleDateFormat("M/d", Locale.US).format(date);
                    }
                }
                title += "," + (String) item.get("ShowTitle");
                listType = VocabSession.ListMode.eLearnPlan;
                learnPlanMode = true;
                itemInfo = null;
            } else {
                // Any other name is shown as the title. listKey becomes null, so this list gets no
                // per-list preferences and no saved scroll position.
                title = listKey;
                listType = VocabSession.ListMode.eAny;
                listKey = null;
            }
            // Filtered lists get launchMode 2, their saved star mask and their saved filter
            // settings before the list is selected.
            if (needsApplyFilter) {
                launchMode = 2;
                int filtering = KoreanMemoUtils.getStarMask(this,userClassifyMode ? "user_classify" : listKey,true);
                VocabSession.getInstance().setFilterMask(filtering);
                VocabSession.getInstance().loadFilterSettings(this, userClassifyMode?"user_classify":listKey);
            }//needsApplyFilter
            if (listType==VocabSession.ListMode.eLearnPlan)
            {
                // Learning-plan lists are restored from preferences instead of being selected by
                // mode.
                VocabSession.getInstance().restoreFromPreferences(this);
                if (VocabSession.getInstance().isCurrentEmpty())
                    showToast(R.string.plan_finish, 0);
            } else if (listType!=VocabSession.ListMode.eUserClassify || needsLoadFilter)
                VocabSession.getInstance().selectByMode(listType);

            // An empty list stays open for the mark-only and filtered modes so the user can change
            // marks. Otherwise the activity finishes, and Android then skips onStart and onResume
            // and calls onDestroy.
            if (VocabSession.getInstance().isCurrentEmpty()) {
                if (minusScoreMode || wrongRecMode)
                    showToast(R.string.unfound_incorrect_data, 0);

                if (markOnly) {
                    showToast(R.string.pre_select_mark, -100);
                } else if (launchMode > 0) {
                    if (VocabSession.getInstance().hasRejected)
                        showToast(R.string.pre_control_mark, -100);
                } else {
                    finish();
                    return;
                }
            }
        }//if item!=null

        if (pref != null) {
            fontSize = pref.getInt("font_size", KoreanMemoUtils.defaultPadding);
            dispMethod = pref.getInt("disp_method",2);
            if (listKey != null)
            {
                // A negative stored position is clamped to 0 before onStart scrolls to it.
                scrollPosition = pref.getInt(listKey, 0);
                if (scrollPosition<0)
                    scrollPosition = 0;
            }
            VocabSession.getInstance().showUsi = pref.getBoolean("user_priority",true);
        }

        // for menu
        ImageView menuIcon = (ImageView) findViewById(R.id.ivMenu); //메뉴버턴을 눌렀을때
        if (menuIcon!=null)
            menuIcon.setOnClickListener((view)->showPopupMenu(view));

        ImageView bakeIcon = (ImageView) findViewById(R.id.ivBack2Main);
        bakeIcon.setOnClickListener((view)-> finishActivity(view));

        // Only mark-only and filtered lists show the star button.
        if (launchMode>0) {
            Button markBut = (Button) findViewById(R.id.btnStar);
            if (markBut != null) {
                markBut.setVisibility(View.VISIBLE);
                markBut.setOnClickListener((view)->showMarkMenu(view));
            }
        }

        boolean useWebSpeak = pref!=null && pref.getBoolean("UseWebSpeak", true);
        boolean bNetworkConnected = KoreanMemoUtils.isNetworkConnected(this);

        Button speechBut = (Button) findViewById(R.id.btnPlaySpeech);
        if (speechBut!=null)
        {
            boolean speechEnable = VocabSession.getInstance().enabled || (bNetworkConnected && useWebSpeak);

            if (speechEnable) {
                speechBut.setVisibility(View.VISIBLE);
                speechBut.setOnClickListener((view)->openSpeech(view));
            } else
                speechBut.setVisibility(View.GONE);
        }

        // Built once. It is shown from the display button, and its choice goes to setDispMethod.
        final ChoiceDialog dispDialog = new ChoiceDialog(this, 0);
        dispDialog.addItem(0,R.string.dispShowEn);
        dispDialog.addItem(1,R.string.dispShowCh);
        dispDialog.addItem(2,R.string.dispShowBoth);
        dispDialog.setOnItemClickListener((dialog,i)->setDispMethod(dialog,i));

        Button dispBut = (Button) findViewById(R.id.btnDispMethod);
        if (dispBut!=null)
            dispBut.setOnClickListener(dispDialog::show);


        Button testBut = (Button) findViewById(R.id.btnTest);
        if (testBut!=null)
        {
            testBut.setVisibility(View.VISIBLE);
            testBut.setOnClickListener((view)->showTestMenu(view));
        }

        ImageView closeIcon = (ImageView) findViewById(R.id.toolbar_hide);
        if (closeIcon!=null)
            closeIcon.setOnClickListener((view)->hideSearchBar(view));

        // searchText 설정
        View searchLayout = findViewById(R.id.SearchFrame);
        searchEdit = (EditText) findViewById(R.id.search_keyword5);
        // The search bar's visibility persists across screens through "searchtoolbar". When it is
        // shown, the text already in the box becomes the active filter.
        if (pref!=null && pref.getBoolean("searchtoolbar",false))
        {
            if (searchLayout!=null)
                searchLayout.setVisibility(View.VISIBLE);
            searchText = searchEdit.getText().toString();
        }
        else
        {
            if (searchLayout!=null)
                searchLayout.setVisibility(View.GONE);
            searchText = null;
        }

        //단어가 입력되면 검색수행한다
        searchEdit.setOnKeyListener((view,keyCode,event)->onSearchKey(view,keyCode,event));
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count)
            {
                // Filters only while the search frame is visible, so text changes while it is
                // hidden do not touch the list.
                if (findViewById(R.id.SearchFrame).getVisibility()==View.VISIBLE)
                {
                    searchText = searchEdit.getText().toString();
                    // 지우기 버튼 visibility control
                    Button btnEcho = (Button) findViewById(R.id.btnErase5);
                    // The erase button is hidden while the box is empty.
                    btnEcho.setVisibility(searchText.length()==0 ? View.GONE : View.VISIBLE);

                    if (wordAdapter != null)
                        wordAdapter.setItems(filterWords(true));
                }
            }
        });
        Button eraseBtn = (Button)findViewById(R.id.btnErase5);
        eraseBtn.setOnClickListener((view)->clearSearch(view));

        // set title and iteminfo
        TextView tv = (TextView) findViewById(R.id.ItemInfo);
        if (tv!=null)
        {
            if (itemInfo != null)
                tv.setText(itemInfo);
            else
                tv.setVisibility(View.GONE);
        }
        if (title != null) {
            TextView titleLabel = (TextView)findViewById(R.id.ItemName);
            // The two-way arrow marks titles that open the previous/next choice in onBackClick.
            if (showBackArrow)
                titleLabel.setCompoundDrawablesWithIntrinsicBounds( R.drawable.biarrow, 0, 0, 0);
            titleLabel.setOnClickListener((view)->onBackClick(view));
            titleLabel.setText(title);
            // The list view is bound only when there is a title, so onStart attaches the adapter
            // only in that case.
            listView = (ListView) findViewById(R.id.list);

            if (listView!=null && pref!=null) {
                // Fast Scroll
                listView.setFastScrollEnabled(pref.getBoolean("fastscroll", false));
                // Sorts the session list before onStart hands it to the adapter.
                applySortOrder();

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,int scrollState) {
                        // Any scroll movement hides the soft keyboard.
                        if(scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE)
                        {
                            //listview를 스크롤하면 키보드 감춤
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view,int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });

            }
        }

        // --------------------------------------------------------
        // Banner ad
        // --------------------------------------------------------

        try {

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);

            // Premium users get no banner, and their container is hidden. For everyone else a
            // banner view is created, added to the container and sent a request.
            if (KoreanMemoUtils.isPremium(this))
                linearLayout.setVisibility(View.GONE);
            else {
                // Create an ad.
                adView = new AdView(this);
            }

            if (adView != null && linearLayout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                linearLayout.addView(adView);
                AdRequest.Builder adRequest = new AdRequest.Builder();
                adView.loadAd(adRequest.build());
            }
        }
        catch(Exception e)
        {
            // Ad setup failures are only logged, so the word list works without the banner.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        // The banner is destroyed and the adapter released so neither keeps references after the
        // activity ends.
        if (adView!=null)
        {
            adView.destroy();
            adView = null;
        }
        if (wordAdapter !=null)
        {
            wordAdapter.release();
            wordAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back finishes at once, without the previous/next choice that tapping the title
            // offers.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {


        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:

                View menu = findViewById(R.id.ivMenu);
                if (menu!=null)
                {
                    // callOnClick exists from API 15; older levels use performClick. Both run the
                    // menu icon's listener, which opens the popup menu.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        menu.callOnClick();
                    else
                        menu.performClick();
                }
                return true;
        }

        return super.onKeyUp(keycode, e);
    }

    @Override
    public void onPause() {
        // Saves the scroll position only for lists with a key; onCreate reads it back under the
        // same key from the default preferences.
        if (listKey != null) {
            SharedPreferences.Editor editor = KoreanMemoUtils.getPreferences(this).edit();
            editor.putInt(listKey, listView.getFirstVisiblePosition());
            editor.apply();
        }
        // Editable user lists report WordBook's write count to myfolder_activity, so the folder
        // screen can show it.
        if (editable)
            myfolder_activity.setCurrentItemValue(WordBook.getInstance().getWriteCount());

        if (adView!=null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView!=null)
            adView.resume();

        // Points the shared word book back at this activity each time it becomes visible.
        WordBook.getInstance().setContext(this);

        // Wrong-answer lists drop entries hidden while the screen was away.
        if (wrongRecMode) {
            wordAdapter.removeHidden(false);
        }

        loadSettings();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Created only the first time: later onStart calls reuse the adapter, and onResume
        // refreshes its settings.
        if (wordAdapter ==null) {
            wordAdapter = new WordListAdapter(this,
                    VocabSession.getInstance().getCurrentList(),
                    fontSize);
            wordAdapter.setDisplayMode(dispMethod,false); // set disp method
            wordAdapter.setShowUsage(VocabSession.getInstance().isShowUsi(),false);

            SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
            wordAdapter.setSoundOptions(pref.getBoolean("UseWebSpeak", true), pref.getBoolean("web_chinese_snd", true), KoreanMemoUtils.isNetworkConnected(this));
            wordAdapter.setShowScore(pref.getBoolean("m_bDispNumber", true), false);     // show/hide score
            wordAdapter.setShowDate(pref.getBoolean("m_bDispLastday", true), false);		// m_bDispLastday
            wordAdapter.setShowStars(pref.getBoolean("m_bDispStar", true), false);	// m_bDispMark

            if (listView != null) {
                listView.setAdapter(wordAdapter);
                // Restores the position saved by onPause the last time this list was shown.
                KoreanMemoUtils.scrollToPosition(listView,scrollPosition);
            }

            wordAdapter.setUpdateListener(()->refreshLearningInfo());

            new Handler().postDelayed(()->showTitleInfo(),500);

            // Popup editing and removal are enabled only for user-classify lists opened as
            // editable.
            boolean updateable = listType==VocabSession.ListMode.eUserClassify && editable;
            wordAdapter.setPopupTouchListener(true, updateable, (key,item,update)->updateWordList(key,item,update));
            if (updateable)
                wordAdapter.setPopupItemListener(true, (item)->removeWord(item));
        }
    }

    @Override
    public void onStop() {
        // Marks and settings are written out every time the screen stops, not only when it
        // finishes.
        WordBook.getInstance().saveMarks(userClassifyMode);

        WordBook.getInstance().saveSettings();

        super.onStop();
    }

    /**
     * Clearing the box also fires the text watcher. Afterwards searchText is nulled, the full list
     * is shown with a count toast, and the keyboard is raised for a new search.
     */
    private void clearSearch(View view)
    {
        searchEdit.setText("");
        //EditText에 입력한 단어들을 지운다
        searchText = null;
        if (wordAdapter!=null)
            wordAdapter.setItems(filterWords(true));
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
    }

    private void pickScore(Button dateBtn,  View view) {
        // The score picker allows −20 to 60, starts at 0, and writes the value to the score
        // button.
        KoreanMemoUtils.showRangePicker(this, -20, 60, 0, "score", (value)->setButtonText(dateBtn,value));
    }

    /**
     * OK handler of save-as. An empty name writes nothing. If CloudSync gives a file for the name,
     * the list is written there; otherwise it is saved as a new user word list.
     */
    private void saveWordList(AutoCompleteTextView edit,CloudSync sync, DialogInterface dialog, int item)
    {
        String key = edit.getText().toString().trim();
        if (key.length() == 0)
            return;

        File fileOut = sync.extensionOf(key);

        if (fileOut!=null)
        {
            if (!WordBook.getInstance().writeEntries(VocabSession.getInstance().getCurrentList(), fileOut))
                KoreanMemoUtils.showToastResource(this,R.string.copy_failure); //fail to copy file
        }
        else
        {
            // Every entry gets "Pk" "1". removeWord checks this value when a word is later removed
            // from such a list.
            for (Map<String,String> item1 : VocabSession.getInstance().getCurrentList())
                item1.put("Pk","1"); //mark the custom word

            WordBook.getInstance().saveDictionary(VocabSession.getInstance().getCurrentList(), key,false, null);
            String targetDir = KoreanMemoUtils.getUserClassifyDirectory(true);
            // The saved list is handed to CloudSync under the user-classify directory only when
            // that directory is available.
            if (targetDir!=null)
                sync.prepareFile(key, new File(targetDir,key));
        }
    }
}
