/*
 * Builds a feedback form for one keybox: a read-only summary of its serial number and date, three
 * spinner questions, and a free-text notes box. A Save button placed below the list turns the
 * current entries into a Feedback object and posts it with SAVE_FEEDBACK. The fields that
 * getFeedback reads are assigned only in getContentGroups, so the save path depends on that method
 * having built the list first.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.tools.DateTools;

import java.util.Vector;

public class EnterFeedbackView
	extends DetailListViewActivity
{
	/**
	 * The question spinners and notes box are created in getContentGroups and kept here so
	 * getFeedback can read their current values back.
	 */
	private SpinnerDetailListItem sourceSpinner;
	private SpinnerDetailListItem interestSpinner;
	private SpinnerDetailListItem priceSpinner;
	private EditTextDetailListItem notesEditBox;
	
	/**
	 * These come from the view arguments, are shown in the summary group and are copied unchanged
	 * into the saved Feedback.
	 */
	private long timeStamp;
	private long keyboxSerialNumber;
	
	@Override
	protected String getViewTitle()
	{ return UiTools.FEEDBACK_CONTEXT; }

	@Override
	protected void initView(Object args)
	{
		super.initView(args);
		
		// The keybox button-row layout is reused, and its ProgramButton is relabelled to serve as
		// Save.
		RelativeLayout buttons = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.edit_keybox_button_row, null);
		Button saveButton = (Button)buttons.findViewById(R.id.ProgramButton);
		saveButton.setText(UiTools.COMMON_LABEL_SAVE);
		saveButton.setOnClickListener( new View.OnClickListener()
		{ public void onClick(View v)
		  {
			// getFeedback runs at click time, so the event carries whatever is selected and typed
			// when Save is pressed.
			eventListener.postEvent( new Event(EventCode.SAVE_FEEDBACK, EnterFeedbackView.this.getFeedback()) );
		  }
		});
		
		this.addButtonRow(buttons);
	}

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object args)
	{
		// args must be an Object[] holding the serial number as a Long at index 0 and the
		// timestamp as a Long at index 1. A different type throws ClassCastException, and a null
		// element throws NullPointerException when it is unboxed.
		Object[] argumentArray = (Object[])args;
		this.keyboxSerialNumber = ((Long)argumentArray[0]).longValue();
		this.timeStamp = ((Long)argumentArray[1]).longValue();
		
		Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
		
		DetailListGroup feedbackGroup = new DetailListGroup(UiTools.FEEDBACK_SUMMARY_GROUP_HEADER);
		feedbackGroup.items.add( new LabelValueDetailListItem(this, UiTools.ENTER_FEEDBACK_KEYBOX_SERIAL_LABEL,
															  Long.toString(keyboxSerialNumber)) );
		feedbackGroup.items.add( new LabelValueDetailListItem(this, UiTools.FEEDBACK_DATE_LABEL,
				   											  DateTools.formatUnitedStates(DateTools.toCalendar(this.timeStamp))) );		
		groups.add(feedbackGroup);
		
		sourceSpinner = new SpinnerDetailListItem(this, UiTools.FEEDBACK_SOURCE_LABEL, UiTools.ENTER_FEEDBACK_SOURCE_STRINGS);
		interestSpinner = new SpinnerDetailListItem(this, UiTools.FEEDBACK_INTEREST_LABEL, UiTools.ENTER_FEEDBACK_INTEREST_STRINGS);
		priceSpinner = new SpinnerDetailListItem(this, UiTools.FEEDBACK_PRICE_LABEL, UiTools.ENTER_FEEDBACK_PRICE_STRINGS);
		
		DetailListGroup feedbackQuestionsGroup = new DetailListGroup(UiTools.FEEDBACK_QUESTIONS_GROUP_HEADER);
		feedbackQuestionsGroup.items.add(sourceSpinner);
		feedbackQuestionsGroup.items.add(interestSpinner);
		feedbackQuestionsGroup.items.add(priceSpinner);
		
		groups.add(feedbackQuestionsGroup);
		
		DetailListGroup notesGroup = new DetailListGroup(UiTools.FEEDBACK_NOTES_LABEL);
		notesGroup.transparentBackground = true;
		
		// The notes box starts empty and is given Feedback.VALID_NOTE_CHARS.
		notesEditBox = new EditTextDetailListItem(this, "", 60, Feedback.VALID_NOTE_CHARS, -1);
		notesGroup.items.add(notesEditBox);
		
		groups.add(notesGroup);
		return groups;
	}

	/**
	 * Cancel carries no payload, so nothing entered on the form is passed on.
	 */
	@Override
	protected Event getEscapeEvent()
	{ return new Event(EventCode.CANCEL_FEEDBACK); }

	private Feedback getFeedback()
	{
		Feedback feedbackObject = new Feedback();
		feedbackObject.keyboxSerialNumber = keyboxSerialNumber;
		feedbackObject.timeStamp = timeStamp;
		// Each answer is the spinner's selected item cast to String, which assumes the spinner was
		// filled from the string arrays passed in getContentGroups.
		feedbackObject.source = (String)sourceSpinner.getSpinner().getSelectedItem();
		feedbackObject.interest = (String)interestSpinner.getSpinner().getSelectedItem();
		feedbackObject.price = (String)priceSpinner.getSpinner().getSelectedItem();
		// Notes go through removeInvalidCharacters before they are stored, so the saved text is
		// filtered whatever was typed.
		feedbackObject.notes = AndroidUiTools.removeInvalidCharacters(notesEditBox.getEditText());
		return feedbackObject;
	}

	@Override
	protected String getHelpFile()
	{ return null; }
}
