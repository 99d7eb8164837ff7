package com.brivono.fs.ekey.framework;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Generic over T, so one callback shape serves any operation that returns a list.
 */
public interface EKListDelegate<T>
{
	/**
	 * Provides an error if one occurs, or a list of items.
	 * @param error is null or an {@link EKError} if an error occurred while obtaining this data.
	 * @param list is null or a list of objects.
	 */
	void onComplete(@Nullable EKError error, @Nullable ArrayList<T> list);
}
