/*
 * Takes an emergency update code through the system soft keyboard and posts it once it passes
 * isCodeValid. Every text change rechecks the code, toggling the update button and swapping the
 * status icon between ok and invalid. At the demo service level any code of ten or more characters
 * passes. Otherwise the text must parse as an UpdateCode whose cookie number the local database
 * accepts.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.UpdateCode;

public class EnterUpdateCodeViewActivity extends ViewActivityBase implements TextWatcher
{
    private EditText      codeField;
    private ImageButton   beginUpdateCode;

    protected String getViewTitle()
    {
        return "Emergency Update";
    }
        
    protected void initView(Object initData)
    {
        setContentView(R.layout.enter_update_code_view);

        codeField = (EditText) findViewById(R.id.EnterUpdateCode);
        codeField.setText(""); // Make sure field is blank instead of null
        codeField.addTextChangedListener(this);
        
        beginUpdateCode = (ImageButton) findViewById(R.id.UpdateKeyButton);

        beginUpdateCode.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Hide the soft keyboard before starting the update
                hideSoftKeyboard(beginUpdateCode);
                // Event ENTER_UPDATE_CODE_OK carries the code text exactly as entered.
                eventListener.postEvent(new Event(EventCode.ENTER_UPDATE_CODE_OK, codeField.getText().toString()));
            }
        });
        // The button starts hidden; the field is empty, so it stays hidden until onTextChanged
        // finds a valid code.
        beginUpdateCode.setVisibility(View.INVISIBLE);
        
        // Keep the soft keyboard visible for code entry
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // ---------------------------------------------------------------------------------------------
    // Implementation of TextWatcher interface.
    // ---------------------------------------------------------------------------------------------
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Only offer the update button once the entered code is valid
        if (isCodeValid())
        {
            beginUpdateCode.setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.InvalidUpdateCodeImage)).setImageResource(R.drawable.ok);
            // The keyboard is dismissed once the code is valid, uncovering the now visible update
            // button.
            hideSoftKeyboard(beginUpdateCode);
        }
        else
        {
            beginUpdateCode.setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.InvalidUpdateCodeImage)).setImageResource(R.drawable.field_invalid);
        }
    }
    public void afterTextChanged(Editable s)
    {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
    /**
     * In demo mode "123456789" fails and a tenth character makes it pass. Otherwise a null parse
     * result yields false before code.cookieNumber is read.
     */
    private final boolean isCodeValid()
    {
        boolean status;
        if (localDatabase.isServiceLevelDemo())
        {
            status = (codeField.length() >= 10);
        }
        else
        {
            UpdateCode code = UpdateCode.parse(codeField.getText().toString());
            status = (code == null) ? false : localDatabase.canUpdateCookieOfNumber(code.cookieNumber);
        }
        
        return status;
    }

    // ---------------------------------------------------------------------------------------------
    // Override event mapping for escape key.
    // ---------------------------------------------------------------------------------------------
    protected Event getEscapeEvent()
    {
        // Escape posts event ENTER_UPDATE_CODE_CANCEL with no data.
        return new Event(EventCode.ENTER_UPDATE_CODE_CANCEL);
    }

    protected String getHelpFile()
    {
        return null;
    }    
}
