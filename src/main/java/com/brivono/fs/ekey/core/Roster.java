package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * An entry in the roster list.
 */
public class Roster implements IBitConvertible {

	/** The user name index. */
	public static final int USER_NAME_INDEX = 0;

	/** The phone index. */
	public static final int PHONE_INDEX = 1;
	
	/** The Agent ID  index. */
	public static final int AGENT_ID_INDEX = 2;
	
	/** The office name index. */
	public static final int OFFICE_NAME_INDEX = 3;
	
	/** The office phone index. */
	public static final int OFFICE_PHONE_INDEX = 4;
	
	/** The email index. */
	public static final int EMAIL_INDEX = 5;
	
	/** The fixed size of the roster (one null terminator per string). */
	public static final int FIXED_BYTE_SIZE = 6;
	
	/** The max user name length. */
	public static final int MAX_USER_NAME_LENGTH = 20;

	/** The max phone length. */
	public static final int MAX_PHONE_LENGTH = 10;

	/** The max agent id length. */
	public static final int MAX_CSERNO_LENGTH = 16;

	/** The office name length. */
	public static final int MAX_OFFICE_NAME_LENGTH = 14;

	/** The office phone length. */
	public static final int MAX_OFFICE_PHONE_LENGTH = 10;

	/** The max email length. */
	public static final int MAX_EMAIL_LENGTH = 45;

	/** The maximum size (in bytes). */
	public static final int MAX_BYTE_SIZE 
	= MAX_USER_NAME_LENGTH
	+ MAX_PHONE_LENGTH
	+ MAX_CSERNO_LENGTH
	+ MAX_OFFICE_NAME_LENGTH
	+ MAX_OFFICE_PHONE_LENGTH
	+ MAX_EMAIL_LENGTH
	+ FIXED_BYTE_SIZE;

	/** The user name. */
	public String userName = "";

	/** The phone. */
	public String phone = "";

	/** The agent ID. */
	public String cserno = "";

	/** The office name. */
	public String officeName = "";

	/** The office phone. */
	public String officePhone = "";

	/** The user email. */
	public String email = "";

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
	 */
	@Override
	public IBitConvertible create() {
		return new Roster();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
	 */
	@Override
	public int getByteSize() {
		int length = FIXED_BYTE_SIZE;
		length += userName.length();
		length += phone.length();
		length += cserno.length();
		length += officeName.length();
		length += officePhone.length();
		length += email.length();
		return length;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
	 */
	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putAsciiString(buffer, offset+index, this.userName, this.userName.length() < MAX_USER_NAME_LENGTH ? this.userName.length() : MAX_USER_NAME_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.phone, this.phone.length() < MAX_PHONE_LENGTH ? this.phone.length() : MAX_PHONE_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.cserno, this.cserno.length() < MAX_CSERNO_LENGTH ? this.cserno.length() : MAX_CSERNO_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.officeName, this.officeName.length() < MAX_OFFICE_NAME_LENGTH ? this.officeName.length() : MAX_OFFICE_NAME_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.officePhone, this.officePhone.length() < MAX_OFFICE_PHONE_LENGTH ? this.officePhone.length() : MAX_OFFICE_PHONE_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		index += BitConverter.putAsciiString(buffer, offset+index, this.email, this.email.length() < MAX_EMAIL_LENGTH ? this.email.length() : MAX_EMAIL_LENGTH);
		index += BitConverter.putUInt8(buffer, offset+index, 0);
		return index;		
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
	 */
	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		this.userName = BitConverter.getAsciiString(buffer, offset + index, MAX_USER_NAME_LENGTH);
		index += this.userName.length()+1;
		this.phone = BitConverter.getAsciiString(buffer, offset + index, MAX_PHONE_LENGTH);
		index += this.phone.length()+1;
		this.cserno= BitConverter.getAsciiString(buffer, offset + index, MAX_CSERNO_LENGTH);
		index += this.cserno.length()+1;
		this.officeName= BitConverter.getAsciiString(buffer, offset + index, MAX_OFFICE_NAME_LENGTH);
		index += this.officeName.length()+1;
		this.officePhone = BitConverter.getAsciiString(buffer, offset + index, MAX_OFFICE_PHONE_LENGTH);
		index += this.officePhone.length()+1;
		this.email = BitConverter.getAsciiString(buffer, offset + index, MAX_EMAIL_LENGTH);
		index += this.email.length()+1;
		return index;
	}
}
