package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.DSErrorCode;
import com.brivono.fs.ekey.server.MarketAreaClient;
import com.brivono.fs.ekey.server.MarketAreaSummary;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.ui.ISyncProgressView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller for Sync Operations
 */
public class SyncController extends Controller
{
	/** Progress view */
	private ISyncProgressView progressView;
	
	/** The launch type. */
	private int launchType;

	/** Timer used to finish the sync automatically */
	private Timer autoExitTimer;
	
	/** Cached copy of Summary data*/
	private SyncSummary cachedSummary;

	/** Maximum number of attempts */
	private int maxRetryCount= 3 ;
	
	/** Counter variable tracking current attempt */
	private int currentAttempt = 0;
	
	/** cached dev config object */
	private DeveloperConfig cachedDevConfig = new DeveloperConfig();

	/** cached key config object */
	private final KeyConfig cachedKeyConfig = new KeyConfig();
	
	/**
	 * Constructor
	 * @param pFactory Factory from which to get data from
	 */
	public SyncController(IFactory pFactory)
	{
		super(pFactory);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void load()
	{
		super.load();
		progressView = this.factory.getSyncProgressView();
		views.addElement(progressView);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleActivated()
	{
		cachedSummary = null;
		// Resetting the counter gives every activation the full retry budget.
		currentAttempt = 0;
		startSync();
	}
	
	/**
	 * Starts a sync attempt
	 */
	protected void startSync()
	{
		// Also used for retries, so the progress view is re-initialised and shown on every
		// attempt.
		logger.trace("startSync", "Starting Sync Attempt " + currentAttempt);
		progressView.initView(new Integer(launchType));
		progressView.showView();
		DSClient dsClient = factory.getDataServicesClient();
		dsClient.sync(launchType);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleDeactivated()
	{
		//stop the auto exit timer
		if (autoExitTimer != null)
		{
			autoExitTimer.cancel();			
		}
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean handleEvent(Event theEvent)
	{
		boolean handled;
		
		switch (theEvent.eventCode)
		{
			case EventCode.SYNC_CLIENT_STATE_CHANGED:

				progressView.stateChanged(theEvent.getIntArgs());
				handled = true;				 
				break;
			case EventCode.SYNC_CLIENT_SUB_STATE_CHANGED:
				progressView.subStateChanged(theEvent.getIntArgs());
				handled = true;
				break;
				
			case EventCode.SYNC_CLIENT_RECEIVE_PROGRESS:
	
				// if we had an update, send to view
				long[] args = (long[])theEvent.eventArgs;
				progressView.receiveProgress(args[0], args[1]);	
				handled = true;				
				break;
			case EventCode.SYNC_CLIENT_PROCESS_UPLOAD_STATUS:
				progressView.processUploadStatus(theEvent.getStringArgs());
				handled = true;
				break;
			case EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_DATA:
				progressView.processDownloadData(theEvent.getStringArgs());
				handled = true;
				break;
				
			case EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_FILE:
				progressView.processDownloadFile(theEvent.getStringArgs());
				handled = true;
				break;
			case EventCode.SYNC_CLIENT_PROCESS_STATE_CHANGE:

				progressView.processStateChanged(theEvent.getIntArgs());
				handled = true;				 

				break;
			case EventCode.SYNC_CLIENT_PROCESS_PROGRESS:

				// if we had an update, send to view
				int[] progressArgs = (int[])theEvent.eventArgs;
				progressView.processProgress(progressArgs[0], progressArgs[1]);	
				handled = true;					
				break;
			case EventCode.SYNC_CLIENT_SYNC_COMPLETE:

				cachedSummary = (SyncSummary)theEvent.eventArgs;
				
				if (isRetryAllowed(cachedSummary) == true)
				{
					// The counter is incremented before the check. With maxRetryCount 3 there are
					// at most three attempts (0, 1, 2). After the third failure, control falls
					// through to completion with that summary.
					currentAttempt++;
					if (currentAttempt < maxRetryCount)
					{
						// Hidden before startSync shows it again for the new attempt.
						this.progressView.hideView();
						// start the sync process over again unless we've exceeded the number attempts
						startSync();
						handled = true;
						break;
					}
				}
	
				// with service level 'I' the market area is refreshed before the sync is done
				if (launchType == 2 &&
					localDatabase.hasMarketArea() &&
					localDatabase.getKeyConfig(cachedKeyConfig) == 0 &&
					cachedKeyConfig.serviceLevel == 'I')
				{
					// The done view waits for the market area completion event CONFIG_MARKET_AREA_COMPLETE below.
					progressView.updateMarketArea();
					MarketAreaClient marketAreaClient = factory.getMarketAreaClient();
					marketAreaClient.refreshMarketArea();
				}
				else
				{
					showSyncDoneView();
				}

				handled = true;
				break;
				
				// Market area events are handled by the Sync Controller
			case EventCode.CONFIG_MARKET_AREA_STATE_CHANGED:
				// Market area progress is swallowed so it never reaches super.handleEvent. The
				// sync view shows none of it.
				handled = true;
				break;
			case EventCode.CONFIG_MARKET_AREA_RECEIVE_PROGRESS:
				handled = true;
				break;
			case EventCode.CONFIG_MARKET_AREA_COMPLETE:
	
				MarketAreaSummary marketAreaSummary = (MarketAreaSummary)theEvent.eventArgs;
				// Only a successful refresh is saved. A failed save is only logged, and the done
				// view appears either way.
				if (marketAreaSummary.exitCode == 0)
				{
					int returnCode = localDatabase.setMarketArea(marketAreaSummary.marketArea);
					if (returnCode != 0)
					{
						logger.error("handleEvent", "Failed to save Market Area!.  DBReturnCode=" + returnCode);
					}
				}
				// Shows the cached sync summary, not the market area summary.
				showSyncDoneView();	
				handled = true;				
				break;
			case EventCode.SYNC_PROGRESS_DONE:
				// Finishes at once, by the same path the auto-exit timer uses.
				finishSync();
				handled = true;
				break;
			default:
				handled = super.handleEvent(theEvent);
				break;
		}
		return handled;
	}
	
	
	/**
	 * @param summaryCopy The Data Services Summary
	 * @return true if a retry is allowed based on the specified results
	 */
	protected boolean isRetryAllowed(SyncSummary summaryCopy) 
	{
		// A null summary never retries. Only the four listed exit codes allow a retry.
		boolean retryAllowed = false; 
	    
	    if (summaryCopy != null)
	    {
			switch (summaryCopy.exitCode)
			{
				case DSErrorCode.CONNECT_IO_ERROR:
				case DSErrorCode.SEND_IO_ERROR:
				case DSErrorCode.RECEIVE_IO_ERROR:	
				case DSErrorCode.RECEIVE_HTTP_ERROR:
					retryAllowed = true;
					break;
				
				default:
					break;
			}	    	
	    }

	    return retryAllowed;
	}

	private void showSyncDoneView()
	{
		
		//show the result
		progressView.done(cachedSummary);
		if (autoDismiss(cachedSummary))
		{
			autoExitTimer = new Timer();
			// This task posts the finish event, so finishSync runs on the event thread. The catch
			// keeps an exception from ending the timer thread.
			TimerTask task = new TimerTask()
			{
				public void run()
				{
					try
					{
						logger.trace("autoExitTimer.run", "Auto Exit timer firing.  Deactivating controller");
						eventListener.postEvent(new Event(EventCode.SYNC_PROGRESS_DONE, null));
					}
					catch (Exception ex)
					{
						logger.error("autoExitTimer.run", "", ex);
					}
				}
			};
			autoExitTimer.schedule(task, 3000L);
		}
	}
	
	private void finishSync()
	{
		super.deactivate();
		// Posted after deactivation, carrying the sync summary even when a market area refresh
		// followed.
		eventListener.postEvent(new Event(EventCode.SYNC_CONTROLLER_DEACTIVATED, cachedSummary));	
	}
	
	/**
	 * Launches the synchronization actions
	 * @param launchType Type of sync
	 */
	public void beginSync(int launchType)
	{
		// Must be set before activate(), because startSync passes it to the view and the client.
		this.launchType = launchType;
		this.activate();
	}

	protected boolean autoDismiss(SyncSummary summaryCopy)
	{
		boolean doDismiss = false;
		// Same rule as MarketAreaController: verbose progress keeps the view open; otherwise the
		// view is dismissed only on exitCode 0.
		if (localDatabase.getDeveloperConfig(cachedDevConfig) == 0 &&
			cachedDevConfig.verboseProgressOutput)
		{
			doDismiss = false;
		}
		else
		{
		    doDismiss = summaryCopy.exitCode == 0;
		}
		return doDismiss;
	
	}

}
