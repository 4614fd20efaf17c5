// Stands in for Google Play services' PendingResult (play-services-base is not on the class path):
// the answer of a call through GoogleApiClient. The stand-in calls are done when they return, so
// the result is handed to the callback at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
