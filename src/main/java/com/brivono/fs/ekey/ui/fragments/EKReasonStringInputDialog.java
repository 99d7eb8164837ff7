/*
 * Collects one reason string, either a house number or an MLS number. Focusing one field clears
 * the other. Each text change enables OK only while a field has text. Save sends the filled
 * field's type and text to the listener and dismisses, and Cancel sends a cancellation and
 * dismisses. The initial texts and the listener come from newInstance and are kept in fields.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;

public class EKReasonStringInputDialog extends DialogFragment
{
	private Listener listener;
	private AppCompatEditText houseNumberInput;
	private AppCompatEditText mlsNumberInput;
	private AppCompatButton okButton;
	private String initialHouseNumber;
	private String initialMlsNumber;

	public interface Listener
	{
		void onReasonStringInputSaved(@NonNull EKOpenShackleReasonStringType type, @NonNull String reasonString);

		void onReasonStringInputCancelled();
	}

	private EKOpenShackleReasonStringType getReasonStringType()
	{
		// The house number wins when both fields hold text, which can happen when both initial
		// values are given and neither field has taken focus yet. Null means both fields are
		// empty.
		if (!TextUtils.isEmpty(houseNumberInput.getText()))
		{
			return EKOpenShackleReasonStringType.HouseNumber;
		}
		else if (!TextUtils.isEmpty(mlsNumberInput.getText()))
		{
			return EKOpenShackleReasonStringType.MlsNumber;
		}
		return null;
	}

	private void updateSaveButton()
	{
		EKOpenShackleReasonStringType reasonStringType = getReasonStringType();
		okButton.setEnabled(reasonStringType != null);
	}

	private void onHouseNumberFocusChanged(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			// Clearing the other field fires its text watcher, so the OK button's state is
			// recomputed.
			mlsNumberInput.setText("");
		}
	}

	private void onMlsNumberFocusChanged(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			houseNumberInput.setText("");
		}
	}

	private void onSaveClick(View view)
	{
		EKOpenShackleReasonStringType reasonStringType = getReasonStringType();
		// If both fields are empty, nothing happens and the dialog stays open.
		if (reasonStringType != null)
		{
			// One of the two branches always matches a non-null type, so the reported string is
			// never null.
			String reasonString = null;
			if (EKOpenShackleReasonStringType.HouseNumber == reasonStringType)
			{
				reasonString = houseNumberInput.getText().toString();
			}
			else if (EKOpenShackleReasonStringType.MlsNumber == reasonStringType)
			{
				reasonString = mlsNumberInput.getText().toString();
			}
			if (listener != null)
			{
				// A null listener still lets the dialog close, with nothing reported.
				listener.onReasonStringInputSaved(reasonStringType, reasonString);
			}
			dismiss();
		}
	}

	public static EKReasonStringInputDialog newInstance(@Nullable String initialHouseNumber, @Nullable String initialMlsNumber, @NonNull Listener listener)
	{
		EKReasonStringInputDialog result = new EKReasonStringInputDialog();
		result.listener = listener;
		result.initialHouseNumber = initialHouseNumber;
		result.initialMlsNumber = initialMlsNumber;
		return result;
	}

	private void onCancelClicked(View view)
	{
		if (listener != null)
		{
			listener.onReasonStringInputCancelled();
		}
		dismiss();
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
		View view = inflater.inflate(R.layout.dialog_reason_string_input, container, false);
		houseNumberInput = view.findViewById(R.id.houseNumberInput);
		mlsNumberInput = view.findViewById(R.id.mlsNumberInput);
		// These texts are set before the watchers are added, so they do not call updateSaveButton.
		// OK keeps the enabled state from the layout until the first edit.
		houseNumberInput.setText(initialHouseNumber);
		mlsNumberInput.setText(initialMlsNumber);
		Button cancelButton = view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this::onCancelClicked);
		okButton = view.findViewById(R.id.okButton);
		okButton.setOnClickListener(this::onSaveClick);
		houseNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSaveButton();
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		// The two focus listeners keep the fields mutually exclusive; the text watchers only
		// update OK.
		houseNumberInput.setOnFocusChangeListener(this::onHouseNumberFocusChanged);
		mlsNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSaveButton();
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		mlsNumberInput.setOnFocusChangeListener(this::onMlsNumberFocusChanged);
		return view;
	}
}
