/*
 * Turns an EKListingSearch into rows of a list view that is hosted by a fragment or an activity,
 * and keeps the search in step as those rows are edited. setupContent builds the rows in this
 * order: a search-text row, a map-bounds switch, one row per search input chosen by field type,
 * dividers between them, and a trailing blank row. It then refreshes the host's adapter. Every row
 * edit comes back through onInputChanged, which checks whether any row value changed and reports
 * that to the listener. The host must be wired (setListViewFragment or setBaseActivity) before
 * setupContent, because row building reads context, listData and listAdapter.
 */
package com.brivono.fs.ekey.ui.listings;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKListBlankItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItemAdapter;
import com.brivono.fs.ekey.ui.core.EKListItems;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKListingSearchBoolItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchEnumItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchIntegerItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchIntegerMinChoiceItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchIntegerMinMaxItem;
import com.brivono.fs.ekey.ui.core.EKListingSearchTextInputItem;
import com.brivono.fs.ekey.ui.core.EKSwitchListItem;
import com.brivono.fs.ekey.ui.fragments.EKListViewFragment;

import java.util.ArrayList;

import supra.framework.db.SPListing;

import uu.toolbox.core.UUString;

/**
 * The EKListingSearchInputsCoordinator class manages the UI for a listing search
 * as well as handling the logic and preparing the EKListingSearch
 */

public class EKListingSearchInputsCoordinator
{
    /**
     * Receives whether any row in the list now holds a changed value; it is called after each edit
     * and at the end of every setupContent.
     */
    public interface Listener
    {
        void onSearchInputsChanged( boolean inputsChanged );
    }

    /**
     * Supplies the visible map area; a null result leaves the bounds already stored on the search
     * untouched.
     */
    public interface MapBoundsProvider
    {
        @Nullable
        LatLngBounds getMapBounds();
    }

    /**
     * Rows built from the search inputs are created once and reused by later setupContent calls,
     * so edited state survives a rebuild; only clearAll empties this list.
     */
    private final ArrayList<EKListItem>          inputItems = new ArrayList<EKListItem>();
    /**
     * This field and the four below come from the host and are all nulled when a detached fragment
     * is passed in.
     */
    private EKBaseActivity                       baseActivity;
    private Context                              context;
    private ListView                             listView;
    private EKListItemAdapter                    listAdapter;
    private ArrayList<EKListItem>                listData;
    /**
     * Created lazily in initInputItems and kept across clearAll, which only resets its value.
     */
    private EKSwitchListItem                     useMapBoundsItem;
    /**
     * Replaced with a fresh instance on every setupContent.
     */
    private EKListBlankItem                      blankItem;
    private EKListingSearchInputsCoordinator.Listener   listener;
    private EKListingSearchInputsCoordinator.MapBoundsProvider mapBoundsProvider;
    private EKListingSearch                             listingSearch;
    /**
     * Set to null by clearAll, so the next build creates it from the reset search text.
     */
    private EKEditableStringItem                        searchTextItem;

    /**
     * Wires the fragment host, listener and bounds provider but builds no rows; setupContent must
     * be called to fill the list.
     */
    public EKListingSearchInputsCoordinator( @NonNull  EKListViewFragment listViewFragment,
                                             @NonNull  EKListingSearch listingSearch,
                                             @NonNull  EKListingSearchInputsCoordinator.Listener listener,
                                             @NonNull  EKListingSearchInputsCoordinator.MapBoundsProvider mapBoundsProvider)
    {
        setListViewFragment( listViewFragment );
        setListener( listener );
        setMapBoundsProvider( mapBoundsProvider );
        this.listingSearch = listingSearch;
    }

    /**
     * The activity host gets no bounds provider, so turning the switch on or reading
     * getListingSearch never writes new map bounds.
     */
    public EKListingSearchInputsCoordinator( @NonNull EKListViewActivity listViewActivity,
                                             @NonNull EKListingSearch listingSearch,
                                             @NonNull EKListingSearchInputsCoordinator.Listener listener )
    {
        setBaseActivity( listViewActivity );
        setListener( listener );
        setMapBoundsProvider( null );
        this.listingSearch = listingSearch;
    }

