/*
 * Shows the detail for the most recently stored data-at-the-door record. The record's selected
 * listing is first refreshed through the shared framework. Its callback then puts a detail
 * fragment into the content container. With no stored record, the screen closes at once.
 */
package com.brivono.fs.ekey.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKDataAtTheDoorDetailFragment;

public class EKDataAtTheDoorActivity extends EKFragmentViewActivity
{
    private void showDetail(EKDataAtTheDoor dataAtTheDoor, EKListing listing)
    {
        Fragment fragment = EKDataAtTheDoorDetailFragment.newInstance(dataAtTheDoor, listing);
        FragmentManager fragmentMan = getSupportFragmentManager();
        FragmentTransaction fragmentTran = fragmentMan.beginTransaction();
        // replace, not add, so a later call swaps out any detail fragment that is already shown.
        fragmentTran.replace(R.id.contentFragmentContainer, fragment, "DataAtTheDoorDetail");
        fragmentTran.commit();
    }

    //--------------------------------------------------------------------------
    //  Base Class Overrides
    //--------------------------------------------------------------------------

    @Override
    protected int getTitleResourceId()
    {
        return R.string.data_at_the_door;
    }

    @Override
    public void setupContent()
    {
        // Get the most recent data at the door in order to find its listing.
        EKDataAtTheDoor dataAtTheDoor = EKFramework.sharedInstance().getLastDataAtTheDoor();

        if (dataAtTheDoor != null) {
            // The detail is shown only from this callback, so the screen stays empty until the
            // refresh returns.
            EKFramework.sharedInstance().refreshRecommendedTo(dataAtTheDoor.getSelectedListing(), (listing) -> {
                showDetail(dataAtTheDoor, listing);
            });
        } else {
            finish();
        }
    }
}
