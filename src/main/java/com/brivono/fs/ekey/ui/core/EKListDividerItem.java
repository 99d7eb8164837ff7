/*
 * A thin divider row whose height and colour can be overridden per instance; a null field keeps
 * the value from the layout.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

public class EKListDividerItem extends EKListItem
{
    private Integer height;
    private Integer backgroundColor;

    public EKListDividerItem()
    {
        this(null, null);
    }

    public EKListDividerItem(Integer height)
    {
        this(height, null);
    }

    public EKListDividerItem(Integer height, Integer backgroundColor)
    {
        // The label id of -1 is not positive, so the base setupView writes an empty label if the
        // layout has one.
        super(R.layout.list_divider_item, -1, null);
        this.height = height;
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected void setupView(View view)
    {
        super.setupView(view);

        View divider = view.findViewById(R.id.divider);
        // Only a positive height is applied; null or 0 keeps the layout's own height.
        if (height != null && height > 0)
        {
            // The cast requires the divider's parent in list_divider_item to be a
            // ConstraintLayout.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)divider.getLayoutParams();
            lp.height = height;
            divider.setLayoutParams(lp);
        }

        if (backgroundColor != null)
        {
            divider.setBackgroundColor(backgroundColor);
        }
    }
}
