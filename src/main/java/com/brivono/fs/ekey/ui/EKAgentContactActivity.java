/*
 * Shows an agent's contact card as an overlay. onCreate parses an SPAgentBranding from a JSON
 * string extra and finishes immediately if the extra is missing or does not parse. Otherwise it
 * sets the agent's name as the title and sets up the call, text and email rows. A row whose phone
 * or email is empty is hidden, so it never gets a click handler. Tapping the backdrop or the exit
 * button closes the screen.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.core.EKExtra;

import java.util.Locale;

import org.json.JSONObject;

import supra.framework.db.SPAgentBranding;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKAgentContactActivity extends AppCompatActivity
{
	/**
	 * Set only in onCreate. It is still null only in the case where onCreate calls finish.
	 */
	private SPAgentBranding agentBranding;

// region Events - Touch Outside

	private void onTouchOutside(View view)
	{
		finish();
	}

	// endregion

	// region Events - Exit Clicked

	private void onExitClicked(View view)
	{
		finish();
	}

	// endregion

	// region Events - Dial Phone

	private void dialPhone(View view)
	{
		String phoneNumber = agentBranding.getPhone();
		if (UUString.isNotEmpty(phoneNumber))
		{
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse(String.format(Locale.getDefault(), "tel:%s", phoneNumber)));
			startActivity(callIntent);
		}
	}

	// endregion

	// region Events - Send Message

	private void sendEmail(View view)
	{
		String emailAddress = agentBranding.getEmail();
		// The recipient is added only when the address is non-empty. The subject and body are
		// empty strings, and the chooser lets the user pick a mail app.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		if (UUString.isNotEmpty(emailAddress))
		{
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.email_proper_case)));
	}

	private void sendSms(View view)
	{
		String phoneNumber = agentBranding.getPhone();
		if (UUString.isNotEmpty(phoneNumber))
		{
			// ACTION_SENDTO with an smsto: URI targets messaging apps with the phone number as
			// recipient.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse(String.format(Locale.getDefault(), "smsto:%s", phoneNumber)));
			startActivity(sendIntent);
		}
	}

	// endregion

	// region Content Frame Setup

	private void setupCallFrame()
	{
		RelativeLayout callFrame = (RelativeLayout)findViewById(R.id.callFrame);
		// The row shows the number formatted by EKStrings.formatPhoneNumber, while dialPhone and
		// sendSms send the raw value from agentBranding.
		if (UUString.isNotEmpty(agentBranding.getPhone()))
		{
			TextView callPhoneEditText = (TextView) findViewById(R.id.callPhoneTextView);
			callPhoneEditText.setText(EKStrings.formatPhoneNumber(agentBranding.getPhone()));
			callFrame.setOnClickListener(this::dialPhone);
		}
		else
		{
			callFrame.setVisibility(View.GONE);
		}
	}

	private void setupEmailFrame()
	{
		RelativeLayout emailFrame = (RelativeLayout)findViewById(R.id.emailFrame);
		if (UUString.isNotEmpty(agentBranding.getEmail()))
		{
			TextView emailText = (TextView) findViewById(R.id.emailTextView);
			emailText.setText(agentBranding.getEmail());
			emailFrame.setOnClickListener(this::sendEmail);
		}
		else
		{
			emailFrame.setVisibility(View.GONE);
		}
	}

	private void setupMessageFrame()
	{
		RelativeLayout messageFrame = (RelativeLayout)findViewById(R.id.messageFrame);
		if (UUString.isNotEmpty(agentBranding.getPhone()))
		{
			TextView callPhoneEditText = (TextView) findViewById(R.id.textPhoneTextView);
			callPhoneEditText.setText(EKStrings.formatPhoneNumber(agentBranding.getPhone()));
			messageFrame.setOnClickListener(this::sendSms);
		}
		else
		{
			messageFrame.setVisibility(View.GONE);
		}
	}

	// endregion

	// region Initialization

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ekagent_contact);

		// Reset before parsing so that any step that fails leaves it null and triggers the finish
		// path below.
		agentBranding = null;
		Intent intent = getIntent();
		if (intent != null)
		{
			if (intent.hasExtra(EKExtra.AGENT_BRANDING))
			{
				String agentBrandingJson = intent.getStringExtra(EKExtra.AGENT_BRANDING);
				JSONObject json = UUJson.toJsonObject(agentBrandingJson);
				// A null result from UUJson.toJsonObject leaves agentBranding null.
				if (json != null)
				{
					agentBranding = new SPAgentBranding();
					agentBranding.fillFromJson(json);
				}
			}
		}

		if (agentBranding == null)
		{
			UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
			// finish does not return from onCreate. The else branch is what keeps the views from
			// being set up with a null branding object.
			finish();
		}
		else
		{
			((TextView) findViewById(R.id.title_txt)).setText(agentBranding.getName());

			// The touch_outside view acts as a backdrop, and tapping it closes the overlay.
			findViewById(R.id.touch_outside).setOnClickListener(this::onTouchOutside);
			findViewById(R.id.exitBtn).setOnClickListener(this::onExitClicked);

			setupCallFrame();
			setupMessageFrame();
			setupEmailFrame();
		}
	}
	// endregion
}
