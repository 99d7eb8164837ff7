/*
 * Static string helpers: hex and ASCII conversion of byte arrays, padding, splitting,
 * character-class checks, range-checked integer parsing with caller defaults, and number
 * formatting for display. Most return a fallback (null, "" or the caller's default) on null or
 * malformed input instead of throwing, but split, isAlphaNumeric and removeNextString throw
 * NullPointerException on a null string.
 */
package com.brivono.fs.ekey.tools;

import com.brivono.fs.ekey.ui.UiTools;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Vector;

public final class StringTools
{
    private static final char COMMA              = ',';
    private static final char DOLLAR_SIGN        = '$';

    /**
     * Charset name passed to String.getBytes.
     */
    private static String US_ASCII_ENCODING = "US-ASCII";

    /**
     *  Converts a string of hex digits in to a byte buffer, two chars per byte.  Returns null for an odd
     * length or invalid chars
     */
    public static final byte [] hexToByte(String data)
    {
        byte [] buffer=null;

        if (data != null)
        {
            try
            {
                if ((data.length() % 2) == 0)
                {
                    int bufferLength = data.length() / 2;
                    buffer = new byte[bufferLength];

                    for (int i=0; i < bufferLength; i++)
                    {
                        // Each character pair is read as one base-16 value and cast to a byte:
                        // "0AFF" gives {0x0A, (byte)0xFF}, i.e. {10, -1}.
                        buffer[i] = (byte)Integer.parseInt(data.substring(i*2, i*2+2), 16);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                buffer = null;
            }
        }
        return buffer;
    }

    /**
     *  Converts a string in to its US-ASCII bytes
     */
    public static final byte [] asciiToByte(String data)
    {
        byte [] buffer=null;

        if (data == null) return null;

        try
        {
            // US-ASCII is a charset every Java platform supports, so the catch leaves buffer null
            // only in theory. Characters outside ASCII are encoded as '?'.
            buffer = data.getBytes(US_ASCII_ENCODING);       
        }
        catch(UnsupportedEncodingException e) {}
 
        return buffer;
    }

    /**
     *  Converts an byte[] data to a string of hex chars in upper case
     */
    public static final String byteToHex(byte [] data)
    {
        return (data == null ? "" : byteToHex(data, 0, data.length));
    }

    /**
     *  Converts an byte[] data to a string of hex chars in upper case
     */
    public static final String byteToHex(byte [] data, int offset, int length)
    {
        StringBuffer sb = new StringBuffer();
        if (data != null)
        {
            // not a very efficient algorithm
            for (int i=offset; i<offset + length; i++)
            {
                // Masking with 0xFF stops negative bytes from sign-extending: (byte)-1 gives "ff",
                // not "ffffffff". A single digit gets a leading zero: 10 becomes "a", then "0a",
                // and is uppercased to "0A" below. offset..offset+length must lie inside the
                // array.
                String tmp = Integer.toHexString((int)(data[i] & 0x000000FF));
                if (tmp.length() < 2) tmp = "0" + tmp;
                sb.append(tmp);
            }
        }

        String tmp = sb.toString();
        if (tmp != null) tmp = tmp.toUpperCase();
        return tmp;
    }


    public static final String byteToAscii(byte [] data, int startIndex, int maxLength)
    {
        String s = "";

        if (data != null && startIndex >= 0)
        {
            int stopIndex = startIndex + maxLength;

            int dataLength  = data.length;        			
            StringBuffer sb = new StringBuffer();

            for (int i = startIndex; i < dataLength && i < stopIndex && data[i]!= 0 /*stop at the first null*/; i++)
            {
                sb.append((char)data[i]);
            }
            s = sb.toString();
        }
        return s;
    }


    /**
     * Pads the specified string to the left with the specified character
     */
    public static final String padLeft(String data, char padChar, int size)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(data);
        // Inserts at the front until the length reaches size, so a string already that long is
        // returned unchanged. A null data is appended as the text "null".
        while (sb.length() < size)
        {
            sb.insert(0, padChar);
        }

        return sb.toString();
    }

    /**
     * Pads the specified string to the right with the specified character
     */
    public static final String padRight(String data, char padChar, int size)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(data);
        while (sb.length() < size)
        {
            sb.append(padChar);
        }

        return sb.toString();
    }


    /**
     * Pads the specified int to the left with 0's
     */
    public static final String padWithZeros(int num, int size)
    {
        return padLeft(String.valueOf(num), '0', size);
    }

