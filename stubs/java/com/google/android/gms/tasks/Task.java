// Stand-in for Google Play services' Task: a result or failure set once, its listeners called on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Only success and failure listeners; Google Play services' Task also offers getResult, isComplete
 * and continueWith.
 */
public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null)
                listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null)
                listener.onFailure(exception);
        });
    }

    private synchronized Task<TResult> whenComplete(Runnable call) {
        if (complete)
            new Handler(Looper.getMainLooper()).post(call);
        else
            waiting.add(call);
        return this;
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete)
            throw new IllegalStateException("Task is already complete");
        complete = true;
        this.result = result;
        this.exception = exception;
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable call : waiting)
            main.post(call);
        waiting.clear();
    }
}
