/*
 * Checks that CloudSync.sync builds user_classify.xml in the data folder from the book files it
 * finds in the user-classify folder, and that the name lists CloudSync hands out follow that list.
 * The single test writes two books and syncs. It then disables one entry and later deletes a file,
 * syncing after each change so every assertion sees the rebuilt list.
 */
package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belnovio.KoreanMemoUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * One word-equals-meaning line makes the file a non-empty book; its content is never asserted
     * here.
     */
    private static void writeBook(File file) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write("가다=to go\n");
        writer.close();
    }

    /**
     * Sorts a copy because only the set of names CloudSync returns is checked, not their order.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void syncListsBooksAndDropsDisabledAndDeletedOnes() throws Exception {
        // Storage must read as mounted before the KoreanMemoUtils directory helpers are called.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(KoreanMemoUtils.getUserClassifyDirectory(true));
        File nouns = new File(dir, "nouns");
        File verbs = new File(dir, "verbs");
        writeBook(nouns);
        writeBook(verbs);

        CloudSync.sync();

        File listFile = new File(KoreanMemoUtils.getDataDirectory(false), "user_classify.xml");
        assertTrue(listFile.exists());
        List<FolderItem> items = new FolderStore().readFile(listFile);
        assertEquals(2, items.size());
        for (FolderItem fi : items) {
            assertEquals(FileType.eWordBook, fi.type);
            assertTrue(fi.src.equals(nouns.getAbsolutePath()) || fi.src.equals(verbs.getAbsolutePath()));
        }
        assertEquals(Arrays.asList("nouns", "verbs"), sorted(new CloudSync().getUserClassifies()));
        assertEquals(Arrays.asList("nouns", "verbs"), sorted(new CloudSync().getFileNames()));

        // Disabling a book in the list drops it from the book lists; sync keeps its entry.
        for (FolderItem fi : items) {
            if (fi.name.equals("nouns"))
                fi.enable = false;
        }
        // The list is written back with nouns disabled. After the next sync the entry is still in
        // the file, so the count stays two, but it is gone from getFileNames.
        new FolderStore().writeXml(listFile, items);
        CloudSync.sync();
        assertEquals(Collections.singletonList("verbs"), new CloudSync().getFileNames());
        assertEquals(2, new FolderStore().readFile(listFile).size());

        // A deleted book file drops out as well.
        assertTrue(verbs.delete());
        // With nouns disabled and verbs deleted, no enabled book with a file is left, so both name
        // lists come back empty and verbs is not among the folder names.
        CloudSync.sync();
        assertTrue(new CloudSync().getFileNames().isEmpty());
        assertTrue(new CloudSync().getUserClassifies().isEmpty());
        assertFalse(new CloudSync().getFolderNames().contains("verbs"));
    }
}
