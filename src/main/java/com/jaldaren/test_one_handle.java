/*
 * Runs tests one after another from VocabSession's study list. The test screen, test_activity or
 * spell_activity depending on TestMethod, picks its own item. Each OK result starts the next test
 * after an optional delay until the list is empty, and a non-OK result ends the series. The delay
 * timer is held in a field so onDestroy can cancel it before scores are saved.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

public class test_one_handle extends Activity {
	private final int testRequestCode = 971;
	private int testMethod = 1;
	private CountDownTimer delayTimer;

	private void launchNextTest() {
		if (VocabSession.getInstance().isStudyEmpty()) {
			finish();
			return;
		}
		// test_trans_delay sets the pause between tests: 0 launches at once with the slide
		// animation, 1 waits 60 ms, and any larger n waits n*250 ms, e.g. 4 gives 1000 ms.
		int timeLimit = VocabSession.getInstance().extraCount;
		if (timeLimit == 0) {
			Intent testIntent = new Intent(this, testMethod == 1 ? test_activity.class : spell_activity.class);
			testIntent.putExtra("TestKind", getIntent().getStringExtra("TestKind"));
			testIntent.putExtra("Book", getIntent().getStringExtra("Book"));
			startActivityForResult(testIntent, testRequestCode);
			overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
		} else {
			final long testTime = timeLimit == 1 ? 60 : timeLimit * 250;
			// The interval equals the total, so onTick does no work and only onFinish matters;
			// this launch has no transition override.
			delayTimer = new CountDownTimer(testTime, testTime) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					Intent testIntent = new Intent(test_one_handle.this,
							testMethod == 1 ?
									test_activity.class : spell_activity.class);
					testIntent.putExtra("TestKind", getIntent().getStringExtra("TestKind"));
					testIntent.putExtra("Book", getIntent().getStringExtra("Book"));
					startActivityForResult(testIntent, testRequestCode);
				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case testRequestCode:
			if (resultCode == RESULT_OK) {
				launchNextTest();
			} else {
				finish();
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hdltest_letter);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WordBook.getInstance().init(this, null);
		testMethod = getIntent().getIntExtra("TestMethod", 1);
		if (VocabSession.getInstance().isNeedsRebuild()) {
			SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);
			int minCount = 3;
			if (prefs != null) {
				minCount = prefs.getInt("m_nLearningAtleast", 3);
				// Time limit is (setting + 1) * 1000, e.g. the default 200 gives 201000.
				VocabSession.getInstance().setLastTime((prefs.getInt("test_timelimit", 200) + 1) * 1000);
				// Set only when preferences load; otherwise extraCount keeps its current value.
				VocabSession.getInstance().extraCount = prefs.getInt("test_trans_delay", 0);
			}
			VocabSession.getInstance().rebuildStudyList(minCount);
			if (VocabSession.getInstance().isStudyEmpty()) {
				finish();
				return;
			}
			launchNextTest();
		} else if (savedInstanceState == null)
			// Opened without a fresh study list: nothing to run. A restored screen waits for its
			// test's result instead.
			finish();
	}

	@Override
	public void onDestroy() {
		if (delayTimer != null) {
			delayTimer.cancel();
			delayTimer = null;
		}
		WordBook.getInstance().saveScores();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