    /**
     * Used for parsing a string into delimited array.
     *
     * @param   object  A string object to parse
     * @param   delimiterChar A delimiter character
     * @return     Vector of strings.
     */
    public static final Vector split(String object, char delimiterChar)
    {
        Vector v = new Vector();


        // Get the first character thats the delimiter.
        String workingline = object;
        // Keeps empty tokens between delimiters: "a,,b" gives ["a","","b"], ",a" gives ["","a"]
        // and "a," gives ["a",""]. The result always has one more element than there are
        // delimiters.
        int delindex = workingline.indexOf(delimiterChar);
        while (delindex != -1)
        {
            String token = "";          // String on which to place workingline
            if (delindex > 0) {         // Someone gave us a word followed
                // by delimiter
                token = workingline.substring(0, delindex);
            }
            v.addElement(token);      // Output the token string
            workingline = workingline.substring(delindex+1);  // Stip out token from string
            delindex = workingline.indexOf(delimiterChar);        // index to next delimie
        }

        v.addElement(workingline);
        return v;
    }


    /**
     * Used for determining if a sting contains only digits.
     * @param candidate string to be tested
     * @return true when string is composed only of digits (0..9), false otherwise.
     */
    public static final boolean isDigits(String candidate)
    {
        boolean result = false;

        if (candidate != null)
        {
            char tmp;
            int candidateLength = candidate.length();

            // Starts true so the empty string counts as all digits; only null gives false. isHex
            // below works the same way.
            result = true;
            for (int i=0; i<candidateLength && result; i++)
            {
                tmp = candidate.charAt(i);
                if (tmp < '0' || tmp > '9')
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Used for determining if a sting contains only hex digits.
     * @param candidate string to be tested
     * @return true when string is composed only of hex digits (0..9, a..f, A..F), false otherwise.
     */
    public static final boolean isHex(String candidate)
    {
        boolean result = false;

        if (candidate != null)
        {
            char tmp;
            int candidateLength = candidate.length();

            result = true;
            for (int i=0; i<candidateLength && result; i++)
            {
                tmp = candidate.charAt(i);
                if ((tmp < '0' || tmp > '9') &&
                    (tmp < 'a' || tmp > 'f') &&
                    (tmp < 'A' || tmp > 'F'))
                {
                    result = false;
                }
            }
        }

        return result;
    }


    public static final String toHex(int value)
    {
        // Gives eight uppercase digits in two's complement: 255 gives "000000FF" and -1 gives
        // "FFFFFFFF".
        String hex = Integer.toHexString(value);
        hex = hex.toUpperCase();
        hex = StringTools.padLeft(hex, '0', 8);
        return hex;
    }

    public static final String toBinary(int value)
    {
        StringBuffer sb = new StringBuffer();

        // Walks from bit 31 down to bit 0, so the result is always 32 characters, most significant
        // first. At i = 31 the mask is Integer.MIN_VALUE.
        for (int i = 31; i >= 0; i--)
        {
            int flag = 1 << i;
            boolean bitSet = BitConverter.isBitSet(value, flag);
            sb.append(bitSet ? "1" : "0");
        }

        return sb.toString();
    }


    public static final boolean isLowerCaseLetter(char c)
    {
        return (c >= 'a') && (c <= 'z');
    }

    public static final boolean isUpperCaseLetter(char c)
    {
        return (c >= 'A') && (c <= 'Z');
    }

    public static final boolean isNumber(char c)
    {
        return (c >= '0') && (c <= '9');
    }


    /**
     * Letters, digits and spaces pass; the empty string gives true.
     */
    public static final boolean isAlphaNumeric(String string)
    {
        boolean tmp = true;

        for (int cnt=0; cnt < string.length(); cnt++)
        {
            if (!(isLowerCaseLetter(string.charAt(cnt)) ||
                isUpperCaseLetter(string.charAt(cnt)) ||
                isNumber(string.charAt(cnt)) ||
                string.charAt(cnt) == ' '))
            {
                tmp = false;
                break;
            }
        }

        return tmp;
    }



    /**
     * Specifying the number of decimal places ('scale') after the point, convert 4.512085 to 4.51
     */
    public static final String formatDouble(double number, int scale)
    {
        // Cuts off extra digits instead of rounding: 4.519 with scale 2 gives "4.51". Scientific
        // text is expanded first: "1.0E10" has BigDecimal scale -9, raised to 1, giving
        // "10000000000.0"; "1.0E-5" becomes "0.000010".
        String tmp = String.valueOf(number);
        if (tmp.indexOf('E') != -1)
        {
            BigDecimal plain = new BigDecimal(tmp);
            tmp = plain.setScale(Math.max(plain.scale(), 1)).toPlainString();
        }

        int decimalIndex = tmp.indexOf('.');
        if (decimalIndex == -1)
        {
            // Reached only for "NaN" and the infinities, since every finite double text contains a
            // point. Here padRight's target is the total length scale, not the digits after the
            // point.
            tmp = StringTools.padRight(tmp + ".", '0', scale);
        }
        else
        {
            // Counts digits after the point: "4.512085" has the point at index 1 and length 8, so
            // 6. With scale 2 it is cut to "4.51"; "4.5" with scale 3 is padded to "4.500". Scale
            // 0 keeps the trailing point, as in "4.".
            int localScale = (tmp.length() - decimalIndex) - 1;
            if (localScale >= scale)
            {
                tmp = tmp.substring(0, decimalIndex + scale + 1);
            }
            else
            {
                tmp = StringTools.padRight(tmp, '0', decimalIndex + scale + 1);
            }
        }

        return tmp;
    }

    public static final String parseFileName(String fileWithFullPath)
    {
        String fileName = null;

        if (fileWithFullPath == null)
        {
            fileName = null;
        }
        else
        {
            // Only backslash splits: "C:\logs\a.txt" gives "a.txt", a path with forward slashes is
            // returned whole and a trailing backslash gives "".
            char delimeter = '\\';
            int delimeterPos = fileWithFullPath.lastIndexOf(delimeter);
            if (delimeterPos == -1)
            {
                fileName = fileWithFullPath;
            }
            else
            {
                fileName = fileWithFullPath.substring(delimeterPos + 1, fileWithFullPath.length());
            }
        }

        return fileName;
    }


    public static final String removeNextString(String source, char delim, StringBuffer sb)
    {
        // Moves the text before the first delim into sb and returns the rest after it; with no
        // delim, all of it goes to sb and "" is returned. Example with ';': "a;b" appends "a" and
        // returns "b". The next call appends "b" to the same buffer unless the caller clears it.
        int p = source.indexOf(delim);
        if (p == -1 /* not found */)
        {
            sb.append(source);
            source = "";
        }
        else
        {
            sb.append(source.substring(0 /*from start*/, p /*index of delim*/));
            source = source.substring(p + 1 /*one past the delim*/, source.length());
        }

        return source;
    }


    public static final short parseUInt8(String intAsString, int radix, short defaultValue)
    {
        short value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                // Accepts only 0..255. With radix 16, "100" is 256 and gives the default, as does
                // "-1". Text outside the short range fails inside parseShort and also gives the
                // default.
                value = Short.parseShort(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
                return value;
            }

            if (value > 0xFF)
            {
                value = defaultValue;
            }
            if (value < 0)
            {
                value = defaultValue;
            }
        }

        return value;
    }

    public static final int parseUInt16(String intAsString, int radix, int defaultValue)
    {
        int value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                // Accepts only 0..65535; otherwise the default.
                value = Integer.parseInt(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
                return value;
            }

            if (value > 0xFFFF)
            {
                value = defaultValue;
            }
            if (value < 0)
            {
                value = defaultValue;
            }

        }
        return value;
    }

    public static final long parseUInt32(String intAsString, int radix, long defaultValue)
    {
        long value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                // Accepts 0..4294967295, held in a long: "FFFFFFFF" with radix 16 gives
                // 4294967295.
                value = Long.parseLong(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
                return value;
            }

            if (value > 0xFFFFFFFFL)
            {
                value = defaultValue;
            }
            if (value < 0)
            {
                value = defaultValue;
            }
        }

        return value;
    }


