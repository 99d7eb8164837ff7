/*
 * Builds a section header row with an arrow icon whose direction shows whether the section is
 * open. The inherited setup runs first, and then the icon is rotated from the expanded flag given
 * to the constructor.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.ImageView;

import com.brivono.fs.ekey.R;

public class EKExpandableSectionHeaderItem extends EKListLabelValueIconItem
{
    private boolean expanded = false;

    public EKExpandableSectionHeaderItem(int labelResourceId, boolean expanded, Runnable viewClickListener)
    {
        // Call default constructor
        super(R.layout.expandable_section_header, labelResourceId, -1, R.drawable.arrow_white, viewClickListener);

        // Set field
        this.expanded = expanded;
    }

 	@Override
	protected void setupView(View view)
	{
        // Call inherited
        super.setupView(view);

		// Update icon
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// Layouts without an icon view keep their default look.
		if (imageView != null)
		{
		    // Both branches set an absolute angle (270 when expanded, 90 when collapsed), so the
		    // icon never keeps a rotation from an earlier setup of the same view.
		    if (expanded) imageView.setRotation(270);
		    else imageView.setRotation(90);
		}
	}
}
