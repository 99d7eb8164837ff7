package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.StringTools;

/**
 * One listing decoded from a blob of consecutive strings, one per FieldHeader. The fixed-index
 * getters need at least REQUIRED_FIELD_COUNT fields, and a fill method must run first or
 * formattedData is null.
 */
public class Listing
{
	public static final int HOTSHEET_FLAG_INDEX = 0;
	public static final int AREA_INDEX = 1;
	public static final int ID_INDEX = 2;
	public static final int STATUS_INDEX = 3;
	public static final int LISTING_PRICE_INDEX = 4;
	public static final int CLASS_INDEX = 5;
	public static final int BEDROOMS_INDEX = 6;
	public static final int BATHROOMS_INDEX = 7;
	public static final int LISTING_AGENT_INDEX = 8;
	public static final int LISTING_AGENT_PHONE_INDEX = 9;
	public static final int LISTING_ADDRESS_INDEX = 10;
	/**
	 * Indices 0 to 10, hence 11.
	 */
	public static final int REQUIRED_FIELD_COUNT = 11;

	private MarketArea marketArea;

	// Field headers have list of consititutent data fields and their various attributes
	private FieldHeader[] fieldHeader;

	// Each array index represents a data field
	// Create strings from field header information, may want to lazy load (load on first use) this data
	private String[] formattedData;

	// Raw data, each array index represents a data field
	private String[] rawData;

	// Raw binary data "blob"
	private byte[] rawBinaryData;

	public static final CurrencyItem[] PRICE_CHOICES =
	{
			new CurrencyItem(0),
			new CurrencyItem(25000),
			new CurrencyItem(50000),
			new CurrencyItem(75000),
			new CurrencyItem(100000),
			new CurrencyItem(125000),
			new CurrencyItem(150000),
			new CurrencyItem(175000),
			new CurrencyItem(200000),
			new CurrencyItem(225000),
			new CurrencyItem(250000),
			new CurrencyItem(275000),
			new CurrencyItem(300000),
			new CurrencyItem(325000),
			new CurrencyItem(350000),
			new CurrencyItem(375000),
			new CurrencyItem(400000),
			new CurrencyItem(425000),
			new CurrencyItem(450000),
			new CurrencyItem(475000),
			new CurrencyItem(500000),
			new CurrencyItem(525000),
			new CurrencyItem(550000),
			new CurrencyItem(575000),
			new CurrencyItem(600000),
			new CurrencyItem(625000),
			new CurrencyItem(650000),
			new CurrencyItem(675000),
			new CurrencyItem(700000),
			new CurrencyItem(725000),
			new CurrencyItem(750000),
			new CurrencyItem(775000),
			new CurrencyItem(800000),
			new CurrencyItem(825000),
			new CurrencyItem(850000),
			new CurrencyItem(875000),
			new CurrencyItem(900000),
			new CurrencyItem(925000),
			new CurrencyItem(950000),
			new CurrencyItem(975000),
			new CurrencyItem(1000000),
			new CurrencyItem(1500000),
			new CurrencyItem(2000000),
			new CurrencyItem(2500000),
			new CurrencyItem(3000000),
			new CurrencyItem(3500000),
			new CurrencyItem(4000000),
			new CurrencyItem(4500000),
			new CurrencyItem(5000000),
			new CurrencyItem(5500000),
			new CurrencyItem(6000000),
			new CurrencyItem(6500000),
			new CurrencyItem(7000000),
			new CurrencyItem(7500000),
			new CurrencyItem(8000000),
			new CurrencyItem(9000000),
			new CurrencyItem(99999999),
	};

	/**
	 * Holds no data until fillStrings or fillStringsWithHotsheetDate runs.
	 */
	public Listing(FieldHeader[] fieldHeader, MarketArea marketArea)
	{
		this.fieldHeader = fieldHeader;
		this.marketArea = marketArea;
	}

	public FieldHeader[] getFieldHeader()
	{
		return fieldHeader;
	}

	public String[] getFormattedData()
	{
		return formattedData;
	}

	public String[] getRawData()
	{
		return rawData;
	}

