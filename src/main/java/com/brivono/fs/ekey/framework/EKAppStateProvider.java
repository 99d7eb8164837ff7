package com.brivono.fs.ekey.framework;

import androidx.annotation.NonNull;

/**
 * Provides the current state of the app.
 */
public interface EKAppStateProvider
{
	/**
	 * Never returns null, so callers can switch on the result without a null check.
	 */
	@NonNull
	EKAppState getAppState();
}
