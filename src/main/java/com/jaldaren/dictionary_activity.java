/*
 * Shows the word book as a searchable list, filtering it on every change to the search box and
 * saving view settings to shared preferences. A text shared to the app with ACTION_SEND starts the
 * activity with that text as the search key. When a search has no local match and the device is
 * online, updateEmptyState waits two seconds and then runs googleSearchTask. That task asks
 * Translator for a result and hands it to showGoogleResult, which shows it in place of the hidden
 * list. onCreate builds the adapter, which every other handler uses; onResume reapplies display
 * and colour settings, and onPause and onStop save the scroll position and word marks.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.Translator;
import com.belnovio.WordListAdapter;
import com.dorrorio.to_web_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main dictionary listing activity: searchable word list with an online
 * lookup when the local dictionary has no match.
 */
public class dictionary_activity extends Activity
{
    /**
     * Created in onCreate and set to null in onDestroy; the text watcher and other handlers check
     * for null before using it.
     */
    private WordListAdapter wordAdapter = null;
    private ListView resultList = null;
    private AdView adView = null;
    /**
     * Read from the int preference font_size and passed to the adapter as its text size.
     */
    private float fontSize = 3;
    /**
     * Index of the ChoiceDialog item chosen: 0, 1 or 2, with 2 as the default wherever disp_method
     * is read.
     */
    private int displayMethod = 2;
    /**
     * Row that was first on screen when the activity last paused; onCreate reads it and clamps
     * negative values to 0.
     */
    private int previousPos = 0;
    /**
     * Index in the latest filtered list of an entry whose Kr text equals the keyword ignoring
     * case, or -1 if there is none.
     */
    private int matchIndex = -1;
    /**
     * Mirrors the fastscrolld preference; the scroll listener shows the fast-scroll thumb only
     * while this is true.
     */
    private boolean fastScrollEnabled = true;
    private boolean networkConnected = false;
    /**
     * Language index from KoreanMemoUtils, passed to Translator for the online lookup.
     */
    private int speechMode = 0;
    EditText searchInput = null;
    private ActionMenu popupMenu = null;

    /* ====================================================================
     *  Data operations
     * ==================================================================== */

    private void saveRowColor(int row, int color) {
        // The colour is stored under rowcolor plus the row index, e.g. rowcolor2 for row 2, the
        // same key onResume and onColorChosen read.
        SharedPreferences.Editor ed = KoreanMemoUtils.getEditor(this);
        ed.putInt("rowcolor" + row, color);
        ed.apply();
        wordAdapter.setRowColor(row, color, true);
    }

    /**
     * Called by the adapter after an entry changed; saves it and refreshes the list.
     */
    private void refreshData(int action, Map thisMap, Map newValues) {
        // Only bit value 2 of the action triggers a save: action 3 gives 3 & 2 = 2 and saves the
        // entry, while action 1 gives 0 and does nothing.
        if ((action & 2) != 0) {
            WordBook.getInstance().saveUserWord(thisMap);
            if (wordAdapter != null) wordAdapter.notifyDataSetChanged();
        }
    }

    /* ====================================================================
     *  Event handlers
     * ==================================================================== */

    private void onPriorityChosen(DialogInterface dialog, int which) {
        // Choice 1 turns the usage display on and any other choice turns it off; the session flag
        // and the user_priority preference are kept in step.
        VocabSession.getInstance().showUsi = (which == 1);
        SharedPreferences.Editor ed = KoreanMemoUtils.getPreferences(this).edit();
        ed.putBoolean("user_priority", which == 1);
        ed.apply();
        if (wordAdapter != null) {
            wordAdapter.setShowUsage(which == 1, false);
            String tmpstr = null;
            if (searchInput != null) tmpstr = searchInput.getText().toString();
            // With an empty search box the list only redraws; otherwise the search runs again so
            // the filtered rows follow the new setting, which also shows a match-count toast.
            if (tmpstr == null || tmpstr.length() == 0)
                wordAdapter.notifyDataSetChanged();
            else
                wordAdapter.setItems(searchWords(tmpstr));
        }
        dialog.dismiss();
    }

