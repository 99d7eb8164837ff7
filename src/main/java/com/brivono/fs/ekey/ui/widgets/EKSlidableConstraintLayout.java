package com.brivono.fs.ekey.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * This view extends layout and allows the containing view to be draggable
 * horizontally, revealing whatever is hidden behind it. Put any view inside of this,
 * and if it exceeds the screen width, it will be slowly revealed when the user swipes left.
 */
public class EKSlidableConstraintLayout extends ConstraintLayout implements View.OnTouchListener {


    // Private Members

    /**
     * The maximum amount the view can be dragged
     */
    private float maxRevealAmount = 0;

    /**
     * Past this point if a user releases the swipe, it will animate to
     * the furthest, finished position, if they release below this point,
     * it animates back to hidden.
     */
    private float revealThreshold = 0;

    /**
     * The position on the screen where the touch was first down
     */
    private float touchStartX;

    /**
     * The distance from the touchStartX before the view starts following the drag,
     * and below which a release still counts as a click
     */
    private float touchSlop;

    /**
     * Are we currently tracking a touch in progress?
     */
    private boolean isTracking = false;

    /**
     * We need to remember which view was down so we know what to
     * actually click if its a click.
     */
    private View pressedView;

    /**
     * Remember the initial margin of the layout
     */
    private float startMargin;

    // Private

