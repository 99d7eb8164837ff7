/*
 * An ArrayAdapter over EKListItem rows. Each row chooses its own layout, and recycled views are
 * reused only when their tag matches the item's. A local broadcast receiver listens for
 * image-download notifications and asks matching items to refresh. The receiver is registered
 * while at least one DataSetObserver is attached and unregistered when the last one detaches.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

public class EKListItemAdapter extends ArrayAdapter<EKListItem>
{
    private LayoutInflater inflater;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private int observerCount = 0;

    public EKListItemAdapter(Context context, ArrayList<EKListItem> listItems)
    {
        // The -1 layout resource is never used because getView inflates each item's own layout.
        super(context, -1, listItems);

        inflater = LayoutInflater.from(context);

        filter = new IntentFilter();
        // Both success and failure notifications lead to a refresh when they carry a remote path.
        filter.addAction("UUDataDownloadedNotification");
        filter.addAction("UUDataDownloadFailedNotification");
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null && intent.hasExtra("UUDataRemotePathKey"))
                {
                    String filePath = intent.getStringExtra("UUDataRemotePathKey");
                    UULog.debug(getClass(), "onReceive", "Remote image downloaded: " + filePath);
                    refreshItemsWithImage(filePath);
                }
            }
        };
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
        // The receiver is registered only when the count goes from 0 to 1. Adding a second
        // observer does not register it twice.
        if (observerCount++ == 0)
        {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        super.unregisterDataSetObserver(observer);
        // The count is guarded so it cannot drop below zero. The receiver is unregistered only
        // when the last observer leaves.
        if (observerCount > 0 && --observerCount == 0)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    //region Helper Methods
    private void refreshItemsWithImage(@Nullable String remotePath)
    {
        int itemCount = getCount();
        for (int i = 0; i < itemCount; i++)
        {
            EKListItem item = getItem(i);
            if (item != null && item.containsImage(remotePath))
            {
                item.refreshItem();
            }
        }
    }
    //endregion

    //region Implementation ArrayAdapter
    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        if (convertView != null)
        {
            // Drops any focus the recycled row held before it is bound to another item.
            convertView.clearFocus();
        }

        EKListItem item = getItem(position);
        if (item != null)
        {
            // A view is reused only if its tag is the very same String object as the item's tag.
            // Otherwise a fresh view is inflated from the item's layout.
            if (convertView == null || convertView.getTag() != item.getTag())
            {
                convertView = inflater.inflate(item.getLayoutId(), parent, false);
            }

            item.setupView(convertView);
        }

        // A null item with no convertView yields an empty placeholder View.
        return (convertView != null) ? convertView : new View(getContext());
    }
    //endregion
}
