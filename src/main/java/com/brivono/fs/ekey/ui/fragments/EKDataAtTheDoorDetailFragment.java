/*
 * Detail screen for a data-at-the-door entry with an optional listing, shown as one list plus an
 * agent toolbar. rebuildItems fills a shared item list with listing details, the entry's info, the
 * buyers the listing was recommended to and, when allowed, a Recommend button, then tells the
 * adapter. Recommend opens a buyer chooser for a result; on success the recommendation is sent, a
 * status message shown, and the recommended-to list refreshed and rebuilt. The contact button
 * opens the agent's contact screen or an error dialog.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;
import com.brivono.fs.ekey.ui.EKAgentContactActivity;
import com.brivono.fs.ekey.ui.EKRecommendHomesBuyerChooserActivity;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKDataAtTheDoorSoftInfoBuilder;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListButtonItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItemAdapter;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListingDetailBuilder;
import com.brivono.fs.ekey.ui.core.EKListingDetailItem;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;

import supra.framework.db.SPAgentBranding;

public class EKDataAtTheDoorDetailFragment extends EKBaseFragment
{
    private EKDataAtTheDoor dataAtTheDoor;

    private EKListing listing;

    private EKListingDetailBuilder detailBuilder;

    private EKListItemAdapter listAdapter;

    /**
     * Final and shared with the adapter, so each rebuild clears and refills it in place and then
     * notifies.
     */
    private final ArrayList<EKListItem> listItems = new ArrayList<>();

    /**
     * Taken from the listing on create and replaced after a refresh once buyers are recommended.
     */
    private ArrayList<EKBuyerSummary> recommendedTo;

    /**
     * Set by bindAgentInfo; contactAgent does nothing while it is null.
     */
    private EKAgent agent = null;

    private ConstraintLayout agentInfoToolbar;

    private TextView agentNameView;

    private TextView agentInfoView;

    public EKDataAtTheDoorDetailFragment()
    {

    }

    /**
     * The listing may be null; then only the entry's info is listed and the agent toolbar is
     * hidden.
     */
    public static EKDataAtTheDoorDetailFragment newInstance(@NonNull EKDataAtTheDoor dataAtTheDoor, @Nullable EKListing listing)
    {
        EKDataAtTheDoorDetailFragment fragment = new EKDataAtTheDoorDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable( EKExtra.DATA_AT_THE_DOOR, dataAtTheDoor);
        args.putParcelable( EKExtra.LISTING, listing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
        {
            dataAtTheDoor = args.getParcelable(EKExtra.DATA_AT_THE_DOOR);
            listing = args.getParcelable( EKExtra.LISTING);
            if( listing != null)
                recommendedTo = listing.getRecommendedTo();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_data_at_the_door_detail, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listAdapter = new EKListItemAdapter(getContext(), listItems);
        listView.setAdapter(listAdapter);

        agentNameView = (TextView) view.findViewById(R.id.agentNamePreview);
        agentInfoView = (TextView) view.findViewById(R.id.agentInfoPreview);
        agentInfoToolbar = (ConstraintLayout) view.findViewById(R.id.agentInfoToolbar);

        AppCompatImageView contactButton = (AppCompatImageView)view.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(v -> onContactClicked(v));

        // Both calls need the views found above, so they run after the lookups.
        rebuildItems();
        bindAgentInfo();

        return view;
    }

    private void rebuildItems()
    {
        listItems.clear();

        // The detail builder is created once, when an activity is present, with rebuildItems as
        // its callback so it can trigger a full rebuild; without an activity the listing details
        // are left out of that pass.
        if( listing != null)
        {
            // Get the listing details for this listing and add them in.
            if( detailBuilder == null && getActivity() != null)
                detailBuilder = new EKListingDetailBuilder(getActivity(), listing, () -> rebuildItems());

            if( detailBuilder != null)
            {
                detailBuilder.build();
                listItems.addAll( detailBuilder.getItems());
            }
        }

        // Data at the door info
        EKDataAtTheDoorSoftInfoBuilder datInfoBuilder = new EKDataAtTheDoorSoftInfoBuilder(dataAtTheDoor);
        datInfoBuilder.build();
        listItems.addAll(datInfoBuilder.getItems());

        // Buyers the listing was recommended to
        if( recommendedTo != null && recommendedTo.size() > 0)
        {
            listItems.add(new EKListSectionHeaderItem(R.string.recommended_to));
            listItems.add(new EKListDividerItem());
            // Inner buyers get indented dividers and the last a full one; e.g. three buyers give
            // indented, indented, full.
            for( int index = 0; index < recommendedTo.size(); index++)
            {
                EKBuyerSummary buyer = recommendedTo.get(index);
                listItems.add(new EKListingDetailItem(buyer));
                if( index < recommendedTo.size()-1)
                    listItems.add(new EKIndentedListDividerItem());
                else
                    listItems.add(new EKListDividerItem());
            }
        }

        if( listing != null)
        {
            // The button needs both the framework and this listing to allow recommending.
            if (EKFramework.sharedInstance().canRecommendListings() && listing.canRecommend())
            {
                listItems.add(new EKListButtonItem(R.layout.list_button_centered_item, R.string.recommend, () -> openBuyerChooser()));
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    private void openBuyerChooser()
    {
        Bundle args = new Bundle();
        args.putString( EKExtra.LISTING_ID, listing.getMlsId());
        // The chooser gets the listing's MLS id, and its result comes back through onBuyersChosen.
        launchActivityPushForResult(EKRecommendHomesBuyerChooserActivity.class, args, 10001, (resultCode, resultData) -> onBuyersChosen(resultCode, resultData));
    }

    private void onBuyersChosen( int resultCode, Intent resultData)
    {
        // A cancelled chooser or missing result data leaves everything unchanged.
        if( resultCode == Activity.RESULT_OK && resultData != null)
        {
            ArrayList<EKBuyer> buyers = resultData.getParcelableArrayListExtra(EKExtra.BUYER_LIST);

            EKFramework.sharedInstance().recommendListingToBuyers(listing.getMlsId(), buyers);

            // The success message is shown and set to hide after a delay before the refresh is
            // requested.
            updateStatusMessage(R.string.recommendation_sent, EKStatusBar.StatusMessageType.Success);
            hideStatusContainerAfterDelay();

            // Reload the recommended-to list to show the updated buyers
            EKFramework.sharedInstance().refreshRecommendedTo(listing, loaded -> onListingLoaded(loaded));
        }
    }

    private void onListingLoaded( EKListing loaded)
    {
        // A null result keeps the current list as it is.
        if( loaded != null)
        {
            recommendedTo = loaded.getRecommendedTo();
            rebuildItems();
        }
    }

    private void onContactClicked( View view)
    {
        contactAgent();
    }

    /**
     * The toolbar is hidden when there is no listing or the listing has no agent.
     */
    private void bindAgentInfo( )
    {
        if( listing != null)
        {
            agent = listing.getAgent();
            if( agent != null)
            {
                agentNameView.setText(agent.getFullName());
                agentInfoView.setText(agent.getOfficeName());
            }
            else
                agentInfoToolbar.setVisibility(View.GONE);
        }
        else
            agentInfoToolbar.setVisibility(View.GONE);
    }

    private void contactAgent( )
    {
        Context context = getContext();
        if( context != null && agent != null)
        {
            SPAgentBranding branding = agent.getAgentBranding();
            // With contact info the branding is passed as a JSON string; without it an error
            // dialog is shown, but only when the context is an EKBaseActivity.
            if( branding.hasContactInfo())
            {
                Intent intent = new Intent( context, EKAgentContactActivity.class);
                Bundle extras = new Bundle();
                extras.putString( EKExtra.AGENT_BRANDING, branding.toJsonObject().toString());
                intent.putExtras(extras);
                context.startActivity( intent, extras);
            }
            else
            {
                if( context instanceof EKBaseActivity)
                {
                    EKBaseActivity activity = (EKBaseActivity)context;
                    activity.showMessageDialog(R.string.error_message_contact_info_unavailable, null);
                }
            }
        }
    }

}
