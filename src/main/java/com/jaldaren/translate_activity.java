package com.jaldaren;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.Translator;
import com.words.koreans.R;

/**
 * Free-text translation screen, started from the dictionary's menu. The typed text goes to both
 * engines of Translator: text with Hangul is put from Korean into the app's language, any other
 * text into Korean. Each result is shown under its engine's name.
 */
public class translate_activity extends Activity
{
    private AdView adView = null;
    private EditText input = null;
    private TextView resultView = null;
    /**
     * The text of the current request; a late result for an earlier text is dropped.
     */
    private String sourceText = null;
    private boolean haveResult = false;

    private static final String[] GOOGLE_CODES = {"zh-CN", "zh-TW", "ja"};
    private static final String[] BAIDU_CODES = {"zh", "cht", "jp"};

    static boolean hasHangul(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F))
                return true;
        }
        return false;
    }

    /**
     * The query fragment Translator.translateGoogle expects, such as "&sl=ko&tl=zh-CN". The
     * language index is KoreanMemoUtils.getLanguageIndex's: 1 zh-CN, 2 zh-TW, 3 ja, others en.
     */
    static String googleLang(int langIndex, boolean fromKorean) {
        if (!fromKorean) return "&sl=auto&tl=ko";
        return "&sl=ko&tl=" + (langIndex >= 1 && langIndex <= 3 ? GOOGLE_CODES[langIndex - 1] : "en");
    }

    /**
     * The leading query Translator.translateBaidu expects, such as "from=kor&to=zh".
     */
    static String baiduLang(int langIndex, boolean fromKorean) {
        if (!fromKorean) return "from=auto&to=kor";
        return "from=kor&to=" + (langIndex >= 1 && langIndex <= 3 ? BAIDU_CODES[langIndex - 1] : "en");
    }

    private void onTranslateClick(View btn) {
        String text = input.getText().toString().trim();
        if (text.length() == 0) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        sourceText = text;
        haveResult = false;
        resultView.setText(R.string.translate_working);
        boolean fromKorean = hasHangul(text);
        int langIndex = KoreanMemoUtils.getLanguageIndex(this);
        // A Translator serves one request at a time, so each engine gets its own.
        new Translator().translateGoogle(googleLang(langIndex, fromKorean), text,
                (src, dest) -> showResult("Google", src, dest));
        new Translator().translateBaidu(baiduLang(langIndex, fromKorean), text,
                (src, dest) -> showResult("Baidu", src, dest));
    }

    /**
     * Translator's callback, on the main thread. Google calls back only with a result; Baidu calls
     * back once in every case, with a null dest when it failed. The failure message stays until a
     * result arrives.
     */
    void showResult(String engine, String src, String dest) {
        if (sourceText == null || !sourceText.equals(src)) return;
        if (dest == null) {
            if (!haveResult) resultView.setText(R.string.translate_failed);
            return;
        }
        if (!haveResult) resultView.setText("");
        else resultView.append("\n\n");
        haveResult = true;
        String head = "<font color=\"#797979\"><small>[" + engine + "]</small></font><br>";
        if (Build.VERSION.SDK_INT >= 24)
            resultView.append(Html.fromHtml(head, Html.FROM_HTML_MODE_LEGACY));
        else
            resultView.append(Html.fromHtml(head));
        resultView.append(dest);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        KoreanMemoUtils.applyLocale(this, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.translate_page);
        boolean isPremium = KoreanMemoUtils.isPremium(this);
        if (!isPremium)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.ivBack2Main).setOnClickListener(v -> finish());
        input = (EditText) findViewById(R.id.translate_input);
        resultView = (TextView) findViewById(R.id.translate_result);
        findViewById(R.id.btnTranslate).setOnClickListener(v -> onTranslateClick(v));
        KoreanMemoUtils.applyTypeface(this, false, new TextView[]{input, resultView});

        /* ADMOB */
        try {
            LinearLayout layLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (isPremium)
                layLayout.setVisibility(View.GONE);
            else
                adView = new AdView(this);
            if (adView != null && layLayout != null) {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                layLayout.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) { adView.destroy(); adView = null; }
        super.onDestroy();
    }
}
