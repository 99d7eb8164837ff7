package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.ui.EKEditHardKeyboxActivity;
import com.brivono.fs.ekey.ui.EKProgramOrEditKeyboxActivity;
import com.brivono.fs.ekey.ui.core.EKDeviceSnapshotBuilder;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListingDetailItem;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import uu.toolbox.logging.UULog;

/**
 * Lists details about a given hardware keybox.
 */
public class EKDeviceSnapshotFragment extends EKListViewFragment
{
    /**
     * Optional for the host. When the host does not implement it, loads still happen but nobody is
     * told.
     */
    public interface Listener
    {
        /**
         * The given snapshot has been loaded.
         * @param snapshot The snapshot loaded otherwise null if there was an
         * error.
         */
        void snapshotLoaded(@Nullable EKDeviceSnapshot snapshot);
    }

    //
    // We sometimes we need the battery percentage but we may not have a
    // snapshot yet. If no snapshot is available then this battery
    // percentage will be used instead.
    //
    private int batteryPercent;

    // The serial number of the device
    private long serialNumber;

    // A model representing the device to display.
    private EKDeviceSnapshot snapshot;

    // Will be null if not attached
    private Listener listener;

    private boolean showProgramButton;

    // When true we just go straight to editing the keybox.
    private boolean bypassProgramOrEdit;

    /**
     * Uses the full snapshot when one exists. Otherwise, with a known battery percent, it builds a
     * placeholder snapshot holding only the serial number and shows serial and battery rows.
     */
    private void rebuildList()
    {
        // Keep the footer hidden until a snapshot is available.
        listViewFooter.setVisibility(snapshot != null ? View.VISIBLE :
            View.INVISIBLE);

        // With no snapshot and a negative battery percent the list is left empty.
        listData.clear();
        if (snapshot != null)
        {
            EKDeviceSnapshotBuilder builder = new EKDeviceSnapshotBuilder(snapshot, true);
            builder.build();
            listData.addAll(builder.getItems());
        }
        else if (batteryPercent >= 0)
        {
            // Stored in the field, so the next rebuild takes the builder path with this
            // placeholder.
            snapshot = new EKDeviceSnapshot();
            snapshot.setSerialNumber(serialNumber);

            listData.add(new EKListSectionHeaderItem(R.string.keybox_details));
            listData.add(new EKListDividerItem());
            listData.add(new EKListingDetailItem(R.string.keybox_serial_number,
                String.valueOf(serialNumber)));
            listData.add(new EKListDividerItem());

            listData.add(new EKListingDetailItem(R.string.battery, EKStrings.formatPercent(batteryPercent)));
            listData.add(new EKListDividerItem());
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Both targets get the serial number. The host activity is then finished so it does not stay
     * behind the new screen.
     */
    private void onProgramClicked(View view)
    {
        if (bypassProgramOrEdit)
        {
            Bundle args = new Bundle();
            args.putLong(EKExtra.DEVICE_SERIAL_NUMBER, serialNumber);

            launchActivityPush(EKEditHardKeyboxActivity.class, args);
        }
        else
        {
            Bundle args = new Bundle();
            args.putLong(EKExtra.DEVICE_SERIAL_NUMBER, serialNumber);

            launchActivityPush(EKProgramOrEditKeyboxActivity.class, args);
        }

        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /**
     * A null result can be swapped for a placeholder by rebuildList. The listener then gets that
     * placeholder, not null, whenever a battery percent of 0 or more is known.
     */
    private void onSnapshotLoaded(EKDeviceSnapshot snapshot)
    {
        this.snapshot = snapshot;
        rebuildList();
        notifySnapshotLoaded(this.snapshot);
    }

    /**
     * Exceptions thrown by the listener are logged and do not reach the caller.
     */
    private void notifySnapshotLoaded(@Nullable EKDeviceSnapshot snapshot)
    {
        try
        {
            if (listener != null)
                listener.snapshotLoaded(snapshot);
        }
        catch (Exception e)
        {
            UULog.error(getClass(), "notifySnapshotLoaded", e);
        }
    }

    ///
    /// OVERRIDES
    ///
    /**
     * Creates a new instance of the details controller.
     * @param serialNumber The serial number of the keybox to display details about.
     * @param batteryPercent Only required if you know the current battery percent, otherwise
     * provide a negative value.
     * @param showProgramButton True to show the program button, otherwise false.
     * @param bypassProgramOrEdit True to go straight to editing the keybox.
     * @return The created EKDeviceSnapshotFragment.
     */
    public static EKDeviceSnapshotFragment newInstance(long serialNumber,
        int batteryPercent,
        boolean showProgramButton,
        boolean bypassProgramOrEdit)
    {
        // Create a new instance and setup arguments to the class.
        EKDeviceSnapshotFragment fragment = new EKDeviceSnapshotFragment();

        Bundle args = new Bundle();

        // Save the serial number of the device.
        args.putLong(EKExtra.DEVICE_SERIAL_NUMBER, serialNumber);

        // Reflects whether or not we need to show the program button.
        args.putBoolean("show_program_button", showProgramButton);

        // Bypasses the dialog and goes straight to editing.
        args.putBoolean("bypass_program_or_edit", bypassProgramOrEdit);

        // The current battery life, if available at all.
        args.putInt("battery_percent", batteryPercent);

        fragment.setArguments(args);

        // Return the fully constructed instance.
        return fragment;
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Unlike the data-at-the-door fragment, a host without Listener is accepted.
        if (activity instanceof Listener)
            listener = ((Listener)activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retrieve the program button visibility before creating views.
        showProgramButton = false;
        Bundle args = getArguments();
        if (args != null)
        {
            this.serialNumber = args.getLong(EKExtra.DEVICE_SERIAL_NUMBER);
            this.showProgramButton = args.getBoolean("show_program_button");
            this.bypassProgramOrEdit = args.getBoolean("bypass_program_or_edit");
            this.batteryPercent = args.getInt("battery_percent");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = super.onCreateView(layoutInflater, container, savedInstanceState);

        if (showProgramButton)
        {
            EKButtonToolbar toolbar = new EKButtonToolbar(getContext());
            listViewFooter.addView(toolbar);
            toolbar.addButton(R.string.program).setOnClickListener(v -> onProgramClicked(v));
        }

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void setupContent()
    {
        // No data provided, so let's go and ask for it.
        EKFramework.sharedInstance().getDeviceSnapshot(serialNumber,
            snapshot -> onSnapshotLoaded(snapshot));
    }
}
