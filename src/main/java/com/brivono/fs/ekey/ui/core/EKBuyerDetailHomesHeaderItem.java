/*
 * A two-tab header, saved-and-rated versus my recommendations, for a buyer's homes list. setupView
 * caches both tabs' icon and label views into fields and wires each container to select its tab
 * and report it. It then reapplies the stored tab, so a rebind shows the same selection. selectTab
 * uses the cached fields and must not run before setupView.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

public class EKBuyerDetailHomesHeaderItem extends EKListItem {

    //region Types

    public enum Tab {
        SavedAndRated,
        MyRecommendations
    }

    public interface Listener {
        void onTabChanged(Tab tab);
    }

    //endregion

    //region Member Variables

    private Tab tab;
    private Listener listener;
    private AppCompatImageView savedAndRatedIcon;
    private AppCompatTextView savedAndRatedLabel;
    private AppCompatImageView myRecommendationsIcon;
    private AppCompatTextView myRecommendationsLabel;

    //endregion

    //region Constructors

    public EKBuyerDetailHomesHeaderItem(@NonNull Tab tab, @NonNull Listener listener) {
        super(R.layout.buyer_detail_homes_header, -1, null);

        this.tab = tab;
        this.listener = listener;
    }

    //endregion

    //region Private Methods

    private void selectTab(Tab tab) {
        // Stores the tab first, so the listener calls read the new value through this.tab. Exactly
        // one tab's icon and label are then marked selected, so selected-state styling follows a
        // single tab.
        this.tab = tab;

        switch (tab) {
            case SavedAndRated:
                savedAndRatedIcon.setSelected(true);
                savedAndRatedLabel.setSelected(true);
                myRecommendationsIcon.setSelected(false);
                myRecommendationsLabel.setSelected(false);
                break;

            case MyRecommendations:
                savedAndRatedIcon.setSelected(false);
                savedAndRatedLabel.setSelected(false);
                myRecommendationsIcon.setSelected(true);
                myRecommendationsLabel.setSelected(true);
                break;
        }
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        final ViewGroup savedAndRatedContainer = (ConstraintLayout) view.findViewById(R.id.savedAndRatedContainer);
        savedAndRatedIcon = (AppCompatImageView) view.findViewById(R.id.savedAndRatedIcon);
        savedAndRatedLabel = (AppCompatTextView) view.findViewById(R.id.savedAndRatedLabel);

        final ViewGroup myRecommendationsContainer = (ConstraintLayout) view.findViewById(R.id.myRecommendationsContainer);
        myRecommendationsIcon = (AppCompatImageView) view.findViewById(R.id.myRecommendationsIcon);
        myRecommendationsLabel = (AppCompatTextView) view.findViewById(R.id.myRecommendationsLabel);

        savedAndRatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(Tab.SavedAndRated);
                // The listener is told on every tap, even when the tapped tab was already
                // selected.
                listener.onTabChanged(tab);
            }
        });

        myRecommendationsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(Tab.MyRecommendations);
                listener.onTabChanged(tab);
            }
        });

        // Defaults to SavedAndRated when no tab is stored, since the switch in selectTab throws
        // NullPointerException on null.
        if (tab == null)
            tab = Tab.SavedAndRated;

        selectTab(tab);
    }

    //endregion
}
