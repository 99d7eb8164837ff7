package com.brivono.fs.ekey.ui;

import android.os.Bundle;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;

/**
 * Lets the user either enter an existing authorization code or request a new one.
 */
public class EKAuthCodeOptionActivity extends EKBaseActivity
{
	// region Life Cycle

	@Override protected boolean shouldCheckAuthorizationOnResume()
	{
		// This screen leads to authorization, so the authorization check on resume is skipped
		// here.
		return false;
	}

	// endregion

	// region Events - Have Auth Code Clicked

	public void onHaveAuthCodeClicked(View v)
	{
		launchActivityPush(EKAuthorizationActivity.class);
	}

	// endregion

	// region Events - Request Auth Code Clicked

	public void onRequestAuthCodeClicked(View v)
	{
		launchActivityPush(EKGetAuthorizationCodeActivity.class);
	}

	// endregion

	// region Overrides

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ekauth_code_option);
	}

	// endregion
}
