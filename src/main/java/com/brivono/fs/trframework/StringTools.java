package com.brivono.fs.trframework;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The Class StringTools has static utility methods for string operations.
 */
public final class StringTools {
   /**
    * The encoding is looked up by name. An unknown name would throw, which safeEncode and
    * safeDecode turn into null.
    */
   public static final String UTF8_ENCODING = "UTF-8";

   /**
    * Convert an ASCII string to a byte array.
    * 
    * @param strValue
    * @return
    */
   public static byte[] asciiToByte(String strValue) {
      if (strValue == null) {
         return null;
      }
      byte[] data = null;
      try {
         // ISO-8859-1 maps each char below 256 to one byte of the same value, and higher chars
         // become '?'. Every Java platform must support this charset, so the catch below is not
         // reached in practice.
         data = strValue.getBytes("ISO-8859-1");
      } catch (UnsupportedEncodingException exception) {
         data = null;
      }
      return data;
   }

   /**
    * Generate a string of ASCII numbers from an array dump of a number.
    *
    * @param data
    * @param startindex
    * @param count
    * @return
    */
   public static String byteNumberToAscii(byte[] data, int startindex, int count) {
      // Expects bytes holding digit values 0..9, not the characters '0'..'9'; for example {1, 2,
      // 3} gives "123". Any other value makes the whole result empty.
      if ((data == null) || (startindex < 0)) {
         return "";
      }
      int endIndex = startindex + count;
      int arrayLength = data.length;
      StringBuilder value = new StringBuilder();
      // Stops at the array end or after count bytes, whichever comes first. A non-positive count
      // gives "".
      for (int index = startindex; ((index < arrayLength) && (index < endIndex)); ++index) {
         int ch = data[index];

         if ((ch < 0) || (ch > 9))  // must be a number
            return "";

         value.append(String.valueOf(ch));
      }

      return value.toString();
   }

   /**
    * Convert an array of 8-bit values to an ASCII string.
    * 
    * @param data
    * @param startindex
    * @param count
    * @return
    */
   public static String byteToAscii(byte[] data, int startindex, int count) {
      if ((data == null) || (startindex < 0)) {
         return "";
      }
      int endIndex = startindex + count;
      int arrayLength = data.length;
      StringBuilder value = new StringBuilder();
      for (int index = startindex; ((index < arrayLength) && (index < endIndex)); ++index) {
         int ch = data[index];
         // A zero byte ends the string, as in a C string.
         if (ch == 0) {
            break;
         }
         // Masking maps negative bytes to chars 128..255, so -23 becomes char 233.
         value.append((char) (ch & 0xFF));
      }

      return value.toString();
   }

   /**
    * Convert an array of 8-bit values to a hexadecimal string.
    * 
    * @param data
    * @return hex string
    */
   public static String byteToHex(byte[] data) {
      if (data == null) {
         return "";
      }
      return byteToHex(data, 0, data.length);
   }

   /**
    * Utility method for joining a collection of elements as a string with a joiner.
    * The joiner is appended after every element.
    *
    * @param components
    * @param joiner
    * @return
    */
   public static String componentsJoinedByString(String[] components, String joiner) {
      // The joiner follows every element, including the last: {"a", "b"} with "," gives "a,b,".
      // Null elements are appended as "null", and null components give "".
      StringBuilder stringBuilder = new StringBuilder();
      if (components != null) {
         if (joiner == null) {
            joiner = "";
         }

         for (String part: components) {
            stringBuilder.append(part);
            stringBuilder.append(joiner);
         }
      }
      return stringBuilder.toString();
   }

