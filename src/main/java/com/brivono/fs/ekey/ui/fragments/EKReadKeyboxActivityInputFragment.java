/*
 * Input step for reading keybox activity. It adds an add-to-inventory checkbox to the base
 * access-code input. Toggling the checkbox re-runs the base input handling, the checkbox is
 * enabled and disabled along with the other inputs, and starting passes the access code and
 * checkbox state to the host Listener, which onAttach requires.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

public class EKReadKeyboxActivityInputFragment extends EKKeyboxOperationInputFragment
{
	private Listener listener;
	private CheckBox addToInventoryCheckbox;

	public interface Listener
	{
		void beginReadKeyboxActivity(@NonNull String accessCode, boolean addToInventory);
	}

	public static EKReadKeyboxActivityInputFragment newInstance()
	{
		return new EKReadKeyboxActivityInputFragment();
	}

	private boolean isAddToInventoryChecked()
	{
		return addToInventoryCheckbox.isChecked();
	}

	// No conditions beyond the base class checks
	private boolean isReadyToBegin()
	{
		return true;
	}

	private void onAddToInventoryChanged(CompoundButton checkbox, boolean isChecked)
	{
		// The checkbox sets no condition of its own; the change goes to the base class's
		// handleInputChanged like any other input edit.
		handleInputChanged();
	}


	@Override
	protected boolean canBeginOperation()
	{
		// isReadyToBegin is always true, so readiness is decided by the base check alone.
		return super.canBeginOperation() && isReadyToBegin();
	}

	@Override
	protected void beginOperation()
	{
		listener.beginReadKeyboxActivity(getAccessCodeText(), isAddToInventoryChecked());
	}

	@Override
	protected void setupView(@NonNull View view)
	{
		super.setupView(view);
		// setupView must run before toggleInputUi, beginOperation or isAddToInventoryChecked,
		// because all of them use the checkbox found here.
		addToInventoryCheckbox = view.findViewById(R.id.addToInventoryCheckbox);
		addToInventoryCheckbox.setOnCheckedChangeListener(this::onAddToInventoryChanged);
	}

	@Override
	protected void toggleInputUi(boolean enable)
	{
		super.toggleInputUi(enable);
		addToInventoryCheckbox.setEnabled(enable);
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
		return R.layout.fragment_read_keybox_activity_input;
	}
}
