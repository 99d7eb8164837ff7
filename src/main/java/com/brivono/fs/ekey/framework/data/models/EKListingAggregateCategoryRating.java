/*
 * Holds one category's aggregate rating for a listing and moves it between a JSON object, a table
 * row and an Android Parcel. fillFromJson and toJsonObject read and write the same four keys from
 * the private enum. The Parcel methods delegate to the inherited JSON-based helpers
 * writeJsonToParcel and fillJsonFromParcel. EKListingAggregateFeedback replaces the sort order
 * read from JSON with the rating's position in its parent array.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import static uu.toolbox.core.UUJson.safeGetFloat;
import static uu.toolbox.core.UUJson.safeGetInt;
import static uu.toolbox.core.UUJson.safeGetString;
import static uu.toolbox.core.UUJson.safePut;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = EKListingAggregateCategoryRating.TABLE_NAME)
public class EKListingAggregateCategoryRating implements UUDataModel, UUJsonConvertible, Parcelable
{
	public static final String TABLE_NAME         = "eklisting_aggregate_category_rating";
	public static final String LISTING_ID_COLUMN  = "listing_id";
	public static final String CATEGORY_NAME_COLUMN = "category_name";
	public static final String RATING_COLUMN      = "rating";
	public static final String SORT_ORDER_COLUMN  = "sort_order";

	/**
	 * Listing id and category name together form the primary key, so a listing holds at most one
	 * row per category name.
	 */
	@UUSqlColumn(name = LISTING_ID_COLUMN, primaryKey = true)
	private String listingId;

	@UUSqlColumn(name = CATEGORY_NAME_COLUMN, primaryKey = true)
	private String categoryName;

	@UUSqlColumn(name = RATING_COLUMN)
	private float  rating;

	@UUSqlColumn(name = SORT_ORDER_COLUMN)
	private int sortOrder;

	@Override
	public void fillFromJson(@NonNull JSONObject jsonObject)
	{
		listingId = safeGetString(jsonObject, EKListingAggregateCategoryRatingKey.list_Id);
		categoryName = safeGetString(jsonObject, EKListingAggregateCategoryRatingKey.CategoryName);
		rating = safeGetFloat(jsonObject, EKListingAggregateCategoryRatingKey.AggRating);
		sortOrder = safeGetInt(jsonObject, EKListingAggregateCategoryRatingKey.ek_SortOrder);
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public String getListingId()
	{
		return listingId;
	}

	public float getRating()
	{
		return rating;
	}

	public void setRating(float rating)
	{
		this.rating = rating;
	}

	/**
	 * This setter has no matching getter. EKListingAggregateFeedback.fillFromJson calls it after
	 * parsing, so the array position overwrites the value read under ek_SortOrder; for example,
	 * the third element gets 2.
	 */
	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	@Override
	@NonNull
	public JSONObject toJsonObject()
	{
		JSONObject result = new JSONObject();
		safePut(result, EKListingAggregateCategoryRatingKey.list_Id, listingId);
		safePut(result, EKListingAggregateCategoryRatingKey.CategoryName, categoryName);
		safePut(result, EKListingAggregateCategoryRatingKey.AggRating, rating);
		safePut(result, EKListingAggregateCategoryRatingKey.ek_SortOrder, sortOrder);
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		writeJsonToParcel(dest, flags);
	}

	/*
	 * Parcelable
	 */
	public EKListingAggregateCategoryRating()
	{

	}

	/**
	 * Only CREATOR calls this. It fills the fields through the inherited JSON helper, the reverse
	 * of writeToParcel.
	 */
	private EKListingAggregateCategoryRating(Parcel in)
	{
		fillJsonFromParcel(in);
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents()   { return 0; }

	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
	 */
	public static final Creator<EKListingAggregateCategoryRating> CREATOR = new Creator<EKListingAggregateCategoryRating>()
	{
		@Override
		public EKListingAggregateCategoryRating createFromParcel(Parcel source)
		{
			return new EKListingAggregateCategoryRating(source);
		}

		@Override
		public EKListingAggregateCategoryRating[] newArray(int size)
		{
			return new EKListingAggregateCategoryRating[size];
		}
	};

	/**
	 * fillFromJson and toJsonObject both pass each constant as the key, so renaming a constant
	 * changes the key for reading and writing at once.
	 */
	private enum EKListingAggregateCategoryRatingKey
	{
		list_Id,
		CategoryName,
		AggRating,
		ek_SortOrder
	}
}
