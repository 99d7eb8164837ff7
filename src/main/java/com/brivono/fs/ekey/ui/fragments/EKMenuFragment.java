package com.brivono.fs.ekey.ui.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKButtonItem;
import com.brivono.fs.ekey.ui.core.EKButtonItemAdapter;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;

import uu.toolbox.core.UUThread;

/**
 * Displays a menu with options for the e-key core application.
 */
public class EKMenuFragment extends Fragment {

    /**
     * This must be implemented by any activity posting the menu.
     */
    public interface Listener {
        /**
         * Called when the user clicks the About app button
         */
        void onMenuAbout();

        /**
         * Called when the use clicks the Settings button
         */
        void onMenuSettings();

        /**
         * Called when the use clicks the My Profile button
         */
        void onMenuMyProfile();

        /**
         * Called when the use clicks the Bill Management button
         */
        void onMenuBillManagement();

        /**
         * Called when the use clicks the Glossary button
         */
        void onMenuGlossary();
    }

    private Listener listener;
    private View backgroundView;
    /**
     * The adapter holds this same list instance, so clearing and refilling it below is what the
     * ListView shows.
     */
    private final ArrayList<EKButtonItem> menuItems = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EKMenuFragment.
     */
    public static EKMenuFragment newInstance() {
        return new EKMenuFragment();
    }

    /* ----------------------------------------------------
        LIFECYCLE
    ---------------------------------------------------- */

    public EKMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Called when the fragment is first attached a context.
     *
     * For this fragment, this just ensures our context implements the Listener interface.
     *
     * @param context The context managing this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement EKMenuFragment.Listener");
        }
    }

    /**
     * Initialize the fragment.
     *
     * Our default constructor means we're not given any arguments,
     * but we may have been recreated during configuration change and have been given
     * a saved instance state that we should apply.
     *
     * @param savedInstanceState if the fragment has been recreated, its prior state as supplied here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create our view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views.
     * @param container If non-null, this is the parent view that the fragment's
     *                  UI should be attached to.  The fragment should not add the view itself,
     *                  but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     *
     * @return the generated view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView =  inflater.inflate(R.layout.fragment_menu, container, false);

        // Setup the background we'll use to dismiss the fragment
        backgroundView = fragmentView.findViewById(R.id.dismissView);
        backgroundView.setOnClickListener(this::onDismissClicked);

        // Create the menu items for our list
        ListView listView = (ListView) fragmentView.findViewById(R.id.listView);
        // The adapter is built before the list is filled. The data appears through
        // notifyDataSetChanged below.
        ArrayAdapter<EKButtonItem> adapter = new EKButtonItemAdapter(getContext(), R.layout.menu_list_row, menuItems);
        listView.setAdapter(adapter);

        // Recreate the list each time
        menuItems.clear();
        menuItems.add(new EKButtonItem(-1, R.string.about_ekey, this::onAboutClicked));
        menuItems.add(new EKButtonItem(-1, R.string.settings, this::onSettingsClicked));

        // Add My Profile for every service level except NMA
        SPServiceLevel level = EKFramework.sharedInstance().getServiceLevel();
        // My Profile is left out only for the NMA service level.
        if (level != SPServiceLevel.NMA) {
            menuItems.add(new EKButtonItem(-1, R.string.my_profile, this::onMyProfileClicked));
        }

        // Handle adding billing based on Service level and user active status
        String billingURL = EKFramework.sharedInstance().getSupraBillPayUrl();
        boolean isInCollection = EKFramework.sharedInstance().getIsInCollection();
        // Billing is offered only for the Pro and Basic levels, with a non-empty bill pay URL, and
        // when the user is not in collection. All conditions must hold.
        if ((level == SPServiceLevel.Pro || level == SPServiceLevel.Basic) && billingURL != null && billingURL.length() > 0 && !isInCollection) {
            menuItems.add(new EKButtonItem(-1, R.string.payment_management, this::onBillManagementClicked));
        }

        menuItems.add(new EKButtonItem(-1, R.string.glossary, this::onGlossaryClicked));

        adapter.notifyDataSetChanged();

        // The tint starts fully transparent and fades to 0.3 alpha over 500 ms, after a 200 ms
        // delay that lets the slide-in begin first.
        backgroundView.setAlpha(0.0f);
        ObjectAnimator tintAnimation = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.3f);
        tintAnimation.setDuration(500);
        tintAnimation.setStartDelay(200);
        tintAnimation.start();

        return fragmentView;
    }

    /**
     * Called when the fragment is no longer in use.
     *
     * This is called after onDestroyView().
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /* ----------------------------------------------------
        UI METHODS
    ---------------------------------------------------- */

    /**
     * Shows the About e-key dialog.
     */
    private void onAboutClicked() {
        listener.onMenuAbout();
    }

    /**
     * Shows the Settings dialog.
     */
    private void onSettingsClicked() {
        listener.onMenuSettings();
    }

    /**
     * Shows the My Profile dialog.
     */
    private void onMyProfileClicked() {
        listener.onMenuMyProfile();
    }

    /**
     * Shows the billing info. Only offered for Pro and Basic service levels with a bill pay URL.
     */
    private void onBillManagementClicked() {
        listener.onMenuBillManagement();
    }

    /**
     * Shows the glossary for home-buying terms.
     */
    private void onGlossaryClicked() {
        listener.onMenuGlossary();
    }

    /**
     * Fades out the background view when dismissing the fragment.
     */
    private void fadeOutBackground() {
        // A 100 ms fade to 0. It runs alongside the removal transaction and is not awaited.
        ObjectAnimator dismissAnimation = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.0f);
        dismissAnimation.setDuration(100);
        dismissAnimation.start();
    }

    /**
     * Removes the fragment from the host's view.
     *
     * @param view unused.
     */
    private void onDismissClicked(View view) {
        dismiss();
    }

    /**
     * Handles cleanly removing the fragment from the hosting activity.
     */
    private void dismiss() {

        // Fade the background
        fadeOutBackground();

        // Inside the anonymous Runnable, this refers to the Runnable, so the fragment is captured
        // here.
        final EKMenuFragment fragment = this;

        // Hide with animation
        UUThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, and getActivity() must still be non-null at that
                // point.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Uses the same pair as showInActivity, so removal plays slide_out_right as the
                // exit animation.
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                transaction.remove(fragment);
                transaction.commit();
            }
        });
    }

    /* ----------------------------------------------------
        API METHODS
    ---------------------------------------------------- */

    /**
     * Presents a fragment manager to execute an add transaction to present this as an overlay.
     *
     * @param activity  The parent activity that will host this menu fragment.
     * @param viewId    The viewId that will host this menu fragment as an overlay.
     * @param tag       The identifier that allows the activity to find the fragment later on.
     */
    public void showInActivity(FragmentActivity activity, int viewId, String tag) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        // Added rather than replaced, so the menu overlays the existing content. The tag lets the
        // activity find it later.
        transaction.add(viewId, this, tag);
        transaction.commit();
    }
}
