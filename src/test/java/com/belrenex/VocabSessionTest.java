/*
 * Exercises VocabSession selection, sorting, filtering and study-list building on the words
 * WordBook loads for a fresh activity. setUp resets and reloads the book singleton, then clears
 * the session's filters and filter mask so nothing set by an earlier test applies. The tests
 * change scores through the book and then read the results back through the session's lists.
 */
package com.belrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VocabSessionTest {
    private VocabSession session;
    private WordBook book;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        book = WordBook.getInstance();
        book.init(Robolectric.buildActivity(Activity.class).setup().get(), null);
        session = VocabSession.getInstance();
        session.resetFilters();
        session.resetFilterMask();
    }

    @Test
    public void selectsSortsAndBuildsAStudyList() {
        session.setNumber(2);
        // With number 2, eNumber is expected to select only words whose "Kr" value is two
        // characters long.
        session.selectByMode(VocabSession.ListMode.eNumber);
        List<Map<String, String>> list = session.getCurrentList();
        assertTrue(list.size() > 10);
        for (Map<String, String> entry : list)
            assertEquals(2, entry.get("Kr").length());

        // Scores 9, 3 and -1 go on the first three words; every other word stays unscored.
        book.updateScore(list.get(0), 9, true);
        book.updateScore(list.get(1), 3, true);
        book.updateScore(list.get(2), -1, true);
        // Sorting with false and key 5 must put the highest score, 9, first.
        session.sortCurrent(false, 5);
        assertEquals("9", session.getCurrentList().get(0).get("So"));
        // The loop reads list rather than a fresh getCurrentList, so the sort must reorder that
        // same list in place for it to pass.
        session.sortCurrent(true, 1);
        for (int i = 1; i < list.size(); i++)
            assertTrue(list.get(i - 1).get("Kr").compareTo(list.get(i).get("Kr")) <= 0);

        session.markRebuild();
        // The rebuilt study list must hold every current word, no more and no fewer.
        session.rebuildStudyList(5);
        assertEquals(list.size(), session.getStudySize());
        // low scores first, then scores 2..threshold, then scores above it
        assertEquals("3", session.getStudyItem(list.size() - 2).get("So"));
        assertEquals("9", session.getStudyItem(list.size() - 1).get("So"));
    }

    @Test
    public void aDateSortPutsUndatedWordsLast() {
        List<Map<String, String>> list = new ArrayList<>();
        // Dates "", "∞", "" and "03/15" get "Kr" values 0 to 3 from the list size at insertion.
        for (String date : new String[] {"", "∞", "", "03/15"}) {
            Map<String, String> word = new HashMap<>();
            word.put("Kr", String.valueOf(list.size()));
            word.put("Da", date);
            list.add(word);
        }
        // Expected order 3102: the 03/15 word, then the ∞ word, then the empty-dated words 0 and
        // 2.
        session.sortList(list, false, 6);
        StringBuilder order = new StringBuilder();
        for (Map<String, String> word : list)
            order.append(word.get("Kr"));
        // The two undated words keep their order at the end.
        assertEquals("3102", order.toString());
    }

    @Test
    public void levelListsComeFromTheShippedAssets() {
        // Level type '1' must give at least 30 words, and type 'C' a list whose first "Kr" value
        // is ㄱ.
        session.setLevelType('1');
        session.selectByMode(VocabSession.ListMode.eLevel);
        List<Map<String, String>> topik = session.getCurrentList();
        assertTrue(topik.size() >= 30);
        session.setLevelType('C');
        session.selectByMode(VocabSession.ListMode.eLevel);
        assertEquals("ㄱ", session.getCurrentList().get(0).get("Kr"));
    }

    @Test
    public void scoreFilterKeepsOnlyTheRangeAndMarksSelectByStar() {
        session.setNumber(2);
        session.selectByMode(VocabSession.ListMode.eNumber);
        List<Map<String, String>> words = session.getCurrentList();
        book.updateScore(words.get(0), -3, true);
        book.updateScore(words.get(1), 4, true);
        // Operator 5 with range -5 to -1 keeps only the word scored -3 and sets hasRejected.
        // Operator 4 on the same range drops exactly that one word.
        session.filterRangeOn = true;
        session.filterOperator = 5;
        session.filterMin = -5;
        session.filterMax = -1;
        session.selectByMode(VocabSession.ListMode.eNumber);
        assertEquals(1, session.getCurrentList().size());
        assertTrue(session.hasRejected);
        session.filterOperator = 4;
        session.selectByMode(VocabSession.ListMode.eNumber);
        assertEquals(words.size() - 1, session.getCurrentList().size());

        session.resetFilters();
        // With filters cleared, word 5 gets mark 2, and the mask sets bit 1, value 2, so eMarkOnly
        // is expected to select that word alone.
        words.get(5).put("Mk", "2");
        session.setFilterMask(1 << 1);
        session.selectByMode(VocabSession.ListMode.eMarkOnly);
        assertEquals(1, session.getCurrentList().size());
    }
}
