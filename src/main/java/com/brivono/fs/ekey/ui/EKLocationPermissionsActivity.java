/*
 * Configures the shared permission-request screen for location. It supplies the permissions to ask
 * for, a title, and the two explanation strings the base activity chooses between. On Android 10
 * (Q) and later it requests background location alongside fine location, because that platform
 * treats background location as a separate permission.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;
import android.os.Build;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKPermissionsRequestActivity;

public class EKLocationPermissionsActivity
        extends EKPermissionsRequestActivity {
    @Override
    protected String[] getPermissionsToRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    @Override
    protected int getCanRequestInfoText() {
        return R.string.location_permission_reason_android_can_request;
    }

    @Override
    protected int getCannotRequestInfoText() {
        return R.string.location_permission_reason_android_cannot_request;
    }

    @Override
    protected int getTitleText() {
        return R.string.location_permission_title;
    }
}
