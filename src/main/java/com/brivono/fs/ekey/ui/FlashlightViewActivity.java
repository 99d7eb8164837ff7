package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;

/**
 * Screen whose only action is a tap on the flashlight label.
 */
public class FlashlightViewActivity extends ViewActivityBase
{
    protected String getViewTitle()
    {
        return "Flashlight";
    }
 
    protected void initView(Object initData)
    {
        setContentView(R.layout.flashlight_view);
        // A tap on the label posts event 65809.
        assignClickEvent(R.id.FlashlightLabel, 65809);
    }
    
    protected String getHelpFile()
    {
  	    return null;
    }
}
