package com.brivono.fs.trframework;

import androidx.annotation.Nullable;

/**
 * Determines whether to download {@link DKTracking} or extra tracking records when performing download
 * operation.
 */
public enum DKDownloadType
{
	/**
	 * Downloads the {@link DKTracking} records.
	 */
	Tracking(0),
	/**
	 * Downloads the extra tracking records.
	 */
	Extra(1); // All values must be unique!
	

	/**
	 * fromCode returns the first match, so codes must stay unique.
	 */
	private int code;


	DKDownloadType(int code)
	{
		this.code = code;
	}
	

	int getCode()
	{
		return code;
	}


	@Nullable
	static DKDownloadType fromCode(int code)
	{
		for (DKDownloadType v : DKDownloadType.values())
		{
			if (v.getCode() == code)
				return v;
		}
		return null;
	}	
}
