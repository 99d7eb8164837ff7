/*
 * A label-value row that also shows an icon, taken from a bitmap or a drawable resource id. Its
 * constructors pick different layouts and label and value sources, and some leave iconResId at its
 * default of 0. setupView runs the base label-value binding first and then fills the icon view
 * when the layout has one.
 */
package com.brivono.fs.ekey.ui.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.brivono.fs.ekey.R;

public class EKListLabelValueIconItem extends EKListLabelValueItem
{
    /**
     * Set to -1 for no icon. The constructors taking a layout id with a bitmap, or with label text
     * only, leave it at 0.
     */
    private int iconResId;
    private Bitmap iconBitmap;

    public EKListLabelValueIconItem(int labelResourcId, int valueResourcId, int iconResId)
    {
        this(labelResourcId, valueResourcId, iconResId, null);
    }

    public EKListLabelValueIconItem(int layoutId, Bitmap iconBitmap, Runnable clickHandler)
    {
        // The label id of -1 and the null value leave both texts empty, so only the bitmap carries
        // content.
        super(layoutId, -1, null, clickHandler);
        this.iconBitmap = iconBitmap;
    }

    public EKListLabelValueIconItem(int labelResourcId, int valueResourcId, int iconResId, Runnable clickHandler)
    {
        this(R.layout.list_label_value_icon_item, labelResourcId, valueResourcId, iconResId, clickHandler);
    }

    public EKListLabelValueIconItem(String labelText, int iconResId, Runnable clickHandler)
    {
        // Uses the buyer_list_item layout, with no value text.
        super(R.layout.buyer_list_item, labelText, null, clickHandler);
        this.iconResId = iconResId;
    }

    public EKListLabelValueIconItem(int layoutId, String labelText, Runnable clickHandler)
    {
        super(layoutId, labelText, null, clickHandler);
    }

    public EKListLabelValueIconItem(int layoutId, String labelText, String valueText, Runnable clickHandler)
    {
        super(layoutId, labelText, valueText, clickHandler);
        this.iconResId = -1;
    }

    public EKListLabelValueIconItem(int layoutId, int labelResourcId, String valueText, int iconResId, Runnable clickHandler)
    {
        super(layoutId, labelResourcId, valueText, clickHandler);
        this.iconResId = iconResId;
    }

    public EKListLabelValueIconItem(int layoutId, int labelResourcId, int valueResourcId, int iconResId, Runnable clickHandler)
    {
        super(layoutId, labelResourcId, valueResourcId, clickHandler);
        this.iconResId = iconResId;
    }

    @Override
    protected void setupView(View view)
    {
        super.setupView(view);
        ImageView iconView = view.findViewById(R.id.icon);
        // Layouts without an icon view skip the icon entirely.
        if (iconView != null)
        {
            // A bitmap takes precedence over the resource id.
            if (iconBitmap != null)
            {
                iconView.setImageBitmap(iconBitmap);
            }
            else if (iconResId != -1)
            {
                // This branch runs for every id other than -1, including the default 0.
                iconView.setImageResource(iconResId);
            }
        }
    }
}
