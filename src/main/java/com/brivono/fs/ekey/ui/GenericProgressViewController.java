/*
 * Drives the generic progress screen for GenericProgressViewActivity. initView stores the header,
 * body and progress maximum from the init array before any widgets exist. Until loadUiElements
 * runs, updateHeader and updateBody store their text in those same initial fields. The activity
 * calls loadUiElements after inflating its layout; it binds the widgets and applies the stored
 * values. After that, header and body updates go straight to the widgets through updateTextView.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.IFactory;

public class GenericProgressViewController extends ViewController implements IGenericProgressView
{
    // UI elements
    private TextView     titleBar;
    private TextView     bodyText;
    private ProgressBar  progressBar;
    
    private String initialTitleBarText;
    private String initialBodyText;
    /**
     * A value of zero or less means no progress bar is shown.
     */
    private int    progressBarMax;
    
    public GenericProgressViewController(int requestCode, IFactory factory)
    {
        super(requestCode, GenericProgressViewActivity.class, factory);
    }

    public void loadUiElements()
    {
        // Load UI element references from android
        titleBar = (TextView)activity.findViewById(R.id.ProgressHeaderText);
        bodyText = (TextView)activity.findViewById(R.id.ProgressBodyText);
        progressBar = (ProgressBar)activity.findViewById(R.id.ProgressSpinner);
        
        // Set initial values passed to controller via the init record
        titleBar.setText(initialTitleBarText);
        bodyText.setText(initialBodyText);
        // A maximum of 100 sets the bar's range and shows it; 0 marks it GONE, so it takes no
        // layout space.
        if (progressBarMax > 0)
        {
            progressBar.setMax(progressBarMax);
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }    
    
    // ---------------------------------------------------------------------------------------------
    // Additional methods implemented as part of the IGenericProgressView interface
    // ---------------------------------------------------------------------------------------------
    public void updateHeader(String update)
    {
        if (titleBar == null)
        {
            initialTitleBarText = update;
        }
        else
        {
            updateTextView(titleBar, update);
        }
    }
    
    public void updateBody(String update)
    {
        if (bodyText == null)
        {
            initialBodyText = update;
        }
        else
        {
            updateTextView(bodyText, update);
        }
    }

    /**
     * Nothing is stored here, unlike updateHeader; progressBar is passed as it stands, null before
     * loadUiElements, and progressBarMax is not changed.
     */
    public void initProgressBar(int maxValue)
    {
        initProgressBar(progressBar, maxValue);
    }
    
    public void updateProgressBar(int progress)
    {
        updateProgressBar(progressBar, progress);
    }
        
    // ---------------------------------------------------------------------------------------------
    // Store the initial header, body and progress maximum from the init record.
    // ---------------------------------------------------------------------------------------------
    public void initView(Object initData)
    {
        try
        {   
            Object[] args = (Object[])initData;
            initialTitleBarText = (String)args[0];
            initialBodyText = (String)args[1];
            // Any bad cast or short array is caught and logged, and fields already assigned keep
            // their values. A two-element array sets the title and body, then fails at index 2,
            // leaving progressBarMax at 0 so the bar is hidden.
            progressBarMax = (Integer)(Integer)args[2];
        }
        catch (Exception ex)
        {
            logger.error("init", "", ex);
        }
    }
}
