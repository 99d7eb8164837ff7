/*
 * Abstract base fragment for entering a keybox access code and starting a device operation with
 * it. setupView binds the views and adds a text watcher, so each edit runs handleInputChanged.
 * When the input is valid, that method either shows the begin button or starts at once through
 * internalBeginOperation, which ends in the subclass's beginOperation. Failures come back through
 * handleOperationFailed, which re-enables input and shows a retry button; the button's tag can
 * switch retry to opening the location permission screen. Rows in the multi-box list pass the
 * chosen device to the Listener taken from the host context.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKErrorCode;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.EKLocationPermissionsActivity;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListItemAdapter;
import com.brivono.fs.ekey.ui.core.EKListLabelValueItem;
import com.brivono.fs.trframework.TRDevice;

import java.util.ArrayList;
import java.util.Locale;

import uu.toolbox.logging.UULog;

public abstract class EKKeyboxOperationInputFragment
extends EKBaseFragment
{
	/**
	 * Implemented by the host context; onAttach keeps it only when the context implements this
	 * interface.
	 */
	public interface Listener
	{
		void dkBeginObtainKey(@NonNull TRDevice device);
	}
	
	/**
	 * Stored as the retry button's tag to change what a retry press does; with no tag, retry
	 * reruns the operation.
	 */
	private enum RetryAction
	{
		GrantLocationPermissions
	}
	
	/**
	 * Stays null when the host does not implement Listener, so onDeviceChosen checks it before
	 * calling.
	 */
	private Listener listener;
	protected AppCompatTextView accessCodeLabel;
	protected AppCompatEditText accessCodeInputBox;
	protected AppCompatButton cancelButton;
	protected AppCompatButton retryButton;
	protected AppCompatButton beginButton;
	protected AppCompatTextView inputHintLabel;
	/**
	 * Backing list handed to listAdapter in setupView; updateMultiBoxListDevices edits it in place
	 * and then notifies the adapter, so this same instance must be kept.
	 */
	protected ArrayList<EKListItem> listData = new ArrayList<>();
	protected ListView multiBoxListView;
	protected EKListItemAdapter listAdapter;
	protected View multiBoxContainer;
	
	/**
	 * Decides whether finishing the input alone may start the operation; canBeginOperation, which
	 * governs button enabling, defaults to this but can be overridden separately.
	 */
	protected boolean canAutoBeginOperation()
	{
		return hasValidAccessCodeInput();
	}
	
	protected boolean canBeginOperation()
	{
		return canAutoBeginOperation();
	}
	
	/**
	 * findViewById returns null when the layout has no such view, so layouts without a multi-box
	 * list skip this.
	 */
	private void hideMultiBoxList()
	{
        if(multiBoxListView != null)
        {
            multiBoxListView.setVisibility(View.GONE);
        }
    }
	
	protected String getAccessCodeText()
	{
		return accessCodeInputBox.getText().toString();
	}
	
	/**
	 * Hides the cancel button before asking the shared framework to cancel the running device
	 * operation.
	 */
	private void onCancelClicked(View v)
	{
		cancelButton.setVisibility(View.GONE);
		
		EKFramework.sharedInstance().cancelDeviceOperation();
	}

	/**
	 * resultCode and intentData are ignored; the real permission state is read instead, and if it
	 * is still denied the button keeps its grant-permissions tag and text.
	 */
	private void onLocationPermissionResult(int resultCode, Intent intentData)
	{
		if(EKFramework.sharedInstance().hasAnyLocationPermissions())
		{
            retryButton.setTag(null);
            retryButton.setText(R.string.retry);

			hideStatusContainer();
        }
	}

	private void onRetryClicked(View v)
	{
		Object tag = retryButton.getTag();
		EKKeyboxOperationInputFragment.RetryAction action = null;

		if(tag != null && tag instanceof EKKeyboxOperationInputFragment.RetryAction)
		{
			action = (EKKeyboxOperationInputFragment.RetryAction)tag;
		}

		// A null or foreign tag leaves action null, so only a GrantLocationPermissions tag takes
		// this branch.
		if(action == RetryAction.GrantLocationPermissions)
		{
			launchActivityModalForResult(EKLocationPermissionsActivity.class, null, 1234, this::onLocationPermissionResult);
		}
		else
		{
            hideStatusContainer();
            handleRetryPressed();

			// Hide, but don't collapse, so UI doesn't shift.
			retryButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Refreshes the hint and button states, then starts only if canBeginOperation allows;
	 * otherwise the cancel button is hidden and the user keeps editing.
	 */
	protected void handleRetryPressed()
	{
		updateInputHint();
		
		if(canBeginOperation())
		{
			retryButton.setVisibility(View.INVISIBLE);
			hideKeyboard();
			internalBeginOperation();
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
		}
	}
	
	protected void handleBeginPressed()
	{
		// Does the exact same thing as handleRetryPressed.
		handleRetryPressed();
	}
	
	private void onBeginClicked(View v)
	{
		handleBeginPressed();
	}

	private void onDeviceChosen(TRDevice device)
	{
		if(listener != null)
		{
			listener.dkBeginObtainKey(device);
		}
    }
	
	/**
	 * Counts characters, not digits: "123" and "12345" fail, any four characters pass.
	 */
	protected boolean hasValidAccessCodeInput()
	{
		return accessCodeInputBox.getText().length() == 4;
	}
	
	/**
	 * INVISIBLE keeps each view's space in the layout; the begin button and multi-box container
	 * are left as they are.
	 */
	public void hideEverything()
	{
		accessCodeLabel.setVisibility(View.INVISIBLE);
		accessCodeInputBox.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		inputHintLabel.setVisibility(View.INVISIBLE);
		hideMultiBoxList();
	}
	
	/**
	 * Cancel is shown and input disabled before beginOperation, so the user cannot edit the code
	 * while it is in use.
	 */
	protected void internalBeginOperation()
	{
		cancelButton.setVisibility(View.VISIBLE);
		setBeginButtonVisibility(View.GONE);
		toggleInputUi(false);
		beginOperation();
	}

	/**
	 * Runs after every edit. Typing the fourth character with a begin button shows that button
	 * without starting; with no begin button the operation starts immediately.
	 */
	protected void handleInputChanged()
	{
		updateInputHint();
		
		if(canAutoBeginOperation())
		{
			retryButton.setVisibility(View.INVISIBLE);
			
			hideKeyboard();
			
			if(hasBeginButton())
			{
				cancelButton.setVisibility(View.GONE);
				setBeginButtonVisibility(View.VISIBLE);
			}
			else
			{
				internalBeginOperation();
			}
		}
		else
		{
			cancelButton.setVisibility(View.GONE);
		}
	}
	
	public void handleOperationFailed(@NonNull EKDeviceSessionSummary summary)
	{
		// A retry button already visible means an error is on screen, so a following Interrupted
		// result leaves that state as is.
		if(retryButton.getVisibility() == View.VISIBLE &&
		   summary.exitCode == EKErrorCode.Interrupted)
		{
			UULog.debug(getClass(), "handleOperationFailed", "Already showing error state, ignoring interrupted error.");
			return;
		}
		
		// Reset the text and tag first so a grant-permission action from an earlier failure does
		// not carry over. Only exit code EKErrorCode.LocationPermissionsDenied sets them again below.
		retryButton.setText(R.string.retry);
		retryButton.setTag(null);

		if(summary.exitCode == EKErrorCode.IncorrectPin ||
		   summary.exitCode == EKErrorCode.IncorrectShackle ||
		   summary.exitCode == EKErrorCode.IncorrectProgrammingCode)
		{
			// Clearing the text fires the text watcher, so handleInputChanged runs with empty
			// input and hides the cancel button.
			accessCodeInputBox.setText("");
			accessCodeInputBox.requestFocus();
		}
		else if(summary.exitCode == EKErrorCode.LocationPermissionsDenied)
		{
			retryButton.setTag(RetryAction.GrantLocationPermissions);
			retryButton.setText(R.string.location_permission_button_grant_permissions);
		}
		
		cancelButton.setVisibility(View.INVISIBLE);
		// The retry button is made visible before updateButtonEnabled, which would otherwise
		// disable it as hidden.
		retryButton.setVisibility(View.VISIBLE);
		updateButtonEnabled(retryButton);
		setBeginButtonVisibility(View.INVISIBLE);
		toggleInputUi(true);
	}

	/**
	 * Rebuilds the list on each call with one row and one divider per device; three devices give
	 * six entries. Does nothing when the layout has no list view.
	 */
	public void updateMultiBoxListDevices(@NonNull ArrayList<TRDevice> devices)
	{
        if(multiBoxListView != null)
        {
            listData.clear();

			for (TRDevice device : devices)
			{
				String deviceDescription = String.format(
						Locale.getDefault(),
						"Serial: %s\nSystemCode: %s\nAverageRSSI: %d",
						device.getSerialNumber(),
						device.getBrokerSystemCode(),
						device.getAverageRssiValue());

				// The lambda captures this loop's device, so each row reports its own device.
				EKListLabelValueItem deviceItem = new EKListLabelValueItem(deviceDescription, "", () -> onDeviceChosen(device));
				listData.add(deviceItem);
				listData.add(new EKListDividerItem());
			}

			listAdapter.notifyDataSetChanged();

			if(devices.size() > 0)
			{
				showMultiBoxList();
			}
			else
			{
				hideMultiBoxList();
			}
        }
    }

	public void updateMultiBoxContainerVisibility(int visibility)
	{
        if(multiBoxContainer != null)
        {
            multiBoxContainer.setVisibility(visibility);
        }
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		if(context instanceof EKKeyboxOperationInputFragment.Listener)
		{
			this.listener = (EKKeyboxOperationInputFragment.Listener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View v = inflater.inflate(layoutResourceId(), container, false);
		
		setupView(v);
		toggleInputUi(true);
		
		return v;
	}
	
	/**
	 * Focuses the input and asks the window to show the soft keyboard; any exception is logged and
	 * swallowed.
	 */
	protected void safeRequestFocus()
	{
		try
		{
			if(accessCodeInputBox != null)
			{
				accessCodeInputBox.requestFocus();

                Activity activity = getActivity();

                if(activity != null)
                {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
			}
		}
		catch(Exception ex)
		{
			UULog.debug(getClass(), "safeRequestFocus", ex);
		}
	}

	protected void setBeginButtonVisibility(int visibility)
	{
		if(beginButton != null)
		{
			beginButton.setVisibility(visibility);
			// Enabled from canBeginOperation even while hidden, unlike updateButtonEnabled, which
			// disables hidden buttons.
			beginButton.setEnabled(canBeginOperation());
		}
	}
	
	// Derived classes can override this hook to make hasBeginButton() return false
	// regardless of whether a begin button exists.
	protected boolean shouldOverrideHasBeginButton()
	{
		return false;
	}
	
	protected boolean hasBeginButton()
	{
		if(shouldOverrideHasBeginButton())
		{
			return false;
		}
		
		return beginButton != null;
	}
	
	/**
	 * Subclasses overriding this must call it, since the other methods use these fields without
	 * null checks except the begin button and list views. The adapter is built even when the list
	 * view is missing.
	 */
	protected void setupView(@NonNull View v)
	{
		accessCodeLabel = v.findViewById(R.id.accessCodeLabel);
		accessCodeInputBox = v.findViewById(R.id.accessCodeInput);
		cancelButton = v.findViewById(R.id.cancelButton);
		retryButton = v.findViewById(R.id.retryButton);
		beginButton = v.findViewById(R.id.beginButton);
		inputHintLabel = v.findViewById(R.id.inputHintLabel);
		multiBoxContainer = v.findViewById(R.id.multi_box_container);
		multiBoxListView = v.findViewById(R.id.multi_box_list_view);
		listAdapter = new EKListItemAdapter(getActivity(), listData);
		if(multiBoxListView != null)
		{
			multiBoxListView.setAdapter(listAdapter);
		}
		retryButton.setOnClickListener(this::onRetryClicked);
		cancelButton.setOnClickListener(this::onCancelClicked);
		cancelButton.setVisibility(View.GONE);
		setBeginButtonVisibility(View.GONE);
		
		if(beginButton != null)
		{
			beginButton.setOnClickListener(this::onBeginClicked);
		}
		
		accessCodeInputBox.addTextChangedListener(new TextWatcher()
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
				handleInputChanged();
			}
		});
		
		updateInputHint();
		safeRequestFocus();
	}
	
	protected void toggleInputUi(boolean enable)
	{
		accessCodeInputBox.setEnabled(enable);
	}
	
	/**
	 * A resource id of zero or less sets no hint, so the label keeps its earlier text.
	 */
	protected void updateInputHint()
	{
		int inputHintResourceId = inputHintResourceId();
		
		if(inputHintResourceId > 0)
		{
			inputHintLabel.setText(inputHintResourceId);
		}
		
		updateButtonEnabled(beginButton);
		updateButtonEnabled(retryButton);
	}

	private void showMultiBoxList()
	{
        if(multiBoxListView != null)
        {
            multiBoxListView.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Any button not VISIBLE is disabled; a visible one follows canBeginOperation.
	 */
	private void updateButtonEnabled(@Nullable Button button)
	{
		if(button != null)
		{
			if(button.getVisibility() == View.VISIBLE)
			{
				button.setEnabled(canBeginOperation());
			}
			else
			{
				button.setEnabled(false);
			}
		}
	}
	
	/**
	 * These abstract methods are package-private, so subclasses must be declared in this package
	 * to implement them.
	 */
	abstract void beginOperation();
	
	@LayoutRes
	abstract int layoutResourceId();
	
	@StringRes
	abstract int inputHintResourceId();
}
