/*
 * Inflates a layout holding one EKEditText and relays its text to a single Listener in two ways.
 * Every change to the text goes to onSearchTextChanged, and the keyboard's search action hides the
 * keyboard and sends the text to onSearchTapped. Both paths skip the callback while no listener is
 * set. Every constructor runs initViews, so the watcher and the action handler are attached before
 * the view is used.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

/**
 * Search box placed in a list header. Every edit and every keyboard search action is passed to
 * the Listener with the full text.
 */
public class EKSearchBar extends ConstraintLayout {

    /**
     * Receives the search text.
     */
    public interface Listener {
        void onSearchTapped(@NonNull String searchText);

        void onSearchTextChanged(@NonNull String searchText);
    }

    private EKEditText searchInput;
    private Listener listener;

    private void initViews() {
        ViewGroup.inflate(getContext(), R.layout.ek_search_bar, this);
        searchInput = findViewById(R.id.searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after each edit, including one made in code such as clearing the field,
                // and passes the whole current text rather than only the changed part.
                if (listener != null) {
                    listener.onSearchTextChanged(s.toString());
                }
            }
        });
        searchInput.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * The keyboard's search key hides the keyboard and reports the text as tapped.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flag 0 hides the keyboard using the window token of the field that sent the
                // action.
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }
            if (listener != null) {
                listener.onSearchTapped(textView.getText().toString());
            }
            // True marks the search action as handled, so the editor does no default handling; any
            // other action returns false and keeps the default.
            return true;
        }
        return false;
    }

    public EKSearchBar(Context context) {
        super(context);
        initViews();
    }

    public EKSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EKSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }
}