    /**
     * Appends values from fromCurrency up to toCurrency inclusive, stepping by byCurrency, each
     * labelled through EKStrings.formatCurrency; for example 550000 to 1000000 by 50000 adds 10
     * entries. The step must be positive, or the loop never ends.
     */
    private void addCurrencyItems( @NonNull  ArrayList<EKListingSearchIntegerItem.IntegerItem> outItems,
                                   int                                                         fromCurrency,
                                   int                                                         toCurrency,
                                   int                                                         byCurrency )
    {
        int currency = fromCurrency;

        while ( currency <= toCurrency )
        {
            outItems.add( new EKListingSearchIntegerItem.IntegerItem( currency, EKStrings.formatCurrency( currency ) ) );
            currency += byCurrency;
        }
    }

    /**
     * Same stepping as addCurrencyItems for areas; 500 to 1000 by 500 adds just 500 and 1000, and
     * 1250 to 3250 by 250 adds 9 entries.
     */
    private void addSquareFeetItems( @NonNull  ArrayList<EKListingSearchIntegerItem.IntegerItem> outItems,
                                     int                                                         fromSquareFeet,
                                     int                                                         toSquareFeet,
                                     int                                                         bySquareFeet )
    {
        int squareFeet = fromSquareFeet;

        while ( squareFeet <= toSquareFeet )
        {
            outItems.add( new EKListingSearchIntegerItem.IntegerItem( squareFeet, EKStrings.formatSquareFeet( squareFeet ) ) );
            squareFeet += bySquareFeet;
        }
    }

    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getBathroomChoices()
    {
        return loadChoiceItems( R.array.bathroom_choice_items );
    }

    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getBedroomChoices()
    {
        return loadChoiceItems( R.array.bedroom_choice_items );
    }

    @NonNull
    private EKListItem createBoolItem( @NonNull EKListingSearchInput input )
    {
        return new EKListingSearchBoolItem( input, this::onInputChanged );
    }

    private EKListItem createEnumItem( @NonNull EKListingSearchInput input )
    {
        return new EKListingSearchEnumItem( baseActivity, input, this::onInputChanged );
    }

    /**
     * Maps each string of the array resource to its index as the value, except index 0, which gets
     * a null value; the third string therefore carries the value 2. Needs a non-null context.
     */
    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> loadChoiceItems( @ArrayRes int stringArrayResId )
    {
        String[]                                                  choiceStrings = context.getResources().getStringArray( stringArrayResId );
        ArrayList<EKListingSearchIntegerItem.IntegerItem> choiceItems   = new ArrayList<>();

        for ( int i = 0; i < choiceStrings.length; i++ )
        {
            // A null value on the first entry lets that entry stand for having no chosen value.
            choiceItems.add( new EKListingSearchIntegerItem.IntegerItem( i > 0 ? i : null, choiceStrings[ i ] ) );
        }

        return choiceItems;
    }

