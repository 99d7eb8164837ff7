/*
 * Builds a vertical footer of two rows: an agent info bar stretched to full width, then a button
 * toolbar holding a single Delete button whose tap goes to the listener given to the constructor.
 * The three public methods only forward to the info bar, so callers can hide it, toggle its image
 * or change the agent shown without touching the child views.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.R;

import supra.framework.db.SPAgentBranding;

/**
 * Footer of the keybox activity and showing detail screens: the agent's info bar above a Delete
 * button.
 */
public class EKDeviceActivityDetailFooter extends LinearLayout {

    private final EKAgentInfoBar agentInfoBar;

    public EKDeviceActivityDetailFooter(@NonNull Context context, @NonNull View.OnClickListener deleteClickListener) {
        super(context);
        setOrientation(VERTICAL);

        agentInfoBar = new EKAgentInfoBar(context);
        // Full width with wrap-content height so the bar spans the footer; the toolbar below is
        // added with default layout params.
        addView(agentInfoBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EKButtonToolbar buttonToolbar = new EKButtonToolbar(context);
        addView(buttonToolbar);
        buttonToolbar.addButton(R.string.delete).setOnClickListener(deleteClickListener);
    }

    public void setAgentInfoBarVisibility(int visibility) {
        agentInfoBar.setVisibility(visibility);
    }

    public void toggleAgentImageVisibility(boolean showImage) {
        agentInfoBar.toggleImageVisibility(showImage);
    }

    public void updateAgent(@Nullable SPAgentBranding agentBranding) {
        agentInfoBar.updateAgent(agentBranding);
    }
}
