// Stand-in for Play services' Status: success, or failure with a message.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(null);
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    @Override
    public String toString() {
        return isSuccess() ? "Status{SUCCESS}" : "Status{" + message + "}";
    }
}
