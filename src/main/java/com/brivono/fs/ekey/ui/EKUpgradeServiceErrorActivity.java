/*
 * Shows an upgrade error passed in by the launching screen and decides where the close button
 * leads. onCreate reads the error from the intent, fills the issue label with its formatted text,
 * and hands the same error to the close handler, which either resets to the splash screen or goes
 * home.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;

import supra.framework.SPError;

import uu.toolbox.core.UUError;

public class EKUpgradeServiceErrorActivity extends EKBaseActivity {

    // region Constants
    public static final String EXTRA_ERROR = EKUpgradeServiceErrorActivity.class.getName() + "_error";
    // endregion

    // region Private Methods
    private void onCloseClicked(UUError error, View sender) {
        // An invalidated authorization sends the user back to the splash screen; every other error
        // goes to the home screen.
        if (SPError.isAuthorizationInvalidatedError(error)) {
            resetUiToSplashScreen();
        } else {
            onNavHome();
        }
    }
    // endregion

    // region Constructors
    public EKUpgradeServiceErrorActivity () {
        // Do not implement unless we have something to add to the implementation.
    }
    // endregion

    // region Overrides
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_upgrade_service_billing_error);

        // Stays null when the intent or the extra is missing; the label then keeps its layout text
        // and the close handler receives null.
        UUError error = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                error = intent.getParcelableExtra(EXTRA_ERROR);

                if (error != null) {
                    String errorText = EKStrings.formatUpgradeError(error);
                    AppCompatTextView issueLabel = findViewById(R.id.issueLabel);
                    issueLabel.setText(errorText);
                }
            }
        }

        // Lambdas may only capture effectively final locals, and error is reassigned above, so a
        // final copy is captured instead.
        final UUError finalError = error;
        findViewById(R.id.closeButton).setOnClickListener(v -> onCloseClicked(finalError, v));
    }
    // endregion

}
