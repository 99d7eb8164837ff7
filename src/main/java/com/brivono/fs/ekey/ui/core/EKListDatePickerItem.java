/*
 * Shows a date row whose value text is a formatted time and, when editable, opens a date picker
 * fragment on tap. The fragment reports the chosen time through onDateChanged, which updates
 * currentTime and the visible text. originalTime is the saved baseline; a currentTime of 0 means
 * no date is set, and the picker then opens at defaultTime.
 */
package com.brivono.fs.ekey.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.fragments.EKDatePickerFragment;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.l;

public class EKListDatePickerItem extends EKListLabelValueItem implements EKListEditableItem, EKDatePickerFragment.Listener
{
    private long currentTime;
    private long originalTime;
    private long defaultTime;
    private UUObjectDelegate<Long> valueListener;
    private Activity activity;

    public EKListDatePickerItem(Activity activity, int labelResourcId, long originalTime, long defaultTime, @Nullable UUObjectDelegate<Long> valueListener, boolean editable)
    {
        // The value text is formatted from the starting time. The base click handler is null and
        // is set below only for editable rows.
        super(R.layout.listing_detail_item, labelResourcId, EKStrings.formatShowingNoteExpiration(originalTime), null);
        this.activity = activity;
        this.currentTime = this.originalTime = originalTime;
        this.defaultTime = defaultTime;

        // When not editable, valueListener and clickHandler stay null, so this item never opens a
        // picker.
        if (editable)
        {
            this.valueListener = valueListener;
            clickHandler = () -> showDatePicker();
        }
    }

    private void showDatePicker()
    {
        EKDatePickerFragment fragment = new EKDatePickerFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        // A time of 0 is treated as unset. For example, with currentTime 0 and defaultTime D, the
        // picker opens at D; with currentTime T it opens at T.
        args.putLong("EXTRA_INITIAL_TIME", (currentTime == 0) ? defaultTime : currentTime);
        fragment.setArguments(args);

        fragment.show(activity.getFragmentManager(), "datePicker");
    }

    //region Implementation EKDatePickerFragment.Listener
    @Override
    public void onDateChanged(long newTime)
    {
        // Called by the fragment, which received this item through setListener above.
        currentTime = newTime;
        l.b(valueListener, newTime);

        // valueView is null until the row has been bound at least once, so only the stored time is
        // updated then.
        if (valueView != null)
        {
            valueView.setText(EKStrings.formatShowingNoteExpiration(currentTime));
        }
    }
    //endregion

    //region Implements EKListItem
    @Override
    protected void setupView(View view)
    {
        super.setupView(view);

        // Either branch displays currentTime, because the two times are equal in the else case. A
        // rebound row therefore shows any unsaved pick.
        if (currentTime != originalTime)
        {
            valueView.setText(EKStrings.formatShowingNoteExpiration(currentTime));
        }
        else
        {
            valueView.setText(EKStrings.formatShowingNoteExpiration(originalTime));
        }
    }
    //endregion

    //region Implements EKListEditableItem
    @Override
    public boolean hasValueChanged()
    {
        return currentTime != originalTime;
    }

    @Override
    public void dataSaved()
    {
        originalTime = currentTime;
    }
    //endregion

    public long getEditValue()
    {
        return currentTime;
    }
}
