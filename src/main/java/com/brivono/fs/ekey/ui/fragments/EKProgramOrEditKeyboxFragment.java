/*
 * Offers three tappable areas (program keybox, edit and cancel) and forwards each tap to the host
 * activity. onAttach throws a RuntimeException if the host does not implement Listener. The
 * listener is held only from onAttach to onDetach.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;

public class EKProgramOrEditKeyboxFragment extends EKBaseFragment
{
	private Listener listener;

	public interface Listener
	{
		void onProgramKeyboxClicked();

		void onEditClicked();

		void onCancelClicked();
	}

	private void onProgramKeyboxClick(View view)
	{
		// These handlers assume the fragment is attached, because listener is null after onDetach.
		listener.onProgramKeyboxClicked();
	}

	private void onEditClick(View view)
	{
		listener.onEditClicked();
	}

	private void onCancelClick(View view)
	{
		listener.onCancelClicked();
	}

	public static EKProgramOrEditKeyboxFragment newInstance()
	{
		return new EKProgramOrEditKeyboxFragment();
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
			// Failing at attach exposes a host without Listener right away, rather than at the
			// first tap.
			throw new RuntimeException(context + " must implement " + Listener.class);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_program_or_edit_keybox, container, false);
		View programKeyboxContainer = view.findViewById(R.id.programKeyboxContainer);
		View editKeyboxContainer = view.findViewById(R.id.editKeyboxContainer);
		View cancelButton = view.findViewById(R.id.cancelButton);

		programKeyboxContainer.setOnClickListener(this::onProgramKeyboxClick);
		editKeyboxContainer.setOnClickListener(this::onEditClick);
		cancelButton.setOnClickListener(this::onCancelClick);

		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the reference stops the fragment from holding the activity it has left.
		listener = null;
	}
}
