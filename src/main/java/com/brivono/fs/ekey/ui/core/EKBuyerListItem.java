/*
 * A list row showing the buyer's name in last-first order with a deleted icon, which appears only
 * for deleted buyers.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;

public class EKBuyerListItem extends EKListLabelValueIconItem {

    //region Member Variables

    private EKBuyer buyer;

    //endregion

    //region Constructors

    public EKBuyerListItem(@NonNull EKBuyer buyer, int index, Runnable clickHandler) {
        super(EKStrings.formatLastFirst(buyer), R.drawable.deleted, clickHandler);

        this.buyer = buyer;
    }

    //endregion

    //region EKListItem Overrides

    @Override
    protected void setupView(View view) {
        // Call base implementation first...
        super.setupView(view);

        final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // The null check lets this run with layouts that lack an icon view; INVISIBLE keeps the
        // icon's space so names line up either way.
        if (imageView != null)
            imageView.setVisibility(this.buyer.isDeleted() ? View.VISIBLE : View.INVISIBLE);
    }

    //endregion
}
