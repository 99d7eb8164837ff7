/*
 * Turns a device snapshot into an editable list and writes the edits back to it.
 * buildSnapshotTableContent appends headers, dividers and editable rows to the inherited listData
 * through three small helpers, and keeps each editable row in a field. handleProgramClicked later
 * reads those fields back into the inherited snapshot, builds a new business card, saves through
 * the shared EKFramework instance and refreshes the content. Within this class the snapshot is
 * changed only in handleProgramClicked, so buildSnapshotTableContent must have run before the save
 * button can work.
 */
package com.brivono.fs.ekey.ui;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBusinessCard;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.ui.core.EKEditableMultiLineItem;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKListDatePickerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;

import supra.framework.SPServiceLevel;

import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

/**
 * Presents a list of items which may be edited and the changed values saved to the soft keybox
 */
public class EKEditSoftKeyboxActivity extends EKEditKeyboxBaseActivity
{
    // MARK: Protected Methods

    @Override
    protected int getTitleResourceId()
    {
        return R.string.edit_keybox_title;
    }

    // MARK: Internal Methods
    @Override
    protected void handleProgramClicked()
    {
        UULog.debug(getClass(), "handleSaveClicked", "Save Snapshot clicked");

        // Copies each edited value back onto the snapshot. The row fields are assigned in
        // buildSnapshotTableContent, so these reads depend on that method having run first.
        snapshot.setShowingNote(showingNoteField.getEditText());
        snapshot.setShowingNoteExpirationDate(showingNoteExpirationField.getEditValue());
        snapshot.setMlsId(mlsIdField.getEditText());
        snapshot.setListingAddress(listingAddressField.getEditText());
        snapshot.setMlsName(mlsNameField.getEditText());
        snapshot.setClientName(clientNameField.getEditText());
        snapshot.setOccupantName(occupantNameField.getEditText());
        snapshot.setBuyerMemo(buyerMemoField.getEditText());
        snapshot.setAgentMemo(agentMemoField.getEditText());

        // A fresh card is built from the eight card rows and replaces the snapshot's card, so only
        // these eight properties are carried over from the form.
        var businessCard = new EKBusinessCard();
        businessCard.setName(cardNameField.getEditText());
        businessCard.setCompany(cardCompanyField.getEditText());
        businessCard.setAddress(cardAddressField.getEditText());
        businessCard.setCity(cardCityField.getEditText());
        businessCard.setState(cardStateField.getEditText());
        businessCard.setPhone(cardPhoneField.getEditText());
        businessCard.setFax(cardFaxField.getEditText());
        businessCard.setEmail(cardEmailField.getEditText());

        snapshot.setBusinessCard(businessCard);

        // Raised on every save click, whether or not any field was actually edited.
        didChangeData = true;

        // Saves the updated snapshot through the shared framework instance, then setupContent
        // refreshes the screen.
        EKFramework.sharedInstance().saveSoftwareSnapshot(snapshot);

        setupContent();
    }

    // Label shown on the program button
    @Override
    int getProgramButtonTextResId()
    {
        return R.string.save;
    }

    // MARK: Private Methods

    private EKListDatePickerItem addDatePickerItem(int titleId, long date, long defaultDate, boolean enabled)
    {
        // Appends the picker and then one divider, and returns the picker so the caller can keep
        // it. Date changes go to onExpirationDateChanged.
        var item = new EKListDatePickerItem(
                this,
                titleId,
                date,
                defaultDate,
                this::onExpirationDateChanged,
                enabled
        );

        listData.add(item);

        var divider = new EKListDividerItem();
        listData.add(divider);

        return item;
    }

    /**
     * Adds four rows: a section header carrying the title, a divider, the editable text item and a
     * closing divider. The title sits on the header, so the text item itself gets no title id.
     */
    private EKEditableMultiLineItem addMultiLineItem(int titleId, String description, int maxLength, String allowedCharacters, boolean enabled)
    {
        var header = new EKListSectionHeaderItem(titleId);
        listData.add(header);

        var divider = new EKListDividerItem();
        listData.add(divider);

        var textItem = new EKEditableMultiLineItem(
                description,
                0,
                maxLength,
                allowedCharacters,
                this::handleTextChanged,
                enabled
        );

        listData.add(textItem);

        divider = new EKListDividerItem();
        listData.add(divider);

        return textItem;
    }

    /**
     * Adds the editable item and one divider. Unlike the other two helpers it takes no enabled
     * flag.
     */
    private EKEditableStringItem addStringItem(int titleId, String text, int numLines, int maxLength, String allowedChars)
    {
        var item = new EKEditableStringItem(titleId, text, numLines, maxLength, allowedChars, this::handleTextChanged);
        listData.add(item);

        var divider = new EKListDividerItem();
        listData.add(divider);

        return item;
    }

    /**
     * The new value is ignored here because handleProgramClicked reads it from the picker at save
     * time; only the button state is refreshed.
     */
    private void onExpirationDateChanged(Long value)
    {
        updateButtons();
    }

