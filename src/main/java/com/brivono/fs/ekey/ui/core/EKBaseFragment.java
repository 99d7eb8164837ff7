package com.brivono.fs.ekey.ui.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.AnimRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import java.util.HashMap;
import java.util.UUID;

import supra.framework.logging.SPLog;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;
import uu.toolbox.ui.UUActivity;

/**
 * Base class for app fragments.
 */
public class EKBaseFragment extends Fragment
{
    // MARK: Private Properties
    private final HashMap<Integer, EKActivityResultDelegate> activityResultDelegates = new HashMap<>();
    private final String hideTimerInstanceId = UUID.randomUUID().toString();

    // MARK: Private Methods
    private String getHideTimerId()
    {
        // The id combines the class name with a per-instance value, so each fragment instance has
        // its own hide timer.
        return this.getClass().getName() + "_" + hideTimerInstanceId + "_HideFragmentTimerId";
    }

    private void onHideTimerFired( UUTimer timer, Object data )
    {
        hide();
    }

    /**
     * outAnimation becomes an extra the new activity can read for its own exit. inAnimation is
     * applied now and paired with stay_still so the current screen does not move.
     */
    private void startActivityInternal( int requestCode, EKActivityResultDelegate delegate, Activity activity, Class activityToLaunch, int flags, Integer outAnimation, Bundle bundle, Integer inAnimation )
    {
        // A delegate is stored only for a positive request code. If the same code is registered
        // again, the new delegate replaces the old one.
        if ( requestCode > 0 && delegate != null )
        {
            this.activityResultDelegates.put( requestCode, delegate );
        }

        Intent intent = new Intent( activity, activityToLaunch );
        // setFlags replaces the intent's flags instead of adding to them; 0 clears them all.
        intent.setFlags( flags );

        if ( outAnimation != null )
        {
            intent.putExtra( "EKExtraExitAnimationId", outAnimation );
        }

        if ( bundle != null )
        {
            intent.putExtras( bundle );
        }

        // -1 means a plain launch. Any other code, including 0 or a code with no delegate, uses
        // startActivityForResult; results without a delegate go to super.onActivityResult.
        if ( requestCode != -1 )
        {
            startActivityForResult( intent, requestCode );
        }
        else
        {
            startActivity( intent );
        }

        if ( inAnimation != null )
        {
            activity.overridePendingTransition( inAnimation, R.anim.stay_still );
        }
    }

    // MARK: Public Methods
    /**
     * @return Animation resource id used to slide fragment in.
     */
    @AnimRes
    @SuppressWarnings( "SameReturnValue" )
    protected int getEnterAnimationId()
    {
        // -1 means no animation. The remove and replace helpers skip custom animations when either
        // id is -1.
        return -1;
    }

    /**
     * @return Animation resource id used to slide fragment out.
     */
    @AnimRes
    @SuppressWarnings( "SameReturnValue" )
    protected int getExitAnimationId()
    {
        return -1;
    }

    // MARK: Public Methods
    /**
     * Initiates removal of the fragment.
     */
    public void hide()
    {
        // Cancels a pending hideAfterDelay so its timer cannot call hide again after the fragment
        // has been removed.
        UUTimer.cancelActiveTimer( getHideTimerId() );
        removeWithAnimation( getEnterAnimationId(), getExitAnimationId() );
    }

    /**
     * Starts a timer that will hide the fragment after a specified interval.
     *
     * @param millisecondsUntilHide Number of milliseconds from now when the fragment should hide.
     */
    public void hideAfterDelay( long millisecondsUntilHide )
    {
        // When the timer fires it calls hide, which also cancels this timer id.
        UUTimer.startTimer( getHideTimerId(), millisecondsUntilHide, null, this::onHideTimerFired );
    }

    /**
     * Hides keyboard if it is visible.
     */
    protected void hideKeyboard()
    {
        UUActivity.hideKeyboard( getActivity() );
    }

