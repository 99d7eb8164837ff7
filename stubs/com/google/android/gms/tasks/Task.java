// Stand-in for Google Play services tasks (com.google.android.gms.tasks): the result of an
// operation the location stand-ins have already done. Listeners are posted to the main thread,
// as the real Task does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Task<TResult>
{
    private final TResult result;
    private final Exception exception;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Task(@Nullable TResult result, @Nullable Exception exception)
    {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete()
    {
        return true;
    }

    public boolean isSuccessful()
    {
        return exception == null;
    }

    /** Like the real Task, the result of a failed task can't be read. */
    public TResult getResult()
    {
        if (exception != null)
        {
            throw new RuntimeException(exception);
        }
        return result;
    }

    @Nullable
    public Exception getException()
    {
        return exception;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener)
    {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    @NonNull
    public Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener)
    {
        if (exception == null)
        {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    @NonNull
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener)
    {
        if (exception != null)
        {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