    /**
     * Picks the row kind by comparing the field name, ignoring case, to SPListing JSON key names.
     * Price and square feet get min/max pickers, bedrooms and bathrooms get a minimum-choice row,
     * and any other field gets a plain integer row. Choice lists are rebuilt on each call.
     */
    private EKListItem createIntegerItem( @NonNull EKListingSearchInput input )
    {
        if ( input.getFieldName().equalsIgnoreCase( SPListing.JsonKeys.LPrice.name() ) )
        {
            return new EKListingSearchIntegerMinMaxItem( input, EKStrings::formatMinMaxPrice, this::onInputChanged, getMinPriceChoices(), getMaxPriceChoices() );
        }

        else if ( input.getFieldName().equalsIgnoreCase( SPListing.JsonKeys.Bdrs.name() ) )
        {
            return new EKListingSearchIntegerMinChoiceItem( input, this::onInputChanged, getBedroomChoices() );
        }

        else if ( input.getFieldName().equalsIgnoreCase( SPListing.JsonKeys.Bths.name() ) )
        {
            return new EKListingSearchIntegerMinChoiceItem( input, this::onInputChanged, getBathroomChoices() );
        }

        else if ( input.getFieldName().equalsIgnoreCase( SPListing.JsonKeys.SqFt.name() ) )
        {
            return new EKListingSearchIntegerMinMaxItem( input, EKStrings::formatMinMaxInteger, this::onInputChanged, getMinSquareFeetChoices(), getMaxSquareFeetChoices() );
        }

        else
        {
            return new EKListingSearchIntegerItem( input, this::onInputChanged );
        }
    }

    /**
     * Builds only the pieces that are missing, so repeated setupContent calls reuse existing rows;
     * after clearAll the text row and input rows are rebuilt from the reset search, while the
     * switch row is reused.
     */
    private void initInputItems()
    {
        // The text row starts from the search's stored text and sends edits to
        // onSearchTextChanged.
        if ( searchTextItem == null )
        {
            ( searchTextItem = new EKEditableStringItem( R.layout.listing_search_text_input_list_item, -1,
                                                       listingSearch.getSearchText(), 1, 20,
                                                       "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ",
                                                  this::onSearchTextChanged ) )
                .setInputHintText( context.getResources().getString( R.string.listing_search_hint_text ) );

            searchTextItem.setInputStartDrawable( R.drawable.search );
        }

        if ( useMapBoundsItem == null )
        {
            useMapBoundsItem = new EKSwitchListItem( R.layout.listing_search_switch_item,
                                                     R.string.use_map_bounds,
                                                     -1,
                                                     listingSearch.useMapBounds(),
                                                     this::onUseMapBoundsChanged );
        }

        // The emptiness check keeps a second setupContent from appending duplicate input rows.
        if ( inputItems.size() == 0 )
        {
            for ( EKListingSearchInput input : listingSearch.getSearchInputs() )
            {
                // Integer and Decimal fields share the integer row builders; every other field
                // type falls through to a text input row.
                switch ( input.getFieldType() )
                {
                    case Enum:
                    {
                        inputItems.add( createEnumItem( input ) );
                        break;
                    }

                    case Bool:
                    {
                        inputItems.add( createBoolItem( input ) );
                        break;
                    }

                    case Integer:
                    case Decimal:
                    {
                        inputItems.add( createIntegerItem( input ) );
                        break;
                    }

                    default:
                    {
                        inputItems.add( createTextInputItem( input ) );
                        break;
                    }
                }
            }
        }
    }

    @NonNull
    private EKListItem createTextInputItem( @NonNull EKListingSearchInput input )
    {
        return new EKListingSearchTextInputItem( input, this::onInputChanged );
    }

    /**
     * Returns null both when there is no provider, as with the activity constructor, and when the
     * provider itself has no bounds.
     */
    @Nullable
    private LatLngBounds getCurrentMapBounds()
    {
        if ( mapBoundsProvider != null )
        {
            return( mapBoundsProvider.getMapBounds() );
        }

        return( null );
    }

    /**
     * The input argument is ignored: the changed flag is recomputed over the whole list each time.
     * With no listener, nothing runs.
     */
    private void onInputChanged( EKListingSearchInput input )
    {
        if ( listener != null )
        {
            boolean inputsChanged = hasDataChanged();
            listener.onSearchInputsChanged( inputsChanged );
        }
    }

    /**
     * The new text is written to the search at once, before the change is reported.
     */
    private void onSearchTextChanged( String searchText )
    {
        listingSearch.setSearchText( searchText );
        onInputChanged( null );
    }

