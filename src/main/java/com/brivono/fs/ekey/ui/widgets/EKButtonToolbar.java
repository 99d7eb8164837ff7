/*
 * A toolbar whose items are AppCompatButtons. addButton creates and styles a button, gives it an
 * id, records it in the inherited item list, adds it as a child and rebuilds the layout
 * constraints. Subclasses change the look through styleButton and the spacing through
 * getItemMargin.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;

public class EKButtonToolbar extends EKToolbar<AppCompatButton>
{
	public EKButtonToolbar(Context context)
	{
		super(context);
	}

	public EKButtonToolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EKButtonToolbar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Called for every new button before it is added. Subclasses override this to change the look
	 * and to attach behavior.
	 */
	protected void styleButton(@NonNull AppCompatButton button)
	{
		button.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_blue_button_states));
		button.setTextColor(getResources().getColor(R.color.white));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
	}

	@Override
	protected int getItemMargin()
	{
		return getResources().getDimensionPixelSize(R.dimen.button_bar_margin);
	}

	public AppCompatButton addButton(@NonNull String title)
	{
		// The id is derived from the current item count: the first button gets 1000 and the third
		// gets 1002. Clearing the item list therefore restarts ids at 1000.
		int uniqueId = 1000 + toolbarItems.size();
		AppCompatButton button = new AppCompatButton(getContext());
		button.setText(title);
		button.setId(uniqueId);
		styleButton(button);
		button.setElevation(0.f);
		toolbarItems.add(button);
		addView(button);
		// Runs after the button is both in the list and a child view, so the new button is
		// included when constraints are rebuilt.
		updateConstraints();
		return button;
	}

	public AppCompatButton addButton(@StringRes int titleResourceId)
	{
		return addButton(getResources().getString(titleResourceId));
	}
}
