package com.brivono.fs.ekey.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.util.Pair;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBusinessCard;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;

import java.util.ArrayList;

import uu.toolbox.core.UUString;

/**
 * Handles building list items from a provided device snapshot
 */
public class EKDeviceSnapshotBuilder extends EKListItemBuilder {

	private EKDeviceSnapshot snapshot;
	private boolean addFooter = true;

	/**
	 * Constructs a new builder that will produce list items from the provided snapshot
	 * @param snapshot The snapshot to build list items for
	 * @param showFieldsIfEmpty Include fields in the list even if they are empty
	 */
	public EKDeviceSnapshotBuilder(@NonNull EKDeviceSnapshot snapshot, boolean showFieldsIfEmpty) {
		super(showFieldsIfEmpty);
		this.snapshot = snapshot;
	}

	// Convenience methods for adding rows where the value is a date
	private void addDateRow(@NonNull ArrayList<Pair<Integer, String>> groupData, @StringRes int labelId, long timestamp) {
		// Zero or negative timestamps count as unset. The row is dropped, or shown blank only when
		// showFieldsIfEmpty is set.
		if (timestamp > 0)
			addRow(groupData, labelId, EKStrings.formatDateOnly(timestamp));
		else if (showFieldsIfEmpty)
			addRow(groupData, labelId, "");
	}

	private ArrayList<Pair<Integer, String>> buildBusinessCardGroup() {
		// The card is read without a null check, so every snapshot given to this builder must
		// carry a business card.
		EKBusinessCard businessCard = snapshot.getBusinessCard();
		ArrayList<Pair<Integer, String>> groupData = new ArrayList<>();

		addRow(groupData, R.string.name, businessCard.getName());
		addRow(groupData, R.string.company, businessCard.getCompany());
		addRow(groupData, R.string.address, businessCard.getAddress());
		addRow(groupData, R.string.phone, businessCard.getPhone());
		addRow(groupData, R.string.fax, businessCard.getFax());
		addRow(groupData, R.string.email, businessCard.getEmail());
		return groupData;
	}

	private ArrayList<Pair<Integer, String>> buildListingGroup() {
		ArrayList<Pair<Integer, String>> groupData = new ArrayList<>();
		addRow(groupData, R.string.mls_number, snapshot.getMlsId());
		addDateRow(groupData, R.string.date, snapshot.getSoftProgrammingChangeDate());
		addRow(groupData, R.string.address, snapshot.getListingAddress());
		addRow(groupData, R.string.mls_name, snapshot.getMlsName());
		addRow(groupData, R.string.client_name, snapshot.getClientName());
		addRow(groupData, R.string.occupant_name, snapshot.getOccupantName());
		return groupData;
	}

	/**
	 * Adds list items for the keybox settings section. Overridable for subclasses that want
	 * their own subset of keybox settings
	 */
	protected void addKeyboxSettingsGroup() {
		// These settings rows are added straight to listData rather than through addRow, so they
		// appear even when showFieldsIfEmpty is false.
		listData.add(new EKListSectionHeaderItem(R.string.keybox_settings));
		listData.add(new EKListDividerItem());
		listData.add(new EKListingDetailItem(R.string.shackle_code, String.valueOf(snapshot.getShackleCode())));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKEditCbsCodeItem(snapshot.isRequireCbs(), snapshot.getCbsCode()));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKReadonlyListCheckboxItem(R.string.require_feedback, snapshot.isRequireFeedback()));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKReadonlyListCheckboxItem(R.string.timed_access, snapshot.isTimedAccessEnabled()));
		listData.add(new EKListDividerItem());
	}

	/**
	 * Adds the showing note expiration item. Overridable by subclasses that should not show
	 * anything here.
	 */
	protected void addShowingNoteExpiration() {
		listData.add(new EKListDividerItem());
		listData.add(new EKListDatePickerItem(null, R.string.showing_note_expiration, snapshot.getShowingNoteExpirationDate(), 0, null, false));
	}

	/** {@inheritDoc} */
	@Override
    public void build() {
		// The size is recorded before building, so the footer check below counts only items added
		// by this call, even if listData already held earlier sections.
		int startIndex = listData.size();

		// Sections are added in on-screen order. Subclasses change what a section holds through
		// the protected hooks, not where it sits.
		addGroup(R.string.keybox_details, buildKeyboxDetailsGroup());

		addKeyboxSettingsGroup();

		addGroup(R.string.access_hours, buildTimedAccessGroup());

		// Add the showing note section if it's not empty or we are configured to show empty fields
		if(UUString.isNotEmpty(snapshot.getShowingNote()) || showFieldsIfEmpty) {
			listData.add(new EKListSectionHeaderItem(R.string.showing_note));
			listData.add(new EKListDividerItem());
			listData.add(new EKListItem(R.layout.list_multiline_label_item, snapshot.getShowingNote(), null));
			// The expiration row sits between the note and the closing divider. An override that
			// adds nothing still leaves both dividers.
			addShowingNoteExpiration();
			listData.add(new EKListDividerItem());
		}

		addGroup(R.string.business_card, buildBusinessCardGroup());

		addGroup(R.string.listing_information, buildListingGroup());
		addMultilineRowGroup(R.string.listing_flyer, snapshot.getBuyerMemo());
		addMultilineRowGroup(R.string.agent_note, snapshot.getAgentMemo());

		// Add a footer to the last section if allowed and we added items
		if(addFooter && listData.size() > startIndex)
			listData.add(new EKListSectionFooterItem());
    }

	/**
	 * Builds the items for the 'Keybox Details' section. This is overridable for subclasses that want
	 * their own subset of keybox details here.
	 * @return The items for the section
	 */
	protected ArrayList<Pair<Integer, String>> buildKeyboxDetailsGroup() {
		ArrayList<Pair<Integer, String>> groupData = new ArrayList<>();
		addRow(groupData, R.string.keybox_serial_number, String.valueOf(snapshot.getSerialNumber()));
		addDateRow(groupData, R.string.program_date, snapshot.getMoreRecentHardwareProgrammingDate());
		addRow(groupData, R.string.battery, EKStrings.formatPercent(snapshot.getBatteryPercent()));
		return groupData;
	}

	/**
	 * Builds the items for the 'Access Hours' section
	 * @return The items for the section
	 */
	protected ArrayList<Pair<Integer, String>> buildTimedAccessGroup() {
		ArrayList<Pair<Integer, String>> groupData = new ArrayList<>();
		addRow(groupData, R.string.weekday, EKStrings.formatAccessTimeSummary(snapshot.weekdayTimeAccess()));
		addRow(groupData, R.string.saturday, EKStrings.formatAccessTimeSummary(snapshot.saturdayTimeAccess()));
		addRow(groupData, R.string.sunday, EKStrings.formatAccessTimeSummary(snapshot.sundayTimeAccess()));
		return groupData;
	}

	/**
	 * Sets whether footers are added to the end of the group handled by this builder. Default is true.
	 * @param value The new value
	 */
	public void setAddFooter(boolean value) {
		addFooter = value;
	}
}
