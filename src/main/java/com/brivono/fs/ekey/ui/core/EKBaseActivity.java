/*
 * Shared base for the app's screens. Once setContentView(int) runs, it wires the status bar, nav
 * header and footer toolbar found in the layout. It routes app-wide local broadcasts to
 * overridable handle methods and starts other activities with paired enter and exit animations.
 * The broadcast receiver is created and registered in onResume and unregistered in onPause, so
 * those handlers only run between the two. Key updates flow from the footer Update button through
 * updateKey into the framework, whose callback settles the tagged status message and may start a
 * timer that checks for a sync cycle test. Subclasses adjust behaviour by overriding the boolean
 * hooks, the toast container id and the empty handlers.
 */
package com.brivono.fs.ekey.ui.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.EKJobService;
import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKCamera;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.framework.core.EKAlertConfig;
import com.brivono.fs.ekey.framework.core.EKKeyState;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.notifications.EKLocalNotificationManager;
import com.brivono.fs.ekey.notifications.EKPushAction;
import com.brivono.fs.ekey.notifications.EKPushNotification;
import com.brivono.fs.ekey.ui.EKAboutActivity;
import com.brivono.fs.ekey.ui.EKBillPayViewActivity;
import com.brivono.fs.ekey.ui.EKFeedbackPromptActivity;
import com.brivono.fs.ekey.ui.EKGlossaryActivity;
import com.brivono.fs.ekey.ui.EKHomeActivity;
import com.brivono.fs.ekey.ui.EKLocationPermissionsActivity;
import com.brivono.fs.ekey.ui.EKMyProfileActivity;
import com.brivono.fs.ekey.ui.EKSettingsActivity;
import com.brivono.fs.ekey.ui.EKSplashActivity;
import com.brivono.fs.ekey.ui.EKUpdateCodeActivity;
import com.brivono.fs.ekey.ui.EKViewSuprawebActivity;
import com.brivono.fs.ekey.ui.fragments.EKConfigureAlertDialog;
import com.brivono.fs.ekey.ui.fragments.EKMenuFragment;
import com.brivono.fs.ekey.ui.fragments.EKMessageDialog;
import com.brivono.fs.ekey.ui.fragments.EKQuestionDialog;
import com.brivono.fs.ekey.ui.fragments.EKResetAuthDialog;
import com.brivono.fs.ekey.ui.fragments.EKToastDialog;
import com.brivono.fs.ekey.ui.widgets.EKFooterToolbar;
import com.brivono.fs.ekey.ui.widgets.EKNavHeader;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.HashMap;

import supra.framework.SPError;
import supra.framework.logging.SPLog;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUPermissions;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;
import uu.toolbox.ui.UUActivity;

/**
 * Base class for all activities.
 */
public abstract class EKBaseActivity extends FragmentActivity implements EKNavHeader.Listener, EKFooterToolbar.Listener, EKMenuFragment.Listener {

    /**
     * Random per instance. menuFinishReceiver compares it with the ACTIVITY_GUID extra of a
     * finish-menu broadcast, so the instance whose guid matches stays open while other menu
     * screens close.
     */
    protected final String activityGuid = UURandom.randomUuidString();
    /**
     * Set in setupCommon, so it stays null until setContentView(int) has run; onNavHome uses it to
     * reach the LocalBroadcastManager.
     */
    protected Context applicationContext;
    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause, so it holds the
     * instance currently registered for the app-wide actions.
     */
    protected BroadcastReceiver localBroadcastReciever;
    protected ProgressBar progressSpinner;
    protected AppCompatTextView progressText;
    protected Resources resources;
    /**
     * Tag of the status message shown while a key update runs. It is non-null from
     * showUpdateKeyProgress until handleUpdateKeyStatus sees a success or a non-skipped error.
     */
    protected String updateKeyStatusBarTag;
    /**
     * Exit animation read from EXTRA_EXIT_ANIMATION_ID in setupCommon and played by
     * finishWithResultAndExtra; null leaves the default transition.
     */
    protected Integer hideAnimationId;

    /**
     * Looked up by id in setupCommon and null when the layout has no such view, which is why most
     * methods below check them before use.
     */
    protected EKStatusBar statusBar;
    protected EKNavHeader navHeader;
    protected EKFooterToolbar footerToolbar;

    /**
     * Maps a request code to its one-shot result delegate. An entry is added only for a positive
     * request code with a non-null delegate and is removed after its first delivery; a second
     * launch with the same code replaces the earlier delegate.
     */
    private final HashMap<Integer, EKActivityResultDelegate> activityResultDelegates = new HashMap<>();

    /**
     * Both receivers are registered in setupCommon and released by unregisterFinishReceivers,
     * which runs at the start of setupCommon and again in onDestroy.
     */
    private BroadcastReceiver navHomeFinishReceiver;
    private BroadcastReceiver menuFinishReceiver;

    /**
     * A yes answer ends the showing through EKJobService; a no answer snoozes the reminder in the
     * framework (see handleShowingEndAnswer).
     */
    protected void askIfShowingHasEnded() {

        askYesNoQuestion(R.string.end_showing_reminder_title, R.string.end_showing_reminder_body, (yesNo) -> handleShowingEndAnswer(yesNo));
    }

    /**
     * Uses the same "QuestionDialog" tag as askYesNoQuestion, so whichever question dialog is open
     * is removed before this reset-authorization dialog is shown.
     */
    protected void askResetAuthQuestion(@NonNull String buttons, @StringRes int yesStringId, @NonNull Runnable yesAction) {

        // Open Question Fragment
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Previous fragment, if open, will be automatically removed
        final Fragment previousFragment = fragmentManager.findFragmentByTag("QuestionDialog");
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }

        // Commit the new fragment
        fragmentTransaction.addToBackStack(null);
        // The removal is committed as its own back-stack entry before show() adds the new dialog
        // under the same tag.
        fragmentTransaction.commit();

