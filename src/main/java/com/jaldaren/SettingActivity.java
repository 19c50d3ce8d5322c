/*
 * Settings screen that onCreate fills from stored preferences and wires to listeners. Font size,
 * test count, both time limits and the time-limit style wait in fields until saveSettings writes
 * them, along with every check box and radio group, when OK is pressed or the back-key prompt is
 * confirmed. settingsChanged records edits from the font seek bar and the pickers, which cannot be
 * compared with the preferences, and hasUnsavedChanges adds a check-box comparison to decide
 * whether to prompt. Some choices take effect at once without saving: ringer mode and music volume
 * through AudioManager, and the typeface file and background image through onActivityResult.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cropview.CropImageActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.io.File;
import java.io.FileOutputStream;

public class SettingActivity extends Activity {
	private AdView adView = null;
	/**
	 * Font size in dp, kept equal to the font seek bar's progress plus 3; onCreate replaces this
	 * initial value with the stored one.
	 */
	private int fontSize = 20;
	private TextView fontSizeText = null;
	private SeekBar voiceSeekBar = null;
	private AudioManager audioManager;
	private CheckBox testCountCheckBox = null;
	/**
	 * Number of test questions; onCreate replaces this value from "test_count" (default 10) and
	 * the picker updates it through setTestCount.
	 */
	private int testCount = 10;
	private CheckBox timeLimitCheckBox = null;
	private RadioButton byTotalRadio = null, byEachRadio = null;
	/**
	 * 0 means one time limit for the whole test and 1 means a limit per question; it picks which
	 * of the two limits below the picker edits and which radio label shows a number.
	 */
	private int timeLimitStyle = 1;
	/**
	 * onCreate overwrites both limits from preferences, with defaults of 60 and 8 seconds, so
	 * these initial values are not the ones shown.
	 */
	private int totalTimeLimit = 200;
	private int eachTimeLimit = 20;
	/**
	 * Set by edits that hasUnsavedChanges cannot detect by comparing views with preferences: a
	 * finished font drag and a value chosen in either picker.
	 */
	private boolean settingsChanged = false;

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		KoreanMemoUtils.applyLocale(this, newConfig);
	}

	/**
	 * Opens FileDialog at the font directory, limited to .ttf files with directories not
	 * selectable. Its result comes back as request 90 in onActivityResult. When KoreanMemoUtils
	 * finds no font directory, only a toast is shown.
	 */
	private void openFontPicker(View v) {
		String fontsPath = KoreanMemoUtils.getFontDirectory(false);
		if (fontsPath != null) {
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", fontsPath);

			//can user select directories or not
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("FORMAT_FILTER", new String[] { "ttf" });

			// Request code 90 must match the typeface branch in onActivityResult.
			startActivityForResult(intent, 90);			
		} else {
			Toast.makeText(getBaseContext(), R.string.unfound_typeface, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Leaves without saving and without the back-key prompt.
	 */
	private void onCancelClick(View v) {
		finish();
	}

	private void onSaveClick(View v) {
		saveSettings();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		KoreanMemoUtils.applyLanguage(this);

		setContentView(R.layout.activity_setting);
		
		// Only non-premium users get the full-screen flag.
		if(! KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        settingsChanged = false;
        final SharedPreferences settings = KoreanMemoUtils.getPreferences(this);

        // gradient background
		try {
			View layout = (View)findViewById(R.id.setcontainer);
			int [] colors = {0xFFFFDB9D, 0xFFC6F89A};
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			gradientDrawable.setCornerRadius(0f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				layout.setBackground(gradientDrawable);
			} else {
				layout.setBackgroundDrawable(gradientDrawable);
			}
		} catch (Exception e) {
		}

		SeekBar seekBarFont = (SeekBar)findViewById(R.id.seekBarFont);
		int defaultValue = KoreanMemoUtils.defaultPadding;
		fontSize = settings.getInt("font_size", defaultValue);
        fontSizeText = (TextView)findViewById(R.id.textFontSize);
		fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
		seekBarFont.incrementProgressBy(1);
		// Progress 0..81 maps to font sizes 3..84 dp. For example, a stored size of 20 gives
		// progress 17, and dragging to 40 gives fontSize 43.
		seekBarFont.setMax(81);
		seekBarFont.setProgress(fontSize - 3);
		// The listener is attached after setProgress, so the initial position does not fire
		// onProgressChanged.
		seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 			
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                fontSize = progress + 3;
				fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
		    }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only a finished touch drag marks the settings as changed, because
				// hasUnsavedChanges does not compare the font size with the preferences.
				seekBar.setSecondaryProgress(seekBar.getProgress()) ;
				settingsChanged = true;
			}
		});
		
		boolean bChecked = settings.getBoolean("m_bDispStar", true);
		CheckBox chkBox = (CheckBox)findViewById(R.id.chkDisplayStar);
		chkBox.setChecked(bChecked);
		bChecked = settings.getBoolean("m_bDispNumber", true);
		chkBox = (CheckBox)findViewById(R.id.chkDisplayNum);
		chkBox.setChecked(bChecked);		
		bChecked = settings.getBoolean("m_bDispLastday", true);
		chkBox = (CheckBox)findViewById(R.id.chkDisplayDate);
		chkBox.setChecked(bChecked);		

		// A null path means no custom typeface, and the check box shows whether one is set.
		String fileName = settings.getString("m_fontTypeFace", null);
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.cbFontTypeface);
		checkBox.setChecked(fileName != null);
		// The listener is attached after setChecked, so loading the saved state cannot fire
		// onFontTypefaceToggled and clear the stored font.
		checkBox.setOnCheckedChangeListener(
			(rButton, isChecked) -> onFontTypefaceToggled(rButton, isChecked)
		);
		
		Button btnFontTypeface = (Button)findViewById(R.id.btnFontTypeface);
		btnFontTypeface.setOnClickListener((View v) -> { openFontPicker(v); });

		// Previews the chosen font by setting the button's label to the file name and its typeface
		// to the font loaded from that file.
		if (fileName != null) {
			File f = new File(fileName);
			btnFontTypeface.setText(f.getName());
			btnFontTypeface.setTypeface(Typeface.createFromFile(f));
		}

		Button btnVoiceManage = (Button)findViewById(R.id.btnVoiceManage);
		btnVoiceManage.setOnClickListener((View v) -> { openTtsSettings(v); });

        // onStart refreshes the ringer radios and volume bar only once this field is set.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Each ringer radio changes the system ringer mode as soon as it is clicked. saveSettings
        // never stores it.
        RadioButton radioNormal = (RadioButton) findViewById(R.id.radioNormal);
        radioNormal.setOnClickListener((View v) -> { setRingerNormal(v); });

        RadioButton radioSlient = (RadioButton) findViewById(R.id.radioSlient);
        radioSlient.setOnClickListener((View v) -> { setRingerSilent(v); });

        RadioButton radioVibrate = (RadioButton) findViewById(R.id.radioVibrate);
        radioVibrate.setOnClickListener((View v) -> { setRingerVibrate(v); });
        
        voiceSeekBar = (SeekBar)findViewById(R.id.seekBarVoice);
        // The bar's range matches the music stream's volume steps, so progress can be passed
        // straight to setStreamVolume.
        voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceSeekBar.setKeyProgressIncrement(1);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only user drags change the volume. The setProgress call in onStart reports
                // fromTouch false and does not write the volume back.
                if (fromTouch) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND|AudioManager.FLAG_SHOW_UI);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
		boolean useWebSpeak = settings.getBoolean("UseWebSpeak", true);
		RadioGroup radioSpeak = (RadioGroup)findViewById(R.id.radioSpeak);
		if (radioSpeak != null) {
			if (useWebSpeak) {
				radioSpeak.check(R.id.RBByWeb);
			} else {
				radioSpeak.check(R.id.RBByTTS);
			}
		}

		RadioButton RBByTTS = (RadioButton) findViewById(R.id.RBByTTS);
		// Clicking the TTS option shows a notice when VocabSession reports TTS disabled. The radio
		// stays selected either way.
		RBByTTS.setOnClickListener((View v) -> { showTtsMissingDialog(v); });

		chkBox = (CheckBox) findViewById(R.id.chkChinaSound);
		chkBox.setChecked(settings.getBoolean("web_chinese_snd", true));
		
		testCountCheckBox = (CheckBox) findViewById(R.id.chkBtnTestCount);
		testCountCheckBox.setChecked(settings.getBoolean("m_bBtnTestCount", false));
		testCount = settings.getInt("test_count", 10);
		// The test count is shown inside the check box label, between two localized strings.
		testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));

        Button testCountButton = (Button) findViewById(R.id.btnTestCount);
		testCountButton.setOnClickListener((View v) -> { openTestCountDialog(v); });

		chkBox = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		chkBox.setChecked(settings.getBoolean("m_bWrongReset", true));

		timeLimitStyle = settings.getInt("timelimit_style", 1);
		totalTimeLimit = settings.getInt("test_timelimit", 60);
		eachTimeLimit = settings.getInt("test_eachtimelimit", 8);
		byTotalRadio = (RadioButton) findViewById(R.id.RBByTotal);
		byEachRadio = (RadioButton) findViewById(R.id.RBByEach);
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioTimeLimit);
		if (radioGroup != null) {
			// Only style 0 or 1 checks a radio, and only the checked one gets its limit appended
			// to its label. Any other stored style leaves the group unchecked.
			if (timeLimitStyle == 0) {
				radioGroup.check(R.id.RBByTotal);
				//time limit total
				byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));							
			} else if (timeLimitStyle == 1) {
				radioGroup.check(R.id.RBByEach);
				//time limit each
				byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));							
			}			
		}

        Button timeLimitButton = (Button) findViewById(R.id.btnTimeLimit);
        timeLimitButton.setOnClickListener((View v) -> { openTimeLimitDialog(v); });

		byTotalRadio.setOnClickListener((View v) -> { selectTimeLimitTotal(v); });
		byEachRadio.setOnClickListener((View v) -> { selectTimeLimitEach(v); });
		
		timeLimitCheckBox = (CheckBox) findViewById(R.id.chkBtnTimeLimit);
		// Shows the time-limit panel only while its check box is checked; the same rule is applied
		// once just below for the loaded state.
		timeLimitCheckBox.setOnClickListener((View v) -> { toggleTimeLimitVisibility(v); });
		timeLimitCheckBox.setChecked(settings.getBoolean("m_bTimeLimit", true));			
		
		findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked() ?View.VISIBLE : View.GONE);
		
		// Background styles: 0 for the table picture, 1 for the gradient and 2 for the
		// user-selected image.
		int backgroundType = settings.getInt("background_style", 0);
		
        radioGroup = (RadioGroup)findViewById(R.id.radioBackgroudGroup);
		if (radioGroup != null) {
			if (backgroundType == 0) {
				radioGroup.check(R.id.RBtabelBGPic);
			} else if (backgroundType == 1) {
				radioGroup.check(R.id.RBgradienBGPic);
			} else if (backgroundType == 2) {
				radioGroup.check(R.id.RBselectBGPic);
			}			
		}

		RadioButton RBselectBGPic = (RadioButton) findViewById(R.id.RBselectBGPic);
        // Selecting the custom-image radio opens the image picker right away, on every click.
        RBselectBGPic.setOnClickListener((View v) -> { pickBackgroundImage(v); });
        
        Button btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener((View v) -> { onSaveClick(v); });

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener((View v) -> { onCancelClick(v); });

        // Premium users get the ad layout hidden and adView left null, which also makes the pause,
        // resume and destroy calls below skip it. Any ad setup failure is swallowed.
        try {
		    LinearLayout adLayout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
		    if (KoreanMemoUtils.isPremium(this)) {
		    	adLayout.setVisibility(View.GONE);
		    } else {
			    adView = new AdView(this);
		    }
		    if (adView != null && adLayout != null) {
			    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			    adView.setAdSize(AdSize.SMART_BANNER);
			    adLayout.addView(adView);
		        AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
		    }
        } catch (Exception e) {
        }
	}

	/**
	 * Runs as a click listener after the check box has toggled, so isChecked already holds the new
	 * state.
	 */
	private void toggleTimeLimitVisibility(View v) {
		findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked() ?View.VISIBLE : View.GONE);
		
	}

	/**
	 * Only the selected style's label shows its seconds. The other label goes back to its plain
	 * text, and the style is stored when saveSettings runs.
	 */
	private void selectTimeLimitEach(View v) {
		timeLimitStyle = 1;
		byTotalRadio.setText(getString(R.string.testingByTotal));
		
		byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
	}

	private void selectTimeLimitTotal(View v) {
		timeLimitStyle = 0;
		byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
		
		byEachRadio.setText(getString(R.string.testingByEach));
	}

	/**
	 * A total limit is picked in 10-second steps up to 3600, and a per-question limit in 3-second
	 * steps up to 60. For example, style 1 with eachTimeLimit 8 opens the picker at 8 with step 3.
	 * The chosen value comes back through setTimeLimit.
	 */
	private void openTimeLimitDialog(View view) {
		final int step = (timeLimitStyle == 0) ? 10 : 3;
		final int max = (timeLimitStyle == 0) ? 3600 : 60;
		final int currentValue = (timeLimitStyle == 0) ? totalTimeLimit : eachTimeLimit;

		KoreanMemoUtils.showRangePicker(this, step, max, currentValue, "sec",
			newValue -> setTimeLimit(newValue)
		);
    }
	
	/**
	 * Stores the value in the limit that matches the current style and refreshes that radio's
	 * label.
	 */
	private void setTimeLimit(int timeLimit) {
		if(timeLimitStyle == 0) {
			totalTimeLimit = timeLimit;
			byTotalRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));							
		} else if(timeLimitStyle == 1) {
			eachTimeLimit = timeLimit;
			byEachRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));			
		}
		settingsChanged = true;
	}

	/**
	 * Test count picker with a step of 5, a maximum of 50 and no unit label. The result goes to
	 * setTestCount.
	 */
	private void openTestCountDialog(View view) {
		KoreanMemoUtils.showRangePicker(this, 5, 50, testCount, null,
			newValue -> setTestCount(newValue)
		);
	}

	private void setTestCount(int value) {
		testCount = value;
		testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));		
		settingsChanged = true;
	}

	private void showTtsMissingDialog(View v) {
		if (! VocabSession.getInstance().enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.notfoundtts);
			builder.setNeutralButton(R.string.ok, (dialog, which) -> 
				SettingActivity.dismissDialog(dialog, which)
			);
			builder.show();
		}
    }

	static private void dismissDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Opens the system text-to-speech settings through their intent action. When no activity
	 * handles that action, the click does nothing.
	 */
	private void openTtsSettings(View v) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// do nothing
		}
	}

    /**
     * An exception from setRingerMode is swallowed in all three ringer methods, so the clicked
     * radio can stay checked even when the mode did not change.
     */
    private void setRingerVibrate(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception e) {
        }
    }
    private void setRingerSilent(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
        }
    }
    private void setRingerNormal(View v) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
        }
    }

	/**
	 * Open on OS file selection for users to select background image for the app.
	 * 
	 * @param v
	 */
	private void pickBackgroundImage(View v) {
		// Request code 788 must match the background-image branch in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 788);		
	}

    @Override
    public void onStart() {
            super.onStart();

            // Ringer mode and music volume can change outside the app, so each start re-reads them
            // into the radios and the volume bar. Any mode other than the three listed leaves the
            // radios as they are.
            if (audioManager != null) {
		            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		            RadioGroup mode = (RadioGroup) findViewById(R.id.radioSoundMode);
		            if (mode != null) {
		                    switch (audioManager.getRingerMode()) {
		                    case AudioManager.RINGER_MODE_SILENT: 
		                            mode.check(R.id.radioSlient); 
		                            break;
		                    case AudioManager.RINGER_MODE_VIBRATE: 
		                            mode.check(R.id.radioVibrate); 
		                            break;
		                    case AudioManager.RINGER_MODE_NORMAL: 
		                            mode.check(R.id.radioNormal); 
		                            break;
		                    }
		            }		                
	                if (voiceSeekBar != null) {
		                voiceSeekBar
		                                .setProgress(audioManager
		                                                .getStreamVolume(AudioManager.STREAM_MUSIC));
	                }
            }
    }

    /**
     * Returns true when settingsChanged is set or any of seven check boxes differs from its stored
     * value. The defaults used match the ones onCreate loads with. The radio groups and the
     * typeface box are not compared.
     */
    protected boolean hasUnsavedChanges() {
		if (settingsChanged) return true;
		
		final Context context = this;
		final SharedPreferences settings = KoreanMemoUtils.getPreferences(context);
		CheckBox checkBox = (CheckBox)findViewById(R.id.chkDisplayNum);
		if (checkBox.isChecked() != settings.getBoolean("m_bDispNumber", true)) {
			return true;
		}
		checkBox = (CheckBox)findViewById(R.id.chkDisplayDate);
		if (checkBox.isChecked() != settings.getBoolean("m_bDispLastday", true)) {
			return true;
		}
		CheckBox chkBoxSave = (CheckBox) findViewById(R.id.chkBtnTestCount);
		if (chkBoxSave.isChecked() != settings.getBoolean("m_bBtnTestCount", false)) {
			return true;
		}
		chkBoxSave = (CheckBox) findViewById(R.id.chkChinaSound);
		if (chkBoxSave.isChecked() != settings.getBoolean("web_chinese_snd", true)) {
			return true;
		}
		chkBoxSave = (CheckBox) findViewById(R.id.chkDisplayStar);
		if (chkBoxSave.isChecked() != settings.getBoolean("m_bDispStar", true)) {
			return true;
		}
		chkBoxSave = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		if (chkBoxSave.isChecked() != settings.getBoolean("m_bWrongReset", true)) {
			return true;
		}
		chkBoxSave = (CheckBox) findViewById(R.id.chkBtnTimeLimit);
		if (chkBoxSave.isChecked() != settings.getBoolean("m_bTimeLimit", true)) {
			return true;
		}
    	return false;
    }

    protected void saveSettings() {
		// save font size
		final SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
		editor.putInt("font_size", fontSize);

		CheckBox checkBox = (CheckBox)findViewById(R.id.chkChinaSound);
		editor.putBoolean("web_chinese_snd", checkBox.isChecked());

		checkBox = (CheckBox)findViewById(R.id.chkDisplayStar);
		editor.putBoolean("m_bDispStar", checkBox.isChecked());
		checkBox = (CheckBox)findViewById(R.id.chkDisplayNum);
		editor.putBoolean("m_bDispNumber", checkBox.isChecked());
		checkBox = (CheckBox)findViewById(R.id.chkDisplayDate);
		editor.putBoolean("m_bDispLastday", checkBox.isChecked());

		CheckBox chkBoxSave = (CheckBox) findViewById(R.id.chkBtnTestCount);
		editor.putBoolean("m_bBtnTestCount", chkBoxSave.isChecked());	
		editor.putInt("test_count", testCount);		

		editor.putInt("test_timelimit", totalTimeLimit);
		editor.putInt("test_eachtimelimit", eachTimeLimit);		
		editor.putInt("timelimit_style", timeLimitStyle);		

		chkBoxSave = (CheckBox) findViewById(R.id.chkBtnTimeLimit);
		editor.putBoolean("m_bTimeLimit", chkBoxSave.isChecked());
		
		chkBoxSave = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		editor.putBoolean("m_bWrongReset", chkBoxSave.isChecked());

		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioBackgroudGroup);
		// When the group is missing or nothing is checked, the style falls back to 0. This
		// rewrites the style 2 that onActivityResult may already have stored.
		int backgroundType = 0;
		if (radioGroup != null) {
			int selectedId = radioGroup.getCheckedRadioButtonId();

			if (selectedId == R.id.RBtabelBGPic) {
				backgroundType = 0;
			} else if (selectedId == R.id.RBgradienBGPic) {
				backgroundType = 1;
			} else if (selectedId == R.id.RBselectBGPic) {
				backgroundType = 2;
			}			
		}
		editor.putInt("background_style", backgroundType);
		
		// The speech choice is written only when the radio group exists; otherwise the stored
		// value stays as it was.
		RadioGroup rGroup = (RadioGroup)findViewById(R.id.radioSpeak);
		if (rGroup != null) {
			boolean useWebSpeak = (R.id.RBByWeb == rGroup.getCheckedRadioButtonId());
			editor.putBoolean("UseWebSpeak", useWebSpeak);
		}

		// apply commits the batch to memory at once and writes it to disk in the background.
		editor.apply();
	}

    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
            if (resultCode == Activity.RESULT_OK) {
        		final SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        		
        		// Prefers the file path from the MediaStore DATA column. When there is none, it
        		// decodes the image and saves a copy under the icon directory. A path from either
        		// source is stored, the style is set to 2, and the crop screen opens. This branch
        		// always returns without calling super.
        		if (requestCode == 788) { // select background image
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };

                        // Get the cursor
                        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                            // The DATA column can be missing, null or empty for images not backed
                            // by a local file.
                            String imgDecodableString = (columnIndex >= 0 && cursor.moveToFirst()) ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                if (imgDecodableString == null || imgDecodableString.length() == 0) {
                                	// Get the Image from data
                                	try {
                                		Bitmap bmpImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                                		
                                		// Save the Image
                                		File temp_file = new File(KoreanMemoUtils.getIconDirectory(true), "desktop._webp");
                                		FileOutputStream out = new FileOutputStream(temp_file);
						                // The copy is written as WEBP at quality 100. Any failure
						                // in decoding or writing leaves the path empty, so nothing
						                // is stored.
						                bmpImage.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                		out.flush();
                                		out.close();
                                		imgDecodableString = temp_file.getAbsolutePath();
                                	} catch (Exception e) {
                                		// ignore
                                	}
                                }
                        	}

                            if (imgDecodableString != null && imgDecodableString.length() > 0) {
                        		editor.putString("m_sBackground", imgDecodableString);
                                editor.putInt("background_style", 2);
                                KoreanMemoUtils.debugFlag = true;
        						editor.apply();
        						
                                // The crop screen gets the picked content URI, not the file path
                                // stored above.
                                Intent intent = new Intent(this, CropImageActivity.class);
                                intent.setData(imageUri);
                                startActivity(intent);                     	
                            }
                        }
                    }
                    return;
        		} else if (requestCode == 90) { // select typeface file
		            // A null RESULT_PATH removes the stored typeface and resets the button.
		            // Unchecking the box also fires onFontTypefaceToggled, which removes the same
		            // key.
		            String result = data.getStringExtra("RESULT_PATH");
		            CheckBox checkBox = (CheckBox) findViewById(R.id.cbFontTypeface);
		            checkBox.setChecked(result != null);
		            Button button = (Button) findViewById(R.id.btnFontTypeface);
		            if (result != null) {
		            	editor.putString("m_fontTypeFace", result);
		            	File f = new File(result);
		            	button.setText(f.getName());
		            	button.setTypeface(Typeface.createFromFile(f));
		            } else {
		            	editor.remove("m_fontTypeFace");
		            	button.setText(R.string.edit_name);
		            	button.setTypeface(Typeface.DEFAULT);
		            }
					editor.apply();
	                // clearTypeface runs after each change to the stored typeface path, both here
	                // and in onFontTypefaceToggled.
	                KoreanMemoUtils.clearTypeface();
	                return;
	            }
            }
            super.onActivityResult(requestCode, resultCode, data);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The ad view is released only when one was created, meaning only for non-premium users.
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
		super.onDestroy();
	}

    /** Asks whether to save changed settings before leaving on the back key. */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Back goes through a save prompt only when hasUnsavedChanges reports a difference;
        // otherwise the screen just closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (hasUnsavedChanges()) {
        		// ask if saving the changes
        		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		 builder.setMessage(R.string.settingDataChanged);

                 // YES saves and closes, and NO closes without saving. Both leave the screen.
                 builder.setPositiveButton("YES", (dialog, which) -> saveAndFinish(dialog, which));
                 builder.setNegativeButton("NO", (dialog, which) -> dismissAndFinish(dialog, which));
                 builder.show();
        	} else {
        		finish();
        	}
        	// Consuming the back key stops the default finish from closing the screen before the
        	// dialog is answered.
        	return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

	private void saveAndFinish(final DialogInterface dialog, int which) {
	    saveSettings();
	    finish();
	}

	private void dismissAndFinish(final DialogInterface dialog, int which) {
	    dialog.cancel();
	    finish();
	}

    @Override
    public void onPause() {
	    // Pause and resume are passed to the ad view only when it exists.
	    if (adView != null) {
	    	adView.pause();
	    }
	    super.onPause();
    }

    @Override
    public void onResume() {
	    super.onResume();
	    if (adView != null) {
	    	adView.resume();
	    }
    }

	/**
	 * Clears the user defined typeface when the font check box is unchecked.
	 * 
	 * @param buttonView
	 * @param isChecked
	 */
	private void onFontTypefaceToggled(CompoundButton buttonView, boolean isChecked) {
		// Only unchecking does anything here: it removes the stored font path and resets the
		// button. Checking the box does not pick a font; that happens through the button and
		// onActivityResult.
		if (! isChecked) {
	        // clear the user defined typefaces
			final SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
			editor.remove("m_fontTypeFace");
			editor.apply();
			
			Button button = (Button) findViewById(R.id.btnFontTypeface);
			button.setText(R.string.edit_name);
			button.setTypeface(Typeface.DEFAULT);
	        KoreanMemoUtils.clearTypeface();
		}
	}
}
