/*
 * Describes a saved listing search and turns it into SQL filter arguments for listings, while also
 * storing itself as a database row, converting to and from JSON, and passing through a Parcel.
 * Static factories build preset searches for hotsheets, personal listings or a single listing by
 * looking up a field header in SPListing and attaching one EKListingSearchInput. buildWhereArgs
 * gathers the free-text clause, optional GPS bounds and each input's clause into one list and
 * hands it to UUSql.combineWithAnd, and getUniqueSearchSignature flattens that result into a
 * string. The searchInputs list is shared by the factories, setters, JSON parsing and query
 * building.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONObject;

import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingHotsheetType;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable
public class EKListingSearch implements UUDataModel, UUJsonConvertible, Parcelable
{
    /**
     * Constant names serve as the JSON keys, so fillFromJson and toJsonObject must name the same
     * constant for each field for a round trip to restore it.
     */
    private enum EKListingSearchJsonKeys
    {
        searchId, buyerId, searchText, useMapBounds, minLatitude, maxLatitude, minLongitude, maxLongitude, searchInputs, buyer, legacyName, note
    }

    /**
     * Android looks up this public static field to rebuild instances; createFromParcel goes
     * through the private Parcel constructor.
     */
    public static final Parcelable.Creator<EKListingSearch> CREATOR = new Parcelable.Creator<EKListingSearch>()
    {
        public EKListingSearch createFromParcel(Parcel in)
        {
            return new EKListingSearch(in);
        }

        public EKListingSearch[] newArray(int size)
        {
            return new EKListingSearch[size];
        }
    };

    /**
     * Auto-incremented primary key; a new search keeps 0 until setSearchId or fillFromJson assigns
     * one.
     */
    @UUSqlColumn(primaryKey = true, type = UUSqlColumn.Type.INTEGER_PRIMARY_KEY_AUTOINCREMENT)
    private long searchId;

    @UUSqlColumn
    private long buyerId;
    @UUSqlColumn
    private String searchText;
    @UUSqlColumn(existsInVersion = 2)
    public boolean useMapBounds;
    @UUSqlColumn(existsInVersion = 2)
    private double minLatitude;
    @UUSqlColumn(existsInVersion = 2)
    private double maxLatitude;
    @UUSqlColumn(existsInVersion = 2)
    private double minLongitude;
    @UUSqlColumn(existsInVersion = 2)
    private double maxLongitude;

    /**
     * Final, so never null; setInputs and fillFromJson replace its contents rather than the list
     * itself, which keeps references from getSearchInputs pointing at the live list.
     */
    private final ArrayList<EKListingSearchInput> searchInputs = new ArrayList<>();

    /**
     * Whether this search contains hotsheets. Kept in memory only; it is neither stored in the database nor
     * written to JSON.
     */
    private boolean containsHotsheets;
	
	// common
	@UUSqlColumn(existsInVersion = 2)
	private String legacyName;

    @UUSqlColumn(existsInVersion = 2)
	private String note;
	
	// helper
	private EKBuyer buyer;
	
	/**
	 * Skips null so each part that yields no filter (empty text, missing field header, input with
	 * no clause) drops out instead of adding a null entry.
	 */
	private void appendArgs(@NonNull ArrayList<UUSqlArgs> args, @Nullable UUSqlArgs someSqlArgs)
	{
		if(someSqlArgs != null) args.add(someSqlArgs);
	}

    /**
     * Parts are collected in a fixed order: the text search first, then latitude and longitude
     * bounds, then each input in list order.
     */
    private ArrayList<UUSqlArgs> buildInputWhereArgs()
    {
        ArrayList<UUSqlArgs> sqlArgs = new ArrayList<>();

		appendArgs(sqlArgs, generalSearchWhereArgs());

		// add map bounds fields
        if(useMapBounds && minLatitude != 0 && maxLatitude != 0 && minLongitude != 0 && maxLongitude != 0)
		{
			// This block runs only when useMapBounds is set and all four bounds are non-zero, so a
			// bound lying exactly at 0, on the equator or prime meridian, turns the whole box off.
			EKListingSearchInput minLatSearch = gpsSearch(SPListing.JsonKeys.GPSLatitude, minLatitude, maxLatitude);
			EKListingSearchInput minLngSearch = gpsSearch(SPListing.JsonKeys.GPSLongitude, minLongitude, maxLongitude);
			
			// Both header lookups must succeed; if either is missing neither range is added, so a
			// box bounded on one axis only is never applied.
			if(minLatSearch != null && minLngSearch != null)
			{
				appendArgs(sqlArgs, minLatSearch.buildWhereArgs());
				appendArgs(sqlArgs, minLngSearch.buildWhereArgs());
			}
		}
		
		for(EKListingSearchInput anInput : searchInputs)
        {
	        appendArgs(sqlArgs, anInput.buildWhereArgs());
        }

        return sqlArgs;
    }

	/**
	 * Returns null when searchText is null or empty. Otherwise the same pattern fills all five
	 * placeholders: text "Main" gives "%Main%" five times, matching the text anywhere in address,
	 * city, state, zip or mls_id.
	 */
	private UUSqlArgs generalSearchWhereArgs()
	{
		UUSqlArgs generalSqlArgs = null;
		if(!UUString.isEmpty(searchText))
		{
			generalSqlArgs = new UUSqlArgs();
			generalSqlArgs.where = "address LIKE ? OR city LIKE ? OR state LIKE ? or zip LIKE ? or mls_id LIKE ?";
			generalSqlArgs.whereArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};
		}
		return generalSqlArgs;
	}
	
	@Nullable
	private static EKListingSearchInput gpsSearch(@NonNull SPListing.JsonKeys coordinateField, double min, double max)
	{
		EKListingSearchInput searchInput = null;
        // Returns null when the field header is not found, which buildInputWhereArgs treats as no
        // bounds.
        SPListingFieldHeader gpsHeader = SPListing.findFieldHeader(coordinateField.name());
        if(gpsHeader != null)
        {
	        searchInput = new EKListingSearchInput(gpsHeader);
	        searchInput.setMinDoubleInput(min);
	        searchInput.setMaxDoubleInput(max);
        }
        return searchInput;
	}
	
	// MARK: hotsheet methods

	public static EKListingSearch hotsheetSearch(@Nullable String text)
	{
		EKListingSearch hotsheetSearch = new EKListingSearch();
		hotsheetSearch.setSearchText(text);
		
		// If the HotsheetReason header is missing, the returned search filters by the text alone.
		EKListingSearchInput hotsheetInput = hotsheetSearchInput();
		if(hotsheetInput != null) hotsheetSearch.searchInputs.add(hotsheetInput);
		
		return hotsheetSearch;
	}

	@Nullable
	public static EKListingSearchInput hotsheetSearchInput()
	{
		EKListingSearchInput hotsheetInput = null;

        SPListingFieldHeader hotsheetHeader = SPListing.findFieldHeader(SPListing.JsonKeys.HotsheetReason.name());
        if(hotsheetHeader != null)
        {
            hotsheetInput = new EKListingSearchInput(hotsheetHeader);
            // Limits the hotsheet field to the types from
            // SPListingHotsheetType.validHotsheetTypes().
            hotsheetInput.setStringChoices(SPListingHotsheetType.validHotsheetTypes());
        }

		return hotsheetInput;
	}

	// MARK: personal listing methods

	public static EKListingSearch personalSearch(@Nullable String text)
	{
		EKListingSearch searchObj = new EKListingSearch();
		searchObj.setSearchText(text);
		
		// Requires IsPersonal to be true; if its header is absent the search carries only the
		// text.
		SPListingFieldHeader gpsHeader = SPListing.findFieldHeader(SPListing.JsonKeys.IsPersonal.name());
		if(gpsHeader != null)
		{
			EKListingSearchInput personalSearchInput = new EKListingSearchInput(gpsHeader);
			personalSearchInput.setBoolInput(Boolean.TRUE);
			searchObj.searchInputs.add(personalSearchInput);
		}

		return searchObj;
	}
	
	// MARK: listing details methods
	
	public static EKListingSearch singleListingSearch(@NonNull String listId)
	{
		EKListingSearch singleListingSearch = new EKListingSearch();

        // No text is set here, so the ListID match is the only filter; if the header is absent the
        // search has no filters at all.
        SPListingFieldHeader gpsHeader = SPListing.findFieldHeader(SPListing.JsonKeys.ListID.name());
        if(gpsHeader != null)
        {
            EKListingSearchInput listingSearchInput = new EKListingSearchInput(gpsHeader);
            listingSearchInput.setStringInput(listId);
			singleListingSearch.searchInputs.add(listingSearchInput);
        }

        return singleListingSearch;
	}
	
	// MARK: public methods

	public UUSqlArgs buildWhereArgs()
    {
        // Passes every part from buildInputWhereArgs to UUSql.combineWithAnd, so a listing must
        // satisfy the text search, the bounds and each input clause together.
        return UUSql.combineWithAnd(buildInputWhereArgs());
    }

    public boolean doesContainHotsheets()
    {
        return containsHotsheets;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject searchObject)
    {
        // Each stored field is assigned from the object, replacing earlier values;
        // containsHotsheets is not touched.
        searchId = UUJson.safeGetLong(searchObject, EKListingSearchJsonKeys.searchId);
        buyerId = UUJson.safeGetLong(searchObject, EKListingSearchJsonKeys.buyerId);
        searchText = UUJson.safeGetString(searchObject, EKListingSearchJsonKeys.searchText);
        useMapBounds = UUJson.safeGetBool(searchObject, EKListingSearchJsonKeys.useMapBounds);
        minLatitude = UUJson.safeGetDouble(searchObject, EKListingSearchJsonKeys.minLatitude);
        maxLatitude = UUJson.safeGetDouble(searchObject, EKListingSearchJsonKeys.maxLatitude);
        minLongitude = UUJson.safeGetDouble(searchObject, EKListingSearchJsonKeys.minLongitude);
        maxLongitude = UUJson.safeGetDouble(searchObject, EKListingSearchJsonKeys.maxLongitude);
        // Cleared first so parsing into a reused object does not append duplicates; if the array
        // is absent, the list ends up empty.
        searchInputs.clear();
        ArrayList<EKListingSearchInput> inputs = UUJson.safeGetArrayOfObjects(EKListingSearchInput.class, searchObject, EKListingSearchJsonKeys.searchInputs);
        if(inputs != null) searchInputs.addAll(inputs);
        buyer = UUJson.parseJsonObject(EKBuyer.class, UUJson.safeGetJsonObject(searchObject, EKListingSearchJsonKeys.buyer));
        legacyName = UUJson.safeGetString(searchObject, EKListingSearchJsonKeys.legacyName);
        note = UUJson.safeGetString(searchObject, EKListingSearchJsonKeys.note);
    }

    public EKBuyer getBuyer()
    {
        return buyer;
    }

    public long getBuyerId()
    {
        return buyerId;
    }

	public String getLegacyName()
	{
		return legacyName;
	}

    public String getNote()
    {
        return note;
    }

    public long getSearchId()
    {
        return searchId;
    }

    public ArrayList<EKListingSearchInput> getSearchInputs()
    {
        // Returns the live list, so changes made by callers alter this search and its where
        // clause.
        return searchInputs;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public String getUniqueSearchSignature()
    {
        // The signature is the where text followed by the arguments joined with commas; e.g. text
        // "Main" alone ends with "%Main%,%Main%,%Main%,%Main%,%Main%". Two searches with equal
        // filters give the same string even if their ids, buyers or notes differ.
        UUSqlArgs whereArgs = buildWhereArgs();
		return whereArgs.where + UUString.componentsJoinedByString(whereArgs.whereArgs, ",");
    }

	public void reset()
	{
		// Clears filter values only; searchId, buyer, buyerId, legacyName, note and the inputs
		// themselves stay, each input being reset in place.
		searchText = null;
		containsHotsheets = false;
		useMapBounds = false;
		minLatitude = 0;
		maxLatitude = 0;
		minLongitude = 0;
		maxLongitude = 0;
		for(EKListingSearchInput input : searchInputs) input.reset();
	}

    public void setBuyer(EKBuyer buyer)
    {
        this.buyer = buyer;
        // buyer must be non-null since its id is read; this keeps buyerId, the stored column, in
        // step with the object.
        this.buyerId = buyer.getId();
    }

    public void setContainsHotsheets(boolean containsHotsheets)
    {
        this.containsHotsheets = containsHotsheets;
    }

    public void setInputs(@NonNull ArrayList<EKListingSearchInput> someInputs)
    {
        // Copies the elements into this search's own list, so later changes to the caller's list
        // do not affect it.
        searchInputs.clear();
        searchInputs.addAll(someInputs);
    }

	public void setLegacyName(String legacyName)
	{
		this.legacyName = legacyName;
	}

	public void setMapBounds(double minLat, double maxLat, double minLng, double maxLng)
	{
		// Does not switch useMapBounds on; setUseMapBounds must also be called for the bounds to
		// filter.
		minLatitude = minLat;
		maxLatitude = maxLat;
		minLongitude = minLng;
		maxLongitude = maxLng;
	}

    public void setNote(String note)
    {
        this.note = note;
    }

	public void setSearchId(long searchId)
	{
		this.searchId = searchId;
	}

	public void setSearchText(String text)
	{
		searchText = text;
	}

	public void setUseMapBounds(boolean useMapBounds)
	{
		this.useMapBounds = useMapBounds;
	}

	@Override @NonNull
	public JSONObject toJsonObject()
	{
		JSONObject listingObject = new JSONObject();

		UUJson.safePut(listingObject, EKListingSearchJsonKeys.searchId, searchId);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.buyerId, buyerId);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.searchText, searchText);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.useMapBounds, useMapBounds);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.minLatitude, minLatitude);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.maxLatitude, maxLatitude);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.minLongitude, minLongitude);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.maxLongitude, maxLongitude);
		// Inputs go out as an array and buyer as a nested object, mirroring what fillFromJson
		// reads back; containsHotsheets is left out.
		UUJson.safePutArray(listingObject, EKListingSearchJsonKeys.searchInputs, searchInputs);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.buyer, buyer);
		UUJson.safePut(listingObject, EKListingSearchJsonKeys.legacyName, legacyName);
        UUJson.safePut(listingObject, EKListingSearchJsonKeys.note, note);

		return listingObject;
	}

	public void updateSearchInput(@NonNull EKListingSearchInput newInput)
    {
        // Matches field names case-insensitively and copies into the first match only; an input
        // whose field is not already in the list is ignored, not added.
        for(EKListingSearchInput anInput : searchInputs)
        {
            if(newInput.getFieldName().equalsIgnoreCase(anInput.getFieldName()))
            {
                anInput.copyFrom(newInput);
                break;
            }
        }
    }
	
	public boolean useMapBounds() { return useMapBounds; }
	
	@Override
	public int describeContents()
	{
		// The parcel holds no file descriptors, so no special content flags.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The parcel carries this object's JSON form, which the private Parcel constructor reads
		// back through fillJsonFromParcel.
		writeJsonToParcel(dest, flags);
	}
	
	// MARK: constructors
	
	public EKListingSearch()
	{
	}
	
	private EKListingSearch(Parcel in)
	{
		fillJsonFromParcel(in);
	}
}
