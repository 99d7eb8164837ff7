// Stand-in for the uu.toolbox library: bitmaps by URL from memory or UUDataCache, fetched through UURemoteData when missing.
package uu.toolbox.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import uu.toolbox.data.UUDataCache;

public class UURemoteImage
{
    private static UURemoteImage sharedInstance;

    private final LruCache<String, Bitmap> memoryCache = new LruCache<>(50);

    private UURemoteImage()
    {
    }

    public static synchronized void init(Context context)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new UURemoteImage();
        }
    }

    public static UURemoteImage sharedInstance()
    {
        return sharedInstance;
    }

    public void clearCache()
    {
        memoryCache.evictAll();
    }

    // The cached bitmap, or null; when null a download starts unless skipDownload (cache only) is set.
    public Bitmap getImage(String url, boolean skipDownload)
    {
        if (url == null || url.isEmpty())
        {
            return null;
        }

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap == null)
        {
            byte[] data = UUDataCache.sharedInstance().getData(url);
            bitmap = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bitmap != null)
            {
                memoryCache.put(url, bitmap);
            }
        }

        if (bitmap == null && !skipDownload && UURemoteData.sharedInstance() != null)
        {
            UURemoteData.sharedInstance().fetchData(url);
        }

        return bitmap;
    }
}
