package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.logging.UULog;

/**
 * Second upgrade step: shows how the card on file will be billed. Continue carries the same
 * upgrade info and mode on to the PIN and agreements screen. An expired card cannot continue.
 */
public class EKUpgradeServiceBillingActivity extends EKBaseActivity {

    // region Variables
    private EKUpgradeInfo upgradeInfo;
    private boolean promoMode = false;
    // endregion

    // region Private Methods
    private void onContinueClicked(View sender) {
        Bundle data = new Bundle();
        data.putParcelable(EKExtra.UPGRADE_INFO, upgradeInfo);
        data.putBoolean(EKExtra.IS_PROMO_MODE, promoMode);
        launchActivityPush(EKUpgradeServicePinActivity.class, data);
    }

    private void onDeclineClicked(View sender) {
        onNavHome();
    }

    private String formatBillingText() {
        if (upgradeInfo.isCCExpired()) {
            return getString(R.string.issue_with_billing_info);
        } else if (promoMode) {
            return EKStrings.formatPromoConfirm(upgradeInfo);
        } else {
            return getString(R.string.ek_upgrade_billing_format, upgradeInfo.getLastFourCC(),
                    EKStrings.formatPricePerMonth(upgradeInfo.getProMonthlyFee()),
                    EKStrings.formatDayOfMonth(upgradeInfo.getBillingDayOfMonth()));
        }
    }
    // endregion

    // region Overrides
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_upgrade_service_billing);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.UPGRADE_INFO)) {
                upgradeInfo = intent.getParcelableExtra(EKExtra.UPGRADE_INFO);
            }
            if (intent.hasExtra(EKExtra.IS_PROMO_MODE)) {
                promoMode = intent.getBooleanExtra(EKExtra.IS_PROMO_MODE, false);
            }
        }

        // The billing text and the next screen both need the info, so without it the screen
        // logs and closes.
        if (upgradeInfo == null) {
            UULog.error(getClass(), "onCreate", getClass().getName() + " requires a info object.");
            finish();
            return;
        }

        AppCompatTextView titleLabel = findViewById(R.id.titleLabel);
        titleLabel.setText(promoMode ? R.string.promotion_title : R.string.upgrade_to_ekey_professional_title);

        AppCompatTextView billingLabel = findViewById(R.id.billingLabel);
        billingLabel.setText(formatBillingText());

        AppCompatButton continueButton = findViewById(R.id.continueButton);
        continueButton.setEnabled(!upgradeInfo.isCCExpired());
        continueButton.setOnClickListener(this::onContinueClicked);
        findViewById(R.id.declineButton).setOnClickListener(this::onDeclineClicked);
    }
    // endregion

}
