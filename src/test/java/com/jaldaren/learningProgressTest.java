/*
 * Seeds the plan's preferences directly, opens the learningProgress screen through the study plan
 * hub helpers in studyplan_activityTest, and reads its grid as one flat adapter with five cells
 * per row, the header row first. Scores are set by writing "So" into word maps of the TOPIK 1
 * list. The new ArrayList copy holds the same map objects as the session, so these writes are
 * visible to the screen. Assertions check per-unit dates, word counts, percentages, ratings and
 * tinting, opening a unit as a word list, and clearing scores from the menu.
 */
package com.jaldaren;

import static com.jaldaren.studyplan_activityTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Learning progress, opened from the study plan hub's Progress button. */
@RunWith(RobolectricTestRunner.class)
public class learningProgressTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private learningProgress screen;
    private GridView grid;
    private List<Map<String, String>> topik1;

    /** A TOPIK 1 plan started the given days (and a minute) ago, opened through the hub. */
    private void open(int unit, int quality, int atLeast, int daysAgo, int... scores) throws Exception {
        // The "koreanmemo" preferences file in private mode (0).
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("koreanmemo", 0);
        prefs.edit().putInt("m_nLearningObjectSelect", 4).putInt("m_nLearningUnit", unit)
                .putInt("m_nLearningQuality", quality).putInt("m_nLearningAtleast", atLeast)
                .putLong("m_beginningDate", System.currentTimeMillis() - daysAgo * DAY - 60000).commit();
        studyplan_activity hub = studyplan_activityTest.openHub();
        topik1 = new ArrayList<>(VocabSession.getInstance().selectByPlan(4));
        VocabSession.getInstance().sortList(topik1, true, 0);
        // Scores go to the first words in ascending key-0 order; a score array shorter than the
        // list leaves the remaining words without a score.
        for (int i = 0; i < scores.length; i++)
            topik1.get(i).put("So", String.valueOf(scores[i]));
        hub.findViewById(R.id.btnLearningProgress).performClick();
        screen = Robolectric.buildActivity(learningProgress.class, studyplan_activityTest.startedLater(hub)).setup().get();
        grid = screen.findViewById(R.id.gridView);
    }

    /** Cell (row, column); row 0 is the header. */
    private String cell(int row, int column) {
        // Flat adapter index: row * 5 + column, so the cell at row 2, column 3 is item 13.
        return (String) grid.getAdapter().getItem(row * 5 + column);
    }

    private TextView label(int row, int column) {
        // Builds the cell view fresh, with no view to recycle, and returns its drowtext label.
        return grid.getAdapter().getView(row * 5 + column, null, grid).findViewById(R.id.drowtext);
    }

    @Test
    public void theGridShowsEachUnitAndOpensAUnitAsAWordListAndClearsScores() throws Exception {
        // units of 6 words a day, each word answered right twice, started 2 days ago;
        // a word counts at most twice
        open(0, 6, 2, 2, 2, 2, 2, 2, 2, 9, 2, 1, 1);
        assertEquals(screen.getString(R.string.learningProgress),
                ((TextView) screen.findViewById(R.id.ItemTitle)).getText().toString());
        // (n + 5) / 6 is the integer ceiling of n / 6; for example 13 words make 3 units, plus the
        // header row.
        assertEquals((topik1.size() + 5) / 6 + 1, grid.getCount() / 5);
        String start = new SimpleDateFormat("MM/dd").format(System.currentTimeMillis() - 2 * DAY - 60000);
        assertEquals(start, cell(1, 0));
        assertEquals("6", cell(1, 2));
        assertEquals("100%", cell(1, 3));
        assertEquals("9", cell(1, 4));
        // 4 of 12, and the unit is over
        assertEquals("33%", cell(2, 3));
        assertEquals("5", cell(2, 4));
        assertEquals("0%", cell(3, 3));
        assertEquals("", cell(3, 4)); // today's unit, still running, is tinted
        assertEquals(Color.rgb(204, 255, 204), ((ColorDrawable) label(3, 0).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) label(2, 0).getBackground()).getColor());

        // Clicking unit 2's label starts explain_activity with "userdefined" and the unit number
        // as ItemInfo.
        label(2, 1).performClick();
        Intent explain = studyplan_activityTest.started(screen, explain_activity.class);
        assertEquals("userdefined", item(explain).get("ItemName"));
        assertEquals("2", item(explain).get("ItemInfo"));
        Robolectric.buildActivity(explain_activity.class, explain).setup();
        // Compared as sets, so only which six words were loaded (indices 6 to 11) matters, not
        // their order.
        assertEquals(new HashSet<>(topik1.subList(6, 12)), new HashSet<>(VocabSession.getInstance().getCurrentList()));

        screen.findViewById(R.id.ivMenu).performClick();
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.ll_items);
        // Menu row 1 clears the scores, but only after the confirmation dialog is accepted.
        items.getChildAt(1).performClick(); // clear scores
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.confirm_clear_score), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The key is removed outright, not zeroed, and the grid recomputes unit 1 as 0%.
        assertFalse(topik1.get(0).containsKey("So"));
        assertEquals("0%", cell(1, 3));
    }

    @Test
    public void weeklyUnitsAreRatedOnceOverOrHalfReached() throws Exception {
        // units of 7 words a week, each word 3 times, started 15 days ago: the third unit runs
        open(1, 7, 3, 15, 3, 3, 3, 3, 3, 3, 0, 3, 3, 3, 0, 0, 0, 0, 3, 3, 3, 3);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd");
        long start = System.currentTimeMillis() - 15 * DAY - 60000;
        assertEquals(day.format(start + 6 * DAY), cell(1, 1));
        assertEquals(day.format(start + 7 * DAY), cell(2, 0));
        // 18 of 21 is 85.7, and the cell shows 85%, so the percentage is not rounded up.
        assertEquals("85%", cell(1, 3));
        assertEquals("7", cell(1, 4)); // 18 of 21
        assertEquals("5", cell(2, 4)); // 9 of 21, over
        assertEquals("6", cell(3, 4)); // 12 of 21, running
        int rows = grid.getCount() / 5 - 1;
        // The last row holds the words left after the full seven-word units.
        assertEquals(String.valueOf(topik1.size() - 7 * (rows - 1)), cell(rows, 2));
    }
}
