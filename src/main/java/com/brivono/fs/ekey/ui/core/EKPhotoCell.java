/*
 * Renders a listing as a photo cell with an optional nickname caption and an optional status
 * label. The photo is the shared framework's listing image. When none comes back, a placeholder
 * drawable shows instead: the caller's choice, or no_home by default. refreshItem reposts the
 * image load to the main thread, and containsImage reports whether a photo key belongs to this
 * listing.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKListing;

import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

public class EKPhotoCell extends EKListItem {

    private EKListing listing;
    private int placeholderResId;
    private String nickname;
    private boolean showStatus = false;

    private AppCompatImageView photoView;
    private AppCompatTextView nicknameView;

    private AppCompatTextView statusView;

    public EKPhotoCell(@NonNull EKListing listing, @Nullable String nickname, @NonNull boolean showStatus) {
        // Uses the no_home drawable as the placeholder.
        this(listing, R.drawable.no_home, nickname, showStatus);
    }

    public EKPhotoCell(@NonNull EKListing listing, int placeHolderImageResId, @Nullable String nickname, @NonNull boolean showStatus)
    {
        super(R.layout.photo_cell, -1, null);

        this.listing = listing;
        this.placeholderResId = placeHolderImageResId;
        this.nickname = nickname;
        this.showStatus = showStatus;
    }

    @Override
    protected boolean containsImage(@Nullable String uniquePhotoKey) {
        return UUString.areEqual(uniquePhotoKey, this.listing.getUniquePhotoKey());
    }

    private void refreshImage()
    {
        if (this.photoView != null) {

            // Null is passed for both dimensions rather than a measured size.
            Bitmap bmp = EKFramework.sharedInstance().getListingImage(this.listing, null, null);

            // The placeholder uses FIT_CENTER so the whole drawable stays visible. A real photo
            // uses CENTER_CROP to fill the cell.
            if (bmp == null) {
                UULog.debug(getClass(), "loadImage", "bmp null");
                this.photoView.setImageResource(this.placeholderResId);
                this.photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                UULog.debug(getClass(), "loadImage", "bmp size: " + bmp.getByteCount());

                this.photoView.setImageBitmap(bmp);
                this.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    @Override
    protected void refreshItem()
    {
        // Unlike the compact summary row, there is no view-tag check, so every refresh redraws the
        // photo from the framework.
        UUThread.runOnMainThread(this::refreshImage);
    }

    @Override
    protected void setupView(View itemView) {
        super.setupView(itemView);

        this.photoView = itemView.findViewById(R.id.photo);
        this.nicknameView = itemView.findViewById(R.id.nickname);
        this.statusView = itemView.findViewById(R.id.listingStatusLabel);

        refreshImage();

        // A null nickname removes the caption with GONE; any non-null value shows it. nicknameView
        // and statusView are used without null checks, so the layout must contain both.
        if (nickname == null) {
            this.nicknameView.setVisibility(View.GONE);
        } else {
            this.nicknameView.setVisibility(View.VISIBLE);
            this.nicknameView.setText(nickname);
        }

        if(showStatus){
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(this.listing.getStatus());
        }else{
            statusView.setVisibility(View.GONE);
        }
    }

}
