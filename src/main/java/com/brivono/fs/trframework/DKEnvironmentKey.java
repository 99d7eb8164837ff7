package com.brivono.fs.trframework;

public class DKEnvironmentKey 
{
	private Integer environmentKeyVersion;
	private byte [] data;

	/**
	 * Gets the environment key data.
	 *
	 * @return the data
	 */
	public byte [] getData()
	{
		// Returns the stored array itself, not a copy, so callers can change the key bytes.
		return data;
	}


	/**
	 * Gets the environment key version.
	 *
	 * @return the environment key version
	 */
	public Integer getEnvironmentKeyVersion() 
	{
		return environmentKeyVersion;
	}
}
