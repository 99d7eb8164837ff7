package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.device.EKTimeAccess;

/**
 * Time picker dialog with optional exclusive bounds. Minute changes snap to quarter hours.
 */
public class EKTimeAccessDialog extends DialogFragment implements TimePicker.OnTimeChangedListener
{
	// Static Functions

	public static EKTimeAccessDialog newInstance(int titleResourceId, int hour, int minute,
												 int minTime, int maxTime,
												 boolean is24HourView,
												 @NonNull Listener listener)
	{
		EKTimeAccessDialog instance = new EKTimeAccessDialog();

		// Capture listener; it is not kept in the arguments, so a dialog the system rebuilds gets
		// it back through setListener.
		instance.listener = listener;

		// Update fragment
		Bundle bundle = new Bundle();

		bundle.putInt("title_resource_id", titleResourceId);

		bundle.putInt("hour", hour);
		bundle.putInt("minute", minute);

		// Bounds use the same units as EKTimeAccess.calculateTime; -1 means no bound on that side.
		bundle.putInt("min_time", minTime);
		bundle.putInt("max_time", maxTime);

		bundle.putBoolean("is_24_hour", is24HourView);

		instance.setArguments(bundle);

		return(instance);
	}

	public interface Listener
	{
		void onTimeAccessSaved(int hour, int minute);
		void onTimeAccessCancelled();
	}

	public void setListener(@NonNull Listener listener)
	{
		this.listener = listener;
	}

	// Private Variables

	private			Listener			listener;

	private			int					titleResourceId;

	private			int					initialHour;
	private			int					initialMinute;

	private			int					hour;
	private			int					minute;

	private			int					minTime;
	private			int					maxTime;

	private			AppCompatTextView	inputHint;
	private			AppCompatButton		okButton;

	// Private Functions

	private boolean isTimeChanged()
	{
		return((initialHour != hour) || (initialMinute != minute));
	}

	/**
	 * Both bounds are exclusive. A time equal to minTime or to maxTime is invalid.
	 */
	private boolean isTimeValid()
	{
		boolean timeValid = false;

		int time = EKTimeAccess.calculateTime(hour, minute);

		// A limit of -1 means no limit on that side
		if (minTime != -1)
		{
			// Check earliest over latest
			if(time > minTime)
			{
				// We have a basis of -
				if (maxTime != -1)
				{
					// Is earliest less than latest?
					if (time < maxTime)
						timeValid = true;
				}
				else
					timeValid = true;
			}
		}
		else if(maxTime != -1)
		{
			// Is earliest less than latest?
			if (time < maxTime)
				timeValid = true;
		}
		else
			timeValid = true;

		return(timeValid);
	}

	private void updateOkState()
	{
		// Show the hint while the time is invalid; only enable OK for a valid change
		inputHint.setVisibility(isTimeValid() ? View.INVISIBLE : View.VISIBLE);

		// OK needs a change and a valid time, so reopening on the initial value leaves it
		// disabled.
		okButton.setEnabled(isTimeChanged() && isTimeValid());
	}

	private void onCancelled()
	{
		if (listener != null)
			listener.onTimeAccessCancelled();

		dismiss();
	}

	private void notifySaved()
	{
		if (listener != null)
			listener.onTimeAccessSaved(hour, minute);

		dismiss();
	}

	private void onOkClicked(View view)
	{
		notifySaved();
	}

	private void onCancelClicked(View view)
	{
		onCancelled();
	}

	// Override Functions

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call super
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.time_picker);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		boolean	is24HourView = false;

		// Inflate view
		View view = inflater.inflate(R.layout.dialog_edit_time_access, container, false);

		// Has data been passed for us to edit?
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			titleResourceId = arguments.getInt("title_resource_id");

			initialHour = arguments.getInt("hour");
			hour = initialHour;

			initialMinute = arguments.getInt("minute");
			minute = initialMinute;

			minTime = arguments.getInt("min_time");
			maxTime = arguments.getInt("max_time");

			is24HourView = arguments.getBoolean("is_24_hour");
		}

		// Configure labels
		AppCompatTextView titleLabel = (AppCompatTextView) view.findViewById(R.id.titleLabel);

			titleLabel.setText(titleResourceId);

		// Hint
		inputHint = (AppCompatTextView) view.findViewById(R.id.inputHint);

		// Specify value
		TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);

			// This only forces 24-hour mode on; otherwise the picker keeps its default.
			if (is24HourView)
				timePicker.setIs24HourView(Boolean.TRUE);

		// Buttons
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(clickedView -> onCancelClicked(clickedView));

		okButton = (AppCompatButton) view.findViewById(R.id.okButton);
		okButton.setOnClickListener(clickedView -> onOkClicked(clickedView));

		// See when the time is changed
		timePicker.setOnTimeChangedListener(this);

		// Load initial hour/min
		timePicker.setCurrentHour(initialHour);
		timePicker.setCurrentMinute(initialMinute);

		// Run it explicitly so the hint and OK state are right even if no change event fires.
		updateOkState();

		return(view);
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int iHour, int iMinute)
	{
		// Always work about the current hour
		hour = iHour;

		// Detect if the user wants to go up or down
		int direction = minute - iMinute;

		// Special case going from 00 to 59
		if ((minute == 0) && (iMinute == 59))
			direction = 1;

		// Pick a sane(?) selection on 15 minute boundaries - as the user continues to change it will "feel" better
		if (direction > 0)
		{
			if (iMinute < 15)
				iMinute = 0;
			else if (iMinute < 30)
				iMinute = 15;
			else if (iMinute < 45)
				iMinute = 30;
			else if (iMinute < 60)
				iMinute = 45;
		}
		else if (direction < 0)
		{
			// Going up past 45 wraps the minute to 0; the hour is not advanced here. For example
			// 45 to 46 gives 0.
			if (iMinute > 45)
				iMinute = 0;
			else if (iMinute > 30)
				iMinute = 45;
			else if (iMinute > 15)
				iMinute = 30;
			else if (iMinute > 0)
				iMinute = 15;
		}

		// Always work on a 15 minute increment
		minute = iMinute;

		// Set it on the UI - removing listener so it doesn't get called recursively
		timePicker.setOnTimeChangedListener(null);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(this);

		updateOkState();
	}
}
