/*
 * List row for a device snapshot summary, showing its serial number, address, MLS id and a
 * pending-programming notice, with a delete button revealed by swiping. setupView fills the views,
 * wires the click and delete listeners, resets the slidable content and registers a layout
 * listener. After the next layout, setupSwipeViews sets the swipe distance from the delete
 * container's measured width and unregisters that listener.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshotSummary;
import com.brivono.fs.ekey.ui.widgets.EKSlidableConstraintLayout;

import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.logging.UULog;

/**
 * Item for use on a listing list.
 */
public class EKDeviceSnapshotSummaryItem extends EKListLabelValueItem {
    private EKDeviceSnapshotSummary summary = null;

    /**
     * View bound by the most recent setupView call; setupSwipeViews reads it once layout has run.
     */
    private View rootView;
    /**
     * When this is null, the delete button gets no click listener.
     */
    private Runnable deleteAction = null;

    // Same listener instance for add and remove so it can be removed after it has run
    private final ViewTreeObserver.OnGlobalLayoutListener swipeLayoutListener = this::setupSwipeViews;


    public EKDeviceSnapshotSummaryItem(@NonNull EKDeviceSnapshotSummary theSummary, @Nullable Runnable onClicked,
                                       @Nullable Runnable onItemDeleteSelected) {
        // The serial number goes in as the label and the value starts null; setupView later fills
        // the value with the MLS id.
        super(R.layout.device_snapshot_summary_item, String.valueOf(theSummary.getSerialNumber()), null, onClicked);
        summary = theSummary;
        deleteAction = onItemDeleteSelected;
    }

    private void onItemClicked(View view) {
        UUThread.runOnMainThread(this.deleteAction);
    }

    private void setupSwipeViews() {
        try {
            if (this.rootView != null) {
                // The reveal distance equals the delete container's width, which is only measured
                // after layout; before that getWidth returns 0.
                ViewGroup swipeRevealContainer = this.rootView.findViewById(R.id.swipeRevealContainer);
                ((EKSlidableConstraintLayout) this.rootView.findViewById(R.id.contentContainer)).setSwipeRevealMaxAmount(swipeRevealContainer.getWidth());
                // Removing the same listener instance stops this from rerunning on every later
                // layout pass.
                this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(swipeLayoutListener);
            }
        } catch (Exception e) {
            // Any failure, such as a missing view or a failed cast, is only logged and the reveal
            // amount is left as it was.
            UULog.debug(getClass(), "setupSwipeViews", e);
        }
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);

        if(summary != null) {
            AppCompatTextView addressLabel = view.findViewById(R.id.address);
            AppCompatTextView valueText = view.findViewById(R.id.value);
            AppCompatTextView mlsTextView = view.findViewById(R.id.mlsIdLabel);
            AppCompatTextView progReqNotificationTv = view.findViewById (R.id.pending_programming_tv);

            if(addressLabel != null) {
                String address = EKStrings.formatMultilineAddress(summary);
                // Falls back to the snapshot's own address when the formatted multiline address is
                // empty.
                addressLabel.setText(UUString.isEmpty(address)?(summary.getSnapshotAddress()):address);
            }

            if( mlsTextView!=null && valueText!=null){
                String mlsId = summary.getMlsId();
                if( UUString.isNotEmpty(mlsId) ) {
                    valueText.setText(mlsId);
                    mlsTextView.setVisibility(View.VISIBLE);
                    valueText.setVisibility(View.VISIBLE);
                } else {
                    // Without an MLS id, the caption and value are made INVISIBLE rather than
                    // GONE, so they keep their space in the layout.
                    mlsTextView.setVisibility(View.INVISIBLE);
                    valueText.setVisibility(View.INVISIBLE);
                }
            }

            if (progReqNotificationTv != null) {
                if (summary.getPendingProgReq())
                    progReqNotificationTv.setVisibility(View.VISIBLE);
                else
                    progReqNotificationTv.setVisibility(View.GONE);
            }

            AppCompatTextView deleteButton = view.findViewById(R.id.deleteButton);

            if (deleteButton != null && deleteAction != null) {
                deleteButton.setOnClickListener(this::onItemClicked);
            }
            EKSlidableConstraintLayout contentContainer = view.findViewById(R.id.contentContainer);
            contentContainer.setOnClickListener(viewClickListener);
            contentContainer.reset();
            // rootView is replaced on each bind, so the pending listener measures the view bound
            // last.
            this.rootView = view;
            view.getViewTreeObserver().addOnGlobalLayoutListener(swipeLayoutListener);
        }
    }
}
