/*
 * Shows one keybox activity record passed in through the intent, and offers to delete it.
 * setupContent reads the record from the intent and builds a list of date, serial number, action
 * and key rows. It also fills the footer with the agent's name and phone. If the record is
 * missing, the screen closes instead. The footer's delete button asks for confirmation, and after
 * the framework deletes the record the screen finishes with RESULT_OK.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.ui.core.EKDeviceActivityDetailItem;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.widgets.EKDeviceActivityDetailFooter;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKDeviceActivityDetailActivity extends EKListViewActivity
{
    /**
     * The extra key is built from the class name, so it only matches a value put under this same
     * constant.
     */
    public static final String                      EXTRA_DEVICE_ACTIVITY = EKDeviceActivityDetailActivity.class.getName() + "_deviceActivity";

    private EKDeviceActivity                        deviceActivity;
    private EKDeviceActivityDetailFooter            footer;

    /**
     * Receives the yes/no answer from askYesNoQuestion. The framework call is asynchronous, and
     * this screen closes only in onDeleteCompleted.
     */
    private void confirmDelete(boolean result)
    {
        // The negative answer is the "delete" button.
        if (result)
            return;

        EKFramework.sharedInstance().deleteDeviceActivity(deviceActivity, this::onDeleteCompleted);
    }

    private void onDeleteCompleted()
    {
        finishWithResult(RESULT_OK);
    }

    private void onDeleteButtonClicked(View view)
    {
        handleDeleteClicked();
    }

    private void buildTableContent()
    {
        listData.clear();

        // With no record, the list is simply left empty.
        if (deviceActivity != null) {
            listData.add(new EKListDividerItem());
            listData.add(new EKDeviceActivityDetailItem(R.string.date, EKStrings.formatMessageTimestamp(deviceActivity.getDeviceTimestamp())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKDeviceActivityDetailItem(R.string.keybox_serial_number, String.valueOf(deviceActivity.getDeviceSerialNumber())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKDeviceActivityDetailItem(R.string.action, EKStrings.formatDeviceAction(deviceActivity.getAction())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKDeviceActivityDetailItem(R.string.key, String.valueOf(deviceActivity.getKeySerialNumber())));
            listData.add(new EKListDividerItem());
        }

        listAdapter.notifyDataSetChanged();
    }

    private void handleDeleteClicked()
    {
        // The cancel button is the positive answer and delete is the negative one, which is why
        // confirmDelete deletes on false.
        askYesNoQuestion(-1,
                R.string.delete_device_activity_confirmation_question, R.string.cancel, R.string.delete ,this::confirmDelete);
    }

    //--------------------------------------------------------------------------
    //  Base Class Overrides
    //--------------------------------------------------------------------------

    @Override
    protected int getTitleResourceId()
    {
        return R.string.keybox_activity;
    }

    @Override
    public void setupContent()
    {
        footer = new EKDeviceActivityDetailFooter(this, this::onDeleteButtonClicked);
        listViewFooter.addView(footer);

        // Reset first so that a missing extra leads to the error branch below.
        deviceActivity = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_DEVICE_ACTIVITY)) {
                deviceActivity = intent.getParcelableExtra(EXTRA_DEVICE_ACTIVITY);
            }
        }

        if (deviceActivity == null) {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a device activity object.");
            finish();
        } else {
            buildTableContent();

            SPAgentBranding agentBranding = new SPAgentBranding();
            // Empty names are set beforehand, so a missing agent name gives the footer blank names
            // rather than unset ones.
            agentBranding.setFirstName("");
            agentBranding.setLastName("");

            String agentName = deviceActivity.getAgentName();
            if (UUString.isNotEmpty(agentName))
            {
                // A comma-separated name is read as "last,first". "Smith,Jane" becomes first name
                // Jane and last name Smith. A single part such as "Jane" becomes the first name
                // only. Any parts after the second are ignored.
                String[] agentRow = agentName.split(",");

                if(agentRow.length > 0)
                {
                    agentBranding.setFirstName(agentRow[0]);
                }
                if(agentRow.length > 1)
                {
                    agentBranding.setFirstName(agentRow[1]);
                    agentBranding.setLastName(agentRow[0]);
                }
            }
            agentBranding.setPhone(EKStrings.formatPhoneNumber(deviceActivity.getAgentPhoneNumber()));

            footer.updateAgent(agentBranding);
        }
    }
}
