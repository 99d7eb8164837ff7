package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Metering record passed to clients. It is parcelled as a single JSON string.
 */
public final class TRMetering implements Parcelable, JsonSerializable
{
	private Long id;
	/** Relation to the Metering */
	private Long meteringId;
	/** Relation to an Owner Entity the metering originated from */
	private Long fromOwnerId;
	/** Relation to an Owner Entity that is metered */
	private Long toOwnerId;
	/** The metered amount. */
	private Integer amount;

	/**
	 * Gets the Amount.
	 */
	public Integer getAmount()
	{
		return this.amount;
	}

	/**
	 * Gets the Owner ID the metering originated from.
	 */
	public Long getFromOwnerId()
	{
		return this.fromOwnerId;
	}

	/**
	 * Gets the ID
	 */
	public Long getId()
	{
		return this.id;
	}

	/**
	 * Gets the Metering ID.
	 */
	public Long getMeteringId()
	{
		return this.meteringId;
	}

	/**
	 * Gets the Owner ID that is being metered.
	 */
	public Long getToOwnerId()
	{
		return this.toOwnerId;
	}

	/**
	 * Sets the Amount.
	 *
	 * @param value The metered amount.
	 */
	public void setAmount(Integer value)
	{
		this.amount = value;
	}
	/**
	 * Sets the Owner ID the metering originated from.
	 */
	public void setFromOwnerId(Long value)
	{
		this.fromOwnerId = value;
	}
	/**
	 * Sets the ID
	 */
	public void setId(Long value)
	{
		this.id = value;
	}
	/**
	 * Sets the Metering ID.
	 */
	public void setMeteringId(Long value)
	{
		this.meteringId = value;
	}
	/**
	 * Sets the Owner ID that is being metered.
	 */
	public void setToOwnerId(Long value)
	{
		this.toOwnerId = value;
	}

	/**
	 * Package-private, so only framework code creates instances directly.
	 */
	TRMetering() {}


	@Override
	public final void fillFromJson(@NonNull JSONObject data) {
		this.setId(JsonFieldReader.readLong(data, "ID"));
		this.setMeteringId(JsonFieldReader.readLong(data, "Metering_ID"));
		this.setFromOwnerId(JsonFieldReader.readLong(data, "FromOwner_ID"));
		this.setToOwnerId(JsonFieldReader.readLong(data, "ToOwner_ID"));
		this.setAmount(JsonFieldReader.readInteger(data, "Amount"));
	}

	@Override
    @NonNull
	public final JSONObject toJsonObject() {
		JSONObject result = new JSONObject();
		// "ID" is not written, though fillFromJson reads it. writeToParcel adds it, so a copy
		// rebuilt from a Parcel carries the id.
		JsonFieldReader.putValue(result, "Metering_ID", getMeteringId());
		JsonFieldReader.putValue(result, "FromOwner_ID", getFromOwnerId());
		JsonFieldReader.putValue(result, "ToOwner_ID", getToOwnerId());
		JsonFieldReader.putValue(result, "Amount", getAmount());

		return result;
	}

	@Override
	public String toString() {
		try {
			// A null field prints as "null", even under %d. On any formatting failure this falls
			// back to Object.toString().
			return String.format(Locale.US, "Id: %d, MeteringId: %s, FromOwnerId: %s, ToOwnerId: %s, Amount: %s",
					this.id, this.meteringId, this.fromOwnerId, this.toOwnerId, this.amount);
		} catch (Exception ex) {
			return super.toString();
		}
	}

	//region Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole record travels as one JSON string. The Parcel constructor reads it back
		// through fillFromJson, so both sides must use the same keys.
		JSONObject data = toJsonObject();
		JsonFieldReader.putValue(data, "ID", getId());
		dest.writeString(data.toString());
	}

	public static final Parcelable.Creator<TRMetering> CREATOR = new Parcelable.Creator<TRMetering>() {
		public TRMetering createFromParcel(Parcel in) {
			return new TRMetering(in);
		}

		public TRMetering[] newArray(int size) {
			return new TRMetering[size];
		}
	};

	private TRMetering(Parcel in) {
		// If the string does not parse, every field stays null.
		JSONObject data = JsonFieldReader.parseObject(in.readString());
		if(data != null) {
			fillFromJson(data);
		}
	}
	//endregion
}
