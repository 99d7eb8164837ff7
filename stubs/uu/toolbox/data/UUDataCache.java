// Stand-in for the uu.toolbox library: a byte cache keyed by URL, kept as files in the app's cache directory.
package uu.toolbox.data;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import uu.toolbox.core.UUFile;
import uu.toolbox.core.UUString;

public class UUDataCache
{
    private static UUDataCache sharedInstance;

    private final File directory;

    private UUDataCache(Context context)
    {
        directory = new File(context.getCacheDir(), "UUDataCache");
        directory.mkdirs();
    }

    public static synchronized void init(Context context)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new UUDataCache(context.getApplicationContext());
        }
    }

    public static UUDataCache sharedInstance()
    {
        return sharedInstance;
    }

    public synchronized void setData(byte[] data, String key)
    {
        if (key == null)
        {
            return;
        }

        if (data == null)
        {
            UUFile.deleteFile(fileForKey(key));
        }
        else
        {
            UUFile.writeFile(fileForKey(key), data);
        }
    }

    public synchronized byte[] getData(String key)
    {
        File file = (key != null) ? fileForKey(key) : null;
        return (file != null && file.exists()) ? UUFile.readFile(file) : null;
    }

    public synchronized void clearCache()
    {
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                UUFile.deleteFile(file);
            }
        }
    }

    private File fileForKey(String key)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return new File(directory, UUString.byteToHex(md.digest(key.getBytes(StandardCharsets.UTF_8))));
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
