/*
 * Base activity for a device operation screen: it hosts an input fragment, starts discovery and
 * connection on start, and turns callbacks from the device comm framework into status bar text,
 * fragment visibility changes and sounds. Subclasses supply the action and the fragment through
 * the two abstract factories, which setupContent calls before any callback can use them. One
 * repeating timer replays the progress sound until stopSound cancels it. Success and failure stop
 * that loop and play a one-shot sound. The SoundPool is rebuilt on each resume only when audio
 * feedback is enabled, and released on destroy.
 */
package com.brivono.fs.ekey.ui;

import android.media.SoundPool;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;
import com.brivono.fs.ekey.framework.device.EKDeviceCommDelegate;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.core.EKFragmentViewActivity;
import com.brivono.fs.ekey.ui.fragments.EKKeyboxOperationInputFragment;
import com.brivono.fs.ekey.ui.widgets.EKStatusBar;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

abstract class DeviceOperationActivity extends EKFragmentViewActivity implements EKDeviceCommDelegate
{
    /**
     * The tag is static, so all instances share it, and starting a loop cancels any loop already
     * running under it.
     */
    private static final String soundLoopTimerTag = DeviceOperationActivity.class.getName() + "_SOUND_LOOP_TIMER";

    @NonNull
    protected EKDeviceAction action;
    @NonNull
    protected EKKeyboxOperationInputFragment initialFragment;
    /**
     * Assigned in setupContent; every status update from this class passes it, so the messages
     * share one tag.
     */
    @NonNull
    protected String statusBarTag;
    @NonNull
    protected String userSessionId = UURandom.randomUuidString();
    /**
     * Null when audio feedback is off; each sound method checks for null, so sound calls then do
     * nothing.
     */
    private SoundPool soundPool;
    private int progressSoundId;
    private int successSoundId;
    private int errorSoundId;
    /**
     * Together with lastStreamId, this records the most recent play, so stopSound stops a stream
     * only if it came from the sound asked for. For example, after progress and then success are
     * played, stopSound(progressSoundId) leaves the success stream playing.
     */
    private int lastPlayedSoundId;
    private int lastStreamId;

    /**
     * The sound id is captured by the lambda built in startSoundLoop.
     */
    private void onSoundLoopTick( int soundId, UUTimer timer, Object data )
    {
        playSound( soundId );
    }

    private void updateStatusMessageOnMain( String title, EKStatusBar.StatusMessageType type )
    {
        updateStatusMessageWithTag( title, type );
    }

    private void startSoundLoop( int soundId, long interval )
    {
        // Cancelling first keeps at most one loop timer alive under the shared tag.
        UUTimer.cancelActiveTimer( DeviceOperationActivity.soundLoopTimerTag );
        UUTimer timer = new UUTimer( DeviceOperationActivity.soundLoopTimerTag, interval, true, null, ( currentTimer, timerData ) -> onSoundLoopTick( soundId, currentTimer, timerData ) );
        // The sound plays once right away, so the first cue does not wait a full interval; with
        // 500 the sound plays at 0, 500, 1000 ms and so on.
        playSound( soundId );
        timer.start();
    }

    private void playSound( int soundId )
    {
        try
        {
            if ( soundPool != null )
            {
                UULog.debug( getClass(), "playSound", "Playing sound: " + soundId );
                // Arguments are left and right volume 1, priority 0, loop 0 (play once) and rate
                // 1; repetition comes from the timer, not from SoundPool.
                lastStreamId = soundPool.play( soundId, 1, 1, 0, 0, 1 );
                lastPlayedSoundId = soundId;
            }
        }
        catch ( Exception e )
        {
            UULog.debug( getClass(), "playSound", e );
        }
    }

    private void stopSound( int soundId )
    {
        // The loop timer is cancelled whatever id is passed and even when sound is disabled.
        UUTimer.cancelActiveTimer( DeviceOperationActivity.soundLoopTimerTag );

        try
        {
            if ( soundPool != null && lastPlayedSoundId == soundId )
            {
                soundPool.stop( lastStreamId );
            }
        }
        catch ( Exception e )
        {
            UULog.debug( getClass(), "stopSound", e );
        }
    }

    /**
     * Vibrates for 1000 ms, lets the fragment show the failure, swaps the progress sound for the
     * error sound, then hides the multi-box container.
     */
    protected void handleOperationFailed( @NonNull EKDeviceSessionSummary sessionSummary )
    {
        vibrateDevice( 1000 );

        initialFragment.handleOperationFailed( sessionSummary );

        // This must come before playSound, because playSound overwrites lastPlayedSoundId and the
        // progress stream would then not be stopped.
        stopSound( progressSoundId );
        playSound( errorSoundId );

        initialFragment.updateMultiBoxContainerVisibility( View.GONE );
    }

    protected void handleOperationSuccess( @NonNull EKDeviceSessionSummary sessionSummary )
    {
        stopSound( progressSoundId );
        playSound( successSoundId );

        initialFragment.updateMultiBoxContainerVisibility( View.GONE );
    }

    @Override
    public void onCommChannelConnected( @NonNull EKDeviceCommChannel commChannel )
    {
        UULog.debug( getClass(), "onCommChannelConnected", "Comm channel is connected" );
        updateStatusMessageWithTag( EKStrings.keyboxCommConnectedToCommChannelText( commChannel, action ), EKStatusBar.StatusMessageType.Progress );
        // INVISIBLE hides the container but keeps its layout space, unlike the GONE used on
        // completion.
        initialFragment.updateMultiBoxContainerVisibility( View.INVISIBLE );
    }

