package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;

import java.util.ArrayList;

/**
 * Builds list items for the soft data in a provided EKDataAtTheDoor
 */
public class EKDataAtTheDoorSoftInfoBuilder extends EKDeviceSnapshotBuilder {

	/**
	 * Creates a new builder for the provided data at the door
	 * @param dataAtTheDoor The data at the door to build list items for
	 */
	public EKDataAtTheDoorSoftInfoBuilder(@NonNull EKDataAtTheDoor dataAtTheDoor) {
		// Empty fields are hidden here. The data is turned into a snapshot so the parent's build
		// order applies unchanged, minus the hooks overridden below.
		super(dataAtTheDoor.toSnapshot(), false);
	}

	@Override
	protected void addKeyboxSettingsGroup() {
		// Do nothing. No keybox settings section here
	}

	@Override
	protected void addShowingNoteExpiration() {
		// Do nothing. No showing note expiration here
	}

	/**
	 * Returning empty lists gives the keybox details and access hours groups no rows for this
	 * data.
	 */
	@Override
	protected ArrayList<Pair<Integer, String>> buildKeyboxDetailsGroup() {
		return new ArrayList<>();
	}

	@Override
	protected ArrayList<Pair<Integer, String>> buildTimedAccessGroup() {
		return new ArrayList<>();
	}
}
