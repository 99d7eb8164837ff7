package com.brivono.fs.ekey.framework;

import androidx.annotation.Nullable;

/**
 * A generic EKObjectDelegate defines a task to be completed when the specified operation is completed.
 * @param <T> the type of object to return upon completion of the operation.
 */
public interface EKObjectDelegate<T>
{
    /**
     * Either argument may be null, so check error before reading object.
     */
    void onComplete(@Nullable EKError error, @Nullable T object);
}
