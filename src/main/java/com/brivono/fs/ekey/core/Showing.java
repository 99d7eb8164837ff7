package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * A showing.
 */
public class Showing implements IBitConvertible {

	/** The max serial number length. */
	public static final int MAX_SERIAL_NUMBER_LENGTH = 8;
	
	/** The max address length. */
	public static final int MAX_ADDRESS_LENGTH = 40;
	
	/** The max name length. */
	public static final int MAX_NAME_LENGTH = 20;

	/** The max phone length. */
	public static final int MAX_PHONE_LENGTH = 10;
	
	/** The max timestamp length. */
	public static final int MAX_TIMESTAMP_LENGTH = 18;
	
	/** The fixed size of the show (one null terminator per string). */
	public static final int FIXED_BYTE_SIZE = 5;
	
	/** The maximum size (in bytes). */
	public static final int MAX_BYTE_SIZE 
		= MAX_SERIAL_NUMBER_LENGTH
		+ MAX_ADDRESS_LENGTH
		+ MAX_NAME_LENGTH
		+ MAX_PHONE_LENGTH
		+ MAX_TIMESTAMP_LENGTH
		+ FIXED_BYTE_SIZE;
	
	/** The serial number. */
	public String keyboxSerialNumber = "";
	
	/** The address of the showing. */
	public String address = "";
	
	/** The name. */
	public String name = "";
	
	/** The phone. */
	public String phone = "";
	
	/** The timestamp. */
	public String timeStamp = "";
	
	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
	 */
	@Override
	public IBitConvertible create() {
		return new Showing();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
	 */
	@Override
	public int getByteSize() {
		int length = FIXED_BYTE_SIZE;
		length += this.keyboxSerialNumber.length();
		length += this.address.length();
		length += this.name.length();
		length += this.phone.length();
		length += this.timeStamp.length();
		return length;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
	 */
	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putAsciiString(buffer, offset+index, this.keyboxSerialNumber, this.keyboxSerialNumber.length());
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.address, this.address.length());
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.name, this.name.length());
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.phone, this.phone.length());
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.timeStamp, this.timeStamp.length());
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		return index;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
	 */
	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		this.keyboxSerialNumber = BitConverter.getAsciiString(buffer, offset+index, MAX_SERIAL_NUMBER_LENGTH);
		index += this.keyboxSerialNumber.length() + 1;
		this.address = BitConverter.getAsciiString(buffer, offset+index, MAX_ADDRESS_LENGTH);
		index += this.address.length() + 1;
		this.name = BitConverter.getAsciiString(buffer, offset+index, MAX_NAME_LENGTH);
		index += this.name.length() + 1;
		this.phone = BitConverter.getAsciiString(buffer, offset+index, MAX_PHONE_LENGTH);
		index += this.phone.length() + 1;
		this.timeStamp = BitConverter.getAsciiString(buffer, offset+index, MAX_TIMESTAMP_LENGTH);
		index += this.timeStamp.length() + 1;
		return index;
	}

	/**
	 * Parses the keybox serial number as a long. Will return 0 if the string is invalid.
	 * @return The serial number as a long.
	 */
	public long getKeyboxSerialNumber(){
		long value=0;
		try{
			 value = Long.parseLong(this.keyboxSerialNumber);
		}
		catch (Exception e){
			value = 0;
		}
		return value;
	}
	
	/**
	 * Parses the timestamp field as a long.
	 * @return The timestamp as a long.
	 */
	public long getTimeStampAsLong(){
		return DateTools.parseSqlDate(this.timeStamp);
	}
}
