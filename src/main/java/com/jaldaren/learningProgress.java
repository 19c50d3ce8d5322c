/*
 * Shows the progress of a word-learning plan as a five-column grid. The grid has one header row,
 * then one row per study unit with its start date, end date, word count, percent of the score goal
 * reached and a grade icon. createAdapter reads the plan settings from the "koreanmemo"
 * preferences, selects and sorts the word records, splits them into units of the configured size
 * and scores each unit. It then builds the flat string array that RowAdapter renders cell by cell.
 * The grid is rebuilt in onResume and after scores are cleared, so edits made in the plan or
 * settings screens show on return. createAdapter writes records and currentWeek; the clear-score
 * action and the adapter read them.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalix.ActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class learningProgress extends Activity {
    // Declare Variable
    private GridView gridView = null;
    private RowAdapter adapter = null;
    private AdView adView = null;
    /**
     * Text size for grid cells; replaced by the "font_size" preference in onCreate and onResume
     * before the grid is built.
     */
    private float fontSize = 3f;
    /**
     * Word records of the current plan as loaded by createAdapter, kept so clearScores can strip
     * their "So" scores.
     */
    private List<Map<String, String>> records = null;
    /**
     * Popup menu from showMenu, kept so a second tap while it is showing does not open another
     * one.
     */
    private ActionMenu menu = null;
    /**
     * Grid row index of the first unit whose period has not ended (row 0 is the header, unit i is
     * row i+1); cells of that row are tinted green.
     */
    private int currentWeek = 1;

    /**
     * Renders the flat values array from createAdapter five cells per row: position / 5 is the row
     * and position % 5 the column.
     */
    private class RowAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        private String[] labels;

        RowAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
            inflater = LayoutInflater.from(context);
            labels = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowAdapter.CellHolder holder;

            // Cells are recycled; the holder caches the two child views so findViewById runs only
            // when a cell is first inflated.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.learn_plan_row, parent, false);
                holder = new CellHolder();

                holder.icon = convertView.findViewById(R.id.drowimage);
                holder.label = convertView.findViewById(R.id.drowtext);
                holder.label.setTextSize(fontSize);
                convertView.setTag(holder);
            } else {
                holder = (RowAdapter.CellHolder)convertView.getTag();
            }

            // The first five positions are the column headers: centred, not clickable and without
            // an icon.
            if(position < 5) {
                holder.icon.setVisibility(View.GONE);
                holder.label.setTextSize(fontSize);
                holder.label.setBackgroundColor(Color.rgb(255, 219, 157));
                holder.label.setTextColor(Color.BLUE);
                holder.label.setGravity(Gravity.CENTER);
                holder.label.setClickable(false);
                holder.label.setSingleLine();
                holder.label.setText(labels[position]);
            } else if ((((position >= 5) && (position % 5) == 4))) {
                int nFrame = 0;
                switch(labels[position]) {
                    case "9":
                        nFrame = 0;
                        break;
                    case "8":
                        nFrame = 1;
                        break;
                    case "7":
                        nFrame = 2;
                        break;
                    case "6":
                        nFrame = 3;
                        break;
                    case "5":
                        nFrame = 4;
                        break;
                    case "3":
                        nFrame = 5;
                        break;
                    default:
                        nFrame = -1;
                        break;
                }

                int resource = 0;
                switch(nFrame) {
                    case 0:
                        resource = R.drawable.sm9;
                        break;
                    case 1:
                        resource = R.drawable.sm8;
                        break;
                    case 2:
                        resource = R.drawable.sm7;
                        break;
                    case 3:
                        resource = R.drawable.sm6;
                        break;
                    case 4:
                        resource = R.drawable.sm5;
                        break;
                    case 5:
                        resource = R.drawable.sm3;
                        break;
                    default:
                        resource = 0;
                        break;
                }

                holder.label.setText(" ");
                // Tints the unit row named by currentWeek; for example, with currentWeek 3,
                // positions 15 to 19 get the green background.
                if(currentWeek == (position / 5)) {
                    holder.label.setBackgroundColor(Color.rgb(204, 255, 204));
                } else {
                    holder.label.setBackgroundColor(Color.WHITE);
                }
                if(resource == 0) {
                    holder.icon.setVisibility(View.GONE);
                } else {
                    holder.icon.setImageResource(resource);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setClickable(true);
                    // Only the icon takes clicks in this column; the label just shows a blank.
                    holder.icon.setOnClickListener(new CellClickListener(position));
                }
            } else {
                holder.icon.setVisibility(View.GONE);
                if(currentWeek == (position / 5)) {
                    holder.label.setBackgroundColor(Color.rgb(204, 255, 204));
                } else {
                    holder.label.setBackgroundColor(Color.WHITE);
                }
                holder.label.setTextColor(Color.BLACK);
                // Date columns 0 and 1 align to the start and the word count and percent columns 2
                // and 3 to the end; column 4 never reaches this branch.
                switch(position % 5) {
                    case 0:
                    case 1:
                    case 4:
                        holder.label.setGravity(Gravity.START);
                        break;
                    default:
                        holder.label.setGravity(Gravity.END);
                        break;
                }
                holder.label.setClickable(true);
                holder.label.setOnClickListener(new CellClickListener(position));
                holder.label.setSingleLine();
                holder.label.setText(labels[position]);
            }

            return convertView;
        }

        class CellHolder {
            ImageView icon;
            TextView label;
        }

        /**
         * Opens the explanation screen for the unit of the tapped row, passing its details as a
         * HashMap extra.
         */
        class CellClickListener implements View.OnClickListener {
            private int position;
            CellClickListener(int pos) {
                position = pos;
            }
            @Override
            public void onClick(View v) {
                Intent explain = new Intent(learningProgress.this, explain_activity.class);
                Map<String, String> item = new HashMap<>();
                item.put("ItemName", "userdefined");
                // ItemInfo is the row index, which is the unit index plus one because row 0 is the
                // header.
                item.put("ItemInfo", String.valueOf(position / 5));
                // idx is the first cell of the tapped row, its start date, so the title reads as
                // that date plus the tail string; for example, position 17 gives row 3 and idx 15.
                int idx = (position / 5) * 5;
                item.put("ShowTitle", labels[idx] + getString(R.string.learningword_tail));
                explain.putExtra("HashObject", (HashMap<String,String>)item);
                startActivity(explain);
            }
        }
    }

    /**
     * Builds the grid data for the selected plan, fills the summary text, sets currentWeek and
     * updates the mission flags. Returns null when the preferences, the custom objective or the
     * record list are missing, and callers then leave the grid as it was.
     */
    @SuppressLint({"NewApi", "SimpleDateFormat"})
    private RowAdapter createAdapter() {
        SharedPreferences pref = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
        if (pref == null) {
            return null;
        }
        int planObject = pref.getInt("m_nLearningObjectSelect", 0);
        String objective = null;
        // -1 selects a user-defined objective, whose word book is loaded by name before records
        // are selected.
        if(planObject == -1) {
            objective = pref.getString("m_sUserClassifyObjective", null);
            if(objective == null) {
                return null;
            } else {
                WordBook.getInstance().loadExternal(objective);
            }
        }
        records = VocabSession.getInstance().selectByPlan(planObject);
        if(records == null) {
            return null;
        }
        VocabSession.getInstance().sortList(records,
                pref.getInt("m_nLearningAscendDescend", 0) == 0, pref.getInt("m_nLearningSorting", 0));
        int size = records.size();
        int quality = pref.getInt("m_nLearningQuality", 25);
        // Unit count, rounded up: size 60 with quality 25 gives 2.4 + 0.99, cast to 3, while size
        // 50 gives 2.99, cast to 2. An empty list gives 0 units and only the header row.
        int save = (int)((((float)size) / quality) + 0.99);
        // Five cells for the header plus five per unit.
        String[] values = new String[(save + 1) * 5];
        int cType = pref.getInt("m_nLearningCType", 0);
        List<Integer> shuffle = new ArrayList<>(size);
        for(int i = 0; i < size; i++) {
            shuffle.add(i);
        }
        // Seeding with the list size keeps the shuffled order the same on every rebuild for the
        // same number of words, so each unit keeps the same words when cType is not 0.
        Collections.shuffle(shuffle, new Random(size));
        values[0] = getString(R.string.plan_start);
        values[1] = getString(R.string.plan_end);
        values[2] = getString(R.string.plan_object);
        values[3] = getString(R.string.plan_ratio);
        values[4] = getString(R.string.plan_icon);
        // Unit length in days: 1 by default, 7 for weekly and 30 for monthly.
        int unit = 1;
        int cunit = pref.getInt("m_nLearningUnit", 0);
        String unitString = getString(R.string.learnunit_byday1);
        if(cunit == 1) {
            unit = 7;
            unitString =  getString(R.string.learnunit_byweek);
        } else if(cunit == 2) {
            unit = 30;
            unitString = getString(R.string.learnunit_bymonth);
        }
        long from = pref.getLong("m_beginningDate", 0);
        // duration spans from a unit's first to its last day, so a weekly unit starting 03/01 ends
        // 03/07; base adds the one day that reaches the next unit's start.
        long duration = (unit - 1) * 1000L * 60 * 60 * 24;
        long base = 1000L * 60 * 60 * 24;
        int atLeast = pref.getInt("m_nLearningAtleast", 10);
        String planSource = planObject >= 0 ? getResources().getStringArray(R.array.learningobject_array)[planObject] : objective;
        String summary = planSource
                + getString(R.string.plan_sum1)
                + unitString
                + getString(R.string.plan_sum2)
                + String.valueOf(quality)
                + getString(R.string.plan_sum3)
                + String.valueOf(atLeast)
                + getString(R.string.plan_sum4)
                + String.valueOf(size)
                + getString(R.string.unit_words)
                + getString(R.string.plan_sum5);
        TextView summaryView = findViewById(R.id.SummaryScore2);
        summaryView.setText(summary);
        int mark = 5;
        currentWeek = 1;
        // 1 or -2 follow the first rated unit (goal reached / below 10%);
        // a unit short of its goal with at least 10%, or past the word list, makes it -1
        int planState = 0;
        // mark is the next free cell; each pass writes exactly five cells for unit i.
        for(int i = 0; i < save; i++) {
            Date date = new Date(from);
            values[mark++] = (new SimpleDateFormat("MM/dd")).format(date);
            date.setTime(from + duration);
            values[mark++] = (new SimpleDateFormat("MM/dd")).format(date);
            int aday = quality;
            // The last unit takes the remainder: size 60, quality 25 and i 2 give 75 >= 60, so
            // aday is 60 - 50 = 10.
            if(((i + 1) * quality) >= size) {
                aday = size - (quality * i);
            }
            values[mark++] = String.valueOf(aday);
            int iStart = i * quality, iEnd = (i + 1) * quality;
            if(iEnd > size) {
                iEnd = size;
            }
            // The goal is atLeast points per word, and each word adds at most atLeast, so a few
            // heavily practised words cannot fill the goal alone. For example, atLeast 10 and aday
            // 25 give must 250, and iCount 200 gives 80%.
            int must = atLeast * aday, iCount = 0;
            if(iStart < size) {
                for (int j = iStart; j < iEnd; j++) {
                    Map<String, String> m;
                    // cType 0 reads the sorted order; any other value maps through the fixed
                    // shuffle.
                    if (cType == 0) {
                        m = records.get(j);
                    } else {
                        m = records.get(shuffle.get(j));
                    }
                    if (m != null && m.containsKey("So")) {
                        iCount += Math.min(Integer.valueOf(m.get("So")), atLeast);
                    }
                }
                int ratio = iCount * 100 / must;
                values[mark++] = String.valueOf(ratio) + "%";
                if(iCount >= must) {
                    if(planState == 0) {
                        planState = 1;
                    }
                } else if(ratio >= 10) {
                    planState = -1;
                } else if(planState == 0) {
                    planState = -2;
                }
            } else {
                // No words fall in this unit, so the percent cell stays blank.
                values[mark++] = "";
                planState = -1;
            }
            // check current date
            long current = System.currentTimeMillis();
            // Grades only units that have started. For example, factor 0.9 gives "8", while factor
            // 0.4 stays blank until the unit's last day has passed and then becomes "5".
            if(current > from) {
                double factor = (float) iCount / must;
                if (factor > 0.99) {
                    values[mark++] = "9";
                } else if (factor >= 0.895) {
                    values[mark++] = "8";
                } else if (factor >= 0.695) {
                    values[mark++] = "7";
                } else if (factor >= 0.495) {
                    values[mark++] = "6";
                } else if ((current > (from + duration + base))) {
                    if(factor >= 0.3) {
                        values[mark++] = "5";
                    } else {
                        values[mark++] = "3";
                    }
                } else {
                    values[mark++] = "";
                }
            } else {
                values[mark++] = "";
            }
            from += (duration + base);
            // After from advances to the next unit's start, an ended unit makes mark / 5 the row
            // of the next unit (i + 2). currentWeek therefore ends on the first row not yet
            // finished, and it stays 1 while the first unit is still running.
            if(current > from) {
                currentWeek = (mark / 5);
            }
        }
        // Mission entries are kept only for plans of more than 200 words. The per-plan "lotto"
        // flag lets the finish entry be added once, and a plan whose first rated unit fell under
        // 10% with no unit at -1 clears the flag so the entry can be earned again.
        if(size > 200) {
            if (planState == 1) {
                if (Build.VERSION.SDK_INT >= 11) {
                    if(!pref.getBoolean(planSource + "lotto", false)) {
                        // Copies the stored set before adding to it, since a set returned by
                        // getStringSet should not be modified in place.
                        Set<String> aFile = new HashSet<>(pref.getStringSet("mission_finish_learn", new HashSet<String>()));
                        aFile.add(getString(R.string.mission_flearn1) + planSource + getString(R.string.mission_flearn2));
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(planSource + "lotto", true);
                        editor.putStringSet("mission_finish_learn", aFile);
                        editor.apply();
                    }
                }
            } else if (planState == -2) {
                if (pref.getBoolean(planSource + "lotto", false)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove(planSource + "lotto");
                    editor.apply();
                }
            }
        }

        // The layout id is required by ArrayAdapter, but getView inflates its own row layout.
        return new RowAdapter(this, android.R.layout.simple_list_item_1, values);
    }

    /**
     * Negative-button handler shaped like DialogInterface.OnClickListener so it can be passed as a
     * method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Receives ActionMenu item clicks; action is the item id given to addItem in showMenu.
     */
    @SuppressWarnings("unused")
    private void onMenuItem(ActionMenu menu, int action) {
        handleMenuItem(action);
    }

    /**
     * Id 0 opens the plan editor, 1 opens settings and 3 asks for confirmation before clearing
     * scores; other ids return false.
     */
    private boolean handleMenuItem(int nMenuId) {
        switch (nMenuId) {
            case 0:
                startActivity(new Intent(this, learningPlan.class));
                return true;
            case 1:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case 3:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Confirm Clear...");
                dialog.setMessage(R.string.confirm_clear_score);
                dialog.setIcon(R.drawable.clear_score);
                dialog.setPositiveButton(R.string.ok, this::clearScores);
                dialog.setNegativeButton(R.string.cancel, learningProgress::dismissDialog);

                dialog.show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Opened from the menu icon and from the hardware menu key through onKeyUp.
     */
    @SuppressWarnings("unused")
    private boolean showMenu(View view) {
        if (menu != null && menu.isShowing()) {
            return true;
        }
        menu = new ActionMenu(this, LinearLayout.VERTICAL);
        menu.setOnItemClickListener(this::onMenuItem);
        menu.addItem(0, 0, 0, getString(R.string.learningPlan));
        menu.addItem(0, 3, 0, getString(R.string.clear_wordscore));
        menu.addItem(0, 1, 0, getString(R.string.setting));
        menu.show(view);
        menu.setStyle(4);

        return true;
    }

    /**
     * Confirm handler: removes the "So" score from every loaded record, asks WordBook to save
     * scores, then rebuilds the grid from fresh data; it does nothing if no records were loaded.
     */
    private void clearScores(DialogInterface dialog, int which) {
        if(records == null) {
            return;
        }
        for(Map<String, String> it : records) {
            if(it != null && it.containsKey("So")) {
                it.remove("So");
            }
        }
        WordBook.getInstance().saveScores();
        adapter = createAdapter();
        if ((gridView != null) && (adapter != null)) {
            gridView.setAdapter(adapter);
        }
    }

    @SuppressWarnings("unused")
    private void openPlan(View view) {
        startActivity(new Intent(this, learningPlan.class));
    }

    @SuppressWarnings("unused")
    private void closeScreen(View view) {
        finish();
    }

    /**
     * Reapplies the app's locale when the device configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        KoreanMemoUtils.applyLocale(this, newConfig);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window, static texts, background and ad; the grid itself is built in
        // onResume, which runs after this.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.learning_record);

        // Non-premium users get a full-screen window.
        if(!KoreanMemoUtils.isPremium(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        WordBook.getInstance().init(this,null);

        SharedPreferences pref = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
        if(pref != null) {
            fontSize = pref.getInt("font_size", KoreanMemoUtils.defaultPadding);
        }

        View layout = findViewById(R.id.learncontainer);
        // Vertical gradient backdrop; setBackground exists only from API 16, so older versions use
        // the deprecated setter.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFDB9D, 0xFFC6F89A});
        gd.setCornerRadius(0.0f);
        if (Build.VERSION.SDK_INT >= 16) {
            layout.setBackground(gd);
        } else {
            layout.setBackgroundDrawable(gd);
        }

        View menu = findViewById(R.id.ivMenu);
        if(menu != null) {
            menu.setOnClickListener(this::showMenu);
        }
        ImageView toMain = findViewById(R.id.ivBack2Main);
        toMain.setOnClickListener(this::closeScreen);

        Button setting = findViewById(R.id.btnSettingPlan);
        setting.setOnClickListener(this::openPlan);

        Button learning = findViewById(R.id.btnClearRecord);
        // The clear-record button of this layout is hidden; clearing is offered through the menu
        // instead.
        learning.setVisibility(View.GONE);
        TextView textView = findViewById(R.id.ItemTitle);
        textView.setText(R.string.learningProgress);
        textView = findViewById(R.id.SummaryScore1);
        textView.setText(R.string.plan_brief);

        // Create an ad
        try {
            // Premium users get no ad and the ad container is hidden; any exception while building
            // the ad is caught so the screen still opens.
            LinearLayout admob = findViewById(R.id.linearLayoutAdmob);
            if (KoreanMemoUtils.isPremium(this)) {
                admob.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if ((adView != null) && (admob != null)) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);

                admob.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view together with the activity; it is null for premium users.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes this screen directly.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key acts like a tap on the menu icon; callOnClick needs API 15,
            // and performClick is used before that.
            case KeyEvent.KEYCODE_MENU:
                View menu = findViewById(R.id.ivMenu);
                if(menu != null) {
                    if (Build.VERSION.SDK_INT >= 15) {
                        menu.callOnClick();
                    } else {
                        menu.performClick();
                    }
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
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
        // Rebuilds the grid on each return to the screen so edits in the plan or settings screens
        // show up. WordBook gets this activity as its context first, and exceptions are caught so
        // the screen stays open.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        WordBook.getInstance().setContext(this);
        SharedPreferences pref;
        try {
            pref = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
            fontSize = pref.getInt("font_size", KoreanMemoUtils.defaultPadding);

            gridView = findViewById(R.id.gridView);
            adapter = createAdapter();
            if ((gridView != null) && (adapter != null)) {
                // Five columns match the five cells written per unit.
                gridView.setNumColumns(5);
                gridView.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }
}
