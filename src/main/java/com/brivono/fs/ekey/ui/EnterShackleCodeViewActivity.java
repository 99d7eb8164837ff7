/*
 * Collects a four-digit shackle code and posts it with an add-to-inventory flag. initView unpacks
 * the init array: the keybox action (title and help page), whether to show the checkbox, the
 * prefilled code and the checkbox's initial state. Digits come from on-screen number keys that
 * append to the field. The initial length check in initView and onTextChanged keep the submit
 * button and the custom keypad in step: the button shows only at exactly four characters, and then
 * the keypad hides. Touching the field brings the keypad back and hides the button.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class EnterShackleCodeViewActivity extends ViewActivityBase implements TextWatcher
{
    /**
     * Taken from the init array; selects both the view title through UiTools and the help page
     * through SetHelpFile.
     */
    private int             keyboxAction;
    private EditText        codeField;
    private CheckBox        addToInventory;
    private ImageButton     beginReleaseShackle;
    private TextView        numberKey;
    /**
     * Set only by SetHelpFile, so it stays null for an action outside 1 to 4.
     */
    private String          contextHelpPath;

    protected String getViewTitle()
    {
        return UiTools.getKeyboxProgressContext(keyboxAction);
    }

    protected void initView(Object initData)
    {
        setContentView(R.layout.enter_shackle_code_view);
        // initData must be an Object array of at least five elements with Integer, Boolean, String
        // and Boolean in slots 0 to 3; a wrong type or a null in an unboxed slot throws here.
        Object[] objs  = (Object[])initData;
        keyboxAction   = (Integer)objs[0];
        boolean showAddToShackleList = (Boolean)objs[1];
        ((Boolean)objs[4]).booleanValue();

        // Set the help file context
        SetHelpFile(keyboxAction);
        
        // The click listener reads codeField and addToInventory only when clicked, so assigning
        // them further down is early enough.
        beginReleaseShackle = (ImageButton) findViewById(R.id.BeginKeyboxOperationButton);
        beginReleaseShackle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Event ENTER_SHACKLE_CODE_OK carries the code text as typed and the checkbox state as a Boolean.
                eventListener.postEvent(new Event(EventCode.ENTER_SHACKLE_CODE_OK, new Object[] { codeField.getText().toString(),  new Boolean(addToInventory.isChecked()) }));
            }
        });

        codeField = (EditText) findViewById(R.id.ShackleCode);
        // The prefilled text is set before the watcher is attached, so it does not reach
        // onTextChanged; the length check below sets the initial button and keypad state instead.
        codeField.setText((String)objs[2]);
        codeField.addTextChangedListener(this);
        codeField.setKeyListener(new NumberInputKeyListener());
        codeField.setOnTouchListener(new View.OnTouchListener()
        {
            // Returning true consumes the touch, so the field's own touch handling does not run.
            // The button is hidden even if four digits are already present, and it returns only
            // when a text change leaves the length at exactly four.
            public boolean onTouch(View v, MotionEvent event)
            {
                // Pop up the number keypad if they want to edit the existing text
                boolean consume = true;

                showCustomNumericKeyboard();
                beginReleaseShackle.setVisibility(View.INVISIBLE);
            	codeField.requestFocus();
                return consume;
            }
        });
        // A prefilled "1234" shows the button and hides the keypad; an empty or partial code such
        // as "12" shows the keypad.
        if(codeField.getText().length() == 4)
        {
        	beginReleaseShackle.setVisibility(View.VISIBLE);
        	hideCustomNumericKeyboard();
        }
        else
        {
        	beginReleaseShackle.setVisibility(View.INVISIBLE);
        	showCustomNumericKeyboard();
        }

        addToInventory = (CheckBox) findViewById(R.id.AddToInventory);
        // The checked state is applied even when the box is invisible, and the OK event still
        // reports it.
        addToInventory.setChecked((Boolean)objs[3]);
        addToInventory.setVisibility(showAddToShackleList ? View.VISIBLE : View.INVISIBLE);

        // Setup event handlers for soft number keys
        numberKey = (TextView) findViewById(R.id.KeyNumber0);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {            
                // Each append fires onTextChanged; a fifth digit makes the length 5, which hides
                // the button again and keeps the keypad up.
                codeField.append("0");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber1);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("1");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber2);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("2");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber3);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("3");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber4);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("4");            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber5);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("5");            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber6);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("6");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber7);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("7");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber8);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("8");
            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumber9);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                codeField.append("9");            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());

        numberKey = (TextView) findViewById(R.id.KeyNumberClear);
        numberKey.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clearing fires onTextChanged with length 0, hiding the button and showing the
                // keypad.
                codeField.setText("");            }
        });
        numberKey.setOnTouchListener(new NumberButtonTouchListener());
    }

    // ---------------------------------------------------------------------------------------------
    // Implementation of TextWatcher interface.
    // ---------------------------------------------------------------------------------------------
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The test is for exactly four characters, not at least four, so "12345" is treated like
        // an incomplete code.
        if (s.length() == 4)
        {
        	beginReleaseShackle.setVisibility(View.VISIBLE);
        	hideCustomNumericKeyboard();
        }
    	else
    	{
        	beginReleaseShackle.setVisibility(View.INVISIBLE);
        	showCustomNumericKeyboard();
    	}
    }

    public void afterTextChanged(Editable s)
    {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    // ---------------------------------------------------------------------------------------------
    // Override event mapping for escape key.
    // ---------------------------------------------------------------------------------------------
    protected Event getEscapeEvent()
    {
        // Escape posts event ENTER_SHACKLE_CODE_CANCEL with no data.
        return new Event(EventCode.ENTER_SHACKLE_CODE_CANCEL);
    }

    protected String getHelpFile()
    {
        return contextHelpPath;
    }
    
    private final void SetHelpFile(int kbAction)
    {
        // Only actions 1, 2 and 4 get a help page path. Any value outside 1 to 4 leaves
        // contextHelpPath unchanged.
        switch (kbAction)
        {
            case 1:
                contextHelpPath = "file:///android_asset/release_shackle_help.htm";
                break;
                
            case 2:
                contextHelpPath = "file:///android_asset/add_to_inventory_help.htm";
                break;
                
            case 3:
                contextHelpPath = "";
                break;
                
            case 4:
                contextHelpPath = "file:///android_asset/read_keybox_activity_help.htm";
                break;

            default:
                break;
        }
    }
}
