package com.ralrodor;

/**
 * One level of the folder stack: the shown title, the folder's XML file and whether it is a word
 * folder.
 */
class FolderEntry {
    String title;
    String path;
    boolean wordFolder;

    FolderEntry(String title, String path, boolean wordFolder) {
        this.title = title;
        this.path = path;
        this.wordFolder = wordFolder;
    }

    /**
     * Writes title','path','T or F, the triple that myfolder_activity.onCreate splits on "','".
     */
    void appendTo(StringBuilder builder) {
        builder.append(title).append("','").append(path).append("','").append(wordFolder ? 'T' : 'F');
    }
}
