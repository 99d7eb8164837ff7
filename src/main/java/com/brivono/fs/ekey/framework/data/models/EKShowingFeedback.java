/*
 * Holds the feedback for one showing, namely interest, price, notes and source text, along with
 * the keybox serial and showing times. It maps to its own table and converts to and from JSON.
 * Parceling goes through that JSON form via writeJsonToParcel and fillJsonFromParcel. EKShowing
 * reads the four text fields from its nested feedback object and builds one of these to write them
 * back.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import supra.framework.core.SPDate;
import supra.framework.core.SPJson;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable
public class EKShowingFeedback implements UUJsonConvertible, UUDataModel, Parcelable
{
    @UUSqlColumn
    private long keyboxSerialNumber;

    @UUSqlColumn
    private long showingStart;

    @UUSqlColumn
    private long showingEnd;

    @UUSqlColumn
    private String interest;

    @UUSqlColumn
    private String price;

    @UUSqlColumn
    private String notes;

    @UUSqlColumn
    private String source;

    private String listingAddress; // Not persisted; only carried in JSON

    public EKShowingFeedback() {}

    @Override
    public void fillFromJson(@NonNull JSONObject json)
    {
        keyboxSerialNumber = UUJson.safeGetLong(json, EKShowingFeedbackJsonKey.KeyboxSerialNumber);
        // The showing start is decoded from compact server date text and formatted back with the
        // matching compact format in toJsonObject.
        showingStart = SPJson.getCompactServerDate(json, EKShowingFeedbackJsonKey.CompactTrandate);
        interest = UUJson.safeGetString(json, EKShowingFeedbackJsonKey.Interest);
        price = UUJson.safeGetString(json, EKShowingFeedbackJsonKey.Price);
        notes = UUJson.safeGetString(json, EKShowingFeedbackJsonKey.Notes);
        source = UUJson.safeGetString(json, EKShowingFeedbackJsonKey.Source);
        // The listing address appears only in JSON and the parcel, never in the table.
        listingAddress = UUJson.safeGetString(json, EKShowingFeedbackJsonKey.ek_ListingAddress);
    }

    public String getInterest()
    {
        return interest;
    }

    public long getKeyboxSerialNumber()
    {
        return keyboxSerialNumber;
    }

    public String getListingAddress()
    {
        return listingAddress;
    }

    public String getNotes()
    {
        return notes;
    }

    public String getPrice()
    {
        return price;
    }

    public long getShowingEnd()
    {
        return showingEnd;
    }

    public long getShowingStart()
    {
        return showingStart;
    }

    public String getSource()
    {
        return source;
    }

    public void setInterest(String interest)
    {
        this.interest = interest;
    }

    public void setKeyboxSerialNumber(long keyboxSerialNumber)
    {
        this.keyboxSerialNumber = keyboxSerialNumber;
    }

    public void setListingAddress(String listingAddress)
    {
        this.listingAddress = listingAddress;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setShowingEnd(long showingEnd)
    {
        this.showingEnd = showingEnd;
    }

    public void setShowingStart(long showingStart)
    {
        this.showingStart = showingStart;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    @NonNull
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        // Writes the same seven keys fillFromJson reads, so those fields survive a JSON or parcel
        // round trip. showingEnd is in neither list.
        UUJson.safePut(json, EKShowingFeedbackJsonKey.KeyboxSerialNumber, keyboxSerialNumber);
        UUJson.safePut(json, EKShowingFeedbackJsonKey.CompactTrandate, SPDate.formatCompactDate(showingStart));
        UUJson.safePut(json, EKShowingFeedbackJsonKey.Interest, interest);
        UUJson.safePut(json, EKShowingFeedbackJsonKey.Price, price);
        UUJson.safePut(json, EKShowingFeedbackJsonKey.Notes, notes);
        UUJson.safePut(json, EKShowingFeedbackJsonKey.Source, source);
        UUJson.safePut(json, EKShowingFeedbackJsonKey.ek_ListingAddress, listingAddress);

        return json;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel carries the JSON form, which the private Parcel constructor reads back
        // through fillJsonFromParcel.
        writeJsonToParcel(dest, flags);
    }

    private EKShowingFeedback(Parcel in)
    {
        fillJsonFromParcel(in);
    }

    public static final Creator<EKShowingFeedback> CREATOR = new Creator<EKShowingFeedback>()
    {
        @Override
        public EKShowingFeedback createFromParcel(Parcel source)
        {
            return new EKShowingFeedback(source);
        }

        @Override
        public EKShowingFeedback[] newArray(int size)
        {
            return new EKShowingFeedback[size];
        }
    };

    /**
     * Each constant is both read in fillFromJson and written in toJsonObject, so a new field needs
     * entries in both methods.
     */
    private enum EKShowingFeedbackJsonKey
    {
        KeyboxSerialNumber,
        CompactTrandate,
        Interest,
        Price,
        Notes,
        Source,
        ek_ListingAddress
    }

    /**
     * Nothing in this class applies the limit: setNotes and fillFromJson store notes of any
     * length.
     */
    public static int MAX_NOTES_CHARACTERS = 60;
}