    @Override
    public void onCommChannelFound( @NonNull EKDeviceCommChannel commChannel )
    {
        UULog.debug( getClass(), "onCommChannelFound", "Comm channel was found" );
        updateStatusMessageWithTag( EKStrings.keyboxCommConnectingToCommChannelText( commChannel ), EKStatusBar.StatusMessageType.Progress );
        // Scanning stops once a channel is found, because the connection proceeds with that
        // channel.
        EKFramework.sharedInstance().dkStopScan();
    }

    @Override
    public void onDeviceLinkEstablished( @NonNull EKDeviceCommChannel commChannel )
    {
        UULog.debug( getClass(), "onDeviceLinkEstablished", "Device link established" );
        updateStatusMessageWithTag( EKStrings.keyboxCommProgressText( action ), EKStatusBar.StatusMessageType.Progress );
        startSoundLoop( progressSoundId, 500 );
    }

    @Override
    public void onDeviceOperationCompleted( @NonNull EKDeviceSessionSummary sessionSummary )
    {
        // The exit code is logged in hexadecimal.
        UULog.debug( getClass(), "onDeviceOperationCompleted", "Device operation complete, exit code: " + String.format( "%X", sessionSummary.getExitCode() ) );

        // Only exit code 0 counts as success; any other value takes the failure path.
        boolean commStatus = sessionSummary.getExitCode() == 0;
        EKStatusBar.StatusMessageType statusType = commStatus ? EKStatusBar.StatusMessageType.Success : EKStatusBar.StatusMessageType.Error;
        String title = EKStrings.formatOperationCompleteHeader( sessionSummary );
        // The status text and the success and failure handlers all touch views, so each runs on
        // the main thread whichever thread delivered this callback.
        UUThread.runOnMainThread( ( ) -> updateStatusMessageOnMain( title, statusType ) );

        if ( commStatus )
        {
            UUThread.runOnMainThread( ( ) -> handleOperationSuccess( sessionSummary ) );
        }
        else
        {
            UUThread.runOnMainThread( ( ) -> handleOperationFailed( sessionSummary ) );
        }
    }

    @Override
    public void onDirectKeyDeviceOperationStarted()
    {
        UULog.debug( getClass(), "onDirectKeyDeviceOperationStarted", "Direct Key Operation Started" );
        updateStatusMessageWithTag( EKStrings.keyboxCommProgressText( action ), EKStatusBar.StatusMessageType.Progress );
        startSoundLoop( progressSoundId, 500 );
    }

    @Override
    public void onRPLinkEstablished( @NonNull EKDeviceCommChannel commChannel )
    {
        UULog.debug( getClass(), "onRPLinkEstablished", "RP link established" );
        updateStatusMessageWithTag( EKStrings.keyboxRPProgressText(), EKStatusBar.StatusMessageType.Progress );
        startSoundLoop( progressSoundId, 500 );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Releases the previous pool before building a new one; sound ids loaded from the old pool
        // are replaced below.
        if ( soundPool != null )
        {
            soundPool.release();
        }

        if ( EKFramework.sharedInstance().isAudioFeedbackEnabled() )
        {
            soundPool = new SoundPool.Builder().build();
            // SoundPool loads asynchronously, so a play request that comes before loading finishes
            // may produce no sound.
            progressSoundId = soundPool.load( this, R.raw.keybox_progress, 1 );
            errorSoundId = soundPool.load( this, R.raw.keybox_error, 1 );
            successSoundId = soundPool.load( this, R.raw.keybox_success, 1 );
        }
        else
        {
            soundPool = null;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Discovery runs on every start; onStop cancels the operation to match.
        EKFramework.sharedInstance().discoverAndConnect();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stopping also cancels the progress loop, so no sound keeps repeating while the activity
        // is not visible.
        EKFramework.sharedInstance().cancelDeviceOperation( false );
        stopSound( progressSoundId );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( soundPool != null )
        {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public void setupContent()
    {
        // These three fields must be set before any comm callback or showDiscoveryPrompt runs,
        // since those read them.
        action = getAction();
        statusBarTag = UURandom.randomUuidString();
        initialFragment = createInitialFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add( R.id.contentFragmentContainer, initialFragment, "InputFragment" );
        transaction.commit();
    }

    protected void showDiscoveryPrompt()
    {
        updateStatusMessageWithTag( R.string.turn_on_device_prompt_android_specific, EKStatusBar.StatusMessageType.Progress );
        // The prompt repeats the progress sound every 2000 ms, slower than the 500 ms used during
        // an operation.
        startSoundLoop( progressSoundId, 2000 );
        initialFragment.updateMultiBoxContainerVisibility( View.VISIBLE );
    }

    @NonNull
    protected abstract EKKeyboxOperationInputFragment createInitialFragment();

    @NonNull
    protected abstract EKDeviceAction getAction();

    protected void updateStatusMessageWithTag( int title, @NonNull EKStatusBar.StatusMessageType type )
    {
        // Resolves the string resource id to text before passing it on with the shared tag.
        updateStatusMessage( statusBarTag, resources.getString( title ), type );
    }

    protected void updateStatusMessageWithTag( @NonNull UUError error, @NonNull EKStatusBar.StatusMessageType type )
    {
        updateStatusMessage( statusBarTag, error, type );
    }

    protected void updateStatusMessageWithTag( @NonNull String title, @NonNull EKStatusBar.StatusMessageType type )
    {
        updateStatusMessage( statusBarTag, title, type );
    }
}
