package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DimenRes;
import androidx.annotation.Dimension;

import com.brivono.fs.ekey.R;

/**
 * Empty spacer row whose height comes from a dimension resource or a pixel value, whichever was
 * set last.
 */
public class EKListBlankItem extends EKListItem
{
	//----------------------------------------------------------------------------------------------------------------
	// Private Fields
	//----------------------------------------------------------------------------------------------------------------

	private int heightResourceId;
	/**
	 * -1 means unset. Each source clears the other, so setupView uses only the most recent one.
	 */
	private int heightPixels;

	//----------------------------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------------------------

	public EKListBlankItem(@DimenRes int heightResourceId)
	{
		// Call to the inherited constructor with the blank item layout
		super(R.layout.list_blank_item, -1, null);

		// Set fields
		this.heightResourceId = heightResourceId;

		// Default to use resource if both are passed in
		this.heightPixels = -1;
	}


	//----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------------------------------------------------------------


	/**
	 * Set the height of the blank item to a specific dimension in pixels
	 *
	 * @param heightInPixels Dimension in pixels to set the height of the blank item.
	 */
	public void setHeightPixelDimension(@Dimension int heightInPixels)
	{
		// Clears the resource id so this value wins in setupView. A value of 0 or less leaves the
		// layout's own height.
		this.heightPixels = heightInPixels;

		// Default to use pixels if both are passed in
		this.heightResourceId = -1;
	}

	//----------------------------------------------------------------------------------------------------------------
	// EKListItem Overrides
	//----------------------------------------------------------------------------------------------------------------


	@Override
	protected void setupView(View view)
	{
		// Call inherited
		super.setupView(view);

		// Was a resource id provided to be used for height of the blank item?
		if (this.heightResourceId > 0)
		{
			// Set height to dimen specified in resource
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// A resource id above 0 counts as set and is checked first.
			layoutParams.height = view.getResources().getDimensionPixelSize(this.heightResourceId);
			// The params are set back so the view lays out again with the new height.
			view.setLayoutParams(layoutParams);
		}
		else if (this.heightPixels > 0)
		{
			// Set height to dimen specified in pixels
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = this.heightPixels;
			view.setLayoutParams(layoutParams);
		}
	}
}
