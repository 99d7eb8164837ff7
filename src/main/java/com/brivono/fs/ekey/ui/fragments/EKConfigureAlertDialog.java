/*
 * Shows the configure-alerts layout as a full-window, frameless dialog whose only wired action is
 * a cancel area that dismisses it.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;

public class EKConfigureAlertDialog extends DialogFragment
{

    public static EKConfigureAlertDialog newInstance()
    {
        EKConfigureAlertDialog newInstance = new EKConfigureAlertDialog();
        return newInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No frame plus a translucent theme lets the layout draw over the screen behind without
        // the standard dialog window.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_configure_alerts, container, false);

        // Wire up buttons
        View cancelArea = view.findViewById(R.id.cancelFrame);
        // The whole cancel frame is clickable, not just a button.
        cancelArea.setOnClickListener(v -> onCancelClicked(v));

        return view;
    }

    private void onCancelClicked(View v)
    {
        dismissDialog();
    }

    private void dismissDialog()
    {
        dismiss();
    }


}
