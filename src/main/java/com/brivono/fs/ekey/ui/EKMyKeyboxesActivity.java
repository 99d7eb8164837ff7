/*
 * Lists the user's keyboxes below add and read buttons, with edit and delete actions on each row.
 * Loading is a chain of callbacks. setupContent shows a spinner and asks for the keybox inventory;
 * fetchListingInventory then asks for the listings those keyboxes belong to. onKeyboxesLoaded
 * copies address fields onto the summaries, passes them to setPendingProgrammingRequests, appends
 * the rows and hides the spinner. Every return from a child screen reruns setupContent, and so
 * does every confirmed delete.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshotSummary;
import com.brivono.fs.ekey.framework.data.models.EKListingSummary;
import com.brivono.fs.ekey.ui.core.EKDeviceSnapshotSummaryItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class EKMyKeyboxesActivity
        extends EKListViewActivity {
    @Override
    protected int getTitleResourceId() {
        return R.string.my_keyboxes;
    }

    private void confirmDeleteKeybox(@NonNull EKDeviceSnapshotSummary summary) {
        this.askYesNoQuestion(R.string.delete_keybox_confirmation_question,
                confirmed -> this.deleteKeybox(summary, confirmed));
    }

    private void openEditKeybox(@NonNull EKDeviceSnapshotSummary summary) {
        Bundle extras = new Bundle();
        extras.putLong(EKExtra.DEVICE_SERIAL_NUMBER, summary.getSerialNumber());
        // Request code 12345 is also used by openAddKeybox; each launch passes its own result
        // handler, so the two are not confused.
        this.launchActivityPushForResult(EKProgramOrEditKeyboxActivity.class, extras, 12345, (code, data) -> this.onKeyboxEditResult(code, data));
    }

    private void deleteKeybox(EKDeviceSnapshotSummary summary, boolean confirmed) {
        if (confirmed) {
            EKFramework framework = EKFramework.sharedInstance();
            // The list reloads only after the framework reports the delete as done.
            framework.deleteDeviceSnapshot(summary.getSerialNumber(), () -> this.setupContent());
        }
    }

    private void onKeyboxEditResult(int resultCode, Intent data) {
        this.setupContent();
        // Result codes 2 and 3 also set the base class's contentNeedsReload flag, after the reload
        // above has already started.
        if (resultCode == 3 || resultCode == 2) {
            this.contentNeedsReload = true;
        }
    }

    private void onAddKeyboxResult(int resultCode, Intent data) {
        this.setupContent();
    }

    private void onReadKeyboxResult(int resultCode, Intent data) {
        this.setupContent();
    }

    private void onEditClicked(EKDeviceSnapshotSummary summary) {
        this.openEditKeybox(summary);
    }

    private void onDeleteClicked(EKDeviceSnapshotSummary summary) {
        this.confirmDeleteKeybox(summary);
    }

    /**
     * Appends after the rows setupContent added; it does not clear listData. A summary whose
     * getMlsId() is not a key in the map keeps its own address fields. When the map is null, every
     * summary does.
     */
    private void onKeyboxesLoaded(ArrayList<EKDeviceSnapshotSummary> summaries, HashMap<String, EKListingSummary> listings) {
        if (listings != null) {
            for (EKDeviceSnapshotSummary summary : summaries) {
                if (listings.containsKey(summary.getMlsId())) {
                    EKListingSummary listing = listings.get(summary.getMlsId());
                    summary.setListingAddress(listing.getListingAddress());
                    summary.setCity(listing.getCity());
                    summary.setState(listing.getState());
                    summary.setZip(listing.getZip());
                }
            }
        }
        EKFramework framework = EKFramework.sharedInstance();
        // Receives the summaries after the address merge, so they carry the listing addresses.
        framework.setPendingProgrammingRequests(summaries);
        for (EKDeviceSnapshotSummary summary : summaries) {
            this.listData.add(new EKDeviceSnapshotSummaryItem(summary, () -> this.onEditClicked(summary), () -> this.onDeleteClicked(summary)));
            this.listData.add(new EKListDividerItem());
        }
        this.listData.add(new EKListSectionFooterItem());
        this.listAdapter.notifyDataSetChanged();
        this.hideLoadingSpinner();
    }

    private void openAddKeybox() {
        this.launchActivityPushForResult(EKAddKeyboxActivity.class, 12345, (code, data) -> this.onAddKeyboxResult(code, data));
    }

    private void openReadKeybox() {
        this.launchActivityPushForResult(EKReadKeyboxActivityActivity.class, 12346, (code, data) -> this.onReadKeyboxResult(code, data));
    }

    private void fetchListingInventory(ArrayList<EKDeviceSnapshotSummary> summaries) {
        EKFramework framework = EKFramework.sharedInstance();
        framework.listListingInventory(summaries, listings -> this.onKeyboxesLoaded(summaries, listings));
    }

    @Override
    public void setupContent() {
        // The rows are rebuilt from scratch: two buttons and a section header now, then the keybox
        // rows once both loads finish.
        this.listData.clear();
        this.listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.add_keybox, () -> this.openAddKeybox()));
        this.listData.add(new EKListButtonItem(R.layout.list_button_item, R.string.read_activity, () -> this.openReadKeybox()));
        this.listData.add(new EKListSectionHeaderItem(R.string.my_keyboxes));
        this.showLoadingSpinner(R.string.processing);
        EKFramework framework = EKFramework.sharedInstance();
        framework.listKeyboxInventory(summaries -> this.fetchListingInventory(summaries));
    }
}
