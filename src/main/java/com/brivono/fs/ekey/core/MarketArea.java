package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Market area with its class, area and status lists.
 */
public class MarketArea implements IBitConvertible {

	public static final int FIXED_BYTE_SIZE = 26;
	/** The max total listings. */
	public int maxTotalListings = 0;

	/** The selected listings. */
	public int selectedListings = 0;

	/** The max device listings. */
	public int maxDeviceListings = 0;

	/** The min price. */
	public int minPrice = 0;

	/** The max price. */
	public int maxPrice = 0;

	/** The  class list. */
	public MarketAreaField[] classList = null;

	/** The area list. */
	public MarketAreaField[] areaList = null;

	/** The status list. */
	public MarketAreaField[] statusList = null;

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#create()
	 */
	@Override
	public IBitConvertible create() {
		return new MarketArea();
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#getByteSize()
	 */
	@Override
	public int getByteSize() {
		int length = FIXED_BYTE_SIZE;
		if (classList != null){
			for (int index=0; index<classList.length; index++){
				length += classList[index].getByteSize();
			}
		}
		if (areaList != null){
			for (int index=0; index<areaList.length; index++){
				length += areaList[index].getByteSize();
			}
		}
		if (statusList != null){
			for (int index=0; index<statusList.length; index++){
				length += statusList[index].getByteSize();
			}
		}
		return length;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#put(byte[], int)
	 */
	@Override
	public int put(byte[] buffer, int offset) {
		int index = 0;
		index += BitConverter.putInt32(0, buffer, offset+index, this.maxTotalListings);
		index += BitConverter.putInt32(0, buffer, offset+index, this.selectedListings);
		index += BitConverter.putInt32(0, buffer, offset+index, this.maxDeviceListings);
		index += BitConverter.putInt32(0, buffer, offset+index, this.minPrice);
		index += BitConverter.putInt32(0, buffer, offset+index, this.maxPrice);
		// a missing list is written as an empty one, since get() always reads the count
		if (classList != null){
			index += BitConverter.putUInt16(0, buffer, offset+ index, classList.length);
			for (int subIndex=0; subIndex<classList.length; subIndex++){
				index += classList[subIndex].put(buffer, offset+index);
			}
		}
		else{
			index += BitConverter.putUInt16(0, buffer, offset+ index, 0);
		}
		if (areaList != null){
			index += BitConverter.putUInt16(0, buffer, offset+ index, areaList.length);
			for (int subIndex=0; subIndex<areaList.length; subIndex++){
				index += areaList[subIndex].put(buffer, offset+index);
			}
		}
		else{
			index += BitConverter.putUInt16(0, buffer, offset+ index, 0);
		}
		if (statusList != null){
			index += BitConverter.putUInt16(0, buffer, offset+ index, statusList.length);
			for (int subIndex=0; subIndex<statusList.length; subIndex++){
				index += statusList[subIndex].put(buffer, offset+index);
			}
		}
		else{
			index += BitConverter.putUInt16(0, buffer, offset+ index, 0);
		}
		return index;
	}

	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.tools.IBitConvertible#get(byte[], int)
	 */
	@Override
	public int get(byte[] buffer, int offset) {
		int index = 0;
		this.maxTotalListings = BitConverter.getInt32(0, buffer, offset+index);
		index += 4;
		this.selectedListings = BitConverter.getInt32(0, buffer, offset+4);
		index += 4;
		this.maxDeviceListings = BitConverter.getInt32(0, buffer, offset+8);
		index += 4;
		this.minPrice = BitConverter.getInt32(0, buffer, offset+12);
		index += 4;
		this.maxPrice = BitConverter.getInt32(0, buffer, offset+16);
		index += 4;
		int indexCount = BitConverter.getUInt16(0, buffer, offset+20);
		index += 2;
		this.classList = new MarketAreaField[indexCount];
		for (int subIndex=0; subIndex<indexCount; subIndex++){
			this.classList[subIndex] = new MarketAreaField(subIndex);
			index += this.classList[subIndex].get(buffer, offset+index);
		}
		indexCount = BitConverter.getUInt16(0, buffer, offset+index);
		index += 2;
		this.areaList = new MarketAreaField[indexCount];
		for (int subIndex=0; subIndex<indexCount; subIndex++){
			this.areaList[subIndex] = new MarketAreaField(subIndex);
			index += this.areaList[subIndex].get(buffer, offset+index);
		}
		indexCount = BitConverter.getUInt16(0, buffer, offset+index);
		index += 2;
		this.statusList = new MarketAreaField[indexCount];
		for (int subIndex=0; subIndex<indexCount; subIndex++){
			this.statusList[subIndex] = new MarketAreaField(subIndex);
			index += this.statusList[subIndex].get(buffer, offset+index);
		}
		return index;
	}

	/**
	 * Helper method to get a comma delimited list of the selected values from the list.
	 * @param list The array to convert.
	 * @return The resulting comma delimited list.
	 */
	protected static String getEnumList(MarketAreaField[] list){
		StringBuffer sb = new StringBuffer();
		for (int index=0, count=list.length; index<count; index++){
			if (list[index].selected){
				if (sb.length() > 0){
					sb.append(",");
				}
				sb.append(list[index].value);
			}
		}
		return sb.toString();
	}

	/***
	 * Helper method to get a comma delimited list of the selected descriptions from the list.
	 * @param list The array to convert.
	 * @return The resulting comma delimited list.
	 */
	protected static String getFormattedEnumList(MarketAreaField[] list){
		StringBuffer sb = new StringBuffer();
		for (int index=0, count=list.length; index<count; index++){
			if (list[index].selected){
				if (sb.length() > 0){
					sb.append(",");
				}
				if (list[index].description.length() > 0){
					sb.append(list[index].description);
				}
				else{
					sb.append(list[index].value);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Helper method to get the number of selected items in the list.
	 * @param list The list to use.
	 * @return The count of selected items.
	 */
	protected static int getSelectedCount(MarketAreaField[] list){
		int count = 0;
		for (int index=0, limit=list.length; index<limit; index++){
			if (list[index].selected){
				count++;
			}
		}
		return count;
	}

	/**
	 * Helper method to get a comma delimited list of the selected values from the areaList field.
	 * @return The selected values.
	 */
	public String getSelectedAreaList(){
		return getEnumList(this.areaList);
	}

	/**
	 * Helper method to get a comma delimited list of the selected descriptions/values from the areaList field.
	 * @return The selected descriptions/values.
	 */
	public String getFormattedSelectedAreaList(){
		return getFormattedEnumList(this.areaList);
	}

	/**
	 * Helper method to get a comma delimited list of the selected values from the classList field.
	 * @return The selected values.
	 */
	public String getSelectedClassList(){
		return getEnumList(this.classList);
	}

	/**
	 * Helper method to get a comma delimited list of the selected descriptions/values from the classList field.
	 * @return The selected descriptions/values.
	 */
	public String getFormattedSelectedClassList(){
		return getFormattedEnumList(this.classList);
	}

	/**
	 * Helper method to get a comma delimited list of the selected values from the statusList field.
	 * @return The selected values.
	 */
	public String getSelectedStatusList(){
		return getEnumList(this.statusList);
	}

	/**
	 * Helper method to get a comma delimited list of the selected descriptions/values from the statusList field.
	 * @return The selected descriptions/values.
	 */
	public String getFormattedSelectedStatusList(){
		return getFormattedEnumList(this.statusList);
	}

	/**
	 * Helper method to get a count of the selected areas.
	 * @return The count.
	 */
	public int getSelectedAreaCount(){
		return getSelectedCount(this.areaList);
	}

	/**
	 * Helper method to get a count of the selected classes.
	 * @return The count.
	 */
	public int getSelectedClassCount(){
		return getSelectedCount(this.classList);
	}

	/**
	 * Helper method to get a count of the selected statuses.
	 * @return The count.
	 */
	public int getSelectedStatusCount(){
		return getSelectedCount(this.statusList);
	}

	/**
	 * Helper method to get a count of the total areas.
	 * @return The count.
	 */
	public int getTotalAreaCount(){
		return this.areaList != null ? this.areaList.length : 0;
	}

	/**
	 * Helper method to get a count of the total classes.
	 * @return The count.
	 */
	public int getTotalClassCount(){
		return this.classList != null ? this.classList.length : 0;
	}

	/**
	 * Helper method to get a count of the total statuses.
	 * @return The count.
	 */
	public int getTotalStatusCount(){
		return this.statusList != null ? this.statusList.length : 0;
	}

	/**
	 * Helper method to retrieve a particular array based on the field index/
	 * @param listingFieldIndex The field index.
	 * @return The resulting array, null if invalid.
	 */
	public MarketAreaField[] getFields(int listingFieldIndex){
		MarketAreaField[] ary = null;
		switch (listingFieldIndex){
		case 5: /* class */
			ary = this.classList;
			break;
		case 1: /* area */
			ary = this.areaList;
			break;
		case 3: /* status */
			ary = this.statusList;
			break;
		}
		return ary;
	}
}
