package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

public class EKIndentedListDividerItem extends EKListDividerItem
{
    @Override
    protected void setupView(View view)
    {
        // Call the super
        super.setupView(view);

        // Override the layout params of the divider view to indent it by set amount.
        View dividerView = view.findViewById(R.id.divider);
        // The cast requires the divider to sit in a ConstraintLayout. Any other parent throws
        // ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dividerView.getLayoutParams();
        int spacing = view.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_divider_inset);
        // A start margin follows layout direction, so the indent moves to the right side in
        // right-to-left layouts.
        params.setMarginStart(spacing);
        dividerView.setLayoutParams(params);
    }
}
