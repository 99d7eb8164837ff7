/*
 * A read-only summary row of a device snapshot, filled from a cursor over the ekdevice_snapshot
 * table. selectSql produces the query whose columns fillFromCursor then reads. Only serialNumber,
 * snapshotAddress and mlsId come from the cursor. The other fields change only through their
 * setters.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Locale;

import uu.toolbox.data.UUCursor;
import uu.toolbox.data.UUDataModel;

public class EKDeviceSnapshotSummary implements UUDataModel {
	private long serialNumber;
	private String listingAddress;
	private String city;
	private String state;
	private String zip;
	private String snapshotAddress;
	private String mlsId;
	private boolean pendingProgReq;

	@NonNull
	public static String selectSql() {
		// Produces "SELECT serial_number, listing_address, mls_id FROM ekdevice_snapshot ORDER BY
		// serial_number"; the column names here must match those read in fillFromCursor.
		return String.format(
				Locale.US,
				"SELECT %s, %s, %s FROM %s ORDER BY %s",
				"serial_number", "listing_address", "mls_id",
				"ekdevice_snapshot",
				"serial_number");
	}

	@Override
	public void fillFromCursor(@NonNull Cursor src) {
		// Reads only the three columns that selectSql selects; the listing_address column goes
		// into snapshotAddress, and listingAddress is left unchanged.
		serialNumber = UUCursor.safeGetLong(src, "serial_number");
		snapshotAddress = UUCursor.safeGetString(src, "listing_address");
		mlsId = UUCursor.safeGetString(src, "mls_id");
	}

	public String getCity() {
		return city;
	}

	public String getListingAddress() {
		return listingAddress;
	}

	public String getMlsId() {
		return mlsId;
	}

	public boolean getPendingProgReq() {
		return pendingProgReq;
	}

	public long getSerialNumber() {
		return serialNumber;
	}

	public String getSnapshotAddress() {
		return snapshotAddress;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setListingAddress(String listingAddress) {
		this.listingAddress = listingAddress;
	}

	public void setMlsId(String mlsId) {
		this.mlsId = mlsId;
	}

	public void setPendingProgReq(boolean pendingProgReq) {
		this.pendingProgReq = pendingProgReq;
	}

	public void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	@NonNull
	@Override
	public String getTableName() {
		// Must name the same table as the FROM clause in selectSql.
		return "ekdevice_snapshot";
	}
}
