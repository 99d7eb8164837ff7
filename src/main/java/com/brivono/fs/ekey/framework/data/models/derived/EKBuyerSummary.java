/*
 * Holds a buyer's id, local row id and first and last name, and can be filled from a cursor row,
 * from JSON or from a parcel. The cursor path reads fixed column names, and other models alias
 * their select columns to these names. The JSON path uses EKBuyer's keys. The parcel form is the
 * JSON form: writeToParcel writes through writeJsonToParcel, and the private constructor reads
 * back through fillJsonFromParcel. copyFrom lets container models keep their own instance and
 * overwrite it from another one.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.EKBuyer;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;

public class EKBuyerSummary implements UUDataModel, UUJsonConvertible, Parcelable
{
    //==================================================================================================================
    // region Inherited Members

    @Override
    public void fillFromCursor(@NonNull Cursor cursor)
    {
        // These names must match the aliases in the caller's select; EKBuyerCheckedSummary and
        // EKBuyerRatingSummary both produce these four columns.
        buyerId = UUCursor.safeGetLongObject( cursor, "buyer_id" );
        buyerRowId = UUCursor.safeGetLongObject( cursor, "ek_buyer_rowid" );
        firstName = UUCursor.safeGetString( cursor, "first_name" );
        lastName = UUCursor.safeGetString( cursor, "last_name" );
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        // The ids are held as Long objects, so a null id stays separate from 0.
        buyerId = UUJson.safeGetLongObject( json, EKBuyer.JsonKeys.ID );
        buyerRowId = UUJson.safeGetLongObject( json, EKBuyer.JsonKeys.ek_row_id );
        firstName = UUJson.safeGetString( json, EKBuyer.JsonKeys.FirstName );
        lastName = UUJson.safeGetString( json, EKBuyer.JsonKeys.LastName );
    }

    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();

        // Writes the same four keys that fillFromJson reads.
        UUJson.safePut( json, EKBuyer.JsonKeys.ID, buyerId );
        UUJson.safePut( json, EKBuyer.JsonKeys.ek_row_id, buyerRowId );
        UUJson.safePut( json, EKBuyer.JsonKeys.FirstName, firstName );
        UUJson.safePut( json, EKBuyer.JsonKeys.LastName, lastName );

        return json;
    }

    @Override
    public void writeToParcel( @NonNull Parcel dest, int flags )
    {
        writeJsonToParcel( dest, flags );
    }

    // endregion

    //==================================================================================================================
    // region Public Members

    public void copyFrom( @NonNull EKBuyerSummary summary )
    {
        // Copies the field references; Long and String are immutable, so the two instances share
        // no mutable state.
        buyerId = summary.buyerId;
        buyerRowId = summary.buyerRowId;
        firstName = summary.firstName;
        lastName = summary.lastName;
    }

    public @Nullable Long getBuyerId()
    {
        return buyerId;
    }

    public Long getBuyerRowId()
    {
        return buyerRowId;
    }

    public @Nullable String getFirstName()
    {
        return firstName;
    }

    public @Nullable String getLastName()
    {
        return lastName;
    }

    // endregion

    //==================================================================================================================
    // region Private Members

    private Long buyerId;
    private Long buyerRowId;
    private String firstName;
    private String lastName;

    // endregion

    //==================================================================================================================
    // region Parcelable Implementation

    public static final Creator<EKBuyerSummary> CREATOR = new Creator<EKBuyerSummary>()
    {
        public EKBuyerSummary createFromParcel( Parcel source )
        {
            return new EKBuyerSummary( source );
        }

        public EKBuyerSummary[] newArray(int size)
        {
            return new EKBuyerSummary[size];
        }
    };

    public EKBuyerSummary()
    {
    }

    /**
     * Restores state through the JSON form, matching writeToParcel.
     */
    private EKBuyerSummary( Parcel parcel )
    {
        fillJsonFromParcel( parcel );
    }

    public int describeContents()
    {
        return 0;
    }

    // endregion
}
