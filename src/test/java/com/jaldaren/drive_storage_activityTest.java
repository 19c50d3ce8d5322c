/*
 * Checks that drive_storage_activity, under Robolectric with external storage mounted, lists the
 * word books in the CloudStorage folder and lets the user tick some. On OK it should copy only the
 * ticked books into the user classify directory and return their names and descriptions. The test
 * seeds the folder with three books and a .descriptions file, then drives the list and the OK
 * button. Afterwards it inspects the result intent and the copied files.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.cloud.CloudStorage;

/** Downloading word books from the Drive storage, started as myfolder_activity does. */
@RunWith(RobolectricTestRunner.class)
public class drive_storage_activityTest {

    /**
     * Overwrites the file with the text encoded as UTF-8, so the Hangul words match byte for byte
     * when read back later.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void tickedBooksArriveInUserClassifyAndAreReturned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cloud = CloudStorage.getFolder();
        write(new File(cloud, "animals"), "개=dog\n고양이=cat\n");
        write(new File(cloud, "food"), "밥=rice\n");
        write(new File(cloud, "verbs"), "가다=to go\n");
        // .descriptions maps a book name to its label. Only animals gets one, so verbs is expected
        // to come back with an empty description.
        write(new File(cloud, ".descriptions"), "animals=TOPIK I, Animals (동물)\n");

        Activity act = Robolectric.buildActivity(drive_storage_activity.class,
                new Intent(RuntimeEnvironment.getApplication(), drive_storage_activity.class)).setup().get();
        // Lets work posted to the main looper run, so the list is filled before it is counted.
        ShadowLooper.idleMainLooper();
        ListView list = act.findViewById(R.id.lvDriveBooks);
        // Three rows, not four: the .descriptions file must not appear as a book.
        assertEquals(3, list.getCount());
        // Positions 0 and 2 are animals and verbs, so the rows are expected in name order, with
        // food left unticked.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        act.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Arrays.asList("animals", "verbs"), result.getStringArrayListExtra("RESULT_SELECT"));
        assertEquals(Arrays.asList("TOPIK I, Animals (동물)", ""),
                result.getStringArrayListExtra("RESULT_DESCRIPTION"));
        // The copied book is read back byte for byte. Food was never ticked, so it must not have
        // been copied.
        File dir = new File(KoreanMemoUtils.getUserClassifyDirectory(false));
        assertEquals("개=dog\n고양이=cat\n",
                new String(Files.readAllBytes(new File(dir, "animals").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "verbs").exists());
        assertTrue(!new File(dir, "food").exists());
    }
}
