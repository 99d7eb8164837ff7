/*
 * Shows a form for a showing-feedback record passed in the intent. setupContent builds the rows
 * (address, keybox serial, showing date, end time, three choice spinners, a notes field) and adds
 * a send button to the footer. Every spinner change or notes edit calls updateButtons, which
 * enables send only when some row's value has changed. Sending copies the spinner and notes values
 * into the feedback, substitutes a placeholder for empty notes, saves it through EKFramework,
 * shows a success status and closes the screen after a three-second timer.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.ui.core.EKEditableStringItem;
import com.brivono.fs.ekey.ui.core.EKExtra;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItems;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKSpinnerListItem;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class EKObtainKeyFeedbackActivity extends EKListViewActivity {

    /**
     * Read from the intent in setupContent; if it is missing the activity finishes before any rows
     * or buttons exist, so the other members run only with a non-null value.
     */
    private EKShowingFeedback feedback; // The feedback object passed in from the previous activity

    /**
     * Created in setupContent; onSendClicked reads their current values only at send time.
     */
    private EKSpinnerListItem<String> priceSpinner;
    private EKSpinnerListItem<String> interestSpinner;
    private EKSpinnerListItem<String> sourceSpinner;
    private EKEditableStringItem notesItem;

    /**
     * Its enabled state is driven only by updateButtons.
     */
    private AppCompatButton sendButton;

    @Override
    protected int getTitleResourceId() {
        return R.string.showing_feedback;
    }

    private void updateButtons() {
        boolean enableButtons = isFormValid();
        sendButton.setEnabled(enableButtons);
    }

    /**
     * Callback for the "SwitchToHome" timer started in onSendClicked; it closes the activity.
     */
    private void onHomeTimerFired(UUTimer timer, Object arg) {
        finish();
    }

    /**
     * The form counts as valid once at least one row in listData differs from its initial value,
     * so an untouched form keeps send disabled.
     */
    private boolean isFormValid() {
        return EKListItems.hasAnyValueChanged(listData);
    }

    private void handleTextChanged(String s) {
        updateButtons();
    }

    /**
     * Given to the notes item as its second callback; it only hides the soft keyboard.
     */
    private void hideKeyboardOnInput(String s) {
        hideKeyboard();
    }

    private void onSendClicked(View view) {
        // Save the feedback
        feedback.setPrice(priceSpinner.getCurrentItem());
        feedback.setInterest(interestSpinner.getCurrentItem());
        feedback.setSource(sourceSpinner.getCurrentItem());
        feedback.setNotes(notesItem.getEditText());

        // Fill in a placeholder when no notes were entered
        if ( UUString.isEmpty(feedback.getNotes()) ) {
            feedback.setNotes(getString(R.string.no_answer_placeholder));
        }

        EKFramework.sharedInstance().saveShowingFeedback(feedback);
        updateStatusMessage(R.string.feedback_saved_success, EKStatusBar.StatusMessageType.Success);

        // wait a few seconds and close the screen
        UUTimer.startTimer("SwitchToHome", 3000, null, this::onHomeTimerFired);
    }

    private void onSpinnerChanged(String s) {
        updateButtons();
    }

    @Override
    public void setupContent() {

        // Retrieve the feedback object from the intent
        feedback = null;
        Intent intent = getIntent();
        if ( intent != null ) {
            if ( intent.hasExtra(EKExtra.EOS_SHOWING_FEEDBACK) ) {
                feedback  = intent.getParcelableExtra(EKExtra.EOS_SHOWING_FEEDBACK);
            }
        }

        // make sure we have a feedback object
        if ( feedback == null ) {
            // The log names setupContent, and the early return keeps the toolbar and rows from
            // being built without a feedback object.
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        // add buttons
        EKButtonToolbar toolbar = new EKButtonToolbar(this);
        // The send button lives in the list footer rather than in listData, so clearing the list
        // leaves it in place.
        listViewFooter.addView(toolbar);
        sendButton = toolbar.addButton(R.string.send_title_caps);
        sendButton.setOnClickListener(this::onSendClicked);

        // The list is cleared before rebuilding so rows are not duplicated if setupContent runs
        // again.
        listData.clear();

        // Address
        if (feedback.getListingAddress() != null) {
            EKListItem listItem = new EKListItem(R.layout.list_multiline_link_item, feedback.getListingAddress(), null);
            listData.add(listItem);
        }

        // Price spinner
        ArrayList<String> feedbackPriceChoices = new ArrayList<>();
        // Choices are loaded from string arrays here, but the spinners are added below in the
        // order source, interest, price.
        Collections.addAll(feedbackPriceChoices, resources.getStringArray(R.array.feedback_price_choices));

        // Interest spinner
        ArrayList<String> feedbackInterestChoices = new ArrayList<>();
        Collections.addAll(feedbackInterestChoices, resources.getStringArray(R.array.feedback_interest_choices));

        // Source spinner
        ArrayList<String> feedbackSourceChoices = new ArrayList<>();
        Collections.addAll(feedbackSourceChoices, resources.getStringArray(R.array.feedback_source_choices));

        // Keybox sn
        listData.add(new EKListLabelValueItem(R.string.keybox_serial_number, String.valueOf(feedback.getKeyboxSerialNumber())));
        listData.add(new EKListDividerItem());

        // Showing date
        String showingDate = UUDate.formatDate(feedback.getShowingStart(), "MM/dd/yyyy", TimeZone.getDefault());
        listData.add(new EKListLabelValueItem(R.string.showing_date, showingDate));
        listData.add(new EKListDividerItem());

        // End of Showing time
        String endOfShowing = UUDate.formatDate(feedback.getShowingEnd(), "h:mm a", TimeZone.getDefault());
        listData.add(new EKListLabelValueItem(R.string.end_of_showing_caps, endOfShowing));
        listData.add(new EKListDividerItem());

        // Questions section
        listData.add(new EKListSectionHeaderItem(R.string.questions_header));

        // Each spinner gets an empty string as its third argument and onSpinnerChanged as its
        // callback, so any choice re-checks the send button.
        sourceSpinner = new EKSpinnerListItem<>(R.string.source, feedbackSourceChoices,"", this::onSpinnerChanged);
        listData.add(sourceSpinner);

        interestSpinner = new EKSpinnerListItem<>(R.string.interest, feedbackInterestChoices,"", this::onSpinnerChanged);
        listData.add(interestSpinner);

        priceSpinner = new EKSpinnerListItem<>(R.string.price, feedbackPriceChoices,"", this::onSpinnerChanged);
        listData.add(priceSpinner);

        // Notes
        listData.add(new EKListSectionHeaderItem(R.string.notes));
        // The notes field accepts only letters, digits, the space and the punctuation listed here;
        // characters such as quotes, ampersand, caret or slash are not in the set.
        String allowedNoteCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%*()-+=;:,.? ";
        // Notes length is capped at EKShowingFeedback.MAX_NOTES_CHARACTERS; handleTextChanged
        // re-checks the send button after each edit.
        notesItem = new EKEditableStringItem(R.layout.listing_search_text_input_list_item, -1, "", 1, EKShowingFeedback.MAX_NOTES_CHARACTERS, allowedNoteCharacters, EKObtainKeyFeedbackActivity.this::handleTextChanged, EKObtainKeyFeedbackActivity.this::hideKeyboardOnInput);
        notesItem.setInputHintText(getString(R.string.notes_placeholder));
        listData.add(notesItem);

        // The adapter is refreshed once all rows are added, then the send button's initial state
        // is set from the untouched form.
        listAdapter.notifyDataSetChanged();
        updateButtons();
    }
}
