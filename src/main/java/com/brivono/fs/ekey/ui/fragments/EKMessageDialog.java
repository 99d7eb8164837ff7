/*
 * Shows a frameless dialog with an optional title, a message and an OK button, all taken from
 * string resource ids passed in the fragment arguments. The newInstance factories put the ids in
 * the arguments bundle and keep the optional callback in a field. onCreateView reads the ids back.
 * Both tapping OK and cancelling the dialog post that callback to the main thread.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.brivono.fs.ekey.R;

import uu.toolbox.core.UUThread;

public class EKMessageDialog extends DialogFragment {

    private Runnable dismissCallback;

    @Override public void onCancel(DialogInterface dialog) {
        UUThread.runOnMainThread(dismissCallback);
        super.onCancel(dialog);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_message, container, false);
        Bundle args = getArguments();
        // -1 means "no resource" and matches what the one-argument factory passes for the title.
        // With no arguments bundle, both stay -1, so the message keeps its layout text and the
        // title is hidden.
        int messageId = -1, titleId = -1;
        if (null != args) {
            titleId = args.getInt("title_resource_id", -1);
            messageId = args.getInt("body_resource_id", -1);
        }

        AppCompatTextView message = v.findViewById(R.id.message);
        if (messageId != -1) {
            message.setText(messageId);
        }

        AppCompatTextView title = v.findViewById(R.id.title);
        if (titleId != -1) {
            title.setText(titleId);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        final EKMessageDialog dialog = this;
        Button okButton = v.findViewById(R.id.okButton);
        okButton.setOnClickListener(view -> dialog.onOkClicked(view));

        return v;
    }

    private void onOkClicked(View view) {
        // Runs the same callback as onCancel, so the caller hears about both ways of closing
        // before dismiss is called.
        UUThread.runOnMainThread(dismissCallback);
        dismiss();
    }

    public static EKMessageDialog newInstance(@StringRes int message, @Nullable Runnable callback) {
        // Passing -1 as the title makes onCreateView hide the title view.
        return newInstance(-1, message, callback);
    }

    public static EKMessageDialog newInstance(@StringRes int title, @StringRes int message, @Nullable Runnable callback) {
        EKMessageDialog frag = new EKMessageDialog();
        // The callback is kept only in this field; it is not in the arguments bundle.
        frag.dismissCallback = callback;
        Bundle args = new Bundle();
        args.putInt("title_resource_id", title);
        args.putInt("body_resource_id", message);
        frag.setArguments(args);
        return frag;
    }
}
