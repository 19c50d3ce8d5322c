// Stand-in for the OneDrive file picker SDK's LinkType: the kind of link the picker returns.
package com.microsoft.onedrivesdk.picker;

public enum LinkType {
    DownloadLink
}