        // Launch
        EKResetAuthDialog fragment = EKResetAuthDialog.newInstance(buttons, yesStringId, yesAction);
        fragment.show(fragmentManager, "QuestionDialog");
    }

    /**
     * Passes -1 as the title id, along with the standard yes and no labels, to the full overload.
     */
    protected void askYesNoQuestion(@StringRes int questionText, @NonNull EKQuestionDialog.Listener resultListener) {

        askYesNoQuestion(-1, questionText, R.string.yes, R.string.no, resultListener);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is involved.
     */
    protected void callPhoneNumber(@NonNull String phoneNumber) {

        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        startActivity(intent);
    }

    /**
     * Returns true only when toastConatinerId() is not -1 and that view exists in the current
     * layout. Any exception is logged and the result stays false.
     */
    protected boolean canShowToast() {

        // The toast can only be shown when the toast container is present in the layout
        boolean result = false;
        try {
            // A subclass can return -1 from toastConatinerId to turn toasts off for its screen.
            int containerId = toastConatinerId();
            if (containerId != -1) {
                result = findViewById(containerId) != null;
            }
        } catch (Exception e) {
            UULog.debug(getClass(), "canShowToast", e);
        }

        return result;
    }

    protected void finishAfterDelay() {
        // -1 is Activity.RESULT_OK, and the delay is STATUS_CONTAINER_HIDE_DELAY_MILLIS (4000 ms).
        finishAfterDelay(-1, STATUS_CONTAINER_HIDE_DELAY_MILLIS);
    }

    /**
     * With feedback present, pushes EKFeedbackPromptActivity carrying it under
     * EKExtra.EOS_SHOWING_FEEDBACK; a null value is only logged.
     */
    protected void finishEosHandling(@Nullable EKShowingFeedback showingFeedback, boolean isLaunchedFromPush) {

        if (showingFeedback != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EKExtra.EOS_SHOWING_FEEDBACK, showingFeedback);
            launchActivityPush(EKFeedbackPromptActivity.class, bundle);
        } else {
            UULog.debug(getClass(), "finishEosHandling", "Null Showing Feedback, nothing to do!");
        }
    }

    /**
     * Takes one of two paths. When launched from a system notification, it opens the action's
     * activity directly. For a local copy of the push, it first shows a toast whose yes button
     * opens that activity.
     */
    protected void finishHandlingPush(@Nullable EKPushNotification pushNotification, boolean isLaunchedFromPush) {

        if (pushNotification != null) {
            EKPushAction action = pushNotification.getAction();

            if (action != null) {
                if (isLaunchedFromPush) {
                    // We were launched from a system push notification, so finish the job
                    Class activityClass = action.getActivityToOpen();
                    if (activityClass != null) {
                        launchActivityPush(activityClass);
                    }
                } else {
                    // We have received a local copy of this push content, present the UI prompt
                    int toastMessageId = pushNotification.getMessageToShow();
                    // -1 means the push carries no message, so neither a toast nor a launch
                    // happens on this path.
                    if (toastMessageId != -1) {
                        showToastDialog(toastMessageId, () -> launchPushActivity(action));
                    }
                }
            } else {
                UULog.debug(getClass(), "finishHandlingPush", "Somehow an invalid push object has been posted throughout the code!");
            }
        } else {
            UULog.debug(getClass(), "finishHandlingPush", "Null push notification, nothing to do!");
        }
    }

    protected void finishWithResult(int result) {

        finishWithResultAndExtra(result, null);
    }

    /**
     * setResult must come before finish() so the caller's onActivityResult receives the code and
     * data. The transition override after finish keeps the returning screen still and plays this
     * screen's stored exit animation; for example, a pushed screen slides out to the right.
     */
    protected void finishWithResultAndExtra(int result, @Nullable Intent dataExtra) {

        UULog.debug(getClass(), "finishWithResultAndExtra", "result: " + result);
        UULog.logIntent(getClass(), "finishWithResultAndExtra", "", dataExtra);
        setResult(result, dataExtra);
        finish();

        if (hideAnimationId != null) {
            overridePendingTransition(R.anim.stay_still, hideAnimationId);
        }
    }

    /**
     * Forwards the count to the local notification manager so the app badge matches the
     * framework's value.
     */
    protected void handleBadgeCountChanged(int currentBadgeCount) {

        UULog.debug(getClass(), "handleBadgeCountChanged", "Badge count changed: " + currentBadgeCount);
        EKLocalNotificationManager.updateBadgeCount(getApplicationContext(), currentBadgeCount);
    }

    protected void handleEosReminder() {

        askIfShowingHasEnded();
    }

    protected void handleFieldHeadersChanged() {

        showMessageDialog(R.string.alert_field_headers_changed_title, R.string.alert_field_headers_changed_body, null);
    }

    /**
     * Empty hook. Subclasses override it to react when the download for remotePath finishes; it is
     * only called when the broadcast carries UUDataRemotePathKey.
     */
    protected void handleImageDownloaded(@NonNull String remotePath) {

    }

    protected void handleImageDownloadFailed(@NonNull Intent intent) {

        UULog.debug(getClass(), "handleImageDownloadFailed", "Photo download failed");
    }

    /**
     * Handles only AuthorizationInvalidated and Disabled. Subclasses that care about other states
     * can override this and call super to keep these two.
     */
    protected void handleKeyStateChanged(@NonNull EKKeyState keyState) {

        switch (keyState) {
            case AuthorizationInvalidated:
                handleKeyStateInvalidated();
                break;
            case Disabled:
                showKeyDisabledAlert();
                break;
            default:
                // We only care about Disabled and Authorization Invalidated for this base class.
                break;
        }
    }

    protected void handleKeyStateInvalidated() {

        // After the message is closed, resetUiToSplashScreen clears the task, so the user has to
        // authorize again from the splash screen.
        showMessageDialog(R.string.error_message_reauthorize_key, this::resetUiToSplashScreen);
    }

    /**
     * Dispatches on the intent action, ignoring case. An action only arrives here if
     * registerForBroadcastNotifications added it to the filter. A missing parcelable extra makes a
     * branch do nothing, while a missing badge count falls back to 0.
     */
    protected void handleLocalBroadcast(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (EKFramework.ACTION_KEY_STATE_CHANGED.equalsIgnoreCase(action)) {
                    // EKKeyState travels as a Parcelable extra, so a missing or mismatched extra
                    // yields null and the broadcast is dropped.
                    EKKeyState keyState = intent.getParcelableExtra(EKFramework.EXTRA_KEY_STATE);
                    if (keyState != null) {
                        handleKeyStateChanged(keyState);
                    }
                } else if (EKFramework.ACTION_SYNC_STARTED.equalsIgnoreCase(action)) {
                    handleSyncStarted(intent);
                } else if (EKFramework.ACTION_SYNC_COMPLETE.equalsIgnoreCase(action)) {
                    EKSyncSummary syncSummary = intent.getParcelableExtra(EKFramework.EXTRA_SYNC_SUMMARY);
                    if (syncSummary != null) {
                        handleSyncComplete(syncSummary);
                    }
                } else if (EKFramework.ACTION_BADGE_COUNT_CHANGED.equalsIgnoreCase(action)) {
                    int currentBadgeCount = intent.getIntExtra(EKFramework.EXTRA_BADGE_COUNT, 0);
                    handleBadgeCountChanged(currentBadgeCount);
                } else if (EKFramework.ACTION_FIELD_HEADERS_CHANGED.equalsIgnoreCase(action)) {
                    handleFieldHeadersChanged();
                } else if (ACTION_FINISH_PUSH_HANDLING.equalsIgnoreCase(action)) {
                    EKPushNotification pushNotification = intent.getParcelableExtra(EKExtra.PUSH_NOTIFICATION);
                    if (pushNotification != null) {
                        // false selects the local-copy path in finishHandlingPush, which shows a
                        // toast instead of opening the activity at once.
                        finishHandlingPush(pushNotification, false);
                    }
                } else if (ACTION_FINISH_EOS_HANDLING.equalsIgnoreCase(action)) {
                    EKShowingFeedback showingFeedback = intent.getParcelableExtra(EKExtra.EOS_SHOWING_FEEDBACK);
                    if (showingFeedback != null) {
                        finishEosHandling(showingFeedback, false);
                    }
                } else if (ACTION_EOS_REMINDER.equalsIgnoreCase(action)) {
                    handleEosReminder();
                } else if ("UUDataDownloadedNotification".equalsIgnoreCase(action)) {
                    // Bail if no remote path
                    if(intent.hasExtra("UUDataRemotePathKey"))
                        handleImageDownloaded(intent.getStringExtra("UUDataRemotePathKey"));
                } else if ("UUDataDownloadFailedNotification".equalsIgnoreCase(action)) {
                    // The whole intent is passed on so subclasses can read whatever extras the
                    // failure carries.
                    handleImageDownloadFailed(intent);
                }
            }
        }
    }

    /**
     * The UI refreshes first when the hook allows it. The summary's error then settles any pending
     * update status, so a sync started elsewhere also clears the tagged progress message.
     */
    protected void handleSyncComplete(@NonNull EKSyncSummary syncSummary) {

        if (refreshUiOnSyncComplete()) {
            refreshUi();
        }
        handleUpdateKeyStatus(syncSummary.getError());
    }

    /**
     * Empty hook for subclasses that react to ACTION_SYNC_STARTED.
     */
    protected void handleSyncStarted(@NonNull Intent intent) {

    }

    protected void hideKeyboard() {

        UUActivity.hideKeyboard(this);
    }

    /**
     * Posted to the main thread, so it may be called from background callbacks. It does nothing if
     * either progress view is missing from the layout.
     */
    protected void hideLoadingSpinner() {

        if (progressSpinner != null && progressText != null) {
            UUThread.runOnMainThread(() -> hideProgress());
        }
    }

    protected void hideStatusContainer() {

        if (statusBar != null) {
            statusBar.hide();
        }
    }

    /**
     * Uses the 4000 ms default.
     */
    protected void hideStatusContainerAfterDelay() {

        hideStatusContainerAfterDelay(EKBaseActivity.STATUS_CONTAINER_HIDE_DELAY_MILLIS);
    }

    protected void hideStatusContainerAfterDelay(long milliseconds) {

        if (statusBar != null) {
            statusBar.hideAfterDelay(milliseconds);
        }
    }

    protected void hideStatusContainerAfterDelay(long milliseconds, EKStatusBar.StatusBarHideDelegate statusBarHideDelegate) {

        if (statusBar != null) {
            statusBar.hideAfterDelay(milliseconds, statusBarHideDelegate);
        }
    }

    /**
     * Posted to the main thread. animationHide travels in the intent as EXTRA_EXIT_ANIMATION_ID
     * for the new screen to play when it finishes, while animationEnter plays right away.
     */
    protected void launchActivity(@NonNull Class activityClass,
                                  int flags,
                                  @Nullable Bundle extras,
                                  @Nullable Integer animationEnter,
                                  @Nullable Integer animationHide) {

        UUThread.runOnMainThread(() -> startActivityWithAnimation(this, activityClass, flags, animationHide, extras, animationEnter));
    }

    /**
     * A requestCode of -1 starts the activity without a result. For example, 0 with a delegate
     * still calls startActivityForResult, but the delegate is not stored, so the result falls
     * through to super.onActivityResult.
     */
    protected void launchActivity(@NonNull Class activityClass,
                                  int requestCode,
                                  int flags,
                                  @Nullable Bundle extras,
                                  @Nullable Integer animationEnter,
                                  @Nullable Integer animationHide,
                                  @Nullable EKActivityResultDelegate resultDelegate) {

        UUThread.runOnMainThread(() -> startActivityForResultWithAnimation(requestCode, resultDelegate, this, activityClass, flags, animationHide, extras, animationEnter));
    }

    /**
     * Modal screens slide up from the bottom on entry and slide down on exit; this overload passes
     * no flags.
     */
    protected void launchActivityModal(@NonNull Class activityClass) {

        launchActivityModal(activityClass, 0);
    }

    protected void launchActivityModal(@NonNull Class activityClass, @Nullable Bundle extras) {

        launchActivityModal(activityClass, 0, extras);
    }

    protected void launchActivityModal(@NonNull Class activityClass, int flags) {

        launchActivityModal(activityClass, flags, null);
    }

    /**
     * All modal overloads end here, with R.anim.slide_in_up as the enter animation and
     * R.anim.slide_out_down as the exit animation.
     */
    protected void launchActivityModal(@NonNull Class activityClass, int flags, @Nullable Bundle extras) {

        launchActivity(activityClass, flags, extras, R.anim.slide_in_up, R.anim.slide_out_down);
    }

    public void launchActivityModalForResult(@NonNull Class activityClass, @Nullable Bundle extras, int requestCode, @NonNull EKActivityResultDelegate resultDelegate) {

        launchActivity(activityClass, requestCode, 0, extras, R.anim.slide_in_up, R.anim.slide_out_down, resultDelegate);
    }

    /**
     * Push screens slide in from the right and slide out to the right when finished.
     */
    public void launchActivityPush(@NonNull Class activityClass) {

        launchActivityPush(activityClass, 0);
    }

    protected void launchActivityPush(@NonNull Class activityClass, @Nullable Bundle extras){

        launchActivityPush(activityClass, 0, extras);
    }

    protected void launchActivityPush(@NonNull Class activityClass, int flags) {

        launchActivity(activityClass, flags, null, R.anim.slide_in_right, R.anim.slide_out_right);
    }

    protected void launchActivityPush(@NonNull Class activityClass, int flags, @Nullable Bundle extras) {

        launchActivity(activityClass, flags, extras, R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Starts with no extras and no flags; resultDelegate receives the result once for requestCode.
     */
    public void launchActivityPushForResult(@NonNull Class activityClass, int requestCode, @NonNull EKActivityResultDelegate resultDelegate) {

        launchActivity(activityClass, requestCode, 0, null, R.anim.slide_in_right, R.anim.slide_out_right, resultDelegate);
    }

    public void launchActivityPushForResult(@NonNull Class activityClass, @Nullable Bundle extras, int requestCode, @NonNull EKActivityResultDelegate resultDelegate) {

        launchActivity(activityClass, requestCode, 0, extras, R.anim.slide_in_right, R.anim.slide_out_right, resultDelegate);
    }

    /**
     * Each log helper tags its message with the runtime class name, so logs from subclasses show
     * the concrete screen.
     */
    protected void logDebug(@NonNull String message) {

        SPLog.logDebug(getClass().getName(), message);
    }

    protected void logError(@NonNull String message) {

        SPLog.logError(getClass().getName(), message);
    }

    protected void logFatal(@NonNull String message) {

        SPLog.logFatal(getClass().getName(), message);
    }

    protected void logInfo(@NonNull String message) {

        SPLog.logInfo(getClass().getName(), message);
    }

    protected void logTrace(@NonNull String message) {

        SPLog.logTrace(getClass().getName(), message);
    }

    protected void logWarning(@NonNull String message) {

        SPLog.logWarning(getClass().getName(), message);
    }

    /**
     * A stored delegate is called and then removed, so each launch gets one delivery. Codes with
     * no delegate go to FragmentActivity, which passes them on to fragments.
     */
    @Override  // FragmentActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (activityResultDelegates.containsKey(requestCode)) {
            activityResultDelegates.get(requestCode).onActivityResult(resultCode, data);
            activityResultDelegates.remove(requestCode);
        } else {
            // We do not hold a record of this call back to the delegate so just finish the base implementation.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Android calls this two-argument overload only for activities declared with persistableMode
     * persistAcrossReboots. Common setup runs from setContentView instead.
     */
    @Override  // FragmentActivity
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {

        super.onCreate(savedInstanceState, persistentState);
        logTrace("onCreate");
    }

    @Override  // FragmentActivity
    protected void onDestroy() {

        // The finish receivers are released before super.onDestroy so no broadcast can reach a
        // destroyed screen.
        unregisterFinishReceivers();
        super.onDestroy();
        logTrace("onDestroy");
    }

    @Override  // EKMenuFragment
    public void onMenuAbout() {

        // Each menu callback logs the tap and pushes the matching screen with the slide-in-right
        // animation.
        UULog.debug(getClass(), "onMenuAbout", "Menu - About Clicked");

        launchActivityPush(EKAboutActivity.class);
    }

    @Override  // EKMenuFragment
    public void onMenuBillManagement() {

        UULog.debug(getClass(), "onMenuBillManagement", "Menu - Payment Management Clicked");
        launchActivityPush(EKBillPayViewActivity.class);
    }

    @Override  // EKMenuFragment
    public void onMenuGlossary() {

        UULog.debug(getClass(), "onMenuGlossary", "Menu - Glossary Clicked");

        launchActivityPush(EKGlossaryActivity.class);
    }

    @Override  // EKMenuFragment
    public void onMenuMyProfile() {

        UULog.debug(getClass(), "onMenuMyProfile", "Menu - My Profile Clicked");

        launchActivityPush(EKMyProfileActivity.class);
    }

    @Override  // EKMenuFragment
    public void onMenuSettings() {

        UULog.debug(getClass(), "onMenuSettings", "Menu - Settings Clicked");

        launchActivityPush(EKSettingsActivity.class);
    }

    @Override  // EKNavHeader
    public void onNavBack() {

        // Also the path taken by both finish receivers, so a nav-home or finish-menu broadcast
        // returns RESULT_CANCELED and plays the stored exit animation.
        finishWithResult(RESULT_CANCELED);
    }

    @Override  // EKNavHeader
    public void onNavHome() {

        // Temporary upgrade files are removed before the stack is unwound.
        EKUpgradeInfo.deleteTempFiles(getApplicationContext());

        // Every registered navHomeFinishReceiver, this activity's included, finishes itself
        // through onNavBack when this action arrives.
        Intent intent = new Intent("EKBroadcastFinishActivity");
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    @Override  // FragmentActivity
    protected void onPause() {

        // Unregistering here pairs with the registration in onResume. Toasts are cleared so none
        // stays behind once the screen loses focus.
        super.onPause();
        UULog.debug(getClass(), "onPause", "");
        logTrace("onPause");

        unregisterForBroadcastNotificiations();
        clearToasts();
    }

    @Override  // FragmentActivity
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Forwards every permission result to UUPermissions without calling super.
        UUPermissions.handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override  // FragmentActivity
    protected void onResume() {

        // The order matters: the stale menu fragment is dropped, the receiver is built and
        // registered, authorization is checked, then the UI refreshes.
        super.onResume();
        UULog.debug(getClass(), "onResume", "");
        logTrace("onResume");

        // Always remove the menu fragment after the activity is rebuilt after losing focus
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(MENU_FRAGMENT_TAG);
        if (fragment != null) {
            // A menu fragment left over from before the pause is removed, so the menu never shows
            // when the user returns.
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        // A fresh receiver is created each time; the previous one was unregistered in onPause.
        localBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleLocalBroadcast(intent);
            }
        };

        registerForBroadcastNotifications();

        // Subclasses that run before authorization exists can return false from the hook to skip
        // the reauthorize dialog.
        if (shouldCheckAuthorizationOnResume() && !EKFramework.sharedInstance().isAuthorized()) {
            handleKeyStateInvalidated();
        }

        refreshUi();
    }

    @Override  // FragmentActivity
    protected void onStart() {

        super.onStart();

        // Runs on every onStart, so updates are requested each time the screen becomes visible.
        EKFramework.sharedInstance().startLocationUpdates(true);

        logTrace("onStart");
    }

    @Override  // FragmentActivity
    protected void onStop() {

        super.onStop();
        logTrace("onStop");
    }

    @Override  // EKFooterToolbar
    public void onToolbarAlert() {

        final EKFramework framework = EKFramework.sharedInstance();
        // Only the two enabled states act. EnabledAndConfigured sends an alert and handles its
        // result; EnabledNotConfigured explains that setup is still needed; any other value
        // ignores the tap.
        switch (framework.getAlertConfig()) {
            case EnabledAndConfigured:
                framework.requestAlert(result -> handleAlertResult(framework, result));
                break;
            case EnabledNotConfigured:
                EKConfigureAlertDialog.newInstance().show(getSupportFragmentManager(), "WarnAlertsNotConfigured");
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Override  // EKFooterToolbar
    public void onToolbarFlashlight() {

        EKCamera.sharedInstance().toggleTorchMode();
    }

    @Override  // EKFooterToolbar
    public void onToolbarMore() {

        UULog.debug(getClass(), "onMoreClicked", "More Button Clicked");

        final EKMenuFragment fragment = EKMenuFragment.newInstance();
        // MENU_FRAGMENT_TAG lets onResume find and remove this fragment later.
        fragment.showInActivity(this, R.id.menuFragmentContainer, MENU_FRAGMENT_TAG);
    }

    @Override  // EKFooterToolbar
    public void onToolbarSupraweb() {

        launchActivityPush(EKViewSuprawebActivity.class);
    }

    /**
     * Each update path passes showStatus and finishAfterDelay as true. Only the Disabled state
     * turns on the pre-lockout alert. An idle, not-updated key prompts for an update code instead
     * of syncing.
     */
    @Override  // EKFooterToolbar
    public void onToolbarUpdate() {

        EKFramework framework = EKFramework.sharedInstance();

        if (!framework.isKeyUpdated()) {

            if (framework.keyState() == EKKeyState.Disabled) {
                // Try to update key, if it fails with pre-lockout we will display an alert
                updateKey(EKSyncType.Full, "ToolbarUpdateButtonPress.keyDisabled", true, true, true);
            } else if (framework.isSyncActive()) {
                // Try to update key again even though there is a sync already underway
                updateKey(EKSyncType.Full, "ToolbarUpdateButtonPress.syncActive", true, true, false);
            } else {
                // Ask user for update code then attempt key update
                askYesNoQuestion(R.string.prompt_for_update_code, (yesNo) -> handleUpdateCodePrompt(yesNo));
            }
        } else {
            // Key is already updated, update it again anyway
            updateKey(EKSyncType.Full, "ToolbarUpdateButtonPress", true, true, false);
        }
    }

    /**
     * NO_HISTORY keeps the viewer off the back stack, and the read grant lets the viewer open the
     * content Uri. Failures such as no installed PDF viewer are logged and ignored.
     */
    protected void openPdf(@NonNull Uri pdfPath) {

        try {
            Intent intent  = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfPath, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            UULog.debug(getClass(), "showPdf", e);
        }
    }

    /**
     * Subclasses return false to keep their UI unchanged when a sync completes; the status update
     * in handleSyncComplete still runs.
     */
    protected boolean refreshUiOnSyncComplete() {

        return true;
    }

    /**
     * The base refreshes only the footer. Subclasses extend this and it runs on every onResume, so
     * it should be cheap.
     */
    protected void refreshUi() {

        if (footerToolbar != null) {
            footerToolbar.refreshUi();
        }
    }

    /**
     * Every action handled in handleLocalBroadcast has to be listed here, or it never arrives.
     */
    protected void registerForBroadcastNotifications() {

        IntentFilter intentFilter = new IntentFilter();

        // Locally broadcasted actions from push notifications
        intentFilter.addAction(ACTION_FINISH_PUSH_HANDLING);
        intentFilter.addAction(ACTION_FINISH_EOS_HANDLING);
        intentFilter.addAction(ACTION_EOS_REMINDER);

        // Framework broadcasts
        intentFilter.addAction(EKFramework.ACTION_KEY_STATE_CHANGED);
        intentFilter.addAction(EKFramework.ACTION_SYNC_STARTED);
        intentFilter.addAction(EKFramework.ACTION_SYNC_COMPLETE);
        intentFilter.addAction(EKFramework.ACTION_BADGE_COUNT_CHANGED);
        intentFilter.addAction(EKFramework.ACTION_FIELD_HEADERS_CHANGED);

        // UUData (Downloads) broadcasts
        intentFilter.addAction("UUDataDownloadedNotification");
        intentFilter.addAction("UUDataDownloadFailedNotification");
        // Relies on localBroadcastReciever having just been created in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(localBroadcastReciever, intentFilter);
    }

    /**
     * Three outcomes. With any location permission granted it connects the Google API; if a
     * request is allowed it records the time and shows the permission screen; otherwise it does
     * nothing.
     */
    protected void requestLocationPermissionsIfNeeded(Activity activity) {

        final EKFramework framework = EKFramework.sharedInstance();

        if (framework.hasAnyLocationPermissions()) {
            // Location permission is granted, connect the Google Api
            framework.connectGoogleApi(activity);
        } else if (framework.canRequestLocationPermissions()) {
            // Cache the time of the last location permission request
            framework.setLastLocationPermissionRequestTime(System.currentTimeMillis());
            // The empty delegate is stored under LOCATION_PERMISSION_REQUEST_CODE (1001), so the
            // result is consumed here and not passed to super.
            launchActivityModalForResult(EKLocationPermissionsActivity.class, null, LOCATION_PERMISSION_REQUEST_CODE, (resultCode, data) -> {
                // The result is not used here
            });
        }
    }

    protected void resetUiToSplashScreen() {

        // CLEAR_TASK together with NEW_TASK removes every activity in the task, leaving the splash
        // screen as its only entry.
        launchActivityPush(EKSplashActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email.
     */
    protected void sendEmail(@NonNull String recipient, @NonNull String dialogTitle) {

        //Create the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        //Set the data for recipient.
        intent.setData(Uri.parse("mailto:" + recipient));
        //Start intent.
        startActivity(Intent.createChooser(intent, dialogTitle));
    }

    /**
     * Only this int overload runs setupCommon. A subclass that sets its content with a View gets
     * no status bar, header, footer or receiver wiring.
     */
    @Override  // FragmentActivity
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);
        setupCommon();

        // Log the content view
        UULog.debug(getClass(), "setContentView", "");
    }

    /**
     * FLAG_TRANSLUCENT_STATUS must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for
     * setStatusBarColor to take effect. Failures are logged.
     */
    protected void setStatusBarColor(int color) {

        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } catch (Exception e) {
            UULog.debug(getClass(), "setStatusBarColor", e);
        }
    }

    /**
     * Reverses setStatusBarColor's flags so the status bar turns translucent.
     */
    protected void setStatusBarColorTransparent() {

        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } catch (Exception e) {
            UULog.debug(getClass(), "setStatusBarColorTransparent", e);
        }
    }

    /**
     * Runs after the layout is inflated. It caches context and resources, finds the shared views
     * and sets listeners, reads the exit animation from the launching intent, and registers the
     * finish receivers again.
     */
    protected void setupCommon() {

        applicationContext = getApplicationContext();
        resources = getResources();

        setStatusBarColor(resources.getColor(R.color.colorPrimaryDark));

        progressSpinner = findViewById(R.id.progressSpinner);
        progressText = findViewById(R.id.progressMessage);
        // The spinner starts hidden until showLoadingSpinner is called.
        hideLoadingSpinner();
        statusBar = findViewById(R.id.statusBar);
        navHeader = findViewById(R.id.navHeader);
        footerToolbar = findViewById(R.id.footerToolbar);

        if (statusBar != null) {
            // The status bar starts fully transparent.
            statusBar.setAlpha(0);
            statusBar.setWindow(getWindow());
        }
        if (navHeader != null) {
            navHeader.setListener(this);
        }
        if (footerToolbar != null) {
            footerToolbar.setListener(this);
        }

        // Reset before the intent is read, so a second setContentView does not keep a stale
        // animation.
        hideAnimationId = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_EXIT_ANIMATION_ID)) {
                // -1 is treated as absent, leaving the default exit transition.
                int id = intent.getIntExtra(EXTRA_EXIT_ANIMATION_ID, -1);
                if (id != -1) {
                    hideAnimationId = id;
                }
            }
            if (navHeader != null) {
                // The exact-class check hides Home only on EKHomeActivity itself; every other
                // screen shows it.
                navHeader.toggleHomeVisibility(getClass() != EKHomeActivity.class);
            }
        }

        // Releasing first means a repeated setContentView leaves at most one registration of each
        // receiver.
        unregisterFinishReceivers();

        if (shouldHandleNavHomeFinishBroadcast()) {
            navHomeFinishReceiver = new BroadcastReceiver() {
                private void finishActivity() {
                    onNavBack();
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The finish is posted to the main thread before calling onNavBack.
                    UUThread.runOnMainThread(this::finishActivity);
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(navHomeFinishReceiver, new IntentFilter("EKBroadcastFinishActivity"));
        }

        // Only EKMenuActivity instances listen for BROADCAST_FINISH_MENU_ACTIVITY.
        if (this instanceof EKMenuActivity) {
            menuFinishReceiver = new BroadcastReceiver() {
                private void finishActivity() {
                    onNavBack();
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentGuid = null;

                    if (intent != null) {
                        if (intent.hasExtra(EKExtra.ACTIVITY_GUID)) {
                            intentGuid = intent.getStringExtra(EKExtra.ACTIVITY_GUID);
                        }
                    }

                    // The activity whose activityGuid matches the ACTIVITY_GUID extra stays open;
                    // every other registered menu activity finishes through onNavBack.
                    if (!UUString.areEqual(activityGuid, intentGuid)) {
                        UUThread.runOnMainThread(this::finishActivity);
                    }
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(menuFinishReceiver, new IntentFilter(BROADCAST_FINISH_MENU_ACTIVITY));
        }
    }

    protected void setupLinkCheckbox(@StringRes int startStringResource, @StringRes int linkStringResource, @ColorRes int startColor, @ColorRes int linkColor, @IdRes int textViewResourceId, @NonNull CheckBox checkBox, @NonNull Class onClickActivity) {

        // The link part opens onClickActivity as a modal screen.
        setupLinkCheckbox(startStringResource, linkStringResource, startColor, linkColor, textViewResourceId, checkBox, () -> launchModalFromLink(onClickActivity));
    }

    /**
     * Builds a two-part label: tapping the first part toggles the checkbox, and tapping the link
     * runs linkClick. LinkMovementMethod is required for those clickable spans to receive taps,
     * and null_highlight sets the tap highlight color. A missing view or one that is not an
     * AppCompatTextView ends in the catch and is only logged.
     */
    protected void setupLinkCheckbox(@StringRes int startStringResource, @StringRes int linkStringResource, @ColorRes int startColor, @ColorRes int linkColor, @IdRes int textViewResourceId, @NonNull CheckBox checkBox, @NonNull Runnable linkClick) {

        try {
            Runnable startClick = () -> { checkBox.setChecked(!checkBox.isChecked()); };
            SpannableString checkBoxMessage = EKUiTools.createTwoPartClickableLabel(getApplicationContext(), startStringResource, linkStringResource, null, startColor, linkColor, startClick, linkClick);
            TextView textView = (AppCompatTextView) findViewById(textViewResourceId);
            textView.setText(checkBoxMessage);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(resources.getColor(R.color.null_highlight));
        } catch (Exception e) {
            UULog.debug(getClass(), "setupLinkCheckbox", e);
        }
    }

    protected void showKeyDisabledAlert() {

        showMessageDialog(R.string.push_notification_message_remove_authorization, null);
    }

    /**
     * Posted to the main thread. Passing -1 shows the spinner with empty text.
     */
    protected void showLoadingSpinner(@StringRes int loadingMessageStringId) {

        if (progressSpinner != null && progressText != null) {
            UUThread.runOnMainThread(() -> showSpinnerMessage(loadingMessageStringId));
        }
    }

    public void showMessageDialog(int messageId, @Nullable Runnable closeAction) {

        // -1 stands for no title.
        showMessageDialog(-1, messageId, closeAction);
    }

    /**
     * Same pattern as the question dialog under the "MessageDialog" tag: any earlier dialog is
     * removed in its own back-stack transaction before the new one is shown.
     */
    public void showMessageDialog(@StringRes int titleId, @StringRes int messageId, @Nullable Runnable closeAction) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Ensure any existing fragment is removed before showing this one
        Fragment previousFragment = fragmentManager.findFragmentByTag("MessageDialog");
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        EKMessageDialog fragment = EKMessageDialog.newInstance(titleId, messageId, closeAction);
        fragment.show(fragmentManager, "MessageDialog");
    }

    protected void showSoftInput() {

        try {
            // SOFT_INPUT_STATE_VISIBLE asks the window to show the keyboard when it gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            UULog.debug(getClass(), "showSoftInput", e);
        }
    }

    /**
     * The toast replaces whatever is in R.id.toastFragmentContainer and hides itself after
     * PUSH_TOAST_HIDE_DELAY_MILLIS (15000 ms). canShowToast guards against layouts without the
     * container.
     */
    public void showToastDialog(int message, @Nullable Runnable yesClicked) {

        if (canShowToast()) {
            EKBaseFragment fragment = EKToastDialog.newInstance(message, yesClicked);
            fragment.replace(this, R.id.toastFragmentContainer, "EKToastFragment");
            fragment.hideAfterDelay(EKBaseActivity.PUSH_TOAST_HIDE_DELAY_MILLIS);
        }
    }

    protected void showUpdateKeyProgress() {

        // A leftover tag means a previous update status was never cleared
        UULog.debug(getClass(), "showUpdateKeyProgress", "Status bar tag: " + updateKeyStatusBarTag);
        if (updateKeyStatusBarTag != null) {
            UULog.debug(getClass(), "showUpdateKeyProgress", "Status bar tag is not null! This will hose the progress bar.");
        }

        // Each call makes a new tag, so a message shown under an earlier tag can no longer be
        // updated through this field.
        updateKeyStatusBarTag = UURandom.randomUuidString();
        updateStatusMessage(updateKeyStatusBarTag, R.string.updating, EKStatusBar.StatusMessageType.Progress);
    }

    protected void unregisterForBroadcastNotificiations() {

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(localBroadcastReciever);
    }

    /**
     * With showStatus false, no progress message is created, and handleUpdateKeyStatus only
     * changes the status bar if an earlier tag is still pending. The callback receives the two
     * remaining flags unchanged.
     */
    protected void updateKey(@NonNull EKSyncType type, @NonNull String logTitle, boolean showStatus, boolean finishAfterDelay, boolean showPreLockoutError) {

        if (showStatus) {
            showUpdateKeyProgress();
        }

        EKFramework.sharedInstance().updateKey(type, logTitle, result -> handleUpdateKeyResult(showPreLockoutError, finishAfterDelay, result));
    }

    protected void updateStatusMessage(int messageId, @NonNull EKStatusBar.StatusMessageType messageType) {

        updateStatusMessage(null, resources.getString(messageId), messageType);
    }

    protected void updateStatusMessage(@Nullable String tag, @NonNull UUError error, @NonNull EKStatusBar.StatusMessageType messageType) {

        // The error text comes from EKStrings.formatError.
        updateStatusMessage(tag, EKStrings.formatError(error), messageType);
    }

    protected void updateStatusMessage(@NonNull UUError error, @NonNull EKStatusBar.StatusMessageType messageType) {

        updateStatusMessage(null, error, messageType);
    }

    protected void updateStatusMessage(@Nullable String tag, int messageId, @NonNull EKStatusBar.StatusMessageType messageType) {

        updateStatusMessage(tag, resources.getString(messageId), messageType);
    }

    /**
     * Every updateStatusMessage overload ends here; a null tag marks an untagged message.
     */
    protected void updateStatusMessage(@Nullable String tag, @NonNull String message, @NonNull EKStatusBar.StatusMessageType messageType) {

        if (statusBar != null) {
            statusBar.updateStatusMessage(tag, message, messageType);
        }
    }

    protected void updateStatusMessage(@NonNull String message, @NonNull EKStatusBar.StatusMessageType messageType) {

        updateStatusMessage(null, message, messageType);
    }

    /**
     * Does nothing when the layout has no status bar.
     */
    protected void updateSupraWebLinkInStatusBar(int supraWebMessageStringId, String supraWebLink, final EKStatusBar.SupraWebClickCallback callback) {
        if (statusBar != null) {
            statusBar.updateSupraWebLinkInStatusBar(supraWebMessageStringId, supraWebLink, getApplicationContext(), callback);
        }
    }

    protected void vibrateDevice(long milliseconds) {

        try {
            // The device vibrates only when vibrate feedback is enabled in the framework.
            if (EKFramework.sharedInstance().isVibrateFeedbackEnabled()) {
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // API 26 and later use a one-shot VibrationEffect at default amplitude; older
                    // versions use the deprecated duration call. Any exception is logged as an
                    // error.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //noinspection deprecation
                        vibrator.vibrate(milliseconds);
                    }
                }
            }
        } catch (Exception e) {
            UULog.error(getClass(), "vibrateDevice", e);
        }
    }

    protected void askYesNoQuestion(@StringRes int questionTitle, @StringRes int questionText, @NonNull EKQuestionDialog.Listener resultListener) {

        // Uses the standard yes and no labels with a title.
        askYesNoQuestion(questionTitle, questionText, R.string.yes, R.string.no, resultListener);
    }

    /**
     * Any open "QuestionDialog" is removed in its own back-stack transaction before the new dialog
     * is shown under that tag.
     */
    protected void askYesNoQuestion(@StringRes int questionTitle, @StringRes int questionText, @StringRes int yesText, @StringRes int noText, @NonNull EKQuestionDialog.Listener resultListener) {

        // Open Question Fragment
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Previous fragment, if open, will be automatically removed
        final Fragment previousFragment = fragmentManager.findFragmentByTag("QuestionDialog");
        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }

        // Commit the new fragment
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Launch
        EKQuestionDialog fragment = EKQuestionDialog.newInstance(questionTitle, questionText, yesText, noText, resultListener);
        fragment.show(fragmentManager, "QuestionDialog");
    }

    protected void finishAfterDelay(int result, long milliseconds) {

        // Uses the same timer id as startHideStatusTimer. The callback switches to the main thread
        // before finishing with the given result.
        UUTimer.startTimer(getHideStatusTimerId(), milliseconds, null, (uuTimer, o) -> finishWithResultDelayed(result, uuTimer, o));
    }

    /**
     * Subclasses return false to skip the authorization check in onResume.
     */
    protected boolean shouldCheckAuthorizationOnResume() {

        return true;
    }

    /**
     * Subclasses return false to stay open when onNavHome broadcasts the finish action.
     */
    protected boolean shouldHandleNavHomeFinishBroadcast() {

        return true;
    }

    @IdRes
    protected int toastConatinerId() {

        // This is the fragment container ID for the common Toast dialog in our activity.
        // Overridable so that subclasses can return their own container.
        return R.id.toastFragmentContainer;
    }

    // Shows the progress spinner with the given message, or no message if -1
    private void showSpinnerMessage(@StringRes int loadingMessageStringId) {

        if (loadingMessageStringId != -1) {
            progressText.setText(loadingMessageStringId);
        } else {
            progressText.setText("");
        }

        progressText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        progressSpinner.animate();
    }

    /**
     * A null error means the alert went out: a 150 ms vibration and a 5000 ms success state on the
     * footer. An alerts-disabled error marks the config EnabledNotConfigured, so later taps open
     * the setup dialog directly, and shows that dialog now. Other errors change nothing.
     */
    private void handleAlertResult(@NonNull EKFramework framework, @Nullable UUError error) {

        if (error == null) {

            vibrateDevice(150L);

            footerToolbar.showAlertSuccess(5000L);

        } else if (EKError.isAlertsDisabledError(error)) {

            framework.setAlertConfig(EKAlertConfig.EnabledNotConfigured);

            EKConfigureAlertDialog.newInstance().show(getSupportFragmentManager(), "WarnAlertsNotConfigured");
        }
    }

    private void handleShowingEndAnswer(boolean yesNo) {

        if (yesNo) {
            // Finish the showing
            EKJobService.endShowing(this, true);
        } else {
            // Remind the user again later
            EKFramework.sharedInstance().snoozeEndOfShowingReminder();
        }
    }

    private void handleUpdateCodePrompt(boolean yesNo) {

        if (yesNo) {
            // Enter update code
            launchActivityModal(EKUpdateCodeActivity.class);
        }
    }

    /**
     * The status message settles first, then the pre-lockout dialog may appear, then the follow-up
     * timer starts.
     */
    private void handleUpdateKeyResult(boolean showPreLockoutError, boolean finishAfterDelay, @Nullable UUError error) {

        handleUpdateKeyStatus(error);

        // Only the Disabled path of onToolbarUpdate asks for this dialog, and it appears only for
        // a key-disabled error.
        if (showPreLockoutError && SPError.isKeyDisabledError(error)) {
            showMessageDialog(R.string.pre_lockout_error_message, null);
        }

        if (finishAfterDelay) {
            // Starts the 10-second timer that checks whether another sync cycle should run.
            startHideStatusTimer();
        }
    }

    private void hideProgress() {

        progressText.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);
    }

    /**
     * Hides the tagged toast only if it is an EKBaseFragment; exceptions are logged.
     */
    private void hideToastFragment() {

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment mobileMessageFragment = fragmentManager.findFragmentByTag("EKToastFragment");
            if (mobileMessageFragment != null && mobileMessageFragment instanceof EKBaseFragment) {
                ((EKBaseFragment) mobileMessageFragment).hide();
            }
        } catch (Exception e) {
            UULog.debug(getClass(), "safelyHideToastFragment", e);
        }
    }

    /**
     * Null checks make this safe to call repeatedly. Nulling the fields lets setupCommon tell that
     * nothing is registered.
     */
    private void unregisterFinishReceivers() {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        if (navHomeFinishReceiver != null) {
            manager.unregisterReceiver(navHomeFinishReceiver);
            navHomeFinishReceiver = null;
        }
        if (menuFinishReceiver != null) {
            manager.unregisterReceiver(menuFinishReceiver);
            menuFinishReceiver = null;
        }
    }

    private void launchModalFromLink(Class onClickActivity) {

        launchActivityModal(onClickActivity);
    }

    private String getHideStatusTimerId() {

        // One id per activity class, not per instance. For example, EKHomeActivity gives
        // "com.brivono.fs.ekey.ui.EKHomeActivity_HideStatusContainerTimerId".
        return EKBaseActivity.this.getClass().getName() + "_HideStatusContainerTimerId";
    }

    /**
     * Does nothing when the action names no activity.
     */
    private void launchPushActivity(@NonNull EKPushAction action) {

        Class activityClass = action.getActivityToOpen();
        if (activityClass != null) {
            launchActivityPush(activityClass);
        }
    }

    /**
     * Clears both the views in the toast container and the tagged toast fragment, since either can
     * be present.
     */
    private void clearToasts() {

        removeToastViews();
        hideToastFragment();
    }

    /**
     * Only a FrameLayout container is emptied; -1 or a missing view does nothing.
     */
    private void removeToastViews() {

        try {
            int container = toastConatinerId();
            if (container != -1) {
                View view = findViewById(container);

                if (view instanceof FrameLayout) {
                    ((FrameLayout) view).removeAllViews();
                }
            }
        } catch (Exception e) {
            UULog.debug(getClass(), "safelyRemoveAllToastViews", e);
        }
    }

    /**
     * Without a pending tag, the status bar is left as is. Success shows a success message, hides
     * it after 4000 ms and clears the tag. A skipped-update error keeps the progress message and
     * tag for a later result, while any other error is shown under the tag, hidden after 4000 ms,
     * and the tag is cleared.
     */
    private void handleUpdateKeyStatus(@Nullable UUError error) {

        if (updateKeyStatusBarTag != null) {
            if (error == null) {
                updateStatusMessage(updateKeyStatusBarTag, R.string.update_success, EKStatusBar.StatusMessageType.Success);
                hideStatusContainerAfterDelay();
                updateKeyStatusBarTag = null;
            } else if (!EKError.isUpdateKeySkippedError(error)) {
                updateStatusMessage(updateKeyStatusBarTag, error, EKStatusBar.StatusMessageType.Error);
                hideStatusContainerAfterDelay();
                updateKeyStatusBarTag = null;
            }
        }

        // Runs on every call, with or without a pending tag.
        if (this instanceof EKHomeActivity) {
            ((EKHomeActivity) this).validateBillPayAndRefresh();
        }
    }

    private void startHideStatusTimer() {

        // After 10000 ms the callback runs the sync cycle test rather than hiding the status bar.
        UUTimer.startTimer(getHideStatusTimerId(), 10000L, null, (uuTimer, o) -> runSyncCycleTest(uuTimer, o));
    }

    /**
     * While shouldCycleTestSync stays true, each result starts this timer again. Trace: update,
     * result, 10 s wait, update, and so on, with no progress message because showStatus is false.
     */
    private void runSyncCycleTest(UUTimer uuTimer, Object object) {

        if (EKFramework.sharedInstance().shouldCycleTestSync()) {
            // Run another full sync when the framework asks for a cycle test
            updateKey(EKSyncType.Full, "SyncCycleTest", false, true, false);
        }
    }

    private void startActivityForResultWithAnimation(int requestCode,
                                                     @Nullable EKActivityResultDelegate resultDelegate,
                                                     @NonNull Activity currentActivity,
                                                     @NonNull Class activityClass,
                                                     int flags,
                                                     @Nullable Integer hideAnimationResourceId,
                                                     @Nullable Bundle extras,
                                                     @Nullable Integer enterAnimationResourceId) {
        // A delegate is stored only when the request code is positive and a delegate is given; for
        // example, 1001 with a delegate is stored, while -1 or 0 is not.
        if (requestCode > 0 && resultDelegate != null) {
            activityResultDelegates.put(requestCode, resultDelegate);
        }

        Intent intent = new Intent(currentActivity, activityClass);
        // setFlags replaces all flags on the intent; 0 means none.
        intent.setFlags(flags);

        // Where we need to hide when we return to the previous activity
        if (hideAnimationResourceId != null) {
            // The new screen's setupCommon reads this into its hideAnimationId and plays it when
            // it finishes.
            intent.putExtra(EXTRA_EXIT_ANIMATION_ID, hideAnimationResourceId);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        // -1 means no result is wanted, so a plain startActivity is used.
        if (requestCode != -1) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }

        // Where we need to enter when showing the next activity
        if (enterAnimationResourceId != null) {
            // The new screen plays the enter animation while this one stays still underneath.
            overridePendingTransition((int) enterAnimationResourceId, R.anim.stay_still);
        }
    }

    /**
     * Same steps as the for-result variant but always uses startActivity and stores no delegate.
     */
    private void startActivityWithAnimation(@NonNull Activity currentActivity, @NonNull Class activityClass, int flags, @Nullable Integer hideAnimationResourceId, @Nullable Bundle extras, @Nullable Integer enterAnimationResourceId) {

        Intent intent = new Intent(currentActivity, activityClass);
        intent.setFlags(flags);

        // Where we need to hide when we return to the previous activity
        if (hideAnimationResourceId != null) {
            intent.putExtra(EXTRA_EXIT_ANIMATION_ID, hideAnimationResourceId);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        startActivity(intent);

        // Where we need to enter when showing the next activity
        if (enterAnimationResourceId != null) {
            overridePendingTransition((int) enterAnimationResourceId, R.anim.stay_still);
        }
    }

    private void finishWithResultDelayed(int result, UUTimer uuTimer, Object object) {

        // The timer callback switches to the main thread before finishing.
        UUThread.runOnMainThread(() -> finishWithResultOnMain(result));
    }

    private void finishWithResultOnMain(int result) {

        finishWithResult(result);
    }

    /**
     * Display times in milliseconds: 15000 for push toasts and 4000 before the status bar hides.
     */
    protected static final long PUSH_TOAST_HIDE_DELAY_MILLIS = 15000;
    protected static final long STATUS_CONTAINER_HIDE_DELAY_MILLIS = 4000;
    /**
     * Custom result codes sit above Activity's RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1).
     */
    public static final int RESULT_OBJECT_DELETED = 2;
    public static final int RESULT_OBJECT_SAVED = 3;
    public static final int RESULT_OBJECT_CHANGED = 4;
    public static final int RESULT_DATA_CHANGED = 5;
    /**
     * The three app actions must match both registerForBroadcastNotifications and the branches in
     * handleLocalBroadcast.
     */
    public static final String ACTION_FINISH_PUSH_HANDLING = "EKFinishPushHandling";
    public static final String ACTION_FINISH_EOS_HANDLING = "EKFinishEosHandling";
    public static final String ACTION_EOS_REMINDER = "EKEosReminder";
    /**
     * Finishes every EKMenuActivity except the one whose guid is in the ACTIVITY_GUID extra.
     */
    protected static final String BROADCAST_FINISH_MENU_ACTIVITY = "EKBroadcastFinishMenuActivity";
    /**
     * Carries an exit animation resource id from the launching screen to the launched one.
     */
    public static final String EXTRA_EXIT_ANIMATION_ID = "EKExtraExitAnimationId";
    /**
     * Shared by onToolbarMore, which adds the menu, and onResume, which removes it.
     */
    public static final String MENU_FRAGMENT_TAG = "EKMenuFragment";
    /**
     * Request code for the location permission screen started by
     * requestLocationPermissionsIfNeeded.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1_001;
}
