/*
 * Collects a 4-character PIN and an optional 7-character CBS code through an on-screen number pad
 * rather than the system keyboard. The digit and clear keys write into whichever of the two fields
 * has focus, and a checkbox shows or hides the CBS field. One readiness rule decides when the
 * begin button is shown and the pad hidden: the PIN has 4 characters and, when the box is checked,
 * the CBS code has 7. That rule is applied at startup and on every text change, and in part when
 * the checkbox is toggled. Pressing begin posts ENTER_PIN_CODE_OK with the PIN, the CBS code and
 * true.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class EnterPinAndCBSViewActivity
	extends ViewActivityBase
	implements TextWatcher
{
	private EditText codeField;
	private EditText cbsField;
	private FrameLayout cbsContainer;
	private CheckBox cbs;
	private ImageButton beginObtainKey;
	private TextView numberKey;

	@Override
	protected String getViewTitle()
	{ return UiTools.getKeyboxProgressContext(0);  }

	@Override
	protected void initView(Object args)
	{
	    setContentView(R.layout.enter_pin_cbs_code_view);
	    
		// args must be an Object[] holding the prefilled PIN at index 0 and the prefilled CBS code
		// at index 1.
		Object[] argumentArray = (Object[])args;
		String pinCode = (String)argumentArray[0];
		String cbsCode = (String)argumentArray[1];
	    
		cbsContainer = (FrameLayout)findViewById(R.id.CBSCodeContainer);
		
	    beginObtainKey = (ImageButton)findViewById(R.id.BeginObtainKey);
	    beginObtainKey.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// getOkArgs runs at click time, so the event reflects the fields and checkbox as
	    		// they are when begin is pressed.
	    		eventListener.postEvent(new Event(EventCode.ENTER_PIN_CODE_OK, getOkArgs()));
	    	}
	    });

	    codeField = (EditText)findViewById(R.id.ObtainKEY_EnterPinCode);
	    codeField.setText(pinCode);
	    // The listener is added after setText, so the prefilled value does not trigger
	    // onTextChanged, and the start state is set explicitly further down instead. The activity
	    // watches both fields with the same callback.
	    codeField.addTextChangedListener(this);
	    // Returning true consumes the touch, so the system's default handling does not run.
	    // Instead the custom pad appears, begin is hidden until the rule passes again, and focus
	    // moves here so pad keys type into this field.
	    codeField.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View v, MotionEvent m)
			{
				EnterPinAndCBSViewActivity.this.showCustomNumericKeyboard();
				beginObtainKey.setVisibility(View.INVISIBLE);
				codeField.requestFocus();
				return true;
			}
	    });
	    codeField.setKeyListener(new NumberInputKeyListener());
	    
	    cbsField = (EditText)findViewById(R.id.ObtainKEY_CBSCode);
	    cbsField.setText(cbsCode);
	    cbsField.addTextChangedListener(this);
	    cbsField.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View v, MotionEvent m)
			{
				EnterPinAndCBSViewActivity.this.showCustomNumericKeyboard();
				beginObtainKey.setVisibility(View.INVISIBLE);
				cbsField.requestFocus();
				return true;
			}
	    });
	    cbsField.setKeyListener(new NumberInputKeyListener());
	    
	    setText(R.id.ObtainKEY_EnableCBSCode, UiTools.ENTER_CBS_REQUIRED_PROMPT);
		cbs = (CheckBox)findViewById(R.id.ObtainKEY_EnableCBSCode);
		
		// A prefilled CBS code turns the checkbox on and reveals its field, while an empty one
		// leaves the field hidden.
		if (cbsField.getText().length() != 0) {
			cbs.setChecked(true);
			cbsContainer.setVisibility(View.VISIBLE);
		}
		else 
		{
			cbsContainer.setVisibility(View.INVISIBLE);
		}
		
		cbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Checking the box makes the CBS code required, so focus moves to its field and
				// begin is hidden until onTextChanged finds both lengths complete.
				if (cbs.isChecked()) {
					cbsContainer.setVisibility(View.VISIBLE);
					cbsField.requestFocus();
					beginObtainKey.setVisibility(View.INVISIBLE);
					showCustomNumericKeyboard();
				} else {					
					cbsContainer.setVisibility(View.INVISIBLE);

					// Once the box is unchecked only the PIN length matters. For example, "1234"
					// makes the screen ready, while "12" returns focus to the PIN with the pad
					// shown.
					if (codeField.getText().length() == 4)
					{
						beginObtainKey.setVisibility(View.VISIBLE);
						hideCustomNumericKeyboard();
					}
					else
					{
						beginObtainKey.setVisibility(View.INVISIBLE);
						showCustomNumericKeyboard();
						codeField.requestFocus();
					}
				}				
			}
		});	    
		
	    // The start state covers three cases. PIN "12" focuses the PIN field. PIN "1234" with the
	    // box checked and CBS "123" focuses the CBS field. PIN "1234" with the box unchecked shows
	    // begin and hides the pad.
	    if (codeField.getText().length() != 4)
	    {
			beginObtainKey.setVisibility(View.INVISIBLE);
			codeField.requestFocusFromTouch();
		    showCustomNumericKeyboard();		    
	    }
	    else if (cbs.isChecked() && cbsField.getText().length() != 7)
	    {
			beginObtainKey.setVisibility(View.INVISIBLE);
			cbsField.requestFocusFromTouch();
			showCustomNumericKeyboard();
	    }
	    else
	    {
	    	beginObtainKey.setVisibility(View.VISIBLE);
	    	hideCustomNumericKeyboard();
	    }
	    // numberKey is reused for each pad key. Every digit click appends to whichever field holds
	    // focus, and a click while neither field is focused does nothing.
	    numberKey = (TextView)findViewById(R.id.KeyNumber0);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("0");
				else if (cbsField.hasFocus())
					cbsField.append("0");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber1);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("1");
				else if (cbsField.hasFocus())
					cbsField.append("1");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber2);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("2");
				else if (cbsField.hasFocus())
					cbsField.append("2");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber3);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("3");
				else if (cbsField.hasFocus())
					cbsField.append("3");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber4);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("4");
				else if (cbsField.hasFocus())
					cbsField.append("4");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber5);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("5");
				else if (cbsField.hasFocus())
					cbsField.append("5");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber6);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("6");
				else if (cbsField.hasFocus())
					cbsField.append("6");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber7);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("7");
				else if (cbsField.hasFocus())
					cbsField.append("7");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber8);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("8");
				else if (cbsField.hasFocus())
					cbsField.append("8");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber9);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.append("9");
				else if (cbsField.hasFocus())
					cbsField.append("9");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		// Clear empties only the focused field, and the resulting text change re-runs the
		// readiness rule.
		numberKey = (TextView)findViewById(R.id.KeyNumberClear);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeField.hasFocus())
					codeField.setText("");
				else if (cbsField.hasFocus())
					cbsField.setText("");
			}
		});
		
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
	}

	@Override
	protected Event getEscapeEvent()
	{ return new Event(EventCode.ENTER_PIN_CODE_CANCEL); }
	
	@Override
	protected String getHelpFile()
	{ return "file:///android_asset/obtain_key_help.htm"; }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Because both fields share this callback, it ignores its arguments and checks both
		// lengths each time. For example, PIN "1234" with the box checked and CBS "1234567" shows
		// begin, while CBS "123456" keeps the pad up.
		if (codeField.getText().length() == 4)
		{
			if (cbs.isChecked())
			{
				if (cbsField.getText().length() == 7)
				{
					beginObtainKey.setVisibility(View.VISIBLE);
					hideCustomNumericKeyboard();
				}
				else
				{
					beginObtainKey.setVisibility(View.INVISIBLE);
					showCustomNumericKeyboard();
				}
			}
			else
			{
				beginObtainKey.setVisibility(View.VISIBLE);
				hideCustomNumericKeyboard();
			}
		}
		else
		{
			beginObtainKey.setVisibility(View.INVISIBLE);
			showCustomNumericKeyboard();
		}
		
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	private Object getOkArgs() {
		// The CBS code is sent only while the box is checked, so text left in the hidden field
		// after unchecking is replaced by an empty string.
		String cbsStr = cbs.isChecked() ? cbsField.getText().toString() : "";
		return new Object[] { codeField.getText().toString(),
				cbsStr,
				true};
	}
}
