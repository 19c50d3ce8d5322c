package com.jaldaren;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.ralrodor.FolderStore;
import com.welraNix.DrawSvgMainActivity;
import com.words.koreans.R;

/**
 * The app's main screen: installs the default folder on first run, loads the dictionary and
 * offers one entry per part of the app.
 */
public class main_activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.main_activity);
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        FolderStore store = new FolderStore();
        if (!store.exists2()) store.copyDefaults(this);
        WordBook.getInstance().init(this, null);

        findViewById(R.id.btnDictionary).setOnClickListener(v -> startActivity(new Intent(this, dictionary_activity.class)));
        findViewById(R.id.btnWriting).setOnClickListener(v -> startActivity(new Intent(this, DrawSvgMainActivity.class)));
        findViewById(R.id.btnAlphabetVowels).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 0).putExtra("ShowTitle", getString(R.string.main_alphabet_vowels))));
        findViewById(R.id.btnAlphabetCons).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 1).putExtra("ShowTitle", getString(R.string.main_alphabet_cons))));
        findViewById(R.id.btnAlphabetComb).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 2).putExtra("ShowTitle", getString(R.string.main_alphabet_comb))));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.btnAbout).setOnClickListener(v -> KoreanMemoUtils.showAboutDialog(this));
    }
}
