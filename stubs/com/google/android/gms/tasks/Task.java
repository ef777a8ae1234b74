// Stand-in for Google Play services' Task: a task that has already failed (no server answers here);
// a failure listener runs at once when added, a success listener never.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<TResult>(exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        // Calls back synchronously; the library posts listeners to the main thread.
        listener.onFailure(exception);
        return this;
    }
}
