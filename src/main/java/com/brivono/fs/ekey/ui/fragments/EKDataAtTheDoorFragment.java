/*
 * Loads the data at the door for one keybox serial number. A single result goes straight to the
 * hosting activity; several listings are shown in a list to choose from. A small state machine
 * drives the screen: setState changes the state only when it differs, then calls updateViews,
 * which sets visibility and, on entering Loading, starts the asynchronous load whose result lands
 * in onDataLoaded. A chooser row click goes through selectListing, which attaches the listing's
 * address to the active end of showing before notifying the listener. Listing photos arrive later
 * through local broadcasts that refresh the rows whose photo key matches.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKExtra;

import java.util.ArrayList;

import supra.framework.SPError;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/**
 * Loads the data at the door for a keybox and lets the user choose a listing
 * when more than one is available.
 */
public class EKDataAtTheDoorFragment extends EKBaseFragment
{
    /**
     * Each state maps to a fixed set of visible views in updateViews, and only Loading starts any
     * work.
     */
    private enum LoadState
    {
        /** We're loading data at the door. */
        Loading,

        /** Multiple active listings, choose one. */
        Chooser,

        /** We had trouble. */
        Error,

        /** User cancelled progress dialog. */
        Cancelled
    }

    /**
     * The hosting activity must implement this, or onAttach throws. After onDetach clears the
     * listener, onDataLoaded returns early, so no result is delivered to a detached fragment.
     */
    public interface Listener
    {
        /**
         * The listing is null when the load returned no listings but still has data; otherwise it
         * is the single listing or the one picked in the chooser.
         */
        void dataAtTheDoorSelected(@NonNull EKDataAtTheDoor dataAtTheDoor, @Nullable EKListing listing);

        /**
         * Used to notify the parent that there is no data at the door and it should be
         * remove.
         */
        void noDataAtTheDoorToShow();
    }

    /**
     * These view references are filled in onCreateView, and updateViews and onDataLoaded use them
     * without null checks, so state changes need the view to exist.
     */
    private ProgressBar progressBar;
    private TextView progressMessage;
    private Button cancelButton;
    private TextView chooserTitle;
    private TextView chooserMessage;
    private RecyclerView chooserList;

    /**
     * Created in onCreateView and unregistered in onDestroyView, because it holds a local
     * broadcast receiver registration.
     */
    private ListingAdapter adapter;

    /**
     * Kept from the last successful load so a later chooser click can pass it to the listener
     * along with the picked listing.
     */
    private EKDataAtTheDoor dataAtTheDoor;

    private Listener listener;

    /**
     * Read from the arguments bundle in onCreate; it stays 0 when no arguments were set.
     */
    private long serialNumber;

    /**
     * Starts as Loading, but onCreateView resets it to null so the first setState(Loading) is a
     * real transition.
     */
    private LoadState state = LoadState.Loading;

    /**
     * Transitions to the current state are ignored, so calling setState(Loading) while already in
     * Loading does not start a second load.
     */
    private void setState(@NonNull LoadState newState)
    {
        if (state != newState)
        {
            state = newState;
            updateViews();
        }
    }

