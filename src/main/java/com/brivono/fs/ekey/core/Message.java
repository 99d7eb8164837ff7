/*
 * Message stores four text fields and writes them to a byte buffer, or reads them back, as
 * null-terminated ASCII strings in a fixed order: originator, subject, createDate, message. put
 * and get must keep that order, and getByteSize must count exactly the bytes put writes. parseDate
 * is separate from this: it turns a month/day/two-digit-year string into epoch milliseconds at
 * local midnight.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Message implements IBitConvertible {

	public static final int MESSAGE_MAX_LENGTH = 5000;
	public static final int SUBJECT_MAX_LENGTH = 30;
	public static final int ORIGINATOR_MAX_LENGTH = 25;
	public static final int CREATE_DATE_MAX_LENGTH = 30;
	
	public static final int TYPE_SYNC_MESSAGE = 0;
	public static final int TYPE_MESSAGE = 1;
	
	public String originator;
	public String subject;
	public String createDate;
	public String message;
	
	/**
	 * put and get never write or read type, so it only lives in the object, and create() always
	 * gives TYPE_MESSAGE.
	 */
	private int type = TYPE_MESSAGE;
	
	public Message(int type) {
		this.type = type;
	}

	public Message(){
		this(TYPE_MESSAGE);
	}
	
	public int getType() {
		return type;
	}
	
	@Override
	public IBitConvertible create() {
		return new Message();
	}

	@Override
	public int getByteSize() {
		// The 4 is one terminator byte per string. The same caps as in put are applied, so the
		// size matches what put writes.
		int length = 4;
		length += Math.min(originator.length(), ORIGINATOR_MAX_LENGTH);
		length += Math.min(subject.length(), SUBJECT_MAX_LENGTH);
		length += Math.min(createDate.length(), CREATE_DATE_MAX_LENGTH);
		length += message.length();
		return length;
	}

	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putAsciiString(buffer, offset+index, originator, Math.min(originator.length(), ORIGINATOR_MAX_LENGTH));
		index += BitConverter.putUInt8(buffer, offset + index, 0);
		index += BitConverter.putAsciiString(buffer, offset + index, subject, Math.min(subject.length(), SUBJECT_MAX_LENGTH));
		index += BitConverter.putUInt8(buffer, offset + index, 0);
		index += BitConverter.putAsciiString(buffer, offset + index, createDate, Math.min(createDate.length(), CREATE_DATE_MAX_LENGTH));
		index += BitConverter.putUInt8(buffer, offset + index, 0);
		index += BitConverter.putAsciiString(buffer, offset + index, message, message.length());
		index += BitConverter.putUInt8(buffer, offset + index, 0);
		return index;
	}

	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		// Each read is capped at the field's maximum. The index then moves past the decoded text
		// plus one terminator byte, so the next field is read where put wrote it.
		originator = BitConverter.getAsciiString(buffer, offset+index, ORIGINATOR_MAX_LENGTH);
		index += originator.length()+1;
		subject = BitConverter.getAsciiString(buffer, offset+index, SUBJECT_MAX_LENGTH);
		index += subject.length()+1;
		createDate = BitConverter.getAsciiString(buffer, offset+index, CREATE_DATE_MAX_LENGTH);
		index += createDate.length()+1;
		message = BitConverter.getAsciiString(buffer, offset+index, MESSAGE_MAX_LENGTH);
		index += message.length()+1;
		return index;
	}

	/**
	 * Parses a date of the form MM?DD?YY, returning 0 if it cannot be parsed.
	 */
	public static final long parseDate(String value){
		if (value == null) {
			return 0;
		}
		int length = value.length();
		// Eight characters is the shortest MM?DD?YY. For "01/15/24", month comes from 0-2, day
		// from 3-5 and year from 6-8, and the separator characters are never checked.
		if (length < 8) {
			return 0;
		}
		long timestamp = 0;
		try{
			int idx = 0;
			int sub = idx+2;
			int month = Integer.parseInt(value.substring(idx, sub),10);
			idx += 3;
			sub += 3;
			int day = Integer.parseInt(value.substring(idx, sub),10);
			idx += 3;
			sub += 3;
			Calendar yearCal = Calendar.getInstance();
			// SimpleDateFormat expands the two-digit year using its window around the current
			// date, not a fixed century.
			yearCal.setTime(new SimpleDateFormat("yy").parse(value.substring(idx,sub)));
			int year = yearCal.get(Calendar.YEAR);
			// The calendar uses the default time zone and is lenient, so an out-of-range value
			// such as month 13 rolls forward instead of failing.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month-1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date d = cal.getTime();
			timestamp = d.getTime();
		}
		catch(Exception ex){
			/* error parsing */
			timestamp = 0;
		}
		return timestamp;
	}
}
