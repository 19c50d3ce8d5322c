package com.ralrodor;

import com.belnovio.KoreanMemoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the user word-book list, <data>/user_classify.xml, in step with the files of the
 * user_classify directory, and gives the other screens the books it lists. Everything is local;
 * the name is historical.
 *
 * The book lists hold only enabled word books whose file exists. An entry whose file is gone is
 * kept in the list file, because myfolder_activity's "empty book" deletes the file but keeps the
 * entry.
 */
public class CloudSync {
    private List<FolderItem> books = null;

    public CloudSync() {
    }

    private static File getListFile() {
        return new File(KoreanMemoUtils.getDataDirectory(true), "user_classify.xml");
    }

    /**
     * Adds an entry for every file of the user_classify directory the list does not name yet,
     * as myfolder_activity.refreshFromDisk does: ".rc", ".bak" and sub-folders are skipped, and a
     * ".xml" file is a word folder named without the extension. Existing entries are kept as they
     * are. The list file is written only when something was added or it did not exist. The shared
     * FolderStore list is not touched.
     */
    public static void sync() {
        String dir = KoreanMemoUtils.getUserClassifyDirectory(true);
        if (dir == null)
            return;
        File[] files = new File(dir).listFiles();
        if (files == null)
            return;
        File listFile = getListFile();
        FolderStore store = new FolderStore();
        List<FolderItem> items = store.readFile(listFile);
        Set<String> known = new HashSet<>();
        for (FolderItem fi : items) {
            if (fi.src != null)
                known.add(new File(fi.src).getAbsolutePath());
        }
        boolean changed = !listFile.exists();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory() || name.endsWith(".rc") || name.endsWith(".bak")
                    || known.contains(file.getAbsolutePath()))
                continue;
            FolderItem item = new FolderItem(name);
            item.src = file.getAbsolutePath();
            if (name.endsWith(".xml")) {
                item.name = name.substring(0, name.length() - 4);
                item.type = FileType.eWordFolder;
            } else
                item.type = FileType.eWordBook;
            items.add(item);
            changed = true;
        }
        if (changed)
            store.writeXml(listFile, items);
    }

    /**
     * The enable flag has just been changed on an item of the shown folder. It is written at once,
     * because the book lists are read from the saved list.
     */
    public static void onEnableChanged() {
        FolderStore.save();
    }

    /**
     * The books are read once per instance, so names and getFolder indexes stay in step.
     */
    private List<FolderItem> getBooks() {
        if (books == null) {
            books = new ArrayList<>();
            for (FolderItem fi : new FolderStore().readFile(getListFile())) {
                if (fi.type == FileType.eWordBook && fi.enable && fi.src != null
                        && new File(fi.src).exists())
                    books.add(fi);
            }
        }
        return books;
    }

    /**
     * The shown names of the books, in list order; getFolder(i) is the file of name i.
     */
    public List<String> getFolderNames() {
        List<String> names = new ArrayList<>();
        for (FolderItem fi : getBooks())
            names.add(fi.name);
        return names;
    }

    public File getFolder(int index) {
        return new File(getBooks().get(index).src);
    }

    /**
     * The file names of the books, which WordBook.loadFromSd and loadExternal look up in the
     * user_classify directory.
     */
    public ArrayList<String> getFileNames() {
        ArrayList<String> names = new ArrayList<>();
        for (FolderItem fi : getBooks())
            names.add(new File(fi.src).getName());
        return names;
    }

    public ArrayList<String> getImportFileList() {
        return getFileNames();
    }

    public ArrayList<String> getUserClassifies() {
        return getFileNames();
    }

    /**
     * The names offered when saving a list; a chosen one is found again by extensionOf.
     */
    public ArrayList<String> getCurrentList() {
        return getFileNames();
    }

    /**
     * The existing book file of that name in the user_classify directory, to be added to, or null
     * for a new book. Disabled books are found too, so saving never overwrites one.
     */
    public File extensionOf(String name) {
        String dir = KoreanMemoUtils.getUserClassifyDirectory(false);
        if (dir == null)
            return null;
        File file = new File(dir, name);
        return file.exists() ? file : null;
    }

    /**
     * Registers a new book under name. The file may not be written yet, since WordBook saves in
     * the background. A file the list already names is not added twice.
     */
    public void prepareFile(String name, File file) {
        File listFile = getListFile();
        FolderStore store = new FolderStore();
        List<FolderItem> items = store.readFile(listFile);
        for (FolderItem fi : items) {
            if (fi.src != null && new File(fi.src).getAbsolutePath().equals(file.getAbsolutePath()))
                return;
        }
        FolderItem item = new FolderItem(name);
        item.src = file.getAbsolutePath();
        item.type = FileType.eWordBook;
        items.add(item);
        store.writeXml(listFile, items);
        books = null;
    }

    /**
     * True when the shown folder already has an entry for the list file, so the "my classify"
     * entry need not be offered.
     */
    public boolean isAvailable() {
        String path = getListFile().getAbsolutePath();
        List<FolderItem> items = FolderStore.getItems();
        if (items != null) {
            for (FolderItem fi : items) {
                if (path.equals(fi.src))
                    return true;
            }
        }
        return false;
    }

    /**
     * Makes sure the list file exists, and says whether it does.
     */
    public boolean canCreateClassify() {
        sync();
        return getListFile().exists();
    }
}
