/*
 * Describes each kind of entry a folder list can hold: the name stored in the folder XML, the
 * label string resource shown to the user and a MIME type used for matching. Two scope arrays pick
 * the subsets offered in narrower lists. For a given scope, getLabels and getByScope read the same
 * array, so a label's position in the list from getLabels maps back to its type through getByScope
 * with that index. fromMimeType turns a MIME type or a file extension back into a constant.
 */
package com.ralrodor;

import android.content.Context;

import com.words.koreans.R;

enum FileType {
    eAuto("auto", R.string.myfolder_type_detect, "", true),
    eDirectory("directory", R.string.myfolder_type_directory, "text/xml", true),
    eWordFolder("folder", R.string.myfolder_type_folder, "text/xml", true),
    eText("txt", R.string.myfolder_type_text, "text/plain", true),
    eHtml("html", R.string.myfolder_type_html, "text/html", true),
    eWord("doc", R.string.myfolder_type_word, "application/msword", true),
    eDocx("docx", R.string.myfolder_type_docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", true),
    eExcel("xls", R.string.myfolder_type_excel, "application/vnd.ms-excel", true),
    eXlsx("xlsx", R.string.myfolder_type_xlsx, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true),
    ePowerpoint("ppt", R.string.myfolder_type_ppt, "application/vnd.ms-powerpoint", true),
    ePDF("pdf", R.string.myfolder_type_pdf, "application/pdf", true),
    eWordBook("word book", R.string.myfolder_type_wordbook, "text/plain", true),
    eURL("url", R.string.myfolder_type_url, "", false),
    eGoogleDrive("drive", R.string.myfolder_type_googledrive, "", true),
    eRtf("rtf", R.string.myfolder_type_rtf, "application/rtf", true),
    eImage("image", R.string.myfolder_type_image, "image/*", true),
    eVideo("video", R.string.myfolder_type_video, "video/*", true),
    eAudio("audio", R.string.myfolder_type_audio, "audio/x-wav", true),
    ;

    enum FileTypeScope {
        eAll,
        eNew,
        eWord,
    }

    /**
     * This order is the order of labels and indexes for the eNew scope: index 0 is eHtml and index
     * 5 is eDirectory.
     */
    private static final FileType[] newScopeTypes = {eHtml, eText, eDocx, eWordBook, eWordFolder, eDirectory};
    private static final FileType[] wordScopeTypes = {eWordBook, eWordFolder};

    /**
     * The index must lie within the scope's array (six entries for eNew, two for eWord, every
     * constant for eAll), or the array access throws; eAll counts from eAuto at 0.
     */
    public static FileType getByScope(FileTypeScope fileTypeScope, int index) {
        switch (fileTypeScope) {
            case eNew:
                return newScopeTypes[index];
            case eWord:
                return wordScopeTypes[index];
            default:
                break;
        }
        return values()[index];
    }

    /**
     * typeName is what FolderStore writes into an item's type attribute.
     */
    String typeName;
    int labelResId;
    String mimeType;
    boolean visible;

    FileType(String name, int label, String mime, boolean visible) {
        typeName = name;
        labelResId = label;
        mimeType = mime;
        this.visible = visible;
    }

    /**
     * A null mime throws. An empty string returns eWordBook before any lookup, so eAuto's empty
     * mime is never matched here. Exact matches return the first declared constant: "text/xml"
     * gives eDirectory, never eWordFolder, and "text/plain" gives eText, not eWordBook. A file
     * extension (myfolder_activity passes one) matches a type name, e.g. "pdf" gives ePDF.
     */
    static FileType fromMimeType(String mime) {
        FileType[] values = values();
        if (mime.length() == 0)
            return eWordBook;
        for (FileType fileType : values) {
            if (fileType.mimeType.equals(mime) || fileType.typeName.equals(mime))
                return fileType;
        }
        // Only reached when no constant's MIME type or name matched, so the bare extension "xml"
        // maps to eWordFolder.
        if (mime.equals("xml"))
            return eWordFolder;
        // Fallback on the part before the slash: the first constant whose MIME type starts with it
        // wins, so "image/png" gives eImage and "application/zip" gives eWord, the first
        // application type. A value with no slash and no match gives eAuto.
        int index = mime.indexOf("/");
        if (index != -1) {
            String mt = mime.substring(0, index);
            for (FileType fileType : values) {
                if (fileType.mimeType.startsWith(mt)) {
                    return fileType;
                }
            }
        }

        return eAuto;
    }


    public String getTypeName() {
        return typeName;
    }

    String getMimeType() {
        return mimeType;
    }

    /**
     * Labels come out in the scope array's order, resolved through the context's resources.
     */
    public static String[] getLabels(Context context, FileTypeScope fileTypeScope) {
        FileType[] values = values();
        switch (fileTypeScope) {
            case eNew:
                values = newScopeTypes;
                break;
            case eWord:
                values = wordScopeTypes;
                break;
            default:
                break;
        }
        String[] tps = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            tps[i] = context.getString(values[i].labelResId);
        }
        return tps;
    }
}
