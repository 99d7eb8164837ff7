/*
 * Loads remote data, routing private listing photo URLs through the API and leaving every other
 * URL to the base downloader. setApi must be called before any private photo URL is downloaded,
 * because downloadData uses the api field without a null check.
 */
package supra.framework.api;

import android.content.Context;

import androidx.annotation.NonNull;

import supra.framework.db.SPListing;

import uu.toolbox.core.UUDelegates;
import uu.toolbox.core.UUNonNullObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.network.UURemoteData;

public class SPRemoteData extends UURemoteData
{
    private SPApi api;

    public SPRemoteData(@NonNull Context context)
    {
        super(context);
    }

    @Override
    protected boolean checkUrl(@NonNull String url)
    {
        // Private photo URLs are accepted before the base check runs, so the base URL rules never
        // apply to them.
        if (SPListing.isPrivateListingPhotoUrl(url))
        {
            return true;
        }

        return super.checkUrl(url);
    }

    @Override
    protected void downloadData(@NonNull String url,
                                @NonNull UUNonNullObjectDelegate<DataResponse> callback)
    {
        if (SPListing.isPrivateListingPhotoUrl(url))
        {
            String mlsId = SPListing.parseMlsIdFromPrivateListingUrl(url);

            if (!UUString.isEmpty(mlsId))
            {
                // On error or null data the callback still receives a DataResponse, just one with
                // no data set.
                this.api.getPrivateListingPhoto(mlsId, (e, d) -> {

                    DataResponse response = new DataResponse();

                    if (e == null && d != null)
                    {
                        response.data = d;
                        response.mimeType = "raw";
                    }

                    UUDelegates.safeInvoke(callback, response);
                });
            }
            else
            {
                // A private URL with no MLS id answers at once with an empty response and never
                // falls back to the base download.
                UUDelegates.safeInvoke(callback, new DataResponse());
            }
        }
        else
        {
            super.downloadData(url, callback);
        }
    }

    public void setApi(SPApi api)
    {
        this.api = api;
    }
}
