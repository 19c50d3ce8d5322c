// Stand-in for Play services' Drive Metadata: name, description and kind of an entry of the
// stand-in storage folder (descriptions come from standin.cloud.CloudStorage.describe).
package com.google.android.gms.drive;

import java.io.File;

import standin.cloud.CloudStorage;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public String getDescription() {
        return CloudStorage.describe(file);
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public Metadata freeze() {
        return this;
    }
}
