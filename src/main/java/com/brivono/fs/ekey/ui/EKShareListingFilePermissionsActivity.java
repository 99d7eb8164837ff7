/*
 * Supplies the two explanatory string resources for the share-listing file-permission screen. One
 * is for when the permission can still be requested, and one is for when it cannot.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.R;

public class EKShareListingFilePermissionsActivity extends EKFilePermissionsActivity {
    protected int getCanRequestInfoText() {
        return R.string.share_listing_file_permission_reason_android_can_request;
    }

    protected int getCannotRequestInfoText() {
        return R.string.share_listing_file_permission_reason_android_cannot_request;
    }
}