    /**
     * Hides a status container that may be sitting at the top of the activity.
     */
    protected void hideStatusContainer()
    {
        FragmentActivity fragmentActivity = getActivity();
        // No-op when the fragment is detached or its host is not an EKBaseActivity. The other
        // status helpers follow the same rule.
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.hideStatusContainer();
        }
    }

    /**
     * Hides a status container that may be sitting at the top of the activity after a specified
     * interval;
     *
     * @param millisecondsUntilHide Number of milliseconds from now when the container should hide.
     */
    protected void hideStatusContainerAfterDelay( long millisecondsUntilHide )
    {
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.hideStatusContainerAfterDelay( millisecondsUntilHide );
        }
    }

    /**
     * Launches an activity with the specified characteristics.
     *
     * @param activityToLaunch    Type of activity to launch.
     * @param flags               Activity flags.
     * @param bundle              Optional data bundle to be passed to the new activity.
     * @param finalAnimationId    Optional animation to be used to show the activity.
     * @param initialAnimationId  Optional exit animation passed to the new activity.
     */
    protected void launchActivity( @NonNull Class activityToLaunch, int flags, @Nullable Bundle bundle, @Nullable Integer finalAnimationId, @Nullable Integer initialAnimationId )
    {
        // -1 as the request code makes this a plain launch with no result callback.
        launchActivity( activityToLaunch, -1, flags, bundle, finalAnimationId, initialAnimationId, null );
    }

    /**
     * Launches an activity as a modal page (slides up).
     *
     * @param activityToLaunch Type of activity to launch.
     */
    protected void launchActivityModal( @NonNull Class activityToLaunch )
    {
        // Flags 0 means no intent flags.
        launchActivityModal( activityToLaunch, 0 );
    }

    /**
     * Launches an activity as a modal page (slides up) with data.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param data             Data to pass to new activity.
     * @param requestCode      Request code returned back when new activity finishes.
     * @param callback    Interface to receive activity result.
     */
    public void launchActivityModalForResult( @NonNull Class activityToLaunch, @Nullable Bundle data, int requestCode, @NonNull EKActivityResultDelegate callback )
    {
        launchActivity( activityToLaunch, requestCode, 0, data, R.anim.slide_in_up, R.anim.slide_out_down, callback );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right).
     *
     * @param activityToLaunch Type of activity to launch.
     */
    public void launchActivityPush( @NonNull Class activityToLaunch )
    {
        launchActivityPush( activityToLaunch, 0 );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right) for result.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param requestCode      Request code for result callback.
     */
    public void launchActivityPushForResult( @NonNull Class activityToLaunch, int requestCode )
    {
        // No callback is registered, so the result reaches super.onActivityResult unless
        // requestCode is -1.
        launchActivity( activityToLaunch, requestCode, 0, null, R.anim.slide_in_right, R.anim.slide_out_right, null );
    }

    /**
     * Logs a debug message in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logDebug( @NonNull String message )
    {
        // The log tag is the runtime subclass name, not EKBaseFragment.
        SPLog.logDebug( getClass().getName(), message );
    }

    /**
     * Logs an error in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logError( @NonNull String message )
    {
        SPLog.logError( getClass().getName(), message );
    }

    /**
     * Logs a fatal error in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logFatal( @NonNull String message )
    {
        SPLog.logFatal( getClass().getName(), message );
    }

    /**
     * Logs an info message in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logInfo( @NonNull String message )
    {
        SPLog.logInfo( getClass().getName(), message );
    }

    /**
     * Logs a trace message in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logTrace( @NonNull String message )
    {
        SPLog.logTrace( getClass().getName(), message );
    }

    /**
     * Logs a warning in the framework log.
     *
     * @param message  Message to add to the log.
     */
    protected void logWarning( @NonNull String message )
    {
        SPLog.logWarning( getClass().getName(), message );
    }

    // MARK: Activity Methods
    /**
     * Notifies the fragment that an activity result has returned in this context.
     *
     * @param requestCode Code used to start the activity.
     * @param resultCode  Result code from the activity finishing.
     * @param data        Data parameters from the activity finishing.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Each delegate fires once and is then removed. A second result with the same code falls
        // through to super.
        if ( this.activityResultDelegates.containsKey( requestCode ) )
        {
            EKActivityResultDelegate listener = this.activityResultDelegates.get( requestCode );
            listener.onActivityResult( resultCode, data );
            this.activityResultDelegates.remove( requestCode );
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Notifies the fragment that it has been created.
     *
     * @param savedInstanceState Not used.
     */
    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        logTrace( "onCreate" );
    }

    /**
     * Notifies the fragment that it is being destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logTrace( "onDestroy" );
    }

    /**
     * Notifies the fragment that it is being paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        logTrace( "onPause" );
    }

    /**
     * Notifies the fragment that it is being resumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        logTrace( "onResume" );
    }

    /**
     * Notifies the fragment that it is being started
     */
    @Override
    public void onStart()
    {
        super.onStart();
        logTrace( "onStart" );
    }

    /**
     * Notifies the fragment that it is being stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        logTrace( "onStop" );
    }

    /**
     * Removes a fragment from the app when finished.  Outgoing animation is specified.
     *
     * @param finalAnimationId    Enter animation for the transaction.
     * @param initialAnimationId  Exit animation for the transaction.
     */
    protected void removeWithAnimation( @AnimRes int finalAnimationId, @AnimRes int initialAnimationId )
    {
        try
        {
            // getActivity() is null once the fragment is detached; removal is then skipped.
            FragmentActivity fragmentActivity = getActivity();
            if ( fragmentActivity != null )
            {
                FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                if ( finalAnimationId != - 1 && initialAnimationId != - 1 )
                {
                    transaction.setCustomAnimations( finalAnimationId, initialAnimationId );
                }

                transaction.remove( this );
                transaction.commit();
            }
        }
        catch ( Exception ex )
        {
            // Any exception from building or committing the transaction is logged and not thrown,
            // so hide never fails for the caller.
            UULog.debug( getClass(), "removeSelf", ex );
        }
    }

    /**
     * Replaces one fragment with another with the default animations.
     *
     * @param fragmentActivity Activity hosting the fragments.
     * @param containerId      Fragment container to hold the new fragment.
     * @param tag              Tag to use for the new fragment.
     */
    public void replace( @NonNull FragmentActivity fragmentActivity, @IdRes int containerId, @NonNull String tag )
    {
        replaceWithAnimation( fragmentActivity, containerId, tag, getEnterAnimationId(), getExitAnimationId() );
    }

    /**
     * Replaces one fragment with another using custom in and out animations.
     *
     * @param fragmentActivity Activity hosting the fragments.
     * @param containerId      Fragment container to hold the new fragment.
     * @param tag              Tag to use for the new fragment.
     * @param finalAnimationId    Animation resource to use when the new fragment appears.
     * @param initialAnimationId Animation resource to use when removing the old fragment.
     */
    public void replaceWithAnimation( @NonNull FragmentActivity fragmentActivity, @IdRes int containerId, @NonNull String tag, @AnimRes int finalAnimationId, @AnimRes int initialAnimationId )
    {
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        if ( finalAnimationId != - 1 && initialAnimationId != - 1 )
        {
            transaction.setCustomAnimations( finalAnimationId, initialAnimationId );
        }
        transaction.replace( containerId, this, tag );
        // Added to the back stack so Back restores the fragment that was replaced.
        transaction.addToBackStack( null );
        transaction.commit();
    }

    /**
     * Updates the current status message related to an operation in progress.
     *
     * @param title   Title of the status message to display.
     */
    protected void updateStatusMessage( int title, @NonNull EKStatusBar.StatusMessageType type )
    {
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.updateStatusMessage( title, type );
        }
    }

    /**
     * Updates the current status message related to an operation in progress.
     *
     * @param error   Error to display as the status message.
     */
    protected void updateStatusMessage( @NonNull UUError error, @NonNull EKStatusBar.StatusMessageType type )
    {
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.updateStatusMessage( error, type );
        }
    }

    /**
     * Updates the current status message related to an operation in progress.
     *
     * @param title  Title of current status message to display.
     */
    protected void updateStatusMessage( @NonNull String title, @NonNull EKStatusBar.StatusMessageType type )
    {
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.updateStatusMessage( title, type );
        }
    }

    // MARK: Internal Methods
    /**
     * Launches an activity with the specified characteristics.
     *
     * @param activityToLaunch     Type of activity to launch.
     * @param requestCode          Optional child activity return code.
     * @param flags                Activity flags.
     * @param bundle               Optional data bundle to be passed to the new activity.
     * @param finalAnimationId     Optional animation to be used to show the activity.
     * @param initialAnimationId   Optional exit animation passed to the new activity.
     * @param resultCallback Callback to receive activity return code.
     */
    protected void launchActivity( @NonNull final Class activityToLaunch, final int requestCode, final int flags, @Nullable final Bundle bundle, @Nullable final Integer finalAnimationId, @Nullable final Integer initialAnimationId, @Nullable final EKActivityResultDelegate resultCallback )
    {
        // The activity is read on the calling thread, and the launch itself is posted to the main
        // thread.
        final Activity activity = getActivity();
        // The animation arguments are swapped on purpose: finalAnimationId plays on launch and
        // initialAnimationId is handed to the new activity as its exit animation. For example, a
        // modal launch plays slide_in_up now and passes slide_out_down.
        UUThread.runOnMainThread( () -> startActivityInternal( requestCode, resultCallback, activity, activityToLaunch, flags, initialAnimationId, bundle, finalAnimationId ) );
    }

    /**
     * Launches an activity as a modal page (slides up).
     *
     * @param activityToLaunch     Type of activity to launch.
     * @param flags                Optional flags to apply to activity.
     */
    protected void launchActivityModal( @NonNull Class activityToLaunch, int flags )
    {
        launchActivityModal( activityToLaunch, flags, null );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right).
     *
     * @param activityToLaunch Type of activity to launch.
     * @param data             Data to pass to new activity.
     */
    protected void launchActivityPush( @NonNull Class activityToLaunch, @Nullable Bundle data )
    {
        launchActivityPush( activityToLaunch, 0, data );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right) for result.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param requestCode      Request code to use with result callback.
     * @param callback         Callback to handle response when new activity finishes.
     */
    public void launchActivityPushForResult( @NonNull Class activityToLaunch, int requestCode, @NonNull EKActivityResultDelegate callback )
    {
        launchActivity( activityToLaunch, requestCode, 0, null, R.anim.slide_in_right, R.anim.slide_out_right, callback );
    }

    /**
     * Launches an activity as a modal page (slides up) with data.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param data             Data to pass to new activity.
     */
    protected void launchActivityModal( @NonNull Class activityToLaunch, @Nullable Bundle data )
    {
        launchActivityModal( activityToLaunch, 0, data );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right).
     *
     * @param activityToLaunch Type of activity to launch.
     * @param flags            Optional flags to apply to activity.
     */
    protected void launchActivityPush( @NonNull Class activityToLaunch, int flags )
    {
        launchActivity( activityToLaunch, flags, null, R.anim.slide_in_right, R.anim.slide_out_right );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right) for result.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param data             Data to pass to activity.
     * @param requestCode      Request code to use with result callback.
     * @param callback         Callback to handle response when new activity finishes.
     */
    public void launchActivityPushForResult( @NonNull Class activityToLaunch, @Nullable Bundle data, int requestCode, @NonNull EKActivityResultDelegate callback )
    {
        launchActivity( activityToLaunch, requestCode, 0, data, R.anim.slide_in_right, R.anim.slide_out_right, callback );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right) for result.
     *
     * @param activityToLaunch Type of activity to launch.
     * @param requestCode      Request code to use with result callback.
     * @param data             Data to pass to activity.
     * @param callback    Callback to handle response when new activity finishes.
     */
    public void launchActivityPushForResult( @NonNull Class activityToLaunch, int requestCode, @NonNull Bundle data, @NonNull EKActivityResultDelegate callback )
    {
        launchActivity( activityToLaunch, requestCode, 0, data, R.anim.slide_in_right, R.anim.slide_out_right, callback );
    }

    /**
     * Launches an activity as a modal page (slides up).
     *
     * @param activityToLaunch     Type of activity to launch.
     * @param flags                Optional flags to apply to activity.
     * @param data                 Data to pass to new activity.
     */
    protected void launchActivityModal( @NonNull Class activityToLaunch, int flags, @Nullable Bundle data )
    {
        // Uses the overload that passes -1, so the modal helpers never register a result delegate.
        launchActivity( activityToLaunch, flags, data, R.anim.slide_in_up, R.anim.slide_out_down );
    }

    /**
     * Launches an activity and pushes it on the activity stack (slides from the right).
     *
     * @param activityToLaunch Type of activity to launch.
     * @param flags            Optional flags to apply to activity.
     * @param data             Data to pass to new activity.
     */
    protected void launchActivityPush( @NonNull Class activityToLaunch, int flags, @Nullable Bundle data )
    {
        launchActivity( activityToLaunch, flags, data, R.anim.slide_in_right, R.anim.slide_out_right );
    }

    /**
     * Hides a status container that may be sitting at the top of the activity after the default
     * status container hide time interval.
     */
    protected void hideStatusContainerAfterDelay()
    {
        FragmentActivity fragmentActivity = getActivity();
        if ( fragmentActivity instanceof EKBaseActivity )
        {
            EKBaseActivity baseActivity = (EKBaseActivity) fragmentActivity;
            baseActivity.hideStatusContainerAfterDelay();
        }
    }
}
