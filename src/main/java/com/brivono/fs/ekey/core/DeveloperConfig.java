package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Provides an easy way to persist runtime configuration settings.
 */
public class DeveloperConfig implements IBitConvertible
{
	/**
	 * Nine booleans at one byte each plus the two-byte connection type give 9 + 2 = 11 bytes; this
	 * must change whenever put and get gain or lose a field.
	 */
	public static final int		BYTE_SIZE											= 11;

	/**
	 * These values are persisted by put, so renumbering them changes the meaning of stored
	 * configurations.
	 */
	public static final int		NETWORK_CONNECTION_TYPE_ANY						= 0;
	public static final int		NETWORK_CONNECTION_TYPE_RIM_MDS					= 1;
	public static final int		NETWORK_CONNECTION_TYPE_RIM_BIS_B				= 2;
	public static final int		NETWORK_CONNECTION_TYPE_RIM_CARRIER			= 3;
	public static final int		NETWORK_CONNECTION_TYPE_RIM_WIFI					= 4;

	/**
	 * These texts are not final, so changing one at runtime changes both conversion directions
	 * together.
	 */
	public static String		NETWORK_CONNECTION_MDS_TEXT						= "MDS";
	public static String		NETWORK_CONNECTION_BIS_TEXT						= "BIS";
	public static String		NETWORK_CONNECTION_CARRIER_TEXT					= "Carrier";
	public static String		NETWORK_CONNECTION_WIFI_TEXT						= "WiFi";
	public static String		NETWORK_CONNECTION_ANY_TEXT						= "Any";

	public boolean				verboseProgressOutput;						// show verbose progress output
	public boolean				saveSyncXml;								// save synchronization xml file
	public boolean				saveKeyboxSession;							// save keybox session
	public boolean				saveHeartbeatSession;						// save heartbeat session
	public boolean				saveSyncSession;							// save synchronization session
	public int					networkConnectionType;						// which connection type to use (see NETWORK_CONNECTION_TYPE_xxx)
	public boolean				ignoreCoverageCheck;						// whether or not to skip the coverage check
	public boolean				saveConfigMarketAreaXml;					// save market area xml
	public boolean				saveConfigMarketAreaSession;				// save market area session
	public boolean				deprogrammedKeyboxMode;						// deprogrammed keybox mode

	/**
	 * Converts a <code>NETWORK_CONNECTION_xxx</code> value to a user readable string
	 * @param networkConnectionType Should be <code>NETWORK_CONNECTION_xxx</code> value
	 * @return Returns the user readable string associated with the <code>NETWORK_CONNECTION_xxx</code>
	 */
	public static final String networkConnectionTypeToString(int networkConnectionType)
	{
		// Any value without a case, including NETWORK_CONNECTION_TYPE_ANY and out-of-range
		// numbers, yields the "Any" text.
		String result = DeveloperConfig.NETWORK_CONNECTION_ANY_TEXT;
		switch (networkConnectionType)
		{
			case NETWORK_CONNECTION_TYPE_RIM_MDS:
				result = NETWORK_CONNECTION_MDS_TEXT;
				break;
			case NETWORK_CONNECTION_TYPE_RIM_BIS_B:
				result = NETWORK_CONNECTION_BIS_TEXT;
				break;
			case NETWORK_CONNECTION_TYPE_RIM_CARRIER:
				result = NETWORK_CONNECTION_CARRIER_TEXT;
				break;
			case NETWORK_CONNECTION_TYPE_RIM_WIFI:
				result = NETWORK_CONNECTION_WIFI_TEXT;
				break;
		}
		return (result);
	}

