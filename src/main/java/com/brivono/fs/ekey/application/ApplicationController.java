package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.AuthorizationCode;
import com.brivono.fs.ekey.core.Cookie;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.core.Showing;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.core.UpdateCode;
import com.brivono.fs.ekey.database.DatabaseConfig;
import com.brivono.fs.ekey.heartbeat.HBErrorCode;
import com.brivono.fs.ekey.heartbeat.HeartbeatClient;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.keybox.KeyboxClient;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.KeyboxSoftwareChange;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.ui.IGenericProgressView;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 
 * The ApplicationController contains connections to all of the other Controllers that
 * manage the Views of the Application.
 * 
 *  
 */
public class ApplicationController extends Controller
{
	
	//---------- Constants ----------
	
	// Message Ids
	private static final int CONFIRM_RESET_AUTHORIZATION_ID			= 0;
	/**
	 * These ids are passed to messageView.init and matched again in case MESSAGE_VIEW_COMMAND, so each must stay
	 * unique.
	 */
	private static final int OK_MESSAGE_ID								= 1;
	private static final int DELETE_LISTINGS_PROMPT_ID					= 2;
	private static final int DELETE_ROSTER_PROMPT_ID					= 3;
	private static final int DELETE_SECUREKEY_TOKENS_PROMPT_ID			= 4;
	private static final int VIEW_MESSAGES_POST_SYNC_PROMPT_ID			= 5;
	private static final int SECUREKEY_TOKENS_LOW_PROMPT_ID				= 6;
	private static final int RESTART_APP_PROMPT_ID						= 7;
	private static final int GOOGLE_MAPS_NOT_INSTALLED_PROMPT_ID		= 8;
	private static final int MLS_STORAGE_PATH_CHANGED_PROMPT_ID			= 9;
	private static final int ASSIGN_LISTING_PROMPT_ID					= 10;
	private static final int DEMO_MODE_PROMPT_ID						= 11;
	
	
	//---------- Instance Variables ----------
	
	// Controllers
	private SyncController					syncController;
	private KeyboxController				keyboxController;
	private KeyboxInventoryController		keyboxInventoryController;
	private DiagnosticController			diagnosticController;
	private DeveloperToolsController		developerToolsController;
	private MessageTableController			messageTableController;
	protected EDataController				eDataController;
	
	// Views
	private IView							launchView;
	private IView							dataPlanView;
	private IView							homeView;
	private IView							enterAuthCodeView;
	private IView							authorizeView;
	private IView							aboutView;
	private IView							editKeyConfigView;
	private IMessageView					messageView;
	private IGenericProgressView			genericProgressView;
	private IView							obtainKeySummaryView;
	private IView							updatePromptView;
	private IView							enterUpdateCodeView;
	private IView							enterFeedbackPromptView;
	private IView							enterFeedbackView;
	private IView							otaUpdatePromptView;
	private IView							safeMlsView;
	private IView							flashlightView;
	private IView							contextHelpView;
	private IView							assignListingIdView;
	
	// Timer
	private Timer							heartbeatTimer = null;
	
	// State
	private int								heartbeatFailureCount = 0;
	/**
	 * Set by checkKeyUpdated; cleared whenever the update prompt is answered.
	 */
	private Event							promptForUpdateCancelEvent = null;
	/**
	 * Null until the first event KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS arrives; cases LEAVE_FEEDBACK and ASSIGN_LISTING_ID_SAVE and the assign-listing
	 * reply expect it set.
	 */
	private KeyboxSessionSummary			cachedKeyboxSessionSummary;
	
	
	//---------- Constructor ----------
	
	public ApplicationController(IFactory factory)
	{
		super(factory);
	}
	
	
	//---------- Controller Methods ----------
	
	@Override
	public void load()
	{
		// Load the Splash Screen
		IView splashView = factory.getSplashView();
		// The splash view is shown before super.load() and hidden only after every controller and
		// view is in place.
		splashView.showView();
		
		// Makes sure to do this after the splash screen has been shown.
		super.load();
		
		syncController = factory.getSyncController();
		syncController.load();
		
		keyboxController = factory.getKeyboxController();
		keyboxController.load();
		
		keyboxInventoryController = factory.getKeyboxInventoryController();
		keyboxInventoryController.load();
		
		diagnosticController = factory.getDiagnosticController();
		diagnosticController.load();
		
		developerToolsController = factory.getDeveloperToolsController();
		developerToolsController.load();
		
		eDataController = factory.getEDataController();
		eDataController.load();
		
		// The MessageTableController doesn't get accessed by anyone else so no
		// need to get it from the factory through the Interface.
		messageTableController = new MessageTableController(factory);
		messageTableController.load();
		
		launchView									= factory.getLaunchView();
		dataPlanView								= factory.getDataPlanView();
		homeView									= factory.getHomeView();
		enterAuthCodeView							= factory.getEnterAuthorizationCodeView();
		authorizeView								= factory.getAuthorizeView();
		aboutView									= factory.getAboutView();
		editKeyConfigView							= factory.getEditKeyConfigView();
		messageView									= factory.getMessageView();
		obtainKeySummaryView						= factory.getObtainKeySummaryView();
		updatePromptView							= factory.getUpdatePromptView();
		enterUpdateCodeView							= factory.getEnterUpdateCodeView();
		enterFeedbackPromptView						= factory.getEnterFeedbackPromptView();
		enterFeedbackView							= factory.getEnterFeedbackView();
		otaUpdatePromptView							= factory.getOtaUpdatePromptView();
		safeMlsView									= factory.getSafeMLSView();
		genericProgressView							= factory.getGenericProgressView();
		flashlightView								= factory.getFlashlightView();
		contextHelpView								= factory.getContextHelpView();
		assignListingIdView							= factory.getAssignListingIdView();
		
        views.addElement(launchView);
        views.addElement(dataPlanView);
		views.addElement(homeView);
		views.addElement(enterAuthCodeView);
		views.addElement(authorizeView);
		views.addElement(aboutView);
		views.addElement(editKeyConfigView);
		views.addElement(messageView);
		views.addElement(obtainKeySummaryView);
		views.addElement(updatePromptView);
		views.addElement(enterUpdateCodeView);
		views.addElement(enterFeedbackPromptView);
	    views.addElement(enterFeedbackView);
	    views.addElement(otaUpdatePromptView);
	    views.addElement(safeMlsView);
	    views.addElement(genericProgressView);
	    views.addElement(flashlightView);
	    views.addElement(contextHelpView);
	    views.addElement(assignListingIdView);
	    
	    // Hide the Splash Screen
	    splashView.hideView();
	}
	
	@Override
	protected void handleActivated()
	{
		// Every activation reloads controllers and views before the start screen is chosen.
		load();
		
		//Start the application process
		startApplication();
	}
	
	private void startApplication()
	{
		// Setup the AutoSync Event Timer if the user specified an autoSyncInterval.
		CoreTools.scheduleAutoSync(localDatabase);
		
		// Activate the Heartbeat Client
		heartbeatFailureCount = 0;
		// The failure count restarts so backoff begins fresh, and 0 minutes asks for the first
		// heartbeat right away.
		scheduleHeartbeat(0);
		
		// If the serviceLevel is Demo, reset the Key and Factory Clients.
		KeyConfig keyConfig = new KeyConfig();
		localDatabase.getKeyConfig(keyConfig);
		// A demo key is reset on every start, along with the clients, before the start screen is
		// picked.
		if (keyConfig.serviceLevel == 'D')
		{
			localDatabase.resetKey();
			factory.resetClients();
		}
		
		// Start screen: launch when the key is not initialised, authorize without cookie 1,
		// otherwise home followed by a sync if the key is not updated or the OTA prompt if it is.
		if (!localDatabase.isKeyInitialized())
		{
			launchView.showView();
		}
		else if (!localDatabase.hasCookie(1))
		{
			authorizeView.showView();
		}
		else
		{
			homeView.showView();
			if (!localDatabase.isKeyUpdated())
			{
				// Trigger an automatic sync
				eventListener.postEvent(new Event(EventCode.AUTO_SYNC));
			}
			else
			{
				// Prompt for OTA Update
				promptForOtaUpdate();
			}
		}
	}
	
