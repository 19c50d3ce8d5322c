// Stand-in for Play services' DriveContents: the bytes of an opened stand-in storage file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;

public interface DriveContents {
    InputStream getInputStream();

    default void discard(GoogleApiClient client) {
        try {
            getInputStream().close();
        } catch (IOException ignored) {
        }
    }
}
