/*
 * Runs a one-pick reward game. A table of tiles is filled with shuffled score values, the user
 * taps one tile, and its value is added to the shared WordBook score. The mission named by the
 * "title" extra is then marked done in preferences, and the other tiles are revealed. For the
 * everyday mission, onCreate may first launch test_activity; on return, onResume either shows the
 * grid (some answers given) or records the mission and finishes. setLayout runs from onStart and
 * on orientation change to arrange the title bar and rebuild the banner ad, which the pause,
 * resume and destroy callbacks also handle.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class mission_activity extends Activity {
	private AdView adView = null;
	private TableLayout table;
	private TileClickListener tileListener;
	/**
	 * Indexed [column][row] and sized columns by rows in drawGrid, matching the x/y that
	 * createButton encodes into each button id.
	 */
	private int[][] numberGrid;
	private int rows = 7;
	private int columns = 4;
	/**
	 * Only a default until onStart replaces it with the "font_size" preference.
	 */
	private float fontSize = 3.0f;
	private String title = null;
	private int startValue = 0;
	private int step = 0;
	private int specialValue1 = 0;
	private int specialValue2 = 0;
	/**
	 * Set when onCreate hands off to test_activity, so the grid is drawn later, in onResume,
	 * instead of in onCreate.
	 */
	private boolean isTestStarted = false;
	/**
	 * Stays false through the first onResume, so the return-from-test check in onResume only runs
	 * on a later resume.
	 */
	private boolean isResume = false;
	/**
	 * True means a tile has already been picked; nothing clears it, so each activity instance
	 * accepts one pick.
	 */
	private boolean isClickable = false;

	private View createButton(final int x, final int y) {
		Button btn = new Button(table.getContext());
		btn.setBackgroundResource(R.drawable.widgetbk_bg);
		// Packs column and row into the id so onClick can recover them, e.g. column 2, row 5 gives
		// 205, decoded as 205/100 = 2 and 205%100 = 5; this holds while rows stays below 100.
		btn.setId(100 * x + y);
		btn.setOnClickListener(tileListener);
		btn.setTextSize(fontSize);
        btn.setTransformationMethod(null);
		KoreanMemoUtils.applyTypeface(this, false, new TextView[]{btn});
		return btn;
	}

	private void drawGrid() {
		// The listener and table must be set before createRow runs, because createButton reads
		// both.
		tileListener = new TileClickListener();
		table = (TableLayout) findViewById(R.id.MyTableLayout);
		numberGrid = new int[columns][rows];
		table.removeAllViews();

		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1);
		for (int x = 0; x < rows; x++) {
			TableRow row = createRow(x);
			table.addView(row, tableLayoutParams);
		}
        // Values are generated after the buttons exist, but buttons show no number until clicked,
        // so the order only matters before the first click.
        shuffleVocabularies();
	}

	private void setLayout(final int orientation) {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (Configuration.ORIENTATION_LANDSCAPE == orientation){
		    LinearLayout layout;
			layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		}
		else if (Configuration.ORIENTATION_PORTRAIT == orientation){
		    LinearLayout layout;
			layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
	
        try {
			// Any existing banner is detached and destroyed first, so each orientation change or
			// onStart leaves at most one AdView in the layout.
			if( KoreanMemoUtils.isNetworkConnected(this) ){
				LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
				if( adView != null ){
					if( layout != null )
						layout.removeView(adView);
					adView.removeAllViews();
					adView.destroy();
					adView = null;
				}
				// For premium users adView stays null, so the container is hidden and nothing is
				// added below.
				if( KoreanMemoUtils.isPremium(this) )
					layout.setVisibility(View.GONE);
				else if( KoreanMemoUtils.isNetworkConnected(this) ){
					adView = new AdView(this);
				}
				if( adView != null && layout != null){
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					adView.setAdSize(AdSize.SMART_BANNER);
					layout.addView(adView);
			    	adView.loadAd(new AdRequest.Builder().build() );
				}
			}
		} catch (Exception ex) {}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig); 
	  if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
	      newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
	    setLayout(newConfig.orientation);
	  }
	}		

	private void closeActivity(View v) {
		finish();
	}

	private TableRow createRow(int row) {
		TableRow tablerow = new TableRow(table.getContext());
		tablerow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(1,
				LayoutParams.FILL_PARENT);
		for (int col = 0; col < columns; col++) {
			// When rows*columns is odd, the last cell of the last row gets no button, leaving an
			// even number of tiles, e.g. 5 by 3 = 15 leaves the last row with two buttons.
			if ((((row + 1) == rows) && (col + 1) == columns)
					&& ((rows * columns) % 2 == 1))
				continue;
			View button = createButton(col, row);
			tablerow.addView(button, tableRowParams);
		}
		return tablerow;
	}

	// fill the grid with score values and shuffle them.
	private void shuffleVocabularies() {
		try {
            Random random = new Random();
// serial fill from top left to bottom right
			int n = startValue;
			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					numberGrid[col][row] = n;
					n += step;
				}
			}
			// The two special values overwrite the first two cells of column 0, so they always
			// appear once each before shuffling.
			numberGrid[0][0] = specialValue1;
			numberGrid[0][1] = specialValue2;
