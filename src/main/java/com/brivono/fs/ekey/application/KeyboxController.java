package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice;
import com.brivono.fs.ekey.keybox.ChooseDeviceEventArgs;
import com.brivono.fs.ekey.keybox.KeyboxClient;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.ui.IKeyboxProgressView;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

/**
 * Runs one keybox action per activation. The public entry points set keyboxAction (0 obtain key, 1
 * release shackle, 2 read settings, 3 write settings, 4 read activity, 5 flash firmware) and then
 * activate.
 */
public class KeyboxController
	extends Controller
{
	protected Event  chooseDeviceEvent ;
	protected int  keyboxAction ;
	protected String  firmwareFlashFileName ;
	protected KeyboxSnapshot  writeSnapshot ;
	protected boolean  cancelInProgress ;
	protected String  cachedCode ;
	protected String  cachedCbsCode ;
	protected boolean  cachedAddToInventoryFlag ;
	protected boolean  cachedReadPartialSettingsFlag ;
	protected KeyboxSessionSummary  cachedSummary ;

	protected IKeyboxProgressView progressView ;
	protected IView  enterShackleCodeView ;
	protected IView  chooseDeviceView ;
	protected IView  enterPinCodeView ;
	protected IMessageView messageView ;

	/**
	 * Message id passed to messageView.init. Click events (MESSAGE_VIEW_COMMAND) report it back, which is how
	 * they are matched to this prompt.
	 */
	private final static int PROMPT_TO_DELETE_PAIRING_ID = 10 ;

	public KeyboxController(IFactory factory)
	{
		super(factory) ;
	}

	public void load()
	{
		super.load() ;

		progressView = factory.getKeyboxProgressView() ;
		enterShackleCodeView = factory.getEnterShackleCodeView() ;
		enterPinCodeView = factory.getEnterPinAndCbsCodeView() ;
		chooseDeviceView = factory.getChooseDeviceView() ;
		messageView = factory.getMessageView() ;

		views.addElement(progressView) ;
		views.addElement(enterShackleCodeView) ;
		views.addElement(enterPinCodeView) ;
		views.addElement(chooseDeviceView) ;
		views.addElement(messageView) ;
	}

	/**
	 * The cached codes are reset only here. A resume (KEYBOX_PROGRESS_RETRY) calls beginAction directly, so the
	 * codes the user already entered carry over to the retry.
	 */
	protected void handleActivated()
	{
		// Initialize our cached values
		cachedCode = "" ;
		cachedCbsCode = "" ;
		cachedAddToInventoryFlag = true ;
		cachedReadPartialSettingsFlag = true ;

		// If we could not show the Delete From Pairing List prompt, then we
		// can proceed to complete whatever action was requested
		if (!promptToDeleteBluetoothPairing())
		{
			beginAction() ;
		}
	}

	protected void beginAction()
	{
		// Cleared so that an abort posted before a new summary arrives carries null, not the
		// previous session's summary.
		cachedSummary = null ;

		KeyConfig keyConfig = new KeyConfig() ;
		localDatabase.getKeyConfig(keyConfig) ;

		boolean keyboxServerMode = (keyConfig.keyboxServerMode) ;

		// Action 0: Obtain Key
		if (keyboxAction == 0)
		{
			Object[] initArgs =
			{
				// Initialize with cached values
				cachedCode, cachedCbsCode, new Boolean(false), new Boolean(cachedReadPartialSettingsFlag), new Boolean(false),
				new Boolean(keyboxServerMode)
			} ;

			enterPinCodeView.initView(initArgs) ;
			enterPinCodeView.showView() ;
		}
		else
		{
			// Actions 1 (Release Shackle) and 4 (Read Keybox Activity)
			boolean includeDescription =
					((keyboxAction == 1) ||
					 (keyboxAction == 4)) ;

			Object[] initArgs =
			{
				// Command code
				new Integer(keyboxAction),
				// Include Listing Details
				new Boolean(includeDescription),
				// Initialize with cached values
				cachedCode, new Boolean(cachedAddToInventoryFlag), new Boolean(false),
				new Boolean(keyboxServerMode)
			} ;

			enterShackleCodeView.initView(initArgs) ;
			enterShackleCodeView.showView() ;
		}
	}

	protected void handleDeactivated()
	{
		// Do nothing
	}

	public boolean handleEvent(Event event)
	{
		boolean handled = true ;
		KeyboxClient kbClient = factory.getKeyboxClient() ;

		switch (event.eventCode)
		{
			case EventCode.KEYBOX_CLIENT_STATE_CHANGED :
			{
				// cancelInProgress is set by KEYBOX_PROGRESS_INTERRUPT and cleared only when a new action starts
				// (ENTER_SHACKLE_CODE_OK/ENTER_PIN_CODE_OK). Progress from an interrupted client is dropped until then.
				if (cancelInProgress)
				{
					// If cancel has been requested, ignore the kbClient's PROGRESS
					break ;
				}

				// Forward the change of state to the view
				progressView.stateChanged(event.getIntArgs()) ;
				break ;
			}

			case EventCode.KEYBOX_CLIENT_SEND_FRAME :
			{
				if (cancelInProgress)
				{
					// If cancel has been requested, ignore the kbClient's COMMAND
					break ;
				}

				// Forward the command to the view
				progressView.sendCommand(event.getIntArgs()) ;
				break ;
			}

			case EventCode.KEYBOX_CLIENT_ACTION_END :
			{
				// Remember the Summary returned from the client thread
				cachedSummary = (KeyboxSessionSummary)event.eventArgs ;
				handled = handleActionEnd() ;
				break ;
			}

			case EventCode.KEYBOX_CLIENT_CHOOSE_DEVICE :
			{
				if (cancelInProgress)
				{
					break ;
				}

				// Put our progress view in a waiting state
				progressView.pauseForChooseDevice() ;

				// Save the encapsulating Event for later use
				chooseDeviceEvent = event ;

				// Show the choose device list
				chooseDeviceView.initView(event.eventArgs) ;
				chooseDeviceView.showView() ;

				// Vibrate the device if vibrate is enabled
				if (localDatabase.isVibrateEnabled())
				{
					DeviceTools.vibrateDevice(1000) ;
				}
				break ;
			}

			case EventCode.KEYBOX_CLIENT_BEGIN_BT_CONNECT :
			{
				// This is a notification message that the Keybox library is
				// attemping to (re-)connect to the BLE module
				progressView.beginBluetoothConnect((BluetoothKeyboxDevice)event.eventArgs) ;
				break ;
			}

			case EventCode.ENTER_SHACKLE_CODE_OK :
			case EventCode.ENTER_PIN_CODE_OK :
			{
				// Only one client action runs at a time. A start request while the client is
				// active is logged and dropped.
				if (kbClient.isActive())
				{
					// We're running!
					logger.warn("handleEvent", "KeyboxClient is active! Cannot start another action!") ;
					break ;
				}

				// Initialize our keybox action progress view before we show it
				progressView.init(keyboxAction) ;

				cancelInProgress = false ;
				progressView.showView() ;

				// Hide the enter shackle code and/or enter pin code views
				enterShackleCodeView.hideView() ;
				enterPinCodeView.hideView() ;

				switch (keyboxAction)
				{
					// Obtain Key
					case 0 :
					{
						// Read all of the code information collected
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						cachedCbsCode = (String)results[1] ;
						cachedReadPartialSettingsFlag = ((Boolean)results[2]).booleanValue() ;

						// Tracking is recorded only for a CBS code of exactly 7 characters. A null
						// or other-length code skips tracking but is still passed to obtainKey.
						if ((cachedCbsCode != null) && (cachedCbsCode.length() == 7))
						{
							// The user has supplied a CBS Code
							// Lookup the latest Key ID Cookie from the database
							byte[] keyIDCookie = new byte[49] ;
							// Reads the first cookie of type 0 into the buffer at offset 0. A
							// return code of 0 or less is treated as failure and logged.
							int returnCode = localDatabase.getFirstCookieByType(0, keyIDCookie, 0) ;

							if (returnCode > 0)
							{
								KeyIDCookie k = new KeyIDCookie() ;
								k.get(keyIDCookie, 0) ;

								// Create a tracking entry noting that the user has entered a CBS Code with this key
								Tracking tracking = new Tracking() ;
								tracking.action = 5 ;
								// Serial 0 and an empty keybox time, because no keybox has been
								// contacted yet at this point.
								tracking.keyBoxSerial = 0 ;
								tracking.keySerial = k.serialNumber ;
								tracking.keyBoxTime = "" ;
								tracking.keyTime = DateTools.formatCompressed(DateTools.now()) ;

								localDatabase.addTracking(tracking) ;
							}
							else
							{
								logger.error("handleEvent", "Failed to Key ID Cookie to log CBS Code tracking!.  DBReturnCode=" + returnCode) ;
							}
						}

						kbClient.obtainKey(cachedCode, cachedCbsCode, cachedReadPartialSettingsFlag) ;
						break ;
					}

					// Release Shackle
					case 1 :
					{
						// Read all of the code information collected
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						cachedAddToInventoryFlag = ((Boolean)results[1]).booleanValue() ;

						// Do the Release Shackle
						kbClient.releaseShackle(cachedCode, cachedAddToInventoryFlag) ;
						break ;
					}

					// Read Keybox Settings
					case 2 :
					{
						// Read the shackle code
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						cachedAddToInventoryFlag = ((Boolean)results[1]).booleanValue() ;

						// Do the Read From Keybox
						kbClient.readKeyboxSettings(cachedCode) ;
						break ;
					}

					// Write Keybox Settings
					case 3 :
					{
						// Read the shackle code
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						cachedAddToInventoryFlag = ((Boolean)results[1]).booleanValue() ;

						// Do the Write To Keybox
						kbClient.writeKeyboxSettings(cachedCode, writeSnapshot) ;
						break ;
					}

					// Read Keybox Activity
					case 4 :
					{
						// Read the shackle code
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						cachedAddToInventoryFlag = ((Boolean)results[1]).booleanValue() ;

						// Do the Read Keybox Activity
						kbClient.readShowingActivity(cachedCode, cachedAddToInventoryFlag) ;
						break ;
					}

					// Flash Firmware
					case 5 :
					{
						// Read the shackle code
						Object[] results = (Object[])((Object[])event.eventArgs) ;
						cachedCode = (String)results[0] ;
						// Forced to false. The flag in results[1] is not read for firmware
						// flashing.
						cachedAddToInventoryFlag = false ;

						// Flash the Firmware
						kbClient.flashFirmware(cachedCode, firmwareFlashFileName) ;
						break ;
					}
				}
				break ;
			}

			case EventCode.KEYBOX_PROGRESS_INTERRUPT :
			{
				// Ignore this if cancel has already been requested
				if (cancelInProgress)
				{
					// Already handled
					break ;
				}
				cancelInProgress = true ;

				// Tell our progress view to cancel any pending conditions
				progressView.cancelPending() ;

				// Interrupt the current action ASAP
				kbClient.interrupt() ;
				break ;
			}

			case EventCode.KEYBOX_PROGRESS_CANCEL :
			{
				// Deactivate ourselves
				deactivate() ;

				// Post an abort event along with the last known SessionSummary
				eventListener.postEvent(new Event
						(EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY,
						 cachedSummary)) ;
				break ;
			}

			case EventCode.KEYBOX_PROGRESS_RETRY :
			{
				// The user has chosen to resume the operation,
				// so retry the last action initiated
				progressView.hideView() ;
				beginAction() ;
				break ;
			}

			case EventCode.KEYBOX_PROGRESS_DONE :
			{
				// Deactivate ourselves
				deactivate() ;

				// Post an abort event along with the last known SessionSummary
				eventListener.postEvent(new Event
						(EventCode.KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS,
						 cachedSummary)) ;
				break ;
			}

			case EventCode.ENTER_SHACKLE_CODE_CANCEL :
			case EventCode.ENTER_PIN_CODE_CANCEL :
			{
				// Deactivate ourselves
				deactivate() ;

				// Post an abort event with no summary
				eventListener.postEvent(new Event
						(EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE,
						 new Integer(keyboxAction))) ;
				break ;
			}

			case EventCode.CHOOSE_DEVICE :
			{
				// Hide the choose device view
				chooseDeviceView.hideView() ;

				// Save the selected address in the ChooseDeviceEventArgs
				ChooseDeviceEventArgs args = (ChooseDeviceEventArgs)chooseDeviceEvent.eventArgs ;
				args.selectedAddress = (String)event.eventArgs ;

				// Notify the encapsulating event
				chooseDeviceEvent.notifySender() ;

				// Have the progressView resume
				progressView.resumeAfterChooseDevice() ;
				break ;
			}

			case EventCode.CHOOSE_DEVICE_CANCEL :
			{
				// Hide the choose device view
				chooseDeviceView.hideView() ;

				// Send ourselves the CANCEL event
				eventListener.postEvent(new Event(EventCode.KEYBOX_PROGRESS_INTERRUPT)) ;

				// Notify the encapsulating event
				chooseDeviceEvent.notifySender() ;
				break ;
			}

			case EventCode.MESSAGE_VIEW_COMMAND :
			{
				// Handle clicks for the Confirm Delete From Pairing List dialog
				Integer[] clickedIndex = (Integer[])event.eventArgs ;
				// eventArgs holds two values: [0] is the clicked button index, where 0 means Yes;
				// [1] is the message id.
				int actionIndex = clickedIndex[0] ;
				int messageId = clickedIndex[1] ;

				switch (messageId)
				{
					case PROMPT_TO_DELETE_PAIRING_ID :
					{
						// The user has either clicked "Yes" or not (clicked "No"). In either
	 					// case, we deactivate ourselves
						if (actionIndex == IMessageView.COMMAND_OK)
						{
							// The user clicked "Yes", so go to the Bluetooth Pairing List
							eventListener.postEvent(new Event(EventCode.LAUNCH_BLUETOOTH_SETTINGS)) ;
						}
						deactivate() ;
						break ;
					}

					default :
					{
						// Unknown message ids are reported as unhandled so another handler can
						// take them.
						handled = false ;
						break ;
					}
				}
				break ;
			}

			default :
			{
				handled = super.handleEvent(event) ;
				break ;
			}
		}

		return handled ;
	}

	protected boolean handleActionEnd()
	{
		// Show the Action End view
		progressView.done(cachedSummary) ;

		// Heartbeat is requested only after an obtain key that succeeded. Other actions and
		// failures post nothing here.
		if (forceHeartbeatOnSuccess())
		{
			// We want Background Heartbeat to run ONCE after an
			// Obtain Key
			eventListener.postEvent(new Event(EventCode.STATUS_UPDATE)) ;
		}
		return true ;
	}

	protected boolean forceHeartbeatOnSuccess()
	{
		// Successful exit code and the Obtain Key action
		return (cachedSummary != null && cachedSummary.exitCode == 0 &&
				keyboxAction == 0) ;
	}

	public void obtainKey()
	{
		keyboxAction = 0 ;
		activate() ;
	}

	public void releaseShackle()
	{
		keyboxAction = 1 ;
		activate() ;
	}

	public void readShowings()
	{
		keyboxAction = 4 ;
		activate() ;
	}

	public void readKeybox()
	{
		keyboxAction = 2 ;
		activate() ;
	}

	public void writeKeybox(KeyboxSnapshot ks)
	{
		writeSnapshot = ks ;

		keyboxAction = 3 ;
		activate() ;
	}

	public void flashFirmware(String firmwareFlashFileName)
	{
		this.firmwareFlashFileName = firmwareFlashFileName ;

		keyboxAction = 5 ;
		activate() ;
	}

	protected boolean promptToDeleteBluetoothPairing()
	{
		boolean promptShown = DeviceTools.showDeleteFromPairingListPrompt() ;
		if (promptShown)
		{
			// Show the Delete From Pairing List prompt
			messageView.init(PROMPT_TO_DELETE_PAIRING_ID,
					IMessageView.ICON_QUESTION, IMessageView.TYPE_OK_ESCAPE_CANCEL,
					"", UiTools.PAIRING_LIST_FULL_HEADER,
					UiTools.getPairingListFullPrompt(false),
					false, new String[] { UiTools.COMMON_LABEL_BLUETOOTH_LIST }) ;
			messageView.showView() ;
		}
		return promptShown ;
	}
}
