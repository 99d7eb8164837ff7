/*
 * Builds the rows of a listing detail screen into listData. The order is hotsheet header, photo,
 * listing header, divider, then an expand/collapse section header. When expanded, one detail row
 * per listing field follows, each with a separator. Tapping the section header flips the expanded
 * state and posts onChanged to the main thread, and the owner is expected to call build again. The
 * expanded state persists across builds.
 */
package com.brivono.fs.ekey.ui.core;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListing;

import java.util.ArrayList;

import supra.framework.db.SPListingFieldHeader;

import uu.toolbox.core.UUThread;

/*
===============================================
EKListingDetailBuilder
===============================================
*/

public class EKListingDetailBuilder extends EKListItemBuilder {

    private Activity            activity;
    private EKListing           listing;
    /**
     * Starts collapsed, so the first build shows only the header rows and the toggle.
     */
    private boolean             expanded = false;
    private boolean             photoEnabled = false;

    private String              photoUrl;
    /**
     * Run on the main thread after each toggle, so the owner can rebuild and refresh the list.
     */
    private Runnable            onChanged;

    /*
    ===============================================
    Private methods
    ===============================================
    */

    private void                toggleExpanded() {
        this.expanded = !this.expanded;
        // Only the flag changes here; listData is not rebuilt until build is called again.
        UUThread.runOnMainThread(this.onChanged);
    }
    // toggleExpanded




    /*
    ===============================================
    Public methods
    ===============================================
    */

    @Override
    public void                 build() {
        // Cleared first so that each build replaces the rows instead of appending to them.
        this.listData.clear();

        if (listing.isHotsheet()) {
            this.listData.add(new EKHotsheetHeaderCell(this.listing));
        }

        if (listing.hasPhotoAvailable()) {
            this.listData.add(new EKPhotoCell(this.listing, this.photoUrl, this.photoEnabled));
        }

        this.listData.add(new EKListingHeaderCell(this.activity, this.listing));
        this.listData.add(new EKListDividerItem());

        {
            // The toggle title shows the action the next tap will take: "hide" when expanded,
            // "show" when collapsed.
            final int titleResId = this.expanded ? R.string.hide_listing_info : R.string.show_listing_info;
            // The lambda captures this builder, so every tap flips the shared expanded flag.
            this.listData.add(new EKExpandableSectionHeaderItem(titleResId, this.expanded, () -> this.toggleExpanded()));
        }


        if (this.expanded) {
            // add listing details...
            ArrayList<Pair<SPListingFieldHeader, Object>>   listingDetails = this.listing.getListingDetails(EKStrings.fieldHeadersToSkip());

            for (int i=0; i<listingDetails.size(); i++) {
                final Pair<SPListingFieldHeader, Object>    pair = listingDetails.get(i);
                // Pairs with a null header or value get no row and no separator.
                if ((pair.first!=null) && (pair.second!=null)) {
                    this.listData.add(new EKListingDetailItem(pair.first, pair.second));

                    // add separator...
                    if (i < listingDetails.size()-1) {
                        // Separators are chosen by position in the raw list: with 3 pairs where
                        // the last has a null value, rows 1 and 2 both get indented dividers and
                        // no full divider follows.
                        this.listData.add(new EKIndentedListDividerItem());
                    }
                    else {
                        this.listData.add(new EKListDividerItem());
                    }
                }
            }
        }
    }
    // build


    public EKListingDetailBuilder(@NonNull Activity activity, @NonNull EKListing listing, @Nullable String photoUrl, @NonNull Runnable onChanged) {
        // All constructors pass false to the base builder.
        super(false);

        this.activity = activity;
        this.listing = listing;
        this.onChanged = onChanged;
        this.photoUrl = photoUrl;
    }
    // constructor--photoUrl

    public EKListingDetailBuilder(@NonNull Activity activity, @NonNull EKListing listing, @Nullable String photoUrl, @NonNull boolean photoEnabled, @NonNull Runnable onChanged) {
        super(false);

        this.activity = activity;
        this.listing = listing;
        this.onChanged = onChanged;
        this.photoUrl = photoUrl;
        // Only this constructor can turn the photo on; the others keep the default false.
        this.photoEnabled = photoEnabled;
    }
    // constructor--photoUrl and photoEnabled


    public EKListingDetailBuilder(@NonNull Activity activity, @NonNull EKListing listing, @NonNull Runnable onChanged) {
        super(false);

        this.activity = activity;
        this.listing = listing;
        this.onChanged = onChanged;
        this.photoUrl = null;
    }
    // constructor--no photoUrl
}
// EKListingDetailBuilder
