/*
 * Shows the saved-search drawer for one buyer so that listings can be recommended from a saved
 * search. setupContent reads the buyer from the launch intent. If the buyer is absent, it logs an
 * error and finishes. Otherwise it adds the drawer fragment built for that buyer into the content
 * container.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKSavedSearchDrawerFragment;

import uu.toolbox.logging.UULog;

public class EKRecommendListingsActivity extends EKFragmentViewActivity {


    // -- Private --

    private EKBuyer buyer = null;



    // -- Public Overrides --

    protected int getTitleResourceId() {
        return R.string.recommend_from_saved_search;
    }



    // -- SPActivity Overrides --

    @Override
    public void setupContent() {

        // Reset...
        buyer = null;

        // Parse the intent...
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKExtra.BUYER)) {
                buyer = intent.getParcelableExtra(EKExtra.BUYER);
            }
        }

        // Create our fragment...
        if (buyer == null) {
            UULog.error(getClass(), "onCreate", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        EKSavedSearchDrawerFragment fragment = EKSavedSearchDrawerFragment.newInstance(buyer);
        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment goes into the contentFragmentContainer view under the tag "InputFragment".
        // commit schedules the transaction rather than running it at once.
        transaction.add(R.id.contentFragmentContainer, fragment, "InputFragment");
        transaction.commit();
    }


}
