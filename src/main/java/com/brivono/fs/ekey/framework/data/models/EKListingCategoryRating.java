/*
 * Holds one rated category of a listing rating, with its name, optional note and score, and
 * converts it between JSON, a table row and an Android Parcel. fillFromJson and toJsonObject use
 * the same six keys from the private enum, and the Parcel methods go through the inherited JSON
 * helpers. Name and note can be changed after loading, while the ids, rating and sort order are
 * set only from JSON.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import static uu.toolbox.core.UUJson.safeGetInt;
import static uu.toolbox.core.UUJson.safeGetIntObject;
import static uu.toolbox.core.UUJson.safeGetLong;
import static uu.toolbox.core.UUJson.safeGetString;
import static uu.toolbox.core.UUJson.safePut;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable
public class EKListingCategoryRating implements UUDataModel, UUJsonConvertible, Parcelable
{
	/**
	 * The rating id and category id together form the primary key, so one rating holds at most one
	 * row per category.
	 */
	@UUSqlColumn(primaryKey = true)
	private long    ratingId;
	@UUSqlColumn(primaryKey = true)
	private long    categoryId;
	@UUSqlColumn
	private String  name;
	@UUSqlColumn
	private String  note;
	/**
	 * This is a boxed Integer read with safeGetIntObject, so it can hold null where the int
	 * sortOrder cannot. Callers of getRating must check for null before unboxing.
	 */
	@UUSqlColumn
	private Integer rating;
	@UUSqlColumn
	private int     sortOrder;

	@Override
	public void fillFromJson(@NonNull JSONObject jsonObject)
	{
		ratingId = safeGetLong(jsonObject, EKListingCategoryRatingKey.RatingID);
		categoryId = safeGetLong(jsonObject, EKListingCategoryRatingKey.CategoryID);
		name = safeGetString(jsonObject, EKListingCategoryRatingKey.CategoryName);
		note = safeGetString(jsonObject, EKListingCategoryRatingKey.Notes);
		rating = safeGetIntObject(jsonObject, EKListingCategoryRatingKey.Rating);
		// Unlike in EKListingAggregateCategoryRating, the sort order here comes straight from JSON
		// and nothing in these files reassigns it.
		sortOrder = safeGetInt(jsonObject, EKListingCategoryRatingKey.SortOrder);
	}

	public String getName()
	{
		return name;
	}

	public String getNote()
	{
		return note;
	}

	public Integer getRating()
	{
		return rating;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	@Override
	@NonNull
	public JSONObject toJsonObject()
	{
		JSONObject result = new JSONObject();
		safePut(result, EKListingCategoryRatingKey.RatingID, ratingId);
		safePut(result, EKListingCategoryRatingKey.CategoryID, categoryId);
		safePut(result, EKListingCategoryRatingKey.CategoryName, name);
		safePut(result, EKListingCategoryRatingKey.Notes, note);
		safePut(result, EKListingCategoryRatingKey.Rating, rating);
		safePut(result, EKListingCategoryRatingKey.SortOrder, sortOrder);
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
	public EKListingCategoryRating()
	{

	}

	/**
	 * Only CREATOR calls this. It refills the fields via fillJsonFromParcel, the reverse of
	 * writeToParcel.
	 */
	private EKListingCategoryRating(Parcel in)
	{
		fillJsonFromParcel(in);
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents()   { return 0; }

	public static final Creator<EKListingCategoryRating> CREATOR = new Creator<EKListingCategoryRating>()
	{
		@Override
		public EKListingCategoryRating createFromParcel(Parcel source)
		{
			return new EKListingCategoryRating(source);
		}

		@Override
		public EKListingCategoryRating[] newArray(int size)
		{
			return new EKListingCategoryRating[size];
		}
	};

	/**
	 * fillFromJson and toJsonObject share these keys, so renaming a constant changes the key for
	 * reading and writing together.
	 */
	private enum EKListingCategoryRatingKey
	{
		RatingID,
		CategoryID,
		Rating,
		CategoryName,
		Notes,
		SortOrder,
	}
}
