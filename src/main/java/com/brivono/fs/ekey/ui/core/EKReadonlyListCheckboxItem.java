/*
 * Displays a checkbox row the user cannot change. After the base checkbox item binds, the checkbox
 * is disabled, the row's click listener is removed and the background is set to white.
 */
package com.brivono.fs.ekey.ui.core;

import android.view.View;
import android.widget.CheckBox;

import com.brivono.fs.ekey.R;

public class EKReadonlyListCheckboxItem extends EKListCheckboxItem
{
    public EKReadonlyListCheckboxItem(int labelResId, boolean isChecked) {
        super(R.layout.list_readonly_checkbox_item, labelResId, isChecked, null);
    }

    @Override
    protected void setupView(View itemView)
    {
        super.setupView(itemView);

        CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
        checkBox.setEnabled(false);

        itemView.setOnClickListener(null);
        itemView.setBackgroundColor(itemView.getResources().getColor(R.color.white));
    }

}
