package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.CalendarTime;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.tools.StringTools;

/**
 * Keybox state kept as a byte record. The layout is a fixed head, then null-terminated strings,
 * with the business card between the MLS name and the agent note. put, get and getByteSize must
 * all keep that same field order.
 */
public class KeyboxSnapshot implements IBitConvertible
{
   /**
    * This is the order argument for the serial number's UInt32. put and get must pass the same
    * value.
    */
   public static final int KEYBOX_SERIAL_NUMBER_ORDER  = 0;
   public static final int KEYBOX_SERIAL_NUMBER_OFFSET = 0;
   /**
    * The battery status is copied raw in put and get, always exactly this many bytes.
    */
   public static final int BATTERY_STATUS_LENGTH       = 11;
   public static final int OPERATIONAL_FLAGS_ORDER     = 0;
   /**
    * put and get pass the literal 1 for the owner serial, which is the same value as this
    * constant.
    */
   public static final int OWNER_SERIAL_ORDER          = 1;   
   /**
    * The programming, shackle and CBS codes take exactly these widths with no terminator. get
    * advances by the full width whatever the decoded string's length.
    */
   public static final int PROGRAMMING_CODE_LENGTH     = 4;
   public static final int SHACKLE_CODE_LENGTH         = 4;
   /**
    * These string limits only bound what get reads. put writes each string at its own length, so
    * values must stay within them to read back unchanged.
    */
   public static final int LISTING_ID_LENGTH           = 16;
   public static final int CBS_CODE_LENGTH             = 7;
   public static final int LISTING_ADDRESS_LENGTH      = 40;
   public static final int MLS_NAME_LENGTH             = 30;
   public static final int CLIENT_NAME_LENGTH          = 20;
   public static final int OCCUPANT_NAME_LENGTH        = 20;
   public static final int LISTING_DATE_LENGTH         = 8; 
   public static final int AGENT_NOTE_LENGTH           = 500;
   public static final int LISTING_FLYER_LENGTH        = 500;
   
   // size of the fixed fields plus the null terminators of the strings
   public static final int FIXED_BYTE_SIZE = 63;
   
   /**
    * The string limits add 16+8+40+20+20+30+500+500 = 1134 bytes over FIXED_BYTE_SIZE, giving
    * 1197. The remaining 185 must cover the business card.
    */
   public static final int MAX_BYTE_SIZE = 1382;
   
   // Operational Flags
   public static final int OP_FLAG_CBS                          = 1;
   public static final int OP_FLAG_TIME_ACCESS                  = 2;
   public static final int OP_FLAG_CHECK_OWNER_FOR_PROGRAMMING  = 8;
   public static final int OP_FLAG_CHECK_OWNER_FOR_READ_LOG     = 4;
   public static final int OP_FLAG_CHECK_OWNER_FOR_RELEASE_SHACKLE = 16;
   
   // ECore onLine Flags
   public static final int E_FLAG_SOURCE_REQUIRED   = 1;
   public static final int E_FLAG_FEEDBACK_REQUIRED = 2;
    
   // serial number of keybox
   public long         serialNumber = 0;
   
   // time stamp of the snapshot
   public final CalendarTime timeStamp = new CalendarTime();

   // packed BCD representing the keyboxes raw battery status
   public final byte[] rawBatteryStatus = new byte[BATTERY_STATUS_LENGTH];

   // serial number of the current owner's key
   public long ownerSerialNumber;
   private static String EXTRA_FLYER_NOTE_CHARS = "\r\n";
   
   // programming code
   public String       programmingCode = "";
   
   // shackle code used to open the shackle  
   public String       shackleCode = "";
   
   // CBS Code
   public String       cbsCode = "";
   
   // operational flags: See OP_FLAG_xxx
   public int          operationalFlags = 0;
   
   // time access windows
   public final TimeAccess timeAccess1 = new TimeAccess();
   public final TimeAccess timeAccess2 = new TimeAccess();
   public final TimeAccess timeAccess3 = new TimeAccess();
   public final TimeAccess timeAccess4 = new TimeAccess();

   // ECore onLine Flags
   public int          eFlags = 0;
   
   // identifies the listing
   public String       listingID = "";

   // name(s) of client(s)
   public String       clientName = "";

