package com.belrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.belnovio.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private WordBook reload() {
        WordBook.getInstance().reset(null, false);
        WordBook book = WordBook.getInstance();
        book.init(activity, null);
        return book;
    }

    @Test
    public void scoresMarksAndHistorySurviveSaveAndReload() throws Exception {
        WordBook book = reload();
        List<Map<String, String>> entries = book.getEntries();
        assertTrue(entries.size() > 100);
        assertEquals("1", entries.get(0).get("ID"));

        Map<String, String> right = entries.get(0);
        Map<String, String> wrong = entries.get(1);
        book.updateScore(right, 3, true);
        book.updateScore(wrong, -2, true);
        book.setAnswer(entries.get(2), 4, "\u221e");
        right.put("Mk", "2");
        book.setDirty(true);
        book.saveMarks(false);
        book.addHistory(1700000000000L, 65000, 20, 19, 2);
        book.saveScores();
        ShadowLooper.idleMainLooper();

        String today = book.updateDate();
        book = reload();
        entries = book.getEntries();
        assertEquals("3", entries.get(0).get("So"));
        assertEquals(today, entries.get(0).get("Da"));
        assertEquals("2", entries.get(0).get("Mk"));
        assertEquals("-2", entries.get(1).get("So"));
        assertEquals("1", entries.get(1).get("Ne"));
        assertEquals("4", entries.get(2).get("So"));
        assertEquals("\u221e", entries.get(2).get("Da"));
        assertNull(entries.get(3).get("So"));
        Segment history = book.getHistory().get(0);
        assertEquals(1700000000000L, history.getTimestamp());
        assertEquals(20, history.getLength());
        assertEquals(19, history.getEnd());
        assertEquals(2, history.getOffset());
    }

    @Test
    public void anImportedWordBookBecomesTheCurrentOneWithOnlyItsOwnPicks() throws Exception {
        WordBook book = reload();
        Map<String, String> picked = book.getEntries().get(5);
        picked.put("Pk", "1");
        File file = new File(activity.getFilesDir(), "mine.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((book.getEntries().get(10).get("Kr") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        book.loadFileAsync(file);
        ShadowLooper.idleMainLooper();
        assertEquals("mine", book.getCurrentKey());
        assertEquals("0", picked.get("Pk"));
    }

    @Test
    public void userDictionaryLinesAreParsedByTheAssetRules() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "kor_memo.rc");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "user_dictionary_en.txt"))) {
            out.write(("  사과=apple\n배\uff1dpear, ship\n물=\n가=나=go out\n책\u0001 =  a book \n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        List<Map<String, String>> entries = reload().getEntries();
        assertEquals(4, entries.size());
        assertEquals("사과", entries.get(0).get("Kr"));
        assertEquals("apple", entries.get(0).get("Ch"));
        assertEquals("pear, ship", entries.get(1).get("Ch"));
        assertEquals("3", entries.get(2).get("ID"));
        assertEquals("나", entries.get(2).get("Kr"));
        assertEquals("go out", entries.get(2).get("Ch"));
        assertEquals("책 ", entries.get(3).get("Kr"));
        assertEquals("a book", entries.get(3).get("Ch"));
    }

    @Test
    public void answersMoveScoreTotalsAndTheWrongFlag() {
        WordBook book = reload();
        Map<String, String> entry = book.getEntries().get(0);
        int total = book.getScore();
        book.updateScore(entry, 7, true);
        book.updateScore(entry, -2, true);
        assertEquals("0", entry.get("So"));
        assertEquals("1", entry.get("Ne"));
        book.updateScore(entry, 5, true);
        assertFalse(entry.containsKey("Ne"));
        assertEquals(total + 10, book.getScore());
    }
}
