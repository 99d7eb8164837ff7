/*
 * Holds the snapshots assigned to an agent, together with the time the inventory last changed, and
 * converts them to and from JSON. fillFromJson reads the change date with SPDate and replaces the
 * snapshot list with the parsed "Keyboxes" array. toJsonObject writes both values back under the
 * same keys. The snapshot list is a single final list that is changed in place and never replaced.
 */
package com.brivono.fs.ekey.framework.data.models;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Represents the devices/snapshots assigned to an agent
 */
public class EKDeviceInventory implements uu.toolbox.core.UUJsonConvertible {
	/**
	 * These constants are the JSON keys for both fillFromJson and toJsonObject, so renaming one
	 * changes what is read and written.
	 */
	private enum InventoryJsonKey {
		InventoryChangeDate,
		Keyboxes,
	}

	/**
	 * Represents the datetime of the last change made to this inventory.
	 */
	private long inventoryChangeDate;

	/**
	 * The collection of snapshots and their associated snapshot device.
	 */
	private final ArrayList<EKDeviceSnapshot> snapshots = new ArrayList<>();

	public EKDeviceInventory() {
		/* nop */
	}

	@VisibleForTesting
	public void addSnapshot(@NonNull EKDeviceSnapshot snapshot) {
		snapshots.add(snapshot);
	}

	@Override
	public void fillFromJson(@NonNull JSONObject src) {
		// The server date string is parsed into a long; toJsonObject turns it back into a string
		// with the matching SPDate formatter.
		inventoryChangeDate = supra.framework.core.SPDate.parseServerDate(src, InventoryJsonKey.InventoryChangeDate);

		// Clearing first makes a refill replace the earlier snapshots instead of adding to them;
		// if the array is missing (null), the list stays empty.
		snapshots.clear();
		ArrayList<EKDeviceSnapshot> activeInventory = uu.toolbox.core.UUJson.safeGetArrayOfObjects(EKDeviceSnapshot.class, src, InventoryJsonKey.Keyboxes);
		if (activeInventory != null ) {
			snapshots.addAll(activeInventory);
		}
	}

	public long getInventoryChangeDate() {
		return inventoryChangeDate;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes to it change this inventory.
	 */
	public ArrayList<EKDeviceSnapshot> getSnapshots() {
		return snapshots;
	}

	@VisibleForTesting
	public void removeSnapshot(@NonNull EKDeviceSnapshot snapshot) {
		snapshots.remove(snapshot);
	}

	public void setInventoryChangeDate(long inventoryChangeDate) {
		this.inventoryChangeDate = inventoryChangeDate;
	}
	
	public void setSnapshots(ArrayList<EKDeviceSnapshot> snapshots) {
		// Copies the elements into the existing final list, so references handed out earlier by
		// getSnapshots see the new contents.
		this.snapshots.clear();
		this.snapshots.addAll(snapshots);
	}

	@NonNull
	@Override
	public JSONObject toJsonObject() {
		JSONObject dst = new JSONObject();
		uu.toolbox.core.UUJson.safePut(dst, InventoryJsonKey.InventoryChangeDate, supra.framework.core.SPDate.formatServerDate(inventoryChangeDate));
		uu.toolbox.core.UUJson.safePutArray(dst, InventoryJsonKey.Keyboxes, snapshots);

		return dst;
	}
}
