package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.tools.DeviceTools;

public class LaunchViewActivity extends ViewActivityBase
{

	@Override
	protected String getViewTitle() 
	{
		return UiTools.APP_TITLE;
	}

	@Override
	protected void initView(Object savedInstanceState)
	{
		
		setContentView(R.layout.launch_view);

		setText(R.id.VersionLabel, "Version: " + DeviceTools.getAppVersion());
		setText(R.id.CopyrightLabel, UiTools.COPYRIGHT);
		setText(R.id.InfoLabel, UiTools.LAUNCH_INFO);
		assignClickEvent(R.id.ActivateButton, EventCode.ACTIVATE_KEY);
		assignClickEvent(R.id.DemoModeButton, EventCode.PROMPT_ENTER_DEMO_MODE);
		
	}

	/**
	 * Returns null because this screen has no help file.
	 */
	@Override
	protected String getHelpFile() {
		return null;
	}
	
	@Override
	protected Event getEscapeEvent() 
	{
		return new Event(EventCode.HOME_EXIT_ACTIVATED);
	}
	
}