    @Override
    public boolean onTouch ( View v, MotionEvent event ) {

        boolean consumedTouched = false;

        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN: {

                // Raw screen coordinates are used because this view moves under the finger as its
                // margins change.
                this.touchStartX = event.getRawX();
                this.pressedView = recursiveFindClickedView ( v, event );
                this.isTracking = true;
                // Checked on release: a tap clicks only if the row was fully hidden at touch down.
                // Assumes the parent gives margin layout params.
                this.startMargin = ( ( MarginLayoutParams ) this.getLayoutParams() ).leftMargin;
                // Returning true for the down event keeps MOVE and UP events coming to this
                // listener.
                consumedTouched = true;
                break;
            }

            case MotionEvent.ACTION_UP: {

                if ( this.isTracking ) {

                    // Positive when the finger moved left, which is the reveal direction.
                    float dragDistance = this.touchStartX - event.getRawX();
                    this.settleReveal ( dragDistance );
                    View clickedView = this.recursiveFindClickedView ( v, event );
                    // Clicks only if the row started hidden, the same clickable view is under the
                    // finger at down and up, and travel stayed within the slop.
                    if ( this.startMargin == 0 && clickedView != null && this.pressedView != null && clickedView == this.pressedView && Math.abs ( touchStartX - event.getRawX() ) < this.touchSlop ) {
                        clickedView.performClick();
                    }
                    this.isTracking = false;
                    consumedTouched = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                if ( this.isTracking ) {
                    // Settles like a release but never clicks.
                    float dragDistance = this.touchStartX - event.getRawX();
                    this.settleReveal ( dragDistance );
                    this.isTracking = false;
                    consumedTouched = true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if ( this.isTracking ) {
                    float dragDistance = this.touchStartX - event.getRawX();
                    // Within the slop the row stays put, so taps don't nudge it. Past the slop the
                    // row follows the finger, measured from touch down.
                    if ( Math.abs ( dragDistance ) > this.touchSlop ) {
                        this.animateRevealTo ( dragDistance, false );
                        return true;
                    }
                }
                break;
            }

            default: {
                break;
            }
        }

        return consumedTouched;
    }


    /**
     * Calculates what the target reveal value should be based on the current touch gesture.
     */
    private float getTargetReveal ( float yDiff ) {
        // Strictly greater: with a maximum of 200 the threshold is 100, so a release at 100 hides
        // and a release at 101 opens fully.
        if ( yDiff > this.revealThreshold ) {
            return this.maxRevealAmount;
        } else {
            return 0;
        }
    }

    /**
     * Given a view and a motion event, finds the view that was clicked, if there was one.
     */
    @Nullable
    private View recursiveFindClickedView(@NonNull View view, @NonNull MotionEvent event) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            Rect childHitRect = new Rect();
            for (int i = 0; i < count; i++) {
                View child = vg.getChildAt(i);
                child.getHitRect(childHitRect);
                // Only the first child under the point is followed. A child group ends the search
                // with its result, even null.
                if (childHitRect.contains((int) event.getX(), (int) event.getY())) {
                    if (child instanceof ViewGroup) {
                        MotionEvent childEvent = MotionEvent.obtain(event);
                        childEvent.offsetLocation(-child.getLeft(), -child.getTop());
                        View found = recursiveFindClickedView(child, childEvent);
                        childEvent.recycle();
                        return found;
                    } else if (child.hasOnClickListeners()) {
                        return child;
                    }
                } else {
                    continue;
                }
            }
        }
        if (view.hasOnClickListeners()) {
            return view;
        }
        return null;
    }

    /**
     * Sets up touch handling
     */
    private void setupTouchHandling () {
        this.touchSlop = (float) ViewConfiguration.get ( this.getContext() ).getScaledTouchSlop();
        this.setOnTouchListener ( this );
    }

    /**
     * Animate the reveal to its specified position
     */
    private void animateRevealTo ( float newReveal, boolean animate ) {

        // Clamp to 0..maxRevealAmount. Until a positive maximum is set, the row cannot move.
        if ( newReveal > this.maxRevealAmount ) {
            newReveal = this.maxRevealAmount;
        }

        if ( newReveal < 0 ) {
            newReveal = 0;
        }

        ViewGroup.MarginLayoutParams params = ( ViewGroup.MarginLayoutParams ) this.getLayoutParams();

        // A negative left margin and a positive right margin of the same size shift the row left
        // without resizing it: a reveal of 80 gives -80 and 80.
        ValueAnimator leftAnimator = ValueAnimator.ofInt ( params.leftMargin, ( int ) -newReveal );
        leftAnimator.addUpdateListener ( animation -> applyLeftMargin ( params, animation ) );
        // Zero duration while dragging, so the row tracks the finger directly.
        leftAnimator.setDuration ( animate ? 200 : 0 );
        leftAnimator.start();

        ValueAnimator rightAnimator = ValueAnimator.ofInt ( params.rightMargin, ( int ) newReveal );
        rightAnimator.addUpdateListener ( animation -> applyRightMargin ( params, animation ) );
        rightAnimator.setDuration ( animate ? 200 : 0 );
        rightAnimator.start();
    }

    private void applyRightMargin ( ViewGroup.MarginLayoutParams params, ValueAnimator animation ) {
        params.rightMargin = ( int ) animation.getAnimatedValue();
        this.setLayoutParams ( params );
    }

    private void applyLeftMargin ( ViewGroup.MarginLayoutParams params, ValueAnimator animation ) {
        params.leftMargin = ( int ) animation.getAnimatedValue();
        this.setLayoutParams ( params );
    }

    /**
     * When a touch completes, if its been dragged far enough, automatically
     * settle the reveal amount, if it hasnt, just hide it again.
     */
    private void settleReveal ( float dragDistance ) {
        float targetY = getTargetReveal ( dragDistance );
        this.animateRevealTo ( targetY, true );
    }


    // Public

    /**
     * Resets the reveal amount to 0 with no animation
     */
    public void reset () {
        this.animateRevealTo ( 0, false );
    }

    /**
     * Sets the maximum reveal amount
     */
    public void setSwipeRevealMaxAmount ( float maxReveal ) {

        this.maxRevealAmount = maxReveal;

        // A maximum of 0 or less keeps the previous threshold.
        if ( maxReveal > 0 ) {
            this.revealThreshold = maxReveal / 2;
        }
    }


    // Constructors

    public EKSlidableConstraintLayout ( Context context ) {
        super ( context );
        this.setupTouchHandling ();
    }

    public EKSlidableConstraintLayout ( Context context, AttributeSet attrs ) {

        super ( context, attrs );
        this.setupTouchHandling ();
    }

    public EKSlidableConstraintLayout ( Context context, AttributeSet attrs, int defStyleAttr ) {

        super ( context, attrs, defStyleAttr );
        this.setupTouchHandling ();
    }
}
