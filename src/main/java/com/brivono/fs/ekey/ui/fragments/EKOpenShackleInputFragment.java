/*
 * Collects an access code, a reason chosen from a spinner, an add-to-inventory flag and, for the
 * Adding reason, a house or MLS number, then passes them to the host's Listener. The spinner loads
 * on a trailing hint entry that cannot be picked from the list. Picking a real entry sets reason;
 * for Adding, it also shows the reason text fields and opens EKReasonStringInputDialog. The
 * dialog's save callback stores the text and its type, and both dialog outcomes rerun
 * handleInputChanged. The operation can begin only when the base checks pass, a reason is set and,
 * for Adding, typed reason text exists.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReason;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;

import uu.toolbox.logging.UULog;

public class EKOpenShackleInputFragment extends EKKeyboxOperationInputFragment {

    public interface Listener {
        void beginOpenShackle(@NonNull String accessCode, boolean addSerialNumberToDeviceInventory,
                @NonNull EKOpenShackleReason reason, @Nullable EKOpenShackleReasonStringType reasonStringType, @Nullable String reasonString);
    }

    /**
     * Set in onAttach; attaching to a context that does not implement Listener throws.
     */
    private EKOpenShackleInputFragment.Listener openShackleListener;

    private CheckBox addToInventoryCheckBox;
    private AppCompatTextView reasonStringTypeLabel;
    private AppCompatTextView reasonStringInput;
    private AppCompatSpinner reasonSpinner;

    /**
     * These three are passed to the Listener. reasonStringType and reasonString stay null until
     * the dialog is saved.
     */
    private EKOpenShackleReason reason = null;
    private EKOpenShackleReasonStringType reasonStringType = null;
    private String reasonString = null;

    public static EKOpenShackleInputFragment newInstance() {
        return new EKOpenShackleInputFragment();
    }

    ////////
    //
    //  Setup

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EKOpenShackleInputFragment.Listener) {
            openShackleListener = (EKOpenShackleInputFragment.Listener) context;
        } else {
            throw new RuntimeException(context + " must implement " + EKOpenShackleInputFragment.Listener.class);
        }
    }

    // region Getters

    private boolean isReasonValid() {
        // Any reason other than Adding is valid on its own; Adding also needs a type and non-empty
        // text. Because && binds tighter than ||, this reads as not-Adding or (type set and text
        // present).
        return EKOpenShackleReason.Adding != reason || reasonStringType != null && !TextUtils.isEmpty(reasonString);
    }
    // endregion

    // region State Helpers
    private void openReasonStringInputDialog(View v) {
        try {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                UULog.debug(getClass(), "openReasonStringInputDialog", "Cannot ge fragment manager!!");
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Removes any dialog already under this tag before a new one is shown with it.
            Fragment previous = fragmentManager.findFragmentByTag("ReasonStringInputDialog");
            if (previous != null) {
                transaction.remove(previous);
            }
            transaction.addToBackStack(null);

            // Create and show the dialog.

            transaction.commit();
            // Prefills the dialog's field for the current type with the stored text and leaves the
            // other null.
            String houseNumber = null;
            String mlsNumber = null;
            if (EKOpenShackleReasonStringType.HouseNumber == reasonStringType) {
                houseNumber = reasonString;
            } else if (EKOpenShackleReasonStringType.MlsNumber == reasonStringType){
                mlsNumber = reasonString;
            }
            EKReasonStringInputDialog dialog = EKReasonStringInputDialog.newInstance(houseNumber, mlsNumber, new EKReasonStringInputDialog.Listener() {

                @Override
                public void onReasonStringInputCancelled() {
                    if (reasonStringType == null) {
                        // they cancelled without choosing one, so let's show the spinner tip
                        reasonSpinner.setSelection(reasonSpinner.getAdapter().getCount());
                    }
                    handleInputChanged();
                }

                @Override
                public void onReasonStringInputSaved(@NonNull EKOpenShackleReasonStringType type, @NonNull String text) {
                    reasonStringType = type;
                    reasonString = text;
                    reasonStringInput.setText(reasonString);
                    if (EKOpenShackleReasonStringType.HouseNumber == reasonStringType) {
                        reasonStringTypeLabel.setText(R.string.house_number);
                    } else if (EKOpenShackleReasonStringType.MlsNumber == reasonStringType) {
                        reasonStringTypeLabel.setText(R.string.mls_number);
                    }
                    handleInputChanged();
                }
            });
            dialog.show(fragmentManager, "ReasonStringInputDialog");
        } catch(Exception e) {
            // Any exception while showing the dialog is only logged, and the fields keep their
            // current values.
            UULog.debug(getClass(), "openReasonStringInputDialog", e);
        }
    }

    private void updateReasonStringVisibility() {
        if (reason != null && reason == EKOpenShackleReason.Adding) {
            reasonStringTypeLabel.setVisibility(View.VISIBLE);
            reasonStringInput.setVisibility(View.VISIBLE);
            // Choosing Adding opens the dialog at once, and its callbacks call handleInputChanged,
            // so this branch does not.
            openReasonStringInputDialog(null);
        } else {
            reasonStringTypeLabel.setVisibility(View.GONE);
            reasonStringInput.setVisibility(View.GONE);
            // Every other selection, including the hint, refreshes input state right away.
            handleInputChanged();
        }
    }
    // endregion

    // region State Helpers

    private boolean hasReason() {
        return reason != null;
    }
    // endregion

    // region UI Bindings

    @Override
    protected void beginOperation() {
        boolean addToInventory = addToInventoryCheckBox.isChecked();
        // reasonStringType and reasonString are passed even for reasons other than Adding and may
        // be null.
        openShackleListener.beginOpenShackle(getAccessCodeText(), addToInventory, reason, reasonStringType, reasonString);
    }
    // endregion

    @Override
    protected boolean canBeginOperation() {
        return super.canBeginOperation() && hasReason() && isReasonValid();
    }

    @Override
    protected void handleInputChanged() {
        if (hasValidAccessCodeInput() && !hasReason()) {
            // Once the access code is valid and no reason is chosen, the spinner is opened
            // automatically to prompt for one.
            reasonSpinner.performClick();
        }
        super.handleInputChanged();
    }

    // region Adjustments

    @Override
    protected void toggleInputUi(boolean enabled) {
        super.toggleInputUi(enabled);
        addToInventoryCheckBox.setEnabled(enabled);
        reasonStringTypeLabel.setEnabled(enabled);
        reasonStringInput.setEnabled(enabled);
        reasonSpinner.setEnabled(enabled);
    }

    @Override
    protected @StringRes int inputHintResourceId() {
        return R.string.shackle_input_hint;
    }

    // endregion

    // region View Lifecycle

    @Override
    protected void setupView(@NonNull View v) {
        super.setupView(v);

        addToInventoryCheckBox = v.findViewById(R.id.addToInventoryCheckbox);

        reasonStringTypeLabel = v.findViewById(R.id.reasonStringTypeLabel);
        reasonStringInput = v.findViewById(R.id.reasonStringInput);

        reasonSpinner = v.findViewById(R.id.reason);
        ReasonSpinnerAdapter adapter = new ReasonSpinnerAdapter(getContext());
        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the last item in the array is the placeholder
                switch(position) {
                    case 0: reason = EKOpenShackleReason.Adding; break;
                    case 1: reason = EKOpenShackleReason.Removing; break;
                    case 2: reason = EKOpenShackleReason.Relocating; break;
                    case 3: reason = EKOpenShackleReason.None; break;
                    default: reason = null; break;
                }
                updateReasonStringVisibility();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Starts on the hint entry, so no reason is chosen until the user picks one.
        reasonSpinner.setSelection(adapter.getCount());

        // listeners
        reasonStringTypeLabel.setOnClickListener(v2 -> openReasonStringInputDialog(v2));
        reasonStringInput.setOnClickListener(v2 -> openReasonStringInputDialog(v2));

        // Hidden until Adding is chosen in the spinner.
        reasonStringTypeLabel.setVisibility(View.GONE);
        reasonStringInput.setVisibility(View.GONE);
    }

    @Override
    protected int layoutResourceId() {
        return R.layout.fragment_open_shackle_input;
    }
    // endregion

    // region nested types

    static class ReasonSpinnerAdapter extends ArrayAdapter<CharSequence> {

        ReasonSpinnerAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, context.getResources().getTextArray(R.array.open_shackle_reasons));
            // Uses the platform's standard spinner layouts for both the closed view and the
            // dropdown.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override public int getCount() {
            // the last item in the array is the hint, so we don't include it as a possible selection. it will be the selected item when the spinner loads to show the hint.
            return super.getCount() - 1;
        }
    }
    // endregion
}
