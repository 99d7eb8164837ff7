// Stand-in for the uu.toolbox library: null-safe string helpers.
package uu.toolbox.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

public final class UUString
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s)
    {
        return !isEmpty(s);
    }

    public static boolean areEqual(String lhs, String rhs)
    {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }

    public static boolean areEqualIgnoreCase(String lhs, String rhs)
    {
        return (lhs == null) ? (rhs == null) : lhs.equalsIgnoreCase(rhs);
    }

    public static int compare(String lhs, String rhs)
    {
        if (lhs == null || rhs == null)
        {
            return (lhs == null) ? ((rhs == null) ? 0 : -1) : 1;
        }
        return lhs.compareTo(rhs);
    }

    public static String safeToString(Object object)
    {
        return (object != null) ? object.toString() : "";
    }

    public static String safeString(String s)
    {
        return (s != null) ? s : "";
    }

    public static String byteToHex(byte[] data)
    {
        if (data == null)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToByte(String hex)
    {
        if (hex == null || (hex.length() % 2) != 0)
        {
            return null;
        }

        try
        {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++)
            {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return data;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    public static String byteToBase64String(byte[] data)
    {
        return (data != null) ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
    }

    public static String byteToAsciiString(byte[] data)
    {
        return (data != null) ? new String(data, StandardCharsets.US_ASCII) : null;
    }

    public static byte[] stringToAsciiBytes(String s)
    {
        return (s != null) ? s.getBytes(StandardCharsets.US_ASCII) : null;
    }

    public static boolean isDigits(String s)
    {
        return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    public static String truncateString(String s, int maxLength)
    {
        return (s != null && s.length() > maxLength) ? s.substring(0, maxLength) : s;
    }

    public static String componentsJoinedByString(Object[] items, String separator)
    {
        return (items != null) ? componentsJoinedByString(Arrays.asList(items), separator) : "";
    }

    public static String componentsJoinedByString(Collection<?> items, String separator)
    {
        StringBuilder sb = new StringBuilder();
        if (items != null)
        {
            for (Object item : items)
            {
                if (sb.length() > 0)
                {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String[] tranform(String[] input, Function<String, String> transform)
    {
        if (input == null)
        {
            return null;
        }

        String[] output = new String[input.length];
        for (int i = 0; i < input.length; i++)
        {
            output[i] = transform.apply(input[i]);
        }
        return output;
    }
}
