/*
 * Builds the About screen as a flat list of rows for key information, diagnostics, support
 * contacts and legal items, and sends each row's tap to a navigation or action method. Diagnostics
 * go through requestDiagnostics, which checks permissions, then gatherDiagnostics, which shows a
 * progress status and asks EKDiagnosticReport for a JSON report. The callback
 * handleDiagnosticsReady hides that status and passes the JSON to emailDiagnostics, which writes
 * it to a cache file and attaches it to an ACTION_SEND intent through a FileProvider URI. The
 * static showRequestPermissionsDialog either asks the system for the permissions or points the
 * user to the app's settings page. A footer row with a multiple-tap handler opens the debug
 * screen.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.dev.EKDebugActivity;
import com.brivono.fs.ekey.diagnostics.EKDiagnosticReport;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKIndentedListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.ekey.ui.core.EKListSectionFooterItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderItem;
import com.brivono.fs.ekey.ui.core.EKListSectionHeaderValueItem;
import com.brivono.fs.ekey.ui.core.EKMenuActivity;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

import uu.toolbox.core.UUFile;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUContentEncoding;
import uu.toolbox.ui.UUMultipleTapClickHandler;

@SuppressWarnings("WeakerAccess")
public class EKAboutActivity extends EKMenuActivity
{
	// region Diagnostics - Email

	private void emailDiagnostics(@NonNull JSONObject diagnostics)
	{
		try
		{
			String emailAddress = EKStrings.getDiagnosticEmailTo();
			String subject = EKStrings.getDiagnosticEmailSubject();
			String body = EKStrings.getDiagnosticEmailBody();

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// EXTRA_EMAIL expects an array of recipients even when there is just one.
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			// The file sits in the app's external cache directory. getUriForFile below throws
			// IllegalArgumentException if that directory is not among the FileProvider's
			// configured paths, and the catch block handles that.
			File tempDiagnosticFile = new File(getExternalCacheDir(), EKStrings.formatKeySerialFileName());

			// toString(4) pretty-prints the report with a four-space indent before it is encoded
			// as UTF-8 bytes.
			UUFile.writeFile(tempDiagnosticFile, diagnostics.toString(4).getBytes(UUContentEncoding.UTF8.stringVal()));
			// The authority comes from a string resource and has to match the provider authority
			// declared for the app, or the URI lookup fails.
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getResources().getString(R.string.file_provider_name), tempDiagnosticFile));

			// Any result returns to onActivityResult under request code 1000.
			startActivityForResult(sendIntent, 1000);
		}
		catch (Exception e)
		{
			// Any failure here is logged at debug level and the user sees a short message. This
			// includes the file write, the URI lookup and the case where no app handles
			// ACTION_SEND.
			UULog.debug(getClass(), "emailDiagnostics", e);
			// The toast is posted through UUThread.runOnMainThread, so it can be shown even when
			// this method runs on a callback thread.
			UUThread.runOnMainThread(() -> Toast.makeText(this, "Unable to compose the diagnostics email.", Toast.LENGTH_LONG).show());
		}
	}

	// endregion

	// region Diagnostics - Requests

	private void gatherDiagnostics()
	{
		// The progress status stays visible until handleDiagnosticsReady hides it.
		updateStatusMessage(R.string.gathering_diagnostics_progress, EKStatusBar.StatusMessageType.Progress);
		// The report is handed to handleDiagnosticsReady through the method reference rather than
		// returned.
		EKDiagnosticReport.buildDiagnosticJson(this::handleDiagnosticsReady, this);
	}

	private void requestDiagnostics()
	{
		// Both permissions must already be held. If either one is missing, both are requested
		// together under request code 1001.
		if (!UUPermissions.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				!UUPermissions.hasPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
		{
			showRequestPermissionsDialog(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1001);
		}
		else
		{
			gatherDiagnostics();
		}
	}

	// endregion

	// region Actions - Debug Window

	private void launchDebugActivity()
	{
		launchActivityModal(EKDebugActivity.class);
	}

	// endregion

	// region Events - Reset Authorization

	public void resetAuthorization()
	{
		askResetAuthQuestion("About", R.string.reset_auth_question, this::resetUiToSplashScreen);
	}

	// endregion

	// region Events - Emergency Update Code

	private void launchUpdateCodeActivity()
	{
		launchActivityModal(EKUpdateCodeActivity.class);
	}

	// endregion

	// region Events - Change Pin

	private void launchChangePinActivity()
	{
		launchActivityPush(EKChangePinActivity.class);
	}

	// endregion

	// region Events - Call Support Phone

	private void callSupportPhone()
	{
		callPhoneNumber(getString(R.string.support_phone));
	}

	// endregion

	// region Events - Call Keybox Support Voice

	private void callKimVoice()
	{
		callPhoneNumber(getString(R.string.support_kim_voice));
	}

	// endregion

	// region Events - Open Website

	private void openSupportWeb()
	{
		launchActivityPush(EKViewSupportWeb.class);
	}

	// endregion

	// region Events - Email Support

	private void emailSupport()
	{
		final String emailAddress = getString(R.string.support_email);
		final String emailSubject = "Send Feedback";
		sendEmail(emailAddress, emailSubject);
	}

	// endregion

	// region Events - Help

	private void openAppResources()
	{
		launchActivityPush(EKViewAppResources.class);
	}

	// endregion

	// region Events - Privacy Policy

	private void openPrivacyPolicy()
	{
		launchActivityPush(EKViewPrivacyPolicyActivity.class);
	}

	// endregion

	// region Events - Support Logs

	private void openSupportLogs()
	{
		launchActivityPush(EKSupportLogsActivity.class);
	}

	// endregion

	// region Events - Permissions

	public static void showRequestPermissionsDialog(@NonNull Activity activity, @NonNull String[] permissions, int requestCode)
	{
		// allPermitted stays true only while every permission can still be requested through the
		// system dialog. A single permission that cannot be requested sends the whole set down the
		// settings-dialog path. An empty array keeps it true.
		boolean allPermitted = true;
		for (String permission : permissions)
		{
			if(!UUPermissions.canRequestPermission(activity, permission))
			{
				allPermitted = false;
				break;
			}
		}

		if(allPermitted)
		{
			// The result callback is empty, so nothing in this method reacts to what the user
			// grants.
			UUPermissions.requestMultiplePermissions(activity, permissions, requestCode, result -> { });
		}
		else
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setTitle("Permissions Request");

			StringBuilder permissionsBuilder = new StringBuilder("Enable the following permissions in settings:\n");
			PackageManager packageManager = activity.getPackageManager();
			for(final String permission: permissions)
			{
				try
				{
					// Each permission is listed by the label PackageManager gives it. A name it
					// does not know is skipped with a stack trace, and the dialog is still shown
					// with the remaining labels.
					PermissionInfo pInfo = packageManager.getPermissionInfo(permission, 0);
					permissionsBuilder.append("\n").append(pInfo.loadLabel(packageManager));
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			alertBuilder.setMessage(permissionsBuilder);

			// The positive button is labelled "Cancel" and only dismisses the dialog.
			alertBuilder.setPositiveButton("Cancel", (dialog, which) -> dialog.cancel());
			alertBuilder.setNeutralButton("App Settings", (dialog, which) ->
			{
				dialog.cancel();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A "package" URI with this app's package name opens this app's own details page
				// in system settings.
				Uri applicationUri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(applicationUri);
				activity.startActivity(intent);
			});

			AlertDialog alert = alertBuilder.create();
			alert.show();
		}
	}

	// endregion

	// region Business Logic

	@Override protected int getTitleResourceId()
	{
		return R.string.about_ekey;
	}

	@Override public void setupContent()
	{
		// The list is cleared first, so calling setupContent again rebuilds the rows instead of
		// appending duplicates.
		listData.clear();

		EKFramework ekFramework = EKFramework.sharedInstance();
		// Joins the version label string and the app version with one space.
		String aboutText = String.format(Locale.getDefault(), "%s %s", getString(R.string.about_item_version), ekFramework.getAppVersion());

		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListSectionHeaderValueItem(R.string.about_group_key_information, aboutText));
		listData.add(new EKListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_key_serial_number, ekFramework.getKeySerialNumber()));
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_service_level, EKStrings.getServiceLevelDescriptionId()));

		listData.add(new EKListDividerItem());
		// This footer row has no visible action. Its tap handler is built with the values 4 and
		// 4000L and runs launchDebugActivity.
		listData.add(new MultiTapFooterItem(this::launchDebugActivity));

		// Diagnostic email item
		listData.add(new EKListDividerItem());
		listData.add(new EKListItem(R.layout.list_about_item, R.string.email_diagnostics, this::requestDiagnostics));

		// Reset authorization
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListItem(R.layout.list_about_item, R.string.about_item_reset_authorization, this::resetAuthorization));

		// Emergency update code
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListItem(R.layout.list_about_item, R.string.about_item_emergency_update_code, this::launchUpdateCodeActivity));

		// Change pin
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListItem(R.layout.list_about_item, R.string.about_item_change_pin, this::launchChangePinActivity));

		// Customer support phone
		listData.add(new EKListDividerItem());
		listData.add(new EKListSectionHeaderItem(R.string.about_group_key_support));
		listData.add(new EKListDividerItem());
		// Support rows show a label and a value, both taken from string resources, and tapping the
		// row runs the matching action.
		listData.add(new EKListLabelValueItem(R.string.about_item_phone, R.string.support_phone, this::callSupportPhone));

		// Keybox customer service voice call
		listData.add(new EKIndentedListDividerItem());
        listData.add(new EKListLabelValueItem(R.string.about_item_kim_voice, R.string.support_kim_voice, this::callKimVoice));

		// Open external website
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_web, R.string.support_web, this::openSupportWeb));

		// Email customer service inbox
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_email, R.string.support_email, this::emailSupport));

		// View app resources
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_help, R.string.support_app_resources, this::openAppResources));

		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListLabelValueItem(R.string.about_item_privacy_policy, R.string.privacy_policy_url, this::openPrivacyPolicy));


		// Open Support logs
		listData.add(new EKIndentedListDividerItem());
		listData.add(new EKListItem(R.layout.list_about_item, R.string.about_item_view_support_logs, this::openSupportLogs));

		// Copyright
		listData.add(new EKListDividerItem());
		listData.add(new EKListSectionFooterItem(R.string.copyright));

		listData.add(new EKListDividerItem());

		//noinspection NotifyDataSetChanged
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * When diagnostics is null, only the status is hidden; no email is composed and no message is
	 * shown.
	 */
	private void handleDiagnosticsReady(JSONObject diagnostics)
	{
		hideStatusContainer();
		if (diagnostics != null)
		{
			// The full report is logged at debug level before it is emailed.
			UULog.debug(getClass(), "handleEmailDiagnostics", diagnostics.toString());
			emailDiagnostics(diagnostics);
		}
	}

	// endregion

	// region Helper Classes

	static class MultiTapFooterItem extends EKListSectionFooterItem
	{
		private final UUMultipleTapClickHandler tapHandler;

		MultiTapFooterItem(@NonNull Runnable delegate)
		{
			tapHandler = new UUMultipleTapClickHandler(4, 4000L, delegate);
		}

		@Override protected void setupView(View view)
		{
			// super.setupView runs first so the base footer binding is done. The click listener is
			// then set to the tap handler.
			super.setupView(view);
			view.setOnClickListener(tapHandler);
		}
	}

	// endregion
}
