package com.welraNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelraNixActivityTest {

    private static void touch(GlyphView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void letterIsChosenTracedAndPenColourPicked() {
        DrawSvgMainActivity grid = Robolectric.buildActivity(DrawSvgMainActivity.class).setup().get();
        TableLayout table = grid.findViewById(R.id.MyTableLayout);
        TextView first = (TextView) ((TableRow) table.getChildAt(0)).getChildAt(0);
        assertEquals("ㄱ", first.getText().toString());
        first.performClick();
        Intent open = Shadows.shadowOf(grid).getNextStartedActivity();
        assertEquals(0x3131, open.getIntExtra("Key", 0));

        WelraNixActivity write = Robolectric.buildActivity(WelraNixActivity.class, open).setup().get();
        LinearLayout layout = write.findViewById(R.id.MyLinearLayout);
        GlyphView glyph = (GlyphView) layout.getChildAt(0);
        touch(glyph, MotionEvent.ACTION_DOWN, 10, 10);
        touch(glyph, MotionEvent.ACTION_MOVE, 40, 30);
        touch(glyph, MotionEvent.ACTION_MOVE, 80, 60);
        touch(glyph, MotionEvent.ACTION_UP, 80, 60);
        assertEquals(1, glyph.strokes.size());
        assertEquals(Color.RED, glyph.strokePaint.getColor());

        TextView swatch = (TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        swatch.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(Color.BLUE);
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(picker.getColor(), glyph.strokePaint.getColor());
        assertEquals(picker.getColor(), KoreanMemoUtils.getPreferences(write).getInt("SvgDrawColor", 0));

        // OK without moving the wheel keeps the pen colour
        swatch.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(picker.getColor(), glyph.strokePaint.getColor());

        // With web speech on, the letter plays its bundled voice and no download is made.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new MediaInfo(); });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((ViewGroup) layout.getChildAt(1)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, played.size());
        assertFalse(write.getFileStreamPath("speaker.mp3").exists());
    }
}
