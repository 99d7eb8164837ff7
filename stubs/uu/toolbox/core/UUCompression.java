// Stand-in for the uu.toolbox library: gzip helpers.
package uu.toolbox.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import uu.toolbox.logging.UULog;

public final class UUCompression
{
    public static byte[] gzip(byte[] data)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bos))
            {
                gzip.write(data);
            }
            return bos.toByteArray();
        }
        catch (Exception ex)
        {
            UULog.error(UUCompression.class, "gzip", ex);
            return null;
        }
    }

    public static byte[] gunzip(byte[] data)
    {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data)))
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = gzip.read(buffer)) != -1)
            {
                bos.write(buffer, 0, count);
            }
            return bos.toByteArray();
        }
        catch (Exception ex)
        {
            UULog.error(UUCompression.class, "gunzip", ex);
            return null;
        }
    }
}
