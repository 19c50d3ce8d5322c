/*
 * Checks WebDictionaryLoader on the bundled website lists and on a user list that is written to
 * storage and read back. When readEntries gets no file, the UseLanguage preference picks which
 * bundled list it returns; when it gets a file, it reads that saved list. The round trip also
 * covers the static name list that loadNames builds after reset.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.belnovio.KoreanMemoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebDictionaryLoaderTest {

    /** Every bundled list: a URL template with %s and "://" per item, unique shortcuts, one 'n'. */
    @Test
    public void bundledListsHoldTemplatesWithUniqueShortcuts() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Languages 1 to 4 are committed one after another before each read, so every value gets
        // its own bundled list checked.
        for (int lang = 1; lang <= 4; lang++) {
            KoreanMemoUtils.getEditor(ctx).putInt("UseLanguage", lang).commit();
            List<DictionaryEntry> list = new WebDictionaryLoader().readEntries(ctx, null);
            assertTrue(list.size() >= 4);
            Set<Character> shorts = new HashSet<>();
            for (DictionaryEntry e : list) {
                String src = e.getEffectiveSource();
                assertTrue(src, src.contains("%s") && src.contains("://"));
                // String.format with a single argument throws if the template needs more, so this
                // also checks each template's specifiers and that the result is a secure URL.
                assertTrue(String.format(src, "word").startsWith("https://"));
                // 'Z' is refused as a shortcut, and Set.add returning false flags a duplicate.
                assertTrue(e.name, e.shortcut != 'Z' && shorts.add(e.shortcut));
            }
            assertTrue(shorts.contains('n'));
        }
    }

    /** A saved user list keeps the user's changes and gets the bundled URLs back by shortcut. */
    @Test
    public void userFileRoundTrip() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user list is cleared before the test and again in finally, so a saved file does not
        // reach other tests.
        to_web_activityTest.clearUserList();
        try {
        Context ctx = RuntimeEnvironment.getApplication();
        KoreanMemoUtils.getEditor(ctx).putInt("UseLanguage", 4).commit();
        WebDictionaryLoader loader = new WebDictionaryLoader();
        List<DictionaryEntry> list = loader.readEntries(ctx, null);
        DictionaryEntry first = list.get(0);
        String firstBase = first.getEffectiveSource();
        DictionaryEntry second = list.get(1);
        // Second gets its own URL and a shift of 120, and first is disabled but keeps its bundled
        // URL. A new entry with &, <, > and quotes in its name is added, so the written file must
        // carry characters that are special in XML.
        second.setUserSource("https://example.org/?q=%s&a=1");
        second.shift = 120;
        first.enabled = false;
        DictionaryEntry added = new DictionaryEntry("A & <B> \"C\"");
        added.explain = "it's new";
        added.setUserSource("https://example.net/w/%s");
        list.add(added);

        File file = new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml");
        loader.writeEntries(file, list);
        List<DictionaryEntry> back = loader.readEntries(ctx, file);

        assertEquals(list.size(), back.size());
        assertFalse(back.get(0).enabled);
        // A disabled entry without its own URL comes back with a null user source, and its
        // effective source again equals the bundled one.
        assertNull(back.get(0).getUserSource());
        assertEquals(firstBase, back.get(0).getEffectiveSource());
        assertEquals("https://example.org/?q=%s&a=1", back.get(1).getEffectiveSource());
        assertEquals(120, back.get(1).shift);
        DictionaryEntry last = back.get(back.size() - 1);
        assertEquals("A & <B> \"C\"", last.name);
        assertEquals("it's new", last.explain);
        assertEquals("https://example.net/w/%s", last.getEffectiveSource());

        // The cached spinner list holds enabled entries only; the first one was disabled.
        WebDictionaryLoader.reset();
        // After reset, the names follow the saved list without the disabled first entry, so they
        // start at second and end with the added entry.
        List<String> names = WebDictionaryLoader.loadNames(ctx);
        int enabled = 0;
        for (DictionaryEntry e : list)
            enabled += e.enabled ? 1 : 0;
        assertEquals(enabled, names.size());
        assertEquals(second.name, names.get(0));
        assertEquals(last.name, names.get(names.size() - 1));
        } finally {
            to_web_activityTest.clearUserList();
        }
    }
}
