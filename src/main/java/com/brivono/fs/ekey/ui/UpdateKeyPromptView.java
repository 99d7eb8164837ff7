package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class UpdateKeyPromptView extends DialogViewActivity
{
	@Override
	protected void initView(Object startupParameter)
	{
		super.initView(startupParameter);
		
		// show the layout
		setContentView(R.layout.update_key_prompt_view);

		// initialize button event handlers
		assignClickEvent(R.id.wirelessUpdate, EventCode.UPDATE_KEY_BY_SYNC);
		// Each of the two update options posts its own event code.
		assignClickEvent(R.id.updateCode, EventCode.UPDATE_KEY_BY_CODE);
	}

	@Override
	protected String getHelpFile()
	{
		return null;
	}

	@Override
	protected Event getEscapeEvent()
	{
		// Escape posts UPDATE_KEY_CANCEL, a code distinct from both button events.
		return new Event(EventCode.UPDATE_KEY_CANCEL);
	}		
}
