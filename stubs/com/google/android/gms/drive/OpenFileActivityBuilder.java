// Stand-in for Play services' Drive open-file picker: its IntentSender starts the stand-in
// picker screen (standin.cloud.CloudPickerActivity), which answers with a DriveId.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import standin.cloud.CloudPickerActivity;

public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    /** The stand-in storage holds only word lists, so the type filter changes nothing. */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        return PendingIntent.getActivity(client.getContext(), 0,
                CloudPickerActivity.newIntent(client.getContext(), true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
