/*
 * Holds what is shown at a keybox: an agent business card, a showing note, memos, listing and
 * party names, listing ids, fetched listings and a selected listing. fillFromJson reads the text
 * fields from a nested KeyboxInfo object and reads the listing ids and selected listing from the
 * top level. toJsonObject writes the same shape back, and parceling goes through that JSON form.
 * The listings list is neither read from nor written to JSON, so it is filled only through
 * setListings and does not survive a parcel trip. toSnapshot copies the text fields and the
 * business card into an EKDeviceSnapshot.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;

public class EKDataAtTheDoor implements UUJsonConvertible, Parcelable {

    /**
     * Final and mutated in place by fillFromJson, so the object getBusinessCard returns stays the
     * same instance across reloads, and caller edits to it appear in toJsonObject.
     */
    final private EKBusinessCard businessCard = new EKBusinessCard();
    final private ArrayList<String> listingIds = new ArrayList<>();
    final private ArrayList<EKListing> listings = new ArrayList<>();

    private String showingNote;
    private String agentMemo;
    private String buyerMemo;
    private String listingId;
    private String listingAddress;
    private String mlsName;
    private String clientName;
    private String occupantName;
    private EKListing selectedListing;

    @Override
    public void fillFromJson(@NonNull JSONObject iJson) {
        // The business card fields, the showing note and the listing text fields all come from
        // this nested object, not from the top level.
        JSONObject keyboxInfo = UUJson.safeGetJsonObject(iJson, DataAtTheDoorJsonKey.KeyboxInfo);

        this.businessCard.setName(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcAgentName));
        this.businessCard.setCompany(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcOfficeName));
        this.businessCard.setAddress(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcAddress));
        this.businessCard.setCity(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcCity));
        this.businessCard.setState(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcState));
        this.businessCard.setPhone(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcPhone));
        this.businessCard.setFax(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcFax));
        this.businessCard.setEmail(UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BcEmail));

        this.showingNote = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.SupraShowingNote);
        this.listingId = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.ListingId);
        this.listingAddress = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.ListingAddress);
        this.mlsName = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.MlsName);
        this.clientName = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.ClientName);
        this.occupantName = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.OccupantName);
        this.agentMemo = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.AgentMemo);
        this.buyerMemo = UUJson.safeGetString(keyboxInfo, DataAtTheDoorJsonKey.BuyerMemo);

        // Both lists are cleared so that a repeated fill replaces their contents rather than
        // appending. listings stays empty afterwards because the JSON carries no listings.
        this.listingIds.clear();

        this.listings.clear();

        JSONArray listingIds = UUJson.safeGetJsonArray(iJson, DataAtTheDoorJsonKey.ListingIDs);
        this.listingIds.addAll(UUJson.safeGetJsonStrings(listingIds));

        // Replaced on every fill rather than merged with an earlier selection.
        this.selectedListing = UUJson.safeGetObject(EKListing.class, iJson, DataAtTheDoorJsonKey.SelectedListing);
    }

    /**
     * Returns the value stored under the AgentMemo key.
     */
    public String getAgentNote() {
        return this.agentMemo;
    }

    @NonNull
    public EKBusinessCard getBusinessCard() {
        return this.businessCard;
    }

    public String getClientName() {
        return clientName;
    }

    public String getListingAddress() {
        return this.listingAddress;
    }

    /**
     * Returns the value stored under the BuyerMemo key.
     */
    public String getListingFlyer() {
        return this.buyerMemo;
    }

    public String getListingId() {
        return this.listingId;
    }

    /**
     * Returns the live list, so changes made by a caller are serialized by toJsonObject.
     */
    @NonNull
    public ArrayList<String> getListingIds() {
        return this.listingIds;
    }

    @NonNull
    public ArrayList<EKListing> getListings() {
        return this.listings;
    }

    public String getMlsName() {
        return this.mlsName;
    }

    public String getOccupantName() {
        return this.occupantName;
    }

    @Nullable
    public EKListing getSelectedListing() {
        return this.selectedListing;
    }

    public String getShowingNote() {
        return this.showingNote;
    }

    /**
     * True when at least one of three things is present: a non-empty showing note, a non-empty
     * business card or a selected listing. Memos, names and listing ids alone do not count.
     */
    public boolean hasData() {
        return
                UUString.isNotEmpty(this.showingNote) ||
                this.businessCard.isNotEmpty() ||
                this.selectedListing != null;
    }

    public void setSelectedListing(@NonNull EKListing iListing) {
        this.selectedListing = iListing;
    }

    /**
     * Copies the elements into the owned list, so later changes to the caller's list do not carry
     * over.
     */
    public void setListings(@NonNull ArrayList<EKListing> iListings) {
        this.listings.clear();
        this.listings.addAll(iListings);
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        final JSONObject o = new JSONObject();
        final JSONObject keyboxInfo = new JSONObject();

        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcAgentName, this.businessCard.getName());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcOfficeName, this.businessCard.getCompany());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcAddress, this.businessCard.getAddress());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcCity, this.businessCard.getCity());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcState, this.businessCard.getState());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcPhone, this.businessCard.getPhone());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcFax, this.businessCard.getFax());
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BcEmail, this.businessCard.getEmail());

        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.SupraShowingNote, this.showingNote);

        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.ListingId, this.listingId);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.ListingAddress, this.listingAddress);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.MlsName, this.mlsName);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.ClientName, this.clientName);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.OccupantName, this.occupantName);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.AgentMemo, this.agentMemo);
        UUJson.safePut(keyboxInfo, DataAtTheDoorJsonKey.BuyerMemo, this.buyerMemo);

        // Mirrors fillFromJson, with the text fields nested under KeyboxInfo and the listing ids
        // and selected listing at the top level.
        UUJson.safePut(o, DataAtTheDoorJsonKey.KeyboxInfo, keyboxInfo);

        JSONArray listingIds = new JSONArray();
        for (String listingId : this.listingIds) {
            listingIds.put(listingId);
        }

        UUJson.safePut(o, DataAtTheDoorJsonKey.ListingIDs, listingIds);

        UUJson.safePut(o, DataAtTheDoorJsonKey.SelectedListing, this.selectedListing);

        return o;
    }

    /**
     * Carries the text fields and the business card, but not the listing ids, listings or selected
     * listing. Note that listingId is passed to setMlsId.
     */
    @NonNull
    public EKDeviceSnapshot toSnapshot() {
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setBusinessCard(this.businessCard);
        snapshot.setShowingNote(this.showingNote);
        snapshot.setAgentMemo(this.agentMemo);
        snapshot.setBuyerMemo(this.buyerMemo);
        snapshot.setMlsId(this.listingId);
        snapshot.setListingAddress(this.listingAddress);
        snapshot.setClientName(this.clientName);
        snapshot.setOccupantName(this.occupantName);
        snapshot.setMlsName(this.mlsName);

        return snapshot;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeJsonToParcel(dest, flags);
    }

    public EKDataAtTheDoor() {
    }

    private EKDataAtTheDoor(Parcel in) {
        fillJsonFromParcel(in);
    }

    public static final Parcelable.Creator<EKDataAtTheDoor> CREATOR = new Parcelable.Creator<EKDataAtTheDoor>() {

        @Override
        public EKDataAtTheDoor createFromParcel(Parcel source) {
            return new EKDataAtTheDoor(source);
        }

        @Override
        public EKDataAtTheDoor[] newArray(int size) {
            return new EKDataAtTheDoor[size];
        }

    };

    /**
     * Passed as the JSON keys for both reading and writing. The Bc constants map to the business
     * card fields.
     */
    private enum DataAtTheDoorJsonKey {
        KeyboxInfo,
        ListingIDs,
        ListingId,
        ListingAddress,
        MlsName,
        ClientName,
        OccupantName,
        AgentMemo,
        BuyerMemo,
        SupraShowingNote,
        BcAgentName,
        BcOfficeName,
        BcAddress,
        BcCity,
        BcState,
        BcPhone,
        BcFax,
        BcEmail,
        SelectedListing
    }

}
