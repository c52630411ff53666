// Stand-in for Google Play services Tasks: the outcome of a call that has already finished; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
