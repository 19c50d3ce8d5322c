// Stand-in for the OneDrive file picker SDK's IPickerResult: the picked file's name and link
// (a file: Uri into the stand-in storage folder).
package com.microsoft.onedrivesdk.picker;

import android.net.Uri;

public class IPickerResult {
    private final String name;
    private final Uri link;

    IPickerResult(String name, Uri link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public Uri getLink() {
        return link;
    }
}
