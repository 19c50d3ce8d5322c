/*
 * Checks that ZipExtractor calls its completion callback only when extraction succeeds. Running
 * the paused AsyncTask executor through Runnable::run makes the background work run inline, and
 * idling the main looper delivers the result callbacks. tearDown resets the shadow so the override
 * does not reach later tests. An archive path that does not exist must leave the flag false, while
 * a one-entry archive with a nested path is unpacked into the destination and then deleted.
 */
package com.belnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void onlyASuccessfulExtractionReportsCompletion() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dest = tmp.newFolder("out");
        // A one-element array lets the lambdas set the flag, since a captured local must be
        // effectively final; both runs share it, so the later assertTrue needs the second
        // extraction to set it.
        boolean[] done = {false};
        new ZipExtractor(new File(tmp.getRoot(), "missing.zip").getPath(), dest.getPath(), () -> done[0] = true);
        ShadowLooper.idleMainLooper();
        assertFalse("a missing archive must not report completion", done[0]);

        File zip = tmp.newFile("words.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/word.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        new ZipExtractor(zip.getPath(), dest.getPath(), () -> done[0] = true);
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "dir/word.txt").toPath()), StandardCharsets.UTF_8));
        // The archive file itself is expected to be gone after a successful extraction.
        assertFalse(zip.exists());
    }
}
