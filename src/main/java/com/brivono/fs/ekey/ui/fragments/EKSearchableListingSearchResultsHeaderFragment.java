package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKEditText;
import com.brivono.fs.ekey.ui.widgets.EKSearchBar;

/**
 * The host activity must implement EKSearchBar.Listener, or onAttach throws a RuntimeException.
 */
public abstract class EKSearchableListingSearchResultsHeaderFragment extends EKListingSearchResultsHeaderFragment
{
	// Private Variables

	private		EKSearchBar.Listener	searchListener;

	// Private Functions

	private boolean handleSearchAction(TextView view, int i, KeyEvent keyEvent)
	{
		// Only the IME search action is consumed. Other actions return false so the default
		// handling still runs.
		boolean handled = false;

		if (i == EditorInfo.IME_ACTION_SEARCH)
		{
			// Inform the listener so they can decide if they want results from the edit box content
			searchListener.onSearchTapped(view.getText().toString());

			// Mark as handled
			handled = true;

			// Hide the keyboard
			hideKeyboard();
		}

		return(handled);
	}

	// Override Functions

	@Override
	public void onAttach(Context context)
	{
		// Call super
		super.onAttach(context);

		// Validate context for search listener
		if (context instanceof EKSearchBar.Listener)
			searchListener = (EKSearchBar.Listener) context;
		else
			throw new RuntimeException("Must implement " + EKSearchBar.Listener.class);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Call super
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// searchListener is set in onAttach and cleared in onDetach. These callbacks therefore
		// rely on the fragment being attached.
		if (view != null)
		{
			// Reference select object
			EKEditText searchInputBox = (EKEditText) view.findViewById(R.id.searchInputBox);

			// Let them know the edit box content has changed
			searchInputBox.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
				{

				}

				@Override
				public void afterTextChanged(Editable editable)
				{
					// Reports the full text after every edit, not just on submit.
					searchListener.onSearchTextChanged(editable.toString());
				}
			});

			// Intercept keyboard search actions
			searchInputBox.setOnEditorActionListener((textView, i, keyEvent) -> handleSearchAction(textView, i, keyEvent));
		}

		return(view);
	}

	@Override
	public void onDetach()
	{
		// Call super
		super.onDetach();

		// Lose reference to Listener
		searchListener = null;
	}
}
