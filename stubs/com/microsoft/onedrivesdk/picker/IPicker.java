// Stand-in for the OneDrive file picker SDK's IPicker: opens the stand-in picker screen
// (standin.cloud.CloudPickerActivity) and reads its answer as a download link to the file.
package com.microsoft.onedrivesdk.picker;

import android.app.Activity;
import android.content.Intent;

import standin.cloud.CloudPickerActivity;

public class IPicker {
    private int requestCode = 0xD1;

    IPicker() {
    }

    public void setRequestCode(int code) {
        requestCode = code;
    }

    public void startPicking(Activity activity, LinkType linkType) {
        activity.startActivityForResult(CloudPickerActivity.newIntent(activity, false), requestCode);
    }

    public IPickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null)
            return null;
        return new IPickerResult(data.getStringExtra(CloudPickerActivity.EXTRA_NAME), data.getData());
    }
}