    private void onPopupItemClicked(ActionMenu menu, int menuId) {
        // Menu ids come from the addItem calls in showPopupMenu and are handled in
        // handleMenuAction.
        handleMenuAction(menuId);
    }

    private void setDisplayMethod(ChoiceDialog choiceMethod, int item) {
        // The choice is saved to disp_method, the same key onCreate and onResume read back.
        displayMethod = item;
        SharedPreferences.Editor ed = KoreanMemoUtils.getEditor(this);
        ed.putInt("disp_method", displayMethod);
        ed.apply();
        wordAdapter.setDisplayMode(displayMethod, true);
    }

    /**
     * Returns false for an id it does not handle and true after handling ids 1 to 6.
     */
    private boolean handleMenuAction(int menuId) {
        switch (menuId) {
            case 1: // Settings
                startActivity(new Intent(dictionary_activity.this, SettingActivity.class));
                break;
            case 2: { // Fast scroll
                SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
                if (pref != null) {
                    // Inverts the stored value, with true as the default, so each tap flips it;
                    // the field changes only when preferences are available, and the new value
                    // takes effect at the next scroll.
                    fastScrollEnabled = !pref.getBoolean("fastscrolld", true);
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("fastscrolld", fastScrollEnabled);
                    ed.apply();
                }
                break;
            }
            case 3: // Translation
                // The network state here is the one read in onCreate or in the last onResume, not
                // one checked at the tap.
                if (networkConnected) {
                    startActivity(new Intent(dictionary_activity.this, translate_activity.class));
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            this.getString(R.string.NetUnconnect),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                break;
            case 4: { // Background color
                AlertDialog.Builder bgDialog = new AlertDialog.Builder(dictionary_activity.this);
                bgDialog.setTitle(R.string.setbackgroudcolor);
                bgDialog.setIcon(R.drawable.rowcolor);
                // The chosen index goes to onColorChosen, which treats the index one past the four
                // colours as a reset.
                bgDialog.setItems(R.array.bgcolor_ary, (d, w) -> onColorChosen(d, w));
                bgDialog.show();
                break;
            }
            case 5: // Edit dictionary
                // Request code 9288 is the one onActivityResult matches to reload the list after
                // editing.
                startActivityForResult(new Intent(dictionary_activity.this, editDictionary.class), 9288);
                break;
            case 6: { // Priority
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.priority_user_classify);
                // Marks item 1 as checked when the usage display is on and item 0 otherwise, which
                // is the mapping onPriorityChosen uses.
                dialogBuilder.setSingleChoiceItems(R.array.priority_classify_array,
                        VocabSession.getInstance().showUsi ? 1 : 0,
                        (d, w) -> onPriorityChosen(d, w));
                dialogBuilder.show();
                break;
            }
            default: return false;
        }
        return true;
    }

    /* ====================================================================
     *  Popup menu
     * ==================================================================== */

    private boolean showPopupMenu(View v) {
        // Does not build a second menu while one is already on screen.
        if (popupMenu != null && popupMenu.isShowing()) return true;
        popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        // The ids given to addItem are the menu ids that handleMenuAction switches on.
        popupMenu.setOnItemClickListener((m, id) -> onPopupItemClicked(m, id));
        popupMenu.addItem(0, 3, 0, this.getString(R.string.translateKC));
        popupMenu.addItem(0, 5, 0, this.getString(R.string.edit_dictionary));
        popupMenu.addItem(0, 1, 0, this.getString(R.string.setting));
        popupMenu.addItem(0, 6, 0, this.getString(R.string.priority_user_classify));
        popupMenu.addItem(0, 2, 0, this.getString(R.string.speedscroll));
        popupMenu.addItem(0, 4, 0, this.getString(R.string.setbackgroudcolor));
        popupMenu.show(v);
        popupMenu.setStyle(4);
        return true;
    }

