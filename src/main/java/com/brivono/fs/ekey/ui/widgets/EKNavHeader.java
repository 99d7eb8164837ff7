package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;

/**
 * Title bar at the top of a screen, with a Back button and a Home button. The title can be given
 * in the layout with android:text or later through setTitle.
 */
public class EKNavHeader extends ConstraintLayout {

    /**
     * Told when Back or Home is tapped. EKBaseActivity implements it.
     */
    public interface Listener {
        void onNavBack();

        void onNavHome();
    }

    private AppCompatTextView titleView;
    private View homeButton;
    private Listener listener;

    private void initViews(@Nullable AttributeSet attrs) {
        ViewGroup.inflate(getContext(), R.layout.ek_nav_header, this);
        titleView = findViewById(R.id.navTitle);
        homeButton = findViewById(R.id.navHomeButton);
        findViewById(R.id.navBackButton).setOnClickListener(v -> onBackClicked());
        homeButton.setOnClickListener(v -> onHomeClicked());
        // White text needs the dark header colour unless the layout gives its own background.
        if (getBackground() == null) {
            setBackgroundResource(R.color.light_navy_blue);
        }

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            CharSequence title = typedArray.getText(0);
            if (title != null) {
                titleView.setText(title);
            }
            typedArray.recycle();
        }
    }

    private void onBackClicked() {
        if (listener != null) {
            listener.onNavBack();
        }
    }

    private void onHomeClicked() {
        if (listener != null) {
            listener.onNavHome();
        }
    }

    public EKNavHeader(Context context) {
        super(context);
        initViews(null);
    }

    public EKNavHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public EKNavHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setTitle(@StringRes int titleResourceId) {
        titleView.setText(titleResourceId);
    }

    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    public void toggleHomeVisibility(boolean visible) {
        homeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
