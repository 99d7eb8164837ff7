package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Keybox Assignment class.
 */
public class KeyboxAssignment implements IBitConvertible {

	/**
	 * This byte order is passed to both putUInt32 and getUInt32. If it changes on one side only,
	 * serialNumber is read back differently from how it was written.
	 */
	public static final int ORDER = 0;

	public static final int SHACKLE_CODE_LENGTH = 4;

	/**
	 * The serial number of the assigned keybox.
	 */
	public long serialNumber = 0;

	/**
	 * Shackle code string for the assigned keybox.
	 */
	public String shackleCode;

	/**
	 * Showings flag for the web.
	 */
	public boolean showingsOnWeb;

	/**
	 * Showings flag for the handheld.
	 */
	public boolean showingsOnHandheld;

	/**
	 * The serial number is the first field, so it starts at byte 0 of the record.
	 */
	public static final int SERIAL_NUMBER_INDEX = 0;
	// 4 byte serial number, 4 byte shackle code, 2 boolean flags
	public static final int BYTE_SIZE = 10;

	//--------------------------------------------------------------------------------
	// 	instance member functions
	//--------------------------------------------------------------------------------

	@Override
	public IBitConvertible create() { return new KeyboxAssignment(); }

	@Override
	public int getByteSize() { return BYTE_SIZE; }

	/**
	 * Writes 10 bytes: a 4-byte serial, a 4-character shackle code and two 1-byte flags. The
	 * buffer must hold offset + BYTE_SIZE bytes. The fields must be written in the same order that
	 * get reads them.
	 */
	@Override
	public int put( byte buffer[], int offset ) {
		int size = 0;
		
		//long serialNumber
		size += BitConverter.putUInt32( ORDER, buffer, offset + size, this.serialNumber );
		
		//String shackleCode
		size += BitConverter.putAsciiString( buffer, offset + size, this.shackleCode, SHACKLE_CODE_LENGTH );
		
		//boolean showingsOnWeb
		size += BitConverter.putBoolean( buffer, offset + size, this.showingsOnWeb );
		
		//boolean showingsOnHandheld
		size += BitConverter.putBoolean( buffer, offset + size, this.showingsOnHandheld );
		
		return size;
	}

	/**
	 * Reads the same 10-byte layout as put. The offset advances by fixed field widths rather than
	 * by values returned from BitConverter.
	 */
	@Override
	public int get( byte buffer[], int offset) {
		int size = 0;
		
		//long serialNumber
		this.serialNumber = BitConverter.getUInt32( ORDER, buffer, offset + size );
		// The serial number occupies 4 bytes. It is held in a long so that unsigned values up to
		// 0xFFFFFFFF fit.
		size += 4;
		
		//String shackleCode
		this.shackleCode = BitConverter.getAsciiString( buffer, offset + size, SHACKLE_CODE_LENGTH );
		size += SHACKLE_CODE_LENGTH;
		
		//boolean showingsOnWeb
		this.showingsOnWeb = BitConverter.getBoolean( buffer, offset + size );
		size += 1;
		
		//boolean showingsOnHandheld
		this.showingsOnHandheld = BitConverter.getBoolean( buffer, offset + size );
		size += 1;
		
		return size;
	}

}
