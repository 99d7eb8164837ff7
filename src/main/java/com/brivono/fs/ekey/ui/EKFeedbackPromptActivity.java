/*
 * Shows a two-button prompt for a showing feedback object passed in the launching intent, and ends
 * at once if the extra is missing. Leaving feedback hands the same object on to
 * EKObtainKeyFeedbackActivity and closes the prompt; declining navigates back.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;
import com.brivono.fs.ekey.ui.core.EKExtra;

import uu.toolbox.logging.UULog;

/**
 * Activity that asks the user whether to leave feedback on a showing
 */
public class EKFeedbackPromptActivity extends EKBaseActivity
{
    // MARK: Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback_selection);

        // Starts as null, so a missing or unreadable extra leaves it null, and the check below
        // ends the activity before any button is wired.
        showingFeedback = null;

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EKExtra.EOS_SHOWING_FEEDBACK))
        {
            showingFeedback = intent.getParcelableExtra(EKExtra.EOS_SHOWING_FEEDBACK);
        }

        if (showingFeedback == null)
        {
            UULog.error(getClass(), "setupContent", getClass().getName() + " requires a non null object.");
            finish();
            return;
        }

        View leaveFeedbackButton = findViewById(R.id.leave_feedback);
        leaveFeedbackButton.setOnClickListener(view -> onLeaveFeedbackClicked(view));

        View noThanksButton = findViewById(R.id.no_thanks);
        noThanksButton.setOnClickListener(view -> onNoThanksClicked(view));
    }

    // MARK: Private Methods
    private void onLeaveFeedbackClicked(View view)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EKExtra.EOS_SHOWING_FEEDBACK, showingFeedback);
        // The object is passed on under the same extra key, and finish() drops the prompt, so
        // going back from the feedback screen does not return here.
        launchActivityModal(EKObtainKeyFeedbackActivity.class, bundle);
        finish();
    }

    private void onNoThanksClicked(View view)
    {
        onNavBack();
    }

    // MARK: Private Data
    private EKShowingFeedback showingFeedback; // Object which we are leaving feedback on
}