    public static final byte parseInt8(String intAsString, int radix, byte defaultValue)
    {
        byte value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                // The signed parsers check only the type's own range: "128" with radix 10 fails in
                // parseByte and gives the default, while "-128" parses. Null or "" also gives the
                // default.
                value = Byte.parseByte(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
            }
        }

        return value;
    }



    public static final short parseInt16(String intAsString, int radix, short defaultValue)
    {
        short value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                value = Short.parseShort(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
            }
        }

        return value;
    }




    public static final int parseInt32(String intAsString, int radix, int defaultValue)
    {
        int value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                value = Integer.parseInt(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
            }
        }

        return value;
    }


    
    public static final long parseInt64(String intAsString, int radix, long defaultValue)
    {
        long value = defaultValue;
        if (intAsString != null && !intAsString.equals(""))
        {
            try
            {
                value = Long.parseLong(intAsString, radix);
            }
            catch (NumberFormatException ex)
            {
                value = defaultValue;
            }
        }

        return value;
    }




    public static final String formatWithCommas(String number)
    {
        if (number == null) return number;

        String commaString;
        int overallLength = number.length();
        int itemLength    = 0;
        StringBuffer sb   = new StringBuffer();

        // Walks from the right and puts a comma before every third character unless it is the
        // first: "1234567" gives "1,234,567" and "123" stays "123".
        for (int i = overallLength - 1; i >= 0; i--)
        {
            char digit = number.charAt(i);
            sb.insert(0, digit);
            itemLength++;

            if (((itemLength % 3) == 0) && (i > 0))
            {
                sb.insert(0, COMMA);
            }
        }

        commaString = sb.toString();

        return commaString;
    }


    public static final String formatCurrency(String number)
    {
        if (number == null) return null;

        // This exact text returns the UiTools constant instead of an amount; anything else gets a
        // dollar sign and commas: "250000" gives "$250,000".
        if (number.equalsIgnoreCase("99999999"))
        {
            return UiTools.LISTING_ADVANCED_SEARCH_UNLIMITED;
        }
        else
        {
            return DOLLAR_SIGN + formatWithCommas(number);
        }
    }
    
}
