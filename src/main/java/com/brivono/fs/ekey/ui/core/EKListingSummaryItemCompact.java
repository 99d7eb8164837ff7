/*
 * Base for list rows that show a listing summary: thumbnail, address, price, MLS number, status
 * and a hotsheet marker. setupView finds the optional views, fills the texts and calls
 * refreshImage. If no thumbnail size is cached for the item's tag yet, it shows a placeholder,
 * waits one layout pass to measure the thumbnail, stores that size in a static map and then loads.
 * loadImage tags the thumbnail with the listing's photo key. refreshItem reloads only while that
 * tag still matches, so a view now showing another listing is left alone.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;

import java.util.HashMap;

import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

public abstract class EKListingSummaryItemCompact<T extends EKListingSummary> extends EKListItem
{
    /**
     * Shared by all rows and touched only through the two synchronized static accessors. A tag's
     * thumbnail size is measured once and reused by later rows with the same tag. Nothing here
     * ever removes an entry.
     */
    private static final HashMap<String,Size> sizeCache = new HashMap<>();

    T summary;

    AppCompatImageView thumbnailView;
    AppCompatTextView titleView;
    AppCompatTextView priceView;
    AppCompatTextView subTitleView;
    AppCompatTextView footerView;
    AppCompatTextView statusView;
    AppCompatImageView hotsheetsIndicator;

    EKListingSummaryItemCompact(@LayoutRes int layoutId, @NonNull T summary, @Nullable Runnable allowedActions) {
        super(layoutId, -1, allowedActions);
        this.summary = summary;
    }

    @Nullable
    private static synchronized Size getCachedSize(@NonNull String tag)
    {
        return sizeCache.get(tag);
    }

    private static synchronized void putCachedSize(@NonNull String tag, @NonNull Size size)
    {
        sizeCache.put(tag, size);
    }

    @Override
    protected boolean containsImage(@Nullable String uniquePhotoKey) {
        // True only when the given key equals this summary's photo key, as compared by
        // UUString.areEqual.
        return UUString.areEqual(uniquePhotoKey, summary.getUniquePhotoKey());
    }

    public T getListingSummary() {
        return summary;
    }

    @NonNull
    public String getMlsId()
    {
        if (summary != null) {
            return summary.getMlsId();
        }
        // Returns an empty string instead of null when no summary is set, keeping the @NonNull
        // contract.
        return "";
    }


    protected void refreshImage()
    {
        if (thumbnailView != null) {
            // A cached size means a thumbnail with this tag was already measured, so the image can
            // load at once without waiting for layout.
            Size size = getCachedSize(tag);
            if (size == null) {
                thumbnailView.setImageResource(R.drawable.no_home);
                thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The listener detaches itself on the first layout pass, after caching the size
                // and loading the image.
                thumbnailView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                // Drops any listener still registered from an earlier refresh that found no cached
                // size. Otherwise that listener would load the image a second time on the next
                // layout.
                thumbnailView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                loadImage(size);
            }
        }
    }

    @Override
    protected void refreshItem()
    {
        if (thumbnailView != null) {
            Object tagObject = thumbnailView.getTag();
            // A missing or non-String tag means loadImage has not yet tagged this view, so nothing
            // is refreshed.
            if (tagObject == null || (tagObject instanceof String == false)) {
            } else if (UUString.areEqual((String) tagObject, summary.getUniquePhotoKey())) {
                // Posted to the main thread because refreshImage changes views and the view tree
                // observer.
                UUThread.runOnMainThread(this::refreshImage);
            } else {
                // A different key means the thumbnail now belongs to another listing's photo, so
                // this row's update is skipped.
                UULog.debug(getClass(), "refreshItem", "ImageView was tagged with a different url, do not update it.");
            }
        }
    }

    @Override
    protected void setupView(View itemView) {
        super.setupView(itemView);

        thumbnailView = itemView.findViewById(R.id.thumbnailPhoto);
        titleView = itemView.findViewById(R.id.titleLabel);
        priceView = itemView.findViewById(R.id.priceLabel);
        subTitleView = itemView.findViewById(R.id.subTitleLabel);
        footerView = itemView.findViewById(R.id.footerLabel);
        statusView = itemView.findViewById(R.id.listingStatusLabel);
        hotsheetsIndicator = itemView.findViewById(R.id.hotsheetsIndicator);

        // Without a summary only the view references are captured; no text, image or indicator is
        // set.
        if (summary != null) {
            refreshImage();
            if (titleView != null) {
                titleView.setText(summary.getAddress());
            }
            if (priceView != null) {
                priceView.setText(EKStrings.formatCurrency(summary.getPrice()));
            }
            if (footerView != null) {
                footerView.setText(EKStrings.formatMlsNumber(summary.getMlsId()));
            }
            if (statusView != null) {
                statusView.setText(summary.getStatus());
            }
            if(hotsheetsIndicator != null) {
                // INVISIBLE keeps the indicator's space, so the row layout is the same for
                // hotsheet and non-hotsheet listings.
                hotsheetsIndicator.setVisibility(summary.isHotsheet() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Registered by refreshImage when the tag has no cached size. By the time a global layout
     * callback runs, the thumbnail has its measured width and height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout()
        {
            if (thumbnailView != null) {
                // Global layout callbacks repeat on every layout pass. Removing the listener first
                // makes each registration measure and load exactly once.
                thumbnailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // For example, a thumbnail laid out at 240 by 180 pixels is cached as Size(240,
                // 180), and the bitmap is requested at those dimensions.
                Size size = new Size(thumbnailView.getWidth(), thumbnailView.getHeight());

                putCachedSize(tag, size);

                loadImage(size);
            }
        }
    };

    private void loadImage(@Nullable Size allowedSize)
    {
        // -1 is kept for both dimensions only when no size is given; both callers in this class
        // pass a measured size.
        int width = -1;
        int height = -1;

        if (allowedSize != null) {
            width = allowedSize.getWidth();
            height = allowedSize.getHeight();
        }

        // Fetched synchronously from the shared framework instance. A null result falls back to
        // the placeholder below.
        Bitmap bmp = EKFramework.sharedInstance().getListingImage(summary, width, height);

        // The photo key is set as the view tag before the null check. refreshItem can then match
        // it even when only the placeholder was shown.
        thumbnailView.setTag(summary.getUniquePhotoKey());

        if (bmp == null) {
            UULog.debug(getClass(), "loadImage", "bmp null");
            thumbnailView.setImageResource(R.drawable.no_home);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            UULog.debug(getClass(), "loadImage", "bmp size: " + bmp.getByteCount());
            thumbnailView.setImageBitmap(bmp);
            // CENTER_CROP fills the thumbnail with the real photo. The placeholder uses FIT_CENTER
            // so the whole drawable stays visible.
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
