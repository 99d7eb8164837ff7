package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * An individual entry in the listing
 */
public class MarketAreaField implements IBitConvertible{

	/** The maximum size of a MarketAreaField (in bytes). */
	public static final int MAX_BYTE_SIZE = 255*2+1;

	/** The max value length. */
	public static final int MAX_VALUE_LENGTH = 255;

	/** The max description length. */
	public static final int MAX_DESCRIPTION_LENGTH = 255;

	/** The (formatted) value. */
	public String value = "";

	/** The description (optional). */
	public String description = "";

	/** Whether or not selected. */
	public boolean selected = false;

	/** The index. */
	public int index;

	/**
	 * Constructor.
	 * @param index The index of the field in the array.
	 */
	public MarketAreaField(int index){
		this.index = index;
	}

	/**
	 * Copy Constructor.
	 * @param copy The entry to copy.
	 */
	public MarketAreaField(MarketAreaField copy){
		this.value = copy.value;
		this.description = copy.description;
		this.selected = copy.selected;
		this.index = copy.index;
	}
	
	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
	 */
	@Override
	public IBitConvertible create() {
		return new MarketAreaField(-1);
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
	 */
	@Override
	public int getByteSize() {
		int length = 3;
		length += Math.min(value.length(), MarketAreaField.MAX_VALUE_LENGTH);
		length += Math.min(description.length(), MarketAreaField.MAX_DESCRIPTION_LENGTH);
		return length;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
	 */
	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putAsciiString(buffer, offset+index, value, Math.min(value.length(), MarketAreaField.MAX_VALUE_LENGTH));
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, description, Math.min(description.length(), MarketAreaField.MAX_DESCRIPTION_LENGTH));
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putBoolean(buffer, offset+index, selected);
		return index;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
	 */
	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		this.value = BitConverter.getAsciiString(buffer, offset+index, MarketAreaField.MAX_VALUE_LENGTH);
		index += value.length()+1;
		this.description = BitConverter.getAsciiString(buffer, offset+index, MarketAreaField.MAX_DESCRIPTION_LENGTH);
		index += description.length()+1;
		this.selected = BitConverter.getBoolean(buffer, offset+index);
		index ++;
		return index;
	}

}