    /**
     * Picks the outcome of a load. An error shows a message, one listing is selected at once, and
     * zero listings either pass the data through or report nothing to show. Two or more listings
     * fill the chooser; for example, three listings put the chooser message with the count 3 on
     * screen and switch to Chooser.
     */
    private void onDataLoaded(UUError error, EKDataAtTheDoor dataAtTheDoor)
    {
        UULog.debug(getClass(), "loadDataAtTheDoor.onComplete", "Loaded data at the door");

        //
        // If the user either cancelled the operation or we got
        // replaced by someone else then just bail out.
        //
        if (state != LoadState.Loading || listener == null)
        {
            UULog.debug(getClass(), "loadDataAtTheDoor.onComplete", "State is not loading, bailing out...");
            return;
        }

        if (error != null)
        {
            // Show the load error unless it is SPError 41214.
            if (!SPError.isSpError(error, 41214))
            {
                // The formatted error goes into the progress message, which is the only view left
                // visible in the Error state. For the excluded error code, nothing changes and the
                // spinner keeps showing in Loading.
                progressMessage.setText(EKStrings.formatDataAtTheDoorLoadError(error));
                setState(LoadState.Error);
            }
        }
        //
        // Success, now all we have to do is decide what data we are going
        // to show to the user. If we have exactly one active listing
        // we are going to show data immediately, otherwise we need to
        // display a chooser.
        //
        else if (dataAtTheDoor != null)
        {
            // Stored before branching so that selectListing can pass it on after a chooser click.
            this.dataAtTheDoor = dataAtTheDoor;

            ArrayList<EKListing> activeListings = dataAtTheDoor.getListings();

            int listingCount = activeListings.size();
            if (listingCount == 1)
            {
                // The listener is notified first and the address is attached afterwards, the
                // reverse of the order selectListing uses for a chooser pick.
                listener.dataAtTheDoorSelected(dataAtTheDoor, activeListings.get(0));

                // Attach the listing to our end of showing so that we can view
                // the listing later...
                String address = EKStrings.formatMultilineAddress(activeListings.get(0));
                EKFramework.sharedInstance().attachAddressToActiveEndOfShowing(address, serialNumber);
            }
            else if (listingCount == 0)
            {
                // With no listings, hasData decides whether there is still something to show
                // without a listing.
                if (dataAtTheDoor.hasData())
                {
                    listener.dataAtTheDoorSelected(dataAtTheDoor, null);
                }
                else
                {
                    // Clears the message so the Error state shows empty text, then tells the
                    // parent there is nothing to display.
                    progressMessage.setText("");
                    setState(LoadState.Error);
                    listener.noDataAtTheDoorToShow();
                }

            }
            else
            {
                // The adapter is filled before the state change, so the list already holds its
                // rows when it becomes visible.
                adapter.setListings(activeListings);
                chooserMessage.setText(getResources().getString(R.string.data_at_the_door_chooser_message,
                    String.valueOf(activeListings.size())));
                setState(LoadState.Chooser);
            }
        }
    }

    /**
     * Leaving Loading makes onDataLoaded ignore the result when it arrives, and Cancelled hides
     * every view.
     */
    private void onCancelClicked(View view)
    {
        setState(LoadState.Cancelled);
    }

    /**
     * Starts the asynchronous load for serialNumber; onDataLoaded checks state and listener before
     * using the result.
     */
    private void loadDataAtTheDoor2()
    {
        EKFramework.sharedInstance().loadDataAtTheDoor(serialNumber,
            (error, result) -> onDataLoaded(error, result));
    }

    /**
     * Reached from a chooser row click; dataAtTheDoor was set by the successful load that filled
     * the chooser.
     */
    private void selectListing(@NonNull EKListing listing)
    {
        // Attach the listing to our end of showing so that we can view
        // the listing later...
        String address = EKStrings.formatMultilineAddress(listing);
        EKFramework.sharedInstance().attachAddressToActiveEndOfShowing(address, serialNumber);

        listener.dataAtTheDoorSelected(dataAtTheDoor, listing);
    }

    /**
     * Sets the visibility of all six views for the current state. Entering Loading also starts a
     * request, so each transition into Loading triggers exactly one load.
     */
    private void updateViews()
    {
        switch (state)
        {
            case Loading:
                progressBar.setVisibility(View.VISIBLE);
                progressMessage.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                chooserTitle.setVisibility(View.GONE);
                chooserMessage.setVisibility(View.GONE);
                chooserList.setVisibility(View.GONE);
                loadDataAtTheDoor2();
                break;
            case Chooser:
                progressBar.setVisibility(View.GONE);
                progressMessage.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                chooserTitle.setVisibility(View.VISIBLE);
                chooserMessage.setVisibility(View.VISIBLE);
                chooserList.setVisibility(View.VISIBLE);
                break;
            case Error:
                progressBar.setVisibility(View.GONE);
                progressMessage.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);

                chooserTitle.setVisibility(View.GONE);
                chooserMessage.setVisibility(View.GONE);
                chooserList.setVisibility(View.GONE);
                break;
            case Cancelled:
                progressBar.setVisibility(View.GONE);
                progressMessage.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);

