/*
 * Reads the web dictionary list from the user's XML file in the webdict directory. If that file is
 * absent, it reads a bundled raw resource chosen by language index instead. When the user file is
 * read, the bundled list is parsed afterwards to attach base sources to entries that have the same
 * shortcut. loadNames keeps only the enabled entries in two static lists, which act as a cache
 * until reset() is called. writeEntries saves only user sources, so base sources come from the
 * bundled resource on every read.
 */
package com.dorrorio;

import android.content.Context;
import android.content.res.Resources;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebDictionaryLoader {

    /**
     * An '&' that already starts lt, gt, amp, apos or quot is left alone, so escaping twice adds
     * nothing. For example, "a & b" becomes "a &amp; b", and "&amp;" stays as it is. '&' is
     * handled first, so the entities added by the later replacements are not touched again.
     */
    private String escapeXml(String string) {
        // escape '&' if it is not escaped yet
        return string.replaceAll("&(?!(lt|gt|amp|apos|quot);)", "&amp;")
                // escape '<' '>' '\'' '\"'
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }

    /**
     * These are parallel lists: names.get(i) is the name of entries.get(i). Both are null until
     * loadNames runs and again after reset().
     */
    static List<String> names = null;
    private static List<DictionaryEntry> entries = null;
    /**
     * Index into entries of the last enabled entry whose shortcut is 'n'. It stays at its earlier
     * value when no entry has that shortcut, and reset() does not touch it.
     */
    public static int defaultIndex = 0;

    /**
     * Clamps pos to the list. For example, with 5 entries, pos -1 returns entry 0 and pos 7
     * returns entry 4. It returns null before loading or when the list is empty.
     */
    static DictionaryEntry getEntry(int pos) {
        if (entries == null || entries.size() == 0) {
            return null;
        }

        if (pos < 0) {
            return entries.get(0);
        } else if (pos < entries.size()) {
            return entries.get(pos);
        } else {
            return entries.get(entries.size()-1);
        }
    }

    /**
     * Reads only on the first call after a reset; later calls return the cached names list itself.
     * On a read failure the cache is cleared and a fresh empty list is returned, so the next call
     * tries again.
     */
    static List<String> loadNames(Context context) {
        if (names != null) {
            return names;
        }
        names = new ArrayList<>();
        entries = new ArrayList<>();
        File file = new File(KoreanMemoUtils.getWebdictDirectory(false), "web_dictionary.xml");
        List<DictionaryEntry> list = new WebDictionaryLoader().readEntries(context, file);
        if (list == null) {
            reset();
            return new ArrayList<>();
        }
        // Disabled entries are skipped, so getEntry positions match the names shown, not the file
        // order.
        for (DictionaryEntry entry : list) {
            if (entry.enabled) {
                names.add(entry.name);
                entries.add(entry);
                if (entry.shortcut == 'n') {
                    defaultIndex = entries.size() - 1;
                }
            }
        }

        return names;
    }

    static void reset() {
        names = null;
        entries = null;
    }

    /**
     * For each bundled item that has a short attribute, the first entry with the same shortcut
     * gets the item's src as its base source. Items whose shortcut matches no entry add nothing,
     * and an error in one item skips only that item.
     */
    private void applySources(InputStream xmlStream, List<DictionaryEntry> resultList) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlStream);
        doc.getDocumentElement().normalize();

        NodeList nList = doc.getElementsByTagName("item");
        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    Element element = (Element) node;
                    String shortcut = element.getAttribute("short");
                    if (shortcut != null && shortcut.length() > 0) {
                        char shortKey = shortcut.charAt(0);
                        for (DictionaryEntry entry : resultList) {
                            if (entry.shortcut == shortKey) {
                                String val = element.getAttribute("src");
                                if (val != null && val.length() > 0) {
                                    entry.setBaseSource(val);
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) { /* ignore */ }
            }
        }
        xmlStream.close();
    }

    /**
     * Makes one entry per item element. The stream is closed by the finally block even if parsing
     * fails. getAttribute returns an empty string for an absent attribute, so the length checks
     * keep the constructor defaults.
     */
    private void parseEntries(InputStream xmlStream, List<DictionaryEntry> resultList, boolean base) throws IOException, ParserConfigurationException, SAXException {
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(xmlStream);
        } finally {
            xmlStream.close();
        }
        doc.getDocumentElement().normalize();

        NodeList nList = doc.getElementsByTagName("item");
        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    Element element = (Element) node;
                    DictionaryEntry entry = new DictionaryEntry(element.getAttribute("name"));
                    String val = element.getAttribute("short");
                    if (val != null && val.length() > 0) {
                        entry.shortcut = val.charAt(0);
                    }
                    val = element.getAttribute("enable");
                    if (val != null && val.length() > 0) {
                        // Only the first letter counts: "true" enables the entry, while "false" or
                        // "yes" disable it.
                        entry.enabled = (val.charAt(0) == 't');
                    }
                    val = element.getAttribute("shift");
                    if (val != null && val.length() > 0) {
                        try {
                            // For example, "3" gives shift 3, while "abc" throws, is caught, and
                            // leaves shift at 0.
                            entry.shift = Integer.valueOf(val);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    val = element.getAttribute("explain");
                    if (val != null && val.length() > 0) {
                        entry.explain = val;
                    }
                    val = element.getAttribute("src");
                    if (val != null && val.length() > 0) {
                        // The base flag decides whether src is treated as the bundled default or
                        // as the user's override.
                        if (base) {
                            entry.setBaseSource(val);
                        } else {
                            entry.setUserSource(val);
                        }
                    }

                    resultList.add(entry);
                } catch (Exception e) { /* ignore */ }
            }
        }
        xmlStream.close();
    }

    /**
     * Language index 1, 2 and 3 pick their own raw resources; 0 and any other value fall back to
     * web_dictionary_en.
     */
    private InputStream openDefaultStream(Context context) {
        int resId;
        switch (KoreanMemoUtils.getLanguageIndex(context)) {
            case 1:
                resId = R.raw.web_dictionary_cn;
                break;
            case 2:
                resId = R.raw.web_dictionary_tw;
                break;
            case 3:
                resId = R.raw.web_dictionary_ja;
                break;
            case 0:
            default:
                resId = R.raw.web_dictionary_en;
        }
        Resources resources = context.getResources();
        return resources.openRawResource(resId);
    }

    /**
     * If the user file exists, it is parsed with base false and then the bundled sources are laid
     * over it. A null or missing file reads the bundled list with base true. Any exception returns
     * null, which loadNames treats as failure.
     */
    List<DictionaryEntry> readEntries(Context context, File xmlFile) {
        try {
            List<DictionaryEntry> resultList = new ArrayList<>();
            InputStream xmlStream;
            boolean base = false;
            if (xmlFile != null && xmlFile.exists()) {
                xmlStream = new FileInputStream(xmlFile);
            } else {
                xmlStream = openDefaultStream(context);
                base = true;
            }
            if (xmlStream == null) {
                return resultList;
            }

            parseEntries(xmlStream, resultList, base);
            if (!base) {
                xmlStream = openDefaultStream(context);
                applySources(xmlStream, resultList);
            }
            return resultList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the file with one item per entry and writes each attribute only when it differs
     * from the constructor default. An IOException is printed and not passed on.
     */
    void writeEntries(File xmlFile, List<DictionaryEntry> list) {
        FileOutputStream outputStream = null;
        try {
            xmlFile.createNewFile();
            outputStream = new FileOutputStream(xmlFile);
            String text = "<?xml version=\"1.0\"?>\n<list>\n";
            outputStream.write(text.getBytes());
            for (DictionaryEntry entry : list) {
                text = "  <item name=\"" + escapeXml(entry.name) + "\"";
                // Leaving out 'Z' matches the constructor default, so reading the file back
                // restores 'Z'.
                if (entry.shortcut != 'Z') {
                    text += " short=\"" + entry.shortcut + "\"";
                }
                if (!entry.enabled) {
                    text += " enable=\"false\"";
                }
                // A shift of zero or less is not written and so reads back as 0.
                if (entry.shift > 0) {
                    text += " shift=\"" + entry.shift + "\"";
                }
                if (entry.explain != null && entry.explain.length() > 0) {
                    text += " explain=\"" + escapeXml(entry.explain) + "\"";
                }
                // Only the user source is saved, because base sources are rebuilt from the bundled
                // resource by applySources on each read.
                if (entry.getUserSource() != null && entry.getUserSource().length() > 0) {
                    text += "\n\t src=\"" + escapeXml(entry.getUserSource()) + "\"";
                }
                text += "/>\n";
                outputStream.write(text.getBytes());
            }
            // The trailing XML comment lists each special character next to its entity; a comment
            // after the root element is still well-formed XML.
            text = "</list>\n<!-- < &lt; > &gt; & &amp; ' &apos; \" &quot;-->\n";
            outputStream.write(text.getBytes());

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
