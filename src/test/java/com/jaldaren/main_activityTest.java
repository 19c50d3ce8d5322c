/*
 * Launches main_activity with the package's launch intent and native graphics, so the screen can
 * be drawn into a PNG and its visible texts printed. It then checks that first-run defaults were
 * written to external storage, that the book loaded, and that the writing button starts
 * DrawSvgMainActivity.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrenex.WordBook;
import com.ralrodor.FolderStore;
import com.welraNix.DrawSvgMainActivity;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app the way a launcher does; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class main_activityTest {

    @Test
    public void launcherInstallsDefaultsAndOpensWritingPractice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        // Clearing FolderStore's static loaded flag, like resetting the book, makes this launch
        // behave as a first run even after other tests.
        ReflectionHelpers.setStaticField(FolderStore.class, "loaded", false);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.words.koreans");
        Activity main = Robolectric.buildActivity(main_activity.class, launch).setup().get();
        View root = main.getWindow().getDecorView();
        showScreen(root, "main_activity");

        // The app's data folder under external storage root; a non-empty myfolder.xml shows the
        // defaults were installed.
        File data = new File(Environment.getExternalStorageDirectory(), "kor_memo.rc");
        assertTrue(new File(data, "myfolder.xml").length() > 0);
        assertTrue(WordBook.getInstance().getEntries().size() > 100);

        main.findViewById(R.id.btnWriting).performClick();
        // Robolectric records the started Intent without launching it, so only the target class is
        // checked.
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DrawSvgMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Prints the texts the screen shows and writes its screenshot under target/. */
    private static void showScreen(View root, String name) throws Exception {
        // A detached view has no size, so it is measured and laid out at a fixed 1080x1920 before
        // drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the test run's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    /**
     * Walks the tree depth-first and prints only TextViews that are shown and have non-empty text.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("[screen] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
