/*
 * Lets the user edit one word group held by the WordBook singleton. The list shows each entry
 * map's "Kr" text and its "UsI" or "Ch" text, and each row can be checked, edited, deleted when it
 * carries "USER", or dragged to a new place. onCreate loads the entries named by the launching
 * Intent. Each refresh then runs the same VocabSession sequence and hands getCurrentList() to the
 * inner WordListAdapter, which edits the entry maps in place and shares the modified flag,
 * newWordCount and the display and list modes with the activity. Leaving goes through
 * onExitRequested, which offers to save through WordBook.saveAll whenever something was modified.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.belnovio.TouchListView;
import com.ralrodor.CloudSync;
import com.ralrodor.myfolder_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A ListActivity whose list view is cast to TouchListView, so the layout must provide that view as
 * its list. It finishes at once with RESULT_CANCELED unless the Intent carries "key", "a_file" or
 * "inActiveList".
 */
public class editUserGroup_activity extends ListActivity
{
    /**
     * Created only for non-premium users in onCreate, then paused, resumed and destroyed along
     * with the activity; it stays null otherwise.
     */
    private AdView adView = null;
    /**
     * Text size for the explanation line; the word line uses two more. It is reloaded from the
     * "font_size" preference in onCreate and onResume, so 3 only applies before then.
     */
    float fontSize = 3;
    /**
     * Number passed to VocabSession.setNumber on every refresh; only mode 0 sorts the list and
     * attaches the drop listener. It starts at 2, so dragging stays off until mode 0 is picked.
     */
    private int displayMode = 2;
    /**
     * Which row lines show: 0 the word only, 1 the explanation only, 2 both. It is kept in the
     * "usrgrp_disp_method" preference.
     */
    private int listMode = 2;
    // search text
    EditText searchBox = null;
    /**
     * Created near the end of onCreate, after the search watcher and key listener are installed,
     * which is why those callbacks check it for null.
     */
    private WordListAdapter adapter = null;
    /**
     * Set by any change to entries, checks or order, and cleared only once a save completes.
     * onExitRequested shows the save dialog only while it is true.
     */
    private boolean modified = false;
    private TouchListView listView = null;
    private Typeface typeface = null;
    /**
     * Entry count when the screen opened: getWriteCount for a loaded source, countPassed
     * otherwise. It is shown in the exit dialog and compared with newWordCount in onResume.
     */
    private int originalCount = 0;
    /**
     * Moves by one with each check or uncheck in the adapter. It is replaced by
     * WordBook.countPassed() after starred deletions, imports, onResume and the exit prompt, so
     * the stepwise value is overwritten at those points.
     */
    private int newWordCount = 0;
    // loaded from a file
    private boolean fromFile = false;
    /**
     * Attached to the list only while displayMode is 0; a drop forwards the source and target
     * positions to moveWord.
     */
    private TouchListView.DropListener dropListener = (from, to) -> moveWord(from,to);

    // search text
    private List<Map<String,String>> searchWords(String keyword, boolean displayIfFound)
    {
        // Matches the keyword against every WordBook entry, not just the shown list. "Kr" is
        // compared case-insensitively under Locale.US; if that fails, "UsI" (or "Ch" when there is
        // no "UsI") is compared case-sensitively. For example, "AB" finds an entry whose "Kr" is
        // "cab", but through the explanation it finds only text containing "AB" exactly. Returns
        // null when the keyword or the entry list is null.
        List<Map<String,String>> allList = WordBook.getInstance().getEntries();
        if(keyword != null && allList != null)
        {
            List<Map<String,String>> searchList = new ArrayList<>();
            int length = keyword.length();
            String searchString = keyword.toLowerCase(Locale.US);
            for(Map<String,String> map : allList)
            {
                if(map != null) {
                    boolean found = false;
                    String word = map.get("Kr");
                    // A text shorter than the keyword cannot contain it, so it is skipped without
                    // the lowercase copy.
                    if (word != null && length <= word.length())
                        found = word.toLowerCase(Locale.US).contains(searchString);
                    // if not found, search explain
                    if (!found) {
                        // A "UsI" value hides "Ch" from the search, the same choice getView makes
                        // for display.
                        String key = (map.containsKey("UsI") ? "UsI" : "Ch");
                        String explain = map.get(key);
                        if (explain != null && length <= explain.length())
                            found = explain.contains(keyword);
                    }
                    if (found)
                        searchList.add(map);
                }
            }
            // Only callers that ask for it get a match-count toast; the text watcher passes false,
            // so typing shows none.
            if (displayIfFound) {
                int count = searchList.size();
                String toast = getString(R.string.match_head) + String.valueOf(count) + getString(R.string.match_tail);
                showMessage(toast, 0, 0);
            }
            return searchList;
        }
        return null;
    }
    // for toast
    private static Toast toast;
    // for toast
    private void showToast(int id, int y)
    {
        showToastAt(id, y, Gravity.CENTER_VERTICAL);
    }

