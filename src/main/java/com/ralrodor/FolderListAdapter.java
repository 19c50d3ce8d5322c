/*
 * Shows folder items as list rows and lets the user edit an item's date and flags from a dialog.
 * getView fills each recycled row from its FolderItem. It chooses an icon or a check box and a
 * date badge, and picks which view takes clicks. It also stores the item under
 * R.id.tag_show_content, so the row, check and date listeners can read it back from the clicked
 * view. The date listener builds the edit dialog; its OK button writes changes into the item,
 * redraws the list and sets the changed flag, which select() also sets, for the owner to read.
 */
package com.ralrodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class FolderListAdapter extends ArrayAdapter<FolderItem> {
    /**
     * Static, so one selection is shared by every adapter instance; applyIcon compares each row's
     * name against it.
     */
    static FolderItem selectedItem = null;

    /**
     * Tint table indexed by the item name's hash; the entries carry zero alpha, which applyIcon
     * replaces with 159 (255 * 5 / 8) when it rebuilds the colour from HSV.
     */
    private final int[] colors = {
            0x00EA0000, 0x00EC6600, 0x00EFEF00, 0x0000DA00, 0x000000EA,
            0x008000EF, 0x00FA8C83, 0x00FDA930, 0x00F3FF7F, 0x0085FA5D,
            0x006969FA, 0x00FF80FF, 0x00EA3000, 0x00EC9600, 0x00EFEF30,
            0x0000DA30, 0x000030EA, 0x008030EF, 0x00FABC83, 0x00FDA960,
            0x00F3FFAF, 0x0085FA8D, 0x009969FA, 0x00FFB0FF, 0x00EA6000,
            0x00ECB600, 0x00EFEF60, 0x0000DA60, 0x000060EA, 0x008060EF,
            0x00FAEC83, 0x00FDA990, 0x00F3FFEF, 0x0085FABD, 0x00C969FA,
            0x00FFE0FF, 0x00EF0060, 0x00800000, 0x009A9A1B, 0x00008000,
            0x000080FF, 0x00FF00FF,
    };

    private LayoutInflater inflater;
    private boolean showDetail;
    private boolean showIcons;
    private boolean showOptions = false;
    private boolean showDates;
    boolean changed;
    private View.OnClickListener rowClickListener;
    private View.OnClickListener checkClickListener;
    boolean checkMode;
    boolean checkStateShown;

    FolderListAdapter(Context context, List<FolderItem> _list) {
        super(context, R.layout.my_folder_list_row, _list);
        inflater = LayoutInflater.from(context);
        showDetail = true;
        showIcons = false;
        showDates = true;
        changed = false;
        rowClickListener = null;
        checkClickListener = null;
        checkMode = false;
        checkStateShown = false;
    }

    /**
     * Item names and explanations are parsed as HTML, so markup in them is rendered rather than
     * shown literally; API 24 and later take the explicit legacy mode, older versions the
     * one-argument form.
     */
    private Spanned toHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            @SuppressWarnings("deprecation") Spanned result = Html.fromHtml(html);
            return result;
        }
    }

    private void applyIcon(ImageView imageView, FolderItem item) {
        int iconId = R.drawable.new_document;
        boolean checked = false;

        // Selection is matched by the hash code of the name, not by object identity, so a reloaded
        // item with the same name still shows as selected. A selected item whose name is null
        // throws inside the try and counts as no selection.
        int selectedHashCode = 0;
        int currentHashCode = item.name != null ? item.name.hashCode() : 0;
        boolean hasSelection = false;
        try {
            if (selectedItem != null) {
                selectedHashCode = selectedItem.name.hashCode();
                hasSelection = true;
            }
        } catch (Exception ex) {
            // nothing to do
        }

        if (hasSelection && selectedHashCode == currentHashCode)
            checked = true;

        // Directories, word folders and links keep one icon whatever the selection; word books and
        // every other type switch to the open-book icon when selected.
        if (item.type == FileType.eDirectory) {
            iconId = R.drawable.folder_icon;
            imageView.setImageResource(iconId);
        } else if (item.type == FileType.eWordFolder) {
            iconId = R.drawable.folder2_icon;
            imageView.setImageResource(iconId);
        } else if (item.type == FileType.eURL || item.type == FileType.eGoogleDrive) {
            iconId = R.drawable.web_link;
            imageView.setImageResource(iconId);
        } else if (item.type == FileType.eWordBook) {
            if (!checked)
                iconId = R.drawable.word_book;
            else
                iconId = R.drawable.word_openbook;
            imageView.setImageResource(iconId);
        } else {
            if (checked)
                iconId = R.drawable.word_openbook;
            else
                iconId = R.drawable.new_document;
            imageView.setImageResource(iconId);
        }
        float[] hsv = new float[3];
        // The same name always gets the same tint: a name hashing to 100 uses colors[100 % 42],
        // that is colors[16], and a hash of -85 uses colors[1].
        int colorId = Math.abs(currentHashCode) % colors.length;
        Color.colorToHSV(colors[colorId], hsv);
        imageView.setColorFilter(Color.HSVToColor(255 * 5 / 8, hsv));
        imageView.setBackgroundResource(R.drawable.iv_bg_oval);
    }

    /**
     * The first matching state sets the badge colour: a disabled item beats read, read beats
     * auto-open, and the options colour applies only when none of those holds.
     */
    private void applyDateStyle(TextView view, FolderItem item) {
        view.setBackgroundResource(R.drawable.date_frame);
        int defaultColor = 0x00019E97;
        if (!item.enable)
            defaultColor = 0x00BBC33C;
        else if (item.read)
            defaultColor = 0x00D01314;
        else if (item.open)
            defaultColor = 0x00BB3CC3;
        else if (showOptions)
            defaultColor = 0x000AA00A;
        float[] hsv = new float[3];
        Color.colorToHSV(defaultColor, hsv);
        // MULTIPLY tints the frame drawable; as in applyIcon, the alpha of 159 comes from
        // HSVToColor.
        view.getBackground().setColorFilter(Color.HSVToColor(255 * 5 / 8, hsv), PorterDuff.Mode.MULTIPLY);
    }

    void setRowClickListener(View.OnClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
    }

    /**
     * Stamps the item with the current time and sets changed for the owner; the new selection is
     * drawn on the next redraw, which this method does not request.
     */
    void select(FolderItem fi) {
        selectedItem = fi;
        fi.updated = System.currentTimeMillis();
        changed = true;
    }

    /**
     * A null or empty list leaves the adapter empty; notifyDataSetChanged redraws the rows either
     * way.
     */
    void replaceItems(List<FolderItem> list) {
        clear();
        if (list != null && list.size() > 0)
            addAll(list);
        notifyDataSetChanged();
    }

    void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    /**
     * nxf chooses whether to redraw now; with false the new setting shows on the next redraw.
     */
    void setShowDetail(boolean showDetail, boolean nxf) {
        this.showDetail = showDetail;
        if (nxf)
            notifyDataSetChanged();
    }

    boolean isShowIcons() {
        return showIcons;
    }

    /**
     * Builds a new list in adapter order, so adding to or removing from it does not change the
     * adapter, though its elements are the adapter's own item objects.
     */
    List<FolderItem> getItems() {
        List<FolderItem> items = new ArrayList<FolderItem>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            items.add(getItem(i));
        }
        return items;
    }

    void setCheckClickListener(View.OnClickListener checkClickListener) {
        this.checkClickListener = checkClickListener;
    }

    /**
     * Takes effect on the next redraw or dialog: it decides whether the edit dialog offers the
     * enable and auto-open boxes and whether applyDateStyle may use its options colour.
     */
    void setShowOptions(boolean showOptions) {
        this.showOptions = showOptions;
    }

    /**
     * Date being edited in the dialog, in epoch milliseconds: onClick seeds it from the item,
     * onDatePicked replaces it and saveChanges writes it back. One field serves every dialog this
     * adapter opens.
     */
    private long dateValue = 0;

    void setShowDates(boolean b, boolean nxf) {
        showDates = b;
        if (nxf)
            notifyDataSetChanged();
    }

    /**
     * Entering or leaving check mode shows the check boxes first (checkStateShown false), hides
     * the side icon and redraws.
     */
    void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        this.checkStateShown = false;
        showIcons = false;
        notifyDataSetChanged();
    }

    /**
     * Only sets the flags; the caller must redraw for the check boxes to change.
     */
    void setAllChecked(boolean checkMode) {
        int sz = getCount();
        for (int i = 0; i < sz; i++) {
            FolderItem fi = getItem(i);
            if (fi != null)
                fi.checked = checkMode;
        }
    }

    /**
     * The id is just the position, so it does not follow an item when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    private class ViewHolder {
        ImageView icon;
        ImageView modifyButton;
        TextView row1Text;
        TextView row2Text;
        TextView wordNumberText;
        TextView dateText;
        LinearLayout rowLayout;
    }

    /**
     * Blocks a second dialog from being built while onClick is still running; it is cleared as
     * soon as show() returns, not when the dialog closes.
     */
    private boolean busy = false;

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        // DatePicker months are zero-based like Calendar.MONTH, so they pass through unchanged;
        // the time is set to local midnight, so picking the same day twice gives the same value.
        private void onDatePicked(Button button, DatePicker view, int year, int month, int dayOfMonth) {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            myCalendar.set(Calendar.HOUR_OF_DAY, 0);
            myCalendar.set(Calendar.MINUTE, 0);
            myCalendar.set(Calendar.SECOND, 0);
            myCalendar.set(Calendar.MILLISECOND, 0);
            Date date = myCalendar.getTime();
            dateValue = date.getTime();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            button.setText(df.format(dateValue));
        }

        // The picker opens on today's date, not on the item's current date.
        private void showDatePicker(Button button, View view) {
            try {
                Calendar myCalendar = Calendar.getInstance();
                int year = myCalendar.get(Calendar.YEAR);
                int month = myCalendar.get(Calendar.MONTH);
                int dayOfMonth = myCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(inflater.getContext(), (view1, year1, month1, dayOfMonth1) -> onDatePicked(button, view1, year1, month1, dayOfMonth1), year, month, dayOfMonth);
                datePickerDialog.show();
            } catch (Exception ex) {
                // nothing to do
            }
        }

        // Reads the item from the tag on the clicked date view and compares each field first, so
        // changed is set only when something differs. Boxes left out because showOptions was off
        // still hold the item's values, so they never count as a change. A change to enable also
        // notifies CloudSync.
        private void saveChanges(View view, CheckBox readCheckBox, CheckBox enabledCheckBox, CheckBox autoOpenCheckBox
                , DialogInterface dialog, int which) {
            try {
                FolderItem tag = (FolderItem) view.getTag(R.id.tag_show_content);
                if (tag != null) {
                    // This local flag shadows the adapter field, which is set through
                    // FolderListAdapter.this below.
                    boolean changed = false;
                    if (tag.updated != dateValue) {
                        tag.updated = dateValue;
                        changed = true;
                    }
                    if (readCheckBox.isChecked() != tag.read) {
                        tag.read = readCheckBox.isChecked();
                        changed = true;
                    }
                    if (enabledCheckBox.isChecked() != tag.enable) {
                        tag.enable = enabledCheckBox.isChecked();
                        CloudSync.onEnableChanged();
                        changed = true;
                    }
                    if (autoOpenCheckBox.isChecked() != tag.open) {
                        tag.open = autoOpenCheckBox.isChecked();
                        changed = true;
                    }
                    if (changed) {
                        notifyDataSetChanged();
                        FolderListAdapter.this.changed = true;
                    }
                }
            } catch (Exception ex) {
                // nothing to do
            }
        }

        private void cancelDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        @Override
        public void onClick(View view) {
            if (busy)
                return;
            busy = true;
            try {
                FolderItem fi = (FolderItem) view.getTag(R.id.tag_show_content);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(inflater.getContext());
                LinearLayout view1 = new LinearLayout(inflater.getContext());
                view1.setOrientation(LinearLayout.VERTICAL);
                LinearLayout horz = new LinearLayout(inflater.getContext());
                horz.setOrientation(LinearLayout.HORIZONTAL);
                TextView dateTitle = new TextView(inflater.getContext());
                dateTitle.setText(R.string.test_date);
                horz.addView(dateTitle);

                Button button1 = new Button(inflater.getContext());
                button1.setText(fi.getUpdatedText());
                // Without a pick, OK writes back this same value, so only the check boxes can
                // change the item.
                dateValue = fi.updated;
                // Word books get a disabled date button, so their date cannot be edited here.
                if (fi.type != FileType.eWordBook) {
                    button1.setOnClickListener(clickedView -> showDatePicker(button1, clickedView));
                } else
                    button1.setEnabled(false);
                horz.addView(button1);
                view1.addView(horz);
                final CheckBox readCheckBox = new CheckBox(inflater.getContext());
                readCheckBox.setText(R.string.mynote_read);
                readCheckBox.setChecked(fi.read);
                view1.addView(readCheckBox);
                CheckBox enabledCheckBox = new CheckBox(inflater.getContext());
                enabledCheckBox.setText(R.string.mynote_enable);
                enabledCheckBox.setChecked(fi.enable);
                if (showOptions)
                    view1.addView(enabledCheckBox);

                CheckBox autoOpenCheckBox = new CheckBox(inflater.getContext());
                autoOpenCheckBox.setText(R.string.mynote_autoopen);
                autoOpenCheckBox.setChecked(fi.open);
                if (showOptions)
                    view1.addView(autoOpenCheckBox);

                alertDialog.setView(view1);
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    saveChanges(view, readCheckBox, enabledCheckBox, autoOpenCheckBox, dialog, which);
                });
                alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    cancelDialog(dialog, which);
                });
                alertDialog.show();
            } catch (Exception ex) {
                // nothing to do
            }
            busy = false;
        }
    };

    /**
     * Uses the view holder pattern: a new row caches its child views in a ViewHolder set as the
     * view tag, and a recycled row reuses them. The branches below set each child's state both
     * ways, since a recycled view keeps whatever the previous item left on it.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.my_folder_list_row, viewGroup, false);
            holder = new ViewHolder();

            holder.modifyButton = view.findViewById(R.id.modify);
            holder.row1Text = view.findViewById(R.id.row1_text_view);
            holder.icon = view.findViewById(R.id.icon);
            holder.row2Text = view.findViewById(R.id.row2_text_view);
            holder.wordNumberText = view.findViewById(R.id.tvWordNumber);
            holder.dateText = view.findViewById(R.id.tvDate);
            holder.rowLayout = view.findViewById(R.id.row_linear_layout);

            view.setTag(holder);
        } else {
            // When icons are hidden, a recycled row's height is forced back to WRAP_CONTENT.
            holder = (ViewHolder) view.getTag();
            if (!showIcons) {
                ViewGroup.LayoutParams lay = view.getLayoutParams();
                if (lay.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lay.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(lay);
                }
            }
        }

        // A position past the end returns the row unchanged.
        if (i >= getCount())
            return view;

        FolderItem item = getItem(i);
        if (item != null) {

            if (item.name != null && item.name.length() > 0) {
                CharSequence text = toHtml(item.name);
                holder.row1Text.setText(text);
                holder.row1Text.setTextSize(KoreanMemoUtils.defaultPadding);
                holder.row1Text.setVisibility(View.VISIBLE);
            } else
                holder.row1Text.setVisibility(View.GONE);

            if (showDetail && item.explain != null && item.explain.length() > 0) {
                CharSequence text = toHtml(item.explain);
                holder.row2Text.setText(text);
                holder.row2Text.setTextSize(KoreanMemoUtils.defaultPadding * .7f);
                holder.row2Text.setVisibility(View.VISIBLE);
            } else
                holder.row2Text.setVisibility(View.GONE);

            // The first row gets the top panel and the last the bottom one; a single row is both,
            // and the first test gives it the top panel.
            if (i == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_top_selector);
            } else if (i == getCount() - 1) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_bottom_selector);
            } else
                holder.rowLayout.setBackgroundResource(R.drawable.panel_mid_selector);

            // In check mode the modify button shows a check box and drops the name tint left by
            // applyIcon; otherwise it shows the type icon, or the type icon when checkStateShown
            // is set.
            if (checkMode && !checkStateShown) {
                int iconId = R.drawable.checkbox_unchecked;
                if (item.checked)
                    iconId = R.drawable.checkbox_checked;
                holder.modifyButton.setImageResource(iconId);
                holder.modifyButton.clearColorFilter();
            } else
                applyIcon(holder.modifyButton, item);

            // In check mode the button takes no clicks; outside it, the check listener reads the
            // item from the button's tag.
            if (checkMode) {
                holder.modifyButton.setClickable(false);
            } else {
                holder.modifyButton.setClickable(true);
                holder.modifyButton.setTag(R.id.tag_show_content, item);
                holder.modifyButton.setOnClickListener(checkClickListener);
            }
            // The count is shown only when positive, and a read item adds a ® mark above it: count
            // 12 and read gives "®\n12", count 0 and read gives just "®".
            String numberString = "";
            if (item.getCount() > 0)
                numberString = String.valueOf(item.getCount());
            if (item.read) {
                if (numberString.length() > 0)
                    numberString = "®\n" + numberString;
                else
                    numberString = "®";
            }
            holder.wordNumberText.setText(numberString);
            if (showDates) {
                String dateString = item.getDateText();
                holder.dateText.setText(dateString);
                // Read items get a red date and others blue, before applyDateStyle tints the badge
                // frame.
                holder.dateText.setTextColor(item.read ? Color.RED : Color.BLUE);
                holder.dateText.setVisibility(View.VISIBLE);
                applyDateStyle(holder.dateText, item);

                // The date badge opens the edit dialog only outside check mode.
                if (checkMode) {
                    holder.dateText.setClickable(false);
                } else {
                    holder.dateText.setClickable(true);
                    holder.dateText.setTag(R.id.tag_show_content, item);
                    holder.dateText.setOnClickListener(editClickListener);
                }

            } else {
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
            }

            // With icons shown, the two text lines take the row click and the row layout does not;
            // without icons, the whole row layout is the click target. Both paths tag the clicked
            // view with the item for rowClickListener.
            if (showIcons) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.rowLayout.setClickable(false);
                holder.row1Text.setTag(R.id.tag_show_content, item);
                holder.row1Text.setOnClickListener(rowClickListener);
                holder.row2Text.setTag(R.id.tag_show_content, item);
                holder.row2Text.setOnClickListener(rowClickListener);
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.row1Text.setClickable(false);
                holder.row2Text.setClickable(false);
                holder.rowLayout.setClickable(true);
                holder.rowLayout.setTag(R.id.tag_show_content, item);
                holder.rowLayout.setOnClickListener(rowClickListener);
            }
        }
        return view;
    }

}
