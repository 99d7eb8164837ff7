/*
 * Header for a buyer feedback list with Buyers and Listings tabs, each keeping its own sort
 * option. Selecting a tab restyles the two tab labels and indicators, copies that tab's sort
 * choice into the inherited sortOption, refreshes the label and swaps in that tab's list of
 * allowed sort options. The tab is kept by name under the "Tab" key, read back from saved state or
 * arguments in onCreate. The host activity must implement Listener and is told after each tab
 * click.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSortOption;

import java.util.ArrayList;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class EKBuyerFeedbackListHeaderFragment extends EKSearchableListingSearchResultsHeaderFragment
{

    public enum Tab
    {
        Buyers,
        Listings,
    }

    /**
     * Host contract; onAttach throws when the context does not implement it.
     */
    public interface Listener extends EKListingSearchResultsHeaderFragment.Listener
    {

        void onTabChanged( Tab tab);
    }

    private EKBuyerFeedbackListHeaderFragment.Listener listener;

    /**
     * Null until onCreate finds saved state or arguments; onCreateView falls back to Buyers.
     */
    private Tab currentTab;

    /**
     * Both tabs start at DateMostRecent; selectTab copies the current tab's choice into sortOption
     * and changeSortOption writes it back.
     */
    private EKListingSortOption buyerSortOption;

    private EKListingSortOption listingSortOption;

    private AppCompatTextView buyersTabView;

    private AppCompatTextView listingsTabView;

    private AppCompatImageView listingsIndicator;

    private AppCompatImageView buyersIndicator;

    public EKBuyerFeedbackListHeaderFragment()
    {
        // Required empty public constructor
        listingSortOption = EKListingSortOption.DateMostRecent;
        buyerSortOption = EKListingSortOption.DateMostRecent;
    }

    public static EKBuyerFeedbackListHeaderFragment newInstance(@NonNull EKListingSortOption sortOption, @NonNull Tab tab)
    {
        EKBuyerFeedbackListHeaderFragment fragment = new EKBuyerFeedbackListHeaderFragment();
        fragment.setBundleArgs(sortOption, new ArrayList<>());

        Bundle args = fragment.getArguments();
        if( args == null)
            args = new Bundle();

        // Stored by enum name so onCreate can match it back case-insensitively.
        args.putString( "Tab", tab.name());

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment reopens the tab last shown. Any
        // value other than Listings, including a missing key, resolves to Buyers.
        Bundle args = savedInstanceState;
        if( args == null)
            args = getArguments();

        if( args != null)
        {
            String tabString = args.getString("Tab");

            if( Tab.Listings.name().equalsIgnoreCase( tabString))
            {
                currentTab = Tab.Listings;
            }
            else
            {
                currentTab = Tab.Buyers;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if( currentTab != null)
            outState.putString( "Tab", currentTab.name());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View header =  super.onCreateView( inflater, container, savedInstanceState);

        if( header != null)
        {
            buyersTabView = (AppCompatTextView) header.findViewById(R.id.buyersTab);
            listingsTabView = (AppCompatTextView) header.findViewById(R.id.listingsTab);
            listingsIndicator = (AppCompatImageView) header.findViewById(R.id.listingsTabIndicator);
            buyersIndicator = (AppCompatImageView) header.findViewById(R.id.buyersTabIndicator);

            buyersTabView.setOnClickListener(v -> onBuyersTabClicked(v));
            listingsTabView.setOnClickListener(v -> onListingsTabClicked(v));

            if( currentTab == null)
                currentTab = Tab.Buyers;

            // Needs the four tab views found above, since selectTab restyles them all.
            selectTab(currentTab);
        }

        return header;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if( context instanceof EKBuyerFeedbackListHeaderFragment.Listener)
        {
            listener = (EKBuyerFeedbackListHeaderFragment.Listener)context;
        }
        else
        {
            throw new RuntimeException("Must implement "+EKBuyerFeedbackListHeaderFragment.Listener.class);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the detached activity is not called from a later tab click.
        listener = null;
    }

    @Override
    protected void updateSortOptionLabel()
    {
        sortLabel.setText(EKStrings.getSortByTextVerbose(sortOption));
    }

    @Override
    protected void changeSortOption(@Nullable EKListingSortOption newSortOption)
    {
        super.changeSortOption(newSortOption);

        // After the base class handles the change, sortOption holds the new choice; it is stored
        // for the current tab so switching back later restores it.
        if( currentTab == Tab.Buyers)
            buyerSortOption = sortOption;
        else
            listingSortOption = sortOption;
    }

    private void onListingsTabClicked( View view)
    {
        selectTab(Tab.Listings);
        // The listener is told after selectTab, and also when the tab was already selected.
        listener.onTabChanged(currentTab);
    }

    private void onBuyersTabClicked(View view)
    {
        selectTab(Tab.Buyers);
        listener.onTabChanged(currentTab);
    }

    /**
     * sortOption is set before updateSortOptionLabel because the label is built from it. E.g.
     * switching to Listings bolds that tab, shows its indicator, loads listingSortOption,
     * relabels, and offers only the listing sort options.
     */
    private void selectTab( Tab tab)
    {
        currentTab = tab;
        switch( tab)
        {
            case Buyers:
                buyersTabView.setSelected( true);
                listingsTabView.setSelected( false);
                buyersTabView.setTypeface(null, Typeface.BOLD);
                listingsTabView.setTypeface(null, Typeface.NORMAL);
                buyersIndicator.setVisibility(View.VISIBLE);
                listingsIndicator.setVisibility(View.INVISIBLE);
                sortOption = buyerSortOption;
                updateSortOptionLabel();
                setAvailableSortOptions(EKListingSortOption.buyerFeedbackBuyerSortOptions());
                break;

            case Listings:
                buyersTabView.setSelected( false);
                listingsTabView.setSelected( true);
                buyersTabView.setTypeface(null, Typeface.NORMAL);
                listingsTabView.setTypeface(null, Typeface.BOLD);
                buyersIndicator.setVisibility(View.INVISIBLE);
                listingsIndicator.setVisibility(View.VISIBLE);
                sortOption = listingSortOption;
                updateSortOptionLabel();
                setAvailableSortOptions(EKListingSortOption.buyerFeedbackListingSortOptions());
                break;
        }
    }

    @Override
    @LayoutRes
    protected int getLayoutResourceId()
    {
        return R.layout.buyer_feedback_list_header;
    }

}
