/*
 * Shows the current vocabulary list as checkable rows so the user can pick which entries stay
 * selected, with a select-all box, a settings popup and, for non-premium users, a banner ad.
 * Selection lives in the entry maps themselves: an entry is selected while it has no "Ne" key, and
 * the row click, the row checkbox and select-all all add or remove that key. The adapter holds the
 * list from VocabSession, so these edits change the session's own maps rather than copies. Font
 * size is reread from preferences on each resume, and WordBook scores are saved when the screen
 * stops.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valtalix.ActionMenu;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class edit_history_activity extends Activity {
    private AdView adView = null;
    /**
     * Replaced from the "font_size" preference in onCreate and onResume; getView uses it as the
     * info text size and adds 2 for the name text.
     */
    private float fontSize = 3.0f;
    private Typeface typeface = null;
    private HistoryAdapter adapter = null;
    private ActionMenu popupMenu = null;

    private void onSelectAllChanged(CompoundButton button, boolean checked) {
        // The select-all listener is attached before the adapter is built in onCreate, so a change
        // in that window does nothing.
        if (adapter != null) adapter.setAllChecked(checked);
    }

    private void onPopupItemSelected(ActionMenu menu, int which) {
        openSettings(which);
    }

    /**
     * Only item id 0 (settings) is ever added to the popup; any other id returns false and starts
     * nothing.
     */
    private boolean openSettings(int which) {
        if (which != 0) return false;
        Intent intent = new Intent(edit_history_activity.this, SettingActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean showMenu(View anchor) {
        // A popup that is still showing is kept, so repeated taps or menu-key presses never stack
        // a second one.
        if (popupMenu != null && popupMenu.isShowing()) return true;
        popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        popupMenu.setOnItemClickListener((menu, item) -> onPopupItemSelected(menu, item));
        popupMenu.addItem(0, 0, 0, getString(R.string.setting));
        popupMenu.show(anchor);
        popupMenu.setStyle(4);
        return true;
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        KoreanMemoUtils.applyLocale(this, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller gets RESULT_CANCELED with its own intent back; no code here sets any other
        // result.
        setResult(RESULT_CANCELED, getIntent());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.edit_history);
        // Fullscreen is applied only for non-premium users.
        if (!KoreanMemoUtils.isPremium(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WordBook.getInstance().init(this, null);
        SharedPreferences settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
        if (settings != null) {
            // Stored as an int and widened to float; a missing key falls back to
            // KoreanMemoUtils.defaultPadding.
            fontSize = settings.getInt("font_size", KoreanMemoUtils.defaultPadding);
            typeface = KoreanMemoUtils.loadTypeface(getApplicationContext());
        }
        TextView title1 = findViewById(R.id.ItemTitle);
        title1.setText(R.string.clear_selwrongrec);
        ImageView imageView21 = findViewById(R.id.ivBack2Main);
        imageView21.setOnClickListener(v -> onBackClicked(v));
        findViewById(R.id.ivMenu).setOnClickListener(v -> showMenu(v));
        final CheckBox selectAll = findViewById(R.id.btnSelectAll);
        selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectAllChanged(buttonView, isChecked));

        ListView wordlist = (ListView) findViewById(R.id.list6);
        wordlist.setFastScrollEnabled(true);
        VocabSession vocabularyList = VocabSession.getInstance();
        // The adapter keeps a reference to this list, not a copy, so the maps it flags are the
        // session's own entries.
        adapter = new HistoryAdapter(edit_history_activity.this, vocabularyList.getCurrentList());
        wordlist.setAdapter(adapter);

        try {
            LinearLayout linearLayoutAdmob = findViewById(R.id.linearLayoutAdmob8);
            // For premium users the container is hidden and adView stays null, which makes the
            // pause, resume and destroy ad calls skip.
            if (KoreanMemoUtils.isPremium(this)) linearLayoutAdmob.setVisibility(View.GONE);
            else adView = new AdView(this);
            if (adView != null && linearLayoutAdmob != null) {
                // Banner setup runs only when both the AdView and its container exist; any
                // exception in this block is swallowed and the screen just has no banner.
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                linearLayoutAdmob.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        // The AdView is destroyed and cleared before the activity goes away so no later lifecycle
        // call touches it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes at once and consumes the key, without passing it to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same popup as the menu icon, anchored to that icon.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu(findViewById(R.id.ivMenu));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        WordBook.getInstance().setContext(this);
        SharedPreferences settings = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
        // Reread on every resume so a size changed in SettingActivity takes effect;
        // notifyDataSetChanged then redraws the visible rows at the new size. The typeface is not
        // reloaded here.
        fontSize = settings.getInt("font_size", KoreanMemoUtils.defaultPadding);
        if (adapter != null) adapter.notifyDataSetChanged();
        try {
            View container = findViewById(R.id.drivecontainer);
            // Two opaque colors blended from top to bottom across the container.
            int[] colors = {0xFFFFDB9D, 0xFFC6F89A};
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            grad.setCornerRadius(0);
            // setBackground exists from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
                container.setBackground(grad);
            else
                container.setBackgroundDrawable(grad);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Scores are written on every stop, including when the settings screen covers this one.
        WordBook.getInstance().saveScores();
        super.onStop();
    }

    /**
     * Builds one row per entry map, showing its "Kr" and "Ch" values as HTML, with a checkbox that
     * mirrors and edits the "Ne" flag.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, String>> items;
        /**
         * Shared across calls and reassigned in each getView, so it only describes the row
         * currently being bound.
         */
        private ViewHolder holder;
        /**
         * Row backgrounds alternate by position: even rows white, odd rows the translucent tint.
         */
        private int[] rowColors = {Color.WHITE, 0xE0F7F7E3};

        private class ViewHolder {
            LinearLayout container;
            TextView nameText;
            TextView infoText;
            CheckBox checkBox;
        }

        class RowClickListener implements View.OnClickListener {
            private int mPosition;

            RowClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                // Toggles the flag and redraws: an entry with no "Ne" (checked) gains "Ne" and
                // shows unchecked, and a second click removes it again. An out-of-range position
                // gives null and is ignored.
                HashMap<String, String> item = getItemMap(mPosition);
                if (item != null) {
                    if (item.containsKey("Ne")) item.remove("Ne");
                    else item.put("Ne", "1");
                    HistoryAdapter.this.notifyDataSetChanged();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("ObsoleteSdkInt")
        private Spanned toSpanned(String str) {
            // Android N added the flags parameter; legacy mode keeps the older parsing used below
            // N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            else
                return Html.fromHtml(str);
        }

        // An entry carrying the "Ne" key is not selected
        private void onItemCheckedChanged(int position, CompoundButton buttonView, boolean isChecked) {
            // Writes the new state straight into the entry; no redraw is needed because the
            // checkbox already shows it.
            HashMap<String, String> item = getItemMap(position);
            if (item != null) {
                if (isChecked) item.remove("Ne");
                else item.put("Ne", "1");
            }
        }

        protected HashMap<String, String> getItemMap(int location) {
            return (HashMap<String, String>) getItem(location);
        }

        /**
         * Flags every entry, not only the visible ones, then redraws so each recycled checkbox
         * picks up the new state.
         */
        public void setAllChecked(boolean isChecked) {
            for (Map<String, String> item : items) {
                if (item != null) {
                    if (isChecked) item.remove("Ne");
                    else item.put("Ne", "1");
                }
            }
            notifyDataSetChanged();
        }

        public HistoryAdapter(Context context, List<Map<String, String>> data) {
            inflater = LayoutInflater.from(context);
            items = data;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the list shows no rows.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions and a null list give null, which the click handler then
            // skips.
            if (items == null || position < 0 || position >= items.size()) return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row layout is inflated only when no recycled view is offered; recycled views carry
            // their holder in the tag.
            if (v == null) {
                v = inflater.inflate(R.layout.edit_history_row, parent, false);
                holder = new ViewHolder();
                holder.container = v.findViewById(R.id.ItemTexts);
                holder.nameText = v.findViewById(R.id.ItemName);
                holder.infoText = v.findViewById(R.id.ItemInfo);
                holder.checkBox = v.findViewById(R.id.ItemCheckBox);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            if (items == null) return v;
            HashMap<String, String> item = (HashMap<String, String>) items.get(position);
            if (item != null) {
                String korean = item.get("Kr");
                String trans = item.get("Ch");
                holder.nameText.setText(toSpanned(korean));
                holder.infoText.setText(toSpanned(trans));
                holder.nameText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.VISIBLE);
                // With a font_size of 14, the name is drawn at 16 and the info at 14.
                holder.nameText.setTextSize(fontSize + 2);
                holder.infoText.setTextSize(fontSize);
                if (typeface != null) {
                    holder.nameText.setTypeface(typeface);
                    holder.infoText.setTypeface(typeface);
                }
                // A new listener per bind ties the recycled container to this row's position.
                holder.container.setOnClickListener(new RowClickListener(position));
                if (holder.checkBox != null) {
                    // The listener is cleared before setChecked so that the recycled box's old
                    // listener, which is bound to another position, does not fire and flip that
                    // other entry's flag.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(!item.containsKey("Ne"));
                }
                // Attached after the state is set, so only user changes reach onItemCheckedChanged
                // for this position.
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckedChanged(position, buttonView, isChecked));
            }
            // For example, position 5 gives 5 % 2 = 1, the tinted color; position 4 gives 0,
            // white.
            int colorPos = position % rowColors.length;
            v.setBackgroundColor(rowColors[colorPos]);
            return v;
        }
    }
}
