// Stand-in for Play services' DriveId: names a file of the stand-in storage folder; its resource
// id is the file name.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {
    private final File file;

    public DriveId(File file) {
        this.file = file;
    }

    public String getResourceId() {
        return file.getName();
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(file.getAbsolutePath());
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(new File(in.readString()));
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