    /**
     * A null switch value counts as off. Bounds are stored only when the switch turns on and
     * bounds are available; turning it off leaves earlier bounds on the search.
     */
    private void onUseMapBoundsChanged( Boolean useMapBounds )
    {
        listingSearch.setUseMapBounds( (useMapBounds != null ? useMapBounds : false) );

        LatLngBounds mapBounds = getCurrentMapBounds();

        if ( useMapBounds != null && useMapBounds && mapBounds != null )
        {
            listingSearch.setMapBounds( mapBounds.southwest.latitude, mapBounds.northeast.latitude, mapBounds.southwest.longitude, mapBounds.northeast.longitude );
        }

        onInputChanged( null );
    }

    /**
     * Ascending steps that widen as prices rise: 20 values to 500000, 10 to 1000000, 16 to 5000000
     * and 5 to 10000000, 51 in all, followed by a null no-maximum entry last.
     */
    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getMaxPriceChoices()
    {
        ArrayList<EKListingSearchIntegerItem.IntegerItem> maxPriceChoices = new ArrayList<>();

        addCurrencyItems( maxPriceChoices, 25000, 500000, 25000 );
        addCurrencyItems( maxPriceChoices, 550000, 1000000, 50000 );
        addCurrencyItems( maxPriceChoices, 1250000, 5000000, 250000 );
        addCurrencyItems( maxPriceChoices, 6000000, 10000000, 1000000 );
        maxPriceChoices.add( new EKListingSearchIntegerItem.IntegerItem( null, context.getResources().getString( R.string.no_maximum ) ) );

        return maxPriceChoices;
    }

    /**
     * Eleven values from 500 to 3250, then a null no-maximum entry.
     */
    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getMaxSquareFeetChoices()
    {
        ArrayList<EKListingSearchIntegerItem.IntegerItem> maxSquareFeetChoices = new ArrayList<>();

        addSquareFeetItems( maxSquareFeetChoices, 500, 1000, 500 );
        addSquareFeetItems( maxSquareFeetChoices, 1250, 3250, 250 );
        maxSquareFeetChoices.add( new EKListingSearchIntegerItem.IntegerItem( null, context.getResources().getString( R.string.no_maximum ) ) );

        return maxSquareFeetChoices;
    }

    /**
     * Uses the same 51 values as getMaxPriceChoices, but the null no-minimum entry comes first, so
     * both pickers offer matching amounts.
     */
    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getMinPriceChoices()
    {
        ArrayList<EKListingSearchIntegerItem.IntegerItem> minPriceChoices = new ArrayList<>();

        minPriceChoices.add( new EKListingSearchIntegerItem.IntegerItem( null, context.getResources().getString( R.string.no_minimum ) ) );

        addCurrencyItems( minPriceChoices, 25000, 500000, 25000 );
        addCurrencyItems( minPriceChoices, 550000, 1000000, 50000 );
        addCurrencyItems( minPriceChoices, 1250000, 5000000, 250000 );
        addCurrencyItems( minPriceChoices, 6000000, 10000000, 1000000 );

        return( minPriceChoices );
    }

    /**
     * The null no-minimum entry comes first, then the same eleven areas as the maximum list.
     */
    @NonNull
    private ArrayList<EKListingSearchIntegerItem.IntegerItem> getMinSquareFeetChoices()
    {
        ArrayList<EKListingSearchIntegerItem.IntegerItem> minSquareFeetChoices = new ArrayList<>();

        minSquareFeetChoices.add( new EKListingSearchIntegerItem.IntegerItem( null, context.getResources().getString( R.string.no_minimum ) ) );
        addSquareFeetItems( minSquareFeetChoices, 500, 1000, 500 );
        addSquareFeetItems( minSquareFeetChoices, 1250, 3250, 250 );

        return( minSquareFeetChoices );
    }

    /**
     * True only when building the where arguments yields a non-empty where clause; the arguments
     * are rebuilt on every call.
     */
    public boolean canExecuteSearch()
    {
        return( UUString.isNotEmpty( listingSearch.buildWhereArgs().where ) );
    }

