/*
 * Confirms a completed upgrade with a success status message and routes the user onward. The
 * resource button opens the help resources modally; any other clicked view broadcasts a
 * full-sync-on-resume request through LocalBroadcastManager and returns home.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

public class EKWelcomeToProfessionalActivity extends EKBaseActivity implements View.OnClickListener {

    // region Overrides
    @Override
    public void onClick(View sender) {
        if (sender.getId() == R.id.resourceButton) {
            launchActivityModal(EKViewAppResources.class);
        } else {
            // The broadcast stays inside the app and reaches only receivers registered for this
            // exact action string.
            Intent intent = new Intent("EKBroadcastSetFullSyncOnResume");
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);

            onNavHome();
        }
    }
    // endregion

    // region Constructors
    public EKWelcomeToProfessionalActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_welcome_to_professional);

        updateStatusMessage(R.string.congratulations_on_upgrade, EKStatusBar.StatusMessageType.Success);
    }
    // endregion

}
