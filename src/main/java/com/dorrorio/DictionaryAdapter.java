/*
 * Shows a list of web dictionary entries as rows built from edit_webdict_list_row, with one row
 * per entry. Each row shows the entry name and, when showExplain is on, its explanation, both
 * parsed as HTML. A check image flips the entry's enabled flag and raises the changed flag, which
 * the caller can read back together with getItems. The icon is shown only in check mode. Taps on
 * either text line go to the listener set by setRowClickListener, which can read the entry from
 * the view's tag_show_content tag.
 */
package com.dorrorio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.List;

class DictionaryAdapter extends ArrayAdapter<DictionaryEntry> {

    /**
     * Holds the child views found once when a row is inflated, so a recycled row is bound without
     * another findViewById.
     */
    private class ViewHolder {

        LinearLayout rowLayout;
        ImageView checkBox;
        TextView row1Text;
        ImageView icon;
        TextView row2Text;
    }

    private LayoutInflater inflater = null;
    private boolean checkMode;  // if true, shows icon. if false, hide icon
    /**
     * When false, the explanation line is hidden even if the entry has text for it; it starts as
     * true.
     */
    private boolean showExplain;
    /**
     * Set by every checkbox toggle; only the constructor clears it, so the caller can tell whether
     * any enabled flag was flipped.
     */
    boolean changed;
    // row click listener
    private View.OnClickListener rowClickListener = null;

    DictionaryAdapter(Context context, List<DictionaryEntry> entries) {
        super(context, R.layout.edit_webdict_list_row, entries);
        this.inflater = LayoutInflater.from(context);
        showExplain = true;
        checkMode = false;  // default. hide icon
        changed = false;
    }

    /**
     * On API 24 and above this uses the two-argument call with legacy mode; older versions use the
     * deprecated one-argument call, which the annotations keep quiet.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Spanned toSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * The view is the row's check image, and the entry comes from the tag that getView set. The
     * image is swapped here directly, so the row updates without notifyDataSetChanged.
     */
    private void toggleCheck(View view) {
        DictionaryEntry entry = (DictionaryEntry) view.getTag(R.id.tag_show_content);
        entry.enabled = !entry.enabled;
        changed = true;
        ((ImageView) view).setImageResource(entry.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }

    void setRowClickListener(View.OnClickListener listener) {
        rowClickListener = listener;
    }

    /**
     * Replaces the contents. A null or empty list leaves the adapter empty, and the notify is
     * still sent so that visible rows clear.
     */
    void setItems(List<DictionaryEntry> entries) {
        clear();
        if (entries != null && entries.size() > 0) {
            addAll(entries);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows already on screen keep their icon visibility until the next rebind.
     */
    void setCheckMode(boolean mode) {
        checkMode = mode;
    }

    /**
     * Passing false for refresh lets the caller change several settings and then notify once.
     */
    void setShowExplain(boolean flg, boolean refresh) {
        showExplain = flg;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    boolean isCheckMode() { return checkMode; }

    /**
     * Builds a new list in adapter order. Adding to it or removing from it leaves the adapter
     * alone, but it holds the same entry objects, so edits to an entry are shared.
     */
    List<DictionaryEntry> getItems() {
        List<DictionaryEntry> list = new ArrayList<>();
        int length = getCount();
        for (int pos = 0;pos < length;pos++) {
            list.add(getItem(pos));
        }
        return list;
    }

    /**
     * Ids are plain positions, so they are not stable across setItems.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.edit_webdict_list_row, parent, false);
            holder = new ViewHolder();
            holder.checkBox = convertView.findViewById(R.id.modify);
            holder.row1Text = convertView.findViewById(R.id.row1_text_view);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.row2Text = convertView.findViewById(R.id.row2_text_view);
            holder.rowLayout = convertView.findViewById(R.id.row_linear_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Outside check mode, a recycled row whose height is anything but WRAP_CONTENT is set
            // back so it sizes to its content; in check mode the height is left as it is.
            if (!checkMode) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    convertView.setLayoutParams(lp);
                }
            }
        }

        // A position past the end gets the row back without binding any data.
        if (position >= getCount()) {
            return convertView;
        }

        DictionaryEntry entry = getItem(position);
        if (entry != null) {

            // A null or empty name hides the first line instead of leaving a blank one.
            if (entry.name != null && entry.name.length() > 0) {
                holder.row1Text.setText(toSpanned(entry.name));
                holder.row1Text.setTextSize(KoreanMemoUtils.defaultPadding);
                holder.row1Text.setVisibility(View.VISIBLE);
            } else {
                holder.row1Text.setVisibility(View.GONE);
            }
            if (showExplain && entry.explain != null && entry.explain.length() > 0) {
                holder.row2Text.setText(toSpanned(entry.explain));

                // The explanation uses 70% of the name's size; for example, if defaultPadding is
                // 20 the name is 20 and the explanation 14.
                holder.row2Text.setTextSize(KoreanMemoUtils.defaultPadding * 0.7f);
                holder.row2Text.setVisibility(View.VISIBLE);
            } else {
                holder.row2Text.setVisibility(View.GONE);
            }
            // With three rows, 0 gets the top panel, 1 the middle and 2 the bottom. A single row
            // is both first and last, and position 0 is tested first, so it gets the top panel.
            if (position == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_top_selector);
            } else if (position == getCount()-1) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_bottom_selector);
            } else {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_mid_selector);
            }
            holder.checkBox.setImageResource(entry.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
            holder.checkBox.setClickable(true);
            // The tag and listener are set again on every bind, so a recycled checkbox toggles the
            // entry it now shows, not the one it showed before.
            holder.checkBox.setTag(R.id.tag_show_content, entry);

            holder.checkBox.setOnClickListener(view ->
                    toggleCheck(view)
            );
            holder.icon.setVisibility(checkMode? View.VISIBLE : View.GONE);

            // Both text lines carry the entry and share the listener. If no listener was set, the
            // texts get a null click listener.
            holder.row1Text.setTag(R.id.tag_show_content, entry);
            holder.row1Text.setOnClickListener(rowClickListener);
            holder.row2Text.setTag(R.id.tag_show_content, entry);
            holder.row2Text.setOnClickListener(rowClickListener);
        }

        return convertView;
    }
}