   // name of current occupant
   public String       occupantName = "";

   // date that listing is taken (CCYYMMDD)
   public String       listingDate = "";
   
   // MLS Name
   public String       mlsName = "";
   
   // address of listing
   public String       listingAddress = "";
   
   // business card
   public final BusinessCard businessCard = new BusinessCard();
   
   // agent note
   public String       agentNote = "";
   
   // listing flyer text
   public String       listingFlyer = "";
   
   /**
    * Address, flyer and agent note use the _CRLF set. The other text fields use the plain set.
    */
   public static final String VALID_LISTING_ID_CHARS       = CoreTools.VALID_ASCII_CHARS;
   public static final String VALID_LISTING_ADDRESS_CHARS  = CoreTools.VALID_ASCII_CHARS_CRLF;
   public static final String VALID_MLS_NAME_CHARS         = CoreTools.VALID_ASCII_CHARS;
   public static final String VALID_CLIENT_NAME_CHARS      = CoreTools.VALID_ASCII_CHARS;
   public static final String VALID_OCCUPANT_NAME_CHARS    = CoreTools.VALID_ASCII_CHARS;
   public static final String VALID_LISTING_FLYER_CHARS    = CoreTools.VALID_ASCII_CHARS_CRLF;
   public static final String VALID_AGENT_NOTE_CHARS       = CoreTools.VALID_ASCII_CHARS_CRLF;
   
   /**
    * <i>Constructor</i>
    */
   public KeyboxSnapshot()
   {
      // clear leaves every string empty rather than null, so getByteSize and put can call length()
      // on a new object.
      clear();   
   }
   
   /**
    * copySessionData
    * 
    * @param sessionData KeyboxSessionSummary
    */
   public void copySessionData(KeyboxSessionSummary sessionData)
   {
      // Only the serial number, time stamp and battery status come from the session. All other
      // fields keep their current values.
      serialNumber = sessionData.serialNumber;
      timeStamp.copy(sessionData.time);
      // This copies BATTERY_STATUS_LENGTH bytes, so the session array must hold at least that
      // many.
      System.arraycopy(
         sessionData.rawBatteryStatus, 0, rawBatteryStatus, 0,         rawBatteryStatus.length);        
   }
      
   /**
    * <i>clear</i> - Method description
    */
   public void clear()
   {
      serialNumber = 0;
      timeStamp.clear();
      
      // clear the raw battery status
      BitConverter.zeroBytes(rawBatteryStatus, 0, rawBatteryStatus.length);
      
      ownerSerialNumber = 0;
      programmingCode = "";
      shackleCode = "";
      cbsCode = "";
      operationalFlags = 0;
      timeAccess1.setToUnused();
      timeAccess2.setToUnused();
      timeAccess3.setToUnused();
      timeAccess4.setToUnused();
      
      eFlags = 0;
      listingID = "";
      clientName = "";
      occupantName = "";
      listingDate = "";
      mlsName = "";
      listingAddress = "";
      businessCard.clear();
      agentNote = "";
      listingFlyer = "";
   }
   
   /**
    * <i>copy</i> - Method description
    * 
    * @param snapshot KeyboxSnapshot
    */
   public void copy(KeyboxSnapshot snapshot)
   {
      // Strings are immutable and can be shared. The time stamp, time windows and business card
      // are copied into rather than replaced, so this object keeps its own final instances.
      serialNumber = snapshot.serialNumber;
      timeStamp.copy(snapshot.timeStamp);
      System.arraycopy(
         snapshot.rawBatteryStatus, 0, rawBatteryStatus, 0,         rawBatteryStatus.length);
      ownerSerialNumber = snapshot.ownerSerialNumber;
      programmingCode = snapshot.programmingCode;
      shackleCode = snapshot.shackleCode;
      cbsCode = snapshot.cbsCode;
      operationalFlags = snapshot.operationalFlags;
      timeAccess1.copy(snapshot.timeAccess1);
      timeAccess2.copy(snapshot.timeAccess2);
      timeAccess3.copy(snapshot.timeAccess3);
      timeAccess4.copy(snapshot.timeAccess4);
      eFlags = snapshot.eFlags;
      listingID = snapshot.listingID;
      clientName = snapshot.clientName;
      occupantName = snapshot.occupantName;
      listingDate = snapshot.listingDate;
      mlsName = snapshot.mlsName;
      listingAddress = snapshot.listingAddress;
      businessCard.copy(snapshot.businessCard);
      agentNote = snapshot.agentNote;
      listingFlyer = snapshot.listingFlyer;
   }
   
