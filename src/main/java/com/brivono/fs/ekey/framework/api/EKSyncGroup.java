package com.brivono.fs.ekey.framework.api;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Defines a sync group with a default sync frequency and the keys used to store its sync settings.
 */

public enum EKSyncGroup
{
	/**
	 * Frequencies are in minutes: 1440 is one day, 4320 is three days, 60 is one hour and 900 is
	 * fifteen hours.
	 */
	KeyInfo(1440),
	KeyConfig(1440),
	Cookies(1440),
	CbsCodes(1440),
	Buyers(1440),
	KeyholderBranding(1440),
	Tracking(1440),
	Messages(1440),
	KeyboxInventory(1440),
	MyBuyerFeedback(1440),
	MyListingsFeedback(1440),
	AgentRecommendations(1440),
	Showings(1440),
	ShowingFeedback(1440),
	RosterFull(4320),
	ListingsFull(4320),
	RosterDelta(60),
	ListingsDelta(60),
	MissingRoster(60),
	MissingListings(60),
	Log(900),
	TruncateLogs(1440),
	KeyboxLog(1440),
	DKSync(1440);

	/**
	 * @param sync_delay is the default frequency
	 */
	EKSyncGroup(long sync_delay)
	{
		frequencyMinutes = sync_delay;
	}

	/**
	 * Returns the key under which the last update time of this group is stored
	 */
	@NonNull
	public String lastUpdatedKey()
	{
		return formatKey("lastUpdated");
	}

	/**
	 * Returns the default sync frequency of this group
	 */
	public long defaultFrequency()
	{
		// Returns minutes, the same unit as the constructor argument.
		return frequencyMinutes;
	}

	/**
	 * Returns the key under which the sync frequency of this group is stored
	 */
	@NonNull
	public String syncFrequencyKey()
	{
		return formatKey("syncFrequency");
	}

	/**
	 * Helper method to format a key from the group name and a suffix
	 * @param stub is the suffix of the key
	 */
	private String formatKey(@NonNull String stub)
	{
		// Keys embed name(), so renaming a constant orphans its stored values. For example,
		// KeyInfo gives ek_sync_group_KeyInfo_lastUpdated, and Locale.US keeps the format the same
		// in every locale.
		return String.format(Locale.US, "ek_sync_group_%s_%s", name(), stub);
	}

	private long frequencyMinutes;
}
