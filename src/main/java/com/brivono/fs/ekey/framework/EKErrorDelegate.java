package com.brivono.fs.ekey.framework;

import androidx.annotation.Nullable;

// Provides an error if one occurs.
public interface EKErrorDelegate
{
	/**
	 * A null error means success; no result value is passed.
	 */
	void onComplete(@Nullable EKError error);
}