    /* ====================================================================
     *  Search
     * ==================================================================== */

    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is consumed; other keys return false so the EditText still
        // handles them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            // Reports the count of the adapter's current items, i.e. the result of the last
            // filter, without searching again.
            String tmpstr = this.getString(R.string.match_head)
                    + String.valueOf(wordAdapter.getCount())
                    + this.getString(R.string.match_tail);
            Toast toast = Toast.makeText(getApplicationContext(), tmpstr, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return true;
        }
        return false;
    }

    private List<Map<String, String>> searchWords(String keyword) {
        List<Map<String, String>> wbook = WordBook.getInstance().getEntries();
        // A null keyword returns the whole word book, leaves matchIndex unchanged and shows no
        // toast.
        if (keyword == null) return wbook;
        List<Map<String, String>> tmp_wbook = new ArrayList<>();
        int keyword_len = keyword.length();
        // Reset here so a stale match from an earlier search is never scrolled to.
        matchIndex = -1;
        VocabSession session = VocabSession.getInstance();
        for (Map<String, String> map_elem : wbook) {
            try {
                boolean found = false;
                String tmpstr = map_elem.get("Kr");
                if (tmpstr != null) {
                    // When lengths are equal only a case-insensitive exact match counts, and its
                    // position is recorded. E.g. keyword ab matches Kr AB exactly, and if three
                    // rows were already kept then matchIndex becomes 3. A longer Kr text matches
                    // only if it contains the keyword with the same case.
                    if (keyword_len == tmpstr.length()) {
                        found = tmpstr.equalsIgnoreCase(keyword);
                        // A later exact match overwrites an earlier one, so the last exact match
                        // wins.
                        if (found) matchIndex = tmp_wbook.size();
                    } else if (keyword_len <= tmpstr.length())
                        found = tmpstr.contains(keyword);
                }
                // Entries whose Kr text did not match are tried again against the session's
                // display text for the entry.
                if (!found) {
                    tmpstr = session.getDisplayText(map_elem);
                    if (tmpstr != null && keyword_len <= tmpstr.length())
                        found = tmpstr.contains(keyword);
                }
                if (found) tmp_wbook.add(map_elem);
            } catch (Exception ignored) {}
        }
        // The toast text is the match_head string, the number of kept entries, then the match_tail
        // string.
        String tmpstr = this.getString(R.string.match_head)
                + String.valueOf(tmp_wbook.size())
                + this.getString(R.string.match_tail);
        Toast toast = Toast.makeText(getApplicationContext(), tmpstr, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        return tmp_wbook;
    }

    /* ====================================================================
     *  Color selection
     * ==================================================================== */

    private void onColorChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        SharedPreferences def_pref = KoreanMemoUtils.getPreferences(this);
        // Default colours of the four row slots; the same values are the fallbacks onResume uses
        // for rowcolor0 to rowcolor3.
        int[] bakcolor = {0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3};
        // The item one past the four colours, index 4, resets: the stored colours are removed and
        // the defaults reapplied, with the trailing flag true only on the last call.
        if (which == bakcolor.length) {
            SharedPreferences.Editor ed = def_pref.edit();
            ed.remove("rowcolor0"); ed.remove("rowcolor1");
            ed.remove("rowcolor2"); ed.remove("rowcolor3");
            ed.apply();
            wordAdapter.setRowColor(0, bakcolor[0], false);
            wordAdapter.setRowColor(1, bakcolor[1], false);
            wordAdapter.setRowColor(2, bakcolor[2], false);
            wordAdapter.setRowColor(3, bakcolor[3], true);
        } else {
            // Any other index opens the colour picker at the slot's stored colour, e.g. which 1
            // reads rowcolor1 with default 0xFF1C3C1C, and the picked colour is saved by
            // saveRowColor.
            int currColor = def_pref.getInt("rowcolor" + which, bakcolor[which]);
            KoreanMemoUtils.showColorPicker(this, currColor, color -> saveRowColor(which, color));
        }
    }

    /* ====================================================================
     *  Button handlers
     * ==================================================================== */

    private void onBackClicked(View btn) { this.finish(); }

    private Spanned fromHtmlText(String resultText) {
        // API level 24 and up use the flags overload; older levels use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(resultText, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(resultText);
    }

    private void openWebSearch(View btn) {
        String keyword = searchInput.getText().toString();
        // An empty keyword does nothing; otherwise it is passed to the web activity under the
        // extra searchkey.
        if (keyword.length() != 0) {
            Intent intent = new Intent(dictionary_activity.this, to_web_activity.class);
            Bundle bd = new Bundle();
            bd.putString("searchkey", keyword);
            intent.putExtras(bd);
            startActivity(intent);
        }
    }

    private void clearSearch(View btn) {
        // Clearing the text also fires the text watcher's empty branch, which hides the erase and
        // web buttons and restores the full list.
        searchInput.setText("");
        if (wordAdapter != null) {
            wordAdapter.setItems(WordBook.getInstance().getEntries());
            findViewById(R.id.list5).setVisibility(View.VISIBLE);
            findViewById(R.id.show_content).setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reopens the keyboard so a new word can be typed at once.
        imm.showSoftInput(searchInput, 0);
    }

    /* ====================================================================
     *  Lifecycle
     * ==================================================================== */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful return from the edit screen; other results go to the
        // superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 9288) {
            if (wordAdapter != null) {
                try {
                    findViewById(R.id.list5).setVisibility(View.VISIBLE);
                    findViewById(R.id.show_content).setVisibility(View.GONE);
                    String tmpstr = null;
                    if (searchInput != null) tmpstr = searchInput.getText().toString();
                    // With text in the search box the edited entries are filtered again; if that
                    // throws, control falls through to loading the full list.
                    if (tmpstr != null && tmpstr.length() != 0) {
                        wordAdapter.setItems(searchWords(tmpstr));
                        return;
                    }
                } catch (Exception ignored) {}
                wordAdapter.setItems(WordBook.getInstance().getEntries());
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Applies the app's locale again after the system configuration changes.
        KoreanMemoUtils.applyLocale(this, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.activity_dict_list);
        boolean isPremium = KoreanMemoUtils.isPremium(this);
        // Only non-premium users get the fullscreen flag.
        if (!isPremium)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The word book is initialised before any entries are read for the adapter or a shared
        // search.
        WordBook.getInstance().init(dictionary_activity.this, null);
        Intent intent = this.getIntent();
        String action = intent.getAction();
        boolean haveSearchKey = false;
        String searchKey = null;
        // A share must carry plain text in EXTRA_TEXT; a share of any other type, or without text,
        // finishes the activity at once.
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            if (type == null || !"text/plain".equals(type)) { finish(); return; }
            searchKey = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (searchKey == null) { finish(); return; }
            haveSearchKey = true;
        }
        SharedPreferences setup_pref = KoreanMemoUtils.getPreferences(this);
        if (setup_pref != null) {
            fontSize = setup_pref.getInt("font_size", KoreanMemoUtils.defaultPadding);
            displayMethod = setup_pref.getInt("disp_method", 2);
            fastScrollEnabled = setup_pref.getBoolean("fastscrolld", true);
            previousPos = setup_pref.getInt("m_previousPos", 0);
            // Negative saved positions are clamped to 0 before scrolling.
            if (previousPos < 0) previousPos = 0;
            VocabSession.getInstance().showUsi = setup_pref.getBoolean("user_priority", true);
        }
        networkConnected = KoreanMemoUtils.isNetworkConnected(this);
        speechMode = KoreanMemoUtils.getLanguageIndex(this);

        // Menu button
        ImageView btnMenu = (ImageView) findViewById(R.id.ivMenu);
        if (btnMenu != null)
            btnMenu.setOnClickListener(v -> showPopupMenu(v));

        // Search input
        searchInput = (EditText) findViewById(R.id.search_keyword);
        // The text watcher is attached only below, so this setText does not filter the list. The
        // shared text is filtered further down instead, before the adapter exists.
        if (haveSearchKey) searchInput.setText(searchKey);
        // Focus is cleared so the keyboard stays hidden, in line with the soft input mode set
        // above.
        searchInput.clearFocus();

        searchInput.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        // Each edit of the search box filters the list again, so this runs on every keystroke.
        searchInput.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String tmpstr = searchInput.getText().toString();
                if (tmpstr.length() != 0) {
                    // While the adapter is still null, as it is during onCreate, a change to the
                    // text does not filter.
                    if (wordAdapter != null) {
                        wordAdapter.setItems(searchWords(tmpstr));
                        // Scrolls to an exact match when the search found one.
                        if (matchIndex != -1)
                            KoreanMemoUtils.scrollToPosition(resultList, matchIndex);
                        // With no rows left this hides the list and may schedule the online
                        // lookup; with rows it shows the list and cancels the lookup.
                        updateEmptyState(tmpstr);
                        ((Button) findViewById(R.id.btnErase)).setVisibility(View.VISIBLE);
                        if (networkConnected)
                            ((Button) findViewById(R.id.btnWebCloud)).setVisibility(View.VISIBLE);
                    }
                } else {
                    ((Button) findViewById(R.id.btnErase)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.btnWebCloud)).setVisibility(View.GONE);
                    // An empty box shows the full word book again and hides the online result.
                    if (wordAdapter != null) {
                        wordAdapter.setItems(WordBook.getInstance().getEntries());
                        findViewById(R.id.list5).setVisibility(View.VISIBLE);
                        findViewById(R.id.show_content).setVisibility(View.GONE);
                    }
                }
            }
        });

        Button btnEraser = (Button) findViewById(R.id.btnErase);
        // A shared search key leaves text in the box, so the erase button is shown from the start.
        if (haveSearchKey) btnEraser.setVisibility(View.VISIBLE);
        btnEraser.setOnClickListener(v -> clearSearch(v));

        Button webBtn = (Button) findViewById(R.id.btnWebCloud);
        if (webBtn != null) {
            // When online, the web button shows only if the box has text; when offline its
            // visibility is left as the layout sets it.
            if (networkConnected)
                webBtn.setVisibility(
                    searchInput.getText().toString().length() != 0
                        ? View.VISIBLE : View.GONE);
            webBtn.setOnClickListener(v -> openWebSearch(v));
        }
        ImageView btnGoBack = (ImageView) findViewById(R.id.ivBack2Main);
        btnGoBack.setOnClickListener(v -> onBackClicked(v));

        // Items 0 to 2 line up with the displayMethod values the adapter is given.
        ChoiceDialog choiceMethod = new ChoiceDialog(this, 0);
        choiceMethod.addItem(0, R.string.dispShowEn);
        choiceMethod.addItem(1, R.string.dispShowCh);
        choiceMethod.addItem(2, R.string.dispShowBoth);
        choiceMethod.setOnItemClickListener((dialog, which) -> setDisplayMethod(dialog, which));
        Button btnSelMethod = (Button) findViewById(R.id.btnDispMethod);
        if (btnSelMethod != null)
            btnSelMethod.setOnClickListener(choiceMethod::show);

        // A shared key fills the adapter with its search results, which also shows a match-count
        // toast; otherwise the full word book is used.
        if (haveSearchKey) {
            List<Map<String, String>> tmp_wbook = searchWords(searchKey);
            wordAdapter = new WordListAdapter(this, tmp_wbook, fontSize);
        } else
            wordAdapter = new WordListAdapter(this, WordBook.getInstance().getEntries(), fontSize);

        // The false passed here and in the calls below is the same trailing flag that onResume
        // passes as true only in its last call.
        wordAdapter.setDisplayMode(displayMethod, false);
        wordAdapter.setShowUsage(VocabSession.getInstance().isShowUsi(), false);
        if (setup_pref != null) {
            wordAdapter.setShowScore(setup_pref.getBoolean("m_bDispNumber", true), false);
            wordAdapter.setShowDate(setup_pref.getBoolean("m_bDispLastday", true), false);
            wordAdapter.setShowStars(setup_pref.getBoolean("m_bDispStar", true), false);
        }

        // Edits made through the row popup come back to refreshData, which saves them and redraws
        // the list.
        wordAdapter.setPopupTouchListener(true, false,
            (flags, map, extra) -> refreshData(flags, map, extra));

        resultList = (ListView) findViewById(R.id.list5);
        resultList.setAdapter(wordAdapter);
        // Restores the position saved in onPause.
        KoreanMemoUtils.scrollToPosition(resultList, previousPos);

        /* Scroll listener: shows the fast-scroll thumb while scrolling, hides it shortly after */
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Runs the delayed hide on the main thread; it is separate from the handler used for
            // the online lookup.
            private android.os.Handler handler = new android.os.Handler();
            private Runnable hideRunnable = () -> disableFastScroll();

            private void disableFastScroll() {
                if (resultList != null) {
                    resultList.setFastScrollEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scrolling hides the keyboard; with fast scroll on, the thumb is shown and
                // any pending hide is cancelled.
                if (scrollState != SCROLL_STATE_IDLE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    if (fastScrollEnabled) {
                        view.setFastScrollEnabled(true);
                        handler.removeCallbacks(hideRunnable);
                    }
                } else if (fastScrollEnabled) {
                    // When scrolling stops the thumb is hidden after 400 ms; scrolling again
                    // inside that time cancels the hide, so the thumb stays up across short
                    // pauses.
                    handler.postDelayed(hideRunnable, 400);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {}
        });

        /* ADMOB */
        try {
            LinearLayout layLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // Premium users get the ad area hidden and no AdView, so the block below is skipped
            // for them.
            if (isPremium)
                layLayout.setVisibility(View.GONE);
            else
                adView = new AdView(this);
            if (adView != null && layLayout != null) {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                layLayout.addView(adView);
                AdRequest adreq = new AdRequest.Builder().build();
                adView.loadAd(adreq);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // The ad view and adapter are released before the superclass call and cleared to null.
        if (adView != null) { adView.destroy(); adView = null; }
        if (wordAdapter != null) { wordAdapter.release(); wordAdapter = null; }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key acts like a tap on the menu icon; callOnClick is used from API
        // level 15 and performClick on older levels. The key is consumed even if the icon is
        // missing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = findViewById(R.id.ivMenu);
            if (view != null) {
                if (Build.VERSION.SDK_INT >= 15) view.callOnClick();
                else view.performClick();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        SharedPreferences.Editor ed = KoreanMemoUtils.getEditor(this);
        // This position is read back in onCreate and restored once the list has its adapter.
        ed.putInt("m_previousPos", resultList.getFirstVisiblePosition());
        ed.apply();
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        // Gives the word book this activity as its current context each time it comes to the
        // front.
        WordBook.getInstance().setContext(this);
        SharedPreferences def_pref = KoreanMemoUtils.getPreferences(this);
        // Settings are read again on every resume, so changes made in the settings screen apply
        // when the user returns.
        fontSize = def_pref.getInt("font_size", KoreanMemoUtils.defaultPadding);
        displayMethod = def_pref.getInt("disp_method", 2);
        wordAdapter.setDisplayMode(displayMethod, false);
        networkConnected = KoreanMemoUtils.isNetworkConnected(this);
        wordAdapter.setSoundOptions(
                def_pref.getBoolean("UseWebSpeak", true),
                def_pref.getBoolean("web_chinese_snd", true),
                networkConnected);
        wordAdapter.setShowScore(def_pref.getBoolean("m_bDispNumber", true), false);
        wordAdapter.setShowDate(def_pref.getBoolean("m_bDispLastday", true), false);
        wordAdapter.setShowStars(def_pref.getBoolean("m_bDispStar", true), false);
        // Row colours fall back to the same four defaults that onColorChosen uses for a reset.
        wordAdapter.setRowColor(0, def_pref.getInt("rowcolor0", 0xFF000000), false);
        wordAdapter.setRowColor(1, def_pref.getInt("rowcolor1", 0xFF1C3C1C), false);
        wordAdapter.setRowColor(2, def_pref.getInt("rowcolor2", 0xFFFFFFFF), false);
        wordAdapter.setRowColor(3, def_pref.getInt("rowcolor3", 0xE0F7F7E3), false);
        // Only this last adapter call passes true for the trailing flag.
        wordAdapter.setTextSize(fontSize, true);
        KoreanMemoUtils.applyTypeface(this, false, new TextView[]{searchInput});
    }

    @Override
    public void onStop() {
        // Word marks are saved first, then the word book is flushed if it has unsaved changes.
        WordBook.getInstance().saveMarks(false);
        WordBook.getInstance().flushIfDirty();
        super.onStop();
    }

    /* ====================================================================
     *  Online lookup when the local dictionary has no match
     * ==================================================================== */

    private String lastQuery;
    /**
     * Runs googleSearchTask on the main thread after a delay.
     */
    private android.os.Handler handler = new android.os.Handler();

    /**
     * Decides between showing the list and showing the online result area, based on whether the
     * adapter has rows.
     */
    void updateEmptyState(String tmpstr) {
        if (wordAdapter.getCount() <= 0 && tmpstr != null) {
            findViewById(R.id.list5).setVisibility(View.GONE);
            // The same trimmed query as last time shows the result already fetched again, without
            // a new lookup.
            if (lastQuery != null && lastQuery.equals(tmpstr.trim())) {
                findViewById(R.id.show_content).setVisibility(View.VISIBLE);
            } else {
                TextView show_content = (TextView) findViewById(R.id.show_content);
                if (show_content != null) { show_content.setText(""); show_content.setVisibility(View.GONE); }
                // The trimmed query is stored so that showGoogleResult and googleSearchTask can
                // tell whether a result is still current.
                lastQuery = tmpstr.trim();
                if (KoreanMemoUtils.isNetworkConnected(dictionary_activity.this)) {
                    // The lookup is rescheduled on each new query, so typing k, ko, kor quickly
                    // starts only one lookup, two seconds after the last keystroke.
                    handler.removeCallbacks(googleSearchTask);
                    handler.postDelayed(googleSearchTask, 2000);
                }
            }
        } else {
            // Any row in the list cancels a pending lookup and clears the stored query, so a late
            // result is dropped.
            findViewById(R.id.list5).setVisibility(View.VISIBLE);
            findViewById(R.id.show_content).setVisibility(View.GONE);
            handler.removeCallbacks(googleSearchTask);
            lastQuery = null;
        }
    }

    private void showGoogleResult(String keyword, String resultText) {
        // Results for a query other than the current one, compared ignoring case, are ignored.
        if (lastQuery != null && lastQuery.equalsIgnoreCase(keyword))
        {
            try {
                View lv = findViewById(R.id.list5);
                // Shows a result only while the list is hidden, i.e. while the search still has no
                // local match.
                if (lv == null || lv.getVisibility() != View.GONE) return;
                TextView show_content = (TextView) findViewById(R.id.show_content);
                if (show_content == null) return;
                // The first result replaces the hidden area's text; each later one is added after
                // a blank line with a grey Google label.
                if (show_content.getVisibility() == View.GONE) {
                    show_content.setText(""); show_content.setVisibility(View.VISIBLE);
                } else show_content.append("\n\n");
                show_content.append(fromHtmlText(
                        "<font color=\"#797979\"><small>[Google]</small></font><br>"));
                show_content.append(resultText);
                // Text selection is enabled on API level 11 and up so the result can be copied.
                if (Build.VERSION.SDK_INT >= 11) show_content.setTextIsSelectable(true);
            } catch (Exception ignored) {}
        }
    }

    Runnable googleSearchTask = new Runnable()
    {
        @Override
        public void run() {
            try {
                // The stored query and the empty list are checked again when the task runs, since
                // the list may have changed during the delay.
                if (lastQuery != null && wordAdapter.getCount() <= 0) {
                    TextView show_content = (TextView) findViewById(R.id.show_content);
                    if (show_content == null) return;
                    show_content.setText("");
                    // The callback passes the keyword back with the result so showGoogleResult can
                    // drop results for an older query.
                    Translator.translate(getApplicationContext(), Translator.Engine.eGoogle, speechMode,
                            lastQuery,
                            (keyword, resultText) -> showGoogleResult(keyword, resultText));
                }
            } catch (Exception ignored) {}
        }
    };
}
