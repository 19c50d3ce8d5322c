/*
 * Checks that each of the eleven test methods in the picker popup starts the right screen with the
 * extras built by the item listener. A bare activity plays the word list: the word book and
 * session are prepared as for a number-mode list of two, then for each method a new picker is
 * shown on a button. tapMethod taps the method's grid cell; methods that ask for a question count
 * answer the count dialog, the rest must take the whole current list as the count. The started
 * intent is then checked for its class, extras, manifest entry and rebuild flag, and the saved
 * picker order must now begin with the picked method's position.
 */
package com.valtalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.jaldaren.memory_test_activity;
import com.jaldaren.run_word_hdltest_activity;
import com.jaldaren.test_one_handle;
import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TestPickerPopupTest {

    /** Scrolls the picker to the cell titled title and taps it. */
    private static void tapMethod(String title) {
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.gv_test_picker);
        // Fails if the grid holds other than eleven methods.
        assertEquals(11, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TestPickerPopup.TestMethod method = (TestPickerPopup.TestMethod) grid.getAdapter().getItem(i);
            // Compares each method's title resource with the wanted text; the first match is
            // tapped.
            if (title.equals(grid.getContext().getString(method.getTitleRes()))) {
                // Scrolls the grid to the cell and runs the looper so it is laid out.
                grid.setSelection(i);
                ShadowLooper.idleMainLooper();
                // GridView keeps children only for visible cells, so the child index is counted
                // from the first visible position.
                View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
                assertEquals(title, ((TextView) cell.findViewById(R.id.tv_title)).getText().toString());
                cell.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no method " + title);
    }

    @Test
    public void eachOfTheElevenMethodsStartsItsScreenWithStartTestsExtras() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        Activity wordList = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(wordList, null);
        VocabSession session = VocabSession.getInstance();
        session.resetFilters();
        session.resetFilterMask();
        session.setNumber(2);
        session.selectByMode(VocabSession.ListMode.eNumber);
        // The size of the selected list is the question count expected from methods that ask for
        // none.
        int words = session.getCurrentList().size();
        Button testButton = new Button(wordList);
        wordList.setContentView(testButton);
        ShadowLooper.idleMainLooper();

        // title, screen, TestMethod, asks for a question count
        Object[][] methods = {
                {R.string.test_method_1, test_one_handle.class, 1, true},
                {R.string.test_method_2, little_word_activity.class, 0, false},
                {R.string.test_method_3, run_word_hdltest_activity.class, 1, true},
                {R.string.test_method_4, test_one_handle.class, 2, true},
                {R.string.test_method_5, run_word_hdltest_activity.class, 2, true},
                {R.string.test_method_6, memory_test_activity.class, 1, false},
                {R.string.test_method_7, memory_test_activity.class, 2, false},
                {R.string.test_method_8, compete_activity.class, 0, false},
                {R.string.test_method_9, bubble_pop_activity.class, 0, false},
                {R.string.test_method_10, spell_seven_activity.class, 0, false},
                {R.string.test_method_11, puzzle_word_activity.class, 0, false}};
        // Each round builds a new picker, so no state from an earlier round's popup carries over,
        // apart from the saved picker order the round checks.
        for (int ordinal = 0; ordinal < methods.length; ordinal++) {
            Object[] method = methods[ordinal];
            String title = wordList.getString((int) method[0]);
            TestPickerPopup picker = new TestPickerPopup(wordList, "Test");
            // explain_activity.startTest
            picker.setItemListener((screen, players, testName) -> {
                Intent intent = new Intent(wordList, screen);
                intent.putExtra("TestMethod", players);
                intent.putExtra("TestKind", testName);
                intent.putExtra("Book", "Words");
                session.markRebuild();
                wordList.startActivity(intent);
            });
            picker.showAt(testButton);
            ShadowLooper.idleMainLooper();
            assertTrue(title, picker.isShowing());
            tapMethod(title);

            if ((boolean) method[3]) {
                // the count dialog: its second row is 20 questions
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
                ShadowLooper.idleMainLooper();
                assertEquals(20, KoreanMemoUtils.testCount);
            } else {
                // Without a count dialog the count falls back to the list size taken before the
                // loop.
                assertEquals(words, KoreanMemoUtils.testCount);
            }
            // Robolectric returns and removes the next recorded start, so each round reads the
            // intent its own tap produced.
            Intent started = shadowOf(wordList).getNextStartedActivity();
            assertEquals(title, ((Class<?>) method[1]).getName(), started.getComponent().getClassName());
            // The default of -1 makes a missing TestMethod extra fail the comparison.
            assertEquals(title, method[2], started.getIntExtra("TestMethod", -1));
            assertEquals(title, started.getStringExtra("TestKind"));
            assertEquals("Words", started.getStringExtra("Book"));
            // The rebuild mark set in the listener must still be set after the screen starts.
            assertTrue(session.isNeedsRebuild());
            // the manifest declares the screen
            wordList.getPackageManager().getActivityInfo(started.getComponent(), PackageManager.GET_META_DATA);
            // the picked method leads the picker from now on
            assertTrue(KoreanMemoUtils.getPreferences(wordList).getString("TestPickerList", "")
                    .startsWith(ordinal + ","));
        }
    }
}
