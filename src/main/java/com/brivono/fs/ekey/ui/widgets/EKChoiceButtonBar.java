/*
 * A single-choice segmented bar built on EKButtonToolbar. styleButton gives each button
 * selectable-state styling and makes this bar its click listener. A click marks that button
 * selected and every other one unselected, then reports the index to the listener if the selection
 * changed. setButtons replaces all buttons and selects the first, and a layout attribute can
 * pre-create a number of buttons labelled by their index.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

public class EKChoiceButtonBar extends EKButtonToolbar implements View.OnClickListener {
    public interface Listener {
        void onChoiceChanged(int choiceIndex);
    }

    private Listener listener;

    public EKChoiceButtonBar(Context context) {
        super(context);
        initLayout(null);
    }

    public EKChoiceButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(attrs);
    }

    public EKChoiceButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(attrs);
    }

    private void initLayout(@Nullable AttributeSet attrs) {
        setBackgroundColor(getResources().getColor(R.color.perrywinkle));

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EKChoiceButtonBar);
            // Reads the first attribute of the styleable as a button count, defaulting to 0. A
            // value of 3 creates buttons labelled "0", "1" and "2".
            int numBtn = typedArray.getInt(0, 0);
            for (int i = 0; i < numBtn; i++)
                addButton(String.valueOf(i));

            typedArray.recycle();
        }
    }

    private void notifyChoiceChanged(int index) {
        // A listener exception is logged instead of thrown, so it cannot break the selection
        // update in onClick.
        try {
            if (listener != null)
                listener.onChoiceChanged(index);
        } catch (Exception ex) {
            UULog.error(getClass(), "notifyChoiceChanged", ex);
        }
    }

    @Override
    protected int getItemMargin() {
        return getResources().getDimensionPixelSize(R.dimen.choice_border_border_width);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof AppCompatButton) {
            // This records the clicked button's state before the loop. The loop always leaves a
            // listed button selected, so the listener fires only when the button was not selected
            // before. For example, with A selected, tapping B reports 1, and tapping B again
            // reports nothing.
            boolean deselect = view.isSelected();

            int choice = -1;
            for (int i = 0; i < toolbarItems.size(); i++) {
                View toolbarItem = toolbarItems.get(i);
                toolbarItem.setSelected(view == toolbarItem);

                // A button that is not in the item list ends up unselected and leaves choice at
                // -1.
                if (view == toolbarItem)
                    choice = i;
            }

            if (deselect != view.isSelected()) {
                notifyChoiceChanged(choice);
            }
        }
    }

    public void setButtons(@NonNull ArrayList<String> symbols) {
        // Clearing both the list and the child views restarts the derived ids at 1000. Selecting
        // index 0 afterwards notifies the listener unless the list is empty.
        toolbarItems.clear();
        removeAllViews();

        for (String symbol : symbols)
            addButton(symbol);

        setSelectionIndex(0);
    }

    public void setButtons(int resId) {
        toolbarItems.clear();
        removeAllViews();

        // Same as the list version, with labels taken from a string-array resource.
        String[] symbols = getResources().getStringArray(resId);
        for (String symbol : symbols)
            addButton(symbol);

        setSelectionIndex(0);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setSelectionIndex(int index) {
        // An out-of-range index, including any index on an empty bar, is ignored. Valid indexes go
        // through onClick, so the listener hears only real changes.
        if (index >= 0 && index < toolbarItems.size()) {
            onClick((View) toolbarItems.get(index));
        }
    }

    @Override
    protected void styleButton(@NonNull AppCompatButton button) {
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.choice_button_states));
        button.setTextColor(getResources().getColorStateList(R.color.choice_button_text_colors));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Because addButton calls styleButton for each button, every button is wired to onClick
        // here.
        button.setOnClickListener(this);
    }
}
