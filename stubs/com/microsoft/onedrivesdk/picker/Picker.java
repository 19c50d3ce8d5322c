// Stand-in for the OneDrive file picker SDK's Picker: makes a picker over the stand-in storage
// folder (standin.cloud.CloudStorage).
package com.microsoft.onedrivesdk.picker;

public final class Picker {
    private Picker() {
    }

    public static IPicker createPicker(String appId) {
        return new IPicker();
    }
}
