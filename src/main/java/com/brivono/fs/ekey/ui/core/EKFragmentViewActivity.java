package com.brivono.fs.ekey.ui.core;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brivono.fs.ekey.R;

/**
 * This class is the base for activities that have an activity_fragment_view
 * layout as a container.
 */
public abstract class EKFragmentViewActivity extends EKBaseActivity
{
	/**
	 * The layout comes from getLayoutResourceId, so subclasses change the container by overriding
	 * that method.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// Call to inherited to do work
		super.onCreate(savedInstanceState);

		// Set view
		setContentView(getLayoutResourceId());
	}

	/**
	 * Every call sets the title and runs setupContent, so calling it again runs setupContent
	 * again.
	 */
	@Override
	public void setContentView(int layoutResId)
	{
		// Call to inherited to do work
		super.setContentView(layoutResId);

		// Has title?
		int titleResourceId = getTitleResourceId();

		// A value of 0 or less leaves the header title unchanged.
		if (titleResourceId > 0)
		{
			// Show title
			navHeader.setTitle(titleResourceId);
		}

		// Setup
		setupContent();
	}

	/**
	 * Gets the layout resource ID for the activity being created.  Override this to provide a different container.
	 * 
	 * @return Layout resource ID for the activity being created.
	 */
	protected int getLayoutResourceId()
	{
		// Give default
		return R.layout.activity_fragment_view;
	}

	/**
	 * Return 0 for no title.
	 */
	@StringRes
	protected abstract int getTitleResourceId();

	/**
	 * Setups up the layout after the base view is ready.
	 */
	protected void setupContent()
	{
		// Nothing by default
	}
}
