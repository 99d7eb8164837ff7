package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;

/**
 * List item for displaying info about a device activity
 */
public class EKDeviceActivityListItem extends EKListLabelValueItem {

	/**
	 * Creates a new list item for the provided device activity
	 * @param activity The activity to create the list item for
	 * @param onClicked Action to be performed when the item is clicked, null to indicate item not clickable
	 */
	public EKDeviceActivityListItem(@NonNull EKDeviceActivity activity, Runnable onClicked) {
		// The agent name becomes the label and the formatted device timestamp the value. The
		// activity must be non-null because both are read here.
		super(R.layout.device_activity_list_item, activity.getAgentName(), EKStrings.formatMessageTimestamp(activity.getDeviceTimestamp()), onClicked);
	}
}
