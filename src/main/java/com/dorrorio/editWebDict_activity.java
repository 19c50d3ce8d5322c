/*
 * Lets the user browse, search, add, edit, delete, sort and drag-reorder a list of web dictionary
 * entries, then write them back to web_dictionary.xml. onCreate reads the full list into entries,
 * and filterEntries builds from it the subset that DictionaryAdapter shows, based on searchText.
 * Edits change both the list and the adapter and set adapter.changed, which confirmExit checks to
 * offer save, abandon or cancel before the activity finishes. Manual sort mode clears the search
 * so every row is shown, lets rows be dragged within the adapter, and on confirm copies the
 * adapter's order back into entries. A banner ad is added only when the user is not premium.
 */
package com.dorrorio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.TouchListView;
import com.words.koreans.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class editWebDict_activity extends ListActivity {
    /**
     * Static, so it is shared by every instance; each toast helper cancels the previous toast
     * before showing a new one, so messages replace each other instead of queuing.
     */
    private static Toast toast;
    private boolean showExplain = true;
    private AdView adView = null;
    private DictionaryAdapter adapter = null;
    private TouchListView dropList = null;
    /**
     * Installed on the list only while manual sort mode is active; sortEntries sets it, and it is
     * removed again by confirmManSort, cancelManSort and onResume.
     */
    private TouchListView.DropListener dropListener = (from, to) -> editWebDict_activity.this.moveItem(from, to);
    /**
     * One shared slot for the edit dialog and the delete confirmation; showEditDialog and
     * onItemMenu open a new one only when this is null or not showing, which prevents stacked
     * dialogs.
     */
    private AlertDialog dialog = null;
    /**
     * Master list of all entries, which is what gets saved; the adapter may hold only a filtered
     * subset of it.
     */
    private List<DictionaryEntry> entries = null;
    EditText searchInput = null;
    /**
     * Null or empty means no filter; set from the search box only while the search frame is
     * visible.
     */
    private String searchText = null;
    private ActionMenu popupMenu = null;
    /**
     * Given to the adapter as the row click handler, so tapping a row opens the properties/delete
     * menu for that row's entry.
     */
    private View.OnClickListener clickListener = v -> editWebDict_activity.this.showItemMenu(v);

    /**
     * Orders entries by name ignoring case. When descending is true the sign is flipped, giving a
     * descending order.
     */
    private static int compareEntries(boolean descending, DictionaryEntry left, DictionaryEntry right) {
        int result = left.name.compareToIgnoreCase(right.name);
        return descending ? result * -1 : result;
    }

    /**
     * Always returns a new list, so the adapter never holds entries itself. With no search text it
     * copies every entry; otherwise an entry matches if its name or explain text matches, and the
     * count toast appears only when showMessage is true and a search is active.
     */
    private List<DictionaryEntry> filterEntries(boolean showMessage) {
        List<DictionaryEntry> matches = new ArrayList<>();
        if (this.searchText == null || this.searchText.length() == 0) {
            if (this.entries != null && this.entries.size() > 0) {
                matches.addAll(this.entries);
            }
        } else if (this.entries == null) {
            return matches;
        } else {
            Pattern pattern = null;
            // ? and * act as wildcards; an invalid pattern falls back to a plain substring match
            if (this.searchText.indexOf(63) != -1 || this.searchText.indexOf(65311) != -1 || this.searchText.indexOf(42) != -1 || this.searchText.indexOf(91) != -1) {
                // Each question mark becomes '.', each '*' becomes '.*', and a class followed by
                // '*' is turned back into a repeated class. For example "a?c*" becomes "a.c.*",
                // and "[ab]*" first becomes "[ab].*" and then "[ab]*".
                String regex = this.searchText.replaceAll("[\\?？]", ".").replaceAll("\\*", ".*").replaceAll("\\]\\.\\*", "]*");
                try {
                    // Flag 2 is Pattern.CASE_INSENSITIVE. If compiling fails, pattern stays null
                    // and the loop below uses the substring path instead.
                    pattern = Pattern.compile(regex, 2);
                } catch (PatternSyntaxException unused) {
                }
            }
            // Lowercasing with Locale.US on both sides keeps the substring comparison the same
            // whatever the device locale is.
            String lowerQuery = this.searchText.toLowerCase(Locale.US);
            int length = this.searchText.length();
            try {
                for (DictionaryEntry dictionaryEntry : this.entries) {
                    boolean found = false;
                    if (dictionaryEntry.name != null) {
                        if (pattern != null) {
                            found = pattern.matcher(dictionaryEntry.name).find();
                        } else if (length <= dictionaryEntry.name.length()) {
                            found = dictionaryEntry.name.toLowerCase(Locale.US).contains(lowerQuery);
                        }
                    }
                    // The explain text is checked only when the name did not match, so an entry is
                    // never added twice.
                    if (!found && dictionaryEntry.explain != null) {
                        if (pattern != null) {
                            found = pattern.matcher(dictionaryEntry.explain).find();
                        } else if (length <= dictionaryEntry.explain.length()) {
                            found = dictionaryEntry.explain.toLowerCase(Locale.US).contains(lowerQuery);
                        }
                    }
                    if (found) {
                        matches.add(dictionaryEntry);
                    }
                }
            } catch (Exception unused2) {
            }
            if (showMessage) {
                // Gravity 16 is Gravity.CENTER_VERTICAL, and the same value is used by every toast
                // in this activity.
                showTextToast(getString(R.string.match_head) + String.valueOf(matches.size()) + getString(R.string.match_tail), 0, 16);
            }
        }
        return matches;
    }

    private void showToast(int toastText, int yOffset) {
        showToastAt(toastText, yOffset, 16);
    }

    private void showToastAt(int toastText, int yOffset, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    /**
     * Placeholder for the dialog's neutral button. After the dialog is shown, showEditDialog puts
     * its own click listener on that button, so a tap runs testUrl instead.
     */
    private static void ignoreTest(DialogInterface dialog, int which) {
    }

    /**
     * Failures are swallowed, so a bad button reference leaves the displayed shift unchanged
     * rather than crashing the picker callback.
     */
    private static void setButtonNumber(Button button, int number) {
        try {
            button.setText(String.valueOf(number));
        } catch (Exception ignored) {
        }
    }

    /**
     * The button text is the only place the pending shift is kept. It is parsed here as the
     * picker's start value (0 if not a number), the picker is limited to 0–5000, and the chosen
     * value is written back for saveEntry to parse.
     */
    private void pickShiftNumber(Button shiftButton, View view) {
        int currentShift = 0;
        try {
            currentShift = Integer.valueOf(shiftButton.getText().toString().trim());
        } catch (Exception ignored) {
        }
        KoreanMemoUtils.showRangePicker(this, 0, 5000, currentShift, "pixel", value -> setButtonNumber(shiftButton, value));
    }

    /**
     * Runs the same checks as saveEntry (non-empty, contains %s), adds a "://" check, then puts a
     * sample word in place of %s and opens the resulting URI in a browsable activity. A template
     * whose other % sequences make String.format throw ends up with the generic "incorrect" toast.
     */
    private void testUrl(EditText sourceText, View view) {
        String template = sourceText.getText().toString().trim();
        if (template.length() == 0) {
            showToast(R.string.not_text_data, 0);
            return;
        }
        if (!template.contains("%s")) {
            showToast(R.string.edit_web_dict_spot_info, 0);
            return;
        }
        if (!template.contains("://")) {
            Toast.makeText(this, "Not a URL. Ex. it should be http://...", Toast.LENGTH_SHORT).show();
            return;
        }
        String message = "The URL incorrect.";
        try {
            Intent intent = new Intent();
            Uri parse = Uri.parse(String.format(template, "시험"));
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(parse);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Returning here skips the error toast; only the two catch paths reach it.
            return;
        } catch (ActivityNotFoundException unused) {
            message = "No application found which can open the file";
        } catch (Exception unused2) {
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the edit dialog's OK button. On any failed check it shows a toast and returns
     * without dismissing, so the user can correct the input. Otherwise it copies each changed
     * field into the entry and sets adapter.changed when anything differs. A new entry starts with
     * a null name, so any non-empty name counts as a change, which means new entries are always
     * appended to both entries and the adapter.
     */
    private void saveEntry(EditText majorEdit, DictionaryEntry dictionaryEntry, EditText sourceEdit, EditText explainEdit, Button shiftButton, CheckBox enabledCheck, boolean isEdit, View view) {
        String majorText = majorEdit.getText().toString().trim();
        if (majorText.length() == 0) {
            showToast(R.string.empty_major_name, 0);
            return;
        }
        // The name is only compared here and assigned further down, so a missing or bad URL
        // template leaves the entry untouched.
        boolean changed = !majorText.equals(dictionaryEntry.name);
        String sourceText = sourceEdit.getText().toString().trim();
        if (sourceText.length() == 0) {
            showToast(R.string.not_text_data, 0);
            return;
        }
        if (!sourceText.contains("%s")) {
            showToast(R.string.edit_web_dict_spot_info, 0);
            return;
        }
        if (changed) {
            dictionaryEntry.name = majorText;
        }
        // The comparison is against the effective source, so re-saving an entry unchanged does not
        // set a user source.
        if (!sourceText.equals(dictionaryEntry.getEffectiveSource())) {
            dictionaryEntry.setUserSource(sourceText);
            changed = true;
        }
        String explainText = explainEdit.getText().toString().trim();
        if (!explainText.equals(dictionaryEntry.explain)) {
            dictionaryEntry.explain = explainText;
            changed = true;
        }
        int shiftValue = 0;
        try {
            // The shift comes back from the button label that pickShiftNumber maintains; text that
            // is not a number gives 0.
            shiftValue = Integer.valueOf(shiftButton.getText().toString().trim());
        } catch (Exception ignored) {
        }
        if (shiftValue != dictionaryEntry.shift) {
            dictionaryEntry.shift = shiftValue;
            changed = true;
        }
        boolean enabled = enabledCheck.isChecked();
        if (enabled != dictionaryEntry.enabled) {
            dictionaryEntry.enabled = enabled;
            changed = true;
        }
        if (changed && adapter != null) {
            if (!isEdit) {
                // A new entry is added to both lists, so it shows up even while a filter is
                // active, and it is then scrolled into view as the last row.
                entries.add(dictionaryEntry);
                adapter.add(dictionaryEntry);
                KoreanMemoUtils.scrollToPosition(dropList, adapter.getCount() - 1);
            }
            adapter.changed = true;
            adapter.notifyDataSetChanged();
        }
        dialog.dismiss();
    }

    private void onPopupItem(ActionMenu menu, int which) {
        onMenuItem(which);
    }

    /**
     * Removes the entry from both the adapter and the master list so that later filtering cannot
     * bring it back, and marks the data as unsaved.
     */
    private void deleteEntry(DictionaryEntry dictionaryEntry, DialogInterface dialog, int which) {
        adapter.remove(dictionaryEntry);
        adapter.changed = true;
        entries.remove(dictionaryEntry);
    }

    /**
     * Index 0 (properties) reopens the edit dialog in edit mode on the same object, and index 1
     * (delete) asks for confirmation first; these indices match the items added in showItemMenu.
     */
    private void onItemMenu(DictionaryEntry dictionaryEntry, ChoiceDialog dialog, int which) {
        if (which == 0) {
            showEditDialog(true, dictionaryEntry);
        } else if (which == 1) {
            if (this.dialog == null || !this.dialog.isShowing()) {
                String message = getString(R.string.confirm_delete_item1) + dictionaryEntry.name + getString(R.string.confirm_delete_item3);
                this.dialog = new AlertDialog.Builder(this).setTitle("Confirm Delete...")
                        .setMessage(message)
                        .setIcon(R.drawable.eraser)
                        .setNegativeButton(R.string.cancel, (di, id) -> cancelDelete(di, id))
                        .setPositiveButton(R.string.ok, (di, id) -> deleteEntry(dictionaryEntry, di, id))
                        .create();
                this.dialog.show();
            }
        }
    }

    private void showTextToast(String text, int yOffset, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }

    /**
     * Builds the form in code and uses it for both new and existing entries. The fields are filled
     * only when isEdit is true, but the shift button and check box always take their values from
     * the entry passed in.
     */
    private void showEditDialog(boolean isEdit, DictionaryEntry dictionaryEntry) {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(isEdit ? R.string.properties_name : R.string.new_item);

            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);

            TextView labelMajor = new TextView(this);
            labelMajor.setText(R.string.major_name);
            content.addView(labelMajor);

            EditText majorInput = new EditText(this);
            if (isEdit && dictionaryEntry.name != null) {
                majorInput.setText(dictionaryEntry.name);
            }
            content.addView(majorInput);

            TextView labelExplain = new TextView(this);
            labelExplain.setText(R.string.explain_name);
            content.addView(labelExplain);

            EditText explainInput = new EditText(this);
            if (isEdit && dictionaryEntry.explain != null) {
                explainInput.setText(dictionaryEntry.explain);
            }
            content.addView(explainInput);

            TextView labelTemplate = new TextView(this);
            labelTemplate.setText(R.string.edit_web_dict_spot);
            content.addView(labelTemplate);

            EditText templateInput = new EditText(this);
            if (isEdit && dictionaryEntry.getEffectiveSource() != null) {
                templateInput.setText(dictionaryEntry.getEffectiveSource());
            }
            content.addView(templateInput);

            LinearLayout shiftRow = new LinearLayout(this);
            shiftRow.setOrientation(LinearLayout.HORIZONTAL);

            TextView labelShift = new TextView(this);
            labelShift.setText(R.string.edit_web_shift_pos);
            shiftRow.addView(labelShift);

            Button shiftButton = new Button(this);
            shiftButton.setText(String.valueOf(dictionaryEntry.shift));
            shiftButton.setOnClickListener(v -> pickShiftNumber(shiftButton, v));
            shiftRow.addView(shiftButton);
            content.addView(shiftRow);

            CheckBox enabledCheck = new CheckBox(this);
            enabledCheck.setText(R.string.edit_web_enable);
            enabledCheck.setChecked(dictionaryEntry.enabled);
            // The enabled check box is shown only when editing; a new entry keeps whatever enabled
            // value DictionaryEntry starts with, and saveEntry reads that same value back from the
            // hidden box.
            if (isEdit) {
                content.addView(enabledCheck);
            }

            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(content);
            builder.setView(scrollView);

            // These button listeners only create the buttons. The positive and neutral ones are
            // overridden after show(), and only Cancel keeps its default close behaviour.
            builder.setPositiveButton(R.string.ok, (d, w) -> confirmEdit(d, w));
            builder.setNegativeButton(R.string.cancel, (d, w) -> cancelEdit(d, w));
            builder.setNeutralButton(R.string.test, (d, w) -> ignoreTest(d, w));

            dialog = builder.create();
            dialog.show();

            // Replace the default button handlers so the dialog stays open on invalid input
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                    saveEntry(majorInput, dictionaryEntry, templateInput, explainInput,
                            shiftButton, enabledCheck, isEdit, v));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    testUrl(templateInput, v));
        }
    }

    /**
     * Handles the popup menu ids 2 (search toolbar), 4 (explain text), 10 (sort), 15 (reset to
     * default) and 20 (readme); any other id returns false.
     */
    private boolean onMenuItem(int which) {
        int status;
        switch (which) {
            case 2:
                SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);
                // Toggles the value stored under search_web_dict_toolbar. The preference is only
                // changed when the search frame is found, but apply() still runs either way.
                boolean enabled = !prefs.getBoolean("search_web_dict_toolbar", false);
                SharedPreferences.Editor editor = prefs.edit();
                String statusText = getString(enabled ? R.string.on : R.string.off);

                LinearLayout searchFrame = findViewById(R.id.SearchFrame);
                if (searchFrame != null) {
                    if (enabled) {
                        searchFrame.setVisibility(View.VISIBLE);
                        // Turning the search bar on reapplies whatever is already in the box;
                        // turning it off clears searchText, so the list returns to every entry.
                        editor.putBoolean("search_web_dict_toolbar", true);
                        if (searchInput != null) {
                            searchText = searchInput.getText().toString().trim();
                        }
                    } else {
                        searchFrame.setVisibility(View.GONE);
                        editor.remove("search_web_dict_toolbar");
                        searchText = null;
                        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                    if (adapter != null) {
                        adapter.setItems(filterEntries(false));
                    }
                    String totalText = getString(R.string.total_head) + String.valueOf(adapter.getCount()) + getString(R.string.total_tail);
                    showTextToast(statusText + "\n" + totalText, 0, 16);
                }
                editor.apply();
                return true;
            case 4:
                // The explain toggle is saved to preferences right away, and onStart reads it back
                // each time the activity starts.
                showExplain = !showExplain;
                status = showExplain ? R.string.on : R.string.off;
                showToast(status, 0);
                if (adapter != null) {
                    adapter.setShowExplain(showExplain, true);
                }
                SharedPreferences.Editor prefEditor = KoreanMemoUtils.getEditor(this);
                prefEditor.putBoolean("web_dict_show_explain", showExplain);
                prefEditor.apply();
                return true;
            case 10:
                // The sort items are handled by sortEntries by index: 0 sorts ascending, 1
                // descending, and 2 enters manual drag mode.
                new AlertDialog.Builder(this)
                        .setItems(R.array.sort_classify, (d, w) -> sortEntries(d, w))
                        .show();
                return true;
            case 15:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.reset_default)
                        .setPositiveButton(R.string.ok, (d, w) -> resetDefault(d, w))
                        .setNegativeButton(R.string.cancel, (d, w) -> cancelReset(d, w))
                        .show();
                return true;
            case 20:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(R.string.edit_web_dictionary_info)
                        .setNeutralButton(R.string.quit, (d, w) -> closeReadme(d, w))
                        .show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens a new menu only when none is showing. The reset item is offered only when
     * web_dictionary.xml exists in the directory that resetDefault deletes from.
     */
    private boolean showPopupMenu(View view) {
        if (popupMenu == null || !popupMenu.isShowing()) {
            popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
            popupMenu.setOnItemClickListener((menu, which) -> onPopupItem(menu, which));
            popupMenu.addItem(0, 2, 0, R.string.searchState);
            String explainLabel = getString(R.string.explain_name) + ":" + getString(showExplain ? R.string.on : R.string.off);
            popupMenu.addItem(2, 4, 0, explainLabel);
            popupMenu.addItem(3, 10, 0, R.string.ugp_sort);
            File resetFile = new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml");
            if (resetFile.exists()) {
                popupMenu.addItem(3, 15, 0, R.string.reset_default);
            }
            popupMenu.addItem(3, 20, 0, R.string.readme);
            popupMenu.show(view);
            popupMenu.setStyle(4);
        }
        return true;
    }

    /**
     * The list already filters on every keystroke, so Enter only hides the keyboard; it consumes
     * just the key-down of Enter and passes every other key on.
     */
    private boolean onSearchKey(View searchView, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        return true;
    }

    /**
     * Reorders only the adapter; the master list gets the new order only when confirmManSort
     * copies the adapter's items back.
     */
    private void moveItem(int fromIndex, int toIndex) {
        DictionaryEntry item = adapter.getItem(fromIndex);
        adapter.remove(item);
        adapter.insert(item, toIndex);
        adapter.changed = true;
    }

    private static void cancelEdit(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The entry comes from the row view's tag under tag_show_content, so the menu always acts on
     * the exact object shown in that row.
     */
    private void showItemMenu(View itemView) {
        DictionaryEntry entry = (DictionaryEntry) itemView.getTag(R.id.tag_show_content);
        ChoiceDialog menu = new ChoiceDialog(this, 0);
        menu.addItem(0, R.string.properties_name);
        menu.addItem(1, R.string.delete_name);
        menu.setOnItemClickListener((d, which) -> onItemMenu(entry, d, which));
        menu.show(itemView);
        menu.setStyle(4);
    }

    /**
     * Placeholder for the positive button, whose click listener showEditDialog replaces with
     * saveEntry after the dialog is shown.
     */
    private static void confirmEdit(DialogInterface dialog, int which) {
    }

    /**
     * Leaves manual sort mode without keeping the dragged order; the adapter is rebuilt from the
     * unchanged master list, with the saved search applied again if the search bar preference is
     * on.
     */
    private void cancelManSort(View view) {
        findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.llManSort).setVisibility(View.GONE);
        adapter.setCheckMode(false);
        dropList.setDropListener(null);
        if (KoreanMemoUtils.getPreferences((Context) this).getBoolean("search_web_dict_toolbar", false)) {
            findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
            searchText = searchInput.getText().toString().trim();
        }
        adapter.setItems(filterEntries(false));
    }

    private static void cancelDelete(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void confirmManSort(View view) {
        findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.llManSort).setVisibility(View.GONE);
        // The adapter holds every entry here because sortEntries cleared the search before
        // entering this mode, so copying its items keeps the whole list in the dragged order.
        entries = adapter.getItems();
        adapter.setCheckMode(false);
        dropList.setDropListener(null);
        if (KoreanMemoUtils.getPreferences((Context) this).getBoolean("search_web_dict_toolbar", false)) {
            findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
            searchText = searchInput.getText().toString().trim();
            adapter.setItems(filterEntries(false));
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private static void closeReadme(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Does the same as turning the search bar off from the menu: it hides the frame and the
     * keyboard, removes the preference, and shows every entry again with a total count.
     */
    private void hideSearch(View view) {
        LinearLayout searchFrame = findViewById(R.id.SearchFrame);
        if (searchFrame != null) {
            searchFrame.setVisibility(View.GONE);
        }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        SharedPreferences.Editor prefs = KoreanMemoUtils.getEditor(this);
        prefs.remove("search_web_dict_toolbar");
        prefs.apply();
        searchText = null;
        if (adapter != null) {
            adapter.setItems(filterEntries(false));
            String statusText = getString(R.string.off);
            String totalText = getString(R.string.total_head) + String.valueOf(adapter.getCount()) + getString(R.string.total_tail);
            showTextToast(statusText + "\n" + totalText, 0, 16);
        }
    }

    private static void cancelReset(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The entry starts with a null source and null name, which is what lets saveEntry treat it as
     * changed and append it.
     */
    private void addNewEntry(View view) {
        try {
            showEditDialog(false, new DictionaryEntry(null));
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the file and then reads entries from the same path, replacing the master list;
     * adapter.changed is cleared so leaving afterwards does not ask to save.
     */
    private void resetDefault(DialogInterface dialog, int which) {
        dialog.dismiss();
        File file = new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml");
        if (file.exists()) {
            file.delete();
            entries = new WebDictionaryLoader().readEntries(this, file);
            adapter.setItems(filterEntries(false));
            adapter.changed = false;
            WebDictionaryLoader.reset();
        }
    }

    /**
     * Clearing the text also triggers the text watcher; the filter runs again here with the count
     * toast and the keyboard is shown so the user can type a new query.
     */
    private void clearSearch(View view) {
        searchInput.setText("");
        searchText = null;
        if (adapter != null) {
            adapter.setItems(filterEntries(true));
        }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, 0);
    }

    private void sortEntries(DialogInterface dialog, int which) {
        dialog.dismiss();
        DictionaryAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // Manual sort needs the full list: the search is cleared and its frame hidden because
        // confirmManSort later takes the adapter's order as the new master list.
        if (which == 2) {
            if (adapter.isCheckMode()) {
                return;
            }
            findViewById(R.id.SearchFrame).setVisibility(View.GONE);
            findViewById(R.id.TopFrame).setVisibility(View.GONE);
            findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
            searchText = null;
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            adapter.setCheckMode(true);
            TouchListView listView = dropList;
            if (listView != null) {
                // The first row is measured with unconstrained specs so the drag list
                // knows the row height.
                View sampleView = adapter.getView(0, null, listView);
                sampleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                dropList.setItemHeight(sampleView.getMeasuredHeight());
                dropList.setDropListener(dropListener);
            }
            adapter.setItems(filterEntries(false));
        } else {
            boolean descending = which == 1;
            // Sorting happens in place on the master list, so the new order is what gets saved,
            // and the visible subset is filtered again from it.
            Collections.sort(entries, (a, b) -> compareEntries(descending, a, b));
            adapter.setItems(filterEntries(false));
            adapter.changed = true;
        }
    }

    private void onBackClick(View view) {
        confirmExit();
    }

    private static void cancelExit(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Discards the edits by finishing without writing. The result is -1 (RESULT_OK) when
     * WebDictionaryLoader.names is null and 0 (RESULT_CANCELED) otherwise.
     */
    private void abandonChanges(DialogInterface dialog, int which) {
        dialog.dismiss();
        setResult(WebDictionaryLoader.names == null ? -1 : 0, null);
        finish();
    }

    /**
     * Writes the master list, not the filtered view, so hidden entries are saved too; the loader
     * is reset and the result is always RESULT_OK.
     */
    private void saveAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        File file = new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml");
        new WebDictionaryLoader().writeEntries(file, entries);
        adapter.changed = false;
        WebDictionaryLoader.reset();
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Called by both the back arrow and the hardware Back key. It asks only when adapter.changed
     * is set and otherwise finishes at once with the same result rule as abandonChanges.
     */
    public void confirmExit() {
        if (adapter != null && adapter.changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_website_list).setIcon(R.drawable.testing)
                    .setMessage(R.string.settingDataChanged)
                    .setPositiveButton(R.string.save, (d, w) -> saveAndExit(d, w));
            builder.setNeutralButton(R.string.abandon, (d, w) -> abandonChanges(d, w));
            builder.setNegativeButton(R.string.cancel, (d, w) -> cancelExit(d, w));
            builder.show();
        } else {
            setResult(WebDictionaryLoader.names == null ? -1 : 0, null);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.edit_webdict_activity);
        if (!KoreanMemoUtils.isPremium(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(v -> onBackClick(v));

        SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);
        View searchFrame = findViewById(R.id.SearchFrame);
        searchInput = findViewById(R.id.search_keyword5);

        // Restores whether the search bar is shown; any text already in the box becomes the
        // filter.
        if (prefs.getBoolean("search_web_dict_toolbar", false)) {
            if (searchFrame != null) {
                searchFrame.setVisibility(View.VISIBLE);
            }
            searchText = searchInput.getText().toString().trim();
        } else {
            if (searchFrame != null) {
                searchFrame.setVisibility(View.GONE);
            }
            searchText = null;
        }

        searchInput.setOnKeyListener((searchView, keyCode, event) -> onSearchKey(searchView, keyCode, event));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering while typing happens only when the search frame is visible, so text
                // left in a hidden box never filters the list.
                if (findViewById(R.id.SearchFrame).getVisibility() == View.VISIBLE) {
                    searchText = searchInput.getText().toString().trim();
                    Button eraseButton = findViewById(R.id.btnErase5);
                    eraseButton.setVisibility(searchText.length() != 0 ? View.VISIBLE : View.GONE);
                    if (adapter != null) {
                        adapter.setItems(filterEntries(true));
                    }
                }
            }
        });

        ((Button)findViewById(R.id.btnErase5)).setOnClickListener(v -> clearSearch(v));

        File dictFile = new File(KoreanMemoUtils.getWebdictDirectory(false), "web_dictionary.xml");
        // The entries must be loaded before the adapter is built, because filterEntries reads them
        // to produce the adapter's first items.
        entries = new WebDictionaryLoader().readEntries(this, dictFile);
        adapter = new DictionaryAdapter(this, filterEntries(false));
        setListAdapter(adapter);
        adapter.setShowExplain(showExplain, false);
        adapter.setRowClickListener(clickListener);
        // The layout's list is expected to be a TouchListView; the drag listener and item height
        // are set on it later, in sortEntries.
        dropList = (TouchListView) getListView();

        ImageView menuButton = findViewById(R.id.ivMenu);
        if (menuButton != null) {
            menuButton.setOnClickListener(v -> showPopupMenu(v));
        }

        ImageView newEntryButton = findViewById(R.id.ivNewItem);
        if (newEntryButton != null) {
            newEntryButton.setOnClickListener(v -> addNewEntry(v));
        }

        ImageView hideSearchButton = findViewById(R.id.toolbar_hide);
        if (hideSearchButton != null) {
            hideSearchButton.setOnClickListener(v -> hideSearch(v));
        }

        Button okButton = findViewById(R.id.btnOK);
        if (okButton != null) {
            okButton.setOnClickListener(v -> confirmManSort(v));
        }

        Button cancelButton = findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> cancelManSort(v));
        }

        try {
            LinearLayout adLayout = findViewById(R.id.linearLayoutAdmob6);
            // Premium users get no AdView at all, so the pause, resume and destroy calls further
            // down skip it through their null checks.
            if (KoreanMemoUtils.isPremium(this)) {
                adLayout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if (adView != null && adLayout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                adLayout.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Menu key opens the same popup as the on-screen menu icon.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View menuButton = findViewById(R.id.ivMenu);
            if (menuButton != null) {
                menuButton.callOnClick();
            }
            return true;
        }
        // Back goes through confirmExit so that unsaved edits are offered for saving instead of
        // being lost.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (adapter != null) {
            // Each resume leaves drag mode by turning off check mode and removing the drop
            // listener.
            adapter.setCheckMode(false);
            dropList.setDropListener(null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start with a default of true, so the toggle in onMenuItem lasts across
        // launches; the value set in onCreate comes from the field's default because onStart runs
        // later.
        showExplain = KoreanMemoUtils.getPreferences((Context) this).getBoolean("web_dict_show_explain", true);
        if (adapter != null)
            adapter.setShowExplain(showExplain, true);
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // The low four bits are the screen-size class. On extra-large screens (value 4) the whole
        // screenLayout is set to 3, the large size, only while the superclass opens the menu, and
        // then restored.
        if ((config.screenLayout & 15) > 3) {
            int originalSize = config.screenLayout;
            config.screenLayout = 3;
            super.openOptionsMenu();
            config.screenLayout = originalSize;
        } else {
            super.openOptionsMenu();
        }
    }
}
