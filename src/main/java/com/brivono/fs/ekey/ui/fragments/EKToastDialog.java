package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.core.UUThread;

/*
	This class displays a "toast" notification that can be displayed over other content. It is simply a message that
	slides down from the top of the screen and is hidden when the user clicks on it.
 */
public class EKToastDialog extends EKBaseFragment
{
	// Static Variables

	private static	final	String			extraPrefix = EKExtra.class.getName();
	/**
	 * Keys are prefixed with the EKExtra class name to keep them distinct from other extras.
	 */
	public	static 	final	String			EXTRA_MESSAGE_RESOURCE_ID	= extraPrefix + "_message_resource_id";
	public	static 	final	String			EXTRA_BROADCAST_NAME		= extraPrefix + "_broadcast_name";
	public	static 	final	String			EXTRA_BROADCAST_ARGS		= extraPrefix + "_broadcast_args";

	// Static Functions

	public static EKToastDialog newInstance(@StringRes int messageResourceId, @Nullable Runnable dismissAction)
	{
		EKToastDialog instance = new EKToastDialog();

		// The action lives only in the field, not in the arguments.
		instance.dismissAction = dismissAction;

		Bundle bundle = new Bundle();

		bundle.putInt(EXTRA_MESSAGE_RESOURCE_ID, messageResourceId);

		instance.setArguments(bundle);

		return(instance);
	}

	// Private Variables

	private		int						messageResourceId;

	private		Runnable				dismissAction;

	// Private Functions

	private void onDismissClicked(View view)
	{
		// The toast is hidden first, then the action is posted to the main thread.
		hide();

		UUThread.runOnMainThread(dismissAction);
	}

	// Protected Functions

	@Override
	protected int getEnterAnimationId() {return(R.anim.slide_in_down);}

	@Override
	protected int getExitAnimationId() {return(R.anim.slide_out_up);}

	// Override Functions

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Call super
		super.onCreate(savedInstanceState);

		// Read the message passed in the arguments
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			// -1 means no message; the label then keeps its layout text.
			messageResourceId = arguments.getInt(EXTRA_MESSAGE_RESOURCE_ID, -1);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate view
		View view = inflater.inflate(R.layout.fragment_toast, container, false);

		// Replace message
		AppCompatTextView messageLabel = view.findViewById(R.id.message);

			if (messageResourceId != -1)
				messageLabel.setText(messageResourceId);

		// Dismiss on tap
		view.setOnClickListener(clickedView -> onDismissClicked(clickedView));

		return(view);
	}
}
