/*
 * Collects a 4-character PIN alone through an on-screen number pad. Every pad key funnels into
 * inputNumber, which appends a digit or clears the field. onTextChanged shows the begin button and
 * hides the pad exactly when the text is 4 characters long. Pressing begin posts ENTER_PIN_CODE_OK
 * with the PIN, an empty CBS slot and true.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class EnterPinCodeViewActivity
	extends ViewActivityBase
	implements TextWatcher
{
	private EditText codeField;
	private ImageButton beginObtainKey;
	private TextView numberKey;

	@Override
	protected String getViewTitle()
	{ return "Pin Action"; }

	@Override
	protected void initView(Object args)
	{
	    setContentView(R.layout.enter_pin_code_view);
	    
	    // The click handler captures this local, and the same button is stored in beginObtainKey
	    // further down. The touch and text callbacks read that field only after initView has
	    // finished, when it is already set.
	    ImageButton imageButton = (ImageButton)findViewById(R.id.BeginObtainKey);
	    imageButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				// The CBS slot is left empty, keeping the same
				// three-element payload as event ENTER_PIN_CODE_OK elsewhere.
				eventListener.postEvent(new Event(EventCode.ENTER_PIN_CODE_OK, new Object[] { codeField.getText().toString(),
																		 "",
																		 new Boolean(true) }));
	    	}
	    });	    
	    
	    codeField = (EditText)findViewById(R.id.EnterPinCode);
	    codeField.setText("");
	    // The field is cleared before the watcher is attached, so the clear fires no callback, and
	    // begin is hidden explicitly at the end of initView.
	    codeField.addTextChangedListener(this);
	    codeField.setKeyListener(new NumberInputKeyListener());
	    // Consuming the touch keeps the system's default handling from running. The custom pad is
	    // shown instead, and begin stays hidden until the length check passes again.
	    codeField.setOnTouchListener(new View.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View v, MotionEvent m)
			{
				showCustomNumericKeyboard();
				beginObtainKey.setVisibility(View.INVISIBLE);
				codeField.requestFocus();
				return true;
			}
	    });
	    
		beginObtainKey = imageButton;

		numberKey = (TextView)findViewById(R.id.KeyNumber0);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(0);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber1);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(1);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber2);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(2);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber3);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(3);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber4);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(4);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber5);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(5);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber6);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(6);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber7);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(7);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber8);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(8);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumber9);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(9);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		numberKey = (TextView)findViewById(R.id.KeyNumberClear);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(-1);
				}
		});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		// The field starts empty and no text change has fired yet, so the not-ready state is set
		// here.
		beginObtainKey.setVisibility(View.INVISIBLE);
	}

	/**
	 * Values 0 to 9 append that digit, for example 7 on "12" gives "127". -1 clears the field, and
	 * any other negative value is ignored. The null check covers calls made before codeField is
	 * assigned.
	 */
	private final void inputNumber(int num)
	{
		if (codeField != null) {
			if (num >= 0) {
				codeField.append(String.valueOf(num));
			}
			else if (num == -1) {
				codeField.setText("");
			}
		}
	}
	
	@Override
	protected Event getEscapeEvent()
	{ return new Event(EventCode.ENTER_PIN_CODE_CANCEL); }

	@Override
	protected String getHelpFile()
	{ return null; }

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// s is the field's own text, since this is its only watched field. Only a length of
		// exactly 4 counts as ready, so touching the field and adding a fifth digit hides begin
		// again.
		if (s.length() == 4)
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

	@Override public void afterTextChanged(Editable s) {}
}
