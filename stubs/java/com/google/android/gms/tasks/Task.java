// Stand-in for Play services' Task: the outcome of an asynchronous call, with listeners.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    /**
     * Public here, though Play services puts setResult and setException on TaskCompletionSource; a
     * second completion throws IllegalStateException.
     */
    public void setResult(T result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, Objects.requireNonNull(exception));
    }

    private void finish(T value, Exception failure) {
        List<Runnable> ready;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = failure;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : ready) {
            post(listener);
        }
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        // Play services throws RuntimeExecutionException here; this stub throws a plain
        // RuntimeException wrapping the failure.
        throw new RuntimeException(exception);
    }

    // Like the SDK's activity-scoped listeners, one whose activity is gone by then is dropped.
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return whenComplete(() -> {
            // Checked when the listener runs; Play services instead removes activity-scoped
            // listeners when the activity stops.
            if (!activity.isDestroyed()) {
                listener.onComplete(this);
            }
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenComplete(() -> {
            T value;
            synchronized (this) {
                if (exception != null) {
                    return;
                }
                value = result;
            }
            listener.onSuccess(value);
        });
    }

    private Task<T> whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    // Listeners always answer later on the main thread, even for a task already complete.
    private static void post(Runnable listener) {
        new Handler(Looper.getMainLooper()).post(listener);
    }
}
