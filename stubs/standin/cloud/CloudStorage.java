// Stand-in for the cloud storages (Google Drive, OneDrive, Dropbox): one local folder,
// <external storage>/kor_memo.cloud, holds the files that the three services would list.
// An optional ".descriptions" file in it gives "name=description" lines (UTF-8).
package standin.cloud;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CloudStorage {
    private CloudStorage() {
    }

    public static File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "kor_memo.cloud");
        folder.mkdirs();
        return folder;
    }

    /** The files and folders in the storage, by name, without hidden ones. */
    public static List<File> list() {
        List<File> files = new ArrayList<>();
        File[] all = getFolder().listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all)
                if (!f.getName().startsWith("."))
                    files.add(f);
        }
        return files;
    }

    /** The file's line in ".descriptions" ("name=description"), or null. */
    public static String describe(File file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(getFolder(), ".descriptions")), StandardCharsets.UTF_8))) {
            String prefix = file.getName() + "=";
            for (String line; (line = in.readLine()) != null; )
                if (line.startsWith(prefix))
                    return line.substring(prefix.length());
        } catch (Exception e) {
        }
        return null;
    }
}
