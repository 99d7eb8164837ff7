/*
 * Shows a trimmed listing header for notification detail: only price, multi-line address, beds and
 * baths, with no click handling or rejected marker.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListing;

public class EKListingHeaderCellNotificationDetail extends EKListItem {

    private EKListing listing;

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        TextView priceLabel = (AppCompatTextView)view.findViewById(R.id.priceLabel);
        TextView        addressLabel = (AppCompatTextView)view.findViewById(R.id.addressLabel);
        TextView        bedsLabel = (AppCompatTextView)view.findViewById(R.id.bedsLabel);
        TextView        bathsLabel = (AppCompatTextView)view.findViewById(R.id.bathsLabel);

        // Uses the same EKStrings formatters as the full listing header, so the values read the
        // same on both screens.
        priceLabel.setText(EKStrings.formatCurrency(listing.getPrice()));
        addressLabel.setText(EKStrings.formatMultilineAddress(listing));
        bedsLabel.setText(EKStrings.formatBeds(this.listing));
        bathsLabel.setText(EKStrings.formatBaths(this.listing));
    }
    // setupView


    public EKListingHeaderCellNotificationDetail(@NonNull EKListing listing) {
        // No label resource is passed, as -1, and no handler; every field is filled in setupView.
        super(R.layout.listing_header_cell_notification_detail, -1, null);
        this.listing = listing;
    }
    // constructor

}
// EKListingHeaderCellNotificationDetail
