/*
 * Shows a date picker that starts on the date from the INITIAL_TIME argument, or on today when
 * that value is missing or not positive, and disables earlier days. The picked day is turned into
 * a millisecond time in the default time zone and passed to the listener set through setListener,
 * if there is one.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import uu.toolbox.core.UUDate;

public class EKDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    public static final String INITIAL_TIME = "EXTRA_INITIAL_TIME";

    public interface Listener
    {
        void onDateChanged(long time);
    }

    // The instance of the object to notify when the date has been changed
    private Listener listener;


    ////
    //// OVERRIDES
    ////
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        long initialTime = System.currentTimeMillis();
        Bundle args = getArguments();
        if (args != null)
        {
            long temp = args.getLong(INITIAL_TIME);
            // A zero or negative value, including the 0 returned when the key is absent, falls
            // back to the current time.
            if (temp > 0)
                initialTime = temp;
            else
                initialTime = System.currentTimeMillis();
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(initialTime);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker picker = dialog.getDatePicker();
        // One second before now still lies within today, so today stays selectable while earlier
        // days are disabled.
        picker.setMinDate(System.currentTimeMillis() - 1000);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // The zero-based month from DatePicker is passed to UUDate.fromYearMonthDay unchanged.
        long selectedTime = UUDate.fromYearMonthDay(year, month, day, TimeZone.getDefault()).getTime();

        if (listener != null)
        {
            // Update the activity with the new time.
            listener.onDateChanged(selectedTime);
        }
    }

    public void setListener(@Nullable Listener listener)
    {
        this.listener = listener;
    }
}
