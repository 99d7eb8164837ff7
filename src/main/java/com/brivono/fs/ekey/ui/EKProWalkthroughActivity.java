/*
 * Shows a swipeable six-page walkthrough of app screenshots, with a dot indicator and a per-page
 * title. A ViewPager backed by the inner adapter inflates one image page for each entry in
 * pageImages. A page-change listener clears all six dots, then fills the selected page's dot and
 * sets its title. onCreate sets the first page's title directly because the listener reports only
 * later selections.
 */
package com.brivono.fs.ekey.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.core.EKBaseActivity;

public class EKProWalkthroughActivity extends EKBaseActivity {

    private TextView titleView;
    private View dot0;
    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private View dot5;

    /**
     * This array fixes page order and count; the six cases in setIndicatorAndTitle and the six dot
     * views must stay in step with it, or an extra page gets no dot and no title change.
     */
    int[] pageImages = {
            R.drawable.and_home,
            R.drawable.and_datd,
            R.drawable.and_buyerfeedback_list,
            R.drawable.and_buyerfeedback_details,
            R.drawable.and_more,
            R.drawable.and_settings
    };

    /**
     * Returns false to opt out of the base activity's authorization check on resume.
     */
    @Override
    protected boolean shouldCheckAuthorizationOnResume() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ekpro_walkthrough);

        titleView = findViewById(R.id.navTitle);
        titleView.setText(R.string.walkthrough_home);

        // Hides the home control in the navigation header for the walkthrough.
        navHeader.toggleHomeVisibility(false);

        LinearLayout indicators = findViewById(R.id.page_indicators);

        dot0 = indicators.findViewById(R.id.dot_0);
        dot1 = indicators.findViewById(R.id.dot_1);
        dot2 = indicators.findViewById(R.id.dot_2);
        dot3 = indicators.findViewById(R.id.dot_3);
        dot4 = indicators.findViewById(R.id.dot_4);
        dot5 = indicators.findViewById(R.id.dot_5);

        ViewPager pager = findViewById(R.id.walkthrough_pager);
        WalkthroughPagerAdapter walkthroughPagerAdapter = new WalkthroughPagerAdapter();
        pager.setAdapter(walkthroughPagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // All dots are cleared before one is set, so exactly one dot is filled after each
                // selection.
                unsetIndicators();
                setIndicatorAndTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * A position outside 0 to 5 matches no case, leaving every dot empty and the title unchanged.
     */
    public void setIndicatorAndTitle(int position){
        switch (position){
            case 0:
                dot0.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_home);
                break;
            case 1:
                dot1.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_datd);
                break;
            case 2:
                dot2.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_feedback);
                break;
            case 3:
                dot3.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_feedback_details);
                break;
            case 4:
                dot4.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_more);
                break;
            case 5:
                dot5.setBackgroundResource(R.drawable.filled_dot);
                titleView.setText(R.string.walkthrough_settings);
                break;
        }
    }

    public void unsetIndicators(){
        dot0.setBackgroundResource(R.drawable.empty_dot);
        dot1.setBackgroundResource(R.drawable.empty_dot);
        dot2.setBackgroundResource(R.drawable.empty_dot);
        dot3.setBackgroundResource(R.drawable.empty_dot);
        dot4.setBackgroundResource(R.drawable.empty_dot);
        dot5.setBackgroundResource(R.drawable.empty_dot);
    }

    private class WalkthroughPagerAdapter extends PagerAdapter {

        WalkthroughPagerAdapter() {
        }

        @Override
        public int getCount() {
            // The page count follows pageImages, so it is six with the current array.
            return pageImages.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added by hand, because instantiateItem
            // must add its own view to the container; the view is also returned as the page key.
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.walkthrough_item, container, false);

            ImageView imageView = rootView.findViewById(R.id.imageView);
            imageView.setImageResource(pageImages[position]);

            container.addView(rootView);

            return rootView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added, since that view is the page key.
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Page keys are the page views themselves, so an identity check is enough.
            return view == object;
        }
    }
}