	/**
	 * Converts a user readable string to a <code>NETWORK_CONNECTION_xxx</code> value
	 * @param networkConnectionTypeName
	 * @return Returns the <code>NETWORK_CONNECTION_xxx</code> value associated with the string
	 */
	public static final int stringToNetworkConnectionType(String networkConnectionTypeName)
	{
		// A null name throws NullPointerException. Matching is case sensitive, and any unmatched
		// name, including "Any", gives NETWORK_CONNECTION_TYPE_ANY.
		int result = NETWORK_CONNECTION_TYPE_ANY;
		if (networkConnectionTypeName.equals(NETWORK_CONNECTION_MDS_TEXT) == true)
		{
			result = NETWORK_CONNECTION_TYPE_RIM_MDS;
		}
		else if (networkConnectionTypeName.equals(NETWORK_CONNECTION_BIS_TEXT) == true)
		{
			result = NETWORK_CONNECTION_TYPE_RIM_BIS_B;
		}
		else if (networkConnectionTypeName.equals(NETWORK_CONNECTION_CARRIER_TEXT) == true)
		{
			result = NETWORK_CONNECTION_TYPE_RIM_CARRIER;
		}
		else if (networkConnectionTypeName.equals(NETWORK_CONNECTION_WIFI_TEXT) == true)
		{
			result = NETWORK_CONNECTION_TYPE_RIM_WIFI;
		}
		return (result);
	}

	/**
	 * Standard constructor for the <code>DeveloperConfig</code> class.
	 */
	public DeveloperConfig()
	{
		// Both new instances and create() therefore start from the defaults below.
		setToDefaults();
	}

	/**
	 * Required base class function
	 * @return Returns a newly constructed <code>IBitConvertible</code>
	 */
	public IBitConvertible create()
	{
		return (new DeveloperConfig());
	}

	/**
	 * Required base class function
	 * @return Returns the byte length of the <code>DeveloperConfig</code> class
	 */
	public int getByteSize()
	{
		return (BYTE_SIZE);
	}

	/**
	 * Required base class function
	 * @param buffer <code>DeveloperConfig</code> loaded into <code>buffer</code>
	 * @param offset Offset inside <code>buffer</code>
	 * @return Returns the total number of bytes placed into <code>buffer</code>
	 */
	public int put(byte[] buffer, int offset)
	{
		// The field order here is the stored layout and must match get exactly: booleans at
		// offsets 0-4, connection type at 5-6, booleans at 7-10.
		int numBytes = 0;
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, verboseProgressOutput);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveSyncXml);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveKeyboxSession);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveHeartbeatSession);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveSyncSession);
		// The leading 0 must match the one given to getUInt16 in get. Values must fit in 16 bits
		// to read back unchanged.
		numBytes += BitConverter.putUInt16(0, buffer, offset + numBytes, networkConnectionType);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, ignoreCoverageCheck);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveConfigMarketAreaXml);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, saveConfigMarketAreaSession);
		numBytes += BitConverter.putBoolean(buffer, offset + numBytes, deprogrammedKeyboxMode);
		return (numBytes);
	}

	/**
	 * Required base class function
	 * @param buffer
	 * @param offset
	 * @return Returns the total number of bytes read from <code>buffer</code>
	 */
	public int get(byte[] buffer, int offset)
	{
		// Reads in the same order as put, advancing one byte per boolean and two for the
		// connection type, so it returns 11 and needs 11 bytes from offset.
		int numBytes = 0;
		verboseProgressOutput = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveSyncXml = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveKeyboxSession = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveHeartbeatSession = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveSyncSession = BitConverter.getBoolean(buffer, offset + numBytes++);
		networkConnectionType = BitConverter.getUInt16(0, buffer, offset + numBytes);
		numBytes += 2;
		ignoreCoverageCheck = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveConfigMarketAreaXml = BitConverter.getBoolean(buffer, offset + numBytes++);
		saveConfigMarketAreaSession = BitConverter.getBoolean(buffer, offset + numBytes++);
		deprogrammedKeyboxMode = BitConverter.getBoolean(buffer, offset + numBytes++);
		return (numBytes);
	}

	/**
	 * Sets each configuration item to its default value
	 */
	public void setToDefaults()
	{
		verboseProgressOutput = false;
		saveSyncXml = false;
		saveKeyboxSession = false;
		saveHeartbeatSession = false;
		saveSyncSession = false;
		networkConnectionType = NETWORK_CONNECTION_TYPE_ANY;
		ignoreCoverageCheck = false;
		saveConfigMarketAreaXml = false;
		saveConfigMarketAreaSession = false;
		deprogrammedKeyboxMode = false;
	}
}
