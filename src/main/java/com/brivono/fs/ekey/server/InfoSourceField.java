/*
 * Describes one field of an info source record and offers static helpers over arrays of fields.
 * fillFromXml reads a field's attributes from a node and maps its data-type text to one of the
 * TYPE_ codes. stringToType and typeToString convert between those codes and text. getKeyFields
 * gathers the array positions of key fields in ascending order, and calculateMaxDataSize sums
 * field sizes into the largest record byte count.
 */
package com.brivono.fs.ekey.server;

import java.util.Vector;

import org.kxml2.kdom.Element;

public class InfoSourceField
{
   public static final int    TYPE_UINT8 = 0;
   public static final int    TYPE_UINT16 = 1;
   public static final int    TYPE_UINT32 = 2;
   public static final int    TYPE_INT8 = 3;
   public static final int    TYPE_INT16 = 4;
   public static final int    TYPE_INT32 = 5;
   public static final int    TYPE_CHAR = 6;
   public static final int    TYPE_EMBEDDED = 7;

   public String              name = "";
   public String              dataType = "";
   public int                 size = 0;
   public int                 order = 0;
   public boolean             isKey = false;
   /**
    * Stays -1 until fillFromXml sets it, and remains -1 when the DataType text matches no known
    * name.
    */
   public int                 type = -1;

   /**
    * The node needs Name, DataType, IsKey, Size and SortOrder attributes. If Size or SortOrder is
    * missing or not a base-10 integer, Integer.parseInt throws NumberFormatException, leaving
    * name, dataType and type already set.
    */
   public void fillFromXml(Element dsFieldNode)
   {
      this.name = dsFieldNode.getAttributeValue("", "Name");
      this.dataType = dsFieldNode.getAttributeValue("", "DataType");
      this.type = InfoSourceField.stringToType(this.dataType);
      String      tempStr = dsFieldNode.getAttributeValue("", "IsKey");
      // Only the exact text "1" marks a key. "true", "01" or a missing attribute all give false.
      this.isKey = "1".equals(tempStr) ? true : false;
      this.size = Integer.parseInt(dsFieldNode.getAttributeValue("", "Size"), 10);
      this.order = Integer.parseInt(dsFieldNode.getAttributeValue("", "SortOrder"), 10);

      return;
   }

   /**
    * Comparison ignores case, so "UINT16" and "uint16" both give TYPE_UINT16. Null or unknown text
    * returns -1.
    */
   public static final int stringToType(String theType)
   {
      int      returnVal = -1;

      if ("char".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_CHAR;
      else if ("uint8".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_UINT8;
      else if ("uint16".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_UINT16;
      else if ("uint32".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_UINT32;
      else if ("int8".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_INT8;
      else if ("int16".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_INT16;
      else if ("int32".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_INT32;
      else if ("embedded".equalsIgnoreCase(theType))
         returnVal = InfoSourceField.TYPE_EMBEDDED;

      return(returnVal);
   }

   /**
    * Returns mixed-case names that stringToType accepts back. An unknown code such as -1 gives
    * "Undefined--1".
    */
   public static final String typeToString(int theType)
   {
      String      returnVal = null;

      switch (theType)
      {
         case TYPE_CHAR:
            returnVal = "Char";
            break;
         case TYPE_UINT8:
            returnVal = "UInt8";
            break;
         case TYPE_UINT16:
            returnVal = "UInt16";
            break;
         case TYPE_UINT32:
            returnVal = "UInt32";
            break;
         case TYPE_INT8:
            returnVal = "Int8";
            break;
         case TYPE_INT16:
            returnVal = "Int16";
            break;
         case TYPE_INT32:
            returnVal = "Int32";
            break;
         case TYPE_EMBEDDED:
            returnVal = "Embedded";
            break;
         default:
            returnVal = "Undefined-" + String.valueOf(theType);
            break;
      }

      return(returnVal);
   }

   /**
    * Returns the positions of key fields in the array, not their order values, in ascending order.
    * For keys at positions 0 and 3 of four fields it gives {0, 3}. An array with no keys gives an
    * empty array.
    */
   public static final int[] getKeyFields(InfoSourceField [] fields)
   {
      int      index = 0;
      int      count = 0;
      int []   returnVal = null;
      Vector   keyFields = null;

      count = fields.length;
      keyFields = new Vector();
      for (index = 0; index < count; index++)
      {
         if (fields[index].isKey)
         {
            InfoSourceField.insertSorted(keyFields, index);
         }
      }

      count = keyFields.size();
      returnVal = new int[count];
      for (index = 0; index < count; index++)
      {
         returnVal[index] = ((Integer)keyFields.elementAt(index)).intValue();
      }
      keyFields = null;

      return(returnVal);
   }

   /**
    * Inserts before the first larger element, so the vector stays ascending and a duplicate goes
    * after its equal. Inserting 3 into [1, 4] gives [1, 3, 4]. getKeyFields passes indexes in
    * ascending order, so each one is appended at the end.
    */
   protected final static void insertSorted(Vector theVector, int value)
   {
      int      count = 0;
      boolean  found = false;
      int      index = 0;
      Integer  listValue = null;

      count = theVector.size();
      found = false;
      for (index = 0; (index < count) && (!found); index++)
      {
         listValue = (Integer)theVector.elementAt(index);
         if (value < listValue.intValue())
         {
            theVector.insertElementAt(new Integer(value), index);
            found = true;
         }
      }

      if (!found)
      {
         theVector.addElement(new Integer(value));
      }

      return;
   }

   /**
    * Adds each field's size, plus one byte per TYPE_CHAR field for the terminating null. A Char
    * field of size 10 and a UInt16 of size 2 give 13.
    */
   public static final int calculateMaxDataSize(InfoSourceField [] fields)
   {
      int   size = 0;
      int   count = 0;
      int   index = 0;

      // Need an extra null at end of strings.
      count = fields.length;
      for (index = 0; index < count; index++)
      {
         size += fields[index].size;
         if (fields[index].type == InfoSourceField.TYPE_CHAR)
         {
            size++; // For extra null
         }
      }

      return(size);
   }
}
