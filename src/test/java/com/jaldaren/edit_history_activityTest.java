/*
 * Checks edit_history_activity, the screen for clearing wrong-answer marks. It lists entries
 * flagged with the Ne key, and ticking an entry removes that key while unticking puts it back. The
 * test saves three marks and reloads them through WordBook and VocabSession in wrong-record mode.
 * It then works the row texts, checkboxes, select-all box and menu. Finally it finishes the
 * activity and reloads from disk to prove the cleared marks reached the scores file.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class edit_history_activityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        // The scores file is written by an AsyncTask: run it on the spot.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Puts back the normal AsyncTask executor, so later tests do not keep running tasks
        // inline.
        ShadowPausedAsyncTask.reset();
        WordBook.getInstance().reset(null, false);
    }

    /**
     * Resets and re-initialises WordBook so the list reflects only what the scores file on disk
     * holds, then asks the session for the wrong-answer entries.
     */
    private static List<Map<String, String>> reloadWrongAnswers() {
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eWrongRec);
        return VocabSession.getInstance().getCurrentList();
    }

    @Test
    public void wrongAnswersAreTickedOffAndTheClearingKept() {
        // Three wrong answers (marked "Ne") were saved by an earlier test.
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // Putting Ne=1 on the first three entries flags them as wrong before the scores are saved.
        for (int i = 0; i < 3; i++) WordBook.getInstance().getEntries().get(i).put("Ne", "1");
        WordBook.getInstance().saveScores();
        // As explain_activity opens it: the session lists the wrong answers.
        List<Map<String, String>> entries = reloadWrongAnswers();
        assertEquals(3, entries.size());
        ActivityController<edit_history_activity> controller = Robolectric.buildActivity(edit_history_activity.class).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.clear_selwrongrec), ((TextView) activity.findViewById(R.id.ItemTitle)).getText().toString());
        ListView list = activity.findViewById(R.id.list6);
        // Three rows, one per saved mark, with row 0 showing the first entry's Korean word.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(entries.get(0).get("Kr"), ((TextView) list.getChildAt(0).findViewById(R.id.ItemName)).getText().toString());
        CheckBox first = list.getChildAt(0).findViewById(R.id.ItemCheckBox);
        assertFalse(first.isChecked());

        // A tap on the word ticks it: its wrong-answer mark goes. Its box unticks it again.
        list.getChildAt(0).findViewById(R.id.ItemTexts).performClick();
        ShadowLooper.idleMainLooper();
        // The test reads the same maps the session returned, so the activity is editing those
        // entries in place.
        assertFalse(entries.get(0).containsKey("Ne"));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.ItemCheckBox)).isChecked());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.ItemCheckBox)).performClick();
        assertTrue(entries.get(0).containsKey("Ne"));
        ((CheckBox) list.getChildAt(1).findViewById(R.id.ItemCheckBox)).performClick();
        assertFalse(entries.get(1).containsKey("Ne"));

        ((CheckBox) activity.findViewById(R.id.btnSelectAll)).performClick();
        for (int i = 0; i < 3; i++) assertFalse(entries.get(i).containsKey("Ne"));

        // The menu, from its icon or the MENU key, offers the settings.
        activity.findViewById(R.id.ivMenu).performClick();
        dictionary_activityTest.tapPopupItem(activity.getString(R.string.setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // onKeyUp is called with KEYCODE_MENU to reach the same popup without using the icon.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        dictionary_activityTest.tapPopupItem(activity.getString(R.string.setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Leaving saves the scores file, so the cleared marks stay cleared.
        activity.findViewById(R.id.ivBack2Main).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Driving the rest of the lifecycle before reloading means the check sees whatever the
        // activity wrote while finishing.
        controller.pause().stop().destroy();
        // Zero wrong answers after the reload shows that all three clearings were written.
        assertEquals(0, reloadWrongAnswers().size());
    }
}
