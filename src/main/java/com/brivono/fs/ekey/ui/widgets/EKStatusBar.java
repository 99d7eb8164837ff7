/*
 * Shows a colored message line with an optional looping progress bar, fading the whole bar in and
 * out. A caller's update is checked against the lock tag, moved to the main thread if needed, then
 * sets the text and colors, tints the window status bar when the bar sits at the top, cancels any
 * pending hide, fades, and starts or stops the progress timer. Each accepted update stores its tag
 * as the lock, and only the end of a fade-out clears it, so one screen can keep the bar while
 * others' messages are dropped. The progress and hide timers are keyed by class name, so every
 * instance shares them.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKUiTools;

import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

public class EKStatusBar extends ConstraintLayout {

    /**
     * Picks the background and text colors, and whether the progress bar shows (only for
     * Progress).
     */
    public enum StatusMessageType {
        Progress,
        Success,
        Error
    }

    /**
     * Must be set through setWindow before the status bar can be tinted; with no window,
     * setStatusBarColor's call on it throws and the catch only logs.
     */
    private Window window;
    private AppCompatTextView messageView;
    private ProgressBar progressBar;
    /**
     * Time the shared progress timer was created; each tick measures elapsed progress from it.
     */
    private long progressStartTime;

    /**
     * The running fade, or null once it has ended or been cancelled.
     */
    private ObjectAnimator fadeAnimator;

    /**
     * Tag of the last accepted message; while it is non-null, updates with another tag are
     * skipped.
     */
    private String lockTag = null;

    private void startProgressTimer() {
        // If a timer with this id already runs, nothing is created and the original start time is
        // kept, so the loop doesn't jump back to zero.
        String timerId = this.getClass().getCanonicalName();
        UUTimer existingTimer = UUTimer.findActiveTimer(timerId);
        if (existingTimer == null) {
            UUTimer timer = new UUTimer(timerId, 100, true, null, new UUTimer.TimerDelegate() {
                @Override
                public void onTimer(@NonNull UUTimer timer, @Nullable Object userInfo) {
                    // Progress is elapsed milliseconds, wrapped past the maximum: at 1300
                    // ms the bar shows 300.
                    long duration = System.currentTimeMillis() - progressStartTime;
                    if (duration > progressBar.getMax()) {
                        duration %= progressBar.getMax();
                    }
                    progressBar.setProgress((int) duration);
                }
            });
            // Set before start so the first tick measures from now.
            progressStartTime = System.currentTimeMillis();
            timer.start();
        }
    }

    private void stopProgressTimer() {
        UUTimer.cancelActiveTimer(this.getClass().getCanonicalName());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the progress loop when the view is attached again while progress is still
        // showing.
        if (progressBar != null && progressBar.getVisibility() == VISIBLE) {
            this.startProgressTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer id is shared, so only a bar showing progress stops it; another bar's timer
        // keeps running.
        if (progressBar != null && progressBar.getVisibility() == VISIBLE) {
            this.stopProgressTimer();
        }
        super.onDetachedFromWindow();
    }

    private void initViews(@Nullable AttributeSet attrs) {
        ViewGroup.inflate(getContext(), R.layout.status_bar, this);
        messageView = findViewById(R.id.statusMessage);
        progressBar = findViewById(R.id.progressBar);
        // Progress is in milliseconds, so a maximum of 1000 makes the bar sweep once per second.
        progressBar.setMax(1000);
    }

    /**
     * Returns true if the status bar is not locked, or is locked to the given tag.
     * Messages without tags, or with different tags, are ignored while the bar is locked.
     */
    private synchronized boolean isUnlockedFor ( @Nullable String tag ) {
        return this.lockTag == null || UUString.areEqual( this.lockTag, tag );
    }

    private void cancelHideTimer() {
        UUTimer.cancelActiveTimer(this.hideTimerId());
    }

    private void cancelFade() {
        try {
            // Cancelling a running animator also fires its end listener, which clears fadeAnimator
            // and, for a fade-out, the lock tag.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
        } catch (Exception e) {
            UULog.debug(this.getClass(), "cancelFade", e);
        }
    }

    private String hideTimerId() {
        // Fixed per class, so hideAfterDelay on one instance can be cancelled by an update on any
        // instance.
        return this.getClass().getName() + "_HideStatusContainerTimerId";
    }

    public EKStatusBar(Context context) {
        super(context);
        this.initViews(null);
    }

    public EKStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(attrs);
    }

    public EKStatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(attrs);
    }

    /**
     * Error gets cherry; Progress and Success share dark indigo.
     */
    protected int backgroundColorForMessageType(@NonNull StatusMessageType messageType) {
        switch (messageType) {
            case Error:
                return this.getResources().getColor(R.color.cherry);
            default:
                return this.getResources().getColor(R.color.dark_indigo);
        }
    }

    protected int textColorForMessageType(@NonNull StatusMessageType messageType) {
        switch (messageType) {
            case Success:
                return this.getResources().getColor(R.color.frog_green);
            case Error:
                return this.getResources().getColor(R.color.white);
            case Progress:
            default:
                return this.getResources().getColor(R.color.marigold);
        }
    }

    /**
     * When updating the window, full screen flags must be cleared to draw status bars.
     */
    protected void setStatusBarColor(int color) {
        try {
            Window mWindow = this.window;
            // The window status bar color only shows with the translucent flag cleared and system
            // bar backgrounds drawn.
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(color);
        } catch (Exception e) {
            UULog.debug(this.getClass(), "setStatusBarColor", e);
        }
    }

    /**
     * Runs the fade; used when posting the fade to the main thread
     */
    private void fadeOnMainThread(boolean fadeIn, long fadeDuration) {
        this.fadeStatusContainer ( fadeIn, fadeDuration );
    }

    protected void fadeStatusContainer( final boolean fadeIn, long fadeDuration ) {
        if (UUThread.isMainThread()) {
            this.cancelFade();

            float currentAlpha = this.getAlpha();
            float alpha = fadeIn ? 1.0f : 0.0f;

            // At the target alpha already, no animator is made, so a fade-out here leaves the lock
            // tag as it is.
            if (currentAlpha != alpha) {

                // With one value given, the animation runs from the current alpha, so a fade cut
                // short resumes from where it stopped.
                this.fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", alpha);

                this.fadeAnimator.setDuration(fadeDuration);
                this.fadeAnimator.start();

                this.fadeAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeAnimator = null;
                        if ( !fadeIn ) {
                            setTag(null);
                        }
                    }
                });
            }
        } else {
            // Re-enters through fadeOnMainThread, which calls this method again on the main thread
            // and takes the first branch.
            UUThread.runOnMainThread( () -> this.fadeOnMainThread(fadeIn, fadeDuration ));
        }
    }

    private void onHideTimer(UUTimer timer, Object userInfo) {
        this.hide();
    }

    private synchronized void setTag(@Nullable  String screenTag ) {
        this.lockTag = screenTag;
    }

    /**
     * Fades out over 500 ms; the lock tag is cleared when that fade ends.
     */
    public void hide() {
        this.fadeStatusContainer(false, 500);
    }

    private void onDelegateHideTimer(StatusBarHideDelegate delegate, UUTimer timer, Object userInfo) {
        // The delegate runs before the fade-out starts.
        delegate.onHide();
        this.hide();
    }

    private void updateStatusMessageOnMain ( String tag, String message, StatusMessageType messageType ) {

        this.updateStatusMessage ( tag, message, messageType );
    }

    public void hideAfterDelay(long delay) {
        // Uses the shared hide timer id, so any later accepted updateStatusMessage cancels the
        // pending hide.
        UUTimer.startTimer(this.hideTimerId(), delay, null, this::onHideTimer);
    }

    /**
     * This allows the user to override the status bar to customize the hide behavior
     */
    public void hideAfterDelay( long delay, StatusBarHideDelegate delegate ) {

        UUTimer.startTimer(this.hideTimerId(), delay, null, (timer, userInfo) -> this.onDelegateHideTimer(delegate, timer, userInfo));
    }

    /**
     * Updates the status message to the main thread if needed.
     * @param tag An optional tag to identify the screen to associate this message with.
     * @param message The message to show
     * @param messageType The type of message
     */
    public void updateStatusMessage(@Nullable String tag, @NonNull String message, @NonNull StatusMessageType messageType) {
        // Checked on the calling thread and again on the main thread, since the posted call
        // re-enters this method and the lock may change in between.
        if ( !this.isUnlockedFor( tag ) ) {

            UULog.debug( this.getClass(), "updateStatusMessage", "Skipping progress bar update because its locked, message: " + message );
            return;
        }

        if (UUThread.isMainThread()) {
            this.cancelFade();
            // Must follow cancelFade: cancelling a running fade-out fires its end listener, which
            // would otherwise wipe the tag just stored.
            this.setTag(tag);
            messageView.setText( message);
            int updatedBackgroundColor = this.backgroundColorForMessageType( messageType );
            messageView.setBackgroundColor( updatedBackgroundColor );
            messageView.setTextColor(this.textColorForMessageType( messageType) );
            // Only when the bar sits at the top of its parent does its color continue into the
            // system status bar.
            if (this.getY() == 0) {
                this.setStatusBarColor(updatedBackgroundColor);
            }
            this.cancelHideTimer();
            // An empty message fades the bar out, which also clears the tag set above once the
            // fade ends.
            this.fadeStatusContainer(UUString.isNotEmpty(message), 500);
            if (messageType == StatusMessageType.Progress ) {
                progressBar.setVisibility(VISIBLE);
                this.startProgressTimer();
            } else {
                progressBar.setVisibility(GONE);
                this.stopProgressTimer();
            }
        } else {
            UUThread.runOnMainThread( () -> this.updateStatusMessageOnMain(tag, message, messageType) );
        }
    }

    /**
     * Passes a null tag, so these messages are dropped while any screen holds the lock.
     */
    public void updateStatusMessage( @NonNull String message, @NonNull StatusMessageType messageType ) {

        this.updateStatusMessage( null, message, messageType );
    }

    /**
     * Shows a two-part label in the status bar whose second part links to SupraWeb.
     */
    public void updateSupraWebLinkInStatusBar(int titleStringResId, String supraWebLinkRegex, Context context, SupraWebClickCallback linkCallback) {
        // The plain underlined label stays if building the clickable version below throws.
        messageView.setText( EKUiTools.createUnderlinedLabel(context, titleStringResId));
        try {
            // The first part's click handler is empty; only the second part calls the callback.
            SpannableString formattedString = EKUiTools.createTwoPartClickableLabel(
                    context, titleStringResId, R.string.supraweb_title, supraWebLinkRegex, R.color.white, R.color.white, () -> {
            }, () -> linkCallback.onClickedSupraWeb());
            messageView.setText(formattedString);
            // Without LinkMovementMethod the clickable span would not receive taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setHighlightColor(context.getResources().getColor(R.color.null_highlight));
        } catch (Exception e) {
            UULog.debug(this.getClass(), "setupLinkCheckbox", e);
        }
    }

    public void setWindow(@NonNull Window window) {
        this.window = window;
    }

    public interface StatusBarHideDelegate {
        void onHide();
    }

    public interface SupraWebClickCallback{
        void onClickedSupraWeb();
    }
}
