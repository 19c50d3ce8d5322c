/*
 * Robolectric tests for the missions list that a tap on the hub's score opens, and for the
 * mission_activity boards it leads to. setUp seeds the shared "koreanmemo" preferences. Each test
 * then opens the hub through openHub, calls missions() to get the dialog and open() to click an
 * entry. open() checks the extras sent to mission_activity and builds that screen. pickTile then
 * taps one tile and checks the points added and the values on the revealed board. After a mission
 * is collected, the tests check that its list entry changes or stays absent.
 */
package com.jaldaren;

import static com.jaldaren.studyplan_activityTest.openHub;
import static com.jaldaren.studyplan_activityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Missions, listed by a tap on the hub's score. */
@RunWith(RobolectricTestRunner.class)
public class mission_activityTest {
    /**
     * ROWS and ROW_TEXTS are parallel: ROW_TEXTS[i] is the text shown in the clickable row
     * ROWS[i], so the daily test reads one and clicks the other.
     */
    private static final int[] ROWS = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3,
            R.id.llSelBtnLine4, R.id.llSelBtnLine5};
    private static final int[] ROW_TEXTS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3,
            R.id.tvSelButton4, R.id.tvSelButton5};
    /**
     * prefs is the same "koreanmemo" file the screens read; hub is set by each test through
     * openHub before missions() can be used.
     */
    private SharedPreferences prefs;
    private studyplan_activity hub;

    @Before
    public void setUp() {
        // Mode 0 is MODE_PRIVATE; commit() below writes synchronously, so the values are in place
        // before any screen starts.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("koreanmemo", 0);
        prefs.edit().putInt("syncscore_total1", 2).putInt("syncscore_total2", 200) // 1000
                .putBoolean("UseWebSpeak", false).commit(); // the quiz speaks without the network
    }

    /**
     * Tapping tvScore makes the hub show the missions AlertDialog, which the shadow then returns
     * as the most recent dialog; hub must already be open.
     */
    private AlertDialog missions() {
        hub.findViewById(R.id.tvScore).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The mission's board: a tile picked shows its points; the others show theirs 300 ms later. */
    private int pickTile(mission_activity board, int startval, int step, int special1, int special2) {
        // The score before the tap is kept so the gain can be compared with the number the tile
        // shows.
        int score = WordBook.getInstance().getScore();
        // Board tiles have ids 100 * x + y, so 102 is the tile at x = 1, y = 2.
        Button tile = board.findViewById(102);
        tile.performClick();
        int points = Integer.parseInt(tile.getText().toString());
        assertEquals(score + points, WordBook.getInstance().getScore());
        assertEquals(String.valueOf(score + points), ((TextView) board.findViewById(R.id.tvScore)).getText().toString());
        // Advancing the clock 300 ms lets the other tiles show their values before they are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Collects the text of all 4 x 7 = 28 tiles; duplicates collapse in the set, which is fine
        // because only membership is checked.
        Set<String> shown = new HashSet<>();
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 7; y++)
                shown.add(((Button) board.findViewById(100 * x + y)).getText().toString());
        assertTrue(shown.contains(String.valueOf(special1)) && shown.contains(String.valueOf(special2)));
        // startval + 27 * step must be on the board, for example 8 + 27 * 1 = 35 on the daily
        // board and 16 + 27 * 2 = 70 on the festival one.
        assertTrue(shown.contains(String.valueOf(startval + 27 * step)));
        return points;
    }

    /**
     * item is the row index in the missions list; the row label must equal title before the click,
     * and the started intent must carry the same title and the four board values.
     */
    private ActivityController<mission_activity> open(int item, String title, int startval, int step, int special1, int special2) {
        AlertDialog list = missions();
        assertEquals(title, shadowOf(list).getItems()[item].toString());
        shadowOf(list).clickOnItem(item);
        Intent mission = started(hub, mission_activity.class);
        assertEquals(title, mission.getStringExtra("title"));
        assertEquals(startval, mission.getIntExtra("startval", 0));
        assertEquals(step, mission.getIntExtra("step", 0));
        assertEquals(special1, mission.getIntExtra("special1", 0));
        assertEquals(special2, mission.getIntExtra("special2", 0));
        // setup() runs the screen through create, start, resume and visible with the captured
        // intent.
        return Robolectric.buildActivity(mission_activity.class, mission).setup();
    }

    @Test
    public void theDailyMissionAsksOneQuestionThenAPickedTileAddsItsPoints() {
        hub = openHub();
        // Entry 4 gets a So value of -2; its Kr text, with tags stripped, is then looked for in
        // the quiz rows.
        Map<String, String> weak = WordBook.getInstance().getEntries().get(4);
        weak.put("So", "-2");
        // The daily mission is row 0, with a board starting at 8 in steps of 1 and specials 100
        // and 300.
        ActivityController<mission_activity> mission = open(0, hub.getString(R.string.mission_geteveryday), 8, 1, 100, 300);

        // the one question is on the word with a minus score
        Intent test = started(mission.get(), test_activity.class);
        // The mission starts test_activity with mission_one_test set, so only one question is
        // asked.
        assertTrue(test.getBooleanExtra("mission_one_test", false));
        // The mission is paused and stopped as the quiz covers it; restart() and resume() bring it
        // back later.
        mission.pause().stop();
        test_activity quiz = Robolectric.buildActivity(test_activity.class, test).setup().get();
        String kr = KoreanMemoUtils.stripTags(weak.get("Kr"));
        // Any row showing the weak word, either as plain Kr text or as the session's display text,
        // is clicked.
        for (int i = 0; i < ROWS.length; i++) {
            String row = ((TextView) quiz.findViewById(ROW_TEXTS[i])).getText().toString();
            if (row.equals(kr) || row.equals(VocabSession.getInstance().getDisplayText(weak)))
                quiz.findViewById(ROWS[i]).performClick();
        }
        // One second lets the quiz post its pass dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog passed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(quiz.getString(R.string.mission_expeveryday_pass), shadowOf(passed).getTitle().toString());
        // The neutral button closes the pass dialog, and idling the looper lets the quiz finish.
        passed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(quiz.isFinishing());

        mission.restart().resume();
        int got = pickTile(mission.get(), 8, 1, 100, 300);
        // Tile 102 must still show the points it revealed after the pause, stop, restart and
        // resume cycle.
        mission.pause().stop().restart().resume(); // back from another app: the board stays
        assertEquals(String.valueOf(got), ((Button) mission.get().findViewById(102)).getText().toString());
        // Collecting the daily mission stores its time under mission_everyday; here it must be
        // within one minute of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong("mission_everyday", 0) < 60000);
        mission.pause().stop().destroy(); // the score is saved
        // Once the board is destroyed, the stored parts recombine as total1 * 400 + total2 to give
        // the in-memory score.
        assertEquals(WordBook.getInstance().getScore(),
                prefs.getInt("syncscore_total1", 0) * 400 + prefs.getInt("syncscore_total2", 0));

        // collected: the daily entry now tells when the next one comes
        AlertDialog list = missions();
        // Row 0 now carries the mission_expeveryday label, and its message begins with the
        // describe text followed by "23 hour".
        assertEquals(hub.getString(R.string.mission_expeveryday), shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        String wait = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(wait, wait.startsWith(hub.getString(R.string.mission_expeveryday_describe) + "23 hour"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void aFestivalMissionIsCollectedOnceADay() {
        hub = openHub();
        // getFestivalMessage gives row 1's label for the current date, so the first check holds on
        // any day.
        String today = KoreanMemoUtils.getFestivalMessage(hub);
        assertEquals(today, shadowOf(missions()).getItems()[1].toString());

        // on a festival day the entry opens the board, as the hub opens it
        String festival = hub.getString(R.string.mission_festival1) + "Hangul Day" + hub.getString(R.string.mission_flearn2);
        // The intent is built by hand with a festival title and board 16, step 2, specials 200 and
        // 400, instead of being opened from the list row.
        Intent mission = new Intent(hub, mission_activity.class).putExtra("title", festival)
                .putExtra("startval", 16).putExtra("step", 2).putExtra("special1", 200).putExtra("special2", 400);
        pickTile(Robolectric.buildActivity(mission_activity.class, mission).setup().get(), 16, 2, 200, 400);
        // The key uses yyyy_M_d, with no leading zeros on month or day; Locale.US keeps the digits
        // ASCII.
        String date = new SimpleDateFormat("yyyy_M_d", Locale.US).format(System.currentTimeMillis());
        assertTrue(prefs.getBoolean("mission_festival_" + date, false));

        // collected today: the entry lists the festival days instead
        AlertDialog list = missions();
        // After collection, row 1 reads mission_festivalday, and its message starts with the
        // describe text and a braced list beginning with "New Year's Day,".
        assertEquals(hub.getString(R.string.mission_festivalday), shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        String days = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(days, days.startsWith(hub.getString(R.string.mission_festivalday_describe) + "{New Year's Day,"));
    }

    @Test
    public void aPlanOfOver200WordsReachedInEveryUnitEarnsAMissionOnce() throws Exception {
        // The learning plan values are committed before the hub opens, so the hub starts with this
        // plan.
        prefs.edit().putInt("m_nLearningObjectSelect", 0).putInt("m_nLearningQuality", 30)
                .putInt("m_nLearningAtleast", 2).putLong("m_beginningDate", System.currentTimeMillis()).commit();
        hub = openHub();
        AlertDialog list = missions();
        // Clicking row 1 before the goal is reached shows only the how-to-earn description.
        shadowOf(list).clickOnItem(1); // not earned yet: how to earn it
        assertEquals(hub.getString(R.string.mission_finishlearn_describe),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        List<Map<String, String>> words = WordBook.getInstance().getEntries();
        // 210 entries get Mk = 1 and So = 2, over the 200 words in the test's name.
        for (int i = 0; i < 210; i++) { // marked words, each answered right twice
            words.get(i).put("Mk", "1");
            words.get(i).put("So", "2");
        }
        // The progress button starts learningProgress; startedLater returns that intent, and
        // building the screen lets it check the plan.
        hub.findViewById(R.id.btnLearningProgress).performClick();
        Robolectric.buildActivity(learningProgress.class, studyplan_activityTest.startedLater(hub)).setup();
        String earned = hub.getString(R.string.mission_flearn1) + "Marked words" + hub.getString(R.string.mission_flearn2);
        // Row 1 now opens a board titled flearn1 + "Marked words" + flearn2, starting at 40 in
        // steps of 5, with specials 500 and 1000.
        ActivityController<mission_activity> mission = open(1, earned, 40, 5, 500, 1000);
        pickTile(mission.get(), 40, 5, 500, 1000);
        assertFalse(prefs.contains("mission_finish_learn"));

        // the same plan does not earn it again
        hub.findViewById(R.id.btnLearningProgress).performClick();
        // A second learningProgress run over the same plan must still leave mission_finish_learn
        // unset.
        Robolectric.buildActivity(learningProgress.class, studyplan_activityTest.startedLater(hub)).setup();
        assertFalse(prefs.contains("mission_finish_learn"));
    }
}