   /**
    * <i>areEqual</i> method returns true when two snapshots serialize to 
    * the same bytes, or are both null.
    * @param lhs
    * @param rhs
    * @return
    */
   public static boolean areEqual(KeyboxSnapshot lhs, KeyboxSnapshot rhs)
   {
      // Equality is by serialized bytes, so every field put writes takes part.
      boolean areEqual = true;
      if (lhs == null && rhs == null)
      {
         // NO-OP
      }
      else if (lhs == null || rhs == null)
      {
         areEqual = false;
      }
      else
      {
         int lhsSize = lhs.getByteSize();
         int rhsSize = rhs.getByteSize();
         // Sizes are compared first, so records of different length are rejected without
         // serializing either one.
         if (lhsSize != rhsSize)
         {
            areEqual = false;
         }
         else
         {
            // write the data to bytes and do a binary compare
            byte[] lhsBuffer = new byte[lhsSize];
            // Each buffer is sized by getByteSize, so put must write exactly that many bytes or it
            // runs past the end.
            lhs.put(lhsBuffer, 0);
            byte[] rhsBuffer = new byte[rhsSize];
            rhs.put(rhsBuffer, 0);
            for (int i = 0; i < lhsSize; i++)
            {
               if (lhsBuffer[i] != rhsBuffer[i])
               {
                  areEqual = false;
                  break;
               }
            }
         }
      }
      return areEqual;
   }
   
   /**
    * <i>create</i> - Method description
    * 
    * @return Object
    */
   public IBitConvertible create()
   {
      return new KeyboxSnapshot();
   }

