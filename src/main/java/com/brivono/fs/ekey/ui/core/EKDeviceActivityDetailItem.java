package com.brivono.fs.ekey.ui.core;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

/**
 * List item for displaying the detail information of a device activity
 */
public class EKDeviceActivityDetailItem extends EKListLabelValueItem {

	/**
	 * Creates an EKListLabelValueItem with layout R.layout.device_activity_detail_item
	 * @param labelId The id of the label text
	 * @param value The value text
	 */
	public EKDeviceActivityDetailItem(@StringRes int labelId, String value) {
		// The click action is null, so the detail row is not clickable. The second constructor
		// does the same with a caller-chosen layout.
		super(R.layout.device_activity_detail_item, labelId, value, null);
	}

	/**
	 * Creates an EKListLabelValueItem with a custom layout
	 * @param layoutResourceId The resource id of the custom layout to use
	 * @param labelId The id of the label text
	 * @param value The value text
	 */
	public EKDeviceActivityDetailItem(@LayoutRes int layoutResourceId, @StringRes int labelId, String value) {
		super(layoutResourceId, labelId, value, null);
	}
}
