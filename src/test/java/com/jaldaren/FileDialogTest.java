/*
 * Robolectric tests for FileDialog, started with an Intent carrying START_PATH, CAN_SELECT_DIR and
 * FORMAT_FILTER. They check the rows fdList shows, walk into and out of folders by tapping rows,
 * and read the RESULT_PATH the dialog returns.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file chooser's rules: which entries it lists, how it walks folders, what it returns. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

    /**
     * A null filter array is passed through as is. The second test uses it to mean no filter.
     */
    private static FileDialog open(String startPath, boolean canSelectDir, String[] filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class);
        intent.putExtra("START_PATH", startPath);
        intent.putExtra("CAN_SELECT_DIR", canSelectDir);
        intent.putExtra("FORMAT_FILTER", filter);
        return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
    }

    /**
     * Collects the list's items in display order. The tests compare them with plain strings, so
     * each item is the name as shown.
     */
    private static List<Object> shown(FileDialog dialog) {
        ListView list = dialog.findViewById(R.id.fdList);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }

    @Test
    public void listsFoldersThenFilesWithAFilteredExtensionAndWalksFolders() throws Exception {
        // Marked mounted so the external storage directory can be used for the sample files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "import");
        new File(dir, "Zed").mkdirs();
        // "a.txt.bak", "txt" and "c.doc" do not end in ".txt", while "b.TXT" shows the extension
        // match ignores case. Folders come first, with a trailing slash, after the "../" row.
        for (String name : new String[]{"b.TXT", "a.txt.bak", "c.doc", "notes.txt", "txt", "Zed/x.txt"})
            new FileOutputStream(new File(dir, name)).close();

        // As myfolder_activity imports a text file
        FileDialog dialog = open(dir.getPath(), false, new String[]{"txt"});
        ListView list = dialog.findViewById(R.id.fdList);
        // With CAN_SELECT_DIR false, the button that returns the open folder is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.fdSelectDir).getVisibility());
        assertEquals(Arrays.asList("../", "Zed/", "b.TXT", "notes.txt"), shown(dialog));

        // Position 1 is "Zed/". Tapping it opens that folder, which shows only "../" and its own
        // text file.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("../", "x.txt"), shown(dialog));
        // "../" goes back up. In the parent, position 2 is "b.TXT", a file, so tapping it ends the
        // dialog with RESULT_OK and that file's absolute path.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(dir, "b.TXT").getAbsolutePath(),
                shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void withoutFilterListsEveryFileAndCanReturnTheOpenFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "any");
        dir.mkdirs();
        new FileOutputStream(new File(dir, "song.mp3")).close();

        // With no filter, every file is listed. With CAN_SELECT_DIR true, the select button
        // returns the folder currently shown.
        FileDialog dialog = open(dir.getPath(), true, null);
        assertEquals(Arrays.asList("../", "song.mp3"), shown(dialog));
        dialog.findViewById(R.id.fdSelectDir).performClick();
        assertEquals(dir.getAbsolutePath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
    }
}
