package com.ralrodor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One entry of a folder list. FolderStore saves src and explain under the same attribute names.
 */
class FolderItem {
    String name;
    FileType type;
    String src;
    String explain;
    boolean checked;
    boolean read;
    boolean enable;
    boolean open;
    long updated;
    private int count;

    FolderItem(String name) {
        this.name = name;
        type = FileType.eAuto;
        enable = true;
    }

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    /**
     * A value that is not a number throws NumberFormatException.
     */
    void setCount(String count) {
        this.count = Integer.parseInt(count);
    }

    /**
     * An unknown type name leaves the type as it was.
     */
    void setType(String typeName) {
        for (FileType fileType : FileType.values()) {
            if (fileType.getTypeName().equals(typeName)) {
                type = fileType;
                return;
            }
        }
    }

    /**
     * Reads the text written by getUpdatedText. Text that does not parse leaves updated as it was.
     */
    void setUpdated(String text) {
        try {
            updated = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text).getTime();
        } catch (ParseException ex) {
            // keeps the old value
        }
    }

    /**
     * The saved and edited form, e.g. "2024-03-05". An item never dated (updated 0) gives "".
     */
    String getUpdatedText() {
        if (updated == 0)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(updated);
    }

    /**
     * The short label of the row's date chip, e.g. "03-05". An item never dated gives "".
     */
    String getDateText() {
        if (updated == 0)
            return "";
        return new SimpleDateFormat("MM-dd", Locale.US).format(updated);
    }

    FolderItem copy() {
        FolderItem item = new FolderItem(name);
        item.type = type;
        item.src = src;
        item.explain = explain;
        item.checked = checked;
        item.read = read;
        item.enable = enable;
        item.open = open;
        item.updated = updated;
        item.count = count;
        return item;
    }
}
