/*
 * Builds a row of five buttons and forwards each tap to a single Listener, ignoring taps while no
 * listener is set. Every constructor runs initButtons, which creates the buttons in display order
 * through addButton. It keeps the Update and Alert buttons in fields so refreshUi and
 * showAlertSuccess can restyle them later. Each button's id comes from its position in the
 * inherited toolbarItems list, and updateConstraints runs once all five are added.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;

/**
 * Bottom toolbar shown on most screens: Update, Alert, Flashlight, SupraWEB and More. Taps go to
 * the Listener, which EKBaseActivity implements.
 */
public class EKFooterToolbar extends EKToolbar<AppCompatButton> {

    /**
     * Told which toolbar button was tapped.
     */
    public interface Listener {
        void onToolbarUpdate();

        void onToolbarAlert();

        void onToolbarFlashlight();

        void onToolbarSupraweb();

        void onToolbarMore();
    }

    private Listener listener;
    private AppCompatButton updateButton;
    private AppCompatButton alertButton;

    private void initButtons() {
        setBackgroundColor(getResources().getColor(R.color.white));
        // Icon id 0 gives the Update button no top drawable, unlike the other four; its colour
        // instead carries the key state through refreshUi.
        updateButton = addButton(R.string.ek_footer_update, 0, () -> listener.onToolbarUpdate());
        alertButton = addButton(R.string.glossary_item_title_alert, R.drawable.alert_blue, () -> listener.onToolbarAlert());
        addButton(R.string.glossary_item_title_flashlight, R.drawable.flashlight_blue, () -> listener.onToolbarFlashlight());
        addButton(R.string.supraweb, R.drawable.supra_web, () -> listener.onToolbarSupraweb());
        addButton(R.string.ek_footer_more, R.drawable.more_blue, () -> listener.onToolbarMore());
        // Runs only after the last addButton call, so every button is already in toolbarItems and
        // added as a child.
        updateConstraints();
    }

    private AppCompatButton addButton(@StringRes int titleResourceId, @DrawableRes int iconResourceId, @NonNull Runnable action) {
        AppCompatButton button = new AppCompatButton(getContext());
        // Ids follow list position: the first button gets ID_START and the fifth ID_START + 4.
        // Adding to toolbarItems only after this line keeps the numbering in step.
        button.setId(ID_START + toolbarItems.size());
        button.setText(titleResourceId);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.f);
        button.setTextColor(getResources().getColor(R.color.light_navy_blue));
        button.setBackgroundColor(getResources().getColor(R.color.white));
        button.setPadding(0, 0, 0, 0);
        // Places the icon above the text; an icon id of 0 draws none.
        button.setCompoundDrawablesWithIntrinsicBounds(0, iconResourceId, 0, 0);
        // A tap before an activity has set itself as listener does nothing.
        button.setOnClickListener(v -> {
            if (listener != null) {
                action.run();
            }
        });
        toolbarItems.add(button);
        addView(button);
        return button;
    }

    public EKFooterToolbar(Context context) {
        super(context);
        initButtons();
    }

    public EKFooterToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    public EKFooterToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButtons();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * The Update button is drawn in red while the key is not updated.
     */
    public void refreshUi() {
        // Reads the shared framework state only when called, so the colour changes only when
        // refreshUi is called again after the key state changes.
        boolean keyUpdated = EKFramework.sharedInstance().isKeyUpdated();
        updateButton.setTextColor(getResources().getColor(keyUpdated ? R.color.light_navy_blue : R.color.cherry));
    }

    /**
     * Shows the Alert button as sent for the given time, then restores it.
     */
    public void showAlertSuccess(long milliseconds) {
        alertButton.setText(R.string.success);
        alertButton.setTextColor(getResources().getColor(R.color.frog_green));
        // The restore is posted on this view after the delay. A second call before it fires posts
        // another restore and does not cancel the first, so each pending restore runs at its own
        // time.
        postDelayed(() -> {
            alertButton.setText(R.string.glossary_item_title_alert);
            alertButton.setTextColor(getResources().getColor(R.color.light_navy_blue));
        }, milliseconds);
    }
}
