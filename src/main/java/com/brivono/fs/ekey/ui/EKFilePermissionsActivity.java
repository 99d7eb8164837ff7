/*
 * Supplies what the shared permission-request screen needs to ask for write access to external
 * storage: the single permission to request, plus the string resources for its title and its two
 * explanation texts.
 */
package com.brivono.fs.ekey.ui;

import android.Manifest;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKPermissionsRequestActivity;

/**
 * Requests the permission to write to external storage
 */
public class EKFilePermissionsActivity extends EKPermissionsRequestActivity
{
    // MARK: EKPermissionsRequestActivity Methods
    @Override
    protected String[] getPermissionsToRequest()
    {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    protected int getTitleText()
    {
        return R.string.file_permission_title;
    }

    @Override
    protected int getCanRequestInfoText()
    {
        return R.string.file_permission_reason_android_can_request;
    }

    /**
     * The base activity picks between this text and the can-request one.
     */
    @Override
    protected int getCannotRequestInfoText()
    {
        return R.string.file_permission_reason_android_cannot_request;
    }
}
