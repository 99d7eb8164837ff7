/*
 * Shows one keybox session summary, passed as a parcelable intent extra, as a sectioned table of
 * label/value rows. The screen closes if the extra is missing. The table has a details section
 * with timing, action and exit code, a keybox section, and a fob type row when the fob type is
 * known. Extra debug rows, metrics and a command log are added only when both the session and the
 * framework have debug enabled. Indented dividers separate rows within a section; full dividers
 * end a section.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKCommandLog;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKFobDeviceType;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;

import java.util.Locale;

import supra.framework.SPMetric;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKKeyboxSupportLogDetailActivity extends EKListViewActivity {

    private EKDeviceSessionSummary sessionSummary;

    @Override
    public void setupContent() {

        listData.clear();
        // Resets the field so a summary from an earlier setupContent call is never reused if the
        // extra is now missing.
        sessionSummary = null;

        Intent intent = getIntent();
        if( intent != null && intent.hasExtra(EKExtra.DEVICE_SESSION_SUMMARY)) {
            sessionSummary = intent.getParcelableExtra(EKExtra.DEVICE_SESSION_SUMMARY);
        }

        if(sessionSummary == null) {
            UULog.error(getClass(),"setupContent", getClass().getName() + " requires a non null object.");
            finish();
        }
        else {
            buildTableContent();
        }

    }

    @Override
    protected int getTitleResourceId() {
        return R.string.keybox_details;
    }

    private void buildTableContent() {

        // Cleared again so every call rebuilds the whole table from the current sessionSummary.
        listData.clear();

        if(sessionSummary != null) {

            UULog.debug(getClass(), "keyboxLog: ", sessionSummary.toJsonObject().toString());
            // Debug rows need both flags; either one alone shows only the standard rows.
            boolean addDebugInfo = sessionSummary.isDebugEnabled() && EKFramework.sharedInstance().isDebugEnabled();

            listData.add(new EKListSectionHeaderItem(R.string.details));
            listData.add(new EKListLabelValueItem(R.string.start, EKStrings.formatSupportLogTimestamp(sessionSummary.getStartTime())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.end, EKStrings.formatSupportLogTimestamp(sessionSummary.getEndTime())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.action,EKStrings.titleForAction(sessionSummary.getAction())));
            listData.add(new EKIndentedListDividerItem());
            final int error = sessionSummary.getExitCode();
            final String errorTitle = getString(EKStrings.titleForError(error));
            // Exit code 0 gives one row with a blank label and the error title. Any other code
            // gives the title with the formatted code, then a divider and a message row: two rows
            // instead of one.
            if(0 == error) {
                listData.add(new EKListLabelValueItem("", errorTitle));
            } else {
                listData.add(new EKListLabelValueItem(errorTitle, EKStrings.formatErrorCode(error)));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem(EKStrings.messageForError(error), ""));
            }
            if(addDebugInfo){
                listData.add(new EKIndentedListDividerItem());
                // Shown as the literal text "true" or "false"; the error row follows only when a
                // roll was attempted.
                listData.add(new EKListLabelValueItem(R.string.debug_crypto_roll_attempted, sessionSummary.cryptoRollAttempted ? "true" : "false"));
                if (sessionSummary.cryptoRollAttempted) {
                    listData.add(new EKIndentedListDividerItem());
                    // Uppercase hex with no prefix; for example, 255 shows as "FF".
                    listData.add(new EKListLabelValueItem(R.string.debug_crypto_roll_error, String.format(Locale.US,"%X", sessionSummary.cryptoRollError)));
                }
            }
            listData.add(new EKListDividerItem());

            listData.add(new EKListSectionHeaderItem(R.string.keybox));
            listData.add(new EKListLabelValueItem(R.string.keybox_serial_number, String.valueOf(sessionSummary.getDeviceSerialNumber())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.keybox_time, EKStrings.formatUtcDateTime(sessionSummary.getKeyboxTime())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.system_code,EKStrings.formatSystemCode(sessionSummary.getKeyboxSystemCode())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.type, EKStrings.formatKeyboxType(sessionSummary.getKeyboxType())));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.channel, EKStrings.formatCommChannel(sessionSummary)));
            listData.add(new EKIndentedListDividerItem());
            listData.add(new EKListLabelValueItem(R.string.battery,EKStrings.formatPercent(sessionSummary.getBatteryPercent())));

            if (addDebugInfo) {
                listData.add(new EKIndentedListDividerItem());
                // Family and product codes are shown in uppercase hex; firmware and crypto
                // versions below are shown in decimal.
                listData.add(new EKListLabelValueItem("Family Code", String.format(Locale.US, "%X", sessionSummary.getFamilyCode())));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem("Product Code", String.format(Locale.US, "%X", sessionSummary.getProductCode())));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem("Firmware", String.format(Locale.US, "%d", sessionSummary.getFirmwareVersion())));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem("CryptoVersionKSys", String.format(Locale.US, "%d", sessionSummary.getCryptoVersionKSys())));
                listData.add(new EKIndentedListDividerItem());
                listData.add(new EKListLabelValueItem("CryptoVersionKOld", String.format(Locale.US, "%d", sessionSummary.getCryptoVersionKOld())));
            }
            listData.add(new EKListDividerItem());

            EKFobDeviceType fobType = sessionSummary.getFobType();
            // The fob type row and its divider are left out when the type is Unknown.
            if(EKFobDeviceType.Unknown != fobType) {
                listData.add(new EKListLabelValueItem(R.string.fob_type, EKStrings.formatFobType(sessionSummary.getFobType())));
                listData.add(new EKListDividerItem());
            }

            if (addDebugInfo) {
                listData.add(new EKListSectionHeaderItem("Metrics"));
                for (SPMetric metric : sessionSummary.getMetrics()) {
                    // Each metric adds a name/value row followed by an indented divider, including
                    // after the last one.
                    listData.add(new EKListLabelValueItem(metric.getName(), metric.valueString()));
                    listData.add(new EKIndentedListDividerItem());
                }
                listData.add(new EKListDividerItem());
                listData.add(new EKListSectionHeaderItem("Command Log"));
                for (EKCommandLog cmd : sessionSummary.getCommandLog()) {
                    // Label is the command type's enum name in upper case; value is the command's
                    // raw bytes as a hex string.
                    listData.add(new EKListLabelValueItem(cmd.getType().name().toUpperCase(), UUString.byteToHex(cmd.getData())));
                    listData.add(new EKIndentedListDividerItem());
                }
                listData.add(new EKListDividerItem());
            }
            // The adapter is notified once, after the whole table is built.
            listAdapter.notifyDataSetChanged();
        }
    }
}
