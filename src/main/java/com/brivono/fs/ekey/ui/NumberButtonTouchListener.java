package com.brivono.fs.ekey.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * An OnTouchListener that changes the background color of a number button while it is pressed
 * and restores it when the touch ends.
 */
class NumberButtonTouchListener implements View.OnTouchListener {

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Only down, up and cancel change the color. Move events leave it as it is.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            ((TextView)v).setBackgroundColor(-7754795);
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            ((TextView)v).setBackgroundColor(-12880967);
            break;
        }
        
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }  
}
