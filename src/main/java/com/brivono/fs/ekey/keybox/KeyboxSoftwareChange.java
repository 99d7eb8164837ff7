package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;

/**
 * Fixed 28-byte record made of a UInt32 serial (4), the listing ID (16) and an Int64 time stamp
 * (8), in that order.
 */
public class KeyboxSoftwareChange implements IBitConvertible
{
   public static final int BYTE_SIZE = 28;
   public static final int ORDER     = 0;
   public static final int SERIAL_NUMBER_INDEX = 0;
   public static final int LISTING_ID_LENGTH = 16;
   
    
   // serial number of keybox
   public long serialNumber = 0;
   
   // time stamp of the change
   public long timeStamp;
   
   // listing id for keybox
   public String listingId;
   
   /**
    * <i>Constructor</i>
    */
   public KeyboxSoftwareChange()
   {
      // NO-OP
   }

   /**
    * <i>create</i> - Method description
    * 
    * @return Object
    */
   public IBitConvertible create()
   {
      return new KeyboxSoftwareChange();
   }
   
   /**
    * <i>getByteSize</i> - Method description
    * 
    * @return int
    */
   public int getByteSize()
   {
      return BYTE_SIZE;
   }
   
   /**
    * <i>put</i> - Method description
    * 
    * @param data    byte[]
    * @param offset int
    * @return int
    */
   public int put(byte[] data, int offset)
   {
      int origin = offset;
      offset += BitConverter.putUInt32(
         SERIAL_NUMBER_INDEX, data, offset, serialNumber);
      // The listing ID always takes 16 bytes whatever its length, so get can advance by the
      // constant.
      offset += BitConverter.putAsciiString(
         data, offset, listingId, LISTING_ID_LENGTH);
      offset += BitConverter.putInt64(
         ORDER, data, offset, timeStamp);
      return offset - origin;
   }

   /**
    * <i>get</i> - Method description
    * 
    * @param data          byte[]
    * @param offset       int
    * @return int
    */
   public int get(byte[] data, int offset)
   {
      int origin = offset;
      // The offset is advanced by hand after each read. The widths must add up to BYTE_SIZE.
      serialNumber = BitConverter.getUInt32(SERIAL_NUMBER_INDEX, data, offset);
      offset += 4;
      listingId = BitConverter.getAsciiString(data, offset, LISTING_ID_LENGTH);
      offset += LISTING_ID_LENGTH;
      timeStamp = BitConverter.getInt64(ORDER, data, offset);
      offset += 8;
      return offset - origin;
   }
}
