// Stand-in for the uu.toolbox library: downloads remote data into UUDataCache and announces each result with a local broadcast.
package uu.toolbox.network;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;

import uu.toolbox.core.UUNonNullObjectDelegate;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.k;
import uu.toolbox.data.UUDataCache;

public class UURemoteData
{
    public static final String DATA_DOWNLOADED_NOTIFICATION = "UUDataDownloadedNotification";
    public static final String DATA_DOWNLOAD_FAILED_NOTIFICATION = "UUDataDownloadFailedNotification";
    public static final String REMOTE_PATH_KEY = "UUDataRemotePathKey";

    public static class DataResponse
    {
        public byte[] data;
        public String mimeType;
    }

    private static UURemoteData sharedInstance;

    private final Context context;
    private final HashSet<String> activeDownloads = new HashSet<>();
    // A URL that failed is not fetched again until this long has passed, or the failure times are cleared.
    private static final long RETRY_WAIT_MILLIS = 60000;
    private final HashMap<String, Long> lastFailureTimes = new HashMap<>();

    protected UURemoteData(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static void setTheSharedInstance(UURemoteData instance)
    {
        sharedInstance = instance;
    }

    public static UURemoteData sharedInstance()
    {
        return sharedInstance;
    }

    // Starts a download unless one for the URL is already running; the result goes to UUDataCache and a broadcast.
    public void fetchData(String url)
    {
        if (url == null || !checkUrl(url))
        {
            notifyResult(url, false);
            return;
        }

        synchronized (activeDownloads)
        {
            Long failedAt = lastFailureTimes.get(url);
            if (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_WAIT_MILLIS)
            {
                notifyResult(url, false);
                return;
            }

            if (!activeDownloads.add(url))
            {
                return;
            }
        }

        downloadData(url, response ->
        {
            boolean success = (response.data != null);
            if (success)
            {
                UUDataCache.sharedInstance().setData(response.data, url);
            }

            synchronized (activeDownloads)
            {
                activeDownloads.remove(url);
                if (success)
                {
                    lastFailureTimes.remove(url);
                }
                else
                {
                    lastFailureTimes.put(url, System.currentTimeMillis());
                }
            }
            notifyResult(url, success);
        });
    }

    public void clearLastFailureTimes()
    {
        synchronized (activeDownloads)
        {
            lastFailureTimes.clear();
        }
    }

    // Forgets the downloads in flight, so the same URLs can be asked for again.
    public void clearPendingQueue()
    {
        synchronized (activeDownloads)
        {
            activeDownloads.clear();
        }
    }

    protected boolean checkUrl(String url)
    {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    // An HTTP GET on a background thread.
    protected void downloadData(String url, UUNonNullObjectDelegate<DataResponse> callback)
    {
        UUThread.runOnBackgroundThread(() ->
        {
            UUHttpRequest request = new UUHttpRequest(url, UUHttpRequest.HttpMethod.GET);
            request.setResponseParser(null);
            UUHttpResponse httpResponse = UUHttpSession.executeRequest(request);

            DataResponse response = new DataResponse();
            if (httpResponse.isSuccessResponse())
            {
                response.data = httpResponse.getRawResponse();
                response.mimeType = httpResponse.getResponseHeaders() != null && httpResponse.getResponseHeaders().get("Content-Type") != null
                        ? httpResponse.getResponseHeaders().get("Content-Type").get(0) : null;
            }
            k.a(callback, response);
        });
    }

    private void notifyResult(String url, boolean success)
    {
        Intent intent = new Intent(success ? DATA_DOWNLOADED_NOTIFICATION : DATA_DOWNLOAD_FAILED_NOTIFICATION);
        intent.putExtra(REMOTE_PATH_KEY, url);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