	public byte[] getRawBinaryData()
	{
		return rawBinaryData;
	}

	/**
	 * Keeps a reference to entry, not a copy.
	 */
	public void fillStrings(byte[] entry)
	{
		// save off raw data
		rawBinaryData = entry;

		// Create array
		int len = fieldHeader.length;
		formattedData = new String[len];
		rawData = new String[len];

		// initialize start (first) index
		int index = 0;
		// Each field is followed by one terminator byte, hence the +1. With "AB" then "C", the
		// second field starts at 3.
		for (int i = 0; i < len; i++)
		{
			// parse new field
			String tmpStr = BitConverter.getAsciiString(entry, index, entry.length);

			// Move start (first) index ahead, past current field data
			index += tmpStr.length() + 1;

			// save off raw data
			rawData[i] = tmpStr;

			// Raw text is kept as well, because getListingPriceAsLong needs the digits before
			// currency formatting.
			formattedData[i] = formatString(tmpStr, fieldHeader[i], i);
		}
	}

	// Similar to "fillStrings" but handles extra hotsheet field - added date.
	public void fillStringsWithHotsheetDate(byte[] entry)
	{
		// save off raw data
		rawBinaryData = entry;

		// Create array
		int len = fieldHeader.length + 1;
		formattedData = new String[len];
		rawData = new String[len];

		// initialize start (first) index
		int index = 0;
		for (int i = 0; i < len; i++)
		{
			// parse new field
			String tmpStr = BitConverter.getAsciiString(entry, index, entry.length);

			// Move start (first) index ahead, past current field data
			index += tmpStr.length() + 1;

			// save off raw data
			rawData[i] = tmpStr;

			// The trailing extra field has no FieldHeader, so it is stored unformatted.
			if (i < (len - 1))
			{
				formattedData[i] = formatString(tmpStr, fieldHeader[i], i);
			}
			else
			{
				formattedData[i] = tmpStr;
			}
		}
	}

	public String getListingId()
	{
		return formattedData[ID_INDEX];
	}

	public String getListingPrice()
	{
		return formattedData[LISTING_PRICE_INDEX];
	}

	public String getListingAddress()
	{
		return formattedData[LISTING_ADDRESS_INDEX];
	}

	/**
	 * City and zip are appended only when non-empty, giving "address, city, zip".
	 */
	public String getFullListingAddress()
	{
		StringBuffer out = new StringBuffer();
		out.append(getListingAddress());

		String city = getListingCity();
		if ((city != null) && (city.length() > 0))
		{
			out.append(", " + city);
		}

		String zip = getListingZipCode();
		if ((zip != null) && (zip.length() > 0))
		{
			out.append(", " + zip);
		}

		return out.toString();
	}

	public String getFullListingAddressWithNewLines()
	{
		StringBuffer out = new StringBuffer();
		out.append(getListingAddress());

		String city = getListingCity();
		if ((city != null) && (city.length() > 0))
		{
			out.append("\r\n" + city);
		}

		String zip = getListingZipCode();
		if ((zip != null) && (zip.length() > 0))
		{
			out.append("\r\n" + zip);
		}

		return out.toString();
	}

	public String getListingAgentName()
	{
		return formattedData[LISTING_AGENT_INDEX];
	}

	public String getListingAgentPhone()
	{
		return formattedData[LISTING_AGENT_PHONE_INDEX];
	}