   /**
    * Convert a hexadecimal string to an array of 8-bit values.
    * 
    * @param strValue
    * @return byte array, or null if the string is not valid hex
    */
   public static byte[] hexToByte(String strValue) {
      if (strValue == null) { return null; }

      try {
         // If odd length, pad so that length is an even number.
         final int ODD_MODULO = 2;
         // An odd-length string is left-padded, so "ABC" is read as "0ABC" and gives {0x0A, 0xBC}.
         // An empty string gives an empty array.
         if (strValue.length() % ODD_MODULO == 1) {
            strValue = "0" + strValue;
         }
         int length = strValue.length() / ODD_MODULO;
         byte[] data = new byte[length];
         for (int index = 0; index < length; ++index) {
            final int INCREMENT = 2;
            final int begin = index * INCREMENT;
            final int end = begin + INCREMENT;
            final int DIGITS = 16;
            // The cast keeps the low 8 bits, so "FF" becomes -1. Any non-hex pair makes the whole
            // result null.
            data[index] = (byte) Integer.parseInt(strValue.substring(begin, end), DIGITS);
         }
         return data;
      } catch (NumberFormatException exception) {
         // Fall through. Returning null at end.
      }
      return null;
   }

   /**
    * Determines if a string is null or empty.
    *
    * @param value
    * @return
    */
   public static boolean isNullOrEmpty(String value) {
      if (value == null) { return true; }

      final int EMPTY_STRING_LENGTH = 0;
      // A string of only spaces is not empty.
      if (value.length() <= EMPTY_STRING_LENGTH) { return true; }

      return false;
   }

   /**
    * Left pad a string with characters.
    * 
    * @param source
    * @param paddingCharacter
    * @param length
    * @return
    */
   public static String padLeft(String source, char paddingCharacter, int length) {
      // A source already at or past length is returned unchanged, never truncated. A null source
      // is appended as "null".
      StringBuilder buffer = new StringBuilder();
      buffer.append(source);
      while (buffer.length() < length) {
         int position = 0;
         buffer.insert(position, paddingCharacter);
      }
      return buffer.toString();
   }

   /**
    * Insert leading zeros before the number.
    * 
    * @param number
    * @param length
    * @return
    */
   public static String padWithZeros(int number, int length) {
      String numberString = String.valueOf(number);
      // For example, 7 with length 3 gives "007".
      return padLeft(numberString, '0', length);
   }

   /**
    * Gets a random UUID (universally unique identifier) as a string.
    *
    * @return a random UUID string
    */
   public static String randomUuidString() {
      // Uses the 36-character form with hyphens.
      return UUID.randomUUID().toString();
   }

   /**
    * Convert an array of bytes to a string.
    *
    * @param value
    * @return null if unable to decode byte[]
    */
   public static String safeDecode(byte[] value, String encoding) {
      if ((value == null) || (encoding == null)) {
         return null;
      }
      String output = null;
      try {
         // Malformed input bytes are replaced rather than thrown, so null comes back only for null
         // arguments or an unsupported encoding name.
         output = new String(value, encoding);
      } catch (Exception exception) {
         output = null;
      }
      return output;
   }

   /**
    * Convert a string to an array of bytes.
    * 
    * @return null if unable to encode String to byte[]
    */
   public static byte[] safeEncode(String strValue, String encoding) {
      if ((strValue == null) || (encoding == null)) {
         return null;
      }
      byte[] data = null;
      try {
         // Unmappable characters are replaced rather than thrown, so null comes back only for null
         // arguments or an unsupported encoding name.
         data = strValue.getBytes(encoding);
      } catch (Exception exception) {
         data = null;
      }
      return data;
   }

   /**
    * Convert ArrayList of String to array.
    *
    * @param list
    * @return array of string
    */
   static String[] stringListToArray(@NonNull ArrayList<String> list) {
      final String[] array = new String[list.size()];
      // The array is sized exactly, so toArray fills it in place, in list order.
      list.toArray(array);

      return array;
   }

