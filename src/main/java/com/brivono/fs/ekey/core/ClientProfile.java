/*
 * Stores a named, time-stamped note with a list of SearchCriteria and writes it as: name bytes and
 * a 0 terminator, an 8-byte time stamp, note bytes and a 0 terminator, a 4-byte criteria count,
 * then each criteria. marketArea and fieldHeader are not written; fieldHeader is used to map each
 * criteria's fieldIndex to a column. name and note must be non-null before getByteSize or put.
 */
package com.brivono.fs.ekey.core;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

import java.util.Vector;

public class ClientProfile implements IBitConvertible
{
	/**
	 * Upper bounds passed to the string reader in get.
	 */
	public static final int MAX_NAME_LENGTH = 64;
	public static final int MAX_NOTE_LENGTH = 500;
	
	public String name;
	public long timeStamp;
	public String note;
	public final Vector searchCriteria = new Vector();
	
	public MarketArea marketArea;
	public FieldHeader [] fieldHeader;
	
	public IBitConvertible create()
	{
		return new ClientProfile();
	}
	
	public int getByteSize()
	{
		int size = 0;
		// Name "abc", empty note and no criteria give 3+1+8 + 0+1+4 = 17 bytes.
		size = size + name.length() + 1 + 8;
		size = size + note.length() + 1 + 4;
		for(int i=0; i<searchCriteria.size(); i++)
		{
			SearchCriteria sc = (SearchCriteria)searchCriteria.elementAt(i);
			size += sc.getByteSize();
		}
		return size;
	}
	
	public int put(byte [] buffer, int index)
	{
		int count = 0;
		count += BitConverter.putAsciiString(buffer, index+count, name, name.length());
		// The 0 terminator is what get relies on to find where the string ends.
		count += BitConverter.putUInt8(buffer, index+count, 0);
		count += BitConverter.putInt64(0, buffer, index+count, timeStamp);
		count += BitConverter.putAsciiString(buffer, index+count, note, note.length());
		count += BitConverter.putUInt8(buffer, index+count, 0);
		int scCount = searchCriteria.size();
		count += BitConverter.putInt32(0, buffer, index+count, scCount);
		for(int i=0; i<searchCriteria.size(); i++)
		{
			SearchCriteria sc = (SearchCriteria)searchCriteria.elementAt(i);
			count += sc.put(buffer, index+count);
		}
		return count;
	}
	
	public int get(byte [] buffer, int index)
	{
		int count = 0;
		name = BitConverter.getAsciiString(buffer, index+count, ClientProfile.MAX_NAME_LENGTH);
		// Advances by the string length plus its terminator, mirroring put.
		count = count + name.length() + 1;
		timeStamp = BitConverter.getInt64(0, buffer, index+count);
		count += 8;
		note = BitConverter.getAsciiString(buffer, index+count, ClientProfile.MAX_NOTE_LENGTH);
		count = count + note.length() + 1;
		int scCount = BitConverter.getInt32(0, buffer, index+count);
		count += 4;
		// Existing criteria are dropped so repeated reads do not accumulate.
		searchCriteria.removeAllElements();
		for(int i=0; i<scCount; i++)
		{
			SearchCriteria sc = new SearchCriteria();
			count += sc.get(buffer, index+count);
			searchCriteria.addElement(sc);
		}
		
		return count;
	}
	
	public SearchCriteria [] buildSearchCriteria()
	{
		// One slot per field header, indexed by fieldIndex; fields without criteria stay null, a
		// later duplicate overwrites an earlier one, and indexes past the end are dropped.
		SearchCriteria [] sc = new SearchCriteria[fieldHeader.length];
		int count = searchCriteria.size();
		for(int i=0; i<count; i++)
		{
			SearchCriteria tmp = (SearchCriteria)searchCriteria.elementAt(i);
			if(tmp.fieldIndex < sc.length)
				sc[tmp.fieldIndex] = tmp;
		}
		
		return sc;
	}
	
	public Vector getSelectedFieldHeaders()
	{
		// Headers come back in criteria order and can repeat if two criteria share a fieldIndex.
		Vector v = new Vector();
		
		int count = searchCriteria.size();
		for(int i=0; i<count; i++)
		{
			SearchCriteria tmp = (SearchCriteria)searchCriteria.elementAt(i);
			if(tmp.fieldIndex < fieldHeader.length)
				v.addElement(fieldHeader[tmp.fieldIndex]);
		}
		
		return v;
	}
}
