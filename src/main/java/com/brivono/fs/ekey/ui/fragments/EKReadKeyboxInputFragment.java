/*
 * Access-code input step for reading a keybox. The base class handles the input and validation.
 * This subclass only picks the layout and hint, and on begin passes the entered code to the host
 * Listener.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

public class EKReadKeyboxInputFragment extends EKKeyboxOperationInputFragment
{
	private Listener listener;

	public interface Listener
	{
		void beginReadKeybox(@NonNull String accessCode);
	}

	public static EKReadKeyboxInputFragment newInstance()
	{
		return new EKReadKeyboxInputFragment();
	}

	@Override
	protected void beginOperation()
	{
		listener.beginReadKeybox(getAccessCodeText());
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Listener)
		{
			listener = (Listener) context;
		}
		else
		{
			// Throwing at attach lets beginOperation call listener without a null check.
			throw new RuntimeException(context + " must implement " + Listener.class);
		}
	}

	@Override
	@StringRes
	protected int inputHintResourceId()
	{
		return R.string.shackle_input_hint;
	}

	@Override
	int layoutResourceId()
	{
		return R.layout.fragment_read_keybox_input;
	}
}
