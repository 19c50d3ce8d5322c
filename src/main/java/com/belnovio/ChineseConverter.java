/*
 * Converts Chinese text between script forms by greedy lookup in a key-to-replacement table loaded
 * from an asset properties file, zh2Hant or zh2Hans. Loading fills the table and then a set of
 * shared key prefixes. convertText uses that set to keep reading while a longer key may still
 * match, and otherwise falls back to flushBuffer's longest-match pass. Each static call builds a
 * new converter, so the asset is read again every time.
 */
package com.belnovio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ChineseConverter {

	private static final String[] converterFiles = {
		"zh2Hant.properties",
		"zh2Hans.properties",
	};

	private Properties table;
	private Set phrases;

	private ChineseConverter(Context c, String filename) {
		table = new Properties();
		phrases = new HashSet<>();
		try {
			InputStream s = c.getResources().getAssets().open(filename);
			if (s != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s));
        		table.load(r);
				r.close();
       		}
		} catch (Exception e) {}
		// Runs even when loading failed; an empty table then gives an empty prefix set, and
		// conversion only normalizes characters and drops whitespace.
		indexPhrases();
	}

	/**
	 * variant indexes converterFiles, so only 0 and 1 are valid.
	 */
	public static ChineseConverter create(Context c, int variant) {
		return new ChineseConverter(c, converterFiles[variant]);
	}

	public static String convertFor(Context c, String text) {
		int scheme;
		// Index 2 selects zh2Hant and index 1 selects zh2Hans; any other index returns the text as
		// it is.
		switch (KoreanMemoUtils.getLanguageIndex(c)) {
		case 2:
			scheme = 0;
			break;
		case 1:
			scheme = 1;
			break;
		default:
			return text;
		}
		return convertWith(c, text, scheme);
	}

	public static String convertWith(Context c, String text, int scheme) {
		return new ChineseConverter(c, converterFiles[scheme]).convertText(text);
	}

	/**
	 * Counts every prefix of every key, the whole key included, and keeps the prefixes counted
	 * more than once. With keys "ab" and "ac", "a" counts 2 and is kept, while "ab" and "ac" count
	 * 1 each.
	 */
	private void indexPhrases() {
		String key = null;
		String phrase = null;
		Integer count = null;
		Map m = new HashMap<String, Integer>();
		for (Object o : table.keySet()) {
			key = (String)o;
			if (key.length() < 1)
				continue;
			int i = 0;
			while (i < key.length()) {
				phrase = key.substring(0, ++i);
				if (m.containsKey(phrase)) {
					count = (Integer)m.get(phrase);
					m.put(phrase, new Integer(count.intValue() + 1));
				}
				else
					m.put(phrase, new Integer(1));
			}
		}
		for (Object o : m.keySet()) {
			phrase = (String)o;
			count = (Integer)m.get(phrase);
			if (count.intValue() > 1) {
				phrases.add(phrase);
			}
		}
	}

	/**
	 * Replaces the longest key that the buffer starts with, the whole buffer first; copies the first
	 * character unchanged only when no leading part is a key. Then it goes on with the rest.
	 */
	private void flushBuffer(StringBuilder ret, StringBuilder buffer) {
		while (buffer.length() > 0) {
			int n = buffer.length();
			while (n > 1 && !table.containsKey(buffer.substring(0, n)))
				n--;
			if (table.containsKey(buffer.substring(0, n))) {
				ret.append(table.get(buffer.substring(0, n)));
				buffer.delete(0, n);
			}
			else {
				ret.append("" + buffer.charAt(0));
				buffer.delete(0, 1);
			}
		}
	}

	public String convertText(String text) {
		StringBuilder ret = new StringBuilder();
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters in the fullwidth range between the two literals become their halfwidth
			// ASCII forms, and the three listed whitespace characters are dropped.
			if (c >= '！' && c <= '～')
				c -= 65248;
			else if (c == '　' || c == ' ' || c == '\n')
				continue;
			buffer.append(c);
			// A shared prefix may still grow into a longer key, so reading goes on without
			// emitting anything.
			if (phrases.contains(buffer.toString()))
				continue;
			if (table.containsKey(buffer.toString())) {
				ret.append(table.get(buffer.toString()));
				buffer.setLength(0);
				continue;
			}
			// No key starts with the buffer, so everything before the newest character goes
			// through the longest match. That character stays behind to begin the next buffer.
			CharSequence partial = buffer.subSequence(0, buffer.length() - 1);
			buffer.delete(0, buffer.length() - 1);
			flushBuffer(ret, new StringBuilder(partial));
		}
		flushBuffer(ret, buffer);
		return ret.toString();
	}

}
