package com.brivono.fs.ekey.ui.core;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.device.EKTimeAccess;
import com.brivono.fs.ekey.ui.fragments.EKTimeAccessDialog;

import java.util.Date;
import java.util.TimeZone;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

/**
 * List row that edits one time-access window. The checkbox turns access on or off, and the two
 * times in the value text open pickers. Edits go to editValue, and savedValue is the baseline for
 * hasValueChanged.
 */
public class EKEditTimeAccessListItem extends EKListLabelValueItem implements EKListEditableItem
{
	// Private Fields
	private FragmentActivity activity;
	private int startRequestCode;
	private int endRequestCode;
	private EKTimeAccess savedValue;
	private EKTimeAccess editValue;
	private UUObjectDelegate<EKTimeAccess> valueListener;
	private boolean inputEnabled;
	private CheckBox checkBox;
	private int dayFlags;


	/**
	 * This is the default constructor.
	 *
	 * @param activity			 The hosting activity.
	 * @param labelResourceId	 The resource ID of the list item label.
	 * @param startRequestCode	 A request code for the start time picker.
	 * @param endRequestCode		A request code for the end time picker.
	 * @param dayFlags              A flag value defining the days of the week for this time-availability.
	 * @param value              initial value
	 * @param valueListener      A callback object that will be called with the new value.
	 */
	public EKEditTimeAccessListItem(@NonNull FragmentActivity activity, int labelResourceId, int startRequestCode, int endRequestCode, int dayFlags, EKTimeAccess value, @Nullable UUObjectDelegate<EKTimeAccess> valueListener)
	{
		// Set resources
		super(R.layout.edit_timed_access_list_item, labelResourceId, -1, null);

		// Set fields
		this.activity = activity;
		this.startRequestCode = startRequestCode;
		this.endRequestCode = endRequestCode;
		this.dayFlags = dayFlags;
		// Each field gets its own EKTimeAccess object, so edits to editValue are compared against
		// a separate baseline.
		this.savedValue = new EKTimeAccess(value);
		this.editValue = new EKTimeAccess(value);
		this.valueListener = valueListener;
		this.inputEnabled = true;

		// A picker the system rebuilt with the screen (after a rotation, say) has lost its
		// listener. One this row opened, titled with one of its request codes, saves into this row
		// as one opened by a tap does.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			int requestCode = (fragment instanceof EKTimeAccessDialog) ? fragment.requireArguments().getInt("title_resource_id") : -1;
			if ((requestCode == startRequestCode) || (requestCode == endRequestCode))
			{
				((EKTimeAccessDialog) fragment).setListener(new EKTimeAccessDialog.Listener()
				{
					@Override
					public void onTimeAccessSaved(int hour, int min)
					{
						// Set the time the picker edits
						if (requestCode == startRequestCode)
							editValue.setStartTime(hour, min);
						else
							editValue.setEndTime(hour, min);

						// Update UI with new time
						notifyValueChanged();
						updateValueText();
					}

					@Override
					public void onTimeAccessCancelled()
					{
						// Nothing
					}
				});
			}
		}
	}

	private void onEnabledChanged(CompoundButton compoundButton, boolean isChecked)
	{
		// Turning access on applies this row's day flags and then the defaults. Turning it off
		// marks the value unused. Either way the text is rebuilt and the listener is told.
		if (isChecked)
		{
			// Set default on value
			editValue.setDayFlags(dayFlags);
			editValue.setToDefaults();
		}
		else
		{
			// Set off value
			editValue.setToUnused();
		}

		// Update the value view
		updateValueText();

		// Notify
		notifyValueChanged();
	}

	/**
	 * A tap anywhere on the row flips the checkbox, and its change listener then runs
	 * onEnabledChanged.
	 */
	private void onRowClicked(View view)
	{
		// Toggle checkbox
		checkBox.setChecked(!checkBox.isChecked());
	}

	private void notifyValueChanged()
	{
		// Notify
		l.b(valueListener, editValue);
	}

	/**
	 * Rebuilds the value text. When access is enabled, the text is "start - end" with each time as
	 * its own clickable span that opens a picker bounded by the other time.
	 */
	private void updateValueText()
	{
		// Text color depends on whether input is enabled
		int textColor = valueView.getResources().getColor(inputEnabled ? R.color.dark_grey : R.color.cool_grey);

		if (!editValue.isEnabled())
		{
			// No access
			valueView.setText(R.string.no_access);
			valueView.setTextColor(textColor);
		}
		else
		{
			// Calculate start and end dates
			Date startDate = UUDate.fromHourAndMinute(editValue.getStartHour(), editValue.getStartMinute(), TimeZone.getDefault());
			Date endDate = UUDate.fromHourAndMinute(editValue.getEndHour(), editValue.getEndMinute(), TimeZone.getDefault());
			// This is captured by both span handlers, so the pickers use the same 12/24-hour
			// format as the text shown.
			boolean is24HourTime = DateFormat.is24HourFormat(context);

			// Format times using the device's 12/24-hour setting
			String timeFormat = is24HourTime ? "HH:mm" : "h:mm a";
			String startText = UUDate.formatDate(startDate, timeFormat, TimeZone.getDefault());
			String endText = UUDate.formatDate(endDate, timeFormat, TimeZone.getDefault());

			// Create text
			String fullText = String.format("%s - %s", startText, endText);

			// Build spannable
			SpannableString text = new SpannableString(fullText);

			// Create span click listener for start time
			ClickableSpan startTimeClick = new ClickableSpan()
			{
				@Override
				public void onClick(@NonNull View view)
				{
					// Show dialog if enabled
					if (inputEnabled)
					{
						// Show the time-access dialog limited by the end time
						EKTimeAccessDialog.newInstance(startRequestCode, editValue.getStartHour(), editValue.getStartMinute(), -1, EKTimeAccess.calculateTime(editValue.getEndHour(), editValue.getEndMinute()), is24HourTime, new EKTimeAccessDialog.Listener()
						{
							@Override
							public void onTimeAccessSaved(int hour, int min)
							{
								// Set time
								editValue.setStartTime(hour, min);

								// Update UI with new time
								notifyValueChanged();
								// Rebuilding the text replaces both spans, so the next tap passes
								// the updated limits to the picker.
								updateValueText();
							}

							@Override
							public void onTimeAccessCancelled()
							{
								// Nothing
							}
						}).show(activity.getSupportFragmentManager(), "EditStartTime");
					}
				}

				@Override
				public void updateDrawState(@NonNull TextPaint ds)
				{
					// Runs on every draw. It removes the link underline and link color so the
					// times look like the rest of the grey text.
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					ds.setColor(textColor);
				}
			};

			// Create span click listener for end time
			ClickableSpan endTimeClick = new ClickableSpan()
			{
				@Override
				public void onClick(@NonNull View view)
				{
					// Show dialog if enabled
					if (inputEnabled)
					{
						// Show the time-access dialog limited by the start time
						EKTimeAccessDialog.newInstance(endRequestCode, editValue.getEndHour(), editValue.getEndMinute(), EKTimeAccess.calculateTime(editValue.getStartHour(), editValue.getStartMinute()), -1, is24HourTime, new EKTimeAccessDialog.Listener()
						{
							@Override
							public void onTimeAccessSaved(int hour, int min)
							{
								// Set time
								editValue.setEndTime(hour, min);

								// Update UI with new time
								notifyValueChanged();
								updateValueText();
							}

							@Override
							public void onTimeAccessCancelled()
							{
								// Nothing
							}
						}).show(activity.getSupportFragmentManager(), "EditEndTime");
					}
				}

				@Override
				public void updateDrawState(@NonNull TextPaint ds)
				{
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					ds.setColor(textColor);
				}
			};

			// Calculate useful offsets
			int startTimeLength = startText.length();
			// For "9:00 AM - 5:30 PM" the start span covers 0 to 7 and the end span covers 10 to
			// 17.
			int endTimeStartIndex = fullText.length() - endText.length();
			int endTimeEndIndex = fullText.length();

			// Set main color
			text.setSpan(new ForegroundColorSpan(textColor), 0, endTimeEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Set spans and colors
			text.setSpan(startTimeClick, 0, startTimeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(endTimeClick, endTimeStartIndex, endTimeEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Update text view
			valueView.setText(text);
			// LinkMovementMethod routes taps to the ClickableSpans. Without it the spans are drawn
			// but onClick never fires.
			valueView.setClickable(true);
			valueView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}



	//----------------------------------------------------------------------------------------------------------------
	// EKListEditableItem Implementation
	//----------------------------------------------------------------------------------------------------------------

	@Override
	public void dataSaved()
	{
		// Keep a copy so later edits are detected
		savedValue = new EKTimeAccess(editValue);
	}

	/**
	 * Returns the live edit object itself, so changes made through it count in hasValueChanged.
	 */
	public EKTimeAccess getValue()
	{
		// Return value
		return editValue;
	}

	/**
	 * The baseline is the value from construction or from the last dataSaved.
	 */
	@Override
	public boolean hasValueChanged()
	{
		// Return true if value has changed
		return !savedValue.equals(editValue);
	}

	//----------------------------------------------------------------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------------------------------------------------------------

	/**
	 * Sets whether the input view is enabled for input.
	 *
	 * @param enabled true if it is enabled.
	 */
	public void setInputEnabled(boolean enabled)
	{
		// Set field
		inputEnabled = enabled;
	}


	//----------------------------------------------------------------------------------------------------------------
	// EKListLabelValueItem Overrides
	//----------------------------------------------------------------------------------------------------------------

	@Override
	protected void setupView(View view)
	{
		// Call inherited
		super.setupView(view);

		// Set view and watch for changes
		checkBox = view.findViewById(R.id.enabledCheckbox);
		// The checked state is set before this item's listener is attached, so this call does not
		// run onEnabledChanged and reset the value to defaults.
		checkBox.setChecked(editValue.isEnabled());
		checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onEnabledChanged(compoundButton, isChecked));

		// Watch for row clicks
		view.setOnClickListener(v -> onRowClicked(v));

		// Update text
		updateValueText();

		// Is input enabled?
		checkBox.setEnabled(inputEnabled);
		checkBox.setAlpha(inputEnabled ? 1 : .5f);

		// setInputEnabled only stores the flag. It takes effect on the next setupView or
		// updateValueText. When disabled, the row listener set above is removed again.
		if (inputEnabled)
		{
			// Use button drawable
			view.setBackground(view.getResources().getDrawable(R.drawable.home_toolbar_button_states));
		}
		else
		{
			// No row clicks, plain background
			view.setOnClickListener(null);
			view.setBackgroundColor(view.getResources().getColor(R.color.white));
		}
	}
}
