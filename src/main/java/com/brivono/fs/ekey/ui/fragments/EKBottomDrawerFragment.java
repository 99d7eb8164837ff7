/*
 * Hosts a bottom drawer with three tabs that the user drags up and down by touch, moving it by
 * animating the root view's top margin. Touch events on the root go first to a gesture detector
 * and then to onTouch, which makes the drawer follow the finger, snaps it on release or fling to
 * the nearest of three snap points, and passes short taps through to the child view under the
 * finger. The snap points and clamp bounds come from the laid-out height, computed once by
 * onLayoutReady. Tab buttons route through selectTab and updateTabs to showTabContent, which swaps
 * the matching child fragment into the tab content container.
 */
package com.brivono.fs.ekey.ui.fragments;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseFragment;

import uu.toolbox.logging.UULog;

public class EKBottomDrawerFragment extends EKBaseFragment implements View.OnTouchListener
{

    /**
     * The inflated root view; dragging moves it by changing its top margin, not its translation.
     */
    private View drawerView;

    /**
     * Starts as SearchListings, so the first updateTabs call from onCreateView sees the same tab
     * before and after and passes reset as true.
     */
    private Tab selectedTab = Tab.SearchListings;

    private AppCompatButton searchListingsTabButton;

    private AppCompatButton savedSearchTabButton;

    private AppCompatButton myListingsTabButton;

    /**
     * The three tab fragments are created anew in each onCreateView and swapped into the
     * tabContent container by showTabContent.
     */
    private Fragment searchListingsFragment;

    private Fragment savedSearchFragment;

    private Fragment myListingsFragment;

    // DRAG RELATED //
    private float expandedY;

    /**
     * Upper clamp for the top margin in animateTo; expandedY, declared above, is the lower clamp.
     */
    private float collapsedY;

    /**
     * Gap between the drawer's y and the finger's raw y at touch down, added back on each move so
     * the drawer keeps the point where it was grabbed instead of jumping its top edge to the
     * finger.
     */
    private float touchOffsetY;

    /**
     * The three targets snapToNearest chooses between; they stay zero until computeSnapPositions
     * runs after the first layout.
     */
    private float middleSnapY;

    private float topSnapY;

    private float peekSnapY;

    /**
     * Leaf child under the finger at touch down, compared on release to decide whether the gesture
     * was a tap on that child.
     */
    private View touchedChildView;

    private boolean dragging;

    /**
     * Set when onFling has already snapped during this gesture, so ACTION_UP does not snap a
     * second time from the current position.
     */
    private boolean flung;

    private float touchDownRawY;

    private GestureDetectorCompat gestureDetector;

    /**
     * The global layout listener fires on every layout pass, so this keeps the snap positions from
     * being recomputed and the drawer from being sent back to the middle.
     */
    private boolean initialized = false;

    public static EKBottomDrawerFragment newInstance()
    {
        EKBottomDrawerFragment newInstance = new EKBottomDrawerFragment();
        return newInstance;
    }

    public EKBottomDrawerFragment()
    {
        dragging = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * The reset flag only acts on SearchListings, where it calls noResultsTapped on that fragment
     * before the replace; the cast holds because onCreateView creates searchListingsFragment as an
     * EKListingSearchDrawerFragment.
     */
    private void showTabContent(Tab tab, boolean reset)
    {
        Fragment fragment = null;
        switch( tab)
        {
            case SearchListings:
                fragment = searchListingsFragment;
                if( reset)
                {
                    EKListingSearchDrawerFragment drawer = (EKListingSearchDrawerFragment)fragment;
                    drawer.noResultsTapped();
                }
                break;
            case SavedSearch:
                fragment = savedSearchFragment;
                break;
            case MyListings:
                fragment = myListingsFragment;
                break;
        }

        if( fragment != null)
        {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment the container held, so only one tab's content is
            // attached at a time.
            transaction.replace(R.id.tabContent, fragment, "TabContentFragment");
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_listing_search_drawer, container, false);

        // Wait for the layout to be ready and then initialize some drawer content and positions
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutReady());

        // Get the drawer view to handle drag events
        drawerView = view;

        // Make sure the touch events are intercepted by the drawer
        view.setOnTouchListener(this);

        searchListingsTabButton = (AppCompatButton)view.findViewById(R.id.searchListingsTab);
        searchListingsTabButton.setOnClickListener(v -> onSearchListingsTabClicked(v));

        savedSearchTabButton = (AppCompatButton)view.findViewById(R.id.savedSearchTab);
        savedSearchTabButton.setOnClickListener(v -> onSavedSearchTabClicked(v));

        myListingsTabButton = (AppCompatButton)view.findViewById(R.id.myListingsTab);
        myListingsTabButton.setOnClickListener(v -> onMyListingsTabClicked(v));

        searchListingsFragment = EKListingSearchDrawerFragment.newInstance();

        savedSearchFragment = EKSavedSearchDrawerFragment.newInstance(null);

        myListingsFragment = EKMyListingsDrawerFragment.newInstance();

        // Set up the gesture detection for dragging
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());

