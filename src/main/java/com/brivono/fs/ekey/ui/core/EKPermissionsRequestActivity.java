/*
 * Shows a screen asking the user to grant a subclass-supplied set of permissions, with
 * subclass-supplied title and explanation texts. If UUPermissions reports that every permission
 * can still be requested, the grant button is shown and runs the system request. Otherwise only
 * the device-settings button shows, and it opens this app's details page in system settings. The
 * request callback and the refuse button both leave through onNavBack, whatever the user chose.
 */
package com.brivono.fs.ekey.ui.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

import java.util.HashMap;
import java.util.Map;

import uu.toolbox.core.UUPermissions;
import uu.toolbox.logging.UULog;

public abstract class EKPermissionsRequestActivity extends EKBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions_request);

        // Decided once in onCreate, so the buttons and text stay as set until the activity is
        // created again.
        final boolean canRequestAllPermissions = UUPermissions.canRequestAllPermissions(this, getPermissionsToRequest());

        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView infoText = findViewById(R.id.infoText);
        Button grantPermissionsButton = findViewById(R.id.grantPermissionsButton);
        Button deviceSettingsButton = findViewById(R.id.deviceSettingsButton);

        // The two buttons swap visibility so exactly one shows. INVISIBLE keeps the hidden
        // button's space.
        grantPermissionsButton.setVisibility(canRequestAllPermissions ? View.VISIBLE : View.INVISIBLE);
        deviceSettingsButton.setVisibility(canRequestAllPermissions ? View.INVISIBLE : View.VISIBLE);

        titleLabel.setText(getTitleText());
        if (canRequestAllPermissions) {
            infoText.setText(getCanRequestInfoText());
        } else {
            infoText.setText(getCannotRequestInfoText());
        }
    }

    /**
     * When the device settings button is clicked
     */
    public void onDeviceSettingsClicked(View view)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with this app's package name points the settings intent at this app's own
        // details page.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * When the grant permissions button is clicked
     */
    public void onGrantPermissionsClicked(View view)
    {
        UUPermissions.requestMultiplePermissions(this, getPermissionsToRequest(), 1978, new UUPermissions.UUMultiplePermissionDelegate() {
            @Override
            public void onPermissionRequestComplete(HashMap<String, Boolean> permissionResult) {
                String logText = "";
                for (Map.Entry<String, Boolean> entry : permissionResult.entrySet()) {
                    // The results are only logged. Navigation back happens whether or not each
                    // permission was granted.
                    logText = logText + "Permission: " + entry.getKey() + ", granted: " + entry.getValue();
                }
                UULog.debug(getClass(), "onPermissionRequested", logText);

                onNavBack();
            }
        });
    }

    /**
     * When the refuse to grant permissions button is clicked
     */
    public void onRefusePermissionsClicked(View view)
    {
        // Leaves the screen without requesting anything.
        onNavBack();
    }

    @StringRes
    protected abstract int getTitleText();

    @StringRes
    protected abstract int getCanRequestInfoText();

    @StringRes
    protected abstract int getCannotRequestInfoText();

    /**
     * Read both in onCreate, to choose which button to show, and again when the grant button is
     * pressed.
     */
    protected abstract String[] getPermissionsToRequest();
}
