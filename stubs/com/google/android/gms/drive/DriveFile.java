// Stand-in for Play services' DriveFile: opening it reads the file of the stand-in storage folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        return new PendingResult<>(() -> {
            InputStream in = null;
            Status status = Status.SUCCESS;
            try {
                in = new FileInputStream(file);
                if (listener != null && file.length() > 0)
                    listener.onProgress(file.length(), file.length());
            } catch (Exception e) {
                status = new Status(e.toString());
            }
            final InputStream stream = in;
            final Status result = status;
            return new DriveApi.DriveContentsResult() {
                @Override
                public Status getStatus() {
                    return result;
                }

                @Override
                public DriveContents getDriveContents() {
                    return () -> stream;
                }
            };
        });
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
