/*
 * Holds the eight text fields of a business card and converts them to and from bytes in two
 * layouts. The IBitConvertible methods get, put and getByteSize use a variable layout in which
 * each field is followed by one zero byte. putFixed and getFixed use a fixed layout of
 * FIXED_BYTE_SIZE bytes, with every field at its own width and no terminators. getFixed also
 * checks each decoded field against its allowed character set and blanks any field that fails.
 * clear, isEmpty and copy treat the empty string as the blank value.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * <p>
 * Holds information for the business card.
 * </p>
 *
 */
public class BusinessCard implements IBitConvertible  {
	

	/**
	 * Every field must be non-null before getByteSize, put or isEmpty runs, since each calls a
	 * method on it; a card from the constructor or create has null fields until clear, copy, get
	 * or getFixed assigns them.
	 */
	public String name;
	public String office;
	public String address;
	public String city;
	public String state;
	public String phone;
	public String fax;
	public String email;


	@Override
	public IBitConvertible create() {
		return new BusinessCard();
	}

	@Override
	public int getByteSize() {
		// Size of the variable layout is each field's length plus one terminator byte. Example:
		// name Ann with the other seven fields empty gives 4 + 7 = 11.
		int totalLength = 0;

		totalLength += 1 + name.length();
		totalLength += 1 + office.length();
		totalLength += 1 + address.length();
		totalLength += 1 + city.length();
		totalLength += 1 + state.length();
		totalLength += 1 + phone.length();
		totalLength += 1 + fax.length();
		totalLength += 1 + email.length();

		return totalLength;
	}

	@Override
	public int put(byte[] data, int offset) {
		// Field order here must match the order in get and getByteSize, since neither layout
		// carries field tags.
		int bytesWritten = 0;

		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, name, name.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, office, office.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, address, address.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, city, city.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, state, state.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, phone, phone.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, fax, fax.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, email, email.length());
		bytesWritten += BitConverter.putUInt8(data, offset + bytesWritten, 0);

