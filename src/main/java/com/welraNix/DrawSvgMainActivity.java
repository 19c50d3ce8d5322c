/*
 * Shows a tappable grid of characters whose codes run from 0x3131 to 0x318E, minus 0x3164, and
 * opens WelraNixActivity with the tapped code as the int extra "Key". onCreate fills the code list
 * and sets up the banner ad. onResume picks five columns in portrait or eight in landscape and
 * sizes the text to fit a cell. It rebuilds the grid through populateGrid only when the column
 * count changes. populateGrid resets the shared nextIndex cursor and calls createRow repeatedly,
 * and each row takes the next codes until the list runs out.
 */
package com.welraNix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.util.ArrayList;

/**
 * Grid of tappable characters. Tapping one opens WelraNixActivity with that character's code.
 */
public class DrawSvgMainActivity extends Activity {
	
	private AdView adView = null;
	/**
	 * Filled once in onCreate with 94 consecutive codes minus one, 93 entries in all; each grid
	 * cell and its tag come from an index into it.
	 */
	private ArrayList<Integer>charCodes;
	private View.OnClickListener itemClickListener = (v) -> {openDrawActivity(v);};
	/**
	 * Zero until the first onResume, so that first resume always differs from the chosen count and
	 * builds the grid; it is also the divisor in populateGrid.
	 */
	private int columns = 0;
	/**
	 * Cursor into charCodes shared by successive createRow calls; populateGrid resets it to 0
	 * before each rebuild.
	 */
	private int nextIndex = 0;
	/**
	 * Starts at -1 so the first onResume applies a background for any stored style other than -1.
	 */
	private int backgroundStyle = -1;
	private float charSize;

	/**
	 * The measurement copy gets no tag or click listener, since onResume only measures it and
	 * never adds it to a layout.
	 */
	private View createCharView(Context ctx, int index, boolean forMeasurement) {
		TextView textView = new TextView(ctx);
		textView.setText(Character.toString((char)(int)charCodes.get(index)));
		textView.setTextSize(charSize);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		textView.setBackgroundResource(R.drawable.svg_bg);
		textView.setShadowLayer(2, 1, 1, 0xFF444444);
		
		KoreanMemoUtils.applyTypeface(this, true, new TextView[]{textView});
		
		if (!forMeasurement) {
			textView.setTag(charCodes.get(index));
			textView.setOnClickListener(itemClickListener);
		}
		
		return textView;
	}
	
	private TableRow createRow(Context ctx) {
		TableRow row = new TableRow(ctx);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 
				TableRow.LayoutParams.WRAP_CONTENT);
		
		// Gives 1 for five columns ((8-5)/2) and 0 for eight, which the check below raises to 1.
		int margin = (8 - columns) / 2;
		if (margin < 1) {
			margin = 1;
		}
		lp.setMargins(margin, margin, margin, margin);
		
		for (int i = 0; i < columns; i++) {
			TextView button = (TextView) createCharView(row.getContext(), nextIndex, false);
			row.addView(button, lp);
			++nextIndex;
			// Stops early on the last row, so with 93 codes and five columns the final row holds
			// only 3 cells.
			if (nextIndex >= charCodes.size()) {
				break;
			}
		}

		return row;
	}
	
	private void populateGrid() {
    	// One extra row covers the remainder: 93/5+1 gives 19 rows, 18 full and one of 3. When the
    	// count divides evenly, the loop's check skips the spare row. columns must already be
    	// nonzero, which onResume ensures before calling.
    	int rows = charCodes.size() / columns + 1;
    	
    	this.nextIndex = 0;
    	
        TableLayout layout = (TableLayout)findViewById(R.id.MyTableLayout);
        layout.removeAllViews();

        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 
        		TableLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < rows; i++) {
        	if (nextIndex >= charCodes.size()) {
        		break;
        	}

        	layout.addView(createRow(layout.getContext()), lp);
        }
	}
	
	private void openDrawActivity(View view) {
		Intent intent = new Intent(this, WelraNixActivity.class);
		// The tag is the Integer stored in createCharView; WelraNixActivity reads it back with
		// getIntExtra("Key", 0).
		intent.putExtra("Key", (int)(Integer)view.getTag());
        startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_svgmain);

		if(!KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		charCodes = new ArrayList<Integer>();
		for (int cc = 0x3131; cc <= 0x318E; ++cc) {
			charCodes.add(cc);
		}
		// Passing an Integer object removes the value 0x3164; a plain int argument would remove by
		// index instead.
		charCodes.remove(Integer.valueOf(0x3164));

		// Any exception while attaching the banner is swallowed, leaving the screen without an ad.
		try {
			LinearLayout ad = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if(KoreanMemoUtils.isPremium(this)) {
				ad.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
			if(adView != null && ad != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				ad.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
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
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int newColumns;
    	if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
    		newColumns = 8;
    	} else {
    		newColumns = 5;
    	}
    	
    	if (newColumns != this.columns) {
    		try {
				// The first guess is corrected by measuring a real view, so font metrics and the
				// scaled-pixel unit of setTextSize are absorbed. Example at 1080 px wide in
				// portrait: cellWidth is 216 and the guess is (int)(216/2.5) = 86. If the measured
				// view is 240 px wide, 86*216/240 gives 77.4, and 0.93 of that is about 72.
				float characterSizeFactor = 2.5f;
				float cellWidth = displayMetrics.widthPixels / newColumns;
	    		this.charSize = (int)(cellWidth / characterSizeFactor);
				TextView tv = (TextView)createCharView(this, 0, true);
				// Measures an unattached copy of the first character to get its natural width at
				// the guessed size.
				tv.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
				int currentWidth = tv.getMeasuredWidth();
				float adjustFactor = 0.93f;
				this.charSize *= cellWidth / (float)currentWidth;
				this.charSize *= adjustFactor;
    		} catch (Exception ex) {}
			// Runs even if sizing threw, so the grid is still built with whatever charSize was
			// reached.
			this.columns = newColumns;
			populateGrid();
    	}
    	
		SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
		int newStyle = pref.getInt("background_style", 0);
		// debugFlag forces one reapplication and is cleared at once so it fires only once.
		if (backgroundStyle != newStyle || KoreanMemoUtils.debugFlag) {
			KoreanMemoUtils.debugFlag = false;
			backgroundStyle = newStyle;
			
			int[] bgResIds = new int[]{R.drawable.def_bg1, R.drawable.def_bg4, R.drawable.def_bg5};
			
			KoreanMemoUtils.applyBackground(this, findViewById(R.id.maincontainer), 
					bgResIds, displayMetrics.widthPixels, displayMetrics.heightPixels);
		}
	}
}
