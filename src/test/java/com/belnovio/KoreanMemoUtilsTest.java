/*
 * Checks that the range picker takes a negative range: it opens the dialog, finds the
 * CustomNumberPicker in its views, checks the start value and the label count, then picks a value
 * and confirms it reaches the callback through the positive button.
 */
package com.belnovio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.valtalix.CustomNumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KoreanMemoUtilsTest {

    /**
     * Depth-first search of the view tree; gives the first CustomNumberPicker found, or null.
     */
    private static CustomNumberPicker findPicker(View view) {
        if (view instanceof CustomNumberPicker) return (CustomNumberPicker) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CustomNumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void rangePickerTakesANegativeRange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Holds MIN_VALUE until the callback runs, so a callback that never fires fails the last
        // assert.
        final int[] picked = {Integer.MIN_VALUE};
        KoreanMemoUtils.showRangePicker(activity, -20, 200, -5, "score", value -> picked[0] = value);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CustomNumberPicker picker = findPicker(dialog.getWindow().getDecorView());
        assertEquals(-5, picker.getValue());
        // -20 to 200 inclusive gives 200 - (-20) + 1 = 221 labels.
        assertEquals(221, picker.getDisplayedValues().length);
        picker.setValue(-12);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(-12, picked[0]);
    }
}
