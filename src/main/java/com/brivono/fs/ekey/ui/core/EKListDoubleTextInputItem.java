/*
 * A label row holding two text fields, start and end, each with its own input type, length limit,
 * allowed-character set and listener. Each side keeps an original value as a baseline and a
 * current value that its TextWatcher updates as the user types. setupView runs for every binding
 * of a possibly recycled row. It first removes the watcher left on each field, then writes text,
 * input type and filters, and then attaches a fresh watcher. hasValueChanged and dataSaved compare
 * and reset both sides together.
 */
package com.brivono.fs.ekey.ui.core;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKEditText;

import java.util.ArrayList;

import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.l;

public class EKListDoubleTextInputItem extends EKListLabelValueItem implements EKListEditableItem
{
    private int startInputType;
    private int startMaxLength;
    private String startAllowedChars;
    private String originalStartValue;
    /**
     * Current start text. It is updated only by the watcher, which exists only when startListener
     * is non-null.
     */
    private String startValue;
    private UUObjectDelegate<String> startListener;
    /**
     * Reference to the field from the most recent binding.
     */
    private EKEditText startEditText;

    private int endInputType;
    private int endMaxLength;
    private String endAllowedChars;
    private String originalEndValue;
    private String endValue;
    private UUObjectDelegate<String> endListener;
    private EKEditText endEditText;

    public EKListDoubleTextInputItem(int labelResId,
                                     String startValue,
                                     int startInputType,
                                     int startMaxLength,
                                     @Nullable String startAllowedChars,
                                     @Nullable UUObjectDelegate<String> startListener,

                                     int plusSymbolResId,
                                     String endValue,
                                     int endInputType,
                                     int endMaxLength,
                                     @Nullable String endAllowedChars,
                                     @Nullable UUObjectDelegate<String> endListener)
    {
        // plusSymbolResId is passed to the base class as the value resource, so the value text
        // view shows it between the two inputs.
        super(R.layout.double_text_input_cell, labelResId, plusSymbolResId, null);

        // Baseline and current value start equal on each side.
        this.originalStartValue = this.startValue = startValue;
        this.originalEndValue = this.endValue = endValue;

        this.startInputType = startInputType;
        this.startMaxLength = startMaxLength;
        this.startAllowedChars = startAllowedChars;
        this.startListener = startListener;

        this.endInputType = endInputType;
        this.endMaxLength = endMaxLength;
        this.endAllowedChars = endAllowedChars;
        this.endListener = endListener;
    }

    //region Filtering
    private CharSequence filterStartChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // The whole inserted chunk is rejected if any character in it is outside
        // startAllowedChars. Returning "" drops the insertion and returning null keeps it
        // unchanged, as the InputFilter contract requires. For example, with allowed "0123456789",
        // pasting "12a" inserts nothing.
        for (int i = start; i < end; i++)
        {
            if (startAllowedChars.indexOf(source.charAt(i)) == -1)
            {
                return "";
            }
        }

