/*
 * Robolectric tests for SettingActivity, each opened from a freshly built main screen by tapping
 * its settings button and checking the started intent. Changes are made through views and dialogs,
 * and then OK or Back decides whether they reach the preferences read through
 * KoreanMemoUtils.getPreferences. Two tests pass through other screens: FileDialog picks a font
 * file, and an image picked from a test content provider is cropped and must then show on a
 * writing screen that was already open once it resumes.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.cropview.CropImageActivity;
import com.welraNix.DrawSvgMainActivity;
import com.words.koreans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The settings screen, opened from the main screen's "Settings" entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Built anew before each test. It is both the screen that launches settings and the context
     * used to read the preferences.
     */
    private Activity main;

    @Before
    public void openMain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WordBook is a shared singleton, so it is reset before main_activity loads anything.
        WordBook.getInstance().reset(null, false);
        main = Robolectric.buildActivity(main_activity.class).setup().get();
    }

    private SettingActivity openSettings() {
        main.findViewById(R.id.btnSettings).performClick();
        // The settings screen is built from the very intent the main screen started, so any extras
        // the main screen adds are present.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private SharedPreferences prefs() {
        return KoreanMemoUtils.getPreferences(main);
    }

    /** Sets the number picker of the open range dialog and presses its OK. */
    private static void pick(int value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first NumberPicker found depth-first in the dialog is the one that gets set.
        findPicker(dialog.getWindow().getDecorView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the OK handler finish before the caller checks labels or
        // preferences.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns null when the subtree holds no NumberPicker.
     */
    private static NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    @Test
    public void okSavesFontSizeDisplayFlagsSpeechSourceAndSetsRinger() {
        SettingActivity s = openSettings();
        ((SeekBar) s.findViewById(R.id.seekBarFont)).setProgress(27);
        // Progress 27 is shown and saved as 30, so the size is progress plus 3 (27 + 3 = 30).
        assertEquals("Font size (30dp)", ((TextView) s.findViewById(R.id.textFontSize)).getText().toString());
        // Each click toggles its checkbox. Both flags are false after OK, although the reads below
        // default to true.
        s.findViewById(R.id.chkDisplayStar).performClick();
        s.findViewById(R.id.chkDisplayDate).performClick();

        // With VocabSession's enabled flag cleared, choosing speech by TTS shows the not-found
        // message. The finally block sets the flag again even if the check fails, so later tests
        // still see it set.
        VocabSession.getInstance().enabled = false;
        try {
            s.findViewById(R.id.RBByTTS).performClick();
            assertEquals(s.getString(R.string.notfoundtts),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            VocabSession.getInstance().enabled = true;
        }

        // The ringer mode changes as soon as the radio button is tapped, before OK is pressed.
        s.findViewById(R.id.radioSlient).performClick();
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        s.findViewById(R.id.btnOK).performClick();
        assertTrue(s.isFinishing());
        assertEquals(30, prefs().getInt("font_size", 0));
        assertFalse(prefs().getBoolean("m_bDispStar", true));
        assertFalse(prefs().getBoolean("m_bDispLastday", true));
        // m_bDispNumber is not touched in this test, yet it is saved as true.
        assertTrue(prefs().getBoolean("m_bDispNumber", false));
        // Choosing TTS stores UseWebSpeak as false even though the engine was reported missing.
        assertFalse(prefs().getBoolean("UseWebSpeak", true));
    }

    @Test
    public void okSavesTestCountAndTimeLimit() {
        SettingActivity s = openSettings();
        CheckBox count = s.findViewById(R.id.chkBtnTestCount);
        // Ticking the box turns on a fixed question count. The value picked in the dialog then
        // appears in the checkbox label.
        count.performClick();
        s.findViewById(R.id.btnTestCount).performClick();
        pick(25);
        assertEquals("Fixed number of questions: 25 words", count.getText().toString());

        // Choosing the whole-test limit is saved as timelimit_style 0, and the picked 120 appears
        // in its label.
        s.findViewById(R.id.RBByTotal).performClick();
        s.findViewById(R.id.btnTimeLimit).performClick();
        pick(120);
        assertEquals("Whole test: 120 s", ((TextView) s.findViewById(R.id.RBByTotal)).getText().toString());
        // Unticking the time limit hides its options and saves m_bTimeLimit as false, but the
        // picked 120 s is still saved.
        s.findViewById(R.id.chkBtnTimeLimit).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.llTimeLimit).getVisibility());

        s.findViewById(R.id.btnOK).performClick();
        assertTrue(prefs().getBoolean("m_bBtnTestCount", false));
        assertEquals(25, prefs().getInt("test_count", 0));
        assertEquals(0, prefs().getInt("timelimit_style", 1));
        assertEquals(120, prefs().getInt("test_timelimit", 0));
        assertFalse(prefs().getBoolean("m_bTimeLimit", true));
    }

    @Test
    public void customFontIsPickedThroughFileDialogAndClearedByUnticking() throws Exception {
        // The font folder under external storage where the chooser starts. readme.txt is a
        // non-font file that checks the chooser's filter.
        File fonts = new File(Environment.getExternalStorageDirectory(), "kor_memo.rc/font");
        fonts.mkdirs();
        File font = new File(fonts, "Nanum.ttf");
        new FileOutputStream(font).close();
        new FileOutputStream(new File(fonts, "readme.txt")).close();

        SettingActivity s = openSettings();
        s.findViewById(R.id.btnFontTypeface).performClick();
        // The font button starts FileDialog. The chooser is built from that same intent, so it
        // gets the start path and filter settings chose.
        Intent request = shadowOf(s).getNextStartedActivity();
        FileDialog chooser = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        ListView list = chooser.findViewById(R.id.fdList);
        assertEquals(2, list.getCount()); // "../" and the font; readme.txt is filtered out
        assertEquals("Nanum.ttf", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        // The chooser's own result intent is handed back to settings as the result of its request.
        shadowOf(s).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        CheckBox box = s.findViewById(R.id.cbFontTypeface);
        assertTrue(box.isChecked());
        assertEquals("Nanum.ttf", ((TextView) s.findViewById(R.id.btnFontTypeface)).getText().toString());
        // The full path is stored while the button shows only the file name.
        assertEquals(font.getAbsolutePath(), prefs().getString("m_fontTypeFace", null));

        // Unticking removes the key, so getString returns its null default, and the button goes
        // back to its edit label.
        box.performClick();
        assertNull(prefs().getString("m_fontTypeFace", null));
        assertEquals(s.getString(R.string.edit_name), ((TextView) s.findViewById(R.id.btnFontTypeface)).getText().toString());
    }

    @Test
    public void backLeavesAtOnceWhenUnchangedAndAsksWhenChanged() {
        SettingActivity s = openSettings();
        // onKeyDown is called directly with a Back key-down event, without going through key
        // dispatch.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No AlertDialog has been shown, so an unchanged screen closes without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(s.isFinishing());

        s = openSettings();
        // Changing one checkbox is enough to make Back ask before leaving.
        s.findViewById(R.id.chkDisplayNum).performClick();
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.settingDataChanged), shadowOf(ask).getMessage().toString());
        // The positive answer saves and then finishes. m_bDispNumber reads false despite the true
        // default, which shows the change was written.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());
        assertFalse(prefs().getBoolean("m_bDispNumber", true));
    }

    /** The gallery a picker returns from: one image, with its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the file before the provider is queried.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri or arguments, returns one row holding the image's absolute
         * path in the DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{image.getAbsolutePath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The write operations do nothing and report no rows changed.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageIsCroppedAndShownOnTheOpenWritingScreen() throws Exception {
        Gallery.image = new File(Environment.getExternalStorageDirectory(), "photo.png");
        // A 400×200 solid red PNG. Its height and colour are checked again on the cropped
        // background.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority that the picked uri below uses, so the
        // content resolver routes queries on that uri to Gallery.
        Robolectric.buildContentProvider(Gallery.class).create("com.words.koreans.test.gallery");
        Uri picked = Uri.parse("content://com.words.koreans.test.gallery/images/1");
        // Opening the uri as a stream reads the same PNG file the provider reports.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(Gallery.image);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // The writing screen is open with an own picture as background already
        KoreanMemoUtils.getEditor(main).putInt("background_style", 2).apply();
        // The writing screen is kept as a controller so it can be paused and resumed after
        // settings change the background.
        main.findViewById(R.id.btnWriting).performClick();
        ActivityController<DrawSvgMainActivity> writing =
                Robolectric.buildActivity(DrawSvgMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        SettingActivity s = openSettings();
        // Choosing the own-picture background starts an ACTION_PICK request.
        s.findViewById(R.id.RBselectBGPic).performClick();
        Intent pickRequest = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickRequest.getAction());
        // Once the pick result arrives, the raw file path from the DATA column is saved before any
        // cropping happens.
        shadowOf(s).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Gallery.image.getAbsolutePath(), prefs().getString("m_sBackground", null));

        // Settings then starts the crop screen for the same uri.
        Intent cropRequest = shadowOf(s).getNextStartedActivity();
        assertEquals(picked, cropRequest.getData());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // Confirming the crop finishes that screen and points m_sBackground at the cropped file,
        // desktop._webp.
        crop.findViewById(android.R.id.button1).performClick();
        assertTrue(crop.isFinishing());
        File cropped = new File(prefs().getString("m_sBackground", null));
        assertEquals("desktop._webp", cropped.getName());

        // Pausing and resuming the writing screen makes it read the new background.
        writing.pause().resume();
        BitmapDrawable bg = (BitmapDrawable) writing.get().findViewById(R.id.maincontainer).getBackground();
        // The crop has the screen's shape: the full height of the photo
        int screenW = s.getResources().getDisplayMetrics().widthPixels;
        int screenH = s.getResources().getDisplayMetrics().heightPixels;
        assertEquals(200, bg.getBitmap().getHeight());
        // The crop keeps the full photo height of 200 and takes a width matching the screen's
        // aspect ratio, using integer division. For a 480×800 screen, 200 * 480 / 800 = 120.
        assertEquals(200 * screenW / screenH, bg.getBitmap().getWidth());
        // A pixel inside the crop keeps the photo's red.
        assertEquals(Color.RED, bg.getBitmap().getPixel(10, 10));
    }
}
