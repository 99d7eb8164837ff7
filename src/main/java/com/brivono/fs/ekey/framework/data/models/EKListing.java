/*
 * Extends the base SPListing with data specific to this app: the agent, buyer feedback, aggregate
 * feedback, a device snapshot and the buyers it was recommended to. These are read and written as
 * extra JSON keys around the base listing's own JSON handling. getListingDetails turns the dynamic
 * data into sorted pairs of field header and value for display. canRecommend decides from the
 * listing status whether a listing may be recommended. A plain SPListing is converted by passing
 * it through JSON.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;

import uu.toolbox.core.UUInteger;

public class EKListing extends SPListing {
	private EKAgent agent;
	private EKBuyerFeedback buyerFeedback;

	private EKDeviceSnapshot deviceSnapshot;

	/*
		Recommendation Tracking - A list of buyers we have recommended
		to.
	*/
	private ArrayList<EKBuyerSummary> recommendedTo;

	private EKListingAggregateFeedback listingAggregateFeedback;

	public EKListing() {
		/* Nop */
	}

	public EKListing(@NonNull String mlsId) {
		// Sets the mlsId field inherited from SPListing.
		this.mlsId = mlsId;
	}

	@Override
	public void fillFromJson(@NonNull JSONObject src) {
		// The base class reads its own fields first; the nested objects after it come from the ek_
		// keys of the same JSON.
		super.fillFromJson(src);
		agent = uu.toolbox.core.UUJson.parseJsonObject(EKAgent.class, uu.toolbox.core.UUJson.safeGetJsonObject(src, ListingJsonKey.ek_agent));
		buyerFeedback = uu.toolbox.core.UUJson.parseJsonObject(EKBuyerFeedback.class, uu.toolbox.core.UUJson.safeGetJsonObject(src, ListingJsonKey.ek_buyer_feedback));
		listingAggregateFeedback = uu.toolbox.core.UUJson.parseJsonObject(EKListingAggregateFeedback.class, uu.toolbox.core.UUJson.safeGetJsonObject(src, ListingJsonKey.ek_listing_feedback));
		deviceSnapshot = uu.toolbox.core.UUJson.parseJsonObject(EKDeviceSnapshot.class, uu.toolbox.core.UUJson.safeGetJsonObject(src, ListingJsonKey.ek_device_snapshot));
		recommendedTo = uu.toolbox.core.UUJson.safeGetArrayOfObjects(EKBuyerSummary.class, src, ListingJsonKey.ek_recommended_to);
	}

	public EKAgent getAgent() {
		return agent;
	}

	public EKBuyerFeedback getBuyerFeedback() {
		return buyerFeedback;
	}

	public EKDeviceSnapshot getDeviceSnapshot() {
		return deviceSnapshot;
	}

	public EKListingAggregateFeedback getListingAggregateFeedback() {
		return listingAggregateFeedback;
	}

	@NonNull
	public ArrayList<Pair<SPListingFieldHeader, Object>> getListingDetails(@Nullable ArrayList<String> exclusionList) {
		/*
			Collects the dynamic data fields that have a known, non-extra listing field
			header and are not excluded, sorted by the header's sort order.
		*/

		ArrayList<Pair<SPListingFieldHeader, Object>> details = new ArrayList<>();
		JSONObject data = getDynamicData();

		/*
			Remove the EKey-specific fields.
		*/
		for (ListingJsonKey key : ListingJsonKey.values()) {
			// The constant names (for example "ek_agent") are the JSON keys, so the nested objects
			// are removed before the remaining keys are matched to field headers.
			data.remove(key.toString());
		}

		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();

			// Keys with no known header, or whose header is marked extra, are left out of the
			// result.
			SPListingFieldHeader header = SPListing.findFieldHeader(key);
			if ((header == null) || header.isExtra()) {
				continue;
			}

			// Exclusion matches the header's field name, not the JSON key.
			if ((exclusionList != null) && (exclusionList.indexOf(header.getFieldName()) != -1)) {
				continue;
			}

			// The value keeps the type it has in the JSON, such as a String, number or nested
			// object.
			Object dataValue = uu.toolbox.core.UUJson.safeGet(data, key);
			details.add(new Pair<>(header, dataValue));
		}

		// Collections.sort is stable, so details with equal sort orders keep the order in which
		// the JSON keys were iterated; null pairs or headers count as equal.
		Collections.sort(details, (lhs, rhs) -> {
			if ((lhs != null) && (rhs != null)) {
				SPListingFieldHeader lhsHeader = lhs.first;
				SPListingFieldHeader rhsHeader = rhs.first;
				if ((lhsHeader != null) && (rhsHeader != null)) {
					return UUInteger.compare(lhsHeader.getSortOrder(), rhsHeader.getSortOrder());
				}
			}
			return 0;
		});

		return details;
	}

	@Nullable
	public ArrayList<EKBuyerSummary> getRecommendedTo() {
		return recommendedTo;
	}

	public boolean isFavorite() {
		// A listing with no buyer feedback is neither a favorite, recommended nor rejected.
		return ((buyerFeedback != null) && buyerFeedback.isFavorite());
	}

	public boolean isRecommended() {
		return ((buyerFeedback != null) && buyerFeedback.isRecommended());
	}

	public boolean isRejected() {
		return ((buyerFeedback != null) && buyerFeedback.isRejected());
	}

	public void setAgent(EKAgent agent) {
		this.agent = agent;
	}

	public void setBuyerFeedback(EKBuyerFeedback buyerFeedback) {
		this.buyerFeedback = buyerFeedback;
	}

	public void setDeviceSnapshot(EKDeviceSnapshot deviceSnapshot) {
		this.deviceSnapshot = deviceSnapshot;
	}

	public void setListingAggregateFeedback(EKListingAggregateFeedback listingAggregateFeedback) {
		this.listingAggregateFeedback = listingAggregateFeedback;
	}

	public void setRecommendedTo(@Nullable ArrayList<EKBuyerSummary> recommendedTo) {
		this.recommendedTo = recommendedTo;
	}

	@NonNull
	@Override
	public JSONObject toJsonObject() {
		JSONObject dst = super.toJsonObject();

		uu.toolbox.core.UUJson.safePut(dst, ListingJsonKey.ek_agent, agent);
		uu.toolbox.core.UUJson.safePut(dst, ListingJsonKey.ek_buyer_feedback, buyerFeedback);
		uu.toolbox.core.UUJson.safePut(dst, ListingJsonKey.ek_listing_feedback, listingAggregateFeedback);
		uu.toolbox.core.UUJson.safePut(dst, ListingJsonKey.ek_device_snapshot, deviceSnapshot);
		uu.toolbox.core.UUJson.safePutArray(dst, ListingJsonKey.ek_recommended_to, recommendedTo);

		return dst;
	}

	/**
	 * The constant names are used as JSON keys in fillFromJson and toJsonObject, and are removed
	 * from the dynamic data in getListingDetails.
	 */
	private enum ListingJsonKey {
		ek_agent,
		ek_buyer_feedback,
		ek_listing_feedback,
		ek_device_snapshot,
		ek_recommended_to,
	}

	/*
		Listing statuses (compared case-insensitively) for which a listing cannot be recommended.
	*/
	public static final String[] NoRecommendStatusList = {
			"closed"
			, "sold"
			, "leased"
			, "rented"

			, "closed sale"
			, "delete"
			, "kill"
			, "zap"
			, "expired"

			, "hold"
			, "hold do no show"
			, "temp off market"
	};

	/**
	 * The whole status must match, ignoring case: "Sold" gives false, while "Sold Pending" or a
	 * null status gives true.
	 */
	public static boolean canRecommend(@Nullable String status) {
		if (status != null) {
			for (String noRecommendStatus : NoRecommendStatusList) {
				if (noRecommendStatus.equalsIgnoreCase(status)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean canRecommend() {
		// Applies the static rule to this listing's inherited status.
		return canRecommend(getStatus());
	}

	// Copy constructor from a plain SPListing

	public EKListing(@NonNull SPListing listing) {
		// Copies through JSON: the base listing's JSON goes through this class's fillFromJson, and
		// the EK fields are filled only if that JSON has ek_ keys.
		fillFromJson(listing.toJsonObject());
	}

	//==============================================================================================
	//	Parcel-izeable Interface Implementation
	//==============================================================================================

	private EKListing(Parcel src) {
		// Only the SPListing parcel constructor reads data here; the EK fields of a listing
		// rebuilt from a Parcel are not set.
		super(src);
	}

	/**
	 * Declared with the SPListing type, but each instance it creates is an EKListing.
	 */
	public static final Parcelable.Creator<SPListing> CREATOR = new Parcelable.Creator<SPListing>() {
		@Override
		public EKListing createFromParcel(Parcel src) {
			return new EKListing(src);
		}

		@Override
		public EKListing[] newArray(int size) {
			return new EKListing[size];
		}
	};
}
