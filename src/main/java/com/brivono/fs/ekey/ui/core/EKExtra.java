/*
 * Holds shared string keys. Each key is this class's fully qualified name followed by a suffix, so
 * all of them share one prefix and differ only in the suffix.
 */
package com.brivono.fs.ekey.ui.core;

/**
 * The values are computed when the class loads, from getName(). Renaming or moving this class
 * changes every key, so a stored or passed value written under an old key would no longer be
 * found.
 */
public class EKExtra
{
	// Public Constants
    public static final String BUYER = EKExtra.class.getName() + "_buyer";
	public static final String BUYER_LIST = EKExtra.class.getName() + "_buyer_list";
	public static final String LISTING = EKExtra.class.getName() + "_listing";
	public static final String SHOW_STATUS = EKExtra.class.getName() + "_show_status";
	public static final String DATA_AT_THE_DOOR = EKExtra.class.getName() + "_data_at_the_door";
	public static final String LISTING_ID = EKExtra.class.getName() + "_listing_id";
	public static final String LISTING_SEARCH = EKExtra.class.getName() + "_listing_search";
	public static final String SEARCH_INPUT = EKExtra.class.getName() + "_search_input";
	public static final String DEVICE_SESSION_SUMMARY = EKExtra.class.getName() + "_device_session_summary";
	public static final String SYNC_SUMMARY = EKExtra.class.getName() + "_sync_summary";
	public static final String SHOWING = EKExtra.class.getName() + "_showing";
	public static final String EOS_SHOWING_FEEDBACK = EKExtra.class.getName() + "_eos_showing_feedback";
	public static final String EOS_REMINDER = EKExtra.class.getName() + "_eos_reminder";
	public static final String PUSH_NOTIFICATION = EKExtra.class.getName() + "_push_notification";
	public static final String LAUNCH_ARGS = EKExtra.class.getName() + "_launch_args";
	public static final String ACTIVITY_GUID = EKExtra.class.getName() + "_activity_guid";
	public static final String DEVICE_SERIAL_NUMBER = EKExtra.class.getName() + "_device_serial_number";
	public static final String NEEDS_TO_FULL_SYNC_ON_RESUME = EKExtra.class.getName() + "_needs_to_full_sync_on_resume";
	public static final String AGENT_BRANDING = EKExtra.class.getName() + "_agent_branding";
	public static final String SORT_BY_OPTIONS = EKExtra.class.getName() + "_sort_by_options";
	public static final String SORT_BY_SELECTED = EKExtra.class.getName() + "_sort_by_selected";
	/**
	 * Unlike the other keys, this suffix has no leading underscore, so the class name runs
	 * straight into it. Editing the suffix changes the key itself.
	 */
	public static final String IS_PROMO_MODE = EKExtra.class.getName() + "is_promo_extra";
	public static final String UPGRADE_INFO = EKExtra.class.getName() + "_upgrade_info";
	/**
	 * The suffix text differs from the constant's name, and only the suffix text forms the key's
	 * value.
	 */
	public static final String PAYMENT_MGMT_SYNC_FULL = EKExtra.class.getName() + "_syncFullToRefreshPaymentManagement";

}
