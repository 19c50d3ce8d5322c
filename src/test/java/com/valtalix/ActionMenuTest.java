/*
 * Checks that the two popup menu types report the id given with an item rather than its row
 * position, and that they close or stay open as expected after a tap. tapItem finds a row of the
 * most recent popup by its title text and clicks it, running the main looper so posted work
 * finishes before the assertions.
 */
package com.valtalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.words.koreans.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

    /** Taps the row of the latest popup whose title is text. */
    static void tapItem(String text) {
        // Robolectric's shadow application hands back the popup most recently shown.
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = root.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            // Clicks the first row whose title text matches; a missing title fails with the text
            // named.
            if (text.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void listenersGetTheItemIdNotThePosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        ShadowLooper.idleMainLooper();
        List<Integer> got = new ArrayList<>();

        // Ids added out of order, as the folder screen's row menu adds them.
        ChoiceDialog choice = new ChoiceDialog(activity, 0);
        // Ids 0, 2, 1 are added in that order, so tapping cancel, the second added, must report 2,
        // not its position 1.
        choice.addItem(0, R.string.ok);
        choice.addItem(2, R.string.cancel);
        choice.addItem(1, R.string.dictionary);
        choice.setOnItemClickListener((dialog, id) -> got.add(id));
        choice.show(anchor);
        assertTrue(choice.isShowing());
        tapItem(activity.getString(R.string.cancel));
        assertEquals(Integer.valueOf(2), got.get(0));
        assertFalse(choice.isShowing());

        ActionMenu menu = new ActionMenu(activity, 1);
        menu.addItem(0, 11, 0, "Search");
        menu.addItem(4, 2, 0, R.string.notebook);
        // The item added with true as its last argument is the one expected to keep the menu open
        // after a tap.
        menu.addItem(3, R.string.dictionary, 0, true);
        menu.setOnItemClickListener((m, id) -> got.add(id));
        menu.show(anchor);
        menu.setStyle(4);
        tapItem(activity.getString(R.string.dictionary));
        assertEquals(Integer.valueOf(3), got.get(1));
        assertTrue("a sticky item leaves the menu open", menu.isShowing());
        // Tapping "Search" reports the 11 given with it and closes the menu.
        tapItem("Search");
        assertEquals(Integer.valueOf(11), got.get(2));
        assertFalse(menu.isShowing());
    }
}
