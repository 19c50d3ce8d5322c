/*
 * Exercises the parts under the folder screen one at a time: FolderStore writing and reading its
 * XML list, the search box of myfolder_activity matching names and explanations with wildcards,
 * WordBook saving and reloading a user book, and FileType lookups. setUp marks storage mounted and
 * resolves the data folder, and every file these tests write lives in that folder.
 */
package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the folder screen rests on: its XML file, wildcard search, book files, item types. */
@RunWith(RobolectricTestRunner.class)
public class FolderRulesTest {
    /**
     * Resolved in setUp after storage is marked mounted; the XML lists and copied defaults are all
     * read from here.
     */
    private File data;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        data = new File(KoreanMemoUtils.getDataDirectory(true));
    }

    private static FolderItem item(String name, String explain) {
        FolderItem fi = new FolderItem(name);
        fi.explain = explain;
        return fi;
    }

    @Test
    public void folderXmlKeepsEveryFieldAndDefaultsLandInTheDataFolder() {
        // The name and explanation hold ampersands, quotes, an apostrophe and angle brackets, and
        // src holds an ampersand, so an equal value on the way back shows each is escaped in the
        // XML.
        FolderItem a = item("Tom & \"Jerry\" <1>'s", "x < y & z");
        a.type = FileType.eWordBook;
        a.src = "/books/a&b.txt";
        a.setUpdated("2024-03-05");
        a.setCount(12);
        a.read = true;
        a.enable = false;
        a.open = true;
        File file = new File(data, "round.xml");
        // The second item keeps every default, so the reader's defaults are checked against it:
        // type eAuto, enabled, not read or open, updated zero and src null.
        new FolderStore().writeXml(file, Arrays.asList(a, new FolderItem("plain")));
        List<FolderItem> back = new FolderStore().readFile(file);
        FolderItem b = back.get(0);
        assertEquals(a.name, b.name);
        assertEquals(a.explain, b.explain);
        assertEquals(a.src, b.src);
        assertEquals(FileType.eWordBook, b.type);
        assertEquals("2024-03-05", b.getUpdatedText());
        assertEquals(12, b.getCount());
        assertTrue(b.read && !b.enable && b.open);
        FolderItem p = back.get(1);
        assertEquals(FileType.eAuto, p.type);
        assertTrue(p.enable && !p.read && !p.open && p.updated == 0);
        assertNull(p.src);

        // The bundled defaults name paths inside the data folder, wherever it is.
        new FolderStore().copyDefaults(RuntimeEnvironment.getApplication());
        // copyDefaults writes myfolder.xml from bundled data. Its first three entries are checked
        // as the word-book list file, the note file and a web link, and both paths are resolved
        // against the actual data folder.
        List<FolderItem> defaults = new FolderStore().readFile(new File(data, "myfolder.xml"));
        assertEquals(new File(data, "user_classify.xml").getAbsolutePath(), defaults.get(0).src);
        assertEquals(FileType.eWordFolder, defaults.get(0).type);
        assertEquals(new File(data, "notes/my_note.txt").getAbsolutePath(), defaults.get(1).src);
        assertTrue(defaults.get(2).src.startsWith("https://"));
    }

    @Test
    public void aFolderFileThatFailsToReadIsNotSavedOver() throws Exception {
        File file = new File(data, "broken.xml");
        // Truncated XML: the item tag is never closed, so reading this file fails.
        Files.write(file.toPath(), "<list><item name=\"kept\"".getBytes(StandardCharsets.UTF_8));
        // reset clears FolderStore's static list so load starts clean, and the final reset keeps
        // later tests from seeing this state.
        FolderStore.reset();
        FolderStore.load(file);
        FolderStore.addItem(new FolderItem("new"));
        // A save after a failed load must leave the file byte for byte as it was, so the added
        // item never reaches disk and the broken text survives.
        FolderStore.save();
        FolderStore.reset();
        assertEquals("<list><item name=\"kept\"", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void searchTakesWildcardsAndLooksInExplanations() {
        new FolderStore().writeXml(new File(data, "animals.xml"), Arrays.asList(
                item("cat", "a pet"), item("coat", null), item("cart", null), item("dog", null), item("dg", null)));
        // The preferences are committed before the activity is built, so the screen reads them
        // when it starts.
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication())
                .putBoolean("firsttime33", false).putBoolean("search_folder_toolbar", true).commit();
        // The folder extra names animals, and the rows asserted below are the items of
        // animals.xml.
        myfolder_activity act = Robolectric.buildActivity(myfolder_activity.class,
                new Intent().putExtra("folder", "animals").putExtra("title", "Animals")).setup().get();
        ShadowLooper.idleMainLooper();
        EditText box = act.findViewById(R.id.search_keyword5);
        ListView list = act.findViewById(android.R.id.list);
        // Each pair is a pattern and the names expected in list order. A question mark, half-width
        // or full-width, matches one character. A star matches any run, and case is ignored, so
        // C*T finds cat, coat and cart. dg matching d[o]*g shows that a star right after a bracket
        // set repeats the set zero or more times. A plain word is found inside names and
        // explanations, so pet finds cat through its explanation.
        String[][] cases = {
                {"c?t", "cat"}, {"c？t", "cat"}, {"C*T", "cat coat cart"},
                {"[cd]o*", "coat dog"}, {"d[o]*g", "dog dg"}, {"pet", "cat"}, {"oa", "coat"},
        };
        for (String[] c : cases) {
            box.setText(c[0]);
            List<String> names = new ArrayList<>();
            // The adapter is read right after setText with no looper step, so the filter must
            // apply as the text changes.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                names.add(((FolderItem) list.getAdapter().getItem(i)).name);
            assertEquals(c[0], Arrays.asList(c[1].split(" ")), names);
        }
    }

    @Test
    public void wordBookIsOneWordALineWithTheUsersMeaning() throws Exception {
        // AsyncTask work runs on the calling thread, so saveDictionary has finished writing before
        // the file is read; the reset at the end restores the executor for later tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The singleton is reset so init loads its entries again, independent of what another test
        // left.
        WordBook.getInstance().reset(null, false);
        WordBook book = WordBook.getInstance();
        book.init(RuntimeEnvironment.getApplication(), null);
        // Two words taken from the loaded entries, at positions 10 and 20, so findEntry can match
        // them after the file is reloaded.
        String w1 = book.getEntries().get(10).get("Kr"), w2 = book.getEntries().get(20).get("Kr");
        List<Map<String, String>> entries = new ArrayList<>();
        // Each row is a word, a Pk flag and an optional UsI meaning. The third row has Pk 0 and
        // must not be written, and only the row carrying UsI gets an equals sign and its meaning.
        for (String[] e : new String[][]{{w1, "1", null}, {w2, "1", "my meaning"}, {"skipped", "0", null}}) {
            Map<String, String> m = new HashMap<>();
            m.put("Kr", e[0]);
            m.put("Pk", e[1]);
            if (e[2] != null)
                m.put("UsI", e[2]);
            entries.add(m);
        }
        book.saveDictionary(entries, "mine", false, null);
        ShadowLooper.idleMainLooper();
        File file = new File(KoreanMemoUtils.getUserClassifyDirectory(false), "mine");
        // The expected file is the first word alone, then the second word with =my meaning, each
        // line ending in a newline.
        assertEquals(w1 + "\n" + w2 + "=my meaning\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        book.loadFile(file);
        // Loading the file back gives a getWriteCount of two, one per line written, and the
        // meaning is restored under UsI.
        assertEquals(2, book.getWriteCount());
        assertEquals("my meaning", book.findEntry(w2).get("UsI"));
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void typesAreFoundByNameExtensionAndMimeType() {
        // fromMimeType takes full MIME types as well as bare extensions. An empty string gives
        // eWordBook, xml gives eWordFolder, and an unknown extension such as zip falls to eAuto.
        assertEquals(FileType.ePDF, FileType.fromMimeType("application/pdf"));
        assertEquals(FileType.ePDF, FileType.fromMimeType("pdf"));
        assertEquals(FileType.eText, FileType.fromMimeType("txt"));
        assertEquals(FileType.eDocx, FileType.fromMimeType("docx"));
        assertEquals(FileType.eImage, FileType.fromMimeType("image/png"));
        assertEquals(FileType.eWordFolder, FileType.fromMimeType("xml"));
        assertEquals(FileType.eWordBook, FileType.fromMimeType(""));
        assertEquals(FileType.eAuto, FileType.fromMimeType("zip"));
        FolderItem fi = new FolderItem("x");
        // setType takes a label text. An unknown label leaves the type as it was, so eWordBook
        // survives the second call.
        fi.setType("word book");
        assertEquals(FileType.eWordBook, fi.type);
        fi.setType("no such type");
        assertEquals(FileType.eWordBook, fi.type);
        // getLabels and getByScope index the same scope the same way, so label 3 is the label
        // resource of the type at position 3 in eNew.
        String[] labels = FileType.getLabels(RuntimeEnvironment.getApplication(), FileType.FileTypeScope.eNew);
        assertEquals(RuntimeEnvironment.getApplication().getString(FileType.getByScope(FileType.FileTypeScope.eNew, 3).labelResId), labels[3]);
        // eURL carries visible false.
        assertFalse(FileType.eURL.visible);
    }
}