    /**
     * Cancels any toast still showing before making the new one, so quick messages replace each
     * other instead of queuing; y is an offset from the given gravity.
     */
    private void showToastAt(int id, int y, int gravity)
    {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, y);
        toast.show();
    }

    /**
     * Adapts a list of entry maps to rows. items is the list object passed in, so moves and "Pk"
     * changes write straight into that list and its maps. Rows are recycled through a ViewHolder
     * stored in each view's tag.
     */
    public class WordListAdapter extends BaseAdapter
    {
        /**
         * getView creates one of these for every bind, so a recycled row always carries its
         * current position.
         */
        class ItemClickListener implements android.view.View.OnClickListener
        {
            private int position;

            ItemClickListener(int pos)
            {
                position = pos;
            }

            private void cancelDialog(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }

            /**
             * Flips "Pk" between "1" and "0" and moves newWordCount by one in step. An entry
             * counts as checked only when "Pk" exists and starts with '1'.
             */
            private void toggleChecked(HashMap<String,String> map)
            {
                boolean checked = map.containsKey("Pk")
                        && (map.get("Pk")).charAt(0) == '1';
                if (!checked) {
                    map.put("Pk", "1");
                    newWordCount++;
                } else {
                    map.put("Pk", "0");
                    newWordCount--;
                }
                modified = true;
                notifyDataSetChanged();
            }

            /**
             * Runs the row menu: 0 toggles the check, 1 opens the edit dialog, 2 deletes the
             * entry. Item 2 is added to the menu only for entries with "USER".
             */
            private void onMenuAction(HashMap<String,String> map, ChoiceDialog menu, int commandId)
            {
                switch (commandId) {
                    case 0: // check
                        toggleChecked(map);
                        break;
                    case 1: // edit
                        // The dialog widgets use the inflater's context, which is the activity
                        // passed to the adapter's constructor.
                        final AlertDialog.Builder alert = new AlertDialog.Builder(inflater.getContext());
                        alert.setTitle(R.string.edit_name);
                        alert.setIcon(R.drawable.learnning_plan);
                        LinearLayout layout = new LinearLayout(inflater.getContext());
                        layout.setOrientation(LinearLayout.VERTICAL);
                        TextView txtName = new TextView(inflater.getContext());
                        txtName.setText(R.string.aword);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            txtName.setTextColor(Color.WHITE);
                        layout.addView(txtName);
                        final EditText etName = new EditText(inflater.getContext());
                        // Entries with "USER" are edited as stored; other entries have their tags
                        // removed by KoreanMemoUtils.stripTags first.
                        etName.setText(map.containsKey("USER")
                                ? map.get("Kr")
                                : KoreanMemoUtils.stripTags(map.get("Kr")));
                        layout.addView(etName);
                        TextView txtExplain = new TextView(inflater.getContext());
                        txtExplain.setText(R.string.user_explain);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            txtExplain.setTextColor(Color.WHITE);
                        layout.addView(txtExplain);
                        final EditText etExplain = new EditText(inflater.getContext());
                        // The explanation field starts from "UsI" when present, otherwise "Ch",
                        // matching what the row shows.
                        String key = (map.containsKey("UsI") ? "UsI" : "Ch");
                        etExplain.setText(map.get(key));
                        layout.addView(etExplain);
                        alert.setView(layout);
                        // focus
                        etExplain.requestFocus();
                        alert.setPositiveButton(R.string.ok,
                                (dialog, which) -> saveEdits(etExplain, map, etName, dialog, which));

                        alert.setNegativeButton(R.string.cancel,
                                (dialog, which) -> cancelDialog(dialog, which));
                        alert.show();
                        break;
                    case 2: // delete
                        // Removes the map from WordBook's full entry list, then rebuilds the
                        // session list so the row disappears; the adapter gets a new list rather
                        // than an edited one.
                        WordBook.getInstance().getEntries().remove(map);
                        modified = true;
                        // mode
                        VocabSession session = VocabSession.getInstance();
                        // The refresh sequence used throughout: set the mode number, clear the
                        // filter mask and filters, select the eUserClassify list, sort only in
                        // mode 0, then hand getCurrentList() to the adapter.
                        session.setNumber(displayMode);
                        session.resetFilterMask();
                        session.resetFilters();
                        session.selectByMode(VocabSession.ListMode.eUserClassify);
                        // mode 0 is sorted
                        if (displayMode == 0)
                            session.sortCurrent(true, 0);
                        setEntries(session.getCurrentList());
                        break;
                }
            }

            /**
             * Entries that are already checked or carry "USER" open a menu with select, edit and,
             * for "USER", delete. Any other entry is simply checked, so an unchecked built-in
             * entry never shows the menu.
             */
            @Override
            public void onClick(android.view.View v)
            {
                // getEntry returns null once the position is no longer in the list, for example
                // after a search has shrunk it, and the click is then ignored.
                final HashMap<String, String> map = getEntry(position);
                if (map != null) {
                    boolean checked = map.containsKey("Pk")
                            && (map.get("Pk")).charAt(0) == '1';
                    if (checked || map.containsKey("USER")) {
                        ChoiceDialog menu = new ChoiceDialog(inflater.getContext(), 0);
                        menu.addItem(0, R.string.select_name);
                        menu.addItem(1, R.string.edit_name);
                        if (map.containsKey("USER"))
                            menu.addItem(2, R.string.delete_name);
                        menu.setOnItemClickListener((dialog, id)
                                -> onMenuAction(map, dialog, id));
                        menu.show(v);
                        menu.setCloseKey(android.view.KeyEvent.KEYCODE_BACK);
                    } else {
                        // do check
                        toggleChecked(map);
                    }
                }
            }

            /**
             * Applies the edit dialog to the entry map. The trimmed explanation is HTML-escaped
             * first. An entry with "USER" stores it in "Ch"; other entries keep "Ch" and store a
             * differing text in "UsI", removing "UsI" when the text equals "Ch". An empty
             * explanation removes "UsI", so the row falls back to "Ch". An empty name keeps the
             * old "Kr" and shows an error toast, and the dialog still closes.
             */
            private void saveEdits(EditText etExplain, HashMap map,
                                   EditText etName, DialogInterface dialog, int which)
            {
                String explainValue = etExplain.getText().toString().trim();
                if (explainValue.length() != 0) {
                    explainValue = KoreanMemoUtils.escapeForHtml(explainValue);
                    // user-added word
                    if (map.containsKey("USER"))
                        map.put("Ch", explainValue);
                    else {
                        String englishExplain = (String) map.get("Ch");
                        // the same ?
                        if (explainValue.equals(englishExplain)) {
                            // remove
                            if (map.containsKey("UsI"))
                                map.remove("UsI");
                        } else
                            map.put("UsI", explainValue);
                    }
                    modified = true;
                } else if (map.containsKey("UsI")) {
                    map.remove("UsI");
                    modified = true;
                }
                String nameValue = etName.getText().toString().trim();
                if (nameValue.length() != 0) {
                    // replace
                    if (!nameValue.equals(map.get("Kr"))) {
                        map.put("Kr", nameValue);
                        modified = true;
                    }
                } else
                    showToast(R.string.err, 0);
                // Rows are redrawn even when nothing changed.
                notifyDataSetChanged();
                dialog.dismiss();
            }
        }

        /**
         * Caches a row's child views so that binding a recycled row needs no findViewById calls.
         */
        private class ViewHolder
        {
            LinearLayout texts;
            TextView name;
            TextView info;
            CheckBox check;
            android.widget.ImageView icon;
        }
        /**
         * Alternating backgrounds for entries without "USER", chosen by position parity.
         */
        private int[] colors = {
                0xffffffff,
                0xe0f7f7e3
        };
        /**
         * A separate alternating pair for entries with "USER".
         */
        private int[] user_bgs = {0xe0d3d3f5, 0xe0e3e3f7};
        private LayoutInflater inflater;
        private List<Map<String, String>> items;
        /**
         * Reassigned on every getView call, and read only within that call.
         */
        private ViewHolder holder;

        public WordListAdapter(Context context, List<Map<String, String>> list)
        {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        /**
         * Parses entry text as HTML so stored markup renders. API 24 and later use the overload
         * that takes flags; older versions use the one-argument form.
         */
        private Spanned toSpanned(String text)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            else
                //noinspection deprecation
                return Html.fromHtml(text);
        }

        /**
         * Goes through getItem, so positions outside the list give null. It assumes every entry is
         * a HashMap.
         */
        protected HashMap<String, String> getEntry(int pos)
        {
            return (HashMap<String, String>) getItem(pos);
        }
        // handle move
        public void moveItem(int from, int to)
        {
            // A null list or an out-of-range source is ignored. The target must lie within the
            // list after the removal, or List.add throws.
            if (items == null)
                return;
            if (from < 0 || from >= items.size())
                return;
            HashMap<String, String> map = (HashMap<String, String>)items.remove(from);	// remove it from item list.
            items.add(to, map);
            modified = true;
            // renumber the list order
            int nID = 1;
            // Every position uses up a number, null entries included, so a non-null entry's "Lid"
            // is always its index plus one. Moving index 0 to 2 in [A, B, C] gives [B, C, A] with
            // "Lid" 1, 2 and 3.
            for (Map<String, String> one : items) {
                if (one != null)
                    one.put("Lid", String.valueOf(nID));
                nID++;
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces the list reference. A null list is allowed and shows as empty, because getCount
         * and getItem check for it.
         */
        public void setEntries(List<Map<String, String>> list)
        {
            items = list;
            notifyDataSetChanged();
        }
        // uncheck all
        public void uncheckEntries(boolean bRefresh)
        {
            // Sets every checked "Pk" in the shown list to "0" and resets newWordCount to zero. It
            // redraws only when asked and when the activity's modified flag is set, which may
            // already be true from earlier edits.
            for (Map<String, String> map : items) {
                if (map != null) {
                    boolean checked = map.containsKey("Pk")
                            && (map.get("Pk")).charAt(0) == '1';
                    if (checked) {
                        map.put("Pk", "0");
                        modified = true;
                    }
                }
            }
            newWordCount = 0;
            if (bRefresh && modified)
                notifyDataSetChanged();
        }

        /**
         * With bCheck true, checks every unchecked shown entry; with false, unchecks every checked
         * one. newWordCount moves by one per change. With bRefresh and modified set it redraws and
         * toasts the new count: checking 3 unchecked entries with newWordCount at 5 reports 8.
         */
        void checkEntries(boolean bCheck, boolean bRefresh)
        {
            for (Map<String, String> map : items) {
                boolean checked;
                if (map != null) {
                    if (bCheck) {
                        checked = map.containsKey("Pk")
                                && (map.get("Pk")).charAt(0) == '1';
                        if (!checked) {
                            map.put("Pk", "1");
                            modified = true;
                            newWordCount++;
                        }
                    }
                    // uncheck
                    else {
                        checked = map.containsKey("Pk")
                                && (map.get("Pk")).charAt(0) == '1';
                        if (checked) {
                            map.put("Pk", "0");
                            modified = true;
                            newWordCount--;
                        }
                    }
                }
            }
            if (bRefresh && modified) {
                notifyDataSetChanged();
                showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, 0);
            }
        }

        @Override
        public int getCount()
        {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Negative and out-of-range positions return null instead of throwing; getEntry's
            // callers depend on this.
            if (items == null || position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is simply the position, so ids follow the rows when entries move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row only when there is nothing to recycle, and stores its holder in
            // the tag; otherwise it reuses the cached holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                holder = new ViewHolder();
                // check
                holder.texts = convertView.findViewById(R.id.ItemTexts);
                holder.name = convertView.findViewById(R.id.ItemName);
                holder.info = convertView.findViewById(R.id.ItemInfo);
                holder.check = convertView.findViewById(R.id.ItemCheckBox);
                // image
                holder.icon = convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            // With no list, the view is returned without being bound.
            if (items == null)
                return convertView;
            HashMap<String, String> map = getEntry(position);
            int bg = 0;
            if (map != null) {
                String word = map.get("Kr");
                // user-defined explanation overrides Ch
                String key = (map.containsKey("UsI") ? "UsI" : "Ch");
                String explain = map.get(key);
                holder.name.setText(toSpanned(word));
                holder.info.setText(toSpanned(explain));
                if (typeface != null) {
                    holder.name.setTypeface(typeface);
                    holder.info.setTypeface(typeface);
                }
                if (listMode == 0 || listMode == 2)
                    holder.name.setVisibility(View.VISIBLE);
                else
                    holder.name.setVisibility(View.GONE);
                if (listMode == 1 || listMode == 2)
                    holder.info.setVisibility(View.VISIBLE);
                else
                    holder.info.setVisibility(View.GONE);
                // The icon shows only in mode 0, which is also the only mode with a drop listener.
                holder.icon.setVisibility(displayMode == 0
                        ? View.VISIBLE : View.GONE);
                // The word is two units larger than the explanation; with fontSize 3 that gives 5
                // and 3.
                holder.name.setTextSize(fontSize + 2);
                holder.info.setTextSize(fontSize);
                holder.texts.setOnClickListener(new ItemClickListener(position));
                if (holder.check != null) {
                    // The listener is removed before setChecked, so restoring a recycled box's
                    // state does not fire onItemChecked for the row it showed before.
                    holder.check.setOnCheckedChangeListener(null);
                    boolean checked = map.containsKey("Pk")
                            && (map.get("Pk")).charAt(0) == '1';
                    holder.check.setChecked(checked);
                }
                // Attached after the state is set, so only later taps on the box reach
                // onItemChecked.
                holder.check.setOnCheckedChangeListener((buttonView, isChecked)
                        -> onItemChecked(position, buttonView, isChecked) );
                // At position 3, an entry without "USER" gets colors[1], while one with "USER"
                // gets user_bgs[1].
                if (map.containsKey("USER"))
                    bg = user_bgs[position % user_bgs.length];
                else {
                    bg = colors[position % colors.length];
                }
            } else
                bg = colors[position % colors.length];
            convertView.setBackgroundColor(bg);
            return convertView;
        }

        /**
         * Handles a tap on the box itself: writes "Pk" and steps newWordCount without redrawing,
         * because the box already shows the new state.
         */
        private void onItemChecked(int position, CompoundButton buttonView, boolean isChecked)
        {
            HashMap<String, String> map = getEntry(position);
            if (map != null) {
                if (isChecked) {
                    map.put("Pk", "1");
                    newWordCount++;
                } else {
                    map.put("Pk", "0");
                    newWordCount--;
                }
                modified = true;
            }
        }
    };

	/**
	 * Kept so that tapping the menu icon while this menu is showing does not build a second one.
	 */
	private ActionMenu popupMenu = null;

    /**
     * Shows the prepared display-method menu anchored at the tapped view, with the back key set to
     * close it.
     */
    private static void showPopup(ActionMenu menu, final View anchor)
    {
        menu.show(anchor);
        menu.setCloseKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * A alert message
     */
    private void showMessage(String message, int y, int gravity)
    {
        // Same replacement rule as showToastAt, for a ready-made string; every caller here passes
        // 0 for both gravity and offset.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, y);
        toast.show();
    }
	
	/**
	 * Forwards the tapped options-menu id to onMenuSelected.
	 */
	private void onPopupItem(ActionMenu menu, int nId)
	{
        //noinspection unused
        boolean bResult = onMenuSelected(nId);
	}

    /**
     * Builds a new menu with ids 2 (clear checked), 3 (sort) and 0 (settings) only when none is
     * showing, so repeated taps do not stack menus. It returns true in both cases.
     */
    private boolean showOptionsMenu(View v)
    {
        if (popupMenu == null || !popupMenu.isShowing()) {
            popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
            popupMenu.setOnItemClickListener((menu, id) -> onPopupItem(menu, id));
            // group, id, order, text
            popupMenu.addItem(1, 2, 0, getString(R.string.clear_checked));
            popupMenu.addItem(1, 3, 0, getString(R.string.ugp_sort));
            popupMenu.addItem(2, 0, 0, getString(R.string.setting));
            // click
            popupMenu.show(v);
            // back key for close
            popupMenu.setCloseKey(KeyEvent.KEYCODE_BACK);
            return true;
        }
        return true;
    }
    
    // add one new item
    private boolean onSearchKey(View v, int keyCode, KeyEvent event)
    {
        // Acts only on Enter at key down. Every other key returns false, so the EditText handles
        // it as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            // When matches are on screen, Enter only toasts their count. When the list is empty,
            // it tries to add the typed text as a new word.
            if (adapter.getCount() == 0) {
                boolean matched = false;
                String keyword = searchBox.getText().toString();
                // The text splits at the first ASCII equals sign, or failing that the full-width
                // one. "abc=xyz" gives the word "abc" and the explanation "xyz"; "abc=" gives an
                // empty explanation.
                int index = keyword.indexOf('=');
                if (index == -1)
                    index = keyword.indexOf('\uFF1D');
                if (index != -1) {
                    // left word
                    final String word = keyword.substring(0, index);
                    // right explain
                    final String explain = keyword.substring(index + 1);
                    // pop up a edit-box to edit
                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.new_item);
                    alert.setIcon(R.drawable.learnning_plan);
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    TextView txtName = new TextView(this);
                    txtName.setText(R.string.aword);
                    layout.addView(txtName);
                    final EditText etName = new EditText(this);
                    etName.setText(word);
                    layout.addView(etName);
                    TextView txtExplain = new TextView(this);
                    txtExplain.setText(R.string.user_explain);
                    layout.addView(txtExplain);
                    final EditText etExplain = new EditText(this);
                    etExplain.setText(explain);
                    layout.addView(etExplain);
                    alert.setView(layout);
                    // OK passes the possibly edited fields to addNewWord; Cancel discards them.
                    alert.setPositiveButton(R.string.ok,
                            (dialog, which) -> addNewWord(etName, etExplain, dialog, which));

                    alert.setNegativeButton(R.string.cancel,
                            (dialog, which) -> cancelInput(dialog, which));
                    alert.show();
                    matched = true;
                    // Clearing the box also fires the text watcher, which restores the full list;
                    // the block below rebuilds it once more.
                    searchBox.setText("");
                    // update
                    if (adapter != null) {
                        VocabSession session = VocabSession.getInstance();
                        session.setNumber(displayMode);
                        session.resetFilterMask();
                        session.resetFilters();
                        session.selectByMode(VocabSession.ListMode.eUserClassify);
                        // mode 0 is sorted
                        if (displayMode == 0)
                            session.sortCurrent(true, 0);
                        adapter.setEntries(session.getCurrentList());
                    }
                }
                // Text with neither equals sign only shows the alert_newword_item message.
                if (!matched) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setIcon(R.drawable.descript);
                    alert.setTitle("Add New Word");
                    alert.setMessage(R.string.alert_newword_item);
                    alert.setNeutralButton(R.string.ok,
                            (dialog, which) -> cancelNeutral(dialog, which));
                    alert.show();
                }
            } else {
                int count = adapter.getCount();
                String toast = getString(R.string.match_head) + String.valueOf(count) + getString(R.string.match_tail);
                showMessage(toast, 0, 0);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Callback from importStarred with a position. It marks that position in WordBook, then
     * rebuilds the list in mode 0 or just redraws in other modes, and recounts newWordCount from
     * WordBook instead of stepping it.
     */
    private void deleteWord(int pos)
    {
        WordBook.getInstance().markPassed(pos);
        modified = true;
        // mode
        if (displayMode == 0) {
            VocabSession session = VocabSession.getInstance();
            session.setNumber(displayMode);
            session.resetFilterMask();
            session.resetFilters();
            session.selectByMode(VocabSession.ListMode.eUserClassify);
            // mode 0 is sorted
            if (displayMode == 0)
                session.sortCurrent(true, 0);
            adapter.setEntries(session.getCurrentList());
        } else
            adapter.notifyDataSetChanged();
        newWordCount = WordBook.getInstance().countPassed();
        showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, 0);
    }
    
    private void moveWord(int from, int to)
    {
       // Drops that arrive before the adapter exists, or while search results are shown, are ignored.
       if (adapter != null && (searchBox == null || searchBox.getText().length() == 0))
           adapter.moveItem(from, to);
    }

    private void onBackClicked(View v)
    {
        onExitRequested(true);
    }

    /**
     * With unsaved changes, shows the original and current counts and offers Save, Cancel and,
     * when askToSave is true, Abandon; Save passes askToSave on so the screen closes after saving.
     * Without changes it finishes with RESULT_OK only when askToSave is true, and otherwise does
     * nothing.
     */
    public void onExitRequested(boolean askToSave)
    {
        if (modified) {
            // Recounted from WordBook so the dialog does not depend on the stepwise counter.
            newWordCount = WordBook.getInstance().countPassed();
            String warning = String.format(getString(R.string.original_words), originalCount)
                    + "\n" + String.format(getString(R.string.new_add_words), newWordCount);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.edit_user_classify)
                    .setIcon(R.drawable.testing)
                    .setMessage(warning)
                    .setPositiveButton(R.string.save,
                            (dialog, which) -> confirmSave(askToSave, dialog, which));
            if (askToSave)
                alertDialogBuilder.setNeutralButton(R.string.abandon,
                        (dialog, which) -> abandonChanges(dialog, which));
            alertDialogBuilder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> cancelPrompt(dialog, which));
            // show
            alertDialogBuilder.show();
        } else {
            if (askToSave) {
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        }
    }

    /**
     * Reapplies the app locale whenever a configuration change is delivered to the activity
     * instead of recreating it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        KoreanMemoUtils.applyLocale(this, newConfig);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.edit_user_group);
        // Only non-premium users get the fullscreen flag.
        if (!KoreanMemoUtils.isPremium(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WordBook.getInstance().init(this, null);
        Intent intent = getIntent();
        // Only one source is loaded, checked in the order "key", "a_file", then "inActiveList".
        // For "inActiveList" nothing is loaded, and the existing WordBook data is counted with
        // countPassed. Without any of these extras, the else branch finishes with RESULT_CANCELED.
        if (intent != null && (intent.hasExtra("key") ||
                intent.hasExtra("a_file") || intent.hasExtra("inActiveList") )) {
            if (intent.hasExtra("key")) {
                WordBook.getInstance().loadExternal(intent.getStringExtra("key"));
                originalCount = WordBook.getInstance().getWriteCount();
            } else if (intent.hasExtra("a_file")) {
                WordBook.getInstance().loadFile(new File (intent.getStringExtra("a_file")));
                originalCount = WordBook.getInstance().getWriteCount();
                fromFile = true;
            }
            // count
            else
                originalCount = WordBook.getInstance().countPassed();
            // The counter starts from the original count, so checks and unchecks move it from
            // there.
            newWordCount = originalCount;
            showMessage(String.format(getString(R.string.original_words), newWordCount), 0, 0);
            // Missing preferences fall back to KoreanMemoUtils.defaultPadding for the font size
            // and to 2 (both lines) for the list mode.
            SharedPreferences info = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
            if (info != null) {
                fontSize = info.getInt("font_size", KoreanMemoUtils.defaultPadding);
                listMode = info.getInt("usrgrp_disp_method", 2);
            }
            TextView text = (TextView)findViewById(R.id.ItemTitle);
            text.setText(getString(R.string.edit_name) + ": " + intent.getStringExtra("title"));
            // back
            ImageView image = (ImageView)findViewById(R.id.ivBack2Main);
            image.setOnClickListener(v -> onBackClicked(v));
            
            ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
            if (ivMenu != null)
                ivMenu.setOnClickListener(v -> showOptionsMenu(v));

	    // edit
		searchBox = (EditText)findViewById(R.id.search_keyword5);
            searchBox.clearFocus();
		// Enter in the search box goes to onSearchKey, which either reports the matches or starts
		// adding a word.
		searchBox.setOnKeyListener((v, keyCode, event)
                -> onSearchKey(v, keyCode, event));

            searchBox.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count)
                {
                    // Every edit reruns searchWords over all of WordBook. An empty box hides the
                    // erase button and restores the session list instead.
                    String strSearch = searchBox.getText().toString();

                    if (strSearch.length() != 0) {
                        // search
                        if (adapter != null) {
                            List<Map<String, String>> result = searchWords(strSearch, false);
                            adapter.setEntries(result);
                            // show
                            ((Button) findViewById(R.id.btnErase5)).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide
                        ((Button) findViewById(R.id.btnErase5)).setVisibility(View.GONE);
                        // restore the full list
                        if (adapter != null) {
                            VocabSession session = VocabSession.getInstance();
                            session.setNumber(displayMode);
                            session.resetFilterMask();
                            session.resetFilters();
                            session.selectByMode(VocabSession.ListMode.eUserClassify);
                            // mode 0 is sorted
                            if (displayMode == 0)
                                session.sortCurrent(true, 0);
                            adapter.setEntries(session.getCurrentList());
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
	    KoreanMemoUtils.applyTypeface(this, false, text, searchBox);
	    ((Button) findViewById(R.id.btnErase5)).setOnClickListener (v -> eraseSearch(v));
	    // The two check icons swap visibility on each tap, so only one shows at a time.
	    ImageView ivUncheck = (ImageView)findViewById(R.id.ivCBCheck);
	    if (ivUncheck != null)
	        ivUncheck.setOnClickListener(v -> uncheckAll(v));
	    ImageView ivCheck = (ImageView)findViewById(R.id.ivCBUncheck);
	    if (ivCheck != null)
	        ivCheck.setOnClickListener(v -> checkAll(v));
	    // display method menu
	    ActionMenu menu = new ActionMenu(this, LinearLayout.VERTICAL);
	    // Ids 0 to 2 choose the display mode passed to VocabSession, and 3 to 5 choose listMode 0
	    // to 2; onDisplayMethodSelected depends on this split.
	    menu.addItem(0, R.string.dispShowChecklist);
	    menu.addItem(1, R.string.dispShowUnchecklist);
	    menu.addItem(2, R.string.dispShowAlllist);
	    menu.addItem(3, R.string.dispShowEn);
	    menu.addItem(4, R.string.dispShowCh);
	    menu.addItem(5, R.string.dispShowBoth);
	    menu.setOnItemClickListener((dlg, id) -> onDisplayMethodSelected(dlg, id));
	    Button btn = (Button)findViewById(R.id.btnDispMethod);
	    if (btn != null)
	        btn.setOnClickListener(v -> showPopup(menu, v));
	    ((Button)findViewById(R.id.btnImportStar)).setOnClickListener(v -> importStarred(v));
	    ((Button)findViewById(R.id.btnImportClassify)).setOnClickListener(v -> importWords(v));
	    // The first load uses displayMode 2, so the list is unsorted and no drop listener is
	    // attached yet.
	    VocabSession session = VocabSession.getInstance();
	    session.setNumber(displayMode);
	    session.resetFilterMask();
	    session.resetFilters();
	    session.selectByMode(VocabSession.ListMode.eUserClassify);
	    // mode 0 is sorted
	    if (displayMode == 0)
	        session.sortCurrent(true, 0);
	    adapter = new WordListAdapter(this, session.getCurrentList());
	    // The cast requires the layout's list to be a TouchListView; drag and item height are set
	    // through it.
	    listView = (TouchListView)getListView();
	    setListAdapter(adapter);
	    listView.setFastScrollEnabled(true);
	    listView.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	        @Override
	        public void onScroll(AbsListView view, int naFirst, int naVisibleCount, int naItemCount)
	        {
	        }

	        @Override
	        public void onScrollStateChanged(AbsListView view, int nScrollState)
	        {
	            // this will hide keyboard
	            if (nScrollState != SCROLL_STATE_IDLE) {
	                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	            }
	        }
	    });

        try
        {
            LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob5);
            // Premium users get the ad container hidden and no AdView. For others, a banner is
            // added to the container and loading starts in the background; any exception during
            // this setup is swallowed.
            if (KoreanMemoUtils.isPremium(this))
                adLayout.setVisibility(View.GONE);
            else
                adView = new AdView(this);
            if (adView != null && adLayout != null)
            {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                // Add the AdView to the view hierarchy.
                adLayout.addView(adView);
                // request
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                // Start loading the ad in the background.
                adView.loadAd(adRequestBuilder.build());
            }
        }
        catch (Exception e)
        {
            // ad setup failures are ignored
        }
	  }
	  else
        {
            // Without a recognised source, the screen closes at once, before any view is wired.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Calls checkEntries with false, which unchecks every shown entry and toasts the count, then
     * hides this icon and shows the ivCBCheck one.
     */
    private void checkAll(View v)
    {
        adapter.checkEntries(false, true);
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
    }

    /**
     * Calls checkEntries with true, which checks every shown entry, then hides this icon and shows
     * the ivCBUncheck one.
     */
    private void uncheckAll(View v)
    {
        adapter.checkEntries(true, true);
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
    }

	private void eraseSearch(View v)
	{
	    // Clearing the text also triggers the watcher's restore. The block below rebuilds the
	    // list, and then the keyboard is requested for the search box.
	    searchBox.setText("");
	    if (adapter != null) {
	        VocabSession session = VocabSession.getInstance();
	        session.setNumber(displayMode);
	        session.resetFilterMask();
	        session.resetFilters();
	        session.selectByMode(VocabSession.ListMode.eUserClassify);
	        // mode 0 is sorted
	        if (displayMode == 0)
	            session.sortCurrent(true, 0);
	        adapter.setEntries(session.getCurrentList());
	    }
	    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.showSoftInput(searchBox, 0);
	}
    
    // to save all
    private void confirmSave(boolean finish, DialogInterface dialog, int which)
    {
        // saveAll receives the session's current list. When another mode is shown, the session is
        // first switched to mode 0 and sorted, while displayMode itself is left unchanged.
        dialog.dismiss();
        if (displayMode != 0) {
            VocabSession session = VocabSession.getInstance();
            session.setNumber(0);
            session.resetFilterMask();
            session.resetFilters();
            session.selectByMode(VocabSession.ListMode.eUserClassify);
            // sort
            session.sortCurrent(true, 0);
        }
        // show
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        // The progress marker stays visible until saveAll runs its callback, finishEditing, which
        // hides it.
        WordBook.getInstance().saveAll(VocabSession.getInstance().getCurrentList(), () -> finishEditing(finish));
    }
    // just exit without save
    private void abandonChanges(DialogInterface dialog, int which)
    {
        // Clears WordBook's current data without saving and closes with RESULT_OK, unlike a
        // completed save-and-exit, which reports RESULT_CANCELED.
        dialog.dismiss();
        WordBook.getInstance().clearCurrent();
        setResult(Activity.RESULT_OK, null);
        finish();
    }
    
    /**
     * Builds a new entry flagged "USER" and checked ("Pk" "1"), and appends it to WordBook's full
     * list. "ID" and "Lid" are both the list size plus one, so with 40 entries the new one gets
     * "41". Only the explanation is HTML-escaped, as in saveEdits.
     */
    private void addNewWord(EditText etName, EditText etExplain,
                            DialogInterface dialog, int which)
    {
        HashMap<String,String> item = new HashMap<>();
        String nameValue = etName.getText().toString().trim();
        item.put("Kr", nameValue);
        String explainValue = etExplain.getText().toString().trim();
        item.put("Ch", KoreanMemoUtils.escapeForHtml(explainValue));
        List<Map<String,String>> para = WordBook.getInstance().getEntries();
        String idValue = Integer.toString(para.size() + 1);
        item.put("ID", idValue);
        item.put("Lid", idValue);
        item.put("Pk", "1");	// new item
        newWordCount++;
        item.put("Mk", "0");
        item.put("USER", "1");
        // add to list 	
        para.add(item);
        modified = true;
        // update
        if (adapter != null) {
            VocabSession session = VocabSession.getInstance();
            session.setNumber(displayMode);
            session.resetFilterMask();
            session.resetFilters();
            session.selectByMode(VocabSession.ListMode.eUserClassify);
            // mode 0 is sorted
            if (displayMode == 0)
                session.sortCurrent(true, 0);
            adapter.setEntries(session.getCurrentList());
        }
    }

    /**
     * Loads each selected cloud file name through WordBook.loadFromSd, in list order. With nothing
     * selected it returns without setting modified. Otherwise it rebuilds the list in mode 0 or
     * redraws in other modes, and takes newWordCount from countPassed.
     */
    private void importChecked(boolean[] selections, ArrayList<String> files,
                               DialogInterface dialog, int which)
    {
        dialog.dismiss();
        boolean bUpdate = false;
        for (int i = 0; i < selections.length; i ++) {
            if (selections[i]) {
                WordBook.getInstance().loadFromSd(files.get(i), false);
                bUpdate = true;
            }
        }

        if (!bUpdate)
            return;
        modified = true;
        // update
        if (displayMode == 0) {
            VocabSession session = VocabSession.getInstance();
            session.setNumber(displayMode);
            session.resetFilterMask();
            session.resetFilters();
            session.selectByMode(VocabSession.ListMode.eUserClassify);
            // mode 0 is sorted
            if (displayMode == 0)
                session.sortCurrent(true, 0);
            adapter.setEntries(session.getCurrentList());
        } else
            adapter.notifyDataSetChanged();
        newWordCount = WordBook.getInstance().countPassed();
        showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, 0);
    }

    /**
     * Writes each toggle into the array shared with the OK handler, so importChecked sees the
     * final choices.
     */
    private static void setItemChecked(boolean[] selections, DialogInterface dialog,
                                       int which, boolean isChecked)
    {
        selections[which] = isChecked;
    }

    @Override
    public void onDestroy()
    {
        // The AdView is destroyed and dropped before the superclass call, so it is released
        // together with the activity.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
	    super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes through the same save prompt as the back icon; returning true stops the
        // default finish.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onExitRequested(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware Menu key opens the same options menu by clicking the menu icon. callOnClick
        // needs API 15, so older devices use performClick.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                View ivMenuView = findViewById(R.id.ivMenu);
                if (ivMenuView != null) {
                    if (Build.VERSION.SDK_INT >= 15)
                        ivMenuView.callOnClick();
                    else
                        ivMenuView.performClick();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPause()
    {
        if (adView != null)
	        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Reloads the font size and typeface, which may have changed in SettingActivity, before
        // the rows are rebound below.
        super.onResume();
        if (adView != null)
            adView.resume();
        WordBook.getInstance().setContext(this);
        SharedPreferences info = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
        fontSize = info.getInt("font_size", KoreanMemoUtils.defaultPadding);
        typeface = KoreanMemoUtils.loadTypeface(getApplicationContext());
        
        if (adapter != null) {
            // list
            if (listView != null) {
                // Binds position 0 into a throwaway row and measures it without constraints; the
                // result is passed to listView.setItemHeight. With an empty list the row is still
                // measured, just unbound.
                View view = adapter.getView(0, null, listView);
                if (view != null) {
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int height = view.getMeasuredHeight();
                    listView.setItemHeight(height);
                }
                // invalidateViews rebinds every visible row with the new size and typeface.
                listView.invalidateViews();
            }
            // count
            newWordCount = WordBook.getInstance().countPassed();
        }
        // The count toast appears only when the number differs from the starting count.
        if (newWordCount != originalCount) {
            String warning = String.format(getString(R.string.new_add_words), newWordCount);
            showMessage(warning, 0, 0);
        }
    }

    // action from popup menu
    private boolean onMenuSelected(int nID)
    {
        // Ids follow showOptionsMenu: 0 opens SettingActivity, 2 asks before unchecking all, 3
        // switches to the sorted mode; any other id returns false.
        switch (nID) {
            case 0:
                // setting
                Intent intent = new Intent(this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
                break;
            case 2: // uncheck all
                AlertDialog.Builder confirm = new AlertDialog.Builder(this);
                confirm.setTitle("Confirm Uncheck...");
                confirm.setMessage(R.string.confirm_clear_uncheck);
                confirm.setIcon(R.drawable.correct);
                confirm.setPositiveButton(R.string.ok,
                        (dialog, which) -> confirmClearUnchecked(dialog, which));

                confirm.setNegativeButton(R.string.cancel,
                        (dialog, which) -> cancelAction(dialog, which));
                confirm.show();
                break;
            case 3: // switch to sorted mode 0
                // The switch goes only one way: it sets mode 0, attaches the drop listener and
                // sorts. When mode 0 is already shown, nothing happens.
                if (displayMode != 0 && adapter != null) {
                    displayMode = 0;
                    if (listView != null)
                        listView.setDropListener(dropListener);
                    VocabSession session = VocabSession.getInstance();
                    session.setNumber(displayMode);
                    session.resetFilterMask();
                    session.resetFilters();
                    session.selectByMode(VocabSession.ListMode.eUserClassify);
                    session.sortCurrent(true, 0);
                    adapter.setEntries(session.getCurrentList());
                }
                break;
            default:
                return false;
        }
        return true;
    }
    
    private static void cancelPrompt(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
    
    private static void cancelAction(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /**
     * Unchecks every shown entry, and redraws when the activity is marked modified.
     */
    private void confirmClearUnchecked(DialogInterface dialog, int which)
    {
        if (adapter != null)
            adapter.uncheckEntries(true);
    }
    
    private static void cancelInput(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
    
    private static void cancelNeutral(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    private static void cancelAlert(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
    
    private void importWords(View v)
    {
        // Lists the CloudSync file names in a multi-choice dialog that cannot be cancelled by back
        // or outside taps. The selections array starts all false, setItemChecked fills it, and OK
        // imports the chosen names.
        CloudSync sync = new CloudSync();
        ArrayList<String> files = sync.getFileNames();
        CharSequence[] items = files.toArray(new CharSequence[files.size()]);
        boolean[] selections = new boolean[files.size()];
        Arrays.fill(selections, Boolean.FALSE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ugp_imports)
                .setIcon(R.drawable.import_file)
                .setCancelable(false)
                .setMultiChoiceItems(items, selections, (dialog, which, isChecked)
                        -> setItemChecked(selections, dialog, which, isChecked))
                .setPositiveButton(R.string.ok,
                        (dialog, which) -> importChecked(selections, files, dialog, which))
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> cancelAlert(dialog, which));
        builder.show();
    }
    
    // called after saving
    private void finishEditing(boolean finish)
    {
        // Runs as saveAll's completion callback: hides the progress marker, clears WordBook data
        // that came from a file, passes newWordCount to myfolder_activity and clears modified.
        // Only a save started with finish true closes the screen, and it reports RESULT_CANCELED.
        findViewById(R.id.marker_progress).setVisibility(View.GONE);
        if (fromFile)
            WordBook.getInstance().clearCurrent();
        myfolder_activity.setCurrentItemValue(newWordCount);
        modified = false;
        if (finish)  {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    private void importStarred(View v)
    {
        // Passes this activity and the tapped view to KoreanMemoUtils.showBelreVel, with
        // deleteWord as the callback that receives a position.
        KoreanMemoUtils.showBelreVel(this, null, v, true, -1, false,
                this::deleteWord);
    }

    private void onDisplayMethodSelected(ActionMenu dialog, int nID)
    {
        // Ids below 3 set displayMode and rebuild the list, attaching the drop listener only for 0
        // and removing it otherwise. Ids 3 to 5 set listMode to id minus 3 and store it, so id 4
        // gives listMode 1, explanation only. Only listMode is persisted; displayMode starts at 2
        // again each time the activity is created.
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        if (nID < 3) {
            displayMode = nID;
            VocabSession session = VocabSession.getInstance();
            session.setNumber(displayMode);
            session.resetFilterMask();
            session.resetFilters();
            session.selectByMode(VocabSession.ListMode.eUserClassify);
            // mode 0 is sorted
            if (nID == 0) {
                session.sortCurrent(true, 0);
                // restore dragdrop
                if (listView != null)
                    listView.setDropListener(dropListener);
            } else if (listView != null)
                    listView.setDropListener(null);
            adapter.setEntries(session.getCurrentList());
        } else {
            listMode = nID - 3;
            editor.putInt("usrgrp_disp_method", listMode);
            adapter.notifyDataSetChanged();
        }
        editor.apply();
    }


}
