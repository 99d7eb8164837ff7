/*
 * Pages horizontally between home pages placed side by side in one LinearLayout, each expected to
 * be one view width wide. Releasing a drag snaps to the nearest page. A fling moves one page left
 * or right, within the page count. switchPage jumps to a page directly. currentPage is shared by
 * these three paths, and each path restyles the paging buttons so only the current page's button
 * looks selected.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brivono.fs.ekey.R;

import java.util.Vector;

public class HomeScrollView extends HorizontalScrollView
{
    private int childrenCount = 0;
    private int currentPage = 0;
    /**
     * A fling counts only if it travels more than 5 pixels horizontally and its horizontal speed
     * exceeds 300 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    
    private LinearLayout parentContainer;
    private GestureDetector gestureDetector;
    /**
     * Holds Buttons; index i is the button for page i, and setPageSelected casts each element to
     * Button.
     */
    private Vector homePageButtons;
    
    public HomeScrollView(Context context, Vector pageButtons)
    {
        super(context);
        homePageButtons = pageButtons;

        parentContainer = new LinearLayout(context);
        
        // The container is added through super, and the middle argument is the child index;
        // FILL_PARENT's value -1 adds it at the end.
        super.addView(parentContainer, LinearLayout.LayoutParams.FILL_PARENT, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Flings take priority. If the detector does not consume the event, an up or
                // cancel falls through to snapping. The detector is created below, but the
                // listener runs only on later touches, so it is set by then.
                if (gestureDetector.onTouchEvent(event))
                {
                    return true;
                }        
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // Snap to the page nearest to the current scroll position
                    int scrollX = getScrollX();
                    int featureWidth = v.getMeasuredWidth();
                    // Rounds to the nearest page. With width 480, scrollX 700 gives (700+240)/480
                    // = 1, so newX is 480; scrollX 720 gives 960/480 = 2.
                    currentPage = (scrollX + (featureWidth / 2)) / featureWidth;
                    int newX = (currentPage * featureWidth);
                    
                    setPageSelected(currentPage);
                    smoothScrollTo(newX, 0);
                    
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        gestureDetector = new GestureDetector(new MyGestureDetector());
    }
    
    /**
     * childrenCount sets the last page a fling can reach; width should match this view's width for
     * snapping to line up with pages.
     */
    public void addHomePage(View view, int width, int height)
    {
        parentContainer.addView(view, new FrameLayout.LayoutParams(width, height));
        childrenCount++;
    }
    
    public void switchPage(int pageNumber)
    {
        // Buttons are restyled even when the page is unchanged; scrolling happens only for a
        // different page. Before measurement the width is 0, so the scroll goes to x = 0.
        setPageSelected(pageNumber);
        int featureWidth = this.getMeasuredWidth();

        if (pageNumber != currentPage)
        {
            currentPage = pageNumber;
            smoothScrollTo(currentPage * featureWidth, 0);
        }
    }
    
    private void setPageSelected(int pageNumber) {

        for (int i=0; i<homePageButtons.size(); i++) {
            Button page = (Button)homePageButtons.get(i);
            if (i == pageNumber) {
                page.setBackgroundResource(R.drawable.home_paging_button_selected_drawables);
            } else {
                page.setBackgroundResource(R.drawable.home_paging_button_drawables);
            }
        }
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            try
            {
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    int featureWidth = getMeasuredWidth();
                    // Stops at the last page: with three pages and currentPage 2, it stays 2.
                    currentPage = (currentPage < childrenCount - 1) ? currentPage + 1 : childrenCount - 1;
                    smoothScrollTo(currentPage * featureWidth, 0);
                    setPageSelected(currentPage);
                    return true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    int featureWidth = getMeasuredWidth();
                    // Stops at page 0 rather than going negative.
                    currentPage = (currentPage > 0) ? currentPage - 1 : 0;
                    smoothScrollTo(currentPage * featureWidth, 0);
                    setPageSelected(currentPage);
                    return true;
                }
            }
            catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }        
    }   
}
