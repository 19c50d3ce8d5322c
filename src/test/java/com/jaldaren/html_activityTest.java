/*
 * Opens each of the three alphabet lessons from the main screen and checks that the lesson shows
 * its title, loads its HTML page from assets, plays a voice file the page links to, hands the
 * page's letters to the speech player and offers three kinds of test. MediaPlayer shadows are
 * gathered through a create listener so the last one made can be inspected. Asset file descriptors
 * become data sources keyed by offset, so the source played can be compared against one built from
 * openFd. The VocabSession singleton is cleared by reflection before the main screen starts, so
 * the session holds only what the lessons give it.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The three alphabet lessons, opened from the launcher's buttons. */
@RunWith(RobolectricTestRunner.class)
public class html_activityTest {

    @Test
    public void lessonPagesPlayLettersAndStartSpeechAndTests() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The static field "instance" is set to null so the next getInstance builds a new session.
        ReflectionHelpers.setStaticField(VocabSession.class, "instance", null);
        WordBook.getInstance().reset(null, false);
        // Every media source reports a 500 ms duration and no preparation delay, so playback
        // starts once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // An asset's sound is told by its place in the packed assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is appended, so the last entry is the most recent player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Activity main = Robolectric.buildActivity(main_activity.class).setup().get();
        int[] buttons = {R.id.btnAlphabetVowels, R.id.btnAlphabetCons, R.id.btnAlphabetComb};
        int[] titles = {R.string.main_alphabet_vowels, R.string.main_alphabet_cons, R.string.main_alphabet_comb};
        String[] pages = {"alphabet_vowels_en.html", "alphabet_cons_en.html", "alphabet_comb_en.html"};
        // The same index picks the button, title and page of one lesson.
        for (int page = 0; page < 3; page++) {
            main.findViewById(buttons[page]).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            html_activity lesson = Robolectric.buildActivity(html_activity.class, open).setup().get();
            assertEquals(main.getText(titles[page]),
                    ((TextView) lesson.findViewById(R.id.tvText)).getText());
            WebView web = lesson.findViewById(R.id.webView1);
            assertEquals("file:///android_asset/" + pages[page], shadowOf(web).getLastLoadedUrl());

            // True means the page's client took the link itself instead of loading it; the player
            // made for it is the last one collected.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "file:///android_asset/voice/s20.mp3"));
            ShadowMediaPlayer player = players.get(players.size() - 1);
            // Idling lets the player prepare and start.
            ShadowLooper.idleMainLooper();
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            AssetFileDescriptor s20 = lesson.getAssets().openFd("voice/s20.mp3");
            // The data source must equal one built from the same descriptor, offset and length, so
            // the right file was played.
            assertEquals(DataSource.toDataSource(s20.getFileDescriptor(), s20.getStartOffset(),
                    s20.getLength()), player.getDataSource());

            // The speech player gets the page's letters as its list.
            String kr = VocabSession.getInstance().getCurrentList().get(0).get("Kr");
            try (Scanner html = new Scanner(lesson.getAssets().open(pages[page]), "UTF-8")) {
                // The "\\A" delimiter reads the whole page as one token; the first letter of the
                // session's list must appear in it.
                assertTrue(html.useDelimiter("\\A").next().contains(kr));
            }
            lesson.findViewById(R.id.btnPlaySpeech).performClick();
            assertEquals(speech_dictionary.class.getName(),
                    shadowOf(lesson).getNextStartedActivity().getComponent().getClassName());
            // Row 0 opens run_word_hdltest_activity with method 1; rows 1 and 2 open
            // memory_test_activity with methods 1 and 2.
            Class<?>[] tests = {run_word_hdltest_activity.class, memory_test_activity.class, memory_test_activity.class};
            int[] methods = {1, 1, 2};
            for (int row = 0; row < 3; row++) {
                lesson.findViewById(R.id.btnTest).performClick();
                // The test button opens a new choice dialog on each pass.
                ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                choice.clickOnItem(row);
                Intent test = shadowOf(lesson).getNextStartedActivity();
                assertEquals(tests[row].getName(), test.getComponent().getClassName());
                assertEquals(methods[row], test.getIntExtra("TestMethod", 0));
                // The test screen's title is the row chosen.
                assertEquals(choice.getItems()[row].toString(), test.getStringExtra("TestKind"));
            }
        }
    }
}
