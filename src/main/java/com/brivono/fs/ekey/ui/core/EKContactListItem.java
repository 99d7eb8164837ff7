/*
 * List row for one buyer: the base label/value item gets the display name, the email and the click
 * action. When the view is set up, the label and value are filled again from the buyer, and a
 * prompt string replaces the email if it is empty.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;

import uu.toolbox.core.UUString;

/**
 * Item for use on general list with a detail view
 */
public class EKContactListItem extends EKListLabelValueItem {
	private final EKBuyer buyer;

	public EKContactListItem(@NonNull EKBuyer buyer, Runnable onClicked) {
		super(R.layout.contact_list_item, buyer.getDisplayName(), buyer.getEmail(), onClicked);

		this.buyer = buyer;
	}

	@Override
	protected void setupView(View view) {
		super.setupView(view);

		if(buyer != null) {
			AppCompatTextView label = view.findViewById(R.id.label);
			AppCompatTextView valueText = view.findViewById(R.id.value);

			label.setText(buyer.getDisplayName());
            // If UUString.isNotEmpty fails for the email, the row shows the need_email string
            // rather than a blank value.
            if (UUString.isNotEmpty(buyer.getEmail()))
                valueText.setText(buyer.getEmail());
            else
                valueText.setText(R.string.need_email);
		}
	}
}