    /**
     * Rows appear in the order they are appended: showing note and expiration, listing
     * information, the two memos, then the business card. Reordering these calls reorders the
     * screen.
     */
    @Override
    protected void buildSnapshotTableContent(@NonNull EKDeviceSnapshot snapshot)
    {
        // Prepare EOS data
        SPServiceLevel serviceLevel = EKFramework.sharedInstance().getServiceLevel();

        // The showing note and its expiration are editable only when the service level is not
        // Basic; at Basic they are still shown, but disabled.
        this.showingNoteField = this.addMultiLineItem(
                R.string.showing_note,
                snapshot.getShowingNote(),
                250,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n",
                serviceLevel != SPServiceLevel.Basic);

        // The default expiration is 30 days from now: 2592000000 ms = 30 × 24 × 60 × 60 × 1000.
        this.showingNoteExpirationField = this.addDatePickerItem(
                R.string.showing_note_expiration,
                snapshot.getShowingNoteExpirationDate(),
                System.currentTimeMillis() + 2592000000L,
                serviceLevel != SPServiceLevel.Basic);

        // Listing info
        var headerItem = new EKListSectionHeaderItem(R.string.listing_information);
        listData.add(headerItem);

        var dividerItem = new EKListDividerItem();
        listData.add(dividerItem);

        this.mlsIdField = this.addStringItem(
                R.string.mls_number,
                snapshot.getMlsId(),
                1,
                16,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        // A loaded listing's address takes precedence over the snapshot's. Its multi-line form is
        // flattened, so "line one\nline two" becomes "line one, line two". With no listing, or an
        // empty formatted address, the snapshot's saved address is shown.
        String address = "";
        if (listing != null)
        {
            address = EKStrings.formatMultilineAddress(listing).replaceAll("\n", ", ");
        }

        this.listingAddressField = this.addStringItem(
                R.string.address,
                UUString.isEmpty(address) ? snapshot.getListingAddress() : address,
                1,
                40,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n"
        );

        this.mlsNameField = this.addStringItem(
                R.string.mls_name,
                snapshot.getMlsName(),
                1,
                30,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        // Show Info
        this.clientNameField = this.addStringItem(
                R.string.client_name,
                snapshot.getClientName(),
                1,
                20,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        this.occupantNameField = this.addStringItem(
                R.string.occupant_name,
                snapshot.getOccupantName(),
                1,
                20,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        // Both memos take up to 500 characters, line breaks included, and stay editable at every
        // service level.
        this.buyerMemoField = this.addMultiLineItem(
                R.string.listing_flyer,
                snapshot.getBuyerMemo(),
                500,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n",
                true);

        this.agentMemoField = this.addMultiLineItem(
                R.string.agent_note,
                snapshot.getAgentMemo(),
                500,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? \r\n",
                true);

        // Business info
        EKBusinessCard businessCard = snapshot.getBusinessCard();

        // The card rows are filled from the snapshot's existing card and get their own header and
        // divider.
        headerItem = new EKListSectionHeaderItem(R.string.business_card);
        listData.add(headerItem);

        dividerItem = new EKListDividerItem();
        listData.add(dividerItem);

        this.cardNameField = this.addStringItem(
                R.string.name,
                businessCard.getName(),
                1,
                20,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        this.cardCompanyField = this.addStringItem(
                R.string.company,
                businessCard.getCompany(),
                1,
                20,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        this.cardAddressField = this.addStringItem(
                R.string.address,
                businessCard.getAddress(),
                1,
                40,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        this.cardCityField = this.addStringItem(
                R.string.city,
                businessCard.getCity(),
                1,
                15,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        this.cardStateField = this.addStringItem(
                R.string.state,
                businessCard.getState(),
                1,
                2,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );

        // Phone and fax accept a narrower set than the other fields: letters, digits, parentheses,
        // minus, plus, space, '#', '*', '?' and '.'.
        this.cardPhoneField = this.addStringItem(
                R.string.phone,
                businessCard.getPhone(),
                1,
                15,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x"
        );

        this.cardFaxField = this.addStringItem(
                R.string.fax,
                businessCard.getFax(),
                1,
                15,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789()-+ #*?.x"
        );

        this.cardEmailField = this.addStringItem(
                R.string.email,
                businessCard.getEmail(),
                1,
                50,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? "
        );
    }

    // MARK: Private Data
    private EKEditableStringItem mlsNameField;
    /**
     * Each field holds the row built for it in buildSnapshotTableContent, so handleProgramClicked
     * can read the edited value back. The fields are null until that method runs.
     */
    private EKEditableStringItem clientNameField;
    private EKEditableStringItem occupantNameField;
    private EKEditableMultiLineItem buyerMemoField;
    private EKEditableMultiLineItem agentMemoField;
    private EKEditableStringItem cardNameField;
    private EKEditableStringItem cardCompanyField;
    private EKEditableStringItem cardAddressField;
    private EKEditableStringItem cardCityField;
    private EKEditableStringItem cardStateField;
    private EKEditableStringItem cardPhoneField;
    private EKEditableStringItem cardFaxField;
    private EKEditableStringItem cardEmailField;
    private EKEditableMultiLineItem showingNoteField;
    private EKListDatePickerItem showingNoteExpirationField;
    private EKEditableStringItem mlsIdField;
    private EKEditableStringItem listingAddressField;
}
