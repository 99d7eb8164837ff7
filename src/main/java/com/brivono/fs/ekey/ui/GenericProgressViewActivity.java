/*
 * Shows a dialog-style progress screen whose contents come from GenericProgressViewController.
 * After base initialisation and inflating the layout, it has the controller look up its widgets
 * and apply the stored header, body and progress settings.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class GenericProgressViewActivity extends DialogViewActivity
{
    protected void initView(Object initData)
    {
        super.initView(initData);
        
        setContentView(R.layout.generic_progress_view);

        // viewController must be a GenericProgressViewController, or the cast throws.
        // loadUiElements must follow setContentView because it finds its widgets by id in this
        // layout.
        GenericProgressViewController controller = (GenericProgressViewController)viewController;
        controller.loadUiElements();
    }
    
    // ---------------------------------------------------------------------------------------------
    // Override event mapping for escape key.
    // ---------------------------------------------------------------------------------------------
    protected Event getEscapeEvent()
    {
        // Escape maps to NO_EVENT rather than a cancel event.
        return new Event(EventCode.NO_EVENT);
    }

    protected String getHelpFile()
    {
        return null;
    }
}
