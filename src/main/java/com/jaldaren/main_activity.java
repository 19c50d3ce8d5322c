/*
 * Sets up the start screen: it asks for storage permission, copies the default folder when
 * FolderStore has no folder file yet, initializes WordBook, and wires each button to start its
 * screen with the extras that screen reads. The word-lists button opens a dialog of
 * word_list_titles, and the chosen index goes to openWordList, which reads the entry at the same
 * index of word_list_keys.
 */
package com.jaldaren;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.ralrodor.FolderStore;
import com.ralrodor.myfolder_activity;
import com.welraNix.DrawSvgMainActivity;
import com.words.koreans.R;

import java.util.HashMap;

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
        // The request is asynchronous and request code 0 is not answered here; the rest of
        // onCreate runs without waiting for the user's choice.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        FolderStore store = new FolderStore();
        // The defaults are copied only when the folder file is missing, so a user's existing
        // folder is not overwritten.
        if (!store.hasFolderFile()) store.copyDefaults(this);
        WordBook.getInstance().init(this, null);

        findViewById(R.id.btnDictionary).setOnClickListener(v -> startActivity(new Intent(this, dictionary_activity.class)));
        // The same folder screen serves two folders; only the user_classify one gets "wordfolder"
        // set to true.
        findViewById(R.id.btnMyFolder).setOnClickListener(v -> startActivity(new Intent(this, myfolder_activity.class)
                .putExtra("folder", "myfolder").putExtra("title", getString(R.string.main_my_folder))));
        findViewById(R.id.btnMyWordBooks).setOnClickListener(v -> startActivity(new Intent(this, myfolder_activity.class)
                .putExtra("folder", "user_classify").putExtra("wordfolder", true)
                .putExtra("title", getString(R.string.main_my_word_books))));
        findViewById(R.id.btnWriting).setOnClickListener(v -> startActivity(new Intent(this, DrawSvgMainActivity.class)));
        // HtmlInfo 0, 1 and 2 pick the vowels, consonants and combinations pages, each with its
        // own title.
        findViewById(R.id.btnAlphabetVowels).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 0).putExtra("ShowTitle", getString(R.string.main_alphabet_vowels))));
        findViewById(R.id.btnAlphabetCons).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 1).putExtra("ShowTitle", getString(R.string.main_alphabet_cons))));
        findViewById(R.id.btnAlphabetComb).setOnClickListener(v -> startActivity(new Intent(this, html_activity.class).putExtra("HtmlInfo", 2).putExtra("ShowTitle", getString(R.string.main_alphabet_comb))));
        findViewById(R.id.btnStudyPlan).setOnClickListener(v -> startActivity(new Intent(this, studyplan_activity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.btnAbout).setOnClickListener(v -> KoreanMemoUtils.showAboutDialog(this));
        findViewById(R.id.btnWordLists).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.main_word_lists)
                .setItems(R.array.word_list_titles, (d, i) -> openWordList(i)).show());
    }

    /** Opens word list i of word_list_titles: explain_activity with the HashObject its key names. */
    private void openWordList(int i) {
        // word_list_titles and word_list_keys are parallel arrays, so index i must exist in both.
        String title = getResources().getStringArray(R.array.word_list_titles)[i];
        // Each key must hold a colon; the -1 limit keeps empty fields, so "abc:" gives {"abc", ""}
        // and key[1] exists, while ":xyz" gives {"", "xyz"}.
        String[] key = getResources().getStringArray(R.array.word_list_keys)[i].split(":", -1);
        HashMap<String, String> item = new HashMap<>();
        item.put("ItemName", key[0].isEmpty() ? title : key[0]); // any other name: the whole dictionary
        // An empty second field sends no ItemInfo; for ":xyz" ItemName is the title and ItemInfo
        // is "xyz".
        if (!key[1].isEmpty()) item.put("ItemInfo", key[1]);
        item.put("ShowTitle", title);
        startActivity(new Intent(this, explain_activity.class).putExtra("HashObject", item));
    }
}
