// Stand-in for the Dropbox Chooser SDK: opens the stand-in picker screen
// (standin.cloud.CloudPickerActivity) over the stand-in storage folder; the result's link is a
// file: Uri to the chosen file.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import standin.cloud.CloudPickerActivity;

public class DbxChooser {
    public DbxChooser(String appKey) {
    }

    public DbxChooser forResultType(ResultType type) {
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(CloudPickerActivity.newIntent(activity, false), requestCode);
    }

    public enum ResultType {
        FILE_CONTENT
    }

    public static class Result {
        private final Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }

        public Uri getLink() {
            return intent.getData();
        }

        public String getName() {
            return intent.getStringExtra(CloudPickerActivity.EXTRA_NAME);
        }
    }
}
