package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;

public class UpdateKeyPromptView extends DialogViewActivity
{
	@Override
	protected void initView(Object startupParameter)
	{
		super.initView(startupParameter);
		
		// show the layout
		setContentView(R.layout.update_key_prompt_view);

		// initialize button event handlers
		assignClickEvent(R.id.wirelessUpdate, 66816);
		// Each of the two update options posts its own event code.
		assignClickEvent(R.id.updateCode, 66817);
	}

	@Override
	protected String getHelpFile()
	{
		return null;
	}

	@Override
	protected Event getEscapeEvent()
	{
		// Escape posts 66818, a code distinct from both button events.
		return new Event(66818);
	}		
}
