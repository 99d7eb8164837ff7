/*
 * Shows the flashlight screen titled "Flashlight"; a tap on its label posts
 * HOME_FLASHLIGHT_FINISHED, and there is no help page.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EventCode;

public class FlashlightViewActivity extends ViewActivityBase
{
    protected String getViewTitle()
    {
        return "Flashlight";
    }
 
    protected void initView(Object initData)
    {
        setContentView(R.layout.flashlight_view);
        // A tap on the label posts event HOME_FLASHLIGHT_FINISHED.
        assignClickEvent(R.id.FlashlightLabel, EventCode.HOME_FLASHLIGHT_FINISHED);
    }
    
    protected String getHelpFile()
    {
  	    return null;
    }
}
