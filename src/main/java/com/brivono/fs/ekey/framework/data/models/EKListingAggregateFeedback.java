/*
 * Holds a listing's overall aggregate rating together with its per-category aggregate ratings, and
 * converts them to and from JSON and an Android Parcel. fillFromJson parses the nested array under
 * LAGRatingDetails into EKListingAggregateCategoryRating objects, numbers them by array position
 * and keeps them in a single final list. toJsonObject writes that list back under the same key.
 * Only the listing id and the overall rating carry column annotations; the category list has none.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

import static uu.toolbox.core.UUJson.safeGetArrayOfObjects;
import static uu.toolbox.core.UUJson.safeGetFloat;
import static uu.toolbox.core.UUJson.safeGetString;
import static uu.toolbox.core.UUJson.safePut;
import static uu.toolbox.core.UUJson.safePutArray;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = EKListingAggregateFeedback.TABLE_NAME)
public class EKListingAggregateFeedback implements UUDataModel, UUJsonConvertible, Parcelable
{
	public static final String TABLE_NAME          = "eklisting_aggregate_feedback";
	public static final String LISTING_ID_COLUMN   = "listing_id";
	public static final String OVERALL_RATING_COLUMN = "average_overall_rating";

	/**
	 * This is the sole primary key, so there is one row per listing.
	 */
	@UUSqlColumn(name = LISTING_ID_COLUMN, primaryKey = true)
	private String     listingId;

	@UUSqlColumn(name = OVERALL_RATING_COLUMN)
	private float      averageOverallRating;

	/**
	 * The list is final and never reassigned. fillFromJson and setCategoryRatings change its
	 * contents in place, so a reference taken from getCategoryRatings stays current.
	 */
	private final ArrayList<EKListingAggregateCategoryRating> categoryRatings = new ArrayList<>();

	@Override
	public void fillFromJson(@NonNull JSONObject jsonObject)
	{
		listingId = safeGetString(jsonObject, EKListingAggregateFeedbackKey.list_Id);
		averageOverallRating = safeGetFloat(jsonObject, EKListingAggregateFeedbackKey.AggOverAllRating);

		// The list is cleared first so that refilling the same object replaces the previous
		// ratings instead of appending to them. If the array lookup yields null, the list stays
		// empty.
		categoryRatings.clear();
		ArrayList<EKListingAggregateCategoryRating> ratings = safeGetArrayOfObjects(EKListingAggregateCategoryRating.class, jsonObject, EKListingAggregateFeedbackKey.LAGRatingDetails);
		if(ratings != null)
		{
			// The position in the JSON array becomes each rating's sort order.
			for(int i = 0; i < ratings.size(); i++)
			{
				EKListingAggregateCategoryRating ecr = ratings.get(i);
				// For example, an array of three ratings gets sort orders 0, 1 and 2, replacing
				// any ek_SortOrder values each child read itself.
				ecr.setSortOrder(i);
			}

			categoryRatings.addAll(ratings);
		}
	}

	public float getAverageOverallRating()
	{
		return averageOverallRating;
	}

	/**
	 * Returns the internal list itself, so any change the caller makes alters this object's
	 * ratings.
	 */
	public ArrayList<EKListingAggregateCategoryRating> getCategoryRatings()
	{
		return categoryRatings;
	}

	public String getListingId()
	{
		return listingId;
	}

	/**
	 * Copies the given elements into the existing list rather than keeping a reference to the
	 * caller's list.
	 */
	public void setCategoryRatings(@NonNull ArrayList<EKListingAggregateCategoryRating> categoryRatings)
	{
		this.categoryRatings.clear();
		this.categoryRatings.addAll(categoryRatings);
	}

	@Override
	@NonNull
	public JSONObject toJsonObject()
	{
		JSONObject result = new JSONObject();
		safePut(result, EKListingAggregateFeedbackKey.list_Id, listingId);
		safePut(result, EKListingAggregateFeedbackKey.AggOverAllRating, averageOverallRating);
		safePutArray(result, EKListingAggregateFeedbackKey.LAGRatingDetails, categoryRatings);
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
	public EKListingAggregateFeedback()
	{

	}

	/**
	 * Only CREATOR calls this. It rebuilds the object through the inherited JSON helper, the
	 * counterpart of writeToParcel.
	 */
	private EKListingAggregateFeedback(Parcel in)
	{
		fillJsonFromParcel(in);
	}

	@Override
	public int describeContents()   { return 0; }

	public static final Creator<EKListingAggregateFeedback> CREATOR = new Creator<EKListingAggregateFeedback>()
	{
		@Override
		public EKListingAggregateFeedback createFromParcel(Parcel source)
		{
			return new EKListingAggregateFeedback(source);
		}

		@Override
		public EKListingAggregateFeedback[] newArray(int size)
		{
			return new EKListingAggregateFeedback[size];
		}
	};

	/**
	 * fillFromJson and toJsonObject share these keys. LAGRatingDetails is the key of the nested
	 * array of category ratings.
	 */
	private enum EKListingAggregateFeedbackKey
	{
		list_Id,
		AggOverAllRating,
		LAGRatingDetails
	}
}
