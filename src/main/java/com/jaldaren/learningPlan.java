/*
 * Edits a study plan on a settings screen. onCreate wires every widget, loadSettings fills them
 * from the "koreanmemo" preference group, and saveSettings writes the form back to a named group
 * when OK is pressed or Back is confirmed. Pickers, spinners and radio groups update fields and
 * raise settingsChanged; together with three checkbox comparisons, this decides whether Back asks
 * before leaving. The same load and save methods serve numbered plan slots "jm_plan0", "jm_plan1"
 * and so on, reached from a popup menu, with slot display names kept under "jm_disp_plan" keys. A
 * reminder alarm is edited alongside: its date, time, week days and enabled state go through the
 * Alarm object, and refreshAlarmViews schedules or cancels it after each change.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorvirio.Alarm;
import com.lorvirio.AlarmDayHelper;
import com.valtalix.ActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.ralrodor.CloudSync;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * A single Activity holds the whole form. Its fields are the in-memory copy of the plan that
 * saveSettings writes out, while checkbox and radio states are read straight from the views.
 */
public class learningPlan extends Activity
{
	private AdView adView = null;
	/**
	 * Filled by the learning-object spinner with the words matching a built-in choice; only its
	 * size is used here.
	 */
	private List<Map<String,String>> wordList = null;
	/**
	 * -1 means a user classify is chosen, named by userClassifyObjective. Any other value is an
	 * index into the built-in learningobject_array, which sits after the user classifies in the
	 * spinner.
	 */
	private int learningObjectSelect = 0;
	/**
	 * Name of the chosen user classify, or null when a built-in choice is selected.
	 */
	private String userClassifyObjective = null;
	private int learningQuality = 25;
	private TextView learningQualityText = null;
	private int sortingIndex = 0;
	private int atLeastCount = 2;
	private TextView atLeastText = null;
	private CheckBox testCountCheckBox = null;
	private int testCount = 10;
	private CheckBox timeLimitCheckBox = null;
	private RadioGroup timeLimitGroup = null;
	private RadioButton totalTimeLimitRadio = null;
	private RadioButton eachTimeLimitRadio = null;
	/**
	 * 0 applies totalTimeLimit to the whole test and 1 applies eachTimeLimit per item. Only the
	 * active style's radio label carries its number.
	 */
	private int timeLimitStyle = 0;
	/**
	 * Seconds, matching the "sec" label passed to the picker; these defaults are the same ones
	 * loadSettings uses when a key is missing.
	 */
	private int totalTimeLimit = 60;
	private int eachTimeLimit = 8;
	
	/**
	 * Raised by the plan's pickers, spinners and radio groups and by loading a slot; alarm edits
	 * do not touch it. hasUnsavedChanges reads it, and onCreate clears it after the first load.
	 */
	private boolean settingsChanged = false;
	/**
	 * Start date as epoch milliseconds at local midnight. A value of 0 means nothing is stored,
	 * and loadSettings replaces it with today.
	 */
	private long beginningDate = 0;
	/**
	 * Names from CloudSync placed ahead of the built-in choices in the learning-object spinner, so
	 * built-in index i sits at spinner position size + i.
	 */
	private ArrayList<String> userClassifyList = null;
	/**
	 * Kept so that a second tap on the menu icon does not open another popup while one is still
	 * showing.
	 */
	private ActionMenu popupMenu = null;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	static private final int DIALOG_ALARM_DATE = 680;
   	static private final int DIALOG_ALARM_TIME = 681;
   	static private final int DIALOG_WEEK_DAYS = 682;
   	 
	// The alarm.
	private Alarm alarmSettings;
	 
   	/**
   	 * The alarm moment split into Calendar fields, with a 0-based month. This lets either picker
   	 * rebuild the full moment while changing only its own part.
   	 */
   	private int selectedYear;
   	private int selectedMonth;
   	private int selectedDay;
   	private int selectedHour;
   	private int selectedMinute;
	/**
	 * Scratch calendar, reused both for splitting and for rebuilding the alarm date.
	 */
	private GregorianCalendar calendar;

	private Spinner occurrenceSpinner;
	private Button dateButton;
	private Button timeButton;
	private AlarmDayHelper dayHelper;	   

   	// The callback received when the user sets the date in the dialog.
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
   	{
   		// Keeps the stored hour and minute, so picking a date never moves the alarm's time of day.
   		public void onDateSet(DatePicker view, int year, int month, int day)
   		{
		  	selectedYear = year;
		   	selectedMonth = month;
		   	selectedDay = day;
		   	calendar = new GregorianCalendar(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
			// Stores the new moment on the alarm before refreshAlarmViews, which then schedules or
			// cancels it to match the enabled flag.
			alarmSettings.setAlarmDate(calendar.getTimeInMillis());
		   	refreshAlarmViews();
    	}
   	};
   
   // The callback received when the user sets the time in the dialog.
	private TimePickerDialog.OnTimeSetListener timeSetListener =  new TimePickerDialog.OnTimeSetListener()
   	{
   		// Mirror of onDateSet: keeps the selected date fields and replaces only the hour and
   		// minute.
   		public void onTimeSet(TimePicker view, int hour, int minute)
   		{
			selectedHour = hour;
			selectedMinute = minute;
			calendar = new GregorianCalendar(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
			alarmSettings.setAlarmDate(calendar.getTimeInMillis());
			refreshAlarmViews();
   		}
   	};
   	
   	/**
   	 * Called by the alarm checkbox listener. The enabled flag is set first, so the
   	 * refreshAlarmViews call at the end schedules or cancels to match.
   	 */
   	private void toggleAlarm(CompoundButton buttonView, boolean isChecked)
    {
    	alarmSettings.setEnabled(isChecked);
		// From Android 6.0 on, drawing over other apps needs a separate permission,
		// so open its settings page and leave the alarm off until it is granted
		if(isChecked){
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					Intent myIntent3 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivity(myIntent3);
					alarmSettings.setEnabled(false);
					// Unchecking re-enters this method with false, which disables and cancels the
					// alarm again.
					buttonView.setChecked(false);
				}
			}
		}
		refreshAlarmViews();
    }
   	