   /**
    * Converts a string into a double. If the passed value string is null or
    * empty or the conversion cannot be performed due to the fact that the
    * passed string is an invalid format, then the defaultValue is returned.
    * 
    * @param value
    *          the value to convert from text to a double
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the double (which may be a default value)
    */
   public static double stringToDouble(String value, double defaultValue) {
      double returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            // parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
            // "Infinity". A blank string fails and gives the default.
            returnValue = Double.parseDouble(value);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a double object. If the passed value string is null or
    * empty or the conversion cannot be performed due to the passed string not
    * being a double, then the defaultValue is returned.
    * 
    * @param value
    *          the value to convert from text to a double
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the double (which may be a default value)
    */
   public static Double stringToDoubleObject(String value, Double defaultValue) {
      // defaultValue may be null, in which case a failed parse returns null.
      Double returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            returnValue = Double.parseDouble(value);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a float. If the passed value string is null or
    * empty or the conversion cannot be performed due to the passed string not
    * being a float, then the defaultValue is returned.
    * 
    * @param value
    *          the value to convert from text to a float
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the float (which may be a default value)
    */
   public static float stringToFloat(String value, float defaultValue) {
      float returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            // Values beyond the float range give Infinity, not the default.
            returnValue = Float.parseFloat(value);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a float object. If the passed value string is null
    * or empty or the conversion cannot be performed due to the passed string
    * not being a float, then the defaultValue is returned.
    * 
    * @param value
    *          the value to convert from text to a float
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the float (which may be a default value)
    */
   public static Float stringToFloatObject(String value, Float defaultValue) {
      Float returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            returnValue = Float.parseFloat(value);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a 32 bit integer.
    * 
    * @param value
    *          the value to convert from text to an integer
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the 32 bit integer (which may be a default value)
    */
   public static int stringToInt(String value, int defaultValue) {
      int returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            final int DECIMAL = 10;
            // Unlike parseDouble, no whitespace is trimmed, so " 5" gives the default. Any value
            // outside the int range also gives the default.
            returnValue = Integer.parseInt(value, DECIMAL);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a 32 bit integer in a java.lang.Integer object. If
    * the passed value string is null or empty or the conversion cannot be
    * performed due to the passed string not being a valid 32 bit integer, then
    * the defaultValue is returned.
    * 
    * @param value
    *          the value to convert from text to an integer
    * @param defaultValue
    *          the default value returned if the given text is null, an empty
    *          string, or not valid
    * @return the 32 bit integer object
    */
   public static Integer stringToIntObject(String value, Integer defaultValue) {
      Integer returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            final int DECIMAL = 10;
            returnValue = Integer.parseInt(value, DECIMAL);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a 64 bit (signed) long.
    *
    * @param value
    *          the value to convert from text to an long
    * @param defaultValue
    *          the default value to return if the conversion of the text string
    *          is not possible
    * @return the 64 bit long (which may be a default value)
    */
   public static long stringToLong(String value, long defaultValue) {
      long returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            final int DECIMAL = 10;
            // Surrounding whitespace or a value outside the long range gives the default.
            returnValue = Long.parseLong(value, DECIMAL);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Converts a string into a 64 bit (signed) long in a java.lang.Long object. If
    * the passed value string is null or empty or the conversion cannot be
    * performed due to the passed string not being a valid 64 bit long, then
    * the defaultValue is returned.
    *
    * @param value the value to convert from text to a long
    * @param defaultValue
    *          the default value returned if the given text is null, an empty
    *          string, or not valid
    * @return the 64 bit long object
    */
   public static Long stringToLongObject(String value, Long defaultValue) {
      Long returnValue = defaultValue;
      if ((value != null) && (!value.equals(""))) {
         try {
            final int DECIMAL = 10;
            returnValue = Long.parseLong(value, DECIMAL);
         } catch (NumberFormatException e) {
            // Do nothing - default value will be returned.
         }
      }
      return returnValue;
   }

   /**
    * Returns either the last N characters of a string (if the size of the string
    * exceeds N), or the whole string (if the string has fewer than N characters).
    *
    * @param value input string
    * @param numberOfCharacters last N characters
    * @return "last N characters" of the input string
    */
   static String takeFromEnd(@NonNull String value, int numberOfCharacters) {
      // numberOfCharacters must not be negative, as substring would then throw. For example,
      // ("abcdef", 2) gives "ef" and a count of 0 gives "".
      if (value.length() > numberOfCharacters) {
         return value.substring(value.length() - numberOfCharacters, value.length());
      } else {
         return value;
      }
   }

   /**
    * Returns the 32 bit binary representation of an integer.
    * 
    * @param value
    *          the integer to print
    * @return the binary representation of the integer
    */
   public static String toBinary(int value) {
      final int ZERO_BIT = 31;
      StringBuilder sb = new StringBuilder();
      // The result is always 32 characters, bit 31 first.
      for (int index = ZERO_BIT; index >= 0; --index) {
         sb.append(BitConverter.isBitSet(value, 1 << index) ? "1" : "0");
      }
      return sb.toString();
   }

   /**
    * Returns the uppercase hexadecimal representation of an integer, padded
    * with zeros to 8 characters.
    * 
    * @param value
    *          the integer to convert to a string
    * @return the string representation of the value
    */
   public static String toHex(int value) {
      // Integer.toHexString treats the value as unsigned, so -1 gives "FFFFFFFF" and 255 gives
      // "000000FF".
      return toHex(value, 8);
   }

   public static byte[] utf8Bytes(String strValue) {
      return safeEncode(strValue, UTF8_ENCODING);
   }

   public static String utf8String(byte[] data) {
      return safeDecode(data, UTF8_ENCODING);
   }

   /**
    * Convert an array of 8-bit values to a hexadecimal string.
    *
    * @param data
    * @param startindex
    * @param count
    * @return hex string
    */
   public static String byteToHex(byte[] data, int startindex, int count) {
      // startindex through startindex + count must lie within data. Null data gives "".
      StringBuilder hexString = new StringBuilder();
      if (data != null) {
         for (int index = startindex; index < startindex + count; index++) {
            // Mask to the unsigned byte value
            String hex = (Integer.toHexString(data[index] & 0xFF));
            // Single digits are padded so each byte is always two characters; 10 gives "0a",
            // uppercased to "0A" at the end.
            if (hex.length() < 2) {
               hex = "0" + hex;
            }
            hexString.append(hex);
         }
      }
      return hexString.toString().toUpperCase();
   }

   /**
    * Standard hex uses uppercase characters.
    *
    * @param value
    * @param padLength
    * @return
    */
   public static String toHex(int value, int padLength) {
      String hex = Integer.toHexString(value).toUpperCase();
      // Longer results are kept whole; for example toHex(255, 4) gives "00FF".
      hex = padLeft(hex, '0', padLength);
      return hex;
   }

   public static String utf8String(byte[] data, int startindex, int count) {
      if (data == null) { return null; }
      return utf8String(ByteArrayUtils.copyOfRange(data, startindex, count));
   }

   /**
    * Joins the parts with the joiner between them (not after the last one). Null parts give "".
    */
   public static String join(Iterable<String> parts, String joiner) {
      return parts == null ? "" : String.join(joiner, parts);
   }

   public static String join(String[] parts, String joiner) {
      return parts == null ? "" : String.join(joiner, parts);
   }

   /**
    * Uppercase hex of a long, padded with zeros to padLength; for example toHex(0x1234L, 8) gives "00001234".
    */
   public static String toHex(long value, int padLength) {
      return padLeft(Long.toHexString(value).toUpperCase(), '0', padLength);
   }

   /**
    * Uppercase hex of a boxed long padded to 8 characters; null gives "".
    */
   public static String toHex(Long value) {
      return value == null ? "" : toHex(value.longValue(), 8);
   }

   /**
    * Formats 16 bytes as a UUID string (8-4-4-4-12); null or any other length gives null.
    */
   public static String toUuidString(byte[] data) {
      if (data == null || data.length != 16) { return null; }
      String hex = byteToHex(data);
      return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
   }

   /**
    * Lenient hex decoding: two characters per byte, high nibble first, and any character that is
    * not a hex digit (such as the dashes of a UUID) counts as 0. An odd length is left-padded
    * with 0. Null gives null.
    */
   public static byte[] hexToBytes(String strValue) {
      if (strValue == null) { return null; }
      if (strValue.length() % 2 == 1) {
         strValue = "0" + strValue;
      }
      byte[] data = new byte[strValue.length() / 2];
      for (int index = 0; index < data.length; index++) {
         int high = Math.max(0, Character.digit(strValue.charAt(2 * index), 16));
         int low = Math.max(0, Character.digit(strValue.charAt(2 * index + 1), 16));
         data[index] = (byte) ((high << 4) | low);
      }
      return data;
   }
}
