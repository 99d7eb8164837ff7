/*
 * A header for buyer feedback lists, with Buyers and Listings tabs and a tappable sort label.
 * setupView caches the tab texts, indicators and sort label into fields, wires the taps, applies
 * the stored tab (Buyers when none) and writes the sort text. Tab taps update the stored tab and
 * report it through the Listener. A sort tap only reports and leaves the label text as it is.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;

public class EKBuyerFeedbackListHeaderItem extends EKListItem {

    //region Types

    public enum Tab {
        Buyers,
        Listings
    }

    public interface Listener {
        void onTabChanged(Tab tab);
        void onSortTapped();
    }

    //endregion

    //region Member Variables

    private EKListingSortOption sortOption;
    private Tab tab;
    private Listener listener;
    private AppCompatTextView sortLabel;
    private AppCompatTextView buyersTab;
    private AppCompatTextView listingsTab;
    private AppCompatImageView listingsTabIndicator;
    private AppCompatImageView buyersTabIndicator;

    //endregion

    //region Constructors

    public EKBuyerFeedbackListHeaderItem(@NonNull EKListingSortOption sortOption, @NonNull Tab tab, @NonNull Listener listener) {
        super(R.layout.buyer_feedback_list_header, -1, null);

        this.sortOption = sortOption;
        this.tab = tab;
        this.listener = listener;
    }

    //endregion

    //region Event Handlers

    private void onItemClicked(View view) {
        // Handler for the Buyers tab; it selects Buyers before notifying, so onTabChanged receives
        // Tab.Buyers.
        selectTab(Tab.Buyers);
        listener.onTabChanged(tab);
    }

    private void onListingsTabClicked (View view) {
        selectTab(Tab.Listings);
        listener.onTabChanged(tab);
    }

    private void onSortClicked(View view) {
        listener.onSortTapped();
    }

    //endregion

    //region Private Methods

    private void selectTab(Tab tab) {
        // Needs the views cached by setupView. One tab is marked selected, made bold and shown
        // with its indicator. The other indicator turns INVISIBLE, keeping its space so the tabs
        // don't shift.
        this.tab = tab;

        switch (tab) {
            case Buyers:
                buyersTab.setSelected(true);
                listingsTab.setSelected(false);
                buyersTab.setTypeface(null, Typeface.BOLD);
                listingsTab.setTypeface(null, Typeface.NORMAL);
                buyersTabIndicator.setVisibility(View.VISIBLE);
                listingsTabIndicator.setVisibility(View.INVISIBLE);
                break;

            case Listings:
                buyersTab.setSelected(false);
                listingsTab.setSelected(true);
                buyersTab.setTypeface(null, Typeface.NORMAL);
                listingsTab.setTypeface(null, Typeface.BOLD);
                buyersTabIndicator.setVisibility(View.INVISIBLE);
                listingsTabIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateSortLabel() {
        // sortOption is only assigned in the constructor, so the label shows the option the item
        // was built with.
        sortLabel.setText(EKStrings.getSortByTextVerbose(sortOption));
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        sortLabel = (AppCompatTextView) view.findViewById(R.id.sortLabel);

        buyersTab = (AppCompatTextView) view.findViewById(R.id.buyersTab);
        listingsTab = (AppCompatTextView) view.findViewById(R.id.listingsTab);
        listingsTabIndicator = (AppCompatImageView) view.findViewById(R.id.listingsTabIndicator);
        buyersTabIndicator = (AppCompatImageView) view.findViewById(R.id.buyersTabIndicator);

        buyersTab.setOnClickListener((view1) -> onItemClicked(view1));
        listingsTab.setOnClickListener((view1) -> onListingsTabClicked(view1));

        // Guards selectTab, whose switch would throw NullPointerException on a null tab.
        if (tab == null)
            tab = Tab.Buyers;

        selectTab(tab);

        sortLabel.setOnClickListener((view1) -> onSortClicked(view1));

        updateSortLabel();
    }

    //endregion
}
