// Stand-in for Google Play services tasks (com.google.android.gms.tasks): makes completed Tasks.
package com.google.android.gms.tasks;

public final class Tasks
{
    private Tasks()
    {
    }

    public static <TResult> Task<TResult> forResult(TResult result)
    {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e)
    {
        return new Task<>(null, e);
    }
}
