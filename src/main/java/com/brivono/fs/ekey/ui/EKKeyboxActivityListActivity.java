/*
 * Shows the activity records read from one keybox, chosen by a serial number passed as an intent
 * extra. The screen closes if no serial number is given. setContentView inflates a header view,
 * and setupContent attaches it, builds a footer with a Delete All button and loads the records.
 * The header label shows the date of the first record and the record count. Deleting needs a
 * yes/no confirmation and then navigates back. Opening a record's detail screen reloads the list
 * when that screen returns RESULT_OK.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.ui.core.EKDeviceActivityListItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

/**
 * Displays a list of recently read Keybox activity.
 */
public class EKKeyboxActivityListActivity extends EKListViewActivity {

    /**
     * Built from the class name so the key does not collide with other extras in the same intent.
     */
    public static final String EXTRA_DEVICE_SERIAL_NUMBER = EKKeyboxActivityListActivity.class.getName() + "_deviceSerialNumber";

    private View                headerView;
    private AppCompatTextView   headerLabel;
    private long                deviceSerialNumber;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Inflated with no parent here; it is attached to listViewHeader later in setupContent.
        headerView = getLayoutInflater().inflate(R.layout.device_activity_table_header_item,null);
        headerLabel = headerView.findViewById(R.id.label);
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.keybox_activity;
    }

    @Override
    public void setupContent() {

        // Footer and header are cleared before adding, so repeated setupContent calls do not stack
        // duplicate views.
        listViewFooter.removeAllViews();
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        listViewFooter.addView(buttonToolbar);

        buttonToolbar.addButton(R.string.delete_all).setOnClickListener(this::onDeleteAllClicked);

        // -1 marks a missing serial; it is also the getLongExtra default, so an absent extra and a
        // missing intent both lead to the error log and finish().
        deviceSerialNumber = -1;
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra(EXTRA_DEVICE_SERIAL_NUMBER)) {
            deviceSerialNumber = intent.getLongExtra(EXTRA_DEVICE_SERIAL_NUMBER, -1);
        }
        if(deviceSerialNumber == -1) {
            UULog.error(getClass(),"setupContent", getClass().getName() + " requires a device serial number.");
            finish();
        }

        listViewHeader.removeAllViews();
        listViewHeader.addView(headerView);

        reloadActivities();
    }

    private void onDeleteAllClicked(View view) {
        confirmDeleteAll();
    }

    private void confirmDeleteAll() {
        askYesNoQuestion(R.string.delete_all_device_activity_confirmation_question,this::onDeleteConfirmed);
    }

    private void onDeleteConfirmed(boolean confirmed) {
        if(confirmed) {
            // onNavBack is the completion callback, so after deletion the screen navigates back
            // instead of reloading.
            EKFramework.sharedInstance().deleteAllDeviceActivity(deviceSerialNumber, this::onNavBack);
        }
    }

    private void reloadActivities() {
        listData.clear();

        // Rows are cleared at once, but new ones are added only when the framework's callback
        // delivers the list.
        EKFramework.sharedInstance().listDeviceActivity(deviceSerialNumber, activities -> populateActivities(activities));
    }

    private void populateActivities(ArrayList activities) {

        // An empty result adds no rows, skips notifyDataSetChanged and leaves the header label
        // unchanged.
        if(activities.size() > 0) {

            // The first element is used as the latest activity for the header, with the full size
            // as the count.
            updateHeader((EKDeviceActivity) activities.get(0), activities.size());

            for (EKDeviceActivity activity : (ArrayList<EKDeviceActivity>) activities) {
                listData.add(new EKDeviceActivityListItem(activity, () -> { onActivityItemClicked(activity); }));
                listData.add(new EKListDividerItem());
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    private void onActivityItemClicked(EKDeviceActivity activity) {
        openActivityDetail(activity);
    }

    private void openActivityDetail(@NonNull EKDeviceActivity activity) {

        Bundle extras = new Bundle();
        extras.putParcelable(EKDeviceActivityDetailActivity.EXTRA_DEVICE_ACTIVITY, activity);
        // Opens the detail screen with request code 10003; its result goes to
        // onActivityDetailResult through the lambda.
        launchActivityPushForResult(EKDeviceActivityDetailActivity.class, extras, 10003, (int resultCode, Intent intent) -> { this.onActivityDetailResult(resultCode, intent); } );
    }

    private void onActivityDetailResult(int resultCode, Intent intent) {

        // Only RESULT_OK triggers a reload; any other result leaves the current list as it is.
        if(resultCode == Activity.RESULT_OK) {
            reloadActivities();
        }
    }

    private void updateHeader(@NonNull EKDeviceActivity latestActivity, int itemCount) {
        try {

            // Two lines joined by a newline: the formatted read date of the latest activity, then
            // the formatted count.
            String labelText = EKStrings.formatActivityReadDateTitle(latestActivity.getKeyTimestamp()) + "\n" + EKStrings.formatActivityReadCount(itemCount);
            headerLabel.setText(labelText);

        } catch(Exception e) {
            // Any formatting or view exception is logged at debug level and the label keeps its
            // previous text.
            UULog.debug(getClass(),"setHeader", e);
        }
    }
}
