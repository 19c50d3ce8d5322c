/*
 * Keeps one process-wide list of folder items and the file it came from, reading and writing them
 * as an XML document whose list root holds one item element per entry. load() reads a file once
 * per path and remembers it. Callers change the list through getItems(), addItem(), addItems() or
 * setItems(), and save() writes it back to the remembered file. copyDefaults() seeds myfolder.xml
 * in the data directory from a bundled resource, and hasFolderFile() reports whether that file
 * exists. The list, file and flag are static, so every instance and caller shares them.
 */
package com.ralrodor;

import android.content.Context;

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

public class FolderStore {
    private static List<FolderItem> items = null;
    private static boolean loaded = false;
    private static File loadedFile = null;

    private String escapeXml(String text) {
        // "&" is escaped first so the "&lt;" and similar text produced below is not escaped twice.
        // The lookahead also leaves existing named references alone: "a&b" becomes "a&amp;b",
        // while "&lt;" is written unchanged and reads back as "<".
        return text
                .replaceAll("&(?!(lt|gt|amp|apos|quot);)", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }

    /**
     * addItem and addItems do nothing before a load or after reset(), since there is no list to
     * add to.
     */
    static void addItem(FolderItem fi) {
        if (items != null)
            items.add(fi);
    }

    /**
     * Loading the same absolute path again keeps the current list, including anything changed
     * since; reset() is what forces a fresh read.
     */
    static void load(File file) {
        if (loadedFile != null) {
            if (file.getAbsolutePath().equals(loadedFile.getAbsolutePath()))
                return; // already loaded
        }
        FolderStore ts = new FolderStore();
        items = ts.readFile(file);
        // A file that fails to read is not kept as loadedFile, so save() cannot overwrite it.
        loadedFile = items != null ? file : null;
        if (items == null)
            items = new ArrayList<>();
    }

    private void parseXml(InputStream is, List<FolderItem> list) throws IOException, ParserConfigurationException, SAXException {
        String str;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // keep external entities out of the parsed document where the parser supports it
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            // feature not supported by this parser
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        doc.getDocumentElement().normalize();

        // Collects item elements at any depth in document order; other elements are ignored.
        NodeList items = doc.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    Element eElement = (Element) node;
                    FolderItem folderItem = new FolderItem(eElement.getAttribute("name"));
                    // DOM getAttribute returns an empty string for a missing attribute, so the
                    // length checks leave such fields at the item's defaults.
                    String typeString = eElement.getAttribute("type");
                    if (typeString != null && typeString.length() > 0) {
                        folderItem.setType(typeString);
                    }
                    str = eElement.getAttribute("read");
                    if (str != null && str.length() > 0) {
                        // Any value starting with 't' means true: "true" or "t" set the flag,
                        // while "false", "yes" or "1" clear it.
                        folderItem.read = str.charAt(0) == 't';
                    }
                    str = eElement.getAttribute("enable");
                    if (str != null && str.length() > 0) {
                        folderItem.enable = str.charAt(0) == 't';
                    }
                    str = eElement.getAttribute("open");
                    if (str != null && str.length() > 0) {
                        folderItem.open = str.charAt(0) == 't';
                    }
                    str = eElement.getAttribute("updated");
                    if (str != null && str.length() > 0) {
                        folderItem.setUpdated(str);
                    }
                    str = eElement.getAttribute("count");
                    if (str != null && str.length() > 0) {
                        folderItem.setCount(str);
                    }
                    str = eElement.getAttribute("explain");
                    if (str != null && str.length() > 0) {
                        folderItem.explain = str;
                    }
                    str = eElement.getAttribute("src");
                    if (str != null && str.length() > 0) {
                        folderItem.src = str;
                    }
                    // An item that throws while being read is dropped, and the remaining items are
                    // still read.
                    list.add(folderItem);
                } catch (Exception ex) {
                    // parsing error
                }
            }
        }
        is.close();
    }

    /**
     * Replaces the list without touching loadedFile, so the next save() writes this list to the
     * file that was loaded.
     */
    static void setItems(List<FolderItem> list) {
        items = list;
    }

    static void save() {
        if (loadedFile == null || items == null)
            return;
        FolderStore ts = new FolderStore();
        ts.writeXml(loadedFile, items);
    }

    static void addItems(List<FolderItem> list) {
        if (items == null)
            return;
        items.addAll(list);
    }

    static void reset() {
        items = null;
        loadedFile = null;
    }

    /**
     * Returns the live list, so changes made through it are what save() writes.
     */
    static List<FolderItem> getItems() {
        return items;
    }

    public void copyDefaults(Context context) {
        String dataDir = KoreanMemoUtils.getDataDirectory(true);
        if (dataDir == null)
            return;
        File f = new File(dataDir, "myfolder.xml");
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.myfolder);
            List<FolderItem> list = new ArrayList<>();
            parseXml(inputStream, list);
            // A relative src in the defaults is a path inside the data directory, whose folders
            // are made so that an item's file can be created when it is first opened.
            for (FolderItem fi : list) {
                // Values containing "://" and absolute paths are kept; a relative "notes/a.txt"
                // becomes dataDir/notes/a.txt, and dataDir/notes is created.
                if (fi.src != null && !fi.src.contains("://") && !new File(fi.src).isAbsolute()) {
                    fi.src = new File(dataDir, fi.src).getAbsolutePath();
                    new File(fi.src).getParentFile().mkdirs();
                }
            }
            // Overwrites any existing myfolder.xml with the defaults.
            writeXml(f, list);
        } catch (Exception ex) {
            // resource is not found
        }
    }

    void writeXml(File takeFile, List<FolderItem> list) {
        try {
            takeFile.createNewFile();
            FileOutputStream os = new FileOutputStream(takeFile);
            os.write("<?xml version=\"1.0\"?>\n<list>\n".getBytes());
            for (FolderItem fi : list) {
                // The type attribute holds the type name, which parseXml hands back to setType.
                // Optional attributes are written only when set: a positive date or count, read or
                // open true, or enable false; src goes on its own indented line.
                String content = "  <item name=\"" + escapeXml(fi.name) + "\" type=\"" + fi.type.getTypeName() + "\"";
                if (fi.updated > 0) {
                    content += " updated=\"" + fi.getUpdatedText() + "\"";
                }
                if (fi.getCount() > 0) {
                    content += " count=\"" + fi.getCount() + "\"";
                }
                if (fi.read) {
                    content += " read=\"true\"";
                }
                if (!fi.enable) {
                    content += " enable=\"false\"";
                }
                if (fi.open) {
                    content += " open=\"true\"";
                }
                if (fi.explain != null && fi.explain.length() > 0) {
                    content += " explain=\"" + escapeXml(fi.explain) + "\"";
                }
                if (fi.src != null && fi.src.length() > 0) {
                    content += "\n\t src=\"" + escapeXml(fi.src) + "\"";
                }
                content += "/>\n";
                os.write(content.getBytes());
            }
            String content = "</list>\n";
            // A comment after the closing root element is still well-formed XML; it lists each
            // escaped character beside its reference.
            content += "<!-- < &lt; > &gt; & &amp; ' &apos; \" &quot;-->\n";
            os.write(content.getBytes());
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A found file is cached in the static loaded flag and never checked again; a missing one is
     * looked up on every call.
     */
    public boolean hasFolderFile() {
        if (loaded)
            return true;
        try {
            File f = new File(KoreanMemoUtils.getDataDirectory(false), "myfolder.xml");
            loaded = f.exists();
        } catch (Exception ex) {
            // directory is not found
        }
        return loaded;
    }

    /**
     * A null or missing file gives an empty list. A file that cannot be read or parsed gives null;
     * the whole document is parsed before any item is read.
     */
    List<FolderItem> readFile(File takeFile) {
        List<FolderItem> list = new ArrayList<>();
        InputStream is = null;
        try {
            if (takeFile != null && takeFile.exists()) {
                is = new FileInputStream(takeFile);
            }
            if (is == null)
                return list;
            parseXml(is, list);
        } catch (Exception ex) {
            // reading error
            return null;
        }
        return list;
    }
}
