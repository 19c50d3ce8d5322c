/*
 * Adds three finished tests to the WordBook history, opens the learningRecord screen, and reads
 * its grid as a flat adapter with six cells per row, header first. It then clears records by age
 * through the clear button's choice dialog. Finally it checks that the clearing survives a save on
 * stop, a book reset and a reopen.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The test records, opened from the study plan's "Records" button (a plain Intent). */
@RunWith(RobolectricTestRunner.class)
public class learningRecordTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Flat adapter index: row * 6 + column.
     */
    private static String cell(learningRecord screen, int i) {
        return (String) ((GridView) screen.findViewById(R.id.gridView)).getAdapter().getItem(i);
    }

    private static int rows(learningRecord screen) {
        // The total number of cells divided by six, minus the header row.
        return ((GridView) screen.findViewById(R.id.gridView)).getAdapter().getCount() / 6 - 1;
    }

    /**
     * Dialog choices: 0 keeps 7 days, 1 keeps 30 days, 2 clears everything.
     */
    private static void clear(learningRecord screen, int choice) {
        screen.findViewById(R.id.btnClearRecord).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void finishedTestsAreListedNewestFirstAndClearedByAge() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        Robolectric.buildActivity(main_activity.class).setup(); // loads the book, as the app does
        long now = System.currentTimeMillis();
        // finished tests: start time, 2:05 long, 10 items, 8 right, 1 skipped
        WordBook.getInstance().addHistory(now - 40 * DAY, 125000, 10, 8, 1);
        WordBook.getInstance().addHistory(now - 10 * DAY, 125000, 10, 8, 1);
        WordBook.getInstance().addHistory(now - 60000, 125000, 12, 11, 0);
        ActivityController<learningRecord> opened = Robolectric.buildActivity(learningRecord.class).setup();
        learningRecord screen = opened.get();
        assertTrue(((TextView) screen.findViewById(R.id.SummaryScore2)).getText().toString()
                .startsWith(screen.getString(R.string.match_head) + WordBook.getInstance().mTodayCount));
        assertEquals(3, rows(screen));
        assertEquals(screen.getString(R.string.test_period), cell(screen, 2));
        // 125000 ms is 125 s, which is shown as 02:05.
        assertEquals("02:05", cell(screen, 6 + 2));
        assertEquals("12", cell(screen, 6 + 3)); // the newest comes first
        // Right answers and skipped items, shown as "11/0".
        assertEquals("11/0", cell(screen, 6 + 4));

        // Keeping 30 days drops the 40-day record, then keeping 7 days drops the 10-day one.
        clear(screen, 1); // keep 30 days
        assertEquals(2, rows(screen));
        clear(screen, 0); // keep 7 days
        assertEquals(1, rows(screen));
        opened.pause().stop(); // saves, since records were cleared
        ShadowLooper.idleMainLooper();
        // Runs the looper, waits, and runs it again so work the save posted can finish before the
        // book is reset.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After the reset, the reopened screen can only show the one record if it was written to
        // storage.
        WordBook.getInstance().reset(null, false);
        screen = Robolectric.buildActivity(learningRecord.class).setup().get();
        assertEquals(1, rows(screen));
        clear(screen, 2); // all
        assertEquals(0, rows(screen));
    }
}
