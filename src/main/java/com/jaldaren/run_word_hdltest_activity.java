/*
 * Runs a series of single-word tests over VocabSession's study list: each item goes to a test
 * screen, and an OK result launches the next one. Any other result ends the series. When the study
 * index reaches the batch size, the session is cleared and the elapsed time and counts are stored
 * as history in WordBook. Scores are saved whenever this screen is destroyed.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.HashMap;
import java.util.Map;

public class run_word_hdltest_activity extends Activity {
	private final int testRequestCode = 961;
	private boolean useCsm = true;
	private boolean useMsh = true;
	private boolean useCsh = true;
	/**
	 * 1 selects run_word_test_activity; any other value selects exchange_word_test_activity.
	 */
	private int testMethod = 1;

	private enum TestType {
		eCSM,
		eMSH,
		eCSH
	}

	private void launchNextTest() {
		int itemCount = VocabSession.getInstance().getBatchSize();
		int studyWordCount = VocabSession.getInstance().getStudyIndex();
		// Done: the elapsed milliseconds since the session start and the answer-plus-wrong count
		// are recorded, then the screen closes.
		if (studyWordCount >= itemCount) {
			VocabSession.getInstance().clearStudy();
			long testTime =	System.currentTimeMillis() - VocabSession.getInstance().getStartTime();
			int writeCount = VocabSession.getInstance().answerCount + VocabSession.getInstance().wrongCount;
			WordBook.getInstance().addHistory(VocabSession.getInstance().getStartTime(), (int)testTime, itemCount, writeCount, VocabSession.getInstance().skipCount);
			finish();
			return;
		}
		HashMap<String, String> item = VocabSession.getInstance().nextStudyItem();
		// With no item, returns without launching a test or finishing.
		if (item == null)
			return;
		TestType testType = TestType.eCSH;
		// testCount is 1 to 3: (0..99) % 3 + 1, with 1 slightly more likely since 34 of the 100
		// values give 0. The loop walks the enabled types in order CSM, MSH, CSH, counting down
		// once per enabled type, and keeps the type where the count reaches 0. With all three
		// enabled, 2 gives eMSH; with only CSM, 3 passes all land on eCSM. With none enabled the
		// loop never runs and eCSH stays.
		int testCount = (int)(Math.random()*100)%TestType.values().length+1;
		while (testCount != 0 && (useCsm || useMsh || useCsh)) {
			if (useCsm) {
				testType = TestType.eCSM;
				--testCount;
			}
			if (testCount != 0) {
				if (useMsh) {
					testType = TestType.eMSH;
					--testCount;
				}
			} else
				break;
			if (testCount != 0) {
				if (useCsh) {
					testType = TestType.eCSH;
					--testCount;
				}
			} else
				break;
		}
		String szItemName = null;
		String szItemInfo = null;
		switch( testType ) {
		case eMSH:
			szItemName = item.get("Kr");
			// MSH shows the Kr text with tags stripped; if that is empty or unchanged, the display
			// text is used instead.
			szItemInfo = KoreanMemoUtils.stripTags(item.get("Kr"));
			if (szItemInfo == null || szItemInfo.length() == 0 || szItemName.equals(szItemInfo))
				szItemInfo = KoreanMemoUtils.truncateText(VocabSession.getInstance().getDisplayText(item), 18);
			break;
		case eCSM:
		case eCSH:
			szItemName = item.get("Kr");
			szItemInfo = KoreanMemoUtils.truncateText(VocabSession.getInstance().getDisplayText(item), 18);
			break;
		}
		Intent testIntent;
		if( testMethod == 1 )
			testIntent = new Intent(this, run_word_test_activity.class);
		else
			testIntent = new Intent(this, exchange_word_test_activity.class);
		testIntent.putExtra("TestKind", getIntent().getStringExtra("TestKind"));
		testIntent.putExtra("Book", getIntent().getStringExtra("Book"));
		testIntent.putExtra("ItemName", szItemName);
		testIntent.putExtra("ItemInfo", szItemInfo);
		testIntent.putExtra("ItemTotalCount", itemCount);
		testIntent.putExtra("HashObject", item);
		startActivityForResult(testIntent, testRequestCode);
		overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		testMethod = getIntent().getIntExtra("TestMethod", 1);
		WordBook.getInstance().init(this, null);
		SharedPreferences prefs = KoreanMemoUtils.getPreferences((Context) this);
		if (prefs != null) {
			useCsm = prefs.getBoolean("m_bTestKindCSM", true);
			useCsh = prefs.getBoolean("m_bTestKindCSH", true);
			// MSH follows the CSH setting; no separate preference is read for it.
			useMsh = useCsh;
		}
		// Tests start only when a rebuild is needed. Otherwise a fresh screen closes, and a restored
		// one waits for its test's result.
		if (VocabSession.getInstance().isNeedsRebuild()) {
			int minCount = 2;
			if (prefs != null)
				minCount = prefs.getInt("m_nLearningAtleast", 2);
			VocabSession.getInstance().rebuildStudyList(minCount);
			if (VocabSession.getInstance().isStudyEmpty()) {
				finish();
				return;
			}
			launchNextTest();
		} else if (savedInstanceState == null)
			finish();
	}

	@Override
	public void onDestroy() {
		WordBook.getInstance().saveScores();
		super.onDestroy();
	}
}
