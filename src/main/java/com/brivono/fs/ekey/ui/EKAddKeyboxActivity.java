/*
 * Runs the add-keybox device operation on top of DeviceOperationActivity. This class supplies the
 * read-keybox input fragment, the AddToInventory action and the title. The input fragment calls
 * beginReadKeybox with the entered value, which shows the discovery prompt and starts
 * EKFramework.readKeybox with this activity as the listener. On success the input fragment is
 * replaced by a device snapshot fragment.
 */
package com.brivono.fs.ekey.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.fragments.EKDeviceSnapshotFragment;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.fragments.EKReadKeyboxInputFragment;

public class EKAddKeyboxActivity extends DeviceOperationActivity implements EKReadKeyboxInputFragment.Listener
{
	@Override public void beginReadKeybox(@NonNull String readKeyboxValue)
	{
		showDiscoveryPrompt();
		// userSessionId comes from the base class. Passing this makes the activity the target for
		// the operation's callbacks, including handleOperationSuccess.
		EKFramework.sharedInstance().readKeybox(readKeyboxValue, userSessionId, this);
	}

	@NonNull @Override protected EKKeyboxOperationInputFragment createInitialFragment()
	{
		return EKReadKeyboxInputFragment.newInstance();
	}

	@Override protected int getTitleResourceId()
	{
		return R.string.add_keybox;
	}

	@NonNull @Override protected EKDeviceAction getAction()
	{
		return EKDeviceAction.AddToInventory;
	}

	@Override public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}

	@Override protected void handleOperationSuccess(@NonNull EKDeviceSessionSummary deviceSessionSummary)
	{
		// The base success handling runs first. Only then is the status hidden and the fragment
		// swapped.
		super.handleOperationSuccess(deviceSessionSummary);
		hideStatusContainerAfterDelay();
		// The snapshot is keyed by the serial number from the session summary.
		final EKDeviceSnapshotFragment snapshotFragment = EKDeviceSnapshotFragment.newInstance(deviceSessionSummary.getDeviceSerialNumber(), -1, true, true);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		// The fragment goes into contentFragmentContainer under the tag "DeviceSnapshotDetails".
		// There is no addToBackStack call, so Back does not return to the input fragment through
		// the fragment back stack.
		transaction.replace(R.id.contentFragmentContainer, snapshotFragment, "DeviceSnapshotDetails");
		transaction.commit();
	}
}
