/*
 * Shows the settings screen from word_nbpreference, with the preference file name set to
 * word_nbPreferences before inflating so the screen reads and writes that file rather than the
 * default one.
 */
package com.jaldaren;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.words.koreans.R;

public class word_nbPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PreferenceManager manager = getPreferenceManager(); 
    	manager.setSharedPreferencesName("word_nbPreferences"); 
        addPreferencesFromResource(R.xml.word_nbpreference);
    }
}
