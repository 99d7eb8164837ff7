/*
 * Offers the upgrade plans and their monthly prices, in either a normal or a promotion mode chosen
 * by a boolean intent extra. onCreate binds the views, hides the price controls behind a loading
 * spinner and asks the shared framework for promo or upgrade information. The matching callback
 * stores the result, fills the price labels and reveals the controls, or pushes the error screen
 * on failure. Upgrading then passes the stored info and the mode on to the billing screen.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.core.UUError;

public class EKUpgradeServiceMenuActivity extends EKBaseActivity {

    // region Variables
    private EKUpgradeInfo upgradeInfo;
    /**
     * Read once from the IS_PROMO_MODE extra in onCreate and false by default; it picks the title,
     * button text, framework request and which price labels are used.
     */
    private boolean promoMode = false;

    private AppCompatTextView titleLabel;
    private AppCompatTextView thankYouLabel;
    private AppCompatTextView basicLabel;
    private AppCompatTextView basicPriceLabel;
    private AppCompatTextView proLabel;
    private AppCompatTextView proPriceLabel;
    private AppCompatTextView promoPriceLabel;
    private AppCompatTextView promoEndDateLabel;
    private AppCompatButton upgradeButton;
    private AppCompatButton demoButton;
    private AppCompatButton noButton;
    // endregion

    // region Private Methods
    private void onPromoInfoReceived(UUError error, EKUpgradeInfo info) {
        hideLoadingSpinner();

        // Needs both an absent error and a non-null info; anything else, including a null info
        // with no error, goes to the error screen.
        if (error == null && info != null) {
            // Populate the UI
            upgradeInfo = info;
            updatePriceLabels();
            setPurchaseControlsVisible(true);
        } else {
            // The error travels to the error screen under that screen's own extra key, where it is
            // formatted and decides the close behaviour.
            Bundle data = new Bundle();
            data.putParcelable(EKUpgradeServiceErrorActivity.EXTRA_ERROR, error);
            launchActivityPush(EKUpgradeServiceErrorActivity.class, data);
        }
    }

    private void onUpgradeInfoReceived(UUError error, EKUpgradeInfo info) {
        hideLoadingSpinner();

        // Same handling as the promo callback: hide the spinner, then either populate and reveal
        // the plan controls or push the error screen.
        if (error == null && info != null) {
            // Populate the UI
            upgradeInfo = info;
            updatePriceLabels();
            setPurchaseControlsVisible(true);
        } else {
            Bundle data = new Bundle();
            data.putParcelable(EKUpgradeServiceErrorActivity.EXTRA_ERROR, error);
            launchActivityPush(EKUpgradeServiceErrorActivity.class, data);
        }
    }

    private void updatePriceLabels() {
        // In promo mode the promo price shows the basic monthly fee, the thank-you text is built
        // from the promo end date, and the pro price gets a strikethrough background; otherwise
        // the promo labels are blanked and stay hidden because onCreate set them to GONE.
        if (promoMode) {
            thankYouLabel.setText(EKStrings.formatPromoInfo(upgradeInfo.getPromoEndDate()));
            basicPriceLabel.setText(EKStrings.formatPricePerMonth(upgradeInfo.getBasicMonthlyFee()));
            proPriceLabel.setText(EKStrings.formatPricePerMonth(upgradeInfo.getProMonthlyFee()));
            promoPriceLabel.setText(EKStrings.formatPricePerMonth(upgradeInfo.getBasicMonthlyFee()));
            promoEndDateLabel.setText(EKStrings.formatPromoEndDate(upgradeInfo.getPromoEndDate()));

            proPriceLabel.setBackgroundResource(R.drawable.strikethrough);
        } else {
            basicPriceLabel.setText(EKStrings.formatPricePerMonth(upgradeInfo.getBasicMonthlyFee()));
            proPriceLabel.setText(EKStrings.formatPricePerMonth(upgradeInfo.getProMonthlyFee()));
            promoPriceLabel.setText("");
            promoEndDateLabel.setText("");
        }
    }

    private void setPurchaseControlsVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the layout space reserved, so revealing the prices
        // after loading does not shift the other views.
        basicLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        basicPriceLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        proLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        proPriceLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        upgradeButton.setEnabled(isVisible);
        demoButton.setEnabled(isVisible);
        // The decline button is enabled whatever the argument, so the user can leave while
        // information is still loading.
        noButton.setEnabled(true);
    }
    // endregion

    // region Public Methods
    public void onCancelClicked(View sender) {
        onNavBack();
    }

    public void onDemoClicked(View sender) {
        launchActivityModal(EKProWalkthroughActivity.class);
    }

    public void onUpgradeClicked(View sender) {
        Bundle data = new Bundle();
        // Relies on upgradeInfo being set, which holds because the upgrade button is only enabled
        // after a successful info callback. The exhibit PDF data is saved using the app's file
        // provider name before the info and mode are bundled for the billing screen.
        upgradeInfo.saveExhibitAPdfData(this, this.getResources().getString(R.string.file_provider_name));

        data.putParcelable(EKExtra.UPGRADE_INFO, upgradeInfo);
        data.putBoolean(EKExtra.IS_PROMO_MODE, promoMode);
        launchActivityPush(EKUpgradeServiceBillingActivity.class, data);
    }
    // endregion

    // region Constructors
    public EKUpgradeServiceMenuActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_upgrade_service_menu);


        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.IS_PROMO_MODE)) {
                promoMode = intent.getBooleanExtra(EKExtra.IS_PROMO_MODE, false);
            }
        }

        titleLabel = findViewById(R.id.titleLabel);
        thankYouLabel = findViewById(R.id.thankyouLabel);
        basicLabel = findViewById(R.id.basicLabel);
        basicPriceLabel = findViewById(R.id.basicPriceLabel);
        proLabel = findViewById(R.id.proLabel);
        proPriceLabel = findViewById(R.id.proPriceLabel);
        promoPriceLabel = findViewById(R.id.promoPriceLabel);
        promoEndDateLabel = findViewById(R.id.promoEndDateLabel);
        upgradeButton = findViewById(R.id.upgradeButton);
        demoButton = findViewById(R.id.demoButton);
        noButton = findViewById(R.id.noButton);

        // Prices are blanked and the purchase buttons disabled while the spinner shows, so nothing
        // can be bought before the framework answers.
        basicPriceLabel.setText("");
        proPriceLabel.setText("");
        showLoadingSpinner(R.string.gathering_information);
        setPurchaseControlsVisible(false);

        if (promoMode) {
            titleLabel.setText(R.string.promotion_title);

            thankYouLabel.setText("");

            upgradeButton.setText(R.string.start_promotion_now);

            promoPriceLabel.setText("");
            promoEndDateLabel.setText("");

            EKFramework.sharedInstance().getPromoInformation((e, info) -> onPromoInfoReceived(e, info));
        } else {
            titleLabel.setText(R.string.upgrade_to_ekey_professional_title);

            thankYouLabel.setText(R.string.upgrade_thank_you);

            upgradeButton.setText(R.string.upgrade_now);

            // GONE removes the promo labels from the layout entirely in the normal upgrade flow.
            promoPriceLabel.setVisibility(View.GONE);
            promoEndDateLabel.setVisibility(View.GONE);

            EKFramework.sharedInstance().getUpgradeInformation((e, info) -> onUpgradeInfoReceived(e, info));
        }
    }
    // endregion

}
