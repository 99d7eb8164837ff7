/*
 * Wraps a scanned Bluetooth peripheral and derives a serial number, broker id, flag bits and
 * protocol version from its advertisement. parseManufacturingData resets these to -1 and, only
 * when the "A7FE" service UUID is present, parses chunk records and copies values from them.
 * onParsed then falls back on the dot-separated device name for the serial number and broker id.
 * The flag and mode checks all read the shared flags int, and toJsonObject and fillFromJson carry
 * the parsed values through JSON.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

import uu.toolbox.bluetooth.UUPeripheral;

/**
 * A scanned broker peripheral and the values parsed from its advertisement
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class BrokerPeripheral extends UUPeripheral
{
	// Records parsed from the manufacturing data starting at offset 2; null until a parse
	// succeeds, and fillFromJson does not restore it.
	private ArrayList<ChunkReader> chunks;
	// The parsed values use -1 for unset, both after parseManufacturingData resets them and when
	// fillFromJson finds a key missing.
	private long brokerId;
	private long serialNumber;
	private int flags;
	private int version;

	BrokerPeripheral(@NonNull BluetoothDevice device, int rssi, @Nullable byte[] scanRecord)
	{
		super(device, rssi, scanRecord);
	}

	// Leaves these fields at 0 and null rather than -1, so hasValidIds is true until something
	// assigns them.
	BrokerPeripheral()
	{

	}

	/*
	PERIPHERAL PROPERTIES
	*/

	final int getProtocolVersion()
	{
		return version;
	}

	final long getSerialNumber()
	{
		return serialNumber;
	}

	final long getBrokerId()
	{
		return brokerId;
	}

	// Returns the data of the first EventDataRecord among the chunks, or null if there are no
	// chunks or no such record; getVendorId searches the same way for an EventCounterRecord.
	@Nullable
	byte[] getRawPayload()
	{
		if (chunks != null)
		{
			for (ChunkReader cr : chunks)
			{
				if (cr instanceof EventDataRecord)
				{
					return ((EventDataRecord) cr).data;
				}
			}
		}

		return null;
	}

	@Nullable
	Integer getVendorId()
	{
		if (chunks != null)
		{
			for (ChunkReader cr : chunks)
			{
				if (cr instanceof EventCounterRecord)
				{
					return ((EventCounterRecord) cr).value;
				}
			}
		}

		return null;
	}



	/*
	FLAG PROPERTIES
	*/

	private boolean hasFlag(int bit)
	{
		return SafeParser.hasFlag(flags, bit);
	}

	// Bit 64 forces this check to true and the mode seven and eight checks to false; otherwise the
	// two mode bits decide.
	boolean supportsModeSix()
	{
		if (isFlag64Set())
			return true;

		ProtocolMode mode = getMode();

		switch (mode)
		{
			case ModeSixOnly:
			case ModeSixAndSeven:
			case ModeSixSevenAndEight:
				return true;
			default:
				return false;
		}
	}

	boolean supportsModeSeven()
	{
		if (isFlag64Set())
			return false;

		ProtocolMode mode = getMode();

		switch (mode)
		{
			case ModeSixAndSeven:
			case ModeSixSevenAndEight:
				return true;
			default:
				return false;
		}
	}

	boolean supportsModeEight()
	{
		if (isFlag64Set())
			return false;

		ProtocolMode mode = getMode();

		switch (mode)
		{
			case ModeSixSevenAndEight:
			case ModeEightOnly:
				return true;
			default:
				return false;
		}
	}

	boolean isFlag1Set()
	{
		return hasFlag(1);
	}

	boolean isFlag2Set()
	{
		return hasFlag(2);
	}

	boolean isFlag4Set()
	{
		return hasFlag(4);
	}

	boolean isFlag64Set()
	{
		return hasFlag(64);
	}

	boolean isFlag128Set()
	{
		return hasFlag(128);
	}


	private ProtocolMode getMode()
	{
		// the protocol mode is held in bits 4 and 5 of the flags
		int mode = (flags & 0x30) >> 4 & 3;

		// The shift comes before the final mask, so the value is 0 to 3: flags 0x20 gives 2,
		// ModeSixSevenAndEight, and the unset -1 gives 3, ModeEightOnly.
		ProtocolMode protocolMode = ProtocolMode.fromCode(mode);

		return protocolMode != null ? protocolMode : ProtocolMode.ModeSixOnly;
	}

	enum ProtocolMode
	{
		ModeSixOnly(0),
		ModeSixAndSeven(1),
		ModeSixSevenAndEight(2),
		ModeEightOnly(3);

		private int code;

		ProtocolMode(int c)
		{
			code = c;
		}

		int getCode()
		{
			return code;
		}

		@Nullable
		static ProtocolMode fromCode(int c)
		{
			for (ProtocolMode mode : values())
			{
				if (mode.getCode() == c)
					return mode;
			}

			return null;
		}
	}

	boolean isModeEightCompatible()
	{
		return supportsModeEight();
	}

	boolean isBrokerAdvertisement()
	{
		return hasBrokerServiceUuid();
	}


	/*
		BUSINESS LOGIC PROPERTIES
	 */

	private boolean hasBrokerServiceUuid()
	{
		return hasServiceUuid("A7FE");
	}



	/*
	 * PARSING
	 */

	void setBrokerId(long bi)
	{
		brokerId = bi;
	}

	@Override
	protected void parseManufacturingData(@NonNull byte[] mfgRecord)
	{
		// A record rejected below therefore leaves every value marked unset.
		serialNumber = -1;
		brokerId = -1;
		flags = -1;
		version = -1;
		chunks = null;

		if (hasBrokerServiceUuid())
		{
			// Chunk records start at offset 2, so at least two bytes are required.
			if (mfgRecord.length >= 2)
			{
				ByteCodec.readUInt16(1, mfgRecord, 0);
				chunks = MessageParser.parseRecords(mfgRecord, 2);
				applyElementValues();
			}
			else
			{
				String device = getAddress();
				String friendlyName = getName();

				TRLog.logInfo(BrokerPeripheral.class, "parseManufacturingData", device + " - " + friendlyName + ", MFG Data Length too short!");
			}
		}
		else
		{
			String device = getAddress();
			String friendlyName = getName();

			TRLog.logInfo(BrokerPeripheral.class, "parseManufacturingData", device + " - " + friendlyName + " does not have Broker Service UUID");
		}
	}

	@Override
	protected void onParsed()
	{
		// super.onParsed() runs first; afterwards the name fills a serial number still at or below
		// 0 and may replace the broker id.
		super.onParsed();

		readSerialAndBrokerFromName();
	}

	private void readSerialAndBrokerFromName()
	{
		try
		{
			String friendlyName = getName();

			if (friendlyName != null && friendlyName.length() > 0)
			{
				// For "1234.0A0B0C0D" the serial becomes 1234 if unset and four bytes are read for
				// the broker id; a name with no dot or with several dots is ignored.
				String[] nameSegments = friendlyName.split("\\.");

				if (nameSegments.length == 2)
				{
					// the friendly name is formatted as [Serial Number].[Broker ID]

					if (serialNumber <= 0)
					{
						// A non-numeric segment yields 0, which hasValidIds accepts because it
						// rejects only -1.
						serialNumber = SafeParser.parseIntRadixOr(nameSegments[0], 10, 0);
						TRLog.logInfo(getClass(), "parseFriendlyName", getAddress() + " - " + friendlyName + ", Serial number was not set, parsed from friendly name, now is: " + serialNumber);
					}

					// The broker id is overwritten whenever this segment decodes to four or more
					// bytes, even after setBrokerId.
					byte[] brokerBytes = StringTools.hexToBytes(nameSegments[1]);

					// sanity check
					if (brokerBytes != null && brokerBytes.length >= 4)
						brokerId = ByteCodec.readUInt32(1, brokerBytes, 0);
				}
			}
		}
		catch (Exception x)
		{
			TRLog.logErrorWithMessage(BrokerPeripheral.class, "parseFriendlyName", "Error parsing friendly name", x);
		}
	}

	private void applyElementValues()
	{
		if (chunks != null)
		{
			for (ChunkReader cr : chunks)
			{
				// Only finished readers count, and each StatusPacket overwrites the last, so the
				// final one supplies uptime, status and voltage.
				if (cr.finished)
				{
					if (cr instanceof StatusPacket)
					{
						StatusPacket sp = (StatusPacket)cr;
						serialNumber = sp.uptime;
						flags = sp.status;
						version = sp.voltage;
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format(Locale.US, "%s, %s, %d, %s, %d, %x",
								 getAddress(), getName(), getRssi(), StringTools.byteToHex(getScanRecord()),
								 serialNumber, brokerId);
		}
		catch (Exception ex)
		{
			return super.toString();
		}
	}

	boolean hasValidIds()
	{
		return serialNumber != -1 && brokerId != -1;
	}

	/*
	JSON (a device kept across parcels)
	*/

	@NonNull
	JSONObject toJsonObject()
	{
		JSONObject json = new JSONObject();
		JsonFieldReader.put(json, "address", getAddress());
		JsonFieldReader.put(json, "rssi", getRssi());
		JsonFieldReader.put(json, "scanRecord", getScanRecord());
		JsonFieldReader.put(json, "serialNumber", serialNumber);
		JsonFieldReader.put(json, "brokerId", brokerId);
		JsonFieldReader.put(json, "flags", flags);
		JsonFieldReader.put(json, "version", version);
		return json;
	}

	// The parsed values are restored as written; the Bluetooth device is looked up again by its
	// address when the phone has an adapter.
	void fillFromJson(@NonNull JSONObject json)
	{
		String address = JsonFieldReader.getString(json, "address");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (address != null && adapter != null && BluetoothAdapter.checkBluetoothAddress(address))
		{
			bluetoothDevice = adapter.getRemoteDevice(address);
		}
		rssi = JsonFieldReader.getInt(json, "rssi");
		scanRecord = JsonFieldReader.getBytes(json, "scanRecord");
		serialNumber = JsonFieldReader.getLong(json, "serialNumber", -1);
		brokerId = JsonFieldReader.getLong(json, "brokerId", -1);
		flags = JsonFieldReader.getInt(json, "flags", -1);
		version = JsonFieldReader.getInt(json, "version", -1);
	}
}