                chooserTitle.setVisibility(View.GONE);
                chooserMessage.setVisibility(View.GONE);
                chooserList.setVisibility(View.GONE);
                break;
        }
    }

    ////
    //// OVERRIDES
    ////
    public static EKDataAtTheDoorFragment newInstance(long serialNumber)
    {
        // The serial number travels in the arguments bundle so onCreate can read it back,
        // including when the system recreates the fragment.
        EKDataAtTheDoorFragment fragment = new EKDataAtTheDoorFragment();

        Bundle bundle = new Bundle();

        bundle.putLong(EKExtra.DEVICE_SERIAL_NUMBER, serialNumber);

        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // Fails fast with a RuntimeException when the host does not implement Listener, so the
        // listener is non-null from here until onDetach.
        if (activity instanceof Listener)
        {
            listener = (Listener)activity;
        }
        else
        {
            throw new RuntimeException(activity + " must implement " + Listener.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, serialNumber keeps its default of 0.
        if (args != null)
        {
            serialNumber = args.getLong(EKExtra.DEVICE_SERIAL_NUMBER);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_data_at_the_door,
            container,
            false);

        progressBar = view.findViewById(R.id.progressSpinner);
        progressMessage = view.findViewById(R.id.progressMessage);
        cancelButton = view.findViewById(R.id.cancelButton);
        chooserTitle = view.findViewById(R.id.chooserTitleLabel);
        chooserMessage = view.findViewById(R.id.chooserMessageLabel);
        chooserList = view.findViewById(R.id.chooserListView);

        // The view's context is also the context the adapter registers its broadcast receiver with
        // and later unregisters from.
        final Context context = view.getContext();
        adapter = new ListingAdapter(context);
        chooserList.setAdapter(adapter);
        chooserList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.list_item_divider));
        chooserList.addItemDecoration(dividerItemDecoration);

        cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));

        // Clear the state so the first transition below is not a no-op
        // and the views get updated.
        state = null;
        setState(LoadState.Loading);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The adapter is null if onCreateView never ran; otherwise its receiver is unregistered
        // before the view goes away.
        if (adapter != null)
        {
            adapter.unregister();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // With the listener cleared, any load result arriving later is dropped by onDataLoaded.
        listener = null;
    }

    ///
    /// LISTING ADAPTER
    ///
    class ListingAdapter extends RecyclerView.Adapter<ListingViewHolder>
    {
        /**
         * Rows shown in the chooser; setListings replaces them all at once.
         */
        private final ArrayList<EKListing> listings = new ArrayList<>();
        /**
         * Kept so that unregister reaches the same LocalBroadcastManager the receiver was
         * registered with.
         */
        private final Context receiverContext;
        private final BroadcastReceiver receiver;

        /**
         * Registers for both download success and download failure broadcasts. Either one
         * refreshes the rows whose photo key equals the remote path carried in the intent, so
         * every adapter must later be paired with unregister.
         */
        ListingAdapter(@NonNull Context context)
        {
            // Register for listing photo callbacks...
            IntentFilter filter = new IntentFilter();
            filter.addAction("UUDataDownloadedNotification");
            filter.addAction("UUDataDownloadFailedNotification");
            receiverContext = context;
            receiver =
                new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // An intent without a remote path is ignored, since there is no way to
                        // tell which row it concerns.
                        if (intent != null && intent.hasExtra("UUDataRemotePathKey"))
                        {
                            String remotePath = intent.getStringExtra("UUDataRemotePathKey");

                            refreshRowImages(remotePath);
                        }
                    }
                };
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }

        void unregister()
        {
            LocalBroadcastManager.getInstance(receiverContext).unregisterReceiver(receiver);
        }

        private void onItemClicked(ListingViewHolder holder, View view)
        {
            // The position is NO_POSITION while the adapter is being updated, for example right
            // after notifyDataSetChanged, and such a click is ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                return;
            }

            EKListing selectedListing = listings.get(position);
            selectListing(selectedListing);
        }

        private void refreshRowImages(@NonNull String remotePath)
        {
            // Compares every listing's photo key with the path. More than one row can match, and
            // each match gets notifyItemChanged, which rebinds that row and fetches its image
            // again.
            for (int i = 0; i < listings.size(); i++)
            {
                EKListing listing =  listings.get(i);

                String uniquePhotoKey = listing.getUniquePhotoKey();
                boolean pathsEqual = UUString.areEqual(uniquePhotoKey, remotePath);

                // remotePath has the photo, so update the row
                if (pathsEqual)
                {
                    UULog.debug(ListingAdapter.class, "updateRowsWithImages", "Updating row at index: " + i);
                    notifyItemChanged(i);
                }
            }
        }

        ///
        /// ADAPTER METHODS
        ///
        @Override
        public void onBindViewHolder(@NonNull ListingViewHolder holder, int position)
        {
            // The listing is chosen by the holder's adapter position rather than by the position
            // parameter.
            int adapterPosition = holder.getAdapterPosition();

            EKListing listing = listings.get(adapterPosition);
            holder.bind(listing);
            // The click listener is set again on every bind, because holders are reused for
            // different listings.
            holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
        }

        @Override
        @NonNull
        public ListingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_label_value_icon_item,
                parent,
                false);
            return new ListingViewHolder(view);
        }

        void setListings(@NonNull ArrayList<EKListing> listings)
        {
            // Copies the caller's items, so later changes to the caller's list do not reach the
            // adapter.
            this.listings.clear();
            this.listings.addAll(listings);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return listings.size();
        }
    }

    //
    // LISTING VIEW HOLDER
    //
    class ListingViewHolder extends RecyclerView.ViewHolder
    {
        private TextView labelView;
        private TextView valueView;
        private ImageView iconView;
        /**
         * The layout listener from the last bind, kept so that a rebind can remove it before
         * adding one for the new listing.
         */
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        ListingViewHolder(View view)
        {
            super(view);

            labelView = view.findViewById(R.id.label);
            valueView = view.findViewById(R.id.value);
            iconView = view.findViewById(R.id.icon);
        }

        private void reloadImage(EKListing listing)
        {
            // Uses the icon's laid-out width and height, which are only known after layout.
            Size size = new Size(iconView.getWidth(), iconView.getHeight());
            loadImage(listing, size);
        }

        private void loadImage(@NonNull EKListing listing, @Nullable Size size)
        {
            // A null size is passed to getListingImage as -1 for both width and height.
            int imageWidth = -1;
            int imageHeight = -1;

            if (size != null)
            {
                imageWidth = size.getWidth();
                imageHeight = size.getHeight();
            }

            Bitmap bmp = EKFramework.sharedInstance().getListingImage(listing, imageWidth, imageHeight);
            if (bmp == null)
            {
                //
                // There is no image for this listings, at least not yet.
                //
                UULog.debug(ListingViewHolder.class, "loadImage", "bmp null");
                // When there is no bitmap yet, a placeholder is shown fit-centered; a real bitmap
                // is center-cropped instead.
                iconView.setImageResource(R.drawable.no_home);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else
            {
                int bmpSize = bmp.getByteCount();
                UULog.debug(ListingViewHolder.class, "loadImage", "bmp size: " + bmpSize);
                iconView.setImageBitmap(bmp);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        public void bind(@NonNull EKListing listing)
        {
            // Sets the texts, swaps in a layout listener for this listing, and sets an immediate
            // image requested at 400 by 400. Each later global layout pass calls reloadImage with
            // the icon's real size, which also replaces a null bitmap from this call with the
            // placeholder.
            this.itemView.setBackgroundColor(
                this.itemView.getResources().getColor(R.color.white));

            labelView.setText(listing.getAddress());
            valueView.setText(EKStrings.formatCityStateZip(listing));

            // Removing the previous listener stops a reused holder from reloading the image of the
            // listing it showed before.
            if (layoutListener != null)
            {
                iconView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = () -> reloadImage(listing);
            iconView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            iconView.setImageBitmap(
                EKFramework.sharedInstance().getListingImage(listing, 400, 400)
            );
        }
    }
}
