package com.brivono.fs.ekey.ui;

import android.os.Bundle;

import com.brivono.fs.ekey.core.EKLaunchArgs;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKClipboard;
import com.brivono.fs.ekey.ui.core.EKExtra;

/**
 * The launcher. Takes the launch arguments from the launching link, else from the clipboard, and
 * routes by the key's state: home when authorized, the legacy upgrade when an older install left
 * its key behind, else the authorization screens. The launch arguments are handed on.
 */
public class EKSplashActivity extends EKBaseActivity
{
	// region Life Cycle

	@Override protected boolean shouldCheckAuthorizationOnResume()
	{
		// The splash decides where an unauthorized key goes, so it never bounces back to itself.
		return false;
	}

	// endregion

	// region Overrides

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		EKLaunchArgs launchArgs = EKLaunchArgs.fromIntent(getIntent());
		if (launchArgs == null)
		{
			launchArgs = EKClipboard.getLaunchArgs(getApplicationContext());
		}

		Bundle extras = null;
		if (launchArgs != null)
		{
			extras = new Bundle();
			extras.putParcelable(EKExtra.LAUNCH_ARGS, launchArgs);
		}

		EKFramework framework = EKFramework.sharedInstance();
		if (framework.isAuthorized())
		{
			launchActivityPush(EKHomeActivity.class, extras);
		}
		else if (framework.needsToLegacyAuthorize())
		{
			launchActivityPush(EKLegacyAuthorizationActivity.class, extras);
		}
		else if (launchArgs != null)
		{
			launchActivityPush(EKAuthorizationActivity.class, extras);
		}
		else
		{
			launchActivityPush(EKAuthCodeOptionActivity.class);
		}

		finish();
	}

	// endregion
}
