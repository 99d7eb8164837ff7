// Stand-in for the uu.toolbox library: byte array helpers.
package uu.toolbox.core;

import java.util.Arrays;

public final class UUData
{
    public static byte[] subData(byte[] data, int offset, int length)
    {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length)
        {
            return null;
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public static byte[] copy(byte[] data)
    {
        return (data != null) ? data.clone() : null;
    }
}
