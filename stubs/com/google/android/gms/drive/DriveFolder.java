// Stand-in for Play services' DriveFolder: the root of the stand-in storage folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStorage;

public class DriveFolder {
    DriveFolder() {
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return new PendingResult<>(() -> {
            List<Metadata> children = new ArrayList<>();
            for (File f : CloudStorage.list())
                children.add(new Metadata(f));
            MetadataBuffer buffer = new MetadataBuffer(children);
            return new DriveApi.MetadataBufferResult() {
                @Override
                public Status getStatus() {
                    return Status.SUCCESS;
                }

                @Override
                public MetadataBuffer getMetadataBuffer() {
                    return buffer;
                }
            };
        });
    }
}
