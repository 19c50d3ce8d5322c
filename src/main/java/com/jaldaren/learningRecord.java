/*
 * Shows the user's test history from the shared WordBook instance as a six-column grid, with a
 * one-line summary of today's counts and score above it. onCreate reads the font size from
 * preferences, then builds a RecordAdapter that flattens the history into one string array: a
 * header row followed by one row per record, newest first. A clear button opens a dialog whose
 * choice prunes the history and rebuilds the adapter, and setting recordsCleared makes onStop save
 * the scores. onResume re-reads the font size and rebuilds the grid only when it changed, and the
 * ad banner's pause, resume and destroy follow the activity lifecycle.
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
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalix.ActionMenu;
import com.belrenex.WordBook;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.Segment;
import com.words.koreans.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class learningRecord extends Activity {
    private GridView gridView = null;
    private RecordAdapter adapter = null;
    private AdView adView = null;
    /**
     * Replaced by the stored font_size preference in onCreate and again in onResume; RecordAdapter
     * copies it when it is created, so a new value only shows after the adapter is rebuilt.
     */
    private float fontSize = 3.0f;
    /**
     * Set only after a successful prune in onClearRecordChosen, so onStop writes scores back only
     * when this screen changed the history.
     */
    private boolean recordsCleared = false;
    /**
     * Kept so that a tap while the menu is already showing does not open a second copy.
     */
    private ActionMenu popupMenu = null;

    /**
     * Draws each grid cell as a single-line TextView, with colours chosen by its position in the
     * flat cell array.
     */
    private class RecordAdapter extends ArrayAdapter<String> {
        private Context context;
        private String[] items;
        private float textSize = 2.0f;

        RecordAdapter(Context context, int resource, String[] cells, float textSize) {
            super(context, resource, cells);
            this.context = context;
            this.items = cells;
            this.textSize = textSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, so both colours are set on every call below;
            // otherwise a recycled header cell could keep its header colours in a data row.
            if (convertView == null) {
                convertView = new TextView(this.context);
            }
            // The first six cells form the header row.
            if (position < 6) {
                convertView.setBackgroundColor(Color.rgb(160, 21, 1));
                ((TextView) convertView).setTextColor(Color.GREEN);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) convertView).setTextColor(Color.BLACK);
            }
            TextView textView = (TextView) convertView;
            textView.setTextSize(this.textSize);
            textView.setGravity(Gravity.LEFT);
            textView.setSingleLine();
            textView.setText(this.items[position]);
            return convertView;
        }
    }

    /**
     * Cells are laid out row by row, six per record, in the same column order as the six header
     * labels. For example, 3 history entries give (3 + 1) * 6 = 24 cells, and an empty history
     * gives only the six header cells.
     */
    private RecordAdapter createRecordAdapter() {
        ArrayList<Segment> records = WordBook.getInstance().getHistory();
        String[] cells = new String[((records.size() + 1) * 6)];
        int i = 0 + 1;
        cells[0] = getString(R.string.test_date);
        int i2 = i + 1;
        cells[i] = getString(R.string.test_time);
        int i3 = i2 + 1;
        cells[i2] = getString(R.string.test_period);
        int i4 = i3 + 1;
        cells[i3] = getString(R.string.test_items);
        int i5 = i4 + 1;
        cells[i4] = getString(R.string.test_right);
        int i6 = i5 + 1;
        cells[i5] = getString(R.string.test_score);
        // Walks the list from its last element to its first, so the last entry of getHistory()
        // fills the row just under the header.
        for (int size = records.size() - 1; size >= 0; size--) {
            Segment segment = records.get(size);
            Date date = new Date(segment.getTimestamp());
            int i7 = i6 + 1;
            cells[i6] = new SimpleDateFormat("MM/dd", Locale.US).format(date);
            int i8 = i7 + 1;
            cells[i7] = new SimpleDateFormat("HH:mm", Locale.US).format(Long.valueOf(date.getTime()));
            Date date2 = new Date(segment.getStart());
            int i9 = i8 + 1;
            // Treats getStart() as milliseconds and shows only minutes and seconds. For example,
            // 125000 gives 125000 / 60000 % 60 = 2 and 125000 / 1000 % 60 = 5, so "02:05". Values
            // of an hour or more wrap: 3700000 shows as "01:40".
            cells[i8] = String.format(Locale.US, "%02d:%02d", date2.getTime() / 60000 % 60, date2.getTime() / 1000 % 60);
            int i10 = i9 + 1;
            cells[i9] = String.valueOf(segment.getLength());
            int i11 = i10 + 1;
            cells[i10] = String.valueOf(segment.getBound()) + "/" + String.valueOf(segment.getOffset());
            i6 = i11 + 1;
            // Advancing i6 here lets the next record start at the cell after this row's sixth.
            cells[i11] = String.valueOf(segment.getEnd() - segment.getOffset());
        }
        return new RecordAdapter(this, android.R.layout.simple_list_item_1, cells, this.fontSize);
    }

    private void onClearRecordChosen(DialogInterface dialog, int which) {
        int days;
        switch (which) {
            case 0:
                // Dialog items map in order to 7, 30 and 0 for pruneHistory; any other index
                // clears nothing.
                days = 7;
                break;
            case 1:
                days = 30;
                break;
            case 2:
                days = 0;
                break;
            default:
                days = -1;
                break;
        }
        if (days != -1) {
            WordBook.getInstance().pruneHistory(days);
            // The cell array is a snapshot taken when the adapter was built, so a new adapter is
            // needed for the grid to show the pruned history.
            this.adapter = createRecordAdapter();
            this.gridView.setAdapter(this.adapter);
            this.gridView.invalidateViews();
            this.recordsCleared = true;
        }
    }

    private void onPopupItemSelected(ActionMenu menu, int itemId) {
        handleMenuItem(itemId);
    }

    /**
     * Only id 0 is handled, which is the single item added in showPopupMenu. The boolean result is
     * dropped by onPopupItemSelected.
     */
    private boolean handleMenuItem(int itemId) {
        if (itemId != 0) {
            return false;
        }
        startActivity(new Intent(this, SettingActivity.class));
        return true;
    }

    private boolean showPopupMenu(View view) {
        // While the menu is showing, this does nothing and still returns true. Otherwise it builds
        // a fresh menu, anchors it to the tapped view and applies the style after show().
        if (this.popupMenu == null || !this.popupMenu.isShowing()) {
            this.popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
            this.popupMenu.setOnItemClickListener((menu, itemId) -> onPopupItemSelected(menu, itemId));
            this.popupMenu.addItem(0, 0, 0, getString(R.string.setting));
            this.popupMenu.show(view);
            this.popupMenu.setStyle(4);
            return true;
        }
        return true;
    }

    private void showClearRecordDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.eraser);
        builder.setTitle(R.string.clear_record_title);
        // The dialog's items come from the clear_record_array resource, and the tapped index is
        // passed to onClearRecordChosen.
        builder.setItems(R.array.clear_record_array, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                learningRecord.this.onClearRecordChosen(dialog, which);
            }
        });
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Re-applies the app's locale so that a configuration change does not switch the screen
        // back to the system language.
        KoreanMemoUtils.applyLocale(this, configuration);
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.learning_record);
        if (!KoreanMemoUtils.isPremium(this)) {
            getWindow().setFlags(1024, 1024);
        }
        // Runs before the summary and createRecordAdapter, which both read counts and history from
        // this same instance.
        WordBook.getInstance().init(this, null);
        SharedPreferences sharedPreferences = getSharedPreferences("koreanmemo", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The preference is stored as an int and widened to float. It falls back to
            // KoreanMemoUtils.defaultPadding when the key is absent.
            this.fontSize = sharedPreferences.getInt("font_size", KoreanMemoUtils.defaultPadding);
        }
        View container = findViewById(R.id.learncontainer);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-9315, -3737446});
        gradientDrawable.setCornerRadius(0.0f);
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackground(gradientDrawable);
        } else {
            container.setBackgroundDrawable(gradientDrawable);
        }
        ImageView imageView = (ImageView) findViewById(R.id.ivMenu);
        // Only the menu icon is null-checked. The back and clear buttons below are dereferenced
        // directly, so the layout must contain them.
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    learningRecord.this.showPopupMenu(view);
                }
            });
        }
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                learningRecord.this.onBackClicked(view);
            }
        });
        ((Button) findViewById(R.id.btnSettingPlan)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnClearRecord)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                learningRecord.this.showClearRecordDialog(view);
            }
        });
        // The correct count is derived as mTodayCount minus mErrorCount.
        String summary = getString(R.string.match_head) + String.valueOf(WordBook.getInstance().mTodayCount) + getString(R.string.test_title3) + String.valueOf(WordBook.getInstance().mTodayCount - WordBook.getInstance().mErrorCount) + getString(R.string.test_title4) + String.valueOf(WordBook.getInstance().mErrorCount) + getString(R.string.test_title5) + String.valueOf(WordBook.getInstance().getScore());
        ((TextView) findViewById(R.id.SummaryScore2)).setText(summary);
        this.gridView = (GridView) findViewById(R.id.gridView);
        this.adapter = createRecordAdapter();
        if (!(this.gridView == null || this.adapter == null)) {
            // Six columns must match the six cells per row written by createRecordAdapter and the
            // position < 6 header test in getView; changing one means changing all three.
            this.gridView.setNumColumns(6);
            this.gridView.setAdapter(this.adapter);
        }
        // Any exception while setting up the banner is swallowed, so the record screen still opens
        // without an ad.
        try {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // For premium users the container is hidden and adView stays null, which makes the
            // later lifecycle ad calls skip.
            if (KoreanMemoUtils.isPremium(this)) {
                linearLayout.setVisibility(8);
            } else {
                this.adView = new AdView(this);
            }
            if (!(this.adView == null || linearLayout == null)) {
                this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                this.adView.setAdSize(AdSize.SMART_BANNER);
                linearLayout.addView(this.adView);
                this.adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field after destroy keeps any later callback from touching the destroyed
        // banner.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        super.onDestroy();
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes on key down itself rather than waiting for the default key-up handling.
        // Every other key goes to the superclass.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key on release opens the same menu as tapping the menu icon.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(keyCode, event);
        }
        View menuIcon = findViewById(R.id.ivMenu);
        if (menuIcon != null) {
            // callOnClick exists from API 15; earlier versions fall back to performClick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                menuIcon.callOnClick();
            } else {
                menuIcon.performClick();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity's own pause handling runs.
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        // A failure reading preferences is swallowed, and the current font size and grid stay as
        // they are.
        try {
            // The grid keeps its old size until its adapter is rebuilt, so rebuild it on a change.
            float oldFontSize = this.fontSize;
            this.fontSize = getSharedPreferences("koreanmemo", MODE_PRIVATE).getInt("font_size", KoreanMemoUtils.defaultPadding);
            // Rebuilds only when the size differs, for example after returning from
            // SettingActivity, which the menu opens.
            if (oldFontSize != this.fontSize && this.gridView != null) {
                this.adapter = createRecordAdapter();
                this.gridView.setAdapter(this.adapter);
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public void onStop() {
        // Scores are saved only when records were cleared during this activity instance; otherwise
        // nothing is written on stop.
        if (this.recordsCleared) {
            WordBook.getInstance().saveScores();
        }
        super.onStop();
    }
}