        // Runs last because it sets each button's selected state and commits a tab fragment, so
        // all buttons and fragments must already exist.
        updateTabs( selectedTab);

        return view;
    }

    //region Drag Handling
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true here keeps the detector tracking the gesture, without which it would
         * never report onFling.
         */
        @Override
        public boolean onDown( MotionEvent event)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            if( dragging)
            {
                // The target is the release y plus the vertical velocity in pixels per second, so
                // faster flings reach further; e.g. y 900 with velocity -1200 gives -300, which
                // with snap points -20, 1000 and 1850 picks the top one.
                snapTo(event2.getY() + velocityY);
                flung = true;
            }
            return true;
        }
    }

    /**
     * Feeding the detector first lets a fling snap and set flung before the ACTION_UP branch below
     * reads it. Moves and releases outside a drag, and all other actions, return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean consumed = true;

        gestureDetector.onTouchEvent(event);

        switch( event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // E.g. drawer at y 300 touched at raw y 600 gives an offset of -300.
                touchOffsetY = v.getY() - event.getRawY();
                touchDownRawY = event.getRawY();
                // The child is recorded here so the release can check that the finger is still
                // over the same view.
                touchedChildView = findTouchedView( v, event);
                dragging = true;
                flung = false;
                break;

            case MotionEvent.ACTION_UP:
                if( dragging)
                {
                    // Snap from the drawer's current position to whichever snap point is nearest,
                    // unless a fling on this release has already snapped.
                    if( !flung)
                        snapTo(v.getY());

                    // CHECK: Are we also touching a click interested child view?
                    View touchedChild = findTouchedView( v, event);
                    // A tap reaches the child only when a leaf view is found both at down and at
                    // up and it is the same view.
                    if( touchedChild != null && touchedChildView != null)
                    {
                        // Are we still touching the original clicked element?
                        if( touchedChild == touchedChildView)
                        {
                            // No significant movement?
                            float yDiff = Math.abs( touchDownRawY - event.getRawY());
                            UULog.debug(getClass(), "onTouch", "yDiff: " + yDiff);
                            // A vertical travel under 20 px counts as a tap; e.g. down at raw y
                            // 600 and up at 612 gives 12 and performClick runs, while up at 640
                            // gives 40 and is treated as a drag.
                            if( yDiff < 20.0f)
                                touchedChild.performClick();
                        }

                    }

                    dragging = false;
                }
                else
                {
                    consumed = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if( dragging)
                {
                    // A zero-duration animation makes the drawer follow the finger; e.g. an offset
                    // of -300 with the finger at raw y 1500 targets 1200 before clamping.
                    animateTo(event.getRawY() + touchOffsetY, false);
                }
                else
                {
                    consumed = false;
                }
                break;

            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * Hit-tests the children in index order and stops at the first whose hit rect contains the
     * point, descending through view groups until it reaches a leaf. Returns null when the parent
     * is not a group, when no child contains the point, or when the matching group has no leaf
     * under it.
     */
    private View findTouchedView(View parent, MotionEvent event)
    {
        View found = null;

        if( parent instanceof ViewGroup)
        {
            ViewGroup parentGroup = (ViewGroup)parent;
            int childCount = parentGroup.getChildCount();
            Rect hitRect = new Rect();
            for( int index = 0; index < childCount; index++)
            {
                View childView = parentGroup.getChildAt( index);
                childView.getHitRect( hitRect);
                if( hitRect.contains( (int)event.getX(), (int)event.getY()))
                {
                    if( childView instanceof ViewGroup)
                    {
                        // The child's hit rects are in its own coordinates, so the event is
                        // shifted by the child's position.
                        MotionEvent childEvent = MotionEvent.obtain( event);
                        childEvent.offsetLocation( -childView.getLeft(), -childView.getTop());
                        found = findTouchedView( childView, childEvent);
                        // The copy from obtain is recycled once the recursive search has returned.
                        childEvent.recycle();
                    }
                    else
                    {
                        found = childView;
                    }
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Clamps the target to the range from expandedY to collapsedY, then animates the top margin
     * from its current value; snap true gives 200 ms, false an immediate jump. E.g. with
     * collapsedY 1900 a target of 2100 becomes 1900.
     */
    private void animateTo( float y, boolean snap)
    {
        float targetY = y;

        if( targetY > collapsedY)
            targetY = collapsedY;
        else if( targetY < expandedY)
            targetY = expandedY;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)drawerView.getLayoutParams();

        // The animator works in ints, so the target is truncated, and applyTopMargin reads the
        // values back as Integer.
        ValueAnimator animator = ValueAnimator.ofInt( params.topMargin, (int)targetY);
        animator.addUpdateListener(animation -> applyTopMargin(params, animation));
        animator.setDuration(snap ? 200 : 0);
        animator.start();
    }
    //endregion


    private void onSearchListingsTabClicked( View view)
    {
        selectTab(Tab.SearchListings);
    }

    private void onSavedSearchTabClicked( View view)
    {
        selectTab(Tab.SavedSearch);
    }

    private void onMyListingsTabClicked( View view)
    {
        selectTab(Tab.MyListings);
    }

    private void selectTab( Tab tab)
    {
        // Selecting the search listings tab again resets it, so it is not skipped
        // when it is already the selected tab.
        if( selectedTab != tab || tab == Tab.SearchListings)
            updateTabs(tab);
    }

    public enum Tab
    {
        SearchListings,
        SavedSearch,
        MyListings,
    }

    private void updateTabs(Tab tab)
    {
        // True only when the tab stays SearchListings, which is how a repeated tap on that tab
        // resets its search.
        boolean reset = (selectedTab == Tab.SearchListings && tab == Tab.SearchListings);

        selectedTab = tab;

        searchListingsTabButton.setSelected((tab == Tab.SearchListings));
        savedSearchTabButton.setSelected((tab == Tab.SavedSearch));
        myListingsTabButton.setSelected((tab == Tab.MyListings));

        showTabContent( tab, reset);
    }

    //region Internal - Snapping

    private void onLayoutReady()
    {
        if( initialized)
        {
            // Yeah, we'll probably be called again. Only initialize once though.
            return;
        }

        // computeSnapPositions needs the view's real height, which is why this waits for a layout
        // pass.
        computeSnapPositions();
        initialized = true;
    }

    /**
     * E.g. height 2000, tab bar dimension 150, search tab at y 100 and shadow 20 give middle 1000,
     * peek 1850, collapsed 1900, and expanded and top both -20. The drawer is then moved to the
     * middle with no animation.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void computeSnapPositions()
    {
        View parentView = getView();
        if( parentView != null)
        {
            float parentHeight = parentView.getHeight();
            Resources resources = getResources();

            middleSnapY = parentHeight / 2.0f;

            float tabHeight = resources.getDimensionPixelSize(R.dimen.listing_tab_bar_height);
            peekSnapY = parentHeight - tabHeight;

            View tab = parentView.findViewById(R.id.searchListingsTab);
            if( tab != null)
            {
                collapsedY = parentHeight - tab.getY();
            }
            else
            {
                collapsedY = parentHeight;
            }

            float expandedOffset = 0;
            View shadow = parentView.findViewById(R.id.tabShadow);
            if( shadow != null)
            {
                expandedOffset = shadow.getHeight();
            }

            expandedY = -expandedOffset;

            topSnapY = expandedY;

            animateTo(middleSnapY, false);
        }
    }

    /**
     * Takes signed distances to each snap point and keeps the one of smallest magnitude, then
     * matches it back by checking peek, middle and top in that order. E.g. toY 1200 with top -20,
     * middle 1000, peek 1850 gives 1220, 200 and -650, so middle wins.
     */
    private float snapToNearest( float toY)
    {
        float snapY;

        float absTop = toY-topSnapY;
        float absMiddle = toY-middleSnapY;
        float absPeek = toY-peekSnapY;

        float adjusted = smallestByAbs(absTop, absMiddle, absPeek);
        if( adjusted == absPeek)
        {
            snapY = peekSnapY;
        }
        else if( adjusted == absMiddle)
        {
            snapY = middleSnapY;
        }
        else
        {
            snapY = topSnapY;
        }
        return snapY;
    }

    /**
     * On equal magnitudes it returns value2, so in smallestByAbs a tie goes to the later argument:
     * middle over top, peek over both.
     */
    private static float smallerByAbs( float value1, float value2)
    {
        float smallest = value2;

        if( Math.abs( value1) < Math.abs( value2))
            smallest = value1;

        return smallest;
    }

    private static float smallestByAbs( float value1, float value2, float value3)
    {
        return smallerByAbs( smallerByAbs( value1, value2), value3);
    }

    /**
     * Snaps use the 200 ms animation; only finger-following moves are immediate.
     */
    private void snapTo( float toY)
    {
        animateTo(snapToNearest(toY), true);
    }

    //endregion


    //region Animation Helpers

    private void applyTopMargin(ViewGroup.MarginLayoutParams params, ValueAnimator animator)
    {
        params.topMargin = (Integer)animator.getAnimatedValue();
        // Setting the params again is what makes the view lay out with the new margin; changing
        // the field alone would not move it.
        drawerView.setLayoutParams(params);
    }
    //endregion

}
