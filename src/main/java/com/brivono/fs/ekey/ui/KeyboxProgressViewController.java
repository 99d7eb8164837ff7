/*
 * Drives the keybox progress screen through one session. It keeps the action, keybox state and
 * Bluetooth device in fields, so loadUiElements can rebuild the header after the activity finds
 * its views. It updates that header as the session reports state changes, frames and device
 * connects. done then switches to a success or error summary. The state field decides which
 * widgets refreshVisibility shows and which event getEscapeEvent returns. Four MediaPlayers
 * created in the constructor give audio feedback: playSound honours audioEnabled, which showView
 * reads, and stopSound stops a player and prepares it again so it can be restarted.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.StringTools;

public class KeyboxProgressViewController extends ViewController implements IKeyboxProgressView
{

	public static final int STATE_PROGRESS = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_ERROR = 2;
	
	private TextView progressHeaderText;
	private TextView progressBodyLabel;
	private Button progressCancelButton;
	private Button finishDoneButton;
	private Button finishRetryButton;
	private Button finishCancelButton;
	private ImageView summaryDoneImage;
	private TextView pairingHelpLabel;
	
	private TextView summaryTitleText;

	private RelativeLayout doneHeaderContainer;
	private TextView summaryHeaderText;
	
	private TextView summaryDetailGroupHeaderText;
	private TextView summaryDetailText;
	private RelativeLayout doneDetailContainer;

	private ProgressBar progressSpinner;
	
	private View headerSpacerBar;
	
	private ImageView discoverPromptImage;

	/**
	 * One of the three STATE_ constants; init sets it back to progress and done moves it to
	 * success or error.
	 */
	private int state = STATE_PROGRESS;
	
	/**
	 * Stays -1 until init stores the action; getViewTitle passes it to
	 * UiTools.getKeyboxProgressContext.
	 */
	private int cachedAction = -1;
	
	/**
	 * Counts sendCommand calls since the last init; only init resets it, so without init the
	 * switch on the second frame never happens again.
	 */
	private int frameCount = 0;
	
	private boolean verboseMode = false;
	
	/**
	 * Read from the local database on each showView; only playSound checks it, so stopSound still
	 * stops players when audio is off.
	 */
	private boolean audioEnabled = true;
	
	/* Current keybox state and bluetooth device being connected to */
	private int cachedKeyboxState = 0;
	/**
	 * Set by beginBluetoothConnect and cleared by init; while it is null and the keybox state is
	 * 1, loadUiElements shows the discover prompt.
	 */
	private BluetoothKeyboxDevice cachedBluetoothDevice = null;

	
	private MediaPlayer  successSound;
	private MediaPlayer  errorSound;
	private MediaPlayer  discoverySound;
		
	private MediaPlayer  progressSound;
	
	
	public KeyboxProgressViewController(int viewKey, IFactory factory)
	{
		super(viewKey, KeyboxProgressViewActivity.class, factory);

		final Activity activity = AndroidFactory.getAppActivity();
	
		successSound = MediaPlayer.create(activity, R.raw.keybox_success);
		errorSound = MediaPlayer.create(activity, R.raw.keybox_error);
		discoverySound = MediaPlayer.create(activity, R.raw.keybox_discovery);
		// The discovery and progress sounds loop until stopSound is called, while the success and
		// error sounds play once.
		discoverySound.setLooping(true);
		progressSound =  MediaPlayer.create(activity, R.raw.keybox_progress);
		progressSound.setLooping(true);
		
	}

	public void loadUiElements()
	{
		
		progressHeaderText = (TextView) this.activity.findViewById(R.id.ProgressHeaderText);
		progressBodyLabel = (TextView) this.activity.findViewById(R.id.ProgressBodyText);
		pairingHelpLabel = (TextView) this.activity.findViewById(R.id.PairingHelpLabel);
		progressCancelButton = (Button) this.activity.findViewById(R.id.ProgressCancelButton);
		
		finishDoneButton = (Button) this.activity.findViewById(R.id.DoneButton);
		finishRetryButton = (Button) this.activity.findViewById(R.id.FinishRetryButton);

		finishCancelButton = (Button) this.activity.findViewById(R.id.FinishCancelButton);
		
		summaryDoneImage = (ImageView) this.activity.findViewById(R.id.DoneImage);
		summaryTitleText = (TextView) this.activity.findViewById(R.id.SummaryTitleText);
		summaryHeaderText = (TextView) this.activity.findViewById(R.id.SummaryHeaderText);
		summaryDetailGroupHeaderText = (TextView) this.activity.findViewById(R.id.GroupHeaderText);
		summaryDetailText = (TextView) this.activity.findViewById(R.id.SummaryDetailText);
		progressSpinner = (ProgressBar)this.activity.findViewById(R.id.ProgressSpinner);
		
		doneHeaderContainer = (RelativeLayout)this.activity.findViewById(R.id.DoneHeaderContainer);
		doneDetailContainer = (RelativeLayout)this.activity.findViewById(R.id.DoneDetailContainer);
		headerSpacerBar = this.activity.findViewById(R.id.HeaderSpacerBar);
		
		discoverPromptImage = (ImageView)this.activity.findViewById(R.id.DiscoverPromptImage);
		
		// Builds the header from the cached state and device, so it matches whatever the session
		// reported before these views were looked up.
		updateTextView(progressHeaderText, UiTools.getKeyboxProgressText(cachedKeyboxState, cachedBluetoothDevice));
		updateTextView(progressBodyLabel, "");
		updateTextView(pairingHelpLabel, "");
		
		updateTextView(summaryHeaderText, "");
		updateTextView(summaryDetailText, "");
		updateTextView(summaryTitleText, "");
		
		this.setVisibility(discoverPromptImage, cachedKeyboxState == 1 && cachedBluetoothDevice == null);
		
		// Passes false so the summary detail stays hidden; only done can pass true.
		refreshVisibility(false);
		
	}
	
	/**
	 * Shows the progress widgets only in the progress state, the done button only on success, and
	 * retry and cancel only on error. Summary widgets show in either finished state, and detail
	 * widgets need both the flag and a finished state. For example, error with the flag set shows
	 * retry, cancel, summary and detail, and hides the spinner.
	 */
	private void refreshVisibility(boolean showSummaryDetail)
	{

		boolean progress = (state == STATE_PROGRESS);
		
		setVisibility(progressHeaderText, progress);
		setVisibility(progressBodyLabel, progress);
		setVisibility(pairingHelpLabel, progress);
		setVisibility(progressSpinner, progress);
		setVisibility(progressCancelButton, progress);
		
		boolean finishSuccess = (state == STATE_SUCCESS);
		setVisibility(finishDoneButton, finishSuccess);
		
		boolean finishError = (state == STATE_ERROR);
		setVisibility(finishRetryButton, finishError);
		setVisibility(finishCancelButton, finishError);
		
		
		boolean finish = finishSuccess || finishError;
		
		setVisibility(summaryDoneImage, finish);
		setVisibility(summaryHeaderText, finish);
		setVisibility(summaryTitleText, finish);
		setVisibility(headerSpacerBar, finish);
		setVisibility(doneHeaderContainer, finish);
		
		showSummaryDetail = showSummaryDetail && finish;
		setVisibility(summaryDetailGroupHeaderText, showSummaryDetail);
		setVisibility(summaryDetailText, showSummaryDetail);
		setVisibility(doneDetailContainer, showSummaryDetail);
		
	}

	/**
	 * Maps the current state to the event sent on escape: interrupt while in progress, done after
	 * success, cancel after error; any other value returns null.
	 */
	public Event getEscapeEvent()
	{
		Event event = null;
		switch (state)
		{
			case STATE_PROGRESS:
				event = new Event(EventCode.KEYBOX_PROGRESS_INTERRUPT);
				break;
			case STATE_SUCCESS:
				event = new Event(EventCode.KEYBOX_PROGRESS_DONE);
				break;
			case STATE_ERROR:
				event = new Event(EventCode.KEYBOX_PROGRESS_CANCEL);
				break;
		}	
		return event;
	}
	

	/**
	 * The parameter shadows the view-state field, so the checks here compare the keybox state, not
	 * the STATE_ constants. Unlike loadUiElements, the discover prompt here depends on state 1
	 * alone, even when a device is cached.
	 */
	@Override
	public void stateChanged(final int state) {
		
		cachedKeyboxState = state;
		
		updateTextView(progressHeaderText, UiTools.getKeyboxProgressText(cachedKeyboxState, cachedBluetoothDevice));

		
		if (state != 1) {
			updateTextView(pairingHelpLabel, "");
		}
		
		
		setVisibility(discoverPromptImage, cachedKeyboxState == 1);
		
		
	}
	
	/**
	 * On exactly the second call the header changes to the IRDA begin text and the discovery loop
	 * gives way to the progress loop. The first call and the third and later calls leave header
	 * and sound alone. In verbose mode the body text is replaced with the frame count and the
	 * command in hex.
	 */
	@Override
	public void sendCommand(int command)
	{
		frameCount++;

		/* on the second frame switch from discovery to progress text and sound */
		
		if (frameCount == 2) {
			
			updateTextView(progressHeaderText, UiTools.KEYBOX_PROGRESS_STATE_BEGIN_COMMUNICATION_IRDA);
			stopSound(discoverySound);
			playSound(progressSound);
			
		}
		
		if (verboseMode)
		{
			StringBuffer debugInfo = new StringBuffer();
			debugInfo.append("FrameCount: " + frameCount + "\r\n");
			debugInfo.append("Command: " + StringTools.toHex(command) + "\r\n");
			updateBody(debugInfo.toString());
		}
	}
	
	public void updateBody(String text)
	{
		updateTextView(progressBodyLabel, text);
	}
	

	/**
	 * Resets only fields for a new session: progress state, keybox state 1, no device and a zero
	 * frame count. No view is touched.
	 */
	@Override
	public void init(int action)
	{
		cachedAction = action;
		state = STATE_PROGRESS;
		cachedKeyboxState = 1;
		cachedBluetoothDevice = null;
		frameCount = 0;

	}
	
	@Override
	public void done(final KeyboxSessionSummary summary)
	{
		// An exit code of 0 means success; any other value is treated as an error.
		final boolean success = (summary.exitCode == 0);
		
		state = success ? STATE_SUCCESS : STATE_ERROR;

		stopSound(discoverySound);
		stopSound(progressSound);
		
		setVisibility(discoverPromptImage, false);
		
		StringBuffer summaryTitle = new StringBuffer();
		StringBuffer summaryHeader = new StringBuffer();
		StringBuffer summaryDetailTitle = new StringBuffer();
		StringBuffer summaryDetail = new StringBuffer();

		
		// UiTools fills the four buffers, which are then copied into the summary title, header,
		// detail title and detail views.
		UiTools.getKeyboxSummaryText(summary, summaryTitle, summaryHeader, summaryDetailTitle, summaryDetail);
		
		updateTextView(summaryTitleText, summaryTitle.toString());
		updateTextView(summaryHeaderText, summaryHeader.toString());
		updateTextView(summaryDetailGroupHeaderText, summaryDetailTitle.toString());
		updateTextView(summaryDetailText, summaryDetail.toString());
		
		// The detail section is shown only when the detail text is not empty.
		boolean showDetail = summaryDetail.length() > 0;
		
		playSound(success ? successSound : errorSound);
		
		updateTextView(progressHeaderText, "");
		updateTextView(progressBodyLabel, "");
		updateTextView(pairingHelpLabel, "");
		
		setVisibility(progressSpinner, false);
		
		int image = success ? R.drawable.ok : R.drawable.error;
		updateImageView(summaryDoneImage, image);
		refreshVisibility(showDetail);
		
		// Vibrates only on failure and only when vibration is enabled in the local database.
		if(!success && localDatabase.isVibrateEnabled())
			DeviceTools.vibrateDevice(1000);
	}
	
	/**
	 * Changes only the header text; the state stays in progress until done is called.
	 */
	@Override
	public void cancelPending()
	{
		updateTextView(progressHeaderText, UiTools.KEYBOX_PROGRESS_CANCELLING);
	}

	
	/**
	 * Stops the discovery loop and plays the error sound once while a device is being chosen.
	 */
	@Override
	public void pauseForChooseDevice()
	{
		stopSound(discoverySound);
		playSound(errorSound);
	}

	/**
	 * Restarting works because stopSound prepared the discovery player again after stopping it.
	 */
	@Override
	public void resumeAfterChooseDevice()
	{
		playSound(discoverySound);
	}
	
	/**
	 * The device is cached so later stateChanged calls include it in the header. It must not be
	 * null, since isPaired is called on it. The pairing prompt appears only for unpaired devices.
	 */
	@Override
	public void beginBluetoothConnect(BluetoothKeyboxDevice device)
	{
		cachedBluetoothDevice = device;
		updateTextView(progressHeaderText, UiTools.getKeyboxProgressText(cachedKeyboxState, cachedBluetoothDevice));
		
		if (!device.isPaired()) {
			updateTextView(pairingHelpLabel, UiTools.KEYBOX_PROGRESS_PAIRING_PROMPT);
		}
		
		setVisibility(discoverPromptImage, false);
	}
	
	/**
	 * Reads the audio setting before starting the discovery loop, so a change made while the view
	 * was hidden takes effect.
	 */
	@Override
	public void showView()
	{
		super.showView();
		logger.debug("showView", "SHOWING KEYBOX PROGRESS VIEW");
		audioEnabled = !localDatabase.audioFeedbackDisabled();
		playSound(discoverySound);
	}

	public String getViewTitle()
	{
		return UiTools.getKeyboxProgressContext(cachedAction);
	}
	
	/**
	 * Does nothing for a null player or when audio is off, and logs any exception thrown by start
	 * instead of passing it on.
	 */
	private void playSound(MediaPlayer player)
	{
		try
		{
			if (player != null && audioEnabled) 
				player.start();

		}
		catch(Exception ex)
		{
			logger.error("playSound","",ex);
		}
	}
	
	/**
	 * A stopped MediaPlayer must be prepared again before start can be called, so prepare follows
	 * stop here. Failures are logged, not thrown.
	 */
	private void stopSound(MediaPlayer player) {
		
		if (player == null) return;
		
		try {
			player.stop();
			player.prepare();
			
		}
		catch(Exception ex) {
			logger.error("playSound","",ex);
		}

	}
	
}
