/*
 * Holds the listing fields read from one splisting row. getColumnMap lists the columns in a fixed
 * order, and subclasses extend that list with their own columns. Queries can join the keys into a
 * SELECT list, and fillFromCursor reads each column back by the same name. copyFrom copies every
 * field from another summary, which may be a subclass instance. The hotsheet flag is not stored as
 * a column of its own; it is derived from the hotsheet type text.
 */
package com.brivono.fs.ekey.framework.data.models.derived;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.data.models.EKListing;

import java.util.HashMap;
import java.util.LinkedHashMap;

import supra.framework.db.SPListing;
import supra.framework.db.SPListingHotsheetType;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;

/**
 * The model stores a summary of listing information retrieved from the splisting table.
 */
public class EKListingSummary implements UUDataModel {
    private String mlsId;
    private String address;
    private String city;
    private String state;
    private String zip;
    private int bedrooms;
    private float bathrooms;
    private int price;
    private String status;
    private String photoUrl;
    private SPListingHotsheetType hotsheetType;
    private double latitude;
    private double longitude;
    private long hotsheetChangeDate;
    private boolean isHotsheet;

    public String getAddress() {
        return address;
    }

    public float getBathrooms() {
        return bathrooms;
    }

    public int getBedrooms() {
        return bedrooms;
    }

    public String getCity() {
        return city;
    }

    public long getHotsheetChangeDate() {
        return hotsheetChangeDate;
    }

    @NonNull
    public SPListingHotsheetType getHotsheetType() {
        // A summary that was never filled, or was copied from one that was not, has a null type;
        // the getter replaces it with None and stores that.
        if (hotsheetType == null) {
            hotsheetType = SPListingHotsheetType.None;
        }
        return hotsheetType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMlsId() {
        return mlsId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getPrice() {
        return price;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public String getZip() {
        return zip;
    }

    public boolean isHotsheet() {
        return isHotsheet;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Nullable
    public String getUniquePhotoKey() {
        // For private listing photos, the key is built from the mls id rather than the URL.
        // Otherwise the photo URL itself is the key, and it can be null.
        if (SPListing.isPrivateListingPhoto(this.photoUrl)) {
            return SPListing.privateListingPhotoKey(this.mlsId);
        }
        return photoUrl;
    }

    public boolean canRecommend() {
        // The decision depends only on the status string.
        return EKListing.canRecommend(status);
    }

    /**
     * Every field is copied, including hotsheetType as stored, so a null type stays null until
     * getHotsheetType is called.
     */
    public void copyFrom(@NonNull EKListingSummary original) {
        mlsId = original.mlsId;
        address = original.address;
        city = original.city;
        state = original.state;
        zip = original.zip;
        bedrooms = original.bedrooms;
        bathrooms = original.bathrooms;
        price = original.price;
        status = original.status;
        photoUrl = original.photoUrl;
        latitude = original.latitude;
        longitude = original.longitude;
        isHotsheet = original.isHotsheet;
        hotsheetType = original.hotsheetType;
        hotsheetChangeDate = original.hotsheetChangeDate;
    }

    // region UUDataModel Methods

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        mlsId = UUCursor.safeGetString(cursor, "mls_id");
        status = UUCursor.safeGetString(cursor, "status_desc");
        price = UUCursor.safeGetInt(cursor, "price");
        bedrooms = UUCursor.safeGetInt(cursor, "bedrooms");
        bathrooms = UUCursor.safeGetFloat(cursor, "bathrooms");
        address = UUCursor.safeGetString(cursor, "address");
        city = UUCursor.safeGetString(cursor, "city");
        state = UUCursor.safeGetString(cursor, "state");
        zip = UUCursor.safeGetString(cursor, "zip");
        photoUrl = UUCursor.safeGetString(cursor, "photo_url");
        longitude = UUCursor.safeGetDouble(cursor, "longitude");
        latitude = UUCursor.safeGetDouble(cursor, "latitude");
        hotsheetChangeDate = UUCursor.safeGetLong(cursor, "hotsheet_change_date");
        // If the hotsheet_type column is missing, "" is passed to fromString in its place.
        hotsheetType = SPListingHotsheetType.fromString(UUCursor.safeGetString(cursor, "hotsheet_type", ""));
        // Any type other than None marks the listing as a hotsheet.
        isHotsheet = (hotsheetType != SPListingHotsheetType.None);

    }

    @NonNull
    @Override
    public HashMap<Object, Object> getColumnMap(int operation) {
        // A LinkedHashMap keeps insertion order, so a SELECT list built from the keys has the same
        // column order every time. The operation argument is not used here.
        HashMap<Object, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("mls_id", UUSqlColumn.Type.TEXT);
        columnMap.put("status_desc", UUSqlColumn.Type.TEXT);
        columnMap.put("price", UUSqlColumn.Type.INTEGER);
        columnMap.put("bedrooms", UUSqlColumn.Type.INTEGER);
        columnMap.put("bathrooms", UUSqlColumn.Type.REAL);
        columnMap.put("address", UUSqlColumn.Type.TEXT);
        columnMap.put("city", UUSqlColumn.Type.TEXT);
        columnMap.put("state", UUSqlColumn.Type.TEXT);
        columnMap.put("zip", UUSqlColumn.Type.TEXT);
        columnMap.put("photo_url", UUSqlColumn.Type.TEXT);
        columnMap.put("latitude", UUSqlColumn.Type.REAL);
        columnMap.put("longitude", UUSqlColumn.Type.REAL);
        columnMap.put("hotsheet_change_date", UUSqlColumn.Type.INT_64);
        columnMap.put("hotsheet_type", UUSqlColumn.Type.TEXT);
        return columnMap;
    }

    @NonNull
    @Override
    public String getTableName() {
        return "splisting";
    }

    // endregion
}
