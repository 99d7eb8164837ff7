package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * General search criteria.
 */
public class SearchCriteria implements IBitConvertible {

	/** Indicates to compare the field against an integer value. */
	public static final int COMPARE_INT_EQUAL = 0;
	
	/** Indicates to compare the field against a minimum integer value (inclusive). */
	public static final int COMPARE_INT_MIN_INCLUSIVE = 1;
	
	/** Indicates to compare the field against a maximum integer value (inclusive). */
	public static final int COMPARE_INT_MAX_INCLUSIVE = 2;
	
	/** Indicates to compare the field against a range of integer values (inclusive). */
	public static final int COMPARE_INT_RANGE_INCLUSIVE = 3;

	/** Indicates to compare the field against a set of integer values. */
	public static final int COMPARE_INT_NUMBER_SET = 4;
	
	/** The maximum size of an integer search (in bytes). */
	public static final int MAX_INT_SEARCH_SIZE = 2 + (4 * 2); 
	
	/** Indicates to compare the field against a string value (case-insenstitive). */
	public static final int COMPARE_STRING_EQUAL_IGNORE_CASE = 5;
	
	/** Indicates to compare the field against a string value (within the field, case-insensitive). */
	public static final int COMPARE_STRING_SUBSTRING_IGNORE_CASE = 6;
	
	/** Indicates to compare the field against a string that is NOT equal. */
	public static final int COMPARE_STRING_NOT_EQUAL = 7;
	
	/** Indicates to compare the fields against a string that the field starts with. */
	public static final int COMPARE_STRING_STARTS_WITH_IGNORE_CASE = 8;
	
	/** The maximum size of a string search. */
	public static final int MAX_STRING_SEARCH_SIZE = 64;
	
	/** The field index to search on. */
	public int fieldIndex;
	
	/** The compare type. */
	public int compareType;
	
	/** The compare integer value. */
	public int compareIntValue;
	
	/** The compare string value. */
	public String compareStringValue;
	
	/** The compare integer array value. */
	public int[] compareIntArrayValue;

	/**
	 * Constructor.
	 */
	public SearchCriteria() {
	}
	
	/**
	 * Constructor.
	 * @param fieldIndex The field index to search on.
	 * @param compareType The compare type.
	 * @param compareValue The value to search against.
	 */
	public SearchCriteria(int fieldIndex, int compareType, int compareValue){
		this.fieldIndex = fieldIndex;
		this.compareType = compareType;
		this.compareIntValue = compareValue;
	}

	/**
	 * Constructor.
	 * @param fieldIndex The field index to search on.
	 * @param compareType The compare type.
	 * @param compareValue The array of values to search against.
	 */
	public SearchCriteria(int fieldIndex, int compareType, int[] compareValue){
		this.fieldIndex = fieldIndex;
		this.compareType = compareType;
		this.compareIntArrayValue = compareValue;
	}

	/**
	 * Constructor.
	 * @param fieldIndex The field index to search on.
	 * @param compareType The compare type.
	 * @param compareValue The string value to compare against.
	 */
	public SearchCriteria(int fieldIndex, int compareType, String compareValue){
		this.fieldIndex = fieldIndex;
		this.compareType = compareType;
		this.compareStringValue = compareValue;
	}
	
	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
	 */
	@Override
	public IBitConvertible create() {
		return new SearchCriteria();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
	 */
	@Override
	public int getByteSize() {
		int size = 2; // uint8 for fieldIndex, uint8 for compareType
		switch (this.compareType){
		case COMPARE_INT_EQUAL:
		case COMPARE_INT_MIN_INCLUSIVE:
		case COMPARE_INT_MAX_INCLUSIVE:
			size += 4;
			break;
		case COMPARE_INT_RANGE_INCLUSIVE:
		case COMPARE_INT_NUMBER_SET:
			size += 4;
			if (this.compareIntArrayValue != null){
				size = 6 + (this.compareIntArrayValue.length * 4);
			}
			break;
		case COMPARE_STRING_EQUAL_IGNORE_CASE:
		case COMPARE_STRING_SUBSTRING_IGNORE_CASE:
		case COMPARE_STRING_NOT_EQUAL:
		case COMPARE_STRING_STARTS_WITH_IGNORE_CASE:
			size += this.compareStringValue.length() + 1;
			break;
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
	 */
	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putUInt8(buffer, offset + index, this.fieldIndex);
		index += BitConverter.putUInt8(buffer, offset + index, this.compareType);
		switch (this.compareType){
		case COMPARE_INT_EQUAL:
		case COMPARE_INT_MIN_INCLUSIVE:
		case COMPARE_INT_MAX_INCLUSIVE:
			index += BitConverter.putInt32(0, buffer, offset + index, this.compareIntValue);
			break;
		case COMPARE_INT_RANGE_INCLUSIVE:
		case COMPARE_INT_NUMBER_SET:
			int intArrayCount = 0;
			if (this.compareIntArrayValue != null){
				intArrayCount = this.compareIntArrayValue.length;
			}
			index += BitConverter.putInt32(0, buffer, offset + index, intArrayCount);
			if (this.compareIntArrayValue != null){
				for (int arrayIndex=0; arrayIndex<intArrayCount; arrayIndex++){
					index += BitConverter.putInt32(0, buffer, offset + index, this.compareIntArrayValue[arrayIndex]);
				}
			}
			break;
		case COMPARE_STRING_EQUAL_IGNORE_CASE:
		case COMPARE_STRING_SUBSTRING_IGNORE_CASE:
		case COMPARE_STRING_NOT_EQUAL:
		case COMPARE_STRING_STARTS_WITH_IGNORE_CASE:
			index += BitConverter.putAsciiString(buffer, offset + index, this.compareStringValue, this.compareStringValue.length());
			index += BitConverter.putUInt8(buffer, offset + index, 0);
			break;
		}
		return index;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
	 */
	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		this.fieldIndex = BitConverter.getUInt8(buffer, offset + index);
		index++;
		this.compareType = BitConverter.getUInt8(buffer,offset + index);
		index++;
		switch (this.compareType){
		case COMPARE_INT_EQUAL:
		case COMPARE_INT_MIN_INCLUSIVE:
		case COMPARE_INT_MAX_INCLUSIVE:
			this.compareIntValue = BitConverter.getInt32(0, buffer, offset + index);
			index += 4;
			break;
		case COMPARE_INT_RANGE_INCLUSIVE:
		case COMPARE_INT_NUMBER_SET:
			int intArrayCount = BitConverter.getInt32(0, buffer, offset + index);
			index += 4;
			this.compareIntArrayValue = null;
			if (intArrayCount > 0){
				int intArrayIndex;
				this.compareIntArrayValue = new int[intArrayCount];
				for (intArrayIndex=0; intArrayIndex<intArrayCount; intArrayIndex++){
					this.compareIntArrayValue[intArrayIndex] = BitConverter.getInt32(0, buffer, offset + index);
					index += 4;
				}
			}
			break;
		case COMPARE_STRING_EQUAL_IGNORE_CASE:
		case COMPARE_STRING_SUBSTRING_IGNORE_CASE:
		case COMPARE_STRING_NOT_EQUAL:
		case COMPARE_STRING_STARTS_WITH_IGNORE_CASE:
			this.compareStringValue = BitConverter.getAsciiString(buffer, offset + index, 64);
			index += this.compareStringValue.length() + 1;
			break;
		}
		return index;
	}
	
}
