/*
 * Shows a debug list of the device's current location and of the active end-of-showing record,
 * read from the shared EKFramework instance. The base list activity calls setupContent to fill
 * listData. Each EK_LOCATION_CHANGED_EVENT local broadcast arrives through the receiver registered
 * here, stores the broadcast location and calls setupContent again, so the screen refreshes as new
 * fixes arrive. Rows are label/value items, and the two nested classes turn doubles and epoch
 * timestamps into those value strings.
 */
package com.brivono.fs.ekey.dev;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKLocationManager;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;

import java.util.Locale;

public class EKLocationDebugActivity extends EKListViewActivity
{
    /**
     * Location used by this screen: it is set from a broadcast extra, set again from the framework
     * on each rebuild, and passed to the end-of-showing distance calculation.
     */
    private Location location;

    @Override
    protected void handleLocalBroadcast(Intent intent)
    {
        // Always handle the super first
        super.handleLocalBroadcast(intent);

        // Broadcasts with no intent or no action are ignored. The action match ignores letter
        // case, so an action that differs only in case still triggers a refresh.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (EKLocationManager.EK_LOCATION_CHANGED_EVENT.equalsIgnoreCase(action))
                {
                    // The extra may be absent, which leaves location null; setupContent then
                    // rebuilds every row from framework state.
                    this.location = intent.getParcelableExtra(EKLocationManager.EK_LOCATION_EXTRA);

                    setupContent();
                }
            }
        }
    }

    @Override
    protected void registerForBroadcastNotifications()
    {
        // Registering the parent's notifications first keeps whatever broadcasts it listens for.
        // This override only adds the location action to the inherited receiver.
        super.registerForBroadcastNotifications();

        // Listen for location change broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EKLocationManager.EK_LOCATION_CHANGED_EVENT);

        // Map the intent filter to the receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localBroadcastReciever, intentFilter);
    }


    @Override
    public void setupContent()
    {
        EKFramework framework = EKFramework.sharedInstance();
        framework.getLocationManager();

        // Clearing first makes each call a full rebuild, so repeated broadcasts never append
        // duplicate rows.
        listData.clear();

        listData.add(new EKListSectionHeaderItem(R.string.debug_group_location));
        listData.add(new EKListDividerItem());

        // The current location comes from the framework and replaces the stored field. A null
        // result produces a single placeholder row instead of the five detail rows.
        Location location = framework.getCurrentLocation();
        this.location = location;
        if (location != null)
        {
            // Latitude, longitude and accuracy go through DoubleValueItem, so each shows six
            // decimals. The timestamp is Location.getTime in epoch milliseconds.
            listData.add(new DoubleValueItem(R.string.debug_item_location_latitude, location.getLatitude()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new DoubleValueItem(R.string.debug_item_location_longitude, this.location.getLongitude()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new DoubleValueItem(R.string.debug_item_location_accuracy, this.location.getAccuracy()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new TimestampValueItem(R.string.debug_item_location_timestamp, this.location.getTime()));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_item_location_provider, this.location.getProvider()));
        }
        else
        {
            listData.add(new EKListLabelValueItem(R.string.debug_no_location_unavailable, ""));
        }

        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionHeaderItem(R.string.end_of_showing));
        listData.add(new EKListDividerItem());

        // The end-of-showing section has three outcomes: no active record, a record without a
        // location, or a record with a location. Only the last one gets the detail rows.
        EKEndShowingTracking activeEoS = framework.getActiveEndOfShowing();
        if (activeEoS != null)
        {
            Location eosLocation = activeEoS.getLocation();
            if (eosLocation != null)
            {
                listData.add(new EKListLabelValueItem(R.string.debug_item_eos_identifier, activeEoS.getIdentifier()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new DoubleValueItem(R.string.debug_item_location_latitude, eosLocation.getLatitude()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new DoubleValueItem(R.string.debug_item_location_longitude, eosLocation.getLongitude()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new DoubleValueItem(R.string.debug_item_location_accuracy, eosLocation.getAccuracy()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new TimestampValueItem(R.string.debug_item_location_timestamp, eosLocation.getTime()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem(R.string.debug_item_location_provider, eosLocation.getProvider()));
                listData.add(new EKIndentedListDividerItem());
                // Radius, start time, distance and seconds since start all come from the record's
                // own methods. The distance is measured from the this.location value set above.
                listData.add(new DoubleValueItem(R.string.debug_item_eos_radius, activeEoS.getMonitorRadius()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new TimestampValueItem(R.string.debug_item_eos_start_time, activeEoS.getStartTime()));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new DoubleValueItem(R.string.debug_item_eos_distance_from_current, activeEoS.distanceFrom(this.location)));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new DoubleValueItem(R.string.debug_item_eos_time_since, activeEoS.secondsSinceStart()));
            }
            else
            {
                listData.add(new EKListLabelValueItem(R.string.debug_no_eos_location_available, ""));
            }
        }
        else
        {
            listData.add(new EKListLabelValueItem(R.string.debug_no_eos, ""));
        }

        listData.add(new EKListDividerItem());
        listData.add(new EKListSectionHeaderItem(R.string.debug_group_eos_actions));
        listData.add(new EKListDividerItem());

        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_item_force_eos_geofence, () ->
        {
        }));

        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_item_force_eos_manual, () ->
        {
        }));

        listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.debug_item_force_eos_geofence, () ->
        {
        }));

        listData.add(new EKListDividerItem());
        // A footer closes the last section, and notifyDataSetChanged makes the adapter redraw the
        // rebuilt list.
        listData.add(new EKListSectionFooterItem());

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResourceId()
    {
        return R.string.location_debug_screen_title;
    }

    // ===============================================================================================
    // Custom Default Table View Classes
    // ===============================================================================================

    static class DoubleValueItem extends EKListLabelValueItem
    {

        /**
         * Formats with %f under Locale.US, so 37.5 becomes 37.500000 and -122.25 becomes
         * -122.250000. The separator is a dot even when the device locale uses a comma.
         */
        DoubleValueItem(int labelResId, double value)
        {
            super(labelResId, String.format(Locale.US, "%f", value));
        }

    }

    static class TimestampValueItem extends EKListLabelValueItem
    {

        TimestampValueItem(int labelResId, long timestamp)
        {
            // Formatting of the long timestamp is delegated to
            // EKStrings.formatSupportLogTimestamp, so these rows share that timestamp format.
            super(labelResId, EKStrings.formatSupportLogTimestamp(timestamp));
        }

    }

}
