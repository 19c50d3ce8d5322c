// Stand-in for Play services' Status: success, or failure with a message (and its code).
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

    /** 0 is success; 8 is Play services' internal error. */
    public int getStatusCode() {
        return isSuccess() ? 0 : 8;
    }

    @Override
    public String toString() {
        return isSuccess() ? "Status{SUCCESS}" : "Status{" + message + "}";
    }
}
