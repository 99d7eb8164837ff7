/*
 * A screen for entering an authorization code across six text fields using an on-screen numeric
 * keypad. initView wires every field to this activity as its text watcher and gives each a touch
 * handler that only moves focus. It wires each keypad button to inputNumber, which edits whichever
 * field has focus. onTextChanged moves focus forward once a field reaches five characters and
 * joins all six fields into one string. If AuthorizationCode.parse accepts that string, it shows
 * the ok icon and posts ENTER_AUTHORIZATION_CODE_NEXT with the code; otherwise it shows the
 * invalid icon. The escape event is ENTER_AUTHORIZATION_CODE_CANCEL.
 */
package com.brivono.fs.ekey.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.AuthorizationCode;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class EnterAuthCodeViewActivity extends ViewActivityBase implements TextWatcher {

  /**
   * Length at which focus jumps to the next field; the sixth field has no successor, so focus
   * stays there.
   */
  final static int MAX_CHARACTERS = 5;

  /**
   * Kept as fields so onTextChanged can move focus between them.
   */
  TextView auth1;
  TextView auth2;
  TextView auth3;
  TextView auth4;
  TextView auth5;
  TextView auth6;
  /**
   * Reused for every keypad button, so after initView it only refers to the clear key.
   */
  TextView numberKey;

  @Override
  protected String getHelpFile() {
    return null;
  }

  @Override
  protected String getViewTitle() {
    return UiTools.APP_TITLE;
  }

	@Override
	protected void initView(Object dataObject) {
		setContentView(R.layout.enter_auth_code_view);

		// Use these text fields to monitor change in values
		auth1 = (TextView) findViewById(R.id.auth1);
		auth2 = (TextView) findViewById(R.id.auth2);
		auth3 = (TextView) findViewById(R.id.auth3);
		auth4 = (TextView) findViewById(R.id.auth4);
		auth5 = (TextView) findViewById(R.id.auth5);
		auth6 = (TextView) findViewById(R.id.auth6);

		// Setup the text field views. Route the touch event to the
		// widget view so it only takes focus.
		auth1.addTextChangedListener(this);
    auth1.setKeyListener(new NumberInputKeyListener());
    auth1.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth1.requestFocus();
        return true;
      }
    });
    
		auth2.addTextChangedListener(this);
    auth2.setKeyListener(new NumberInputKeyListener());
    auth2.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth2.requestFocus();
        return true;
      }
    });

    auth3.addTextChangedListener(this);
    auth3.setKeyListener(new NumberInputKeyListener());
    auth3.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth3.requestFocus();
        return true;
      }
    });

		auth4.addTextChangedListener(this);
    auth4.setKeyListener(new NumberInputKeyListener());
    auth4.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth4.requestFocus();
        return true;
      }
    });


    auth5.addTextChangedListener(this);
    auth5.setKeyListener(new NumberInputKeyListener());
    auth5.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth5.requestFocus();
        return true;
      }
    });

    auth6.addTextChangedListener(this);
    auth6.setKeyListener(new NumberInputKeyListener());
    auth6.setOnTouchListener(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        auth6.requestFocus();
        return true;
      }
    });

		setText(R.id.authcodeLabel, UiTools.AUTHORIZE_ENTER_INFO);
		setText(R.id.title, UiTools.AUTHORIZE_CODE_TITLE);
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber0);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(0);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber1);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(1);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber2);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(2);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber3);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(3);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber4);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(4);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber5);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(5);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber6);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(6);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber7);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(7);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber8);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(8);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumber9);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				inputNumber(9);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
		
		this.numberKey = (TextView) findViewById(R.id.KeyNumberClear);
		numberKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1 is the clear signal that inputNumber recognises; it is not a digit.
				inputNumber(-1);	
			}});
		numberKey.setOnTouchListener(new NumberButtonTouchListener());
    }

  private final boolean isCodeValid() {
    AuthorizationCode check = AuthorizationCode.parse(getAuthCodeString());
    // parse returns null for a string it cannot accept, so a non-null result counts as valid.
    return (check != null);
  }

  private final void inputNumber (int number) {
    // Keypad input goes to the focused view, cast to EditText as the auth fields are; with no
    // focus, the key press is ignored.
    EditText authCode = (EditText)getCurrentFocus();
    if (authCode != null) {
      // Digits 0 to 9 are appended; -1 clears only the focused field, not the whole code, and any
      // other negative value does nothing.
      if (number >= 0) {
        authCode.append (String.valueOf (number));
      } else if (number == -1) {
        authCode.setText ("");
      }
    }
  }

  /**
   * Concatenate all six segments of the authorization ID to form a code.
   * 
   * @return the concatenated authorization code.
   */
  private final String getAuthCodeString () {
    // Empty fields add nothing, e.g. "12345" in auth1 and "678" in auth2 give "12345678".
    StringBuffer sb = new StringBuffer ();

    EditText auth1Edit = (EditText) findViewById(R.id.auth1);
    sb.append (auth1Edit.getText ());
    EditText auth2Edit = (EditText) findViewById(R.id.auth2);
    sb.append (auth2Edit.getText ());
    EditText auth3Edit = (EditText) findViewById(R.id.auth3);
    sb.append (auth3Edit.getText ());
    EditText auth4Edit = (EditText) findViewById(R.id.auth4);
    sb.append (auth4Edit.getText ());
    EditText auth5Edit = (EditText) findViewById(R.id.auth5);
    sb.append (auth5Edit.getText ());
    EditText auth6Edit = (EditText) findViewById(R.id.auth6);
    sb.append (auth6Edit.getText ());

    return sb.toString ();
  }

	public void afterTextChanged (Editable s) {
		// Do nothing
	}

	public void beforeTextChanged (CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	public void onTextChanged (CharSequence s, int start, int before, int count) {

    // Typing and clearing both arrive here, and when no view has focus the change is ignored
    // entirely.
    View v = getCurrentFocus();
    if (v != null) {

      switch (v.getId()) {
      case R.id.auth1:
        // Example: the fifth digit typed into auth1 makes its length 5, so focus moves to auth2
        // and later keypad presses go there.
        if (s.length() == MAX_CHARACTERS) auth2.requestFocus();
        break;
      case R.id.auth2:
        if (s.length() == MAX_CHARACTERS) auth3.requestFocus();
        break;
      case R.id.auth3:
        if (s.length() == MAX_CHARACTERS) auth4.requestFocus();
        break;
      case R.id.auth4:
        if (s.length() == MAX_CHARACTERS) auth5.requestFocus();
        break;
      case R.id.auth5:
        if (s.length() == MAX_CHARACTERS) auth6.requestFocus();
        break;
      }

			// Show the OK icon and post the code once it parses correctly
      if (isCodeValid ()) {
        ImageView statusIcon = (ImageView) findViewById(R.id.KeyExpiredImage);
        statusIcon.setImageResource(R.drawable.ok);

  		  eventListener.postEvent(new Event(EventCode.ENTER_AUTHORIZATION_CODE_NEXT, getAuthCodeString()));
      } else {
        ImageView statusIcon = (ImageView) findViewById(R.id.KeyExpiredImage);
        statusIcon.setImageResource(R.drawable.field_invalid);
      }
    }
  }

  @Override
  protected Event getEscapeEvent() {
    // Pressing escape posts a cancel event instead of submitting any partly entered code.
    return new Event(EventCode.ENTER_AUTHORIZATION_CODE_CANCEL);
  }
}
