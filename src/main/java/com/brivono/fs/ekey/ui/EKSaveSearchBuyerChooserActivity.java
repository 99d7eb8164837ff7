/*
 * Chooses a buyer to attach a saved search to, reusing the base buyer chooser. Each page load
 * lists buyer summaries matching the current filter text. The title and the footer button come
 * from fixed string resources.
 */
package com.brivono.fs.ekey.ui;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;

import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;

import uu.toolbox.core.UUObjectDelegate;

/**
 * EKSaveSearchBuyerChooserActivity inherits common logic from EKBuyerListChooserActivity for choosing a Buyer to add saved searches to.
 */
public class EKSaveSearchBuyerChooserActivity extends EKBuyerListChooserActivity {


    // -- Protected Overrides --

    protected void loadPage(@NonNull SPQueryPageRequest pageRequest, @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> completion) {
        EKFramework.sharedInstance().listBuyerSummaries(filterText, completion);
    }

    protected int getTitleResourceId() { return R.string.add_saved_search_to_buyer; }

    protected int footerButtonResourceId() {
        // The footer button uses the save string, not the screen title string.
        return R.string.save;
    }

}
