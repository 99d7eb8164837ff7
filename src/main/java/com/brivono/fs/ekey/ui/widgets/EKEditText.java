package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text used across the app. It can swap its start drawable at run time, and a multi-line
 * field can be told to show the keyboard's action key instead of Enter.
 */
public class EKEditText extends AppCompatEditText {

    private boolean disallowImeEnter = false;

    public EKEditText(Context context) {
        super(context);
    }

    public EKEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EKEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the start drawable and keeps the other three. Null removes it.
     */
    public void setDynamicStartDrawable(@Nullable Drawable drawable) {
        Drawable[] drawables = getCompoundDrawablesRelative();
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    /**
     * When set, the keyboard shows the field's IME action (for example Done) in place of Enter,
     * so no line break can be typed from the keyboard.
     */
    public void setDisallowImeEnter(boolean disallowImeEnter) {
        this.disallowImeEnter = disallowImeEnter;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (disallowImeEnter) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }
}
