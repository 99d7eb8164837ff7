package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.Button;

import com.brivono.fs.ekey.R;

/**
 * List row showing one button. The click listener goes on the button, not the row.
 */
public class EKListButtonItem extends EKListItem
{
	/**
	 * This is the default constructor.
	 *
	 * @param layoutResourceId   The resource ID of the layout used for the item.
	 * @param labelResourceId	The resource ID of the list item button.
	 * @param onClickListener	A listener to be called when the user releases the button.
	 */
	public EKListButtonItem(int layoutResourceId, int labelResourceId, Runnable onClickListener)
	{
		// Call to the default constructor with button specification and click listener
		super(layoutResourceId, labelResourceId, onClickListener);
	}

	//----------------------------------------------------------------------------------------------------------------
	// EKListItem Overrides
	//----------------------------------------------------------------------------------------------------------------

	@Override
	protected void setupView(View view)
	{
		// Call inherited
		super.setupView(view);

		// Has a button field?
		Button button = (Button) view.findViewById(R.id.button);
		// Layouts without R.id.button are skipped. labelText wins over labelResourcId, and with
		// neither set the layout's text stays.
		if (button != null)
		{
			// Using string?
			if (this.labelText != null)
			{
				// Use string
				button.setText(this.labelText);
			}
			else if(this.labelResourcId > 0)
			{
				// Use resource
				button.setText(this.labelResourcId);
			}

			// Attach click listener
			button.setOnClickListener(this.viewClickListener);
		}
	}
}
