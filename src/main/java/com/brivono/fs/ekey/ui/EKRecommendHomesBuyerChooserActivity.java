/*
 * Chooses a buyer to recommend homes to, reusing the paging and filtering of the base buyer
 * chooser. The listing identifier is read from the launch intent when the content view is set.
 * Each page load then asks the framework for recommended-buyer summaries for that listing,
 * filtered by the current filter text.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;
import com.brivono.fs.ekey.ui.core.EKExtra;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

/**
 * EKRecommendHomesBuyerChooserActivity inherits common logic from EKBuyerListChooserActivity for choosing a Buyer to recommend homes to.
 */
public class EKRecommendHomesBuyerChooserActivity extends EKBuyerListChooserActivity {


    // -- Protected Overrides --

    protected void loadPage(@NonNull SPQueryPageRequest pageRequest, @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> completion) {
        // listingId is null when the launch intent carried no listing extra, and it is passed
        // through unchanged in that case.
        EKFramework.sharedInstance().listBuyerRecommendedSummaries(listingId, filterText, completion);
    }

    protected int getTitleResourceId() { return R.string.recommend_homes; }

    protected int footerButtonResourceId() {
        return R.string.recommend_homes;
    }



    // -- Private --

    private String listingId = null;



    // -- SPActivity Overrides --

    @Override
    public void setContentView(int layout) {

        // Call super first...
        super.setContentView(layout);

        // Reset...
        listingId = null;

        // Parse the intent...
        Intent intent = this.getIntent();
        // The field was just reset to null, so an intent without the listing extra leaves it null
        // instead of keeping an earlier value.
        if (intent != null) {
            if (intent.hasExtra(EKExtra.LISTING_ID)) {
                listingId = intent.getStringExtra(EKExtra.LISTING_ID);
            }
        }
    }

}
