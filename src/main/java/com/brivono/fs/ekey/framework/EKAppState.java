package com.brivono.fs.ekey.framework;

/**
 * This enum defines values for app state.  See {@link EKAppStateProvider}.
 */

public enum EKAppState
{
	/**
	 * The app is in the foreground.
	 */
	Foreground,
	
	/**
	 * The app is in the background.
	 */
	Background
}
