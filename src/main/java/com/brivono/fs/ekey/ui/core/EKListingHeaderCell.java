/*
 * Shows the top header of a listing: price, multi-line address, MLS id and name, beds, baths, and
 * a rejected marker. Tapping the address or the view-in-maps label opens the listing's maps URL in
 * the Google Maps app through an ACTION_VIEW intent built in the constructor.
 */
package com.brivono.fs.ekey.ui.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListing;

public class EKListingHeaderCell extends EKListItem {

    private EKListing listing;
    /**
     * One listener shared by the address and view-in-maps labels, so both taps do the same thing.
     */
    private View.OnClickListener clickListener;

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        // All lookups are used without null checks, so the header layout must define each of these
        // views.
        TextView                      priceLabel = (AppCompatTextView)view.findViewById(R.id.priceLabel);
        TextView        addressLabel = (AppCompatTextView)view.findViewById(R.id.addressLabel);
        TextView        viewInMapsLabel = (AppCompatTextView)view.findViewById(R.id.viewInMapsLabel);
        TextView        mlsIdValue = (AppCompatTextView)view.findViewById(R.id.mlsIdValue);
        TextView        mlsNameValue = (AppCompatTextView)view.findViewById(R.id.mlsNameValue);
        TextView        bedsLabel = (AppCompatTextView)view.findViewById(R.id.bedsLabel);
        TextView        bathsLabel = (AppCompatTextView)view.findViewById(R.id.bathsLabel);

        priceLabel.setText(EKStrings.formatCurrency(listing.getPrice()));
        addressLabel.setText(EKStrings.formatMultilineAddress(listing));
        mlsIdValue.setText(this.listing.getMlsId());
        mlsNameValue.setText(this.listing.getMlsName());
        bedsLabel.setText(EKStrings.formatBeds(this.listing));
        bathsLabel.setText(EKStrings.formatBaths(this.listing));
        // Attached on each setupView, so a newly bound view gets the listener too.
        viewInMapsLabel.setOnClickListener(this.clickListener);
        addressLabel.setOnClickListener(this.clickListener);

        ImageView                   rejectedIcon = (AppCompatImageView) view.findViewById(R.id.rejectedIcon);
        // INVISIBLE rather than GONE keeps the header layout the same whether or not the listing
        // was rejected.
        if (this.listing.isRejected()) {
            rejectedIcon.setVisibility(View.VISIBLE);
        }
        else {
            rejectedIcon.setVisibility(View.INVISIBLE);
        }
    }
    // setupView


    public EKListingHeaderCell(@NonNull Activity activity, @NonNull EKListing listing) {
        super(R.layout.listing_header_cell, -1, null);
        this.listing = listing;
        // The lambda captures the activity and the listing passed in, not the field, and uses them
        // each time it is tapped.
        this.clickListener = view -> {
            // launch google maps...
            Uri gmmIntentUri = Uri.parse(EKStrings.formatGoogleMapsUrl(listing));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Limits the intent to the Google Maps app instead of letting the system pick any
            // handler for the URL.
            mapIntent.setPackage("com.google.android.apps.maps");
            activity.startActivity(mapIntent);
        };
    }
    // constructor

}
// EKListingHeaderCell