	/**
	 * Case-insensitive substring match where the first matching header wins; "zip" matches "Zip
	 * Code". Null gives -1.
	 */
	public int findFieldIndex(String fieldNameSubString)
	{
		int index = -1;

		if (fieldNameSubString != null)
		{
			fieldNameSubString = fieldNameSubString.toLowerCase();
			int count = fieldHeader.length;
			for (int i = 0; i < count; i++)
			{
				if (fieldHeader[i].fieldName.toLowerCase().indexOf(fieldNameSubString) != -1)
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public String getFieldDataByName(String fieldNameSubString)
	{
		int index = findFieldIndex(fieldNameSubString);
		// Gives "" when no header matches, so a missing city or zip just drops out of the full
		// address.
		return (index == -1) ? "" : formattedData[index];
	}

	public String getListingCity()
	{
		return getFieldDataByName("city");
	}

	public String getListingZipCode()
	{
		return getFieldDataByName("zip");
	}

	public String getAreaName()
	{
		return getMarketAreaString(AREA_INDEX, marketArea.areaList);
	}

	public String getStatusName()
	{
		return getMarketAreaString(STATUS_INDEX, marketArea.statusList);
	}

	public String getClassName()
	{
		return getMarketAreaString(CLASS_INDEX, marketArea.classList);
	}

	private String getMarketAreaString(int index, MarketAreaField[] list)
	{
		String text = formattedData[index];
		return getMarketAreaString(text, list);
	}

	// Static helper so the lookup can be used without a Listing instance.
	public static String getMarketAreaString(String text, MarketAreaField[] list)
	{
		// Returns the first description whose value equals text. With no match or a null list,
		// text comes back unchanged.
		if ((text != null) && (list != null))
		{
			int count = list.length;
			for (int i = 0; i < count; i++)
			{
				if (list[i].value.equals(text))
				{
					return list[i].description;
				}
			}
		}
		return text;
	}

	public long getListingPriceAsLong()
	{
		// Uses the raw value because formatting inserts separators; gives -1 when it does not
		// parse.
		return StringTools.parseUInt32(rawData[LISTING_PRICE_INDEX], 10, -1L);
	}

	public char getHotsheetType()
	{
		return Hotsheet.getHotsheetType(formattedData[HOTSHEET_FLAG_INDEX]);
	}

	public String getHotsheetDate()
	{
		// Only fillStringsWithHotsheetDate adds the extra element; otherwise the date is "Today".
		return (formattedData.length > fieldHeader.length) ? formattedData[fieldHeader.length] : "Today";
	}

	public boolean isHotsheet()
	{
		return Hotsheet.isHotsheet(formattedData[HOTSHEET_FLAG_INDEX]);
	}

	/**
	 * Parses only the nth field straight from the blob, without filling an instance.
	 */
	public static final String getFormattedString(FieldHeader[] fieldHeader, byte[] entry, int fieldIndex)
	{
		// parse new field
		String tmpStr = BitConverter.getNthAsciiString(entry, 0, fieldIndex);
		return formatString(tmpStr, fieldHeader[fieldIndex], fieldIndex);
	}

	public static final int getInt(FieldHeader[] fieldHeader, byte[] entry, int fieldIndex)
	{
		// Gives -1 when the field is not a number.
		return StringTools.parseInt32(BitConverter.getNthAsciiString(entry, 0, fieldIndex), 10, -1);
	}

	public static final String formatString(String tmpStr, FieldHeader fieldHeader, int fieldIndex)
	{
		// Parse fields of interest and perform data conversions / data manipulations when
		// necessary.  That is, format data for display.  Examples:
		// 1. Currency field: remove decimal and insert commas as needed
		// 2. Bathrooms field: stored in hundredths, shown with two decimals
		String str = tmpStr;
		// field type 2 is a list selection
		if (fieldHeader.fieldType == 2)
		{
			// convert to the index value of the list, then return accordingly
			int index = StringTools.parseInt32(tmpStr, 10, -1);
			// The list type is checked first, so a list field at the price index is never
			// currency-formatted. "1" with values {"No","Yes"} gives "Yes"; negative, too-large or
			// non-numeric input gives "".
			str = ((index < 0) || (index >= fieldHeader.enumValues.length)) ?
					"" : fieldHeader.enumValues[index];
		}
		else
		{
			if (fieldIndex == LISTING_PRICE_INDEX)
			{
				// format currency
				str = StringTools.formatCurrency(tmpStr);
			}
			else
			{
				if (fieldIndex == BATHROOMS_INDEX)
				{
					// Stored in hundredths: "250" becomes 2.5, shown with two decimals. Null or
					// empty passes through, and non-numeric text parses as 0.
					str = (tmpStr != null && ! tmpStr.equals("")) ? StringTools.formatDouble(StringTools.parseInt32(tmpStr,10,0) / 100.00, 2) : tmpStr;
				}
			}
		}

		return str;
	}
}