   /**
    * <i>getByteSize</i> - Method description
    * 
    * @return int
    */
   public int getByteSize()
   {
      // Of the 63 fixed bytes, the fields put writes directly take 49 (4+11+4+4+4+7+2+12+1) and
      // the eight string terminators take 8. timeStamp's bytes make up the rest. Any field added
      // to put needs a matching change here.
      int byteSize = FIXED_BYTE_SIZE;
      byteSize += businessCard.getByteSize();
      // Each string adds one byte per char, matching put, which writes length() bytes. Its
      // terminator is already counted in FIXED_BYTE_SIZE.
      byteSize += listingID.length();
      byteSize += listingDate.length();
      byteSize += listingAddress.length();
      byteSize += clientName.length();
      byteSize += occupantName.length();
      byteSize += mlsName.length();
      byteSize += agentNote.length();
      byteSize += listingFlyer.length();
      return byteSize;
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
      // This returns the bytes written, which must equal getByteSize. The buffer needs that much
      // room from offset.
      int origin = offset;
      offset += BitConverter.putUInt32(
         KEYBOX_SERIAL_NUMBER_ORDER, data, offset, serialNumber);
      offset += timeStamp.put(data, offset);
      offset += BitConverter.copyBytes(
         rawBatteryStatus, 0, data, offset, rawBatteryStatus.length);
      offset += BitConverter.putUInt32(1, data, offset, ownerSerialNumber);
      offset += BitConverter.putAsciiString(
         data, offset, programmingCode, PROGRAMMING_CODE_LENGTH);
      offset += BitConverter.putAsciiString(
         data, offset, shackleCode, SHACKLE_CODE_LENGTH);         
      offset += BitConverter.putAsciiString(
         data, offset, cbsCode, CBS_CODE_LENGTH);
      offset += BitConverter.putUInt16(
         OPERATIONAL_FLAGS_ORDER, data, offset, operationalFlags);
      offset += timeAccess1.put(data, offset);
      offset += timeAccess2.put(data, offset);
      offset += timeAccess3.put(data, offset);
      offset += timeAccess4.put(data, offset);      
      offset += BitConverter.putUInt8(data, offset, eFlags);
      // Variable strings are written at their own length, followed by a zero byte. The order
      // listing ID, date, address, client, occupant, MLS name must match get.
      offset += BitConverter.putAsciiString(
         data, offset, listingID, listingID.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, listingDate, listingDate.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, listingAddress, listingAddress.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, clientName, clientName.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, occupantName, occupantName.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, mlsName, mlsName.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      // The business card sits between the MLS name and the agent note in both put and get.
      offset += businessCard.put(data, offset);
      offset += BitConverter.putAsciiString(
         data, offset, agentNote, agentNote.length());
      offset += BitConverter.putUInt8(data, offset, 0);
      offset += BitConverter.putAsciiString(
         data, offset, listingFlyer, listingFlyer.length());
      offset += BitConverter.putUInt8(data, offset, 0);            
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
      // This returns the bytes consumed, so a caller can read a following record right after it.
      int origin = offset;
      serialNumber = BitConverter.getUInt32(
         KEYBOX_SERIAL_NUMBER_ORDER, data, offset);
      // The scalar reads return values only, so each width is added to offset by hand here and
      // below.
      offset += 4;
      offset += timeStamp.get(data, offset);
      offset += BitConverter.copyBytes(
         data, offset, rawBatteryStatus, 0, rawBatteryStatus.length);
      ownerSerialNumber = BitConverter.getUInt32(1, data, offset);
      offset += 4;
      programmingCode = BitConverter.getAsciiString(
         data, offset, PROGRAMMING_CODE_LENGTH);
      offset += PROGRAMMING_CODE_LENGTH;
      shackleCode = BitConverter.getAsciiString(
         data, offset, SHACKLE_CODE_LENGTH);
      offset += SHACKLE_CODE_LENGTH;      
      cbsCode = BitConverter.getAsciiString(
         data, offset, CBS_CODE_LENGTH);
      offset += CBS_CODE_LENGTH;
      operationalFlags = BitConverter.getUInt16(
         OPERATIONAL_FLAGS_ORDER, data, offset);
      offset += 2;
      offset += timeAccess1.get(data, offset);
      offset += timeAccess2.get(data, offset);
      offset += timeAccess3.get(data, offset);
      offset += timeAccess4.get(data, offset);
      eFlags = BitConverter.getUInt8(data, offset);
      offset += 1;
      
      // dynamic data
      listingID = BitConverter.getAsciiString(
         data, offset, LISTING_ID_LENGTH);
      offset += listingID.length();
      offset += 1; // skip null terminator
      listingDate = BitConverter.getAsciiString(
         data, offset, LISTING_DATE_LENGTH);
      offset += listingDate.length();
      offset += 1; // skip null terminator
      listingAddress = BitConverter.getAsciiString(
         data, offset, LISTING_ADDRESS_LENGTH);
      offset += listingAddress.length();
      offset += 1; // skip null terminator
      clientName = BitConverter.getAsciiString(
         data, offset, CLIENT_NAME_LENGTH);
      offset += clientName.length();
      offset += 1; // skip null terminator
      occupantName = BitConverter.getAsciiString(
         data, offset, OCCUPANT_NAME_LENGTH);
      offset += occupantName.length();
      offset += 1; // skip null terminator
      mlsName = BitConverter.getAsciiString(
         data, offset, MLS_NAME_LENGTH);
      offset += mlsName.length();
      offset += 1; // skip null terminator
      offset += businessCard.get(data, offset);
      agentNote = BitConverter.getAsciiString(
         data, offset, AGENT_NOTE_LENGTH);
      offset += agentNote.length();
      offset += 1; // skip null terminator
      listingFlyer = BitConverter.getAsciiString(
         data, offset, LISTING_FLYER_LENGTH);
      offset += listingFlyer.length();
      offset += 1; // skip null terminator
      return offset - origin;
   }
   
   /**
    * Method returns true if the specified operational flag is set.
    * @param opFlag operational flag. See <i>OP_FLAG_XXX</i>.
    * @return boolean
    */
   public boolean getOpFlag(int opFlag)
   {
      return BitConverter.isBitSet(operationalFlags, opFlag);
   }
   
   /**
    * Method returns whether the specified <i>ECore onLine</i> feature is 
    * supported, or not.
    * 
    * @param eFlag eFlag
    * @return boolean
    */
   public boolean getEFlag(int eFlag)
   {
      return BitConverter.isBitSet(eFlags, eFlag);
   }

   /**
    * <i>getRemainingBatteryLevel</i> - Method description
    * 
    * @return int
    */
   public int getRemainingBatteryLevel()
   {
      // Only the first battery status byte is used, decoded as packed BCD, so 0x75 gives 75.
      return BitConverter.getBCD8(rawBatteryStatus, 0);
   }
   
   /**
    * Method returns whether or not the specified character represents a 
    * valid listing id char.  The main purpose of this method is to provide 
    * and early validation before the listing ID is sent to the keybox.
    * @param validChar
    * @return
    */
   public static final boolean isValidListingIdChar(char validChar)
   {
      return VALID_LISTING_ID_CHARS.indexOf(validChar) != -1;
   }
   
   /**
    * Method returns true when the specified character represents a valid
    * listing address char, or not.
    * @param validChar
    * @return
    */
   public static final boolean isValidListingAddressChar(char validChar)
   {
      return VALID_LISTING_ADDRESS_CHARS.indexOf(validChar) != -1;
   }

   /**
    * Method returns whether or not the specified character represents a 
    * valid mls char.  The main purpose of this method is to provide 
    * and early validation before the mls name is sent to the keybox.
    * @param validChar
    * @return
    */
   public static final boolean isValidMlsNameChar(char validChar)
   {
      return VALID_MLS_NAME_CHARS.indexOf(validChar) != -1;
   }

   /**
    * Method returns whether or not the specified character represents a 
    * valid client name char.  The main purpose of this method is to provide 
    * and early validation before the client name is sent to the keybox.
    * @param validChar
    * @return
    */
   public static final boolean isValidClientNameChar(char validChar)
   {
      return VALID_CLIENT_NAME_CHARS.indexOf(validChar) != -1;
   }

   /**
    * Method returns whether or not the specified character represents a 
    * valid occupant name char.  The main purpose of this method is to provide 
    * and early validation before the occupant name is sent to the keybox.
    * @param validChar
    * @return
    */
   public static final boolean isValidOccupantNameChar(char validChar)
   {
      return VALID_OCCUPANT_NAME_CHARS.indexOf(validChar) != -1;
   }
   
   /**
    * Method returns true when the specified character reprsents a vaild
    * ilsting flyer char.
    * @param validChar
    * @return
    */
   public static final boolean isValidListingFlyerChar(char validChar)
   {
      return VALID_LISTING_FLYER_CHARS.indexOf(validChar) != -1;
   }
   
   /**
    * Method returns true when the specified character represents a valid 
    * agent note char, or not.
    * @param validChar
    * @return
    */
   public static final boolean isValidAgentNoteChar(char validChar)
   {
      return VALID_AGENT_NOTE_CHARS.indexOf(validChar) != -1;
   }
   
   /**
    * Only an 8-digit value is reformatted, with chars 0-3 as year, 4-5 as month and 6-7 as day.
    * Anything else, null included, is returned as stored.
    */
   public String formatListingDate() 
   {
      String formattedDate;
      try 
      {
         if (listingDate == null || listingDate.length() != 8 || !StringTools.isDigits(listingDate))
         {
            formattedDate = listingDate;
         }
         else 
         {
            int year  = Integer.parseInt(listingDate.substring(0, 4), 10);
            int month = Integer.parseInt(listingDate.substring(4, 6), 10);
            int day   = Integer.parseInt(listingDate.substring(6, 8), 10);
            formattedDate = DateTools.formatUnitedStates(year, month, day);
         }         
      } 
      catch (Exception ex) 
      {
         // Any failure while parsing or formatting returns the raw string instead of throwing.
         formattedDate = listingDate;
      }
      return formattedDate;
   }
   
   /**
    * Method returns true when feedback is required by the agent. 
    * @return feedback required, or not.
    */
   public final boolean isFeedbackRequired()
   {
      return getEFlag(E_FLAG_FEEDBACK_REQUIRED);
   }

   /**
    * Method returns true when cbs is required by the agent. 
    * @return cbs required, or not.
    */
   public final boolean isCbsRequired()
   {
      return getOpFlag(OP_FLAG_CBS);
   }

   /**
    * Method returns true when time access is enabled. 
    * @return time access enabled, or not.
    */
   public final boolean isTimedAccessEnabled()
   {
      return getOpFlag(OP_FLAG_TIME_ACCESS);
   }
}
