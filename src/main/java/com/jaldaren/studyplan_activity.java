/*
 * Hub screen of the study-plan area: it wires buttons that open the ranking, plan, today's words,
 * progress, record and review screens, and shows level and mission dialogs. Screens that need the
 * shared VocabSession reloaded do so first, either on a worker thread behind a progress dialog or
 * inline before the review list, and then receive their parameters as a string map in the Intent
 * extra "HashObject". Launch buttons are disabled when tapped and re-enabled in onResume, which
 * also refreshes the background, labels, score and level from preferences and WordBook. The review
 * dialogs pack a day count and an answer-count range into one integer for the explain screen, and
 * the optional ad banner follows the activity lifecycle.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.dorrorio.to_web_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class studyplan_activity extends Activity{
	
	/**
	 * Title for the current-words button, rebuilt in each onResume from the learning-unit setting
	 * and reused as the "ShowTitle" of the explain screen opened by that button.
	 */
	private String learningWordText;
	private AdView adView=null;
	/**
	 * Kept so a second tap on the review button while the list is open returns early instead of
	 * stacking another dialog.
	 */
	private AlertDialog reviewDialog=null;
	/**
	 * Shared by both background loaders; each assigns a new dialog before starting its thread, and
	 * the thread dismisses it in its finally block.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Last background style applied; it starts at -1 so the first onResume applies a background
	 * for any non-negative stored style, and later resumes redraw only when the setting changed.
	 */
	private int backgroundStyle=-1;
	/**
	 * Held so showOptionMenu can skip building a new menu while the previous one is still showing.
	 */
	private ActionMenu optionMenu=null;

	/**
	 * Bridges the menu's click callback to openOptionScreen; the boolean result is dropped.
	 */
	private void handleOptionMenuItem(ActionMenu menu, int itemId) {
		openOptionScreen(itemId);
	}

	/**
	 * Builds a fresh vertical menu each time it is opened, with item id 0 for settings and 1 for
	 * the read-me page, anchored to the tapped view; setStyle is called after show. Returns true
	 * on both paths, so the click always counts as handled.
	 */
	private boolean showOptionMenu(View view) {
		 if (optionMenu!=null && optionMenu.isShowing()){
			 return true;
		 }
		 optionMenu = new ActionMenu(this, LinearLayout.VERTICAL);
		 optionMenu.setOnItemClickListener((menu, itemId) -> handleOptionMenuItem(menu, itemId));
		 optionMenu.addItem(0, 0, 0, getString(R.string.setting));
		 optionMenu.addItem(0, 1, 0, getString(R.string.readme));
		 optionMenu.show(view);
		 optionMenu.setStyle(4);
		return true;
	}

	/**
	 * Maps a menu item id to a target screen; ids other than 0 and 1 return false and start
	 * nothing.
	 */
	private boolean openOptionScreen(int itemId) {
		Intent intent;
		switch (itemId) {
		case 0:
			 // Click the menu to jump to the setting screen
			 intent = new Intent(this, SettingActivity.class);
			 break;
	    case 1:
			 // Open the read-me page in the web view
			 intent = new Intent(this, to_web_activity.class);
			 Bundle bundle = new Bundle();
			 // The web screen receives the page key through the "searchkey" extra.
			 bundle.putString("searchkey", "read_me");
			 intent.putExtras(bundle);
			 break;
		default:
			return false;
		}
		startActivity(intent);
		 return true;
	}

    @Override
	public void onConfigurationChanged(Configuration config){
		 super.onConfigurationChanged(config);
		 // Re-applies the app's locale handling after every configuration change, such as a
		 // rotation or a system language switch.
		 KoreanMemoUtils.applyLocale(this, config);
    }
     
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.activity_studyplan);
        // Full-screen window only for non-premium users; premium users keep the status bar.
        if (!KoreanMemoUtils.isPremium(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		 // The WordBook singleton is initialised with this activity before any handler reads the
		 // score; onStart later refreshes its context.
		 WordBook.getInstance().init(this, null);

		 	
		 // Each view below is looked up and wired only if present, so a layout lacking one of
		 // these ids still opens.
		 Button btn=(Button)findViewById(R.id.optionmenu_shortcut);    	
		 if (btn!=null){
			 btn.setOnClickListener(view -> showOptionMenu(view));
     	} 	
		 

		 	
		 btn=(Button)findViewById(R.id.btnRanking);    	
		 if (btn!=null){
			 btn.setOnClickListener(view -> openLeaderboard(view));
		 } 		    	
		 
		 btn=(Button)findViewById(R.id.btnLearningPlan);
		 if (btn!=null){
			 btn.setOnClickListener(view -> openLearningPlan(view));
		 } 		
		 

		 		    
		 btn=(Button)findViewById(R.id.btnCurLearningWord);
		 if (btn!=null){
			 btn.setOnClickListener(view -> openCurrentLearningWord(view));
	    } 		    	
		 		    
		 btn=(Button)findViewById(R.id.btnLearningProgress);
		 if (btn!=null){
			 btn.setOnClickListener(view -> openLearningProgress(view));
		} 

		 btn=(Button)findViewById(R.id.btnLearningRecord);
		 if (btn!=null){
			 btn.setOnClickListener(view -> openLearningRecord(view));
		} 
		 

		 btn=(Button)findViewById(R.id.btnReviewWord);
		 if (btn!=null){
			 btn.setOnClickListener(view -> showReviewDialog(view));
    	} 		    	
		 
		 btn=(Button)findViewById(R.id.btnBack2Main);
		 if (btn!=null){
			 btn.setOnClickListener(view -> onBackClick(view));
    	} 		    		    	
		
		 // Tapping the level label opens the level table, and tapping the score opens the mission
		 // list.
		 TextView tv = (TextView)findViewById(R.id.tvLevel);
		 if (tv!=null){
		 	 tv.setOnClickListener(view -> showLevelDialog(view));
		 }

		 tv = (TextView)findViewById(R.id.tvScore);
		 if (tv!=null){
			 tv.setOnClickListener(view -> showMissionDialog(view));
		 }
		 
	    // Premium users get the ad container hidden and no AdView; others get a smart banner added
	    // to the container and loaded. Any exception during this setup is swallowed, so the screen
	    // still opens without ads.
	    try {
	        LinearLayout adLayout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (KoreanMemoUtils.isPremium(this)){
				adLayout.setVisibility(View.GONE);
			}else{
				adView = new AdView(this);
			}
			// adView stays null for premium users, which also keeps onPause, onResume and
			// onDestroy from touching it.
			if (adView !=null && adLayout !=null){
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");	
				adView.setAdSize(AdSize.SMART_BANNER);
				adLayout.addView(adView);		
				adView.loadAd(new AdRequest.Builder().build());
			}				
		} catch (Exception e) {
		} 			
    }

    /**
     * Disables the tapped button before launching so repeated taps cannot open the screen twice;
     * onResume re-enables it.
     */
    private void openLeaderboard(View view) {
		// Ranking
		view.setEnabled(false);
		 startActivity(new Intent(this, leaderboard.class));
	}
    
    /**
     * Same disable-then-launch pattern as openLeaderboard.
     */
    private void openLearningPlan(View view) {
		// Study plan
		view.setEnabled(false);
		 startActivity(new Intent(this, learningPlan.class));
	}
    
    /**
     * Reloads the vocabulary session off the UI thread behind a progress dialog, then opens the
     * explain screen with item "userdefined", info "0" and the current-words button title.
     */
    private void openCurrentLearningWord(View view) {
		 // Today's word
		view.setEnabled(false);
		this.progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));
		Thread d = new Thread() {
			 public void run() {
			 	try {
					 // setNumber runs before restoreFromPreferences, the same order used by every
					 // loader in this class.
					 VocabSession.getInstance().setNumber(-5);
					VocabSession.getInstance().restoreFromPreferences(studyplan_activity.this);
				} catch (Exception e) {
				}finally{
					// Being in finally, the dismissal and the launch happen even when the restore
					// throws, so the user is not left on the progress dialog.
					studyplan_activity.this.progressDialog.dismiss();
					Intent intent = new Intent(studyplan_activity.this, explain_activity.class);
					Map<String,String> map=new HashMap<String,String>();
					map.put("ItemName", "userdefined");
					map.put("ItemInfo", "0");
					map.put("ShowTitle", learningWordText);
					intent.putExtra("HashObject", (HashMap<String,String>)map);
			    	startActivity(intent);
				}
			 }				
		};
		d.start();
	}   

     /**
      * Same background reload as openCurrentLearningWord, then opens the progress screen with no
      * extras.
      */
     private void openLearningProgress(View view) {
		 //  Study Progress
		view.setEnabled(false);
		this.progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));

		Thread d = new Thread() {
			 public void run() {
			 	try {
					VocabSession.getInstance().setNumber(-5);
					VocabSession.getInstance().restoreFromPreferences(studyplan_activity.this);
				} catch (Exception e) {
				}finally{
					studyplan_activity.this.progressDialog.dismiss();
		    		Intent intent = new Intent(studyplan_activity.this , learningProgress.class);
			    	startActivity(intent);
				}
			 }				
		};
		d.start();

	} 
    
    /**
     * The record screen needs mounted external storage; without it a toast is shown and the button
     * stays enabled, since setEnabled runs only on the mounted branch.
     */
    private void openLearningRecord(View view) {
		// Record of learning
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			view.setEnabled(false);
			Intent intent = new Intent(this, learningRecord.class);
			startActivity(intent);		            	     
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		}	    	
	}
    
    /**
     * Reloads the vocabulary session on the UI thread, then lists the review presets from
     * review_day_array. Rows 0 to 5 go straight to the explain screen with fixed values; any other
     * row opens the custom review dialog built inline.
     */
    private void showReviewDialog(View view) {
		if (reviewDialog!=null && reviewDialog.isShowing()) return;
		try {
			// Restore failures are ignored; the list opens either way.
			VocabSession.getInstance().setNumber(-5);
			VocabSession.getInstance().restoreFromPreferences(this);   
		} catch (Exception e) {
		} 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.review_word);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setItems(R.array.review_day_array, (dialog, which) -> {
			dialog.dismiss();
			// Each preset pairs a day count with a lower and an upper offset; for example row 1
			// gives 7 days with offsets 3 and 5.
			int _days, _off1, _off2;
			switch (which) {
				case 0:
					_days = 3;
					_off1 = -3;
					_off2 = 2;
					break;
				case 1:
					_days = 7;
					_off1 = 3;
					_off2 = 5;
					break;
				case 2:
					_days = 14;
					_off1 = 6;
					_off2 = 10;
					break;
				case 3:
					_days = 30;
					_off1 = 11;
					_off2 = 15;
					break;
				case 4:
					_days = 60;
					_off1 = 16;
					_off2 = 20;
					break;
				case 5:
					_days = 180;
					_off1 = 21;
					_off2 = 30;
					break;
				// Any row past index 5 builds the custom dialog: three radio rows for an exact
				// day, a within-days count and a date range, then an answer-count range with a
				// checkbox. Every control starts from its saved preference, and OK hands them all
				// to saveReviewWordSettings.
				default: {
					AlertDialog.Builder innerBuilder = new AlertDialog.Builder(this);
					innerBuilder.setTitle(R.string.review_word);
					innerBuilder.setIcon(R.drawable.ic_launcher);
					LinearLayout linearLayout1 = new LinearLayout(this);
					linearLayout1.setOrientation(LinearLayout.VERTICAL);
					LinearLayout linearLayout2 = new LinearLayout(this);
					linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
					RadioButton rdDay = new RadioButton(this);
					rdDay.setText(R.string.review_day_day);
					linearLayout2.addView(rdDay);
					final Button btnDay = new Button(this);
					// Defaults when nothing is saved: 3 for both day values, empty dates, mode 1,
					// range enabled, minimum -5 and maximum 50.
					SharedPreferences setPreference = KoreanMemoUtils.getPreferences((Context) this);
					int _dayValue = setPreference.getInt("review_word_day", 3);
					btnDay.setText(String.valueOf(_dayValue));
					btnDay.setOnClickListener(view1 -> showDayPicker(btnDay, view1));
					linearLayout2.addView(btnDay);
					linearLayout1.addView(linearLayout2);
					LinearLayout linearLayout3 = new LinearLayout(this);
					linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
					RadioButton rdDayIn = new RadioButton(this);
					rdDayIn.setText(R.string.review_day_near);
					linearLayout3.addView(rdDayIn);
					final Button btnDayIn = new Button(this);
					_dayValue = setPreference.getInt("review_word_day_in", 3);
					btnDayIn.setText(String.valueOf(_dayValue));
					btnDayIn.setOnClickListener(view1 -> showDayInPicker(btnDayIn, view1));
					linearLayout3.addView(btnDayIn);
					linearLayout1.addView(linearLayout3);
					LinearLayout linearLayout4 = new LinearLayout(this);
					linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
					RadioButton rdDayRange = new RadioButton(this);
					rdDayRange.setText(R.string.review_day_range);
					linearLayout4.addView(rdDayRange);
					final Button btnStartDate = new Button(this);
					String _dateValue = setPreference.getString("review_word_date1", "");
					btnStartDate.setText(_dateValue);
					btnStartDate.setOnClickListener(view1 -> showStartDatePicker(btnStartDate, view1));
					linearLayout4.addView(btnStartDate);
					TextView textView = new TextView(this);
					textView.setText("~");
					linearLayout4.addView(textView);
					final Button btnEndDate = new Button(this);
					_dateValue = setPreference.getString("review_word_date2", "");
					btnEndDate.setText(_dateValue);
					btnEndDate.setOnClickListener(view1 -> showEndDatePicker(btnEndDate, view1));
					linearLayout4.addView(btnEndDate);
					linearLayout1.addView(linearLayout4);
					// Stored mode 1, 2 or 3 preselects the matching radio; any other value leaves
					// all three unchecked.
					switch (setPreference.getInt("review_word_by", 1)) {
						case 1:
							rdDay.setChecked(true);
							break;
						case 2:
							rdDayIn.setChecked(true);
							break;
						case 3:
							rdDayRange.setChecked(true);
							break;
					}
					// The radios sit in separate rows rather than one RadioGroup, so exclusivity
					// is kept by hand: each click listener unchecks the other two.
					rdDay.setOnClickListener(view1 -> resetRadioPairB(rdDayIn, rdDayRange, view1));
					rdDayIn.setOnClickListener(view1 -> resetRadioPair(rdDay, rdDayRange, view1));
					rdDayRange.setOnClickListener(view1 -> clearRadioPair(rdDay, rdDayIn, view1));
					LinearLayout linearLayout5 = new LinearLayout(this);
					linearLayout5.setOrientation(LinearLayout.HORIZONTAL);
					final CheckBox checkAnswerRange = new CheckBox(this);
					checkAnswerRange.setText(R.string.review_day_answer_range);
					checkAnswerRange.setChecked(setPreference.getBoolean("review_word_min_max", true));
					linearLayout5.addView(checkAnswerRange);
					final Button btnAnswerMin = new Button(this);
					int _min = setPreference.getInt("review_word_min", -5);
					btnAnswerMin.setText(String.valueOf(_min));
					btnAnswerMin.setOnClickListener(view1 -> onReviewMinClick(btnAnswerMin, view1));
					linearLayout5.addView(btnAnswerMin);
					textView = new TextView(this);
					textView.setText("~");
					linearLayout5.addView(textView);
					final Button btnAnswerMax = new Button(this);
					int _max = setPreference.getInt("review_word_max", 50);
					btnAnswerMax.setText(String.valueOf(_max));
					btnAnswerMax.setOnClickListener(view1 -> onReviewMaxClick(btnAnswerMax, view1));
					linearLayout5.addView(btnAnswerMax);
					linearLayout1.addView(linearLayout5);
					innerBuilder.setView(linearLayout1);
					innerBuilder.setPositiveButton(R.string.ok, (dialog1, which1) -> saveReviewWordSettings(rdDayIn, btnDayIn, rdDayRange, btnStartDate, btnEndDate, btnDay, btnAnswerMin, btnAnswerMax, checkAnswerRange, dialog1, which1));
					innerBuilder.setNegativeButton(R.string.cancel, (dialog1, which1) -> cancelDialog(dialog1, which1));
					innerBuilder.show();
					// Returns from the list handler so the preset launch below is skipped.
					return;
				}
			}
			// Offsets are shifted by 50 so they are non-negative before packing.
			int _off1_new = _off1 +50;
			int _off2_new = _off2 +50;
			// Packs the first offset from bit 16 up, the second into bits 8 to 15 and the days
			// into the low byte. Row 1: (53<<16)+(55<<8)+7 = 3473408+14080+7 = 3487495; row 0:
			// (47<<16)+(52<<8)+3 = 3093507.
			int val = (_off1_new << 16) + (_off2_new <<8) + _days;
			Intent intent = new Intent(this, explain_activity.class);
			Map<String,String> map=new HashMap<>();
			map.put("ItemName", "reviewWord");
			map.put("ItemInfo", String.valueOf(val));
			String[] _reviewDayArray = getResources().getStringArray(R.array.review_day_array);
			// The tapped row's own label becomes the explain screen's title, since "which" indexes
			// the same array that filled the list.
			map.put("ShowTitle", _reviewDayArray[which]);
			intent.putExtra("HashObject", (HashMap<String,String>)map);
			startActivity(intent);
		});
        reviewDialog = builder.create();
        reviewDialog.show();
	}
    
    /**
     * Opens a date picker on today's date; the chosen date is written to the start button by
     * setDateButtonText. Exceptions while creating the dialog are swallowed.
     */
    private void showStartDatePicker(final Button btnStartDate, final View view)
    {
    	DatePickerDialog.OnDateSetListener mDateSetListener;
    	try {
            Calendar cal = Calendar.getInstance() ;
            int year = cal.get ( Calendar.YEAR);  
            int month = cal.get (Calendar.MONTH);  
            int day =cal.get(Calendar.DAY_OF_MONTH);
            int oldMonth = year*12+month -9; // months before this one count as unbounded

            // The cutoff is captured when the picker opens, not when a date is set.
            mDateSetListener = (arg0, arg1, arg2, arg3) -> setDateButtonText(oldMonth, btnStartDate, arg0, arg1, arg2, arg3);
            
            DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
            dialog.show();
    	} catch (Exception e) {
		}    	
    }
    /**
     * Compares the picked date, as a month count, with the cutoff. If the current month count is N
     * the cutoff is N-9: picking ten months back gives N-10 and the button shows the infinity
     * sign, while nine months back gives N-9, not less, and shows "MM/DD". The picker month is
     * 0-based, so month 0 day 5 prints "01/05"; the year is not kept in the text.
     */
    private static void setDateButtonText(int oldMonth, Button btnStartDate, DatePicker arg0, int arg1, int arg2, int arg3) {
        int newMonth = arg1*12 +arg2; // picked date lies more than 9 months back
        if (newMonth < oldMonth)
        {
        	btnStartDate.setText("\u221e");
        }
        else
        {
        	btnStartDate.setText(String.format(Locale.getDefault(), "%02d/%02d", arg2+1, arg3));
        }
    }
    
    /**
     * Mirror of showStartDatePicker for the end button, using setDateButtonTextEnd.
     */
    private void showEndDatePicker(final Button btnEndDate, final View view)
    {
    	DatePickerDialog.OnDateSetListener mDateSetListener;
    	try {
            Calendar cal = Calendar.getInstance() ;
            int year = cal.get ( Calendar.YEAR);  
            int month = cal.get (Calendar.MONTH);  
            int day =cal.get(Calendar.DAY_OF_MONTH);
            int oldMonth = year*12+month -9; // months before this one count as unbounded

            mDateSetListener = (arg0, arg1, arg2, arg3) -> setDateButtonTextEnd(oldMonth, btnEndDate, arg0, arg1, arg2, arg3);
            
            DatePickerDialog dialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
            dialog.show();
    	} catch (Exception e) {
		}    	
    }   

    /**
     * Same rule as setDateButtonText: the infinity sign when the picked month count is below the
     * cutoff, otherwise "MM/DD" with the month shifted from 0-based.
     */
    private static void setDateButtonTextEnd(int oldMonth, Button btnEndDate, DatePicker arg0, int arg1, int arg2, int arg3) {
        int newMonth = arg1*12 +arg2; // picked date lies more than 9 months back
        if (newMonth < oldMonth)
        {
        	btnEndDate.setText("\u221e");
        }
        else
        {
        	btnEndDate.setText(String.format(Locale.getDefault(), "%02d/%02d", arg2+1, arg3));
        }
    }

    private static void dismissDialog(DialogInterface dialog, int item) {
        // when click OK, dismiss the dialog automatically
        dialog.dismiss();
    }

    /**
     * cancel() also dismisses the dialog, after notifying any cancel listener.
     */
    private static void cancelDialog(DialogInterface dialog, int item) {
        dialog.cancel();
    }

    /**
     * Click handler for the exact-day radio: unchecks the within-days and range radios; the
     * platform has already checked the clicked one.
     */
    private static void resetRadioPairB(RadioButton btnSecond, RadioButton btnThird, View view)
    {
    	btnSecond.setChecked(false);
    	btnThird.setChecked(false);
    }

    /**
     * Click handler for the within-days radio: unchecks the exact-day and range radios.
     */
    private static void resetRadioPair(RadioButton btnFirst, RadioButton btnThird, View view)
    {
    	btnFirst.setChecked(false);
    	btnThird.setChecked(false);
    }

    /**
     * Click handler for the range radio: unchecks both day radios.
     */
    private static void clearRadioPair(RadioButton btnFirst, RadioButton btnSecond, View view)
    {
    	btnFirst.setChecked(false);
    	btnSecond.setChecked(false);
    }

    /**
     * Called from the custom dialog's OK. The mode follows the checked radio: within-days is 2,
     * date range 3, otherwise 1, including when none is checked. Saves the chosen values and mode,
     * builds the title and packed ItemInfo, then opens the explain screen.
     */
    void saveReviewWordSettings(RadioButton rdDayIn, Button btnDayIn, RadioButton rdDayRange,
                                        Button btnStartDate, Button btnEndDate, Button btnDay, Button btnAnswerMin, Button btnAnswerMax, CheckBox checkAnswerRange,
                                        DialogInterface dialog, int item) {
        dialog.dismiss();
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        boolean minMax;
        String _dateValue, _text1, _text2;
        int _days = 0;
        int _way;
        Map<String, String> map = new HashMap<>();
        map.put("ItemName", "reviewWord");

        if (rdDayIn.isChecked())
        {
            _way = 2;
            _text2 = btnDayIn.getText().toString().trim();
            // Button texts come from the integer pickers or from integer preferences, so they
            // parse as whole numbers.
            _days = Integer.valueOf(_text2);
            editor.putInt("review_word_day_in", _days);
            map.put("ItemDateBy", "Within");
        }
        else if (rdDayRange.isChecked())
        {
            _way = 3;
            _dateValue=btnStartDate.getText().toString().trim();
            // Empty dates are not saved, so an earlier stored date stays; the map still receives
            // the texts as shown, empty or the infinity sign.
            if (!_dateValue.equals("")) editor.putString("review_word_date1", _dateValue);
            _dateValue=btnEndDate.getText().toString().trim();
            if (!_dateValue.equals("")) editor.putString("review_word_date2", _dateValue);
            map.put("ItemDate1", btnStartDate.getText().toString().trim());
            map.put("ItemDate2", btnEndDate.getText().toString().trim());
            // Range mode gets its fixed title here and _days stays 0; the later branches skip the
            // title for mode 3.
            _dateValue = getString(R.string.review_day_range);
            map.put("ShowTitle", _dateValue);
        }
        else
        {
            _way = 1;
            _text1 = btnDay.getText().toString().trim();
            _days = Integer.valueOf(_text1);
            editor.putInt("review_word_day", _days);
        }
        editor.putInt("review_word_by", _way);

        _text1 = btnAnswerMin.getText().toString().trim();
        _text2 = btnAnswerMax.getText().toString().trim();
        int _off1 = Integer.valueOf(_text1);
        int _off2 = Integer.valueOf(_text2);
        minMax = checkAnswerRange.isChecked();
        editor.putBoolean("review_word_min_max", minMax);
        // With the range unchecked, -50 and 202 are used without being saved, so the stored min
        // and max survive; after the +50 shift they pack as 0 and 252, e.g. 10 days gives
        // (0<<16)+(252<<8)+10 = 64522.
        if (!minMax)
        {
            _off1 = -50;
            _off2 = 202;
            if (_way != 3)
            {
                _dateValue = getString(R.string.review_day_user1);
                // review_day_user1 is formatted with the day count; review_day_user2 below takes
                // days, min and max.
                _dateValue = String.format(_dateValue, _days);
                map.put("ShowTitle", _dateValue);
            }
        }
        else
        {
            editor.putInt("review_word_min", _off1);
            editor.putInt("review_word_max", _off2);
            if (_way != 3)
            {
                _dateValue = getString(R.string.review_day_user2);
                _dateValue = String.format(_dateValue, _days, _off1, _off2);
                map.put("ShowTitle", _dateValue);
            }
        }		        					            
        // apply() writes asynchronously; the values used below are already in local variables.
        editor.apply();
        _off1 += 50;
        _off2 += 50;
        // Same packing as the preset list. With picker limits of 0 to 180 days and offsets of -20
        // to 200, the shifted values 30 to 250 fit in one byte; 5 days with range -5 to 50 gives
        // (45<<16)+(100<<8)+5 = 2949120+25600+5 = 2974725.
        int val = (_off1 <<16) + (_off2 <<8) + _days;
        map.put("ItemInfo", String.valueOf(val));
        Intent intent = new Intent(this, explain_activity.class);
        intent.putExtra("HashObject", (HashMap<String, String>) map);
        startActivity(intent);
    }

    /**
     * The picker starts from the saved within-days value rather than the button's current text and
     * allows 1 to 180; the result only updates the button until OK saves it.
     */
    private void showDayInPicker(final Button btnDayIn, final View view)
    {
    	SharedPreferences setPreference=KoreanMemoUtils.getPreferences((Context) this);
    	int _dayValue = setPreference.getInt("review_word_day_in", 3);
    	KoreanMemoUtils.showRangePicker(this, 1, 180, _dayValue, "days", (value) -> setButtonTextValue(btnDayIn, value));
    }

    private static void setButtonTextValue(Button btnDayIn, int value)
    {
    	btnDayIn.setText(String.valueOf(value));
    }

    /**
     * Same as showDayInPicker for the exact-day value, except that 0 is allowed.
     */
    private void showDayPicker(final Button btnDay, final View view)
    {
    	SharedPreferences setPreference=KoreanMemoUtils.getPreferences((Context) this);
    	int _dayValue = setPreference.getInt("review_word_day", 3);
    	KoreanMemoUtils.showRangePicker(this, 0, 180, _dayValue, "days", (value) -> setButtonNumberD(btnDay, value));
    }

    private static void setButtonNumberD(Button btnDay, int value)
    {
    	btnDay.setText(String.valueOf(value));
    }

    /**
     * Answer-count minimum, chosen between -20 and 200 and seeded from the saved minimum.
     */
    private void onReviewMinClick(final Button btnAnswerMin, final View view)
    {
    	SharedPreferences setPreference=KoreanMemoUtils.getPreferences((Context) this);
    	int answerMin = setPreference.getInt("review_word_min", -5);
    	KoreanMemoUtils.showRangePicker(this, -20, 200, answerMin, "times", (value) -> setButtonText(btnAnswerMin, value));
    }

    private static void setButtonText(Button btnAnswerMin, int value)
    {
    	btnAnswerMin.setText(String.valueOf(value));
    }

    private static void setButtonNumber(Button btnAnswerMax, int value)
    {
    	btnAnswerMax.setText(String.valueOf(value));
    }

    /**
     * Maximum counterpart of onReviewMinClick, with the same -20 to 200 range.
     */
    private void onReviewMaxClick(final Button btnAnswerMax, final View view)
    {
    	SharedPreferences setPreference=KoreanMemoUtils.getPreferences((Context) this);
    	int answerMax = setPreference.getInt("review_word_max", 50);
    	KoreanMemoUtils.showRangePicker(this, -20, 200, answerMax, "times", (value) -> setButtonNumber(btnAnswerMax, value));
    }
     
    /**
     * Returns to the previous screen by finishing this one.
     */
    private void onBackClick(View view) {
    	finish();
    }
    
    /**
     * The icon comes from the current score, with star1 as fallback. The message is score_describe
     * followed by one line per level: level name, score_beyond text, then levelToCount for that
     * index.
     */
    private void showLevelDialog(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.level_name_title);
        Drawable drawable = KoreanMemoUtils.getIconDrawable(this, WordBook.getInstance().getScore(), -1);
        if (drawable!=null){
        	builder.setIcon(drawable);
        }else{
        	builder.setIcon(R.drawable.star1);
        }
        
        String showMessage = getString(R.string.score_describe);
        String[] _levelNameArray = getResources().getStringArray(R.array.level_name_array);
        for (int _ii=0; _ii<_levelNameArray.length; _ii++)
        { 
        	showMessage += _levelNameArray[_ii];
        	showMessage += getString(R.string.score_beyond);
        	showMessage += KoreanMemoUtils.levelToCount(_ii);
        	showMessage += "\n";
        }
        builder.setMessage(showMessage);
        builder.setNeutralButton(R.string.ok, (dialog, which) -> onCancelClick(dialog, which));
        builder.show();
    }

    private static void onCancelClick(DialogInterface dialog, int which){
    	dialog.cancel();
    }
    
    /**
     * Builds the mission list from preferences. Entry 0 is the daily mission, either collectable
     * or expired; a festival entry follows only for a "zh" locale, adding 2 to mission_type; then
     * the stored finish-learn set, or a one-entry default, on API 11 and up. If preferences are
     * null the list is empty.
     */
    private void showMissionDialog(View view){
    	int mission_type=0;
    	long _deltaTime = 0;
        ArrayList<String> arrTitle=new ArrayList<String>();
        SharedPreferences setPreference = KoreanMemoUtils.getPreferences((Context) this);
        if (setPreference != null) {
        	long _curTime = System.currentTimeMillis();
        	// A missing timestamp defaults to exactly one day ago, so a first-time user gets the
        	// collectable entry.
        	long _lastTime = setPreference.getLong("mission_everyday", _curTime-86400000L);
        	// Whole days since the last collection, by integer division; 23 hours gives 0 and the
        	// expired entry.
        	long _times = (_curTime - _lastTime)/86400000L;
        	if (_times >=1)
        	{
				arrTitle.add(getString(R.string.mission_geteveryday));
        	}
        	else
        	{
        		// time left until the daily reward can be collected again
        		_deltaTime = _lastTime + 86400000L - _curTime;
				arrTitle.add(getString(R.string.mission_expeveryday));
        	}
	        if (this.getResources().getConfiguration().locale.getLanguage().equals("zh"))
	        {
				arrTitle.add(KoreanMemoUtils.getFestivalMessage(this));
	        	mission_type += 2;
	        }
        	if (Build.VERSION.SDK_INT >= 11)
        	{
	        	Set<String> set = new HashSet<String>();
	        	set.add(getString(R.string.mission_finish_learn));
	        	set = setPreference.getStringSet("mission_finish_learn", set);
	        	arrTitle.addAll(set);
        	}
        }
        
        // Copied into final locals so the click lambda can read them.
        final String [] _items=arrTitle.toArray(new String[arrTitle.size()]);
        final int missionType = mission_type;
        final long remainTime = _deltaTime;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mission_title);
        builder.setIcon(R.drawable.cash);

        builder.setItems(_items, (dialog, item) -> {
			int startval, step, step1, special2;
			// Item 0 holds the daily entry whenever the list is non-empty. If it is the expired
			// entry, a countdown dialog replaces the mission launch.
			if (item == 0)
			{
				if (!_items[item].equals(getString(R.string.mission_geteveryday)))
				{
					dialog.cancel();
					AlertDialog.Builder mbuilder1 = new AlertDialog.Builder(studyplan_activity.this);
					mbuilder1.setTitle(R.string.mission_expeveryday);
					mbuilder1.setIcon(R.drawable.cash);
					// Remaining milliseconds are split into hours, minutes and seconds; e.g.
					// 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s and "01 hour, 02 min, 05 sec".
					// Larger units are left out when zero.
					int _itv = (int) (remainTime/1000);
					int _ss = _itv%60;
					_itv = _itv/60;
					int _mm = _itv%60;
					int _hh = _itv/60;
					String _message;
					if (_hh > 0){
						_message = String.format(Locale.US, "%02d hour, %02d min, %02d sec", _hh, _mm, _ss);
					}else if(_mm>0){
						_message = String.format(Locale.US, "%02d min, %02d sec", _mm, _ss);
					}else{
						_message = String.format(Locale.US, "%02d sec", _ss);
					}
					mbuilder1.setMessage(getString(R.string.mission_expeveryday_describe) + _message + 
							getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore + getString(R.string.mission_webscore_describe2));
					mbuilder1.setNeutralButton(R.string.ok, (dialog1, which) -> dismissDialog(dialog1, which));
					mbuilder1.show();
					return;						
				}
				else
				{
					step = 1;
					startval = 8;
					step1 = 100;
					special2 = 300;
				}
			}
			else if ((missionType & 2) == 2 && item == 1)
			{
				// With the festival entry at index 1, only text equal to mission_festivalday shows
				// the festival list; any other text at that index launches a mission with step 2.
				if (_items[item].equals(getString(R.string.mission_festivalday)))
				{
					dialog.cancel();
					String msgContent = null;
					String[] _festivalArray = getResources().getStringArray(R.array.mission_festival_array);
					for (String element: _festivalArray)
					{
						// Each array element contributes the text after its first '=', joined with
						// commas; elements without '=' are skipped.
						int _index = element.indexOf('=');
						if (_index!=-1){
							if (msgContent==null) msgContent = element.substring(_index+1);
							else msgContent += ',' + element.substring(_index+1);
						}
					}	 
					AlertDialog.Builder mbuilder = new AlertDialog.Builder(studyplan_activity.this);
					mbuilder.setTitle(R.string.mission_festivalday);
					mbuilder.setIcon(R.drawable.cash);
					mbuilder.setMessage(getString(R.string.mission_festivalday_describe) + "{" + msgContent + "}" +
							getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore	+ getString(R.string.mission_webscore_describe2));
					mbuilder.setNeutralButton(R.string.ok, (dialog12, which) -> onNeutralDismiss(dialog12, which));
					mbuilder.show();
					return;
				}
				else
				{
					step = 2;
					startval = 16;
					step1 = 200;
					special2 = 400;
				}
			}
			else
			{
				// Remaining items come from the finish-learn set; the default entry opens an
				// explanation, and other entries launch a mission with step 5 on API 11 and up and
				// do nothing below that.
				if (_items[item].equals(getString(R.string.mission_finish_learn)))
				{
					dialog.cancel();
					AlertDialog.Builder mbuilder1 = new AlertDialog.Builder(studyplan_activity.this);
					mbuilder1.setTitle(R.string.mission_finish_learn);
					mbuilder1.setIcon(R.drawable.cash);	
					mbuilder1.setMessage(R.string.mission_finishlearn_describe);
					mbuilder1.setNeutralButton(R.string.ok, (dialog1, which) -> dismissDialog(dialog1, which));
					mbuilder1.show();
					return;
				}
				
				if (Build.VERSION.SDK_INT >= 11)
				{
					step = 5;
					startval = 40;
					step1 = 500;
					special2 = 1000;
				}
				else
				{
					return;
				}
			}						
			 
			// The mission screen gets the item title plus the tier's start value, step and two
			// special values; step1 travels as "special1".
			Intent intent = new Intent(studyplan_activity.this, mission_activity.class);
			intent.putExtra("title", _items[item]);
			intent.putExtra("startval", startval);
			intent.putExtra("step", step);
			intent.putExtra("special1", step1);
			intent.putExtra("special2", special2);
			startActivity(intent);
		});
        builder.show();
    }

    private static void onNeutralDismiss(DialogInterface dialog, int item){
        // when click OK, dismiss the dialog automatically
        dialog.dismiss();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Each start points the WordBook singleton back at this activity as its context.
        WordBook.getInstance().setContext(this);
    }
    
	@Override
	public void onDestroy() {
		// The banner is destroyed before the superclass teardown.
		if (adView !=null){
			adView.destroy();
		}
		super.onDestroy();
	}
     
    @Override
    public void onResume() { 
    	 super.onResume();
    	 if (adView !=null){
			adView.resume();
    	 }
		 // The whole refresh is wrapped in one try, so a failure silently skips the remaining
		 // steps.
		 try
		 {
			SharedPreferences setPreference=KoreanMemoUtils.getPreferences((Context) this);
			int boardstyle = setPreference.getInt("background_style", 0);
			if (backgroundStyle != boardstyle){
				backgroundStyle = boardstyle;
				
				View _root = findViewById(R.id.leadbgcontainer);
				// Determine the screen display size
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				// Four background drawables are handed to applyBackground together with the screen
				// size in pixels.
				int[] backResources = new int[]{R.drawable.def_bg1,R.drawable.def_bg2,R.drawable.def_bg4,R.drawable.def_bg5};
				KoreanMemoUtils.applyBackground(this, _root, backResources, dm.widthPixels, dm.heightPixels);			
			}
			 Button curLearingBtn = (Button)findViewById(R.id.btnCurLearningWord);
			 if (curLearingBtn!=null){
				 // Learning unit 1 selects the weekly text, 2 the monthly one, and any other value
				 // the daily one.
				 int learningUnit = setPreference.getInt("m_nLearningUnit", 0);
				 String byDay = getString(R.string.learnunit_byday);
				 String byWhat = learningUnit==1 ? getString(R.string.learnunit_byweek) : byDay;
				 byWhat = learningUnit==2 ? getString(R.string.learnunit_bymonth) : byWhat;
				 learningWordText = getString(R.string.learningword_head) + byWhat+ getString(R.string.learningword_tail);
				 curLearingBtn.setText(learningWordText);
			 }
			 
			 TextView tv = (TextView)findViewById(R.id.tvScore);
			 if (tv!=null){
				tv.setText(String.valueOf(WordBook.getInstance().getScore()));
			 }

			 tv = (TextView)findViewById(R.id.tvLevel);
			 if (tv!=null){
				tv.setText(KoreanMemoUtils.getLevelName(this, WordBook.getInstance().getScore()));
		        Drawable drawable = KoreanMemoUtils.getIconDrawable(getApplicationContext(), WordBook.getInstance().getScore(), -1);
		        if (drawable!=null){
		        	tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		        }else{
		        	tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star1, 0, 0, 0);
		        }
			 }
			 int[] buttonIds = new int[] { R.id.btnLearningPlan, R.id.btnCurLearningWord, R.id.btnLearningProgress,
					 R.id.btnLearningRecord, R.id.btnRanking, R.id.btnReviewWord };
			 // Each button is re-enabled in its own try, so a missing view does not stop the rest;
			 // this undoes the disabling done by the launch handlers.
			 for (int resId : buttonIds) {
				try{
					View btnTemp = findViewById(resId);
					btnTemp.setEnabled(true);
				}catch(Exception e){
				}
			 }
			 KoreanMemoUtils.applyTypefaceToIds(this, true, buttonIds);
			 KoreanMemoUtils.applyTypeface(this, true, (TextView)findViewById(R.id.tvLevel),(TextView)findViewById(R.id.tvScore));
		} catch(Exception e){
			
		} 
     }
    
    @Override
    public void onPause() {
    	// The banner is paused before the superclass pause, the reverse order of onResume.
    	if (adView !=null){
			adView.pause();
    	 }
    	super.onPause();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
    	// The menu key opens the option menu by clicking its shortcut; callOnClick exists from API
    	// 15, and performClick is used below that. The key is consumed even when the shortcut view
    	// is missing.
    	if (keyCode==KeyEvent.KEYCODE_MENU){
    		View v=findViewById(R.id.optionmenu_shortcut);
    		if (v!=null){
	    		try {
	    			if (Build.VERSION.SDK_INT >= 15) 
	    				v.callOnClick();
	    			else
	    				v.performClick();
				} catch (Exception e) {
				} 
    		}
    		return true;
    	}else{
    		return super.onKeyUp(keyCode, msg);
    	}  	
    }
}
