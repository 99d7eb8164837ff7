package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A user's finger: a touch down and up at the centre of what shows of a view, dispatched through the window that
 * holds it (an activity's, a dialog's or a popup's), after layout. A view below the fold is first scrolled into
 * sight, as a user scrolls to it. Whatever view the window hands the touch to gets it, as on a device.
 */
final class Finger {

    private Finger() {
    }

    static void tap(View view) {
        // a resource id has its package in the top byte; ids that code sets (toolbar items) name no resource
        String name = view.getClass().getSimpleName() + (view.getId() > 0xFFFFFF ? " " + view.getResources().getResourceEntryName(view.getId()) : "");
        assertTrue(name + " is not shown", view.isShown());
        idle();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        Rect visible = new Rect();
        assertTrue(name + " shows nothing of itself (" + view.getWidth() + " x " + view.getHeight() + " px)",
                view.getGlobalVisibleRect(visible) && !visible.isEmpty());
        float x = visible.exactCenterX();
        float y = visible.exactCenterY();
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A touch down and up on one character of a shown text (a link within it, say). */
    static void tapText(android.widget.TextView view, int offset) {
        assertTrue("the text is not shown", view.isShown());
        idle();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        android.text.Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = origin[0] + view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = origin[1] + view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the box when it isn't already as wanted. */
    static void check(android.widget.CompoundButton box, boolean checked) {
        if (box.isChecked() != checked) {
            tap(box);
        }
    }

    /** A swipe to the left from the centre of what shows of the view, by the distance in px, in steps; then the view settles. */
    static void swipeLeft(View view, float distance) {
        Rect visible = new Rect();
        assertTrue(view.getGlobalVisibleRect(visible) && !visible.isEmpty());
        float x = visible.exactCenterX();
        float y = visible.exactCenterY();
        long down = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x - distance * step / 10, y, 0));
            idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x - distance, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
