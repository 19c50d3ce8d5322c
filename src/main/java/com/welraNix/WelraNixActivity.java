/*
 * Lets the user trace one character, read from the int extra "Key", on a GlyphView and hear it
 * spoken. onCreate places the view beside a control strip: a sample of the character in the pen
 * colour that opens a colour picker, a clear icon and a speak icon. They sit side by side in
 * landscape and are stacked in portrait. onTouch grows glyphView.currentPath from touch events and
 * closes each stroke on finger lift. Speech goes through SpeechTask when web speech is chosen and
 * the network was up at creation. Otherwise it goes through TextToSpeech, whose onInit callback
 * sets the shared VocabSession enabled flag that speakChar checks.
 */
package com.welraNix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.util.Locale;

public class WelraNixActivity extends Activity implements TextToSpeech.OnInitListener, View.OnTouchListener {
	private GlyphView glyphView;
	private TextToSpeech tts = null;
	
	private AdView adView = null;
	
    /**
     * Last point added to the current path; ACTION_MOVE measures movement against it.
     */
    private float lastX;
    private float lastY;
    /**
     * Both speech flags are read once in onCreate and not refreshed while the activity lives.
     */
    private boolean useWebSpeak = true;
    private boolean networkSpeakOk = false;
	
	private void speakChar(int nCh, View v) {
		if (networkSpeakOk && useWebSpeak) {
			SpeechTask task = new SpeechTask(this, 4, Character.toString((char)nCh), true, null);
			task.execute();
		} else {
			VocabSession session = VocabSession.getInstance();
			// enabled is set in onInit; before that callback, or after a failed language setup, a
			// tap shows the error toast.
			if (!session.enabled || tts == null) {
				Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			} else {
				// QUEUE_FLUSH drops any utterance still playing, so repeated taps do not queue up.
				tts.speak(Character.toString((char)nCh), TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}
	
	private void clearDrawing(View v) {
		glyphView.clear();
	}
	
	/**
	 * onCreate reads the saved colour back as the pen colour. A stroke in progress is recoloured
	 * too, because it draws with this same paint, while finished strokes keep their copies.
	 */
	private void setPenColor(View v, int color) {
		((TextView)v).setTextColor(color);
		glyphView.strokePaint.setColor(color);
		SharedPreferences.Editor edit = KoreanMemoUtils.getEditor(this);
		edit.putInt("SvgDrawColor", color);
		edit.apply();
	}
	
	private void showColorPicker(final View v) {
		KoreanMemoUtils.showColorPicker(this, glyphView.strokePaint.getColor(), (color) -> {
			setPenColor(v, color);
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.svg_activity);
		
		if(!KoreanMemoUtils.isPremium(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		Intent i = getIntent();
		// Defaults to 0 when the extra is missing.
		int nCh = i.getIntExtra("Key", 0);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.MyLinearLayout);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			layout.setOrientation(LinearLayout.HORIZONTAL);
		}

		glyphView = new GlyphView(layout.getContext(), null);
		glyphView.setChar((char)nCh);
		glyphView.setOnTouchListener(this);
		
		LinearLayout.LayoutParams params;
		// A zero size along the layout's axis with weight 1 lets the glyph view take all the space
		// the control strip leaves.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		}
		params.weight = 1.0f;
		layout.addView(glyphView, params);
		
		float textSize;
		LinearLayout layout2;
		LinearLayout.LayoutParams params2;
		layout2 = new LinearLayout(layout.getContext());

		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			layout2.setOrientation(LinearLayout.VERTICAL);
			layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.MATCH_PARENT));
			layout2.setGravity(Gravity.CENTER_HORIZONTAL);
			params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 20 px gaps run along the strip's axis: vertical in landscape, horizontal in
			// portrait.
			params2.setMargins(0, 20, 0 , 20);
		} else {
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
			layout2.setGravity(Gravity.CENTER_VERTICAL);
			params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(20, 0, 20 , 0);
		}
		
		SharedPreferences pref = KoreanMemoUtils.getPreferences(this);
		glyphView.strokePaint.setColor(pref.getInt("SvgDrawColor", Color.RED));
		
		TextView tv = new TextView(layout2.getContext());
		tv.setText(Character.toString((char)nCh));
		tv.setTextColor(glyphView.strokePaint.getColor());
		tv.setBackgroundResource(R.drawable.svg_bg);
		
		// One fifteenth of the shorter screen side, e.g. 72 for 1080 px, passed to setTextSize in
		// its default scaled-pixel unit.
		textSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 15.0f;
		tv.setTextSize(textSize);
		
		KoreanMemoUtils.applyTypeface(this, false, new TextView[]{tv});
		
		tv.setOnClickListener((v) -> {showColorPicker(v);});
		layout2.addView(tv, params2);

		ImageView icon = new ImageView(layout2.getContext());
		icon.setImageResource(R.drawable.svg_clear);
		icon.setOnClickListener((v) -> {clearDrawing(v);});
		layout2.addView(icon, params2);

		// The engine reports readiness later through onInit; until then speakChar's TTS branch
		// depends on whatever enabled already holds.
		tts = new TextToSpeech(getApplicationContext(), this);
		useWebSpeak = pref.getBoolean("UseWebSpeak", true);
		networkSpeakOk = KoreanMemoUtils.isNetworkConnected(this);
		
		icon = new ImageView(layout2.getContext());
		icon.setImageResource(R.drawable.svg_speak);
		icon.setOnClickListener((v) -> {speakChar(nCh, v);});
		layout2.addView(icon, params2);

		layout.addView(layout2);
		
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
		// tts is nulled after shutdown, and onInit checks for null. A callback arriving after this
		// point therefore takes the else branch and disables speech.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onInit(int status) {
		try {
		if (status == TextToSpeech.SUCCESS && tts != null) {
			int result = tts.setLanguage(Locale.KOREAN);
			// Missing data or an unsupported language disables speech. The flag lives in the
			// VocabSession singleton, so it outlasts this activity.
			VocabSession.getInstance().enabled = !(result == TextToSpeech.LANG_MISSING_DATA 
	                || result == TextToSpeech.LANG_NOT_SUPPORTED);
		} else {
			VocabSession.getInstance().enabled = false;
		}
		} catch(Exception e) {}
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
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // moveTo starts a new contour in the same Path, so earlier unfinished contours stay
            // until finishStroke or clear.
            glyphView.currentPath.moveTo(x, y);
            lastX = x;
            lastY = y;
            glyphView.invalidate();

            break;

        case MotionEvent.ACTION_MOVE:
            final float dx = Math.abs(x - lastX);
            final float dy = Math.abs(y - lastY);
            
            // only bother using high-fidelity path if finger moved >= 4px
            if (dx >= 4 || dy >= 4) {
                // Uses the last point as the control point and the midpoint as the end point,
                // which smooths the curve. For example, from (100,100) to (106,102), dx is 6,
                // giving quadTo(100,100,103,101). Moves under 4 px on both axes add nothing but
                // still redraw.
                glyphView.currentPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);

                lastX = x;
                lastY = y;
            }

            glyphView.invalidate();
            break;

        // finishStroke moves the path into the stroke list without invalidating; the stroke is
        // already on screen and ends at the last midpoint.
        case MotionEvent.ACTION_UP:         
            // Lift up the finger after draw a complete svg path
            glyphView.finishStroke(); 
            break;

        // Other actions, such as cancel, are not consumed and leave currentPath untouched.
        default:
            return false;
        }
        return true;
	}
}