	/**
	 * Views are removed before exit event SHUTDOWN is posted.
	 */
	private void exitApplication()
	{
		// Remove all the Views
		deactivate();
		
		// Post the Exit Event to have it bubble to the surface. 
		eventListener.postEvent(new Event(EventCode.SHUTDOWN));
	}
	
	@Override
	protected void handleDeactivated()
	{
		unload();
	}
	
	@Override
	public void unload()
	{
		syncController.unload();
		keyboxController.unload();
		keyboxInventoryController.unload();
		diagnosticController.unload();
		developerToolsController.unload();
		eDataController.unload();
	}
		
	@Override
	public boolean handleEvent(Event event)
	{
		boolean result = true;
		
		switch (event.eventCode)
		{
			case EventCode.AUTO_SYNC:
				{
					//Make sure the sync controller isn't already active.
					if (syncController.isActive())
					{
						String error = "AutoSync Event. Sync Controller already active!";
						logger.error("handleEvent", error);
					}
					else
					{
						// No sync starts while the data services client is busy, even if the sync
						// controller is idle; both cases are only logged.
						DSClient dsClient = factory.getDataServicesClient();
						if (dsClient.isActive())
						{
							String error = "AutoSync Event. DSClient already active!";
							logger.error("handleEvent", error);
						}
						else
						{
							// Refresh all views.
							eventListener.postEvent(new Event(EventCode.APP_CONTROLLER_REFRESH_ALL_VIEWS));
						
							// The refresh above is posted even when auto sync is disabled.
							boolean autoSyncDisabled = localDatabase.autoSyncDisabled();
							logger.debug("handleEvent", "AutoSync Event.  AutoSyncDisabled="
									+ autoSyncDisabled);

							// Only sync if auto sync has NOT been disabled.
							if (!autoSyncDisabled)
							{
								// 2 is also the launch type that case SYNC_CONTROLLER_DEACTIVATED handles as an
								// automatic sync.
								syncController.beginSync(2);
							}
						}
					}
					
					result = true;
				}
				break;
			
			case EventCode.OPPORTUNISTIC_SYNC:
				{
					if (syncController.isActive())
					{
						String error = "OpportunisticSync Event. Sync Controller already active!";
						logger.error("handleEvent", error);
					}
					else
					{
						DSClient dsClient = factory.getDataServicesClient();
						if (dsClient.isActive())
						{
							String error = "OpportunisticSync Event. DSClient already active!";
							logger.error("handleEvent", error);
						}
						else
						{
							boolean autoSyncDisabled = localDatabase.autoSyncDisabled();
							logger.debug("handleEvent", "OpportunisticSync Event.  AutoSyncDisabled="
									+ autoSyncDisabled);
		
							// Only sync if auto sync has NOT been disabled.
							if (!autoSyncDisabled)
							{
								// Same checks as case AUTO_SYNC but without a view refresh; posted by the
								// heartbeat when status bit 2 asks for a sync.
								syncController.beginSync(4);
							}
						}
					}
					
					result = true;
				}
				break;
				
			case EventCode.STATUS_UPDATE:
				{
					// Fired by the heartbeat timer. A busy client defers the heartbeat by 10
					// minutes. A key that is not updated gets no status update and no reschedule,
					// so the chain stops until another path schedules one. After a status update
					// is sent, case HEARTBEAT_CLIENT_UPDATE_COMPLETE sets the next time.
					DSClient dsClient = factory.getDataServicesClient();
					HeartbeatClient heartbeatClient = factory.getHeartbeatClient();
					KeyboxClient keyboxClient = factory.getKeyboxClient();
					
					// Skip the heartbeat and retry later while a sync or keybox session is in progress.
					if (dsClient.isActive())
					{
						heartbeatClient.logSkippedHeartbeat(6);
						scheduleHeartbeat(10);
					}
					else if (keyboxClient.isActive())
					{
						heartbeatClient.logSkippedHeartbeat(7);
						scheduleHeartbeat(10);
					}
					else if (localDatabase.isKeyUpdated())
					{
						heartbeatClient.statusUpdate();
					}
					
					result = true;
				}
				break;
				
			case EventCode.UPDATE_KEY_CONFIG:
				{
					// Get the old KeyConfig so we can compare it with the new KeyConfig.
					KeyConfig originalKeyConfig = new KeyConfig();
					// The old config is read first so the font size can be compared after saving.
					// If it cannot be read, nothing is saved.
					int returnCode = localDatabase.getKeyConfig(originalKeyConfig);
					if (returnCode != 0)
					{
						logger.error("handleEvent",
								"Failed to read Key Config for comparison before saving it! Error: " + returnCode);
						return true;
					}
					
					KeyConfig keyConfig = (KeyConfig) event.eventArgs;
					
					// Save the new Key Configuration
					returnCode = localDatabase.setKeyConfig(keyConfig);
					if (returnCode != 0)
					{
						logger.error("handleEvent",
								"Failed to save Key Config to Local Database! Error: " + returnCode);
						return true;
					}
					
					// Setup the AutoSync Event Timer if the user specified an autoSyncInterval.
					CoreTools.scheduleAutoSync(localDatabase);
					
					// Warn the user when the font size has changed.
					if (originalKeyConfig.fontSize != keyConfig.fontSize)
					{
						// A font size change needs a restart; confirming this prompt posts the
						// exit event.
						messageView.init(RESTART_APP_PROMPT_ID,
								IMessageView.ICON_QUESTION,
								IMessageView.TYPE_YES_NO,
								"",
								UiTools.FONT_CHANGE_WARNING,
								"",
								false);
						
						messageView.showView();
					}
					
					result = true;
				}
				break;
			
			case EventCode.PROMPT_FOR_UPDATE:
				{
					// Cookie 1 present means the authorize screen has been passed; until then the
					// update prompt is not offered.
					if (!localDatabase.hasCookie(1))
					{
						// We can't assume that they have seen the authorize screen yet. 
						authorizeView.showView();
					}
					else
					{
						// Only prompt for update code if they have seen the authorize screen.
						updatePromptView.initView(null);
						updatePromptView.showView();
					}
					
					result = true;
				}
				break;
				
			case EventCode.UPDATE_KEY_AND_MLS:
				{
					syncController.beginSync(1);
					result = true;
				}
				break;
				
			case EventCode.UPDATE_DATABASE_CONFIG:
				{
					DatabaseConfig originalDbConfig = new DatabaseConfig();
					localDatabase.getDatabaseConfig(originalDbConfig);
					
					DatabaseConfig dbConfig = (DatabaseConfig) event.eventArgs;
					int returnCode = localDatabase.setDatabaseConfig(dbConfig);
					if (returnCode != 0)
					{
						logger.error("handleEvent",
								"Failed to save Database Config to Local Database! Error: " + returnCode);
					}
					else if (dbConfig.mlsStoragePath != originalDbConfig.mlsStoragePath)
					{
						// The MLS storage path changed, so the stored MLS data is removed.
						localDatabase.deleteAllListings();
						localDatabase.deleteAllPersonalListing();
						localDatabase.deleteAllHotsheet();
						localDatabase.deleteAllRoster();
						// Confirming this prompt starts beginSync(1) to refill the deleted data.
						messageView.init(MLS_STORAGE_PATH_CHANGED_PROMPT_ID,
								IMessageView.ICON_WARNING,
								IMessageView.TYPE_YES_NO,
								"",
								UiTools.MLS_STORAGE_PATH_CHANGE_HEADER,
								UiTools.MLS_STORAGE_PATH_CHANGE_BODY,
								true,
								UiTools.MLS_STORAGE_PATH_CHANGE_BUTTONS);
						messageView.showView();
					}
					
					result = true;
				}
				break;
				
			case EventCode.UPDATE_KEY_AND_LISTINGS:
				{
					// With eData always loaded, service levels A and D only close the market area
					// view; every other case calls beginSync(5).
					if (localDatabase.eDataControllerAlwaysLoaded())
					{
						eDataController.configureMarketAreaView.hideView();
						KeyConfig keyConfig = new KeyConfig();
						localDatabase.getKeyConfig(keyConfig);
						if (keyConfig.serviceLevel == 'A' || keyConfig.serviceLevel == 'D')
						{
							result = true;
							break;
						}
					}
					syncController.beginSync(5);
					result = true;
				}
				break;
			
			case EventCode.IGNORE_LISTING_LIMIT_CHECKED:
				{
					messageView.init(OK_MESSAGE_ID,
							IMessageView.ICON_WARNING,
							IMessageView.TYPE_OK,
							"",
							UiTools.COMMON_LABEL_WARNING,
							UiTools.SETTINGS_WARN_ABOUT_IGNORE_LOG_LIMIT,
							true);
					messageView.showView();
					result = true;
				}
				break;
				
			case EventCode.GOOGLE_MAPS_NOT_INSTALLED:
				{
					messageView.init(GOOGLE_MAPS_NOT_INSTALLED_PROMPT_ID,
							IMessageView.ICON_ERROR,
							IMessageView.TYPE_YES_NO,
							"",
							UiTools.GOOGLE_MAPS_NOT_INSTALLED_HEADER,
							UiTools.GOOGLE_MAPS_NOT_INSTALLED_BODY,
							true,
							UiTools.GOOGLE_MAPS_NOT_INSTALLED_BUTTONS);
					messageView.showView();
					result = true;
				}
				break;
				
			case EventCode.DELETE_SECUREKEY_TOKENS:
				{
					messageView.init(DELETE_SECUREKEY_TOKENS_PROMPT_ID, 
							IMessageView.ICON_QUESTION, 
							IMessageView.TYPE_YES_NO, 
							"", 
							UiTools.DELETE_SECUREKEY_TOKENS_PROMPT, 
							"",
							false);
					
					messageView.showView();
					
					result = true;
				}
				break;
				
			case EventCode.LAUNCH_BLUETOOTH_SETTINGS:
				{
					DeviceTools.launchBluetoothSettings();
					result = true;
				}
				break;
			
			case EventCode.SHOW_CONTEXT_HELP:
				{
					String keyName = (String) event.eventArgs;
					contextHelpView.initView(keyName);
					contextHelpView.showView();
					
					result = true;
				}
				break;
				
			case EventCode.ACTIVATE_KEY:
				{
					// Show the Data Plan Screen
					dataPlanView.showView();
					launchView.hideView();
					
					result = true;
				}
				break;
			
			case EventCode.PROMPT_ENTER_DEMO_MODE:
				{
					messageView.init(DEMO_MODE_PROMPT_ID, 
							IMessageView.ICON_INFO, 
							IMessageView.TYPE_OK_CANCEL, 
							null, 
							UiTools.DEMO_MODE_DIALOG_CONTEXT, 
							UiTools.DEMO_MODE_DIALOG_MESSAGE,
							true,
							UiTools.DEMO_MODE_DIALOG_BUTTONS);
					
					messageView.showView();
					
					result = true;
				}
				break;
			
			case EventCode.ENTER_DEMO_MODE:
				{
					// Show Generic Progress Window
					Object[] activateDemoModeMessageArgs = new Object[3];
					// Same layout as event UPDATE_VIEW_PROGRESS: header, body, then an Integer progress value.
					activateDemoModeMessageArgs[0] = UiTools.COMMON_LABEL_PLEASE_WAIT;
					activateDemoModeMessageArgs[1] = UiTools.ACTIVATE_DEMO_MODE_MESSAGE;
					activateDemoModeMessageArgs[2] = new Integer(100);
					genericProgressView.initView(activateDemoModeMessageArgs);
					genericProgressView.showView();
					
					// Initialize the key in demo mode.
					localDatabase.initializeKeyInDemoMode();
				
					// Stop the collection of GPS location requests when operating in demo mode.
					DeviceTools.stopGPSTracking();
					
					// Reset all Clients
					factory.resetClients();
					
					// Show the Home View and hide the Launch View.
					homeView.showView();
					launchView.hideView();
					
					if (localDatabase.eDataControllerAlwaysLoaded())
					{
						eDataController.activate();
					}
					
					// Hide the Generic Progress
					genericProgressView.hideView();
					
					result = true;
				}
				break;
				
			case EventCode.HEARTBEAT_CLIENT_UPDATE_COMPLETE:
				{
					HeartbeatSummary summary = (HeartbeatSummary) event.eventArgs;
					
					logger.debug("handleEvent", "Heartbeat Complete" +
									", returnCode=" + HBErrorCode.toString(summary.exitCode) + " (" + summary.exitCode + ")" +
									", time=" + summary.getTotalTime());
					
					// Record the Heartbeat Event Log entry
					localDatabase.addHeartbeatLogEntry(summary);
					
					
					// The log entry above is written for every outcome; status bits are read only
					// when the exit code is 0.
					if (summary.exitCode == 0)
					{
						heartbeatFailureCount = 0;
						
						// Deactivate the key
						if (summary.getStatusBit(4))
						{
							// Status bit 4 deactivates the key. Auto sync is cancelled and the key
							// reset before the exit event, and the break skips every later step,
							// including rescheduling the heartbeat.
							logger.debug("handleEvent", "Killing Key");
							CoreTools.cancelAutoSync();
							
							localDatabase.resetKey();
							eventListener.postEvent(new Event(EventCode.SHUTDOWN));
							
							result = true;
							break;
						}
						
						// Clear ALL Debug Logs
						if (summary.getStatusBit(8))
						{
							logger.debug("handleEvent", "Clearing Debug Logs");
							LogManager.deleteLogs();
						}
						
						// Clear Troubleshooting Logs
						if (summary.getStatusBit(16))
						{
							logger.debug("handleEvent", "Clearing Troubleshooting Logs");
							localDatabase.truncateSyncLog(0);
							localDatabase.truncateKeyboxLog(0);
							localDatabase.truncateHeartbeatLog(0);
							localDatabase.truncateDatabaseAccessLog(0);
							localDatabase.truncateMarketAreaLog(0);
							
							AppLog.clearLog();
						}
						
						// Only change the logging level if it is different than -1
						if (summary.loggingLevel != -1)
						{
							// Update the logging level
							LoggingConfig loggingConfig = new LoggingConfig();
							// -1 from the server means keep the current level. If the config
							// cannot be read nothing changes; otherwise backups drop to 0 and the
							// file cap to 262144 bytes (256 x 1024) along with the new level.
							if (localDatabase.getLoggingConfig(loggingConfig) == 0)
							{
								loggingConfig.maxLogFileBackups = 0;
								loggingConfig.maxLogFileSize = 262144L;
								loggingConfig.loggingLevel = summary.loggingLevel;
								localDatabase.setLoggingConfig(loggingConfig);
							}
						}
						
						// Update the showing Count and Message Count
						localDatabase.updateStatus(summary.showingNotificationCount, summary.messagesCount);
						
						// Force sync if appropriate...
						if (summary.getStatusBit(2))
						{
							logger.debug("handleEvent", "Forcing a Sync");
							// Goes through the opportunistic path, so it still yields to a running
							// sync or busy client and honours the auto sync setting.
							eventListener.postEvent(new Event(EventCode.OPPORTUNISTIC_SYNC));
						}
						
						// Set the SuspendStatusCheck
						logger.debug("handleEvent", "SuspendStatusCheck=" + summary.suspendStatusCheck);
						// 0 means the server set no suspension and the default of 10 minutes
						// applies; any other value is taken as minutes.
						if (summary.suspendStatusCheck == 0)
						{
							scheduleHeartbeat(10);
						}
						else
						{
							scheduleHeartbeat(summary.suspendStatusCheck);
						}
						
						// Notification Alert...
						if ((summary.showingNotificationCount > 0) || (summary.messagesCount > 0))
						{
							// Example: 1 showing and 3 messages give "You have 1 showing." and
							// "You have 3 messages." on separate lines, then a blank line and the
							// update hint.
							StringBuffer messageAlert = new StringBuffer();
							
							if (summary.showingNotificationCount > 0)
							{
								messageAlert.append("You have " + summary.showingNotificationCount + " showing");
								if (summary.showingNotificationCount > 1)
								{
									messageAlert.append("s");
								}
								messageAlert.append(".");
							}
							
							if (summary.messagesCount > 0)
							{
								if (messageAlert.length() > 0)
								{
									messageAlert.append("\r\n");
								}
								messageAlert.append("You have " + summary.messagesCount + " message");
								if (summary.messagesCount > 1)
								{
									messageAlert.append("s");
								}
								messageAlert.append(".");
								messageAlert.append("\r\n\r\nPerform an update to retrieve your messages.");
							}

							boolean notificationsDisabled = localDatabase.notificationsDisabled();
							logger.debug("handleEvent", "Heartbeat Complete.  NotificationsDisabled=" + notificationsDisabled);
							
							// Only prompt if notifications have NOT been disabled.
							if (!notificationsDisabled)
							{
								// Hiding first lets this alert replace any dialog already on
								// screen.
								messageView.hideView();
								messageView.init(OK_MESSAGE_ID,
										IMessageView.ICON_INFO,
										IMessageView.TYPE_OK,
										"",
										UiTools.STATUS_NOTIFICATION_HEADER,
										messageAlert.toString(),
										true);
								messageView.showView();
								
								// Vibrate the phone a little bit to let the user know.
								if (localDatabase.isVibrateEnabled())
								{
									DeviceTools.vibrateDevice(1000);
								}
							}
						}
					}
					else // returnCode != 0
					{
						// Increment the failure count
						heartbeatFailureCount++;
						
						// Schedule the next heartbeat in relation to the failure count
						int heartbeatFailureDelay = CoreTools.getHeartbeatFailureDelay(heartbeatFailureCount);
						// The count resets only on a successful heartbeat or at start, so each
						// delay follows the run of consecutive failures. -1 stops heartbeats until
						// something schedules one again.
						if (heartbeatFailureDelay == -1)
						{
							cancelPendingHeartbeat();
						}
						else
						{
							scheduleHeartbeat(heartbeatFailureDelay);
						}
					}
					
					result = true;
				}
				break;
			
			case EventCode.DB_SEARCH_PROGRESS:
				{
					int[] params = (int[]) event.eventArgs;
					
					// params[1] holds the progress value, so the array needs at least two entries.
					genericProgressView.updateProgressBar(params[1]);
					
					result = true;
				}
				break;
				
			case EventCode.DB_FILE_COPY_BEGIN:
				{
					genericProgressView.updateBody(event.getStringArgs());
					
					result = true;
				}
				break;
				
			case EventCode.VIEW_DONE:
			{
				IView view = (IView) event.eventArgs;
				// Only the SafeMLS view adds a low-token warning. Every view still goes on to the
				// base handler, whose result is returned.
				if (view.equals(safeMlsView))
				{
					KeyConfig keyConfig = new KeyConfig();
					localDatabase.getKeyConfig(keyConfig);
					if (keyConfig.secureKeyEnabled)
					{
						String warningMessage = UiTools.getSecureKeyWarningMessage(localDatabase.getSecureKeyTokenCount());
						if ((warningMessage != null) && (warningMessage.length() > 0))
						{
							messageView.init(SECUREKEY_TOKENS_LOW_PROMPT_ID, 
									IMessageView.ICON_QUESTION, 
									IMessageView.TYPE_YES_NO, 
									"", 
									UiTools.COMMON_LABEL_WARNING, 
									warningMessage,
									true);
							// Show the Message View
							messageView.showView();
						}
					}
				}
				result = super.handleEvent(event);
			}
			break;
			
			case EventCode.DEVELOPER_TOOLS_ACTIVATED:
				{
					developerToolsController.activate();
					result = true;
				}
				break;
				
			case EventCode.BEGIN_UPDATE_VIEW:
				{
					genericProgressView.initView(event.eventArgs);
					genericProgressView.showView();
					
					result = true;
				}
				break;
				
			case EventCode.END_UPDATE_VIEW:
				{
					genericProgressView.hideView();
					
					result = true;
				}
				break;
				
			case EventCode.UPDATE_VIEW_PROGRESS:
				{
					// Expects Object[] of String header, String body and Integer progress, the
					// layout case ENTER_DEMO_MODE builds.
					Object[] params = (Object[]) event.eventArgs;
					genericProgressView.updateHeader((String) params[0]);
					genericProgressView.updateBody((String) params[1]);
					
					int progressBarValue = ((Integer) params[2]).intValue();
					genericProgressView.updateProgressBar(progressBarValue);
					
					result = true;
				}
				break;
				
			case EventCode.HOME_EXIT_ACTIVATED:
			case EventCode.DATA_PLAN_WARNING_REJECTED:
			case EventCode.ENTER_AUTHORIZATION_CODE_CANCEL:
			case EventCode.FINISH_AUTHORIZATION_CANCEL:
				{
					exitApplication();
					result = true;
				}
				break;
			
			case EventCode.HOME_SETTINGS_ACTIVATED:
			case EventCode.FINISH_AUTHORIZATION_SETTINGS_ACTIVATED:
				{
					
					// Get the current key configuration
					KeyConfig keyConfig = new KeyConfig();
					localDatabase.getKeyConfig(keyConfig);
					
					DatabaseConfig dbConfig = new DatabaseConfig();
					localDatabase.getDatabaseConfig(dbConfig);
					
					// Initialize and show the Settings View
					Object[] objects;
					objects = new Object[2];
					objects[0] = keyConfig;
					objects[1] = dbConfig;
					editKeyConfigView.initView(objects);
					editKeyConfigView.showView();
					
					result = true;
				}
				break;
			
			case EventCode.HOME_ABOUT_ACTIVATED:
				{
					// Show the About View
					KeyIDCookie cookie = null;
					byte[] buffer = new byte[49];
					// A non-positive return means no type 0 cookie was found, and the About view
					// receives null.
					if (localDatabase.getFirstCookieByType(0, buffer, 0) > 0)
					{
						cookie = new KeyIDCookie();
						cookie.get(buffer, 0);
					}
					
					aboutView.initView(cookie);
					aboutView.showView();
					
					result = true;
				}
				break;
			
			case EventCode.HOME_UPDATE_KEY_ACTIVATED:
				{
					// Make sure we have an authorization or update code for the key.
					if (localDatabase.isKeyUpdated())
					{
						// Without an updated key the user is sent to the update-code prompt
						// instead of syncing.
						syncController.beginSync(0);
					}
					else
					{
						// Prompt for an Update Code.
						eventListener.postEvent(new Event(EventCode.PROMPT_FOR_UPDATE));
					}
					result = true;
				}
				break;
			
			case EventCode.HOME_OBTAIN_KEY_ACTIVATED:
				{
					// A user action needs to set this if the update check is true
					boolean doAction = true;
					if (event.getBooleanArgs())
					{
						// The re-posted copy carries false, so if the user cancels the update
						// prompt and case UPDATE_KEY_CANCEL replays it, the action runs without checking the
						// key again and cannot loop back into the prompt.
						doAction = checkKeyUpdated(new Event(event.eventCode, new Boolean(false)));
					}
					
					if (doAction)
					{
						keyboxController.obtainKey();
					}
					
					result = true;
				}
				break;
			
			case EventCode.HOME_RELEASE_SHACKLE_ACTIVATED:
				{
					// A user action needs to set this if the update check is true
					boolean doAction = true;
					if (event.getBooleanArgs())
					{
						doAction = checkKeyUpdated(new Event(event.eventCode, new Boolean(false)));
					}
					
					if (doAction)
					{
						keyboxController.releaseShackle();
					}
					
					result = true;
				}
				break;
			
			case EventCode.HOME_KEYBOX_INVENTORY_ACTIVATED:
				{
					keyboxInventoryController.activate();					
					result = true;
				}
				break;
			
			case EventCode.HOME_EDATA_ACTIVATED:
				{
					KeyConfig keyConfig2 = new KeyConfig();
					localDatabase.getKeyConfig(keyConfig2);
					
					if (keyConfig2.serviceLevel == 'I')
					{
						eDataController.activate();
					}
					else
					{
						// If the Key doesn't have Full access then show a fail message.
						messageView.init(OK_MESSAGE_ID,
								IMessageView.ICON_INFO,
								IMessageView.TYPE_OK,
								"",
								UiTools.PREMIUM_ACCESS_WARNING_HEADER,
								UiTools.PREMIUM_ACCESS_WARNING_DETAIL,
								true);
						messageView.showView();
					}
					result = true;
				}
				break;
			
			case EventCode.HOME_VIEW_MESSAGES_ACTIVATED:
				{
					Vector messages = localDatabase.getMessageInventory();
					if ((messages == null) || (messages.size() == 0))
					{
						messageView.init(OK_MESSAGE_ID,
								IMessageView.ICON_INFO,
								IMessageView.TYPE_OK,
								"",
								UiTools.NO_MESSAGES_AVAILABLE,
								"",
								false);
						messageView.showView();
					}
					else
					{
						// Initialize and show the message table
						messageTableController.activateTable(messages, -1);
					}
					result = true;
				}
				break;
			
			case EventCode.LEAVE_FEEDBACK:
				{
					Object[] enterFeedbackArgs;
					enterFeedbackArgs = new Object[2];
					
					// Needs cachedKeyboxSessionSummary from an earlier keybox session event; the
					// time is passed as epoch milliseconds.
					enterFeedbackArgs[0] = new Long(cachedKeyboxSessionSummary.serialNumber);
					enterFeedbackArgs[1] = new Long(
							cachedKeyboxSessionSummary.time.toCalendar().getTime().getTime());
					
					enterFeedbackView.initView(enterFeedbackArgs);
					enterFeedbackView.showView();
					enterFeedbackPromptView.hideView();
					
					result = true;
				}
				break;
				
			case EventCode.IGNORE_FEEDBACK:
				{
					enterFeedbackPromptView.hideView();
					
					result = true;
				}
				break;
			
			case EventCode.CANCEL_FEEDBACK:
				{
					enterFeedbackView.hideView();
					
					result = true;
				}
				break;
			
			case EventCode.SAVE_FEEDBACK:
				{
					localDatabase.addUploadFeedback((Feedback) event.eventArgs);
					enterFeedbackView.hideView();
					
					result = true;
				}
				break;
				
			case EventCode.IGNORE_OTA_UPDATE_PROMPT:
				{
					otaUpdatePromptView.hideView();
					result = true;
				}
				break;
				
			case EventCode.GOTO_OTA_UPDATE:
				{
					otaUpdatePromptView.hideView();
					DeviceTools.launchUrl(event.getStringArgs());
					CoreTools.deleteOtaUpdateFile();
					result = true;
				}
				break;
				
			case EventCode.GET_SAFE_MLS_TOKEN:
				{
					KeyConfig keyConfig = new KeyConfig();
					localDatabase.getKeyConfig(keyConfig);
					if (keyConfig.secureKeyEnabled)
					{
						String token = localDatabase.getNextSecureKeyToken();
						int tokenCount = localDatabase.getSecureKeyTokenCount();
						String tokenText = token;
						// A missing token still opens the view, with placeholder text and the
						// current count.
						if (token == null)
						{
							tokenText = UiTools.SECUREKEY_TOKEN_NOT_AVAILABLE;
						}
						safeMlsView.initView(new Object[] { tokenText, new Integer(tokenCount) });
						safeMlsView.showView();
					}
					result = true;
				}
				break;
				
			case EventCode.HOME_FLASHLIGHT_ACTIVATED:
				{
					flashlightView.initView(null);
					flashlightView.showView();
					result = true;
				}
				break;
				
			case EventCode.HOME_FLASHLIGHT_FINISHED:
				{
					flashlightView.hideView();
					homeView.showView();
					result = true;
				}
				break;
				
			case EventCode.HOME_GET_EKEY_ACTIVATED:
				{
					DeviceTools.launchUrl(UiTools.HOME_GET_EKEY_URL);
					result = true;
				}
				break;
				
			case EventCode.HOME_LAUNCH_SUPRAWEB_ACTIVATED:
				{
					DeviceTools.launchUrl(UiTools.HOME_SUPRAWEB_URL);
					result = true;
				}
				break;
				
			case EventCode.HOME_LAUNCH_NEWS_ACTIVATED:
				{
					DeviceTools.launchUrl(UiTools.HOME_NEWS_URL);
					result = true;
				}
				break;
				
			case EventCode.HOME_LAUNCH_HELP_ACTIVATED:
				{
					DeviceTools.launchUrl(UiTools.HOME_HELP_URL);
					result = true;
				}
				break;
			
			case EventCode.HOME_ADD_KEYBOX_ACTIVATED:
				{
					boolean doAction = true;
					if (event.getBooleanArgs())
					{
						doAction = checkKeyUpdated(new Event(event.eventCode, new Boolean(false)));
					}
					
					if (doAction)
					{
						keyboxInventoryController.activate();
						eventListener.postEvent(new Event(EventCode.KEYBOX_INVENTORY_ADD_KEYBOX));
					}
					
					result = true;
				}
				break;
				
			case EventCode.HOME_READ_KEYBOX_ACTIVITY_ACTIVATED:
				{
					boolean doAction = true;
					if (event.getBooleanArgs())
					{
						doAction = checkKeyUpdated(new Event(event.eventCode, new Boolean(false)));
					}
					
					if (doAction)
					{
						keyboxInventoryController.activate();
						eventListener.postEvent(new Event(EventCode.KEYBOX_INVENTORY_READ_ACTIVITY));
					}
					
					result = true;
				}
				break;
				
			case EventCode.HOME_FLASH_KEYBOX_ACTIVATED:
				{
					keyboxController.flashFirmware(event.getStringArgs());
					result = true;
				}
				break;
				
			case EventCode.DATA_PLAN_WARNING_ACCEPTED:
				{
					// Show the Authorization Code View
					enterAuthCodeView.showView();
					dataPlanView.hideView();
					
					result = true;
				}
				break;
					
			case EventCode.ENTER_AUTHORIZATION_CODE_NEXT:
				{
					AuthorizationCode authCode = AuthorizationCode.parse((String) event.eventArgs);
					
					// A code that does not parse, or a key that fails to initialise, closes the
					// application.
					if (authCode == null)
					{
						String error = "Invalid Authorization Code was sent by EnterAuthCodeView!!";
						logger.error("handleEvent", error);
						
						exitApplication();
					}
					else
					{
						// The database will initialize the Key.
						int returnCode = localDatabase.initializeKey(authCode);
						if (returnCode != 0)
						{
							logger.error("handleEvent", "Failed to Initialize Key!.  DBReturnCode=" + returnCode);
							exitApplication();
						}
						else
						{
							// Show the Authorization Screen
							authorizeView.showView();
							
							// Hide the Enter Authorization Code View
							enterAuthCodeView.hideView();
						}
					}
					
					result = true;
				}
				break;
				
			case EventCode.FINISH_AUTHORIZATION_FINISH:
				{
					// Authorization finished: home view plus an immediate sync with the same
					// launch type 1 as event UPDATE_KEY_AND_MLS.
					authorizeView.hideView();
					homeView.showView();
					syncController.beginSync(1);
					result = true;
				}
				break;
				
			case EventCode.UPDATE_KEY_BY_SYNC:
				{
					// Choosing to update drops any action waiting for a cancel, so it is never
					// replayed once the sync starts.
					updatePromptView.hideView();
					syncController.beginSync(0);
					
					// Clear this as we are updating now.
					promptForUpdateCancelEvent = null;
					
					result = true;
				}
				break;
				
			case EventCode.UPDATE_KEY_BY_CODE:
				{
					// Hide the Update Prompt View
					updatePromptView.hideView();
					
					enterUpdateCodeView.initView(null);
					enterUpdateCodeView.showView();
					
					//Clear this as we are prompting for a new update code.
					promptForUpdateCancelEvent = null;
					
					result = true;
				}
				break;
			
			case EventCode.UPDATE_KEY_CANCEL:
				{
					updatePromptView.hideView();
					
					// Check to see if there was an event to take place, if so, post it now.
					if (promptForUpdateCancelEvent != null)
					{
						// The blocked action from checkKeyUpdated is replayed once. It carries
						// false, so it skips the update check this time.
						eventListener.postEvent(promptForUpdateCancelEvent);
					}
					promptForUpdateCancelEvent = null;
					
					result = true;
				}
				break;
			
			case EventCode.ENTER_UPDATE_CODE_OK:
				{
					// Hide the Enter Update View
					enterUpdateCodeView.hideView();
					
					// Process the Update Code
					boolean processOk = processUpdateCode(event.getStringArgs());
					
					// Notify the user of the successful update code operation
					if (processOk)
					{
						// Only a processed code gets the confirmation; failures are logged inside
						// processUpdateCode.
						messageView.init(OK_MESSAGE_ID,
								IMessageView.ICON_INFO, 
								IMessageView.TYPE_OK, 
								"",
								UiTools.KEY_UPDATED_HEADER,
								UiTools.KEY_UPDATED_DETAIL, 
								true);
						messageView.showView();
					}
					
					result = true;
				}
				break;
				
			case EventCode.ENTER_UPDATE_CODE_CANCEL:
				{
					//Hide the Update Prompt View
					enterUpdateCodeView.hideView();
					
					result = true;
				}
				break;
			
			case EventCode.ABOUT_TROUBLESHOOTING_ACTIVATED:
				{
					// Go ahead and run a normal troubleshoot routine.
					diagnosticController.troubleshoot();
					result = true;
				}
				break;
				
			case EventCode.ABOUT_CALL_SUPPORT:
				{
					DeviceTools.makePhoneCall(UiTools.SUPPORT_PHONE_NUMBER);
					result = true;
				}
				break;
				
			case EventCode.ABOUT_GOTO_SUPPORT_WEBSITE:
				{
					DeviceTools.launchUrl(UiTools.SUPPORT_WEBSITE);
					result = true;
				}
				break;
				
			case EventCode.ABOUT_GOTO_OTA_WEBSITE:
				{
					DeviceTools.launchUrl(UiTools.OTA_ADDRESS);
					result = true;
				}
				break;
				
			case EventCode.ABOUT_EMAIL_SUPPORT:
				{
					// Handled with no action, so the event is consumed here.
					result = true;
				}
				break;
				
			case EventCode.ABOUT_EMAIL_DIAGNOSTICS:
				{
					diagnosticController.emailDiagnostics();
					result = true;
				}
				break;
				
			case EventCode.ABOUT_SYNC_LOG_ACTIVATE:
				{
					developerToolsController.showLogs();
					eventListener.postEvent(new Event(EventCode.DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED));
					
					result = true;
				}
				break;
				
			case EventCode.ABOUT_KEYBOX_LOG_ACTIVATE:
				{
					developerToolsController.showLogs();
					eventListener.postEvent(new Event(EventCode.DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED));
					
					result = true;
				}
				break;
			
			case EventCode.EDIT_CONFIG_RESET_AUTHORIZATION:
				{
					messageView.init(CONFIRM_RESET_AUTHORIZATION_ID,
							IMessageView.ICON_QUESTION,
							IMessageView.TYPE_YES_NO,
							"",
							UiTools.AUTHORIZE_RESET_AUTH_PROMPT,
							"",
							false);
					messageView.showView();
					
					result = true;
				}
				break;
				
			case EventCode.OBTAIN_KEY_SUMMARY_DONE:
				{
					obtainKeySummaryView.hideView();
					if ((cachedKeyboxSessionSummary != null)
							&& (cachedKeyboxSessionSummary.snapshot.getEFlag(2)))
					{
						enterFeedbackPromptView.showView();
					}
					result = true;
				}
				break;
				
			case EventCode.MESSAGE_VIEW_COMMAND:
				{
					// The message id and the button command of the closed message view
					Integer[] args = (Integer[]) event.eventArgs;
					// args[0] is the button command and args[1] the message id given to
					// messageView.init. Command 3 confirms for most prompts.
					int command = args[0];
					int messageId = args[1];
					
					result = true;
					switch (messageId)
					{
						// Confirm Reset Authorization
						case CONFIRM_RESET_AUTHORIZATION_ID:
							{
								// Resetting the key and clients, hiding the settings-related views
								// and rerunning startApplication picks the start screen again from
								// the reset state and reschedules auto sync and the heartbeat.
								if (command == IMessageView.COMMAND_YES)
								{
									localDatabase.resetKey();
									factory.resetClients();
									
									// Go ahead and try to hide any visible views.
									editKeyConfigView.hideView();
									authorizeView.hideView();
									aboutView.hideView();
									
									startApplication();
								}
								messageView.hideView();
							}
							break;
						
						// OK Message
						case OK_MESSAGE_ID:
							{
								messageView.hideView();
							}
							break;
						
						// Confirm Delete Listings Prompt
						case DELETE_LISTINGS_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									localDatabase.deleteAllListings();
									localDatabase.deleteAllHotsheet();
									localDatabase.deleteAllFieldHeader();
									localDatabase.deleteAllPersonalListing();
								}
								messageView.hideView();
							}
							break;
							
						// Confirm Delete Rosters Prompt
						case DELETE_ROSTER_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									localDatabase.deleteAllRoster();
								}
								messageView.hideView();
							}
							break;
						