    /**
     * The search is reset first so the rebuilt text and input rows read default values; then the
     * switch is set off, the rows are rebuilt and the list scrolls back to the top. Needs
     * setupContent to have run once, since the switch row is only created there.
     */
    public void clearAll()
    {
        listingSearch.reset();
        searchTextItem = null;
        useMapBoundsItem.changeValue( false );
        inputItems.clear();
        setupContent();
        listView.setSelectionAfterHeaderView();
    }

    /**
     * When the switch is on, the stored bounds are refreshed from the provider before the search
     * is returned; if no bounds come back, the earlier ones stay.
     */
    public EKListingSearch getListingSearch()
    {
        if ( listingSearch.useMapBounds() )
        {
            LatLngBounds mapBounds = getCurrentMapBounds();

            if ( mapBounds != null )
            {
                listingSearch.setMapBounds( mapBounds.southwest.latitude, mapBounds.northeast.latitude, mapBounds.southwest.longitude, mapBounds.northeast.longitude );
            }
        }

        return( listingSearch );
    }

    /**
     * Checks every row in listData, dividers and blank row included, through EKListItems; listData
     * is null while a fragment is detached.
     */
    public boolean hasDataChanged()
    {
        return( EKListItems.hasAnyValueChanged( listData ) );
    }

    /**
     * The activity serves as both the base activity and the context, and the list view, adapter
     * and row list all come from it.
     */
    public void setBaseActivity( @NonNull EKListViewActivity listViewActivity )
    {
        this.baseActivity = listViewActivity;
        this.context = listViewActivity;
        this.listView = listViewActivity.getListView();
        this.listAdapter = listViewActivity.getListAdapter();
        this.listData = listViewActivity.getListData();
    }

    /**
     * The rows themselves stay in inputItems, so a fragment attached again can show them with
     * their edits through setupContent.
     */
    public void setListViewFragment( @Nullable EKListViewFragment listViewFragment )
    {
        // A detached fragment passes null, which releases its activity, views and rows.
        if ( listViewFragment == null )
        {
            this.baseActivity = null;
            this.context = null;
            this.listView = null;
            this.listAdapter = null;
            this.listData = null;
            return;
        }

        FragmentActivity activity = listViewFragment.getActivity();

        // If the fragment's activity is not an EKBaseActivity, baseActivity keeps whatever value
        // it had; enum rows are built with it.
        if ( activity instanceof EKBaseActivity )
        {
            this.baseActivity = (EKBaseActivity) activity;
        }

        this.context = listViewFragment.getContext();
        this.listView = listViewFragment.getListView();
        this.listAdapter = listViewFragment.getListAdapter();
        this.listData = listViewFragment.getListData();
    }

    public void setListener( EKListingSearchInputsCoordinator.Listener listener )
    {
        this.listener = listener;
    }

    public void setMapBoundsProvider( EKListingSearchInputsCoordinator.MapBoundsProvider mapBoundsProvider )
    {
        this.mapBoundsProvider = mapBoundsProvider;
    }

    /**
     * Refills the host's shared row list in place, so the adapter must be notified afterwards.
     * With three inputs the list holds 11 rows: four header rows, six for inputs and dividers, and
     * the blank row.
     */
    public void setupContent()
    {
        initInputItems();
        listData.clear();
        listData.add( searchTextItem );
        listData.add( new EKListDividerItem() );
        listData.add( useMapBoundsItem );
        listData.add( new EKListDividerItem() );

        for ( EKListItem item : inputItems )
        {
            listData.add( item );
            listData.add( new EKListDividerItem() );
        }

        // A new blank row sized by the keyboard_height dimension ends the list on every rebuild.
        blankItem = new EKListBlankItem( R.dimen.keyboard_height );
        listData.add( blankItem );
        listAdapter.notifyDataSetChanged();
        // Runs once listData is refilled, so hasDataChanged reads the rows just built.
        onInputChanged( null );
    }
}
