/*
 * Uses the question dialog to confirm an authorization reset. No simply dismisses. Yes keeps the
 * dialog open, hides both buttons, shows progress text and a spinner, and asks EKFramework to
 * reset the authorization for authorizationId. When the reset completes, the dialog dismisses and
 * completionCallback runs on the main thread. The inherited listener is never set here, so yes, no
 * and cancel are not reported through it.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;

import uu.toolbox.core.UUThread;

public class EKResetAuthDialog extends EKQuestionDialog
{
	private String authorizationId;
	private Runnable completionCallback;

	public static EKResetAuthDialog newInstance(@NonNull String authorizationId, @NonNull Runnable completionCallback)
	{
		return newInstance(authorizationId, R.string.reset_auth_question, completionCallback);
	}

	public static EKResetAuthDialog newInstance(@NonNull String authorizationId, @StringRes int questionResourceId, @NonNull Runnable completionCallback)
	{
		EKResetAuthDialog result = new EKResetAuthDialog();
		result.completionCallback = completionCallback;
		result.authorizationId = authorizationId;
		Bundle args = new Bundle();
		// These fill the same keys the base onCreateView reads: the standard layout, no title, and
		// explicit Yes and No labels.
		args.putInt("layout_resource_id", R.layout.dialog_yes_no_question);
		args.putInt("title_resource_id", -1);
		args.putInt("string_resource_id", questionResourceId);
		args.putInt("positive_button_resource_id", R.string.yes);
		args.putInt("negative_button_resource_id", R.string.no);
		result.setArguments(args);
		return result;
	}

	private void onResetComplete()
	{
		dismiss();
		// completionCallback always goes through UUThread.runOnMainThread, whatever thread calls
		// onResetComplete.
		UUThread.runOnMainThread(completionCallback);
	}

	@Override
	protected void onQuestionAnswered(boolean answeredYes)
	{
		if (!answeredYes)
		{
			dismiss();
			return;
		}
		// If the view is gone, the reset still starts, only without the progress display.
		View view = getView();
		if (view != null)
		{
			Button positiveButton = view.findViewById(R.id.positiveButton);
			Button negativeButton = view.findViewById(R.id.negativeButton);
			positiveButton.setVisibility(View.INVISIBLE);
			negativeButton.setVisibility(View.INVISIBLE);
			TextView questionText = view.findViewById(R.id.question);
			questionText.setText(R.string.reset_authorization_progress);
			ProgressBar progressSpinner = view.findViewById(R.id.progressSpinner);
			progressSpinner.setVisibility(View.VISIBLE);
		}
		EKFramework.sharedInstance().resetAuthorization(authorizationId, this::onResetComplete);
	}
}