						// Confirm Delete SecureKey Tokens Prompt
						case DELETE_SECUREKEY_TOKENS_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									localDatabase.deleteAllSecureKeyTokens();
									
									KeyConfig cfg = new KeyConfig();
									localDatabase.getKeyConfig(cfg);
									// The sequence counter restarts at 0 together with the deleted
									// tokens.
									cfg.secureKeySequenceCounter = 0L;
									localDatabase.setKeyConfig(cfg);
								}
								messageView.hideView();
							}
							break;
						
						// View Messages Post Sync Prompt
						case VIEW_MESSAGES_POST_SYNC_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									// Trigger the View Messages view
									eventListener.postEvent(new Event(EventCode.HOME_VIEW_MESSAGES_ACTIVATED));
								}
								messageView.hideView();
							}
							break;
						
						// Low SecureKey Tokens Prompt
						case SECUREKEY_TOKENS_LOW_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									// Trigger an update.
									eventListener.postEvent(new Event(EventCode.UPDATE_KEY_BY_SYNC));
								}
								messageView.hideView();
							}
							break;
							
						// Restart App Prompt
						case RESTART_APP_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									eventListener.postEvent(new Event(EventCode.SHUTDOWN));
								}
								messageView.hideView();
							}
							break;
						
						// Google Maps not installed prompt
						case GOOGLE_MAPS_NOT_INSTALLED_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									// Go to the Google Maps Application download URL
									DeviceTools.launchUrl(UiTools.GOOGLE_MAPS_OTA_URL);
								}
								messageView.hideView();
							}
							break;
						
						// MLS Storage Path Changed Prompt
						case MLS_STORAGE_PATH_CHANGED_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									syncController.beginSync(1);
								}
								messageView.hideView();
							}
							break;
						
						// Assign Listing Prompt
						case ASSIGN_LISTING_PROMPT_ID:
							{
								if (command == IMessageView.COMMAND_YES)
								{
									// Relies on the summary cached by event KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS action 1,
									// which raised this prompt.
									assignListingIdView.initView(cachedKeyboxSessionSummary);
									assignListingIdView.showView();
								}
								else
								{
									// See if we can find the keybox in the inventory.
									if (localDatabase.isKeyboxInInventory(cachedKeyboxSessionSummary.serialNumber))
									{
										keyboxInventoryController.viewSnapshot(cachedKeyboxSessionSummary.serialNumber);
									}
								}
								messageView.hideView();
							}
							break;
						
						// Demo Mode Prompt
						case DEMO_MODE_PROMPT_ID:
							{
								// The demo prompt confirms with COMMAND_OK, not COMMAND_YES, and starts
								// activation through event ENTER_DEMO_MODE.
								if (command == IMessageView.COMMAND_OK)
								{
									eventListener.postEvent(new Event(EventCode.ENTER_DEMO_MODE));
								}
								messageView.hideView();
							}
							break;
							
						default:
							// An unknown message id is reported as unhandled.
							result = false;
							break;
					}
				}
				break;
				
			case EventCode.DELETE_LISTINGS:
				{
					messageView.init(DELETE_LISTINGS_PROMPT_ID, 
							IMessageView.ICON_QUESTION, 
							IMessageView.TYPE_YES_NO, 
							"", 
							UiTools.DELETE_LISTINGS_PROMPT, 
							"",
							false);
					
					messageView.showView();
					
					result = true;
				}
				break;
				
			case EventCode.DELETE_ROSTER:
				{
					messageView.init(DELETE_ROSTER_PROMPT_ID, 
							IMessageView.ICON_QUESTION, 
							IMessageView.TYPE_YES_NO, 
							"", 
							UiTools.DELETE_ROSTER_PROMPT, 
							"",
							false);
					
					messageView.showView();
					
					result = true;
				}
				break;
			
			case EventCode.SHOWINGDETAIL_ACTIVATE_KEYBOXSERIAL:
				{
					// Activate the Listing Screen for the Selected Listing
					Showing showing = (Showing) event.eventArgs;
					
					// Do we have this keybox in the inventory?
					if (localDatabase.isKeyboxInInventory(showing.getKeyboxSerialNumber()))
					{
						keyboxInventoryController.viewSnapshot(showing.getKeyboxSerialNumber());
					}
					result = true;
				}
				break;
				
			case EventCode.EXTERNAL_STORAGE_NOT_FOUND:
				{
					messageView.init(OK_MESSAGE_ID,
							IMessageView.ICON_WARNING,
							IMessageView.TYPE_OK,
							"",
							UiTools.COMMON_LABEL_WARNING,
							UiTools.PREMIUM_ACCESS_REQUIRES_EXTERNAL_STORAGE,
							true);
					messageView.showView();
					result = true;
				}
				break;
				
			case EventCode.ASSIGN_LISTING_ID_SAVE:
				{
					String listingID = event.getStringArgs();
					
					// Record a KeyboxSoftwareChange with the Local Database...
					KeyboxSoftwareChange pendingSoftwareChange = new KeyboxSoftwareChange();
					// The listing id is kept as a pending change stamped with the current time
					// and, when a snapshot for this keybox already exists, written into it as
					// well.
					pendingSoftwareChange.serialNumber = cachedKeyboxSessionSummary.serialNumber;
					pendingSoftwareChange.listingId = listingID;
					pendingSoftwareChange.timeStamp = System.currentTimeMillis();
					
					localDatabase.updatePendingSoftwareChange(pendingSoftwareChange);
					
					// Also force the listing id on the KeyboxSnapshot if we already have a Keybox record.
					KeyboxSnapshot snapshot = localDatabase.getKeyboxSnapshot(cachedKeyboxSessionSummary.serialNumber);
					if (snapshot != null)
					{
						snapshot.listingID = listingID;
						localDatabase.updateKeybox(snapshot);
					}
					
					// Hide this view.
					assignListingIdView.hideView();
					
					result = true;
				}
				break;
			
			case EventCode.ASSIGN_LISTING_ID_CANCEL:
				{
					assignListingIdView.hideView();
					result = true;
				}
				break;
				
			case EventCode.APP_CONTROLLER_REFRESH_ALL_VIEWS:
				{
					refreshAllViews();
					eDataController.refreshAllViews();
					keyboxInventoryController.refreshAllViews();
					diagnosticController.refreshAllViews();
					result = true;
				}
				break;
				
			case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_SUCCESS:
				{
					KeyboxSessionSummary sessionSummary = (KeyboxSessionSummary) event.eventArgs;
					
					// Cached for the feedback, assign-listing and summary-close handlers that come
					// later.
					cachedKeyboxSessionSummary = sessionSummary; 
					switch (sessionSummary.action)
					{
						case 0:
							{
								// Do we have content for the Key Summary View?
								if (!(sessionSummary.snapshot.agentNote.equals("")
										&& sessionSummary.snapshot.listingFlyer.equals("")
										&& sessionSummary.snapshot.businessCard.isEmpty()))
								{
									// Action 0 opens the summary view if there is any agent note,
									// flyer or business card. Otherwise it goes straight to the
									// feedback prompt when eFlag 2 is set, as case OBTAIN_KEY_SUMMARY_DONE does
									// after the summary closes.
									obtainKeySummaryView.initView(sessionSummary);
									obtainKeySummaryView.showView();
								}
								else
								{
									if ((cachedKeyboxSessionSummary != null)
											&& (cachedKeyboxSessionSummary.snapshot.getEFlag(2)))
									{
										enterFeedbackPromptView.showView();
									}
								}
							}
							break;
							
						case 1:
							{
								String msg = UiTools.formatPromptForListingIdText(sessionSummary.serialNumber);
								// Action 1 asks whether to assign a listing id; the reply is
								// handled under ASSIGN_LISTING_PROMPT_ID.
								messageView.init(ASSIGN_LISTING_PROMPT_ID,
										IMessageView.ICON_QUESTION,
										IMessageView.TYPE_YES_NO,
										"",
										msg,
										"",
										false,
										UiTools.ASSIGN_LISTING_ID_BUTTONS);
								messageView.showView();
							}
							break;
						
						default:
							break;
					}

					result = true;
				}
				break;
			
			case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_RETRY:
			case EventCode.KEYBOX_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE:
				{
					result = true;
				}
				break;
			
			case EventCode.SYNC_CONTROLLER_DEACTIVATED:
				{
					SyncSummary syncSummary = (SyncSummary) event.eventArgs;
					
					// Refresh all views.
					eventListener.postEvent(new Event(EventCode.APP_CONTROLLER_REFRESH_ALL_VIEWS));
					
					// Start the AutoSync Event Timer if the user specified an autoSyncInterval.
					CoreTools.scheduleAutoSync(localDatabase);
					
					// Cancel any pending heartbeat after an automatic sync
					if (syncSummary.launchType == 2)
					{
						// After an automatic sync the pending heartbeat is replaced by one 10
						// minutes out; after other syncs an existing timer is kept as it is.
						cancelPendingHeartbeat();
					}
					
					if (heartbeatTimer == null)
					{
						scheduleHeartbeat(10);
					}
					
					// ** Prompt for OTA Update **//
					promptForOtaUpdate();
					
					// The OTA prompt above runs whatever the exit code; everything below needs a
					// successful sync.
					if (syncSummary.exitCode == 0)
					{
						KeyConfig keyConfig4 = new KeyConfig();
						localDatabase.getKeyConfig(keyConfig4);
						
						// ignoreListingLimit is set once and saved only when it changes.
						if (localDatabase.eDataControllerAlwaysLoaded() && !keyConfig4.ignoreListingLimit)
						{
							// Set the IgnoreListingLimit flag.
							keyConfig4.ignoreListingLimit = true;
							localDatabase.setKeyConfig(keyConfig4);
						}
						if (keyConfig4.serviceLevel == 'I')
						{
							// Remove the Fake Pro Data if necessary.
							if (localDatabase.eDataControllerAlwaysLoaded() && localDatabase.hasFakeProData())
							{
								localDatabase.deleteProData();
								
								// Reset the Client so that it gets recreated next time it is needed.
								factory.resetClients();
								
								eventListener.postEvent(new Event(EventCode.FIRST_MARKET_AREA_SYNC));
								
								result = true;
								break;
							}
							
							// A launch type 1 sync with eData always loaded also posts FIRST_MARKET_AREA_SYNC and
							// skips the messages prompt.
							if (syncSummary.launchType == 1 && localDatabase.eDataControllerAlwaysLoaded())
							{
								eventListener.postEvent(new Event(EventCode.FIRST_MARKET_AREA_SYNC));
								
								result = true;
								break;
							}
						}
						else
						{
							// Fake the Professional Data.
							if (localDatabase.eDataControllerAlwaysLoaded() && !localDatabase.hasFakeProData())
							{
								// Other service levels receive fake pro data once, with the
								// clients reset afterwards.
								localDatabase.deleteProData();
								localDatabase.addFakeProData();
								factory.resetClients();
							}
						}
						
						Vector messages = localDatabase.getMessageInventory();
						if ((messages != null) && (messages.size() > 0))
						{
							messageView.init(VIEW_MESSAGES_POST_SYNC_PROMPT_ID,
									IMessageView.ICON_INFO,
									IMessageView.TYPE_YES_NO,
									"",
									UiTools.STATUS_NOTIFICATION_HEADER,
									UiTools.POST_SYNC_MESSAGES_PROMPT,
									true,
									UiTools.POST_SYNC_MESSAGE_PROMPT_BUTTONS);
							messageView.showView();
							// Vibrate the phone a little bit to let the user know new messages are available.
							if (localDatabase.isVibrateEnabled())
							{
								DeviceTools.vibrateDevice(1000);
							}
						}
					}
					
					result = true;
				}
				break;
				
			default:
				result = super.handleEvent(event);
				break;
		}
		
		return result;
	}
	
	
	//---------- Helper Methods ----------
	
	protected void showGenericProgress(String header, String message, boolean showBar)
	{
		genericProgressView.updateHeader(header);
		genericProgressView.updateBody(message);
		if (showBar)
		{
			// 1 shows a bar and -1 is passed when none is wanted; the bar starts at 0 either way.
			genericProgressView.initProgressBar(1);
		}
		else
		{
			genericProgressView.initProgressBar(-1);
		}
		genericProgressView.updateProgressBar(0);
		genericProgressView.showView();
	}
	
	protected void initProgressBar(Vector syncTypes)
	{
		int total = 0;
			
		if (syncTypes != null)
		{
			// The bar total is the number of sync types; null gives 0.
			total = syncTypes.size();
		}
		
		genericProgressView.initProgressBar(total);
	}

	/**
	 * Replaces any pending heartbeat with one due in the given number of minutes; 0 means as soon
	 * as the timer runs. The old timer is cancelled even when canScheduleHeartbeat refuses, so a
	 * key that is not initialised or not updated ends up with no heartbeat at all.
	 */
	protected void scheduleHeartbeat(int minutes)
	{
		// Cancel any pending heartbeat
		cancelPendingHeartbeat();

		// Only if the key is initialized and updated
		if (canScheduleHeartbeat())
		{
			// Converts minutes to milliseconds, e.g. 10 minutes gives 600000. The product is an
			// int, so callers keep minutes at or below 35791 to avoid overflow.
			int delay = minutes * 60 * 1000;
			
			long heartbeatTime = System.currentTimeMillis() + delay;
			logger.debug("scheduleHeartbeat", "Scheduling Heartbeat for: " + DateTools.formatExtended(DateTools.toCalendar(heartbeatTime)));
			
			scheduleHeartbeatAtDelay(delay);
		}
	}
	
	/**
	 * Starts a timer without cancelling an existing one; scheduleHeartbeat does the cancelling
	 * first.
	 */
	protected void scheduleHeartbeatAtDelay(long delay)
	{
		// Register a timer 
		TimerTask tt = new TimerTask()
		{	
	            @Override
	            public void run()
	            {
	            	// An exception escaping run() would end the Timer's thread, so it is logged
	            	// here instead. The event is posted from the timer thread, not the caller's.
	            	try
	            	{
	            		eventListener.postEvent(new Event(EventCode.STATUS_UPDATE));
	            	}
	            	catch (Exception ex)
	            	{
	            		logger.error("scheduleHeartbeat.run", "", ex);
	            	}
	            }
	    };
	    
	    // A new Timer, with its own thread, is created for every schedule. The previous one must
	    // be cancelled first, otherwise its reference is overwritten and it can no longer be
	    // cancelled.
	    heartbeatTimer = new Timer();
	    heartbeatTimer.schedule(tt, delay);	
	}
    
    /**
     * True only when the key is both initialised and updated; only the first failing check is
     * logged.
     */
    protected boolean canScheduleHeartbeat()
    {
    	boolean canSchedule = true;
    	
		// Make sure the key is initialized.
		if (!localDatabase.isKeyInitialized())
		{
			logger.debug("scheduleHeartbeat", "Key is not initialized, no heartbeat will be scheduled");
			canSchedule = false;
		}
		// Make sure the key is updated.
		else if (!localDatabase.isKeyUpdated())
		{
			logger.debug("scheduleHeartbeat", "Key is not updated, no heartbeat will be scheduled");
			canSchedule = false;
		}
		
		return canSchedule;
    }
    
    protected void cancelPendingHeartbeat()
    {
        try
        {
        	logger.debug("cancelPendingHeartbeat", "Cancelling Heartbeat.");
        	if (heartbeatTimer != null)
        	{
        		logger.debug("cancelPendingHeartbeat", "heartbeatTimer not null. Calling heartbeatTimer.cancel()");
        		heartbeatTimer.cancel(); 
			}
        }
        catch (Exception ex)
	    {
			logger.error("cancelPendingHeartbeat", "", ex);	
	    }
        finally
        {
        	// Clearing in finally leaves heartbeatTimer null even when cancel throws. A timer
        	// whose task has already run stays referenced until the next cancel, so the null
        	// checks in case SYNC_CONTROLLER_DEACTIVATED and processUpdateCode treat it as still pending.
        	heartbeatTimer = null;
        }
    }
    
    /**
     * Returns false and opens the update-code prompt when the key is not updated, keeping event
     * for case UPDATE_KEY_CANCEL to replay if the prompt is cancelled. A later call overwrites an earlier
     * stored event.
     */
    protected boolean checkKeyUpdated(Event event)
    {
    	boolean result = true;
		
		// Quick check to make sure the Key is updated.
		if (!localDatabase.isKeyUpdated())
		{
			// Prompt for an Update Code.
			promptForUpdateCancelEvent = event;
			eventListener.postEvent(new Event(EventCode.PROMPT_FOR_UPDATE));
			
			result = false;
		}
		
		return result;
    }
    
    private void promptForOtaUpdate()
    {
		String otaUpdateUrl = CoreTools.getOtaUpdateFileUrl();
		logger.debug("promptForOtaUpdate", "OtaUpdateUrl=" + otaUpdateUrl);
		
		// Show the OtaUpdate Prompt View
		if (otaUpdateUrl != null)
		{
			otaUpdatePromptView.initView(otaUpdateUrl);
			otaUpdatePromptView.showView();
		}
    }
    
	private boolean processUpdateCode(String usersUpdateCode)
	{
		boolean result = true;
		
		// Demo mode accepts any code without touching cookies, tracking or the heartbeat.
		if (localDatabase.isServiceLevelDemo())
		{
			// Demo mode accepts any update code.
			return true;
		}
		
		// Deserialize the Update Code.
		UpdateCode updateCode = UpdateCode.parse(usersUpdateCode);
		
		if (updateCode == null)
		{
			logger.error("processUpdateCode", "Invalid Update Code was sent by EnterUpdateCodeView!!");
			return false;
		}
		
		// Get the the Appropriate Cookie
		byte[] buffer = new byte[128];
		// A negative return is an error; otherwise it is the cookie length. The cookie is copied
		// into an array of exactly that length before the update bytes are stuffed in, so it must
		// fit in 128 bytes.
		int returnCode = localDatabase.getCookieByNumber(updateCode.cookieNumber, buffer, 0);
		if (returnCode < 0)
		{
			logger.error("processUpdateCode", "Failed to Get Cookie #" + updateCode.cookieNumber + " to update.  DBReturnCode=" + returnCode);
			return false;
		}

		if (!localDatabase.canUpdateCookieOfNumber(updateCode.cookieNumber))
		{
			logger.error("processUpdateCode", "Cannot update cookie number " + updateCode.cookieNumber);
			return false;
		}
		
		// Update the Cookie.
		byte[] cookie = new byte[returnCode];
		System.arraycopy(buffer, 0, cookie, 0, cookie.length);
		Cookie.stuffUpdateCode(cookie, updateCode.renewalBytes);
		
		returnCode = localDatabase.updateCookieByNumber(updateCode.cookieNumber, cookie);
		if (returnCode != 0)
		{
			logger.error("processUpdateCode", "Failed to Update Cookie with Update Code.  DBReturnCode=" + returnCode);
			return false;
		}
		else
		{
			// save the time of the update code application to the database.
			returnCode = localDatabase.setUpdateCodeTimeStamp(System.currentTimeMillis());
			// A failed timestamp save is only logged; the cookie update stands.
			if (returnCode != 0)
			{
				logger.error("processUpdateCode", "Failed to save Update Code Time Stamp!  DBReturnCode=" + returnCode);
			}
		}

		
		// Get the Key ID for the Event Log
		byte[] keyIdBuffer = new byte[49];
		returnCode = localDatabase.getFirstCookieByType(0, keyIdBuffer, 0);
		if (returnCode < 0)
		{
			logger.error("processUpdateCode", "Failed to Key ID Cookie!.  DBReturnCode=" + returnCode);
			return false;
		}
		
		KeyIDCookie keyIdCookie = new KeyIDCookie();
		keyIdCookie.get(keyIdBuffer, 0);
		// Add a tracking for the Update Code Entered.
		Tracking tracking = new Tracking();
		// Action 4 records the code entry; keyBoxSerial is 0 and keyBoxTime empty because no
		// keybox is involved.
		tracking.action = 4;
		tracking.keyBoxSerial = 0L;
		tracking.keySerial = keyIdCookie.serialNumber;
		tracking.keyBoxTime = "";
		tracking.keyTime = DateTools.formatCompressed(DateTools.now());
		
		localDatabase.addTracking(tracking);
		
		// Refresh the Views
		eventListener.postEvent(new Event(EventCode.APP_CONTROLLER_REFRESH_ALL_VIEWS));
		
		// See if we can schedule the heartbeat now
		if (heartbeatTimer == null)
		{
			// The key may have just become updated, so heartbeats start now if no timer is held;
			// canScheduleHeartbeat still decides.
			scheduleHeartbeat(0);
		}
		
		return result;
	}
}
