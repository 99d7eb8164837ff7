/*
 * Shows a dialog that asks whether to leave feedback, with one button bound to each of
 * IGNORE_FEEDBACK and LEAVE_FEEDBACK.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class EnterFeedbackPromptView
	extends DialogViewActivity
{
	@Override
	protected String getViewTitle()
	{ return UiTools.PROMPT_FOR_FEEDBACK_CONTEXT; }

	@Override
	protected void initView(Object args)
	{
		setContentView(R.layout.enter_feedback_prompt_view);
		
		setText(R.id.HeaderText, UiTools.PROMPT_FOR_FEEDBACK_CONTEXT);
		setText(R.id.DetailText, UiTools.PROMPT_FOR_FEEDBACK_MESSAGE);
		
		assignClickEvent(R.id.IgnoreFeedbackButton, EventCode.IGNORE_FEEDBACK);
		assignClickEvent(R.id.LeaveFeedbackButton, EventCode.LEAVE_FEEDBACK);
	}

	/**
	 * Escape returns the same event code as the ignore button, so backing out of the dialog is
	 * handled exactly like choosing to ignore.
	 */
	@Override
	protected Event getEscapeEvent()
	{ return new Event(EventCode.IGNORE_FEEDBACK); }

	@Override
	protected String getHelpFile()
	{ return null; }
}
