// Stand-in for Google Play services' PendingResult: the stand-in calls finish at once, so the
// result is known when the callback is set and is handed to it then.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs the callback at once, inside this call; Play services posts it to the main thread
        // instead.
        callback.onResult(result);
    }
}