		return bytesWritten;
	}

	@Override
	public int get(byte[] data, int offset) {
		int bytesRead = 0;

		// Each field is decoded with a maximum width equal to its *_LENGTH constant, and the next
		// offset is the decoded length plus one, which skips the single zero byte put writes after
		// each string.
		name = BitConverter.getAsciiString(data, offset + bytesRead, 20);
		bytesRead += name.length() + 1;

		office = BitConverter.getAsciiString(data, offset + bytesRead, 20);
		bytesRead += office.length() + 1;

		address = BitConverter.getAsciiString(data, offset + bytesRead, 40);
		bytesRead += address.length() + 1;

		city = BitConverter.getAsciiString(data, offset + bytesRead, 15);
		bytesRead += city.length() + 1;

		state = BitConverter.getAsciiString(data, offset + bytesRead, 2);
		bytesRead += state.length() + 1;

		phone = BitConverter.getAsciiString(data, offset + bytesRead, 15);
		bytesRead += phone.length() + 1;

		fax = BitConverter.getAsciiString(data, offset + bytesRead, 15);
		bytesRead += fax.length() + 1;

		email = BitConverter.getAsciiString(data, offset + bytesRead, 50);
		bytesRead += email.length() + 1;

		return bytesRead;
	}

	/**
	 * The blank value clear assigns; isEmpty compares with equals, so any zero-length string
	 * counts as blank, not only this instance.
	 */
	private static String EMPTY = "";

	/**
	 * <p>
	 * Clears the business card.
	 * </p>
	 */
	public void clear() {
		this.name = EMPTY;
		this.office = EMPTY;
		this.address = EMPTY;
		this.city = EMPTY;
		this.state = EMPTY;
		this.phone = EMPTY;
		this.fax = EMPTY;
		this.email = EMPTY;
	}

	/**
	 * <p>
	 * Checks to see if the business card is empty
	 * </p>
	 * @return <code>true</code> if the card is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return this.name.equals(EMPTY) &&
				this.office.equals(EMPTY) &&
				this.address.equals(EMPTY) &&
				this.city.equals(EMPTY) &&
				this.state.equals(EMPTY) &&
				this.phone.equals(EMPTY) &&
				this.fax.equals(EMPTY) &&
				this.email.equals(EMPTY);
	}

	/**
	 * <p>
	 * Copies the business card data from the <code>otherCard</code> 
	 * </p>
	 * @param otherCard The business card to copy from.
	 */
	public void copy(BusinessCard otherCard) {
		// Assigns the other card's String references; Strings are immutable, so later reassigning
		// a field on either card does not affect the other. A null otherCard throws
		// NullPointerException.
		this.name = otherCard.name;
		this.office = otherCard.office;
		this.address = otherCard.address;
		this.city = otherCard.city;
		this.state = otherCard.state;
		this.phone = otherCard.phone;
		this.fax = otherCard.fax;
		this.email = otherCard.email;
	}
	
	public final static int NAME_LENGTH = 20;
	public final static String VALID_NAME_CHARS = CoreTools.VALID_ASCII_CHARS;
	public static final int OFFICE_LENGTH = 20;
	public final static String VALID_OFFICE_CHARS = CoreTools.VALID_ASCII_CHARS;
	public static final int ADDRESS_LENGTH = 40;
	public final static String VALID_ADDRESS_CHARS = CoreTools.VALID_ASCII_CHARS;
	public final static int CITY_LENGTH = 15;
	public final static String VALID_CITY_CHARS = CoreTools.VALID_ASCII_CHARS;
	public final static int STATE_LENGTH = 2;
	public final static String VALID_STATE_CHARS = CoreTools.VALID_ASCII_CHARS;
	public static final int PHONE_LENGTH = 15;
	/**
	 * Used for both phone and fax: letters, digits and the listed punctuation. Unlike the other
	 * sets, this field is not final, so reassigning it changes phone and fax validation together.
	 */
	public static String VALID_PHONE_CHARS = CoreTools.VALID_ALPHA_NUM_CHARS + "()-+ #*?.x";
	public static final int FAX_LENGTH = 15;
	public static final int EMAIL_LENGTH = 50;
	public final static String VALID_EMAIL_CHARS = CoreTools.VALID_ASCII_CHARS;
	/**
	 * Sum of the eight fixed widths: 20 + 20 + 40 + 15 + 2 + 15 + 15 + 50 = 177, the size of the
	 * putFixed and getFixed layout.
	 */
	public final static int FIXED_BYTE_SIZE = 177;
	
	/**
	 * Each validity check is a membership test in its character set; a char missing from the set
	 * makes indexOf return -1.
	 */
	public static final boolean isValidNameChar(char c) {
		return VALID_NAME_CHARS.indexOf(c) != -1;
	}
	
	public static final boolean isValidOfficeChar(char c) {
		return VALID_OFFICE_CHARS.indexOf(c) != -1;
	}
	
	public static final boolean isValidAddressChar(char c) {
		return VALID_ADDRESS_CHARS.indexOf(c) != -1;
	}
	
	public static final boolean isValidCityChar(char c) {
		return VALID_CITY_CHARS.indexOf(c) != -1;
	}
	
	public static final boolean isValidStateChar(char c) {
		return VALID_STATE_CHARS.indexOf(c) != -1;
	}
	
	public static final boolean isValidPhoneChar(char c) {
		return VALID_PHONE_CHARS.indexOf(c) != -1;
	}
	
	/**
	 * Fax shares the phone character set.
	 */
	public static final boolean isValidFaxChar(char c) {
		return isValidPhoneChar(c);
	}
	
	public static final boolean isValidEmailChar(char c) {
		return VALID_EMAIL_CHARS.indexOf(c) != -1;
	}
	
	/**
	 * Writes the fields back-to-back at their fixed widths with no terminators, in the same order
	 * getFixed reads them.
	 */
	public int putFixed(byte[] data, int offset) {
		int bytesWritten = 0;

		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, name, NAME_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, office, OFFICE_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, address, ADDRESS_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, city, CITY_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, state, STATE_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, phone, PHONE_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, fax, FAX_LENGTH);
		bytesWritten += BitConverter.putAsciiString(data, offset + bytesWritten, email, EMAIL_LENGTH);

		return bytesWritten;
	}

	/**
	 * Reads the fixed layout. A field containing any character outside its allowed set is replaced
	 * whole by the empty string, not trimmed.
	 */
	public int getFixed(byte[] data, int offset) {
		int bytesRead = 0;
		int i;
		
		name = BitConverter.getAsciiString(data, offset + bytesRead, NAME_LENGTH);
		for (i = 0; i < name.length(); i++) {
			if (!isValidNameChar(name.charAt(i))) {
				name = "";
				break;
			}
		}
		// The offset advances by the full width whatever was decoded or blanked, so one bad field
		// never shifts the fields after it. Example: office always starts at offset + 20 and email
		// at offset + 127.
		bytesRead += NAME_LENGTH;

		office = BitConverter.getAsciiString(data, offset + bytesRead, OFFICE_LENGTH);
		for (i = 0; i < office.length(); i++) {
			if (!isValidOfficeChar(office.charAt(i))) {
				office = "";
				break;
			}
		}
		bytesRead += OFFICE_LENGTH;

		address = BitConverter.getAsciiString(data, offset + bytesRead, ADDRESS_LENGTH);
		for (i = 0; i < address.length(); i++) {
			if (!isValidAddressChar(address.charAt(i))) {
				address = "";
				break;
			}
		}
		bytesRead += ADDRESS_LENGTH;

		city = BitConverter.getAsciiString(data, offset + bytesRead, CITY_LENGTH);
		for (i = 0; i < city.length(); i++) {
			if (!isValidCityChar(city.charAt(i))) {
				city = "";
				break;
			}
		}
		bytesRead += CITY_LENGTH;

		state = BitConverter.getAsciiString(data, offset + bytesRead, STATE_LENGTH);
		for (i = 0; i < state.length(); i++) {
			if (!isValidStateChar(state.charAt(i))) {
				state = "";
				break;
			}
		}
		bytesRead += STATE_LENGTH;

		phone = BitConverter.getAsciiString(data, offset + bytesRead, PHONE_LENGTH);
		for (i = 0; i < phone.length(); i++) {
			if (!isValidPhoneChar(phone.charAt(i))) {
				phone = "";
				break;
			}
		}
		bytesRead += PHONE_LENGTH;

		fax = BitConverter.getAsciiString(data, offset + bytesRead, FAX_LENGTH);
		for (i = 0; i < fax.length(); i++) {
			if (!isValidFaxChar(fax.charAt(i))) {
				fax = "";
				break;
			}
		}
		bytesRead += FAX_LENGTH;

		email = BitConverter.getAsciiString(data, offset + bytesRead, EMAIL_LENGTH);
		for (i = 0; i < email.length(); i++) {
			if (!isValidEmailChar(email.charAt(i))) {
				email = "";
				break;
			}
		}
		bytesRead += EMAIL_LENGTH;

		// Always returns FIXED_BYTE_SIZE, 177, because only the width constants are added.
		return bytesRead;
	}


}