   	static private void ignoreMultiChoice(DialogInterface dialog, int item, boolean isChecked){}
   	
   	private Dialog createWeekDialog()
    {
    	// The multi-choice dialog writes each tick into this array. That is why the click listener
    	// ignores clicks and OK hands this same array to saveWeekDays.
    	final boolean[] days = dayHelper.getWeekDays(alarmSettings);
		String  weekDayArr[] = dayHelper.getWeekDayNames();

    	AlertDialog.Builder multiChoice = new AlertDialog.Builder(this);
    	multiChoice.setTitle("Week days");
    	multiChoice.setMultiChoiceItems(weekDayArr, days, new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				ignoreMultiChoice(dialog, which, isChecked);
			}});
    	multiChoice.setPositiveButton("OK",(dlg,arg) -> saveWeekDays(days, dlg, arg));
    	multiChoice.setNegativeButton("Cancel", null);
    	return multiChoice.create();
    }
   	
	/**
	 * Shared Cancel handler for the slot-naming dialog.
	 */
	private static void cancelDialog(DialogInterface dialog, int which) 
	{
		dialog.cancel();
	}
   	
	/**
	 * Date picker callback for the plan's start date. The chosen day is cut to local midnight, so
	 * beginningDate marks the start of a day, as the default in loadSettings does.
	 */
	private void applyDate(DatePicker date, int year, int month, int day)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	    java.util.Date calendarDate = cal.getTime();
	    beginningDate = calendarDate.getTime();
	    ((Button) findViewById(R.id.btnDatePicker)).setText( new SimpleDateFormat("yyyy/MM/dd").format(calendarDate) );
	    settingsChanged = true;
	}
	
	/**
	 * Stores a custom display name for plan slot which. Blank or whitespace-only input shows an
	 * error toast and keeps the old name.
	 */
	private void saveDisplayName(EditText et, int which, DialogInterface dialog, int btn)
	{
		String input = et.getText().toString().trim();
		if(input==null || input.length()==0)
			Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
		else
		{
			SharedPreferences.Editor ed = KoreanMemoUtils.getEditor(this);
			// showFileMenu reads these keys to replace the default slot names.
			ed.putString("jm_disp_plan"+which, input);
			ed.apply();
		}
		// The dialog closes in both cases, so a rejected name has to be entered again through the
		// menu.
		dialog.dismiss();
	}

	/**
	 * Hands the clicked id straight to showFileMenu, whose cases 0 and 1 open the load and save
	 * lists.
	 */
	private void onPopupItemClick(ActionMenu menu, int id)
	{
		showFileMenu(id);
	}
	
	/**
	 * Save path for a slot. The current form is first written to the slot's own group
	 * "jm_plan"+which, and then a dialog offers to name the slot, prefilled from list. Cancelling
	 * the naming step keeps the saved data.
	 */
	private void renamePlan(ArrayList list, DialogInterface dialog, int which)
	{
		saveSettings("jm_plan"+which);
	    dialog.dismiss();
		
		AlertDialog.Builder builderT = new AlertDialog.Builder(this);
	    builderT.setTitle(R.string.save_file);
	    
	    LinearLayout container = new LinearLayout(this);
	    container.setOrientation(LinearLayout.VERTICAL);
	    	
	    TextView tv = new TextView(this);
	    tv.setText(R.string.rename_user_classify);
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
	    	tv.setTextColor(Color.WHITE);
	    
	    container.addView(tv);
	    
	    final EditText et = new EditText(this);
	    et.setText((String)list.get(which));
	    container.addView(et);
	    builderT.setView(container);
	    
	    builderT.setPositiveButton(R.string.ok,(di,arg) -> saveDisplayName(et, which, di, arg));
		builderT.setNegativeButton(R.string.cancel,(di,arg) -> cancelDialog(di, arg));
		builderT.show();
	}
	
	/**
	 * Loads slot which into the form. settingsChanged is raised afterwards, so Back will ask
	 * before leaving and lets the loaded plan be saved into the "koreanmemo" group.
	 */
	private void loadPlan(String[] plans, DialogInterface dialog, int which)
	{
		loadSettings("jm_plan"+which);
		settingsChanged = true;
	    Toast.makeText(this, getString(R.string.load_file)+ " \"" + plans[which] + "\"", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * OK handler for the week-days dialog. It writes the edited ticks to the alarm and reschedules
	 * through refreshAlarmViews.
	 */
	private void saveWeekDays(boolean[] days, DialogInterface dialog, int which) 
    {
    	dayHelper.setWeekDays(alarmSettings, days);
    	refreshAlarmViews();
    }
	
	/**
	 * Builds the slot list from the multi_plans resource, replacing each entry with any saved
	 * jm_disp_plan name. It then shows a load list for id 0 or a save list for id 1; any other id
	 * returns false without showing anything.
	 */
	private boolean showFileMenu(int id)
	{
		SharedPreferences sp = KoreanMemoUtils.getPreferences(this);
	    
		String array[] = getResources().getStringArray(R.array.multi_plans);
		ArrayList<String> files = new ArrayList<String>(Arrays.asList(array));
		// The slot count comes from the resource array. Slot i maps to the group "jm_plan"+i in
		// both loadPlan and renamePlan.
		for(int i=0; i<files.size(); ++i)
		{
			String temp = sp.getString("jm_disp_plan"+i, null);
			if(temp!=null)
				files.set(i, temp);
		}
		String []planNames = files.toArray(new String[files.size()]);
	
		AlertDialog.Builder builder;
	    Bitmap bm;
	    BitmapDrawable bmpd;
		switch(id)
		{
			case 0:
				builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.load_file);
			    bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.file);
			    // The icon is scaled to 36 by 36 pixels, and the full-size bitmap is recycled once
			    // the scaled copy exists.
			    bmpd = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bm, 36, 36, true));
			    bm.recycle();
			    builder.setIcon(bmpd);
			    builder.setItems(planNames,(dlg,arg) -> loadPlan(planNames, dlg, arg));
				builder.show();
				return true;
			case 1:
				builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.save_file);
			    bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.filesave);
			    bmpd = new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bm, 36, 36, true));
			    bm.recycle();
			    builder.setIcon(bmpd);
			    // The whole name list is passed so renamePlan can prefill the name field with the
			    // slot's current display name.
			    builder.setItems(planNames,(dlg,arg) -> renamePlan(files, dlg, arg));
				builder.show();
				return true;
		}
		return false;
	}
	
	/**
	 * Opens the load/save popup under the given view and returns true in every case, so the click
	 * counts as handled.
	 */
	private boolean showPlanMenu(View anchor)
	{
		if(popupMenu!=null && popupMenu.isShowing())
			return true;
		popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
		popupMenu.setOnItemClickListener((menu,id) -> onPopupItemClick(menu, id));
		popupMenu.addItem(1, 0, 0, this.getString(R.string.load_file));
		popupMenu.addItem(1, 1, 0, this.getString(R.string.save_file));
		popupMenu.show(anchor);
		popupMenu.setStyle(0x4);
		return true;
	}
	
	/**
   	 * Handles the refreshing of alarm views on the main UI.
   	 */
	private void refreshAlarmViews()
	{   
	    // Update date/week days text view.
	    if (0 == alarmSettings.getOccurrence())
	        dateButton.setText(dayHelper.getDateText(alarmSettings));
	    else if (1 == alarmSettings.getOccurrence())
	    	dateButton.setText(dayHelper.getWeekDaysText(alarmSettings));
	        
	    // Update time text view.
	    timeButton.setText(dayHelper.getTimeText(alarmSettings));
        
	    // Schedule or cancel the alarm to match its enabled state.
	    if(alarmSettings.isEnabled())
	    {
	    	alarmSettings.scheduleAlarm();
	    }
	    else
	    {
	    	alarmSettings.cancelAlarm();
	    }
	}
   	
	/**
	 * Result of the time-limit picker. The value goes to whichever style is active at that moment,
	 * and that style's radio label shows it. A style other than 0 or 1 stores nothing but still
	 * raises settingsChanged.
	 */
	private void applyTimeLimitValue(int newVal)
	{
		if(timeLimitStyle==0)
		{
			totalTimeLimit = newVal;
			totalTimeLimitRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
		}
		else if(timeLimitStyle==1)
		{
			eachTimeLimit = newVal;
			eachTimeLimitRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
		}
		settingsChanged = true;
	}
	
   	/**
   	 * Back-prompt Cancel: closes without writing, so edits since the last save are lost.
   	 */
   	private void exitWithoutSaving(DialogInterface dlg, int which)
	{
    	dlg.cancel();
	    finish();
	}
	
	/**
	 * The Cancel button leaves at once with no prompt, unlike Back.
	 */
	private void onCancelClick(View v)
	{
		finish();
	}
	
	/**
	 * Picker callback for the number of test items; the checkbox label repeats the count.
	 */
	private void setTestCount(int newVal)
	{
		testCount = newVal;
		testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
		settingsChanged = true;
	}
	
	/**
	 * Back-prompt OK: writes the form to the "koreanmemo" group, which onCreate loads from, and
	 * then leaves.
	 */
	private void saveAndExit(DialogInterface dlg, int which)
	{
	    saveSettings("koreanmemo");
	    finish();
	}
	
	/**
	 * The OK button saves to the same group as the Back prompt, without asking.
	 */
	private void onSaveClick(View v)
	{
		saveSettings("koreanmemo");
	    finish();
	}
	
	/**
	 * Picker callback for how many times a word must be met; the label shows the new count.
	 */
	private void setAtLeast(int newVal)
	{
		atLeastCount = newVal;
		atLeastText.setText(getString(R.string.learningatleast) + atLeastCount + getString(R.string.unit_times));
		settingsChanged = true;
	}
	
	/**
	 * Only shows or hides the limit controls. The checkbox state is compared with stored
	 * preferences in hasUnsavedChanges instead of raising settingsChanged.
	 */
	private void onTimeLimitToggle(View v)
	{
		findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked() ? View.VISIBLE:View.GONE);
	}
	
	/**
	 * Picker callback for the number of words; the label is rebuilt around the new value.
	 */
	private void setQuality(int newVal)
	{
		learningQuality = newVal;
		learningQualityText.setText(getString(R.string.learningquality1) + learningQuality + getString(R.string.learningquality2));
		settingsChanged = true;
	}
	
	/**
	 * Clicking a radio swaps which label carries its number. settingsChanged is raised by the
	 * radioTimeLimit change listener set in onCreate, not here.
	 */
	private void selectEachTimeLimit(View v)
	{
		timeLimitStyle = 1;
		totalTimeLimitRadio.setText(getString(R.string.testingByTotal));
		eachTimeLimitRadio.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
	}
	
	private void selectTotalTimeLimit(View v)
	{
		timeLimitStyle = 0;
		totalTimeLimitRadio.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
		eachTimeLimitRadio.setText(getString(R.string.testingByEach));
	}
	
	/**
	 * The bounds depend on the active style: 10 and 1000 with the total limit as the current value
	 * for style 0, otherwise 3 and 30 with the per-item limit.
	 */
	private void openTimeLimitPicker (View v)
	{
		int s = timeLimitStyle==0 ? 10:3;
		int max = timeLimitStyle==0 ? 1000:30;
		int curr = timeLimitStyle==0 ? totalTimeLimit:eachTimeLimit;
	    KoreanMemoUtils.showRangePicker(this, s, max, curr, "sec", (val) -> applyTimeLimitValue(val));
	}
	
	/**
	 * The bounds passed for the test item count are 5 and 100.
	 */
	private void openTestCountPicker(View v)
    {
		KoreanMemoUtils.showRangePicker(this, 5, 100, testCount, null, (val) -> setTestCount(val));
    }
	
	private void showTimePicker(View v)
	{
		showDialog(DIALOG_ALARM_TIME);
	}
	
	/**
	 * Occurrence 0 opens the single-date picker and 1 opens the week-days list; any other value
	 * opens nothing.
	 */
	private void showAlarmPicker(View v)
	{
		if (0 == alarmSettings.getOccurrence())
            showDialog(DIALOG_ALARM_DATE);
        else if (1 == alarmSettings.getOccurrence())
        {
            removeDialog(DIALOG_WEEK_DAYS); // built again, so it shows the alarm's current days
            showDialog(DIALOG_WEEK_DAYS);
        }
	}
	
	/**
	 * Opens the picker on the stored start date, split into local year, 0-based month and day as
	 * DatePickerDialog expects.
	 */
	private void showDatePicker(View v)
	{
		Date calendarDate = new Date(beginningDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime( calendarDate );
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		new DatePickerDialog(this, (pd,y,m,d) -> applyDate(pd, y, m, d), year, month, day).show();
	}
	
    /**
     * The bounds passed are 2 and 80, labelled "times".
     */
    private void openAtLeastPicker(View v)
    {
    	KoreanMemoUtils.showRangePicker(this, 2, 80, atLeastCount, "times", (val) -> setAtLeast(val));
    }
    
    /**
     * The bounds passed are 5 and 500, labelled "words".
     */
    private void openQualityPicker(View v)
    {
    	KoreanMemoUtils.showRangePicker(this, 5, 500, learningQuality, "words", (val) -> setQuality(val));
    }

	/**
	 * Fills fields and widgets from the named preference group. It reads the views, the alarm,
	 * calendar, radio and checkbox fields that onCreate assigns, so it can only run after that
	 * wiring; loadPlan calls it again for slots. The radio checks made here fire their change
	 * listeners and raise settingsChanged.
	 */
	protected void loadSettings(String groupName)
	{
		SharedPreferences settings = this.getSharedPreferences(groupName, Context.MODE_PRIVATE);
		Spinner spinner = (Spinner) findViewById(R.id.learningobject_spinner);

	   	learningObjectSelect = settings.getInt("m_nLearningObjectSelect", 0);
	   	if(userClassifyList!=null)
	   	{
	   		int sel = 0;
	   		// A user classify was saved, so its position is found by name. If it is no longer
	   		// among the user classifies, the first entry is selected.
	   		if(learningObjectSelect==-1)
		   	{
		   		userClassifyObjective = settings.getString("m_sUserClassifyObjective", null);
		   		int ind = 0;
		   		if(userClassifyObjective!=null)
		   		{
		   			boolean bFound = false;
		   			for(String temp : userClassifyList)
		   			{
		   				if( temp.equals(userClassifyObjective) )
		   				{
		   					sel = ind;
		   					bFound = true;
		   					break;
		   				}
		   				++ind;
		   			}
		   			if(bFound==false)
		   				sel = 0;
		   		}
		   	}
	   		else
	   		{
	   			// Built-in choices follow the user classifies in the adapter. For example, with 3
	   			// user classifies a stored value of 1 selects position 4; if the spinner has 4 or
	   			// fewer rows, position 0 is used instead.
	   			sel = learningObjectSelect+userClassifyList.size();
	   			if(spinner.getCount()<=sel)
		   			sel = 0;
	   		}
	   		// The spinner's listener maps this position back into learningObjectSelect and
	   		// userClassifyObjective.
	   		spinner.setSelection(sel);
	   	}
	   	else
	   	{
	   		if (learningObjectSelect == -1 // invalid value stored
	   			|| spinner.getCount() <= learningObjectSelect) // count changed
	   			learningObjectSelect = 0;
	   		spinner.setSelection(learningObjectSelect);
	   	}
	   	
	   	// Stored 0, 1 and 2 select day, week and month; any other value leaves the group as it is.
	   	int nLearnUnit = settings.getInt("m_nLearningUnit", 0);
	   	RadioGroup rdg = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
	   	if(rdg!=null)
	   	{
	   		if(nLearnUnit==0)
	   			rdg.check(R.id.RBbyDay);
	   		else if(nLearnUnit==1)
	   			rdg.check(R.id.RBbyWeek);
	   		else if(nLearnUnit==2)
	   			rdg.check(R.id.RBbyMonth);
	   	}
	   	
	   	learningQuality = settings.getInt("m_nLearningQuality", 25);
	    learningQualityText = (TextView) findViewById(R.id.learningquality);
	    learningQualityText.setText(getString(R.string.learningquality1) + learningQuality + getString(R.string.learningquality2));
	    
	    int nLearnType = settings.getInt("m_nLearningCType", 0);
	   	rdg = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
	   	if(rdg!=null)
	   	{
	   		if(nLearnType==0)
	   			rdg.check(R.id.RBbyOrder);
	   		else if(nLearnType==1)
	   			rdg.check(R.id.RBbyInterval);
	   	}

        // Any failure here, such as a missing adapter, falls back to the first sorting row.
        try{
	   		sortingIndex = settings.getInt("m_nLearningSorting", 0);
            spinner = (Spinner) findViewById(R.id.spnBookSorting);
            if(spinner.getAdapter().getCount()>sortingIndex)
		   		spinner.setSelection(sortingIndex);
            else
        		sortingIndex = 0;
	   	}
	   	catch(Exception e){
            sortingIndex = 0;
	   	}
	   	
        // 0 checks ascending and 1 checks descending; other values leave the group unchanged.
        int nLearnAscendDescend = settings.getInt("m_nLearningAscendDescend", 0);
	   	rdg = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
	   	if(rdg!=null)
	   	{
	   		if(nLearnAscendDescend==0)
	   			rdg.check(R.id.RBbyAscend_Sort);
	   		else if(nLearnAscendDescend==1)
	   			rdg.check(R.id.RBbyDescend_Sort);
	   	}

        atLeastCount = settings.getInt("m_nLearningAtleast", 2);
        atLeastText = (TextView) findViewById(R.id.learningAtleast);
        atLeastText.setText(getString(R.string.learningatleast) + atLeastCount + getString(R.string.unit_times));
        
        CheckBox btn = (CheckBox) findViewById(R.id.chkBtnWrongReset);
	   	btn.setChecked(settings.getBoolean("m_bWrongReset", true));
        
        beginningDate = settings.getLong("m_beginningDate", 0);
        
        // A value of 0 means no start date was saved, so today's local midnight is used.
        if(beginningDate==0)
        {
        	try{
				GregorianCalendar gc = new GregorianCalendar();
				gc.set(Calendar.HOUR_OF_DAY, 0);
				gc.set(Calendar.MINUTE, 0);
				gc.set(Calendar.SECOND, 0);
				gc.set(Calendar.MILLISECOND, 0);
				java.util.Date calendarDate = gc.getTime();
				beginningDate = calendarDate.getTime();
        	}catch(Exception e){
        		// The fallback cuts the time to a whole number of days since the epoch in UTC:
        		// 90000000 ms becomes 86400000.
        		beginningDate = System.currentTimeMillis() / 86400000L * 86400000L;
        	}
        }
		
	    Date calendarDate = new Date(beginningDate);
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	    Button btnDate = (Button) findViewById(R.id.btnDatePicker);
	    btnDate.setText( simpleDateFormat.format( calendarDate ) );

        testCountCheckBox = (CheckBox) findViewById(R.id.chkBtnTestCount);
        testCountCheckBox.setChecked( settings.getBoolean("m_bBtnTestCount", false) );
        testCount = settings.getInt("test_count", 10);
        testCountCheckBox.setText(getString(R.string.testingCount)+testCount+getString(R.string.testingCountUni));
        
        // With no stored style, the per-item limit (style 1) is the default.
        timeLimitStyle = settings.getInt("timelimit_style", 1);
        totalTimeLimit = settings.getInt("test_timelimit", 60);
        eachTimeLimit = settings.getInt("test_eachtimelimit", 8);
        timeLimitGroup = (RadioGroup) findViewById(R.id.radioTimeLimit);
        if(timeLimitGroup!=null)
        {
	        if(timeLimitStyle==0)
	        {
	        	timeLimitGroup.check(R.id.RBByTotal);
	        	totalTimeLimitRadio.setText(getString(R.string.testingByTotal)+totalTimeLimit+getString(R.string.testingTimeLimitUnit));
	        	eachTimeLimitRadio.setText(getString(R.string.testingByEach));
	        }
	        else if(timeLimitStyle==1)
	        {
	        	timeLimitGroup.check(R.id.RBByEach);
	        	totalTimeLimitRadio.setText(getString(R.string.testingByTotal));
	        	eachTimeLimitRadio.setText(getString(R.string.testingByEach)+ eachTimeLimit + getString(R.string.testingTimeLimitUnit));
	        }
        }
        // The limit controls are shown or hidden to match the restored checkbox, as
        // onTimeLimitToggle does on clicks.
        timeLimitCheckBox.setChecked(settings.getBoolean("m_bTimeLimit", true));
        findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked() ? View.VISIBLE:View.GONE);
        
        // Reloads the alarm from this group, replacing what onCreate loaded from the general
        // preferences.
        alarmSettings.loadFromPreferences( settings );
	    ((CheckBox) findViewById(R.id.alarm_checkbox)).setChecked(alarmSettings.isEnabled());
	      
	    // Splits the alarm moment into the selected fields that the date and time dialogs start
	    // from and that their callbacks rebuild from.
	    calendar.setTimeInMillis(alarmSettings.getAlarmDate());
	    selectedYear = calendar.get(GregorianCalendar.YEAR);
	    selectedMonth = calendar.get(GregorianCalendar.MONTH);
	    selectedDay = calendar.get(GregorianCalendar.DATE);
	    selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
	    selectedMinute = calendar.get(GregorianCalendar.MINUTE);
	    
	    // Setting the stored occurrence fires the spinner listener, but that listener does nothing
	    // when the value already matches the alarm.
	    occurrenceSpinner.setSelection(alarmSettings.getOccurrence());
	    refreshAlarmViews();
	}
	
	/**
	 * Returns true if any tracked field changed, or if one of three checkboxes differs from its
	 * value in KoreanMemoUtils.getPreferences. Checkbox clicks do not raise settingsChanged, hence
	 * the direct comparison; the defaults match those in loadSettings.
	 */
	protected boolean hasUnsavedChanges()
	{
		if(settingsChanged)
			return true;
		
		SharedPreferences sp = KoreanMemoUtils.getPreferences(this);
		if( ((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked()!=sp.getBoolean("m_bTimeLimit", true) )
   		 	return true;
		if( ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked()!=sp.getBoolean("m_bWrongReset", true) )
   		 	return true;
		if( ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked()!=sp.getBoolean("m_bBtnTestCount", false) )
			return true;
		
		return false;
	}
	
	/**
	 * Writes the form to the named group: field values directly, radio groups mapped back to
	 * numbers, and checkboxes read from their views. A missing group or an unmatched radio saves
	 * 0.
	 */
	protected void saveSettings(String groupName)
	{
		SharedPreferences.Editor ed = this.getSharedPreferences(groupName, Context.MODE_PRIVATE).edit();
	    ed.putInt("m_nLearningObjectSelect", learningObjectSelect);
	    // Only written when a user classify is chosen. Otherwise the earlier name stays in the
	    // group, and loadSettings reads it only when the selection is -1.
	    if(userClassifyObjective!=null)
	    	ed.putString("m_sUserClassifyObjective", userClassifyObjective);
    	
    	int nLearnUnit = 0;
	   	RadioGroup rdg = (RadioGroup) findViewById(R.id.radioLearnUnitGroup);
	   	if(rdg!=null)
	   	{
	   		final int id = rdg.getCheckedRadioButtonId();
	   		if(id==R.id.RBbyWeek)
	   			nLearnUnit=1;
	   		else if(id==R.id.RBbyMonth)
	   			nLearnUnit=2;
	   	}
		ed.putInt("m_nLearningUnit", nLearnUnit);
	   	
		int nLearnCType = 0;
	   	rdg = (RadioGroup) findViewById(R.id.radioLearnTypeGroup);
	   	if(rdg!=null && rdg.getCheckedRadioButtonId()==R.id.RBbyInterval)
	   		nLearnCType = 1;
		ed.putInt("m_nLearningCType", nLearnCType);
	   	
		ed.putInt("m_nLearningSorting", sortingIndex);
	    
	    int nLearnAscendDescend = 0;
	   	rdg = (RadioGroup) findViewById(R.id.rdg_ascend_descend_sorting);
	   	if(rdg!=null && rdg.getCheckedRadioButtonId()==R.id.RBbyDescend_Sort)
	   		nLearnAscendDescend = 1;
		ed.putInt("m_nLearningAscendDescend", nLearnAscendDescend);

	    ed.putInt("m_nLearningQuality", learningQuality);
	    ed.putInt("m_nLearningAtleast", atLeastCount);
	    ed.putLong("m_beginningDate", beginningDate);
        ed.putBoolean("m_bBtnTestCount", ((CheckBox) findViewById(R.id.chkBtnTestCount)).isChecked() );
        ed.putInt("test_count", testCount);
        ed.putInt("test_timelimit", totalTimeLimit);
        ed.putInt("test_eachtimelimit", eachTimeLimit);
        ed.putInt("timelimit_style", timeLimitStyle);
        ed.putBoolean("m_bTimeLimit", ((CheckBox) findViewById(R.id.chkBtnTimeLimit)).isChecked() );
        ed.putBoolean("m_bWrongReset", ((CheckBox) findViewById(R.id.chkBtnWrongReset)).isChecked() );

        // The alarm fields go into the same editor, so one apply stores them together with the
        // plan.
        alarmSettings.saveToPreferences(ed);
	      
	    // apply updates the in-memory preferences at once and writes to disk in the background.
	    ed.apply();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		KoreanMemoUtils.applyLocale(this, newConfig);
	}
	
	/**
	 * Order matters here: views, listeners and alarm objects are all set up before loadSettings
	 * reads them, and settingsChanged is cleared only after that.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		KoreanMemoUtils.applyLanguage(this);
		setContentView(R.layout.learning_plan);
		
		// Non-premium users get a full-screen window.
		if (!KoreanMemoUtils.isPremium(this))
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		SharedPreferences pref  = KoreanMemoUtils.getPreferences(this);
		if(pref!=null)
		{
			// Any failure while applying the gradient background is ignored, and the layout's own
			// background stays.
			try{
				View v = findViewById(R.id.setcontainer);
				GradientDrawable gradient2 = new GradientDrawable(
	        			GradientDrawable.Orientation.TOP_BOTTOM,
	        			new int[] {0xffffdb9d,0xffC6F89A});
	        	gradient2.setCornerRadius(0f);
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
	        		v.setBackground(gradient2);
	        	else
	        		v.setBackgroundDrawable(gradient2);
			}catch(Exception e){}
		}
		
		ImageView ivMenu = (ImageView) this.findViewById(R.id.ivMenu);
		if(ivMenu!=null)
			ivMenu.setOnClickListener((v) -> showPlanMenu(v));
		
		Spinner spinner = (Spinner) findViewById(R.id.learningobject_spinner);
		// User classifies come first in the spinner, then the built-in list. loadSettings and the
		// listener below both rely on this order.
		userClassifyList = new CloudSync().getUserClassifies();
		ArrayList<String> testList = new ArrayList<String>(userClassifyList);
		testList.addAll(Arrays.asList(getResources().getStringArray(R.array.learningobject_array)));
		ArrayAdapter<String>  adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, testList);
	    adapter.setDropDownViewResource(R.layout.spinner_item);
	    spinner.setAdapter(adapter);
	    spinner.setPromptId(R.string.selectlearningobject);
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id)
			{
				// For example, with 2 user classifies, position 1 picks the second one and stores
				// -1, while position 3 becomes built-in index 1.
				if(userClassifyList!=null)
			   	{
			   		if(userClassifyList.size()>position)
			   		{
			   			if(!userClassifyList.get(position).equals(userClassifyObjective))
			   				settingsChanged = true;
			   			userClassifyObjective = userClassifyList.get(position);
			   			position = -1;
			   		}
			   		else
			   		{
			   			position = position-userClassifyList.size();
			   			userClassifyObjective = null;
			   		}
			   	}
				
			    if (learningObjectSelect != position)
			    {
			    	learningObjectSelect = position;
			    	settingsChanged = true;
			    }
				
			    String displayStr = getString(R.string.selectlearningobject);
			    // The word count is shown only for built-in choices.
			    if(learningObjectSelect!=-1)
			    {
			    	wordList = VocabSession.getInstance().selectByPlan(learningObjectSelect);
			    	displayStr += "," + getString(R.string.match_head) + wordList.size() + getString(R.string.unit_words);
			    }
			    ((TextView) findViewById(R.id.textView1) ).setText( displayStr );
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        
        Button btn = (Button) findViewById(R.id.btnLearningquality);
        btn.setOnClickListener((v) -> openQualityPicker(v));
        
		spinner = (Spinner) findViewById(R.id.spnBookSorting);
		ArrayAdapter<CharSequence> sortingAdapter = ArrayAdapter.createFromResource(this, R.array.plan_sorting_array,
			R.layout.spinner_item);
	    sortingAdapter.setDropDownViewResource(R.layout.spinner_item);
	    spinner.setAdapter(sortingAdapter);
	    spinner.setPromptId(R.string.sorting_word);
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id)
			{
				// Layout reports the current row too, so only a different row counts as a change.
				if(sortingIndex != position)
					settingsChanged = true;
				sortingIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
        
        btn = (Button) findViewById(R.id.btnLearningAtleast);
        btn.setOnClickListener((v) -> openAtLeastPicker(v));
        
        btn = (Button) findViewById(R.id.btnDatePicker);
	    btn.setOnClickListener((v) -> showDatePicker(v));
    
	    // The alarm objects must exist before loadSettings and before any alarm callback can run.
	    alarmSettings = new Alarm(this);
        alarmSettings.loadFromPreferences(pref);
        dayHelper = new AlarmDayHelper(this);
        calendar = new GregorianCalendar();
        
        CheckBox checkBox = (CheckBox) findViewById(R.id.alarm_checkbox);
	    checkBox.setChecked(alarmSettings.isEnabled());
	    checkBox.setOnCheckedChangeListener((buttonView,isChecked) -> toggleAlarm(buttonView, isChecked));
	    
	    occurrenceSpinner = (Spinner) findViewById(R.id.occurence_spinner);
	    occurrenceSpinner.setSelection(alarmSettings.getOccurrence());
	    occurrenceSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// Ignores the callback that echoes the current occurrence, so setting the spinner
				// from code does not reschedule.
				if(pos!=alarmSettings.getOccurrence())
				{
					alarmSettings.setOccurrence(pos);
					refreshAlarmViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
		});
	     
	    dateButton = (Button) findViewById(R.id.date_button);
        dateButton.setOnClickListener((v) -> showAlarmPicker(v));
	     
        timeButton = (Button) findViewById(R.id.time_button);
        timeButton.setOnClickListener((v) -> showTimePicker(v));

        btn = (Button) findViewById(R.id.btnTestCount);
        btn.setOnClickListener((v) -> openTestCountPicker(v));
        
        btn = (Button) findViewById(R.id.btnTimeLimit);
        btn.setOnClickListener((v) -> openTimeLimitPicker(v));
        
        // These fields are assigned before loadSettings, which writes their labels.
        totalTimeLimitRadio = (RadioButton) findViewById(R.id.RBByTotal);
        totalTimeLimitRadio.setOnClickListener((v) -> selectTotalTimeLimit(v));
        
        eachTimeLimitRadio = (RadioButton) findViewById(R.id.RBByEach);
        eachTimeLimitRadio.setOnClickListener((v) -> selectEachTimeLimit(v));
        
        timeLimitCheckBox = (CheckBox) findViewById(R.id.chkBtnTimeLimit);
        timeLimitCheckBox.setOnClickListener((v) -> onTimeLimitToggle(v));

        // Any radio choice, the time-limit style included, marks the form as changed.
        for(int id : new int[] {R.id.radioLearnUnitGroup, R.id.radioLearnTypeGroup, R.id.rdg_ascend_descend_sorting, R.id.radioTimeLimit})
        	((RadioGroup) findViewById(id)).setOnCheckedChangeListener((group,checkedId) -> settingsChanged = true);

        btn = (Button) findViewById(R.id.btnOK);
        btn.setOnClickListener((v) -> onSaveClick(v));
        
        btn = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener((v) -> onCancelClick(v));
        
        loadSettings("koreanmemo");
        // The form starts out unchanged, so pressing Back right after opening exits without
        // asking; this also clears what the radio groups flagged while loadSettings checked them.
        settingsChanged = false;
        
        // Any error in ad setup is swallowed, so the settings screen still opens.
        try{
	        LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	        if (KoreanMemoUtils.isPremium(this))
				linearLayoutAdmob.setVisibility(View.GONE);
			else
		        adView = new AdView(this);
	        if( adView!=null && linearLayoutAdmob!=null )
	        {
		        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
		        linearLayoutAdmob.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
	        }
	    }catch(Exception e){}
	}
	
    /**
     * showDialog caches each dialog after its first build, and onPrepareDialog refreshes it later;
     * unknown ids get null.
     */
    @Override
	protected Dialog onCreateDialog(int id)
    {
    	if (DIALOG_ALARM_DATE == id)
    		return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
    	else if (DIALOG_ALARM_TIME == id)
    		return new TimePickerDialog(this, timeSetListener, selectedHour, selectedMinute, dayHelper.is24HourView());
    	else if (DIALOG_WEEK_DAYS == id)
    		return createWeekDialog();
    	return null;
    }
    
	/**
	 * Releases the banner before the Activity goes away.
	 */
	@Override
    public void onDestroy()
    {
		if(adView!=null)
			adView.destroy();
		adView = null;
		super.onDestroy();
    }
	
	/**
	 * Back asks whether to save only when hasUnsavedChanges is true. Returning true stops the
	 * default finish.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if(this.hasUnsavedChanges())
        	{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingDataChanged);
				builder.setPositiveButton(R.string.ok,(di,arg) -> saveAndExit(di, arg));
				builder.setNegativeButton(R.string.cancel,(di,arg) -> exitWithoutSaving(di, arg));
				builder.show();
        	}
        	else
        		finish();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The Menu key opens the same popup as tapping the menu icon. callOnClick exists from API 15,
	 * and older systems use performClick.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_MENU)
        {
        	View menu = findViewById(R.id.ivMenu);
        	if(menu!=null)
	        {
        		if (Build.VERSION.SDK_INT >= 15)
        			menu.callOnClick(); 
        		else
        			menu.performClick();
	        }
            return true;
        }
		
		return super.onKeyUp(keyCode, event);
    }
    
	/**
	 * The banner is paused along with the Activity.
	 */
	@Override
    public void onPause()
    {
		if(adView!=null)
			adView.pause();
		super.onPause();
    }
    
	/**
	 * Runs before each showDialog, so the reused date and time dialogs open on the current alarm
	 * values rather than the values from their first build.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
		if (DIALOG_ALARM_DATE == id)
    		((DatePickerDialog)dialog).updateDate(selectedYear, selectedMonth, selectedDay);
    	else if (DIALOG_ALARM_TIME == id)
    		((TimePickerDialog)dialog).updateTime(selectedHour, selectedMinute);
    }
    
	/**
	 * The banner resumes along with the Activity.
	 */
	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	if(adView!=null)
			adView.resume();
    }
}
