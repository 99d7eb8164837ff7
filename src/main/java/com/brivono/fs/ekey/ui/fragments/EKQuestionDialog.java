/*
 * Shows a yes/no question. Each newInstance overload funnels into the six-argument one, which
 * stores the resource ids in the arguments bundle and the listener in a field. onCreateView reads
 * the ids back to inflate the layout and fill in the title, question and button labels. A button
 * tap goes through onQuestionAnswered, which reports true or false and then dismisses. Cancelling
 * reports false unless setInvokeNegativeOnCancel(false) was called. An id of -1 keeps the layout's
 * own text or hides the title.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;

import uu.toolbox.logging.UULog;

public class EKQuestionDialog extends DialogFragment
{
	protected Listener listener;
	/**
	 * When true, the default, a back press or outside tap is reported as No.
	 */
	private boolean invokeNegativeOnCancel = true;

	public interface Listener
	{
		void onQuestionAnswered(boolean yesNo);
	}

	public static EKQuestionDialog newInstance(@StringRes int questionResourceId, @NonNull Listener listener)
	{
		// -1 for the title and both buttons means no title and the layout's own button labels.
		return newInstance(-1, questionResourceId, -1, -1, listener);
	}

	public static EKQuestionDialog newInstance(@StringRes int titleResourceId, @StringRes int questionResourceId, @NonNull Listener listener)
	{
		return newInstance(titleResourceId, questionResourceId, -1, -1, listener);
	}

	public static EKQuestionDialog newInstance(@StringRes int titleResourceId, @StringRes int questionResourceId, @StringRes int positiveResourceId, @StringRes int negativeResourceId, @NonNull Listener listener)
	{
		return newInstance(R.layout.dialog_yes_no_question, titleResourceId, questionResourceId, positiveResourceId, negativeResourceId, listener);
	}

	public static EKQuestionDialog newInstance(@LayoutRes int layoutResourceId, @StringRes int titleResourceId, @StringRes int questionResourceId, @StringRes int positiveResourceId, @StringRes int negativeResourceId, @NonNull Listener listener)
	{
		EKQuestionDialog result = new EKQuestionDialog();
		// The listener lives in a field, not in the bundle, so only the resource ids travel
		// through the arguments.
		result.listener = listener;
		Bundle args = new Bundle();
		args.putInt("layout_resource_id", layoutResourceId);
		args.putInt("title_resource_id", titleResourceId);
		args.putInt("string_resource_id", questionResourceId);
		args.putInt("positive_button_resource_id", positiveResourceId);
		args.putInt("negative_button_resource_id", negativeResourceId);
		result.setArguments(args);
		return result;
	}

	private void notifyListener(boolean yesNo)
	{
		// Listener exceptions are logged and swallowed, so the dismiss in onQuestionAnswered still
		// runs.
		try
		{
			if (listener != null)
			{
				listener.onQuestionAnswered(yesNo);
			}
		}
		catch (Exception ex)
		{
			UULog.debug(getClass(), "safeInvokeListener", ex);
		}
	}

	private void onNegativeClicked(View view)
	{
		onQuestionAnswered(false);
	}

	private void onPositiveClicked(View view)
	{
		onQuestionAnswered(true);
	}

	public void setInvokeNegativeOnCancel(boolean invokeNegativeOnCancel)
	{
		this.invokeNegativeOnCancel = invokeNegativeOnCancel;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (invokeNegativeOnCancel)
		{
			// This calls notifyListener directly, not onQuestionAnswered, because the dialog is
			// already being cancelled and needs no second dismiss.
			notifyListener(false);
		}
		super.onCancel(dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// These -1 values stay only if no arguments were set, and inflating -1 fails, so instances
		// must come from newInstance.
		int layoutResourceId = -1;
		int titleResourceId = -1;
		int questionResourceId = -1;
		int positiveResourceId = -1;
		int negativeResourceId = -1;
		Bundle args = getArguments();
		if (args != null)
		{
			// If the bundle lacks a layout key, the standard yes/no layout is used.
			layoutResourceId = args.getInt("layout_resource_id", R.layout.dialog_yes_no_question);
			titleResourceId = args.getInt("title_resource_id", -1);
			questionResourceId = args.getInt("string_resource_id", -1);
			positiveResourceId = args.getInt("positive_button_resource_id", -1);
			negativeResourceId = args.getInt("negative_button_resource_id", -1);
		}
		View view = inflater.inflate(layoutResourceId, container, false);
		TextView titleText = (AppCompatTextView) view.findViewById(R.id.title);
		// A custom layout may leave out the title view; the question view and both buttons must
		// exist, since they are used without null checks.
		if (titleText != null)
		{
			if (titleResourceId != -1)
			{
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(titleResourceId);
			}
			else
			{
				titleText.setVisibility(View.GONE);
			}
		}
		TextView questionText = (AppCompatTextView) view.findViewById(R.id.question);
		if (questionResourceId != -1)
		{
			// With -1, the question keeps whatever text the layout defines.
			questionText.setText(questionResourceId);
		}
		Button negativeButton = view.findViewById(R.id.negativeButton);
		Button positiveButton = view.findViewById(R.id.positiveButton);
		if (positiveResourceId != -1)
		{
			positiveButton.setText(positiveResourceId);
		}
		if (negativeResourceId != -1)
		{
			negativeButton.setText(negativeResourceId);
		}
		negativeButton.setOnClickListener(this::onNegativeClicked);
		positiveButton.setOnClickListener(this::onPositiveClicked);
		return view;
	}

	protected void onQuestionAnswered(boolean answeredYes)
	{
		// The answer is reported before the dialog closes. Subclasses such as EKResetAuthDialog
		// override this to keep the dialog open.
		notifyListener(answeredYes);
		dismiss();
	}
}
