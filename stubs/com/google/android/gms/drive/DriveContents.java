// Stand-in for Play services' DriveContents: the bytes of an opened stand-in storage file.
package com.google.android.gms.drive;

import java.io.InputStream;

public interface DriveContents {
    InputStream getInputStream();
}