        return null;
    }

    /**
     * Same rule as filterStartChars, checked against endAllowedChars.
     */
    private CharSequence filterEndChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        for (int i = start; i < end; i++)
        {
            if (endAllowedChars.indexOf(source.charAt(i)) == -1)
            {
                return "";
            }
        }

        return null;
    }
    //endregion

    //region Getters & Setters
    public void setOriginalStartValue(@Nullable String originalStartValue)
    {
        // Only the baseline changes. This affects hasValueChanged, and setupView uses it only when
        // startValue is null.
        this.originalStartValue = originalStartValue;
    }

    public void setOriginalEndValue(@Nullable String originalEndValue)
    {
        this.originalEndValue = originalEndValue;
    }

    /**
     * Without a start listener no watcher updates startValue, so this returns the value given to
     * the constructor.
     */
    public String getStartText()
    {
        return startValue;
    }

    public String getEndText()
    {
        return endValue;
    }
    //endregion

    //region Implementation EKListItem
    @Override
    protected void setupView(View rootView)
    {
        super.setupView(rootView);

        // region Setup Start Text
        startEditText = rootView.findViewById(R.id.startInput);
        // The watcher from the earlier binding is removed before setText. Otherwise the text
        // written below would fire that watcher and overwrite the value of whichever item added
        // it.
        Object oldStartWatcher = startEditText.getTag(R.id.startInput);
        if (oldStartWatcher instanceof TextWatcher)
        {
            startEditText.removeTextChangedListener((TextWatcher) oldStartWatcher);
        }

        // The current value is preferred, then the original. If both are null, the field keeps
        // whatever text the recycled view already held.
        if (startValue != null)
        {
            startEditText.setText(startValue);
        }
        else if (originalStartValue != null)
        {
            startEditText.setText(originalStartValue);
        }

        // A value of 0 or less keeps the input type from the layout.
        if (startInputType > 0)
        {
            startEditText.setInputType(startInputType);
        }

        // The filter list is rebuilt on every binding. setFilters replaces the whole set, so an
        // empty array also clears filters left by an earlier binding.
        ArrayList<InputFilter> filters = new ArrayList<>();

        // A max length of 0 or less means no length limit.
        if (startMaxLength > 0)
        {
            filters.add(new InputFilter.LengthFilter(startMaxLength));
        }

        if (startAllowedChars != null)
        {
            // This filter runs only when an allowed-character set was given, so a null set allows
            // every character.
            filters.add(this::filterStartChars);
        }

        InputFilter[] filterArray = new InputFilter[filters.size()];
        filterArray = filters.toArray(filterArray);
        startEditText.setFilters(filterArray);

        if (startListener != null)
        {
            // addTextChangedListener adds a watcher rather than replacing one, so the watcher is
            // kept in a tag and removed on the next setupView of the same field.
            TextWatcher startWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // s is the whole field text after each edit, not just the changed part.
                    startValue = s.toString();
                    l.b(startListener, startValue);
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };
            startEditText.addTextChangedListener(startWatcher);
            startEditText.setTag(R.id.startInput, startWatcher);
        }
        //endregion

        // region Setup End Text
        endEditText = rootView.findViewById(R.id.endInput);
        // The end field repeats the start-field steps, keyed by its own tag id.
        Object oldEndWatcher = endEditText.getTag(R.id.endInput);
        if (oldEndWatcher instanceof TextWatcher)
        {
            endEditText.removeTextChangedListener((TextWatcher) oldEndWatcher);
        }

        if (endValue != null)
        {
            endEditText.setText(endValue);
        }
        else if (originalEndValue != null)
        {
            endEditText.setText(originalEndValue);
        }

        if (endInputType > 0)
        {
            endEditText.setInputType(endInputType);
        }

        // A new list is used so the start field's filters are not shared with the end field.
        filters = new ArrayList<>();

        if (endMaxLength > 0)
        {
            filters.add(new InputFilter.LengthFilter(endMaxLength));
        }

        if (endAllowedChars != null)
        {
            filters.add(this::filterEndChars);
        }

        filterArray = new InputFilter[filters.size()];
        filterArray = filters.toArray(filterArray);
        endEditText.setFilters(filterArray);

        // Without an end listener no watcher is attached, so endValue keeps its constructor value.
        if (endListener != null)
        {
            TextWatcher endWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    endValue = s.toString();
                    l.b(endListener, endValue);
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };
            endEditText.addTextChangedListener(endWatcher);
            endEditText.setTag(R.id.endInput, endWatcher);
        }
        //endregion
    }
    //endregion

    //region Implements EKListEditableItem
    @Override
    public boolean hasValueChanged()
    {
        // True if either side differs from its baseline.
        return (!UUString.areEqual(originalStartValue, startValue)) ||
               (!UUString.areEqual(originalEndValue, endValue));
    }

    @Override
    public void dataSaved()
    {
        // Both baselines move together, so a later edit on either side counts as a change again.
        this.originalStartValue = startValue;
        this.originalEndValue = endValue;
    }
    //endregion
}
