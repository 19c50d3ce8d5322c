// Stand-in for Play services' PendingResult: the stand-in works the result out at once and hands
// it to the callback on the main thread, as Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public final class PendingResult<R extends Result> {
    private final Callable<R> work;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onResult(work.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
