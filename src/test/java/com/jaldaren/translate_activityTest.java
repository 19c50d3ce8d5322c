/*
 * Robolectric tests of translate_activity, the screen that sends typed text to two translation
 * engines and shows their answers. Before each test external storage is marked mounted and
 * dictionary_activityTest.guardNetwork is called; releaseNetwork follows after it, and the tests
 * read that class's request counter and set its canned reply. The first test follows a click
 * through to the working text and then the failure text once the main looper runs. It then feeds
 * showResult by hand to check how answers from both engines are joined and how a stale answer is
 * dropped. The static helpers googleLang and baiduLang are checked for the language pair they put
 * into each request.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.words.koreans.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class translate_activityTest {

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Paired with releaseNetwork in tearDown, so whatever guardNetwork sets up is undone after
        // every test, even one that fails.
        dictionary_activityTest.guardNetwork();
    }

    @After
    public void tearDown() throws IOException {
        dictionary_activityTest.releaseNetwork();
    }

    @Test
    public void typedTextIsTranslatedOrTheFailureShown() {
        // The dictionary's Translation item starts it with no extras.
        translate_activity activity = Robolectric.buildActivity(translate_activity.class).setup().get();
        TextView result = activity.findViewById(R.id.translate_result);
        ((EditText) activity.findViewById(R.id.translate_input)).setText(" 사랑해요 ");
        activity.findViewById(R.id.btnTranslate).performClick();
        // Both engines are asked; here both requests fail. Baidu then calls back with no text.
        assertEquals(2, dictionary_activityTest.requests[0]);
        // Nothing has been delivered yet, so the working message stands until the main looper
        // runs.
        assertEquals(activity.getString(R.string.translate_working), result.getText().toString());
        // Runs the callbacks queued on the main thread; with both requests failing, the failure
        // text replaces the working text.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.translate_failed), result.getText().toString());

        // Results come back through Translator's callback, (source, translation), one per engine.
        activity.showResult("Google", "사랑해요", "I love you");
        // A null translation adds nothing, so only the Google block is shown.
        activity.showResult("Baidu", "사랑해요", null);
        assertEquals("[Google]\nI love you", result.getText().toString());
        // Each engine gets a "[name]" line and its text, and blocks are split by a blank line, in
        // the order the answers came.
        activity.showResult("Baidu", "사랑해요", "我爱你");
        assertEquals("[Google]\nI love you\n\n[Baidu]\n我爱你", result.getText().toString());
        // An answer for an earlier text is dropped.
        activity.showResult("Google", "사랑", "love");
        assertEquals("[Google]\nI love you\n\n[Baidu]\n我爱你", result.getText().toString());
    }

    @Test
    public void anAnswerThatIsNoTranslationIsNotShown() {
        // The canned reply is text that is not a translation; the activity must treat it as a
        // failure, not print it.
        dictionary_activityTest.reply = "busy";
        translate_activity activity = Robolectric.buildActivity(translate_activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.translate_input)).setText("사랑해요");
        activity.findViewById(R.id.btnTranslate).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.translate_failed),
                ((TextView) activity.findViewById(R.id.translate_result)).getText().toString());
    }

    @Test
    public void theRequestGoesFromKoreanIntoTheAppLanguageOrBack() {
        // Mixed text counts as Korean if it has any Hangul, so it goes from ko into the language
        // for index 1.
        assertEquals("&sl=ko&tl=zh-CN", translate_activity.googleLang(1, translate_activity.hasHangul("사랑 love")));
        assertEquals("from=kor&to=cht", translate_activity.baiduLang(2, true));
        assertEquals("&sl=ko&tl=ja", translate_activity.googleLang(3, true));
        assertEquals("from=kor&to=en", translate_activity.baiduLang(4, true));
        // Text with no Hangul goes from auto into Korean, whatever the index.
        assertEquals("&sl=auto&tl=ko", translate_activity.googleLang(4, translate_activity.hasHangul("love")));
        assertEquals("from=auto&to=kor", translate_activity.baiduLang(1, false));
    }
}
