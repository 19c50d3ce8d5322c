// Stand-in for a "rate this app" prompt library: a plain dialog that offers the store page.
package com.rating.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public class RatingDialog {
    private final Activity activity;
    private int launchCount;

    public RatingDialog(Activity activity) {
        this.activity = activity;
    }

    public RatingDialog setLaunchCount(int count) {
        launchCount = count;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage("Do you like this app? Please rate it.")
                .setPositiveButton("Rate", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNegativeButton("Later", null)
                .show();
    }
}
