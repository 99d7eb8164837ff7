package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;

import uu.toolbox.core.UUThread;

/**
 * Shows a saved search as a row with its display name and summary. Tapping the row and tapping the
 * info icon run two separate callbacks. The icon turns red when the search has no buyer, and a
 * hotsheet marker appears when the search contains hotsheets.
 */
public class EKSavedSearchListItem extends EKListLabelValueIconItem
{
    private EKListingSearch searchItem;
    private Runnable iconClickListener;

    public EKSavedSearchListItem(@NonNull EKListingSearch searchItem, @NonNull Runnable clickListener, @NonNull Runnable iconClickListener) {
        super(R.layout.saved_search_list_item, EKStrings.formatDisplayName(searchItem), EKStrings.formatListingSearchSummary(searchItem), clickListener);
        this.searchItem = searchItem;
        this.iconClickListener = iconClickListener;
    }

    private void onItemClicked(View v)
    {
        // The icon callback is posted through UUThread.runOnMainThread rather than run straight
        // from the click handler.
        UUThread.runOnMainThread(iconClickListener);
    }

    @Override
    protected void setupView(View itemView)
    {
        super.setupView(itemView);

        ImageView icon = (ImageView)itemView.findViewById(R.id.icon);
        // The icon is optional here. Without it, the icon callback has no view to trigger it.
        if (icon != null){
            icon.setImageResource(searchItem.getBuyer() != null ? R.drawable.info : R.drawable.info_red);
            icon.setOnClickListener(this::onItemClicked);
        }

        AppCompatImageView hotsheetsIndicator = itemView.findViewById(R.id.hotsheetsIndicator);
        if(hotsheetsIndicator != null) {
            // INVISIBLE keeps the marker's space, so rows line up whether or not the search has
            // hotsheets.
            hotsheetsIndicator.setVisibility(searchItem.doesContainHotsheets() ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
