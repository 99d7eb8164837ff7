/*
 * Debug screen that starts and stops a device scan and lists the devices reported by each scan
 * result. refreshContent rebuilds the list with one start or stop button followed by a row per
 * device. Scan callbacks always redraw in the scanning state, stopScan clears the list back to the
 * start button, and onStop stops scanning when the screen leaves view.
 */
package com.brivono.fs.ekey.dev;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TRError;

import java.util.ArrayList;
import java.util.Locale;

public class EKTRFWScanDebugActivity extends EKListViewActivity
{
    private ArrayList<TRDevice> devices;

    private void onScanResult(ArrayList devices, TRError error)
    {
        refreshContent(true, devices);
    }

    /**
     * Stores the devices so that startScan can redraw with the last results. A null list shows
     * only the button.
     */
    private void refreshContent(boolean scanning, @Nullable ArrayList<TRDevice> devices)
    {
        listData.clear();

        this.devices = devices;

        if (scanning)
        {
            listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_stop_scan, () ->
            {
                stopScan();
            }));
        }
        else
        {
            listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_start_scan, () ->
            {
                startScan();
            }));
        }

        if (devices != null)
        {
            for (TRDevice device : devices)
            {
                final String summary = String.format(Locale.getDefault(),
                        "Serial: %s\nSystemCode: %s\nAverageRSSI: %d",
                        device.getSerialNumber(),
                        device.getBrokerSystemCode(),
                        device.getAverageRssiValue());
                listData.add(new EKListLabelValueItem(summary, ""));
                listData.add(new EKListDividerItem());
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    private void startScan()
    {
        EKFramework.sharedInstance().dkStartScan((scannedDevices, error) ->
        {
            onScanResult(scannedDevices, error);
        });

        // The button follows dkIsScanning right after the request, so a scan that did not start
        // shows Start again and keeps the previous devices.
        refreshContent(EKFramework.sharedInstance().dkIsScanning(), this.devices);
    }

    private void stopScan()
    {
        EKFramework.sharedInstance().dkStopScan();

        refreshContent(false, null);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stopping here keeps a scan from running after the screen is no longer visible.
        EKFramework.sharedInstance().dkStopScan();
    }

    @Override
    public void setupContent()
    {
        refreshContent(false, null);
    }

    @Override
    protected int getTitleResourceId()
    {
        return R.string.debug_trfw_scan_debug;
    }

}
