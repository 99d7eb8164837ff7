/*
 * Loads devices, owners and owner permissions from the framework and lists them in three sections.
 * setupContent clears the list, shows a spinner and calls dkGetData. Its callback passes the three
 * raw lists to populateData, which hides the spinner, appends one block of rows per item under
 * each section header and tells the adapter to redraw.
 */
package com.brivono.fs.ekey.dev;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKListBlankItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.trframework.DKOwnerPermission;
import com.brivono.fs.trframework.TRDevice;
import com.brivono.fs.trframework.TROwner;

import java.util.ArrayList;

public class EKTRFWDataActivity extends EKListViewActivity
{
    /**
     * Each list arrives untyped and is cast to its element type, so an element of another type
     * would throw ClassCastException when the loop reads it. An empty list leaves its section with
     * only the header.
     */
    private void populateData(ArrayList devices, ArrayList owners, ArrayList ownerPermissions)
    {
        hideLoadingSpinner();

        final EKListSectionHeaderItem devicesListSectionHeaderItem =
                new EKListSectionHeaderItem(getString(R.string.debug_trfw_devices));
        listData.add(devicesListSectionHeaderItem);

        final ArrayList<TRDevice> ekDevices = (ArrayList<TRDevice>)devices;

        // Each device gets six label rows separated by dividers and closed by a section footer.
        // Numeric and boolean values are converted with String.valueOf.
        for(TRDevice ekDevice : ekDevices)
        {
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_serial_number, String.valueOf(ekDevice.getSerialNumber())));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_permission_id, String.valueOf(ekDevice.getPermissionId())));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_permission_name, ekDevice.getPermissionName()));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_permission_description, ekDevice.getPermissionDescription()));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_is_key_owner_permission, String.valueOf(ekDevice.isKeyOwnerPermission())));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_is_key_device_permission, String.valueOf(ekDevice.isKeyDevicePermission())));
            listData.add(new EKListSectionFooterItem());
        }

        // A blank spacer, sized by a dimension resource, separates the sections.
        listData.add(new EKListBlankItem(R.dimen.button_horizontal_padding));

        final EKListSectionHeaderItem ownersListSectionHeaderItem =
                new EKListSectionHeaderItem(getString(R.string.debug_trfw_owners));
        listData.add(ownersListSectionHeaderItem);

        final ArrayList<TROwner> ekOwners = (ArrayList<TROwner>)owners;

        // Each owner gets two rows, name and system code, with the code shown as returned.
        for(TROwner ekOwner : ekOwners)
        {
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_owner_name, ekOwner.getName()));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_owner_system_code, ekOwner.getSystemCode()));
            listData.add(new EKListSectionFooterItem());
        }

        listData.add(new EKListBlankItem(R.dimen.button_horizontal_padding));

        final EKListSectionHeaderItem ownerPermissionsListSectionHeaderItem =
                new EKListSectionHeaderItem(getString(R.string.debug_trfw_owner_permissions));
        listData.add(ownerPermissionsListSectionHeaderItem);

        final ArrayList<DKOwnerPermission> ekOwnerPermissions = (ArrayList<DKOwnerPermission>)ownerPermissions;

        for(DKOwnerPermission ekOwnerPermission : ekOwnerPermissions)
        {
            // Formats the system code as at least eight hex digits with leading zeros, so 255
            // becomes 000000FF.
            final String hexSystemCode = String.format("%08X", ekOwnerPermission.getSystemCode()).toUpperCase();

            listData.add(new EKListLabelValueItem(R.string.debug_trfw_owner_id, String.valueOf(ekOwnerPermission.getOwnerId())));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_owner_system_code, hexSystemCode));
            listData.add(new EKListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.debug_trfw_is_systemwide, String.valueOf(ekOwnerPermission.isSystemWideAccess())));
            listData.add(new EKListSectionFooterItem());
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupContent()
    {
        // Clear any old data
        listData.clear();

        // The spinner stays until populateData hides it. Rows are added only in the callback, so
        // the list stays empty while the request runs.
        showLoadingSpinner(R.string.loading_data);
        EKFramework.sharedInstance().dkGetData((devices, owners, ownerPermissions) -> {
            populateData(devices, owners, ownerPermissions);
        });
    }

    @Override
    protected int getTitleResourceId()
    {
        return R.string.debug_trframework_data;
    }
}