// shuffle the values
			int tmp;
			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					int shuffleCol = random.nextInt(columns);
					int shuffleRow = random.nextInt(rows);
					// Each cell swaps with a random cell, skipping self-swaps and any swap
					// involving the buttonless last cell of an odd-sized grid, so no value is
					// moved into a cell that has no tile.
					if (((col == shuffleCol) && (row == shuffleRow))
							|| (((col + 1) == columns) && ((row + 1) == rows))
							&& ((rows * columns) % 2 == 1)
							|| (((shuffleCol + 1) == columns)
									&& ((shuffleRow + 1) == rows))
									&& ((rows * columns) % 2 == 1)){
						continue;
					}
					tmp = numberGrid[col][row];
					numberGrid[col][row] = numberGrid[shuffleCol][shuffleRow];
					numberGrid[shuffleCol][shuffleRow] = tmp;
				}
			}
		} catch (Exception e) {
		}

	}

	class TileClickListener implements View.OnClickListener {
		private void hideTiles(Button selectedBtn){
			for (int y = 0; y < rows; y++) {
				TableRow row = (TableRow) table.getChildAt(y);
				for (int x = 0; x < columns; x++) {
					Button btn = (Button)row.getChildAt(x);
					// The picked button keeps its highlighted look; all others show their value at
					// normal size, and every tile loses its listener so the grid is final.
					if (null != btn && btn != selectedBtn) {
		            	btn.setBackgroundResource(R.drawable.widget_bg);
		            	btn.setText(String.valueOf(numberGrid[x][y]));
		            	btn.setTextSize(fontSize);
					}
		            btn.setOnClickListener(null);
				}
			}			
		}
		
		
		@SuppressLint("NewApi")
		private void setSelectedButton(final Button btn, final int x, final int y) {
            btn.setBackgroundResource(R.drawable.widget_bg);
            btn.setText(String.valueOf(numberGrid[x][y]));
            btn.setTextSize(fontSize + 2);
            btn.setTextColor(Color.rgb(127, 13, 13));
            // Adds the picked value to the global score and shows the new total in tvScore.
            WordBook.getInstance().addScore(numberGrid[x][y]);
    	    TextView tv = (TextView) findViewById(R.id.tvScore);
    	    tv.setText(String.valueOf(WordBook.getInstance().getScore()));
    		SharedPreferences appPreferences = getSharedPreferences("koreanmemo", MODE_PRIVATE);
    		if( appPreferences != null){
	    	    // The title decides which mission record is written: a timestamp for the everyday
	    	    // mission, a per-day flag for festival titles, otherwise removal of the title from
	    	    // the pending-learn set.
	    	    if (title.equals(getString(R.string.mission_geteveryday))) { 
	    			SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
					appPrefsEditor.putLong("mission_everyday", System.currentTimeMillis());	
					appPrefsEditor.apply();				
	    	    	
	    	    }
	    	    else if (title.startsWith(getString(R.string.mission_festival1))) { 
	    			Date dtToday = new Date(System.currentTimeMillis());
	    			@SuppressLint("SimpleDateFormat")
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy_M_d", Locale.US);
	    			String strDate = sdf.format(dtToday);
	    			SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
					appPrefsEditor.putBoolean("mission_festival_"+strDate, true);	
					appPrefsEditor.apply();				
	    	    }
	    	    else{
        	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				        Set<String> emptySet = new HashSet<String>();
				        // copy, since the set returned by getStringSet must not be modified
				        Set<String> set = new HashSet<String>(appPreferences.getStringSet("mission_finish_learn", emptySet));	
				        if (set.remove(title)){
			    			SharedPreferences.Editor appPrefsEditor = appPreferences.edit();
				        	// An emptied set is removed rather than stored, so the key is absent
				        	// once every pending mission is done.
				        	if(set.size() !=0)
				        		appPrefsEditor.putStringSet("mission_finish_learn", set);
				        	else
				        		appPrefsEditor.remove("mission_finish_learn");
			    			appPrefsEditor.apply();
				        }
			    	}
	    	    }
    		}

	    	// The 300 ms delay lets the picked tile show on its own before the rest are revealed.
	    	final Handler handler = new Handler();
	    	handler.postDelayed(new Runnable() {
	    	  @Override
	    	  public void run() {
	    		  hideTiles(btn);
	    	  }
	    	}, 300);
			
		}

		@Override
		public void onClick(View view) {
			if( isClickable == true ) return;	//to ignore double clicks
			isClickable = true;
			final int id = view.getId();
			// Reverses the id packing from createButton.
			final int x = id / 100;
			final int y = id % 100;
			Button btn = (Button) view;
			setSelectedButton(btn, x, y);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memory_test);
		
		// Non-premium users get a full-screen window.
		if( !KoreanMemoUtils.isPremium(this) )
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    WordBook.getInstance().init(this, null);
	    title = getIntent().getStringExtra("title");
	    startValue = getIntent().getIntExtra("startval", 5);
	    step = getIntent().getIntExtra("step", 1);
	    specialValue1 = getIntent().getIntExtra("special1", 50);
	    specialValue2 = getIntent().getIntExtra("special2", 60);
	    ImageView ivClose = (ImageView) findViewById(R.id.ivBack2Main);
	    ivClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity(v);
			}
		});

	    TextView tv = (TextView) findViewById(R.id.tvTestTitle);
	    tv.setText(title);
        findViewById(R.id.ivHint).setVisibility(View.GONE);
        findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
        findViewById(R.id.tvCorrect).setVisibility(View.GONE);
        findViewById(R.id.tvAcross).setVisibility(View.GONE);
        findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
        findViewById(R.id.ivCorrect).setVisibility(View.GONE);
        findViewById(R.id.ivAcross).setVisibility(View.GONE);
        findViewById(R.id.ivChronometer).setVisibility(View.GONE);
        findViewById(R.id.crChronometer).setVisibility(View.GONE);
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        View v = findViewById(R.id.ttb_second_frame);
        if (v != null)
            v.setVisibility(View.GONE);
        v = findViewById(R.id.ivMenu);
        if (v != null)
            v.setVisibility(View.GONE);
	    isResume = false;
	    isTestStarted = false;
	    // Only the everyday mission may start with a test, and only when minus-score words exist
	    // and the session has study items; otherwise the grid is drawn at once.
	    if (title.equals(getString(R.string.mission_geteveryday))) { 
	    	VocabSession.getInstance().resetFilterMask();
	    	VocabSession.getInstance().resetFilters();
			VocabSession.getInstance().selectByMode(VocabSession.ListMode.eMinusScoreWord);
	    	if( !VocabSession.getInstance().isCurrentEmpty() ){
				VocabSession.getInstance().startSession(System.currentTimeMillis());
				if( !VocabSession.getInstance().isStudyEmpty() ){
	    			SharedPreferences appPreferences = KoreanMemoUtils.getPreferences((Context) this);
	    			if( appPreferences != null ){
		    			int test_timelimit = appPreferences.getInt("test_timelimit", 200); // in seconds
		    			// The limit is stored in seconds, with one second added, e.g. 200 becomes
		    			// 201000 ms.
		    			VocabSession.getInstance().setLastTime((long) ((test_timelimit+1)*1000));
	    			}
	
					Intent intent = new Intent(this, test_activity.class);
					intent.putExtra("mission_one_test", true);
					KoreanMemoUtils.testCount = 1;
					startActivity(intent);
					isTestStarted = true;
				}
	    	}
	    }
		// When a test was launched, the grid is drawn in onResume instead, after the test returns.
		if (isTestStarted == false)
			drawGrid();
	}

	@Override
	public void onDestroy(){
		// Persists the score that setSelectedButton added before the activity goes away.
		WordBook.getInstance().saveScores();		
		if( adView != null ){
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if( layout != null )
				layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	@Override
	public void onPause(){
		if( adView != null )
			adView.pause();
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		if( adView != null )
			adView.resume();
		// Back from the test: any answers earn the grid; with none, the everyday mission is
		// stamped as done and the activity closes without a pick.
		if( isTestStarted == true && isResume == true){
			if( VocabSession.getInstance().answerCount > 0){
				drawGrid();
				isTestStarted = false;
			}
			else{
				if (title.equals(getString(R.string.mission_geteveryday))) {
					SharedPreferences prefs = getSharedPreferences("koreanmemo", Activity.MODE_PRIVATE);
					if( prefs != null)
					{ 
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putLong("mission_everyday", System.currentTimeMillis());
						prefsEditor.apply();
					}
				}
				finish();
			}
			
		}
		isResume = true;
	}

	@Override
	public void onStart() {
		super.onStart();
	    setLayout(this.getResources().getConfiguration().orientation);

	    SharedPreferences prefs = getSharedPreferences("koreanmemo", Activity.MODE_PRIVATE);
		if( prefs != null)
		{ 
        	// The stored integer becomes the tile text size used by createButton and hideTiles.
        	fontSize = prefs.getInt("font_size", KoreanMemoUtils.defaultPadding);
        	VocabSession.getInstance().showUsi = prefs.getBoolean("user_priority", true);
		}
		
	    TextView tv = (TextView) findViewById(R.id.tvScore);
	    tv.setText(String.valueOf(WordBook.getInstance().getScore()));
        KoreanMemoUtils.applyTypeface(this, false, new TextView[]{tv});
	}

}
