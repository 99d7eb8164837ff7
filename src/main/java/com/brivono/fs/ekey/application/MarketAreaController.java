package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.DeveloperConfig;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.server.MarketAreaClient;
import com.brivono.fs.ekey.server.MarketAreaSummary;
import com.brivono.fs.ekey.ui.IMarketAreaProgressView;
import com.brivono.fs.ekey.ui.IView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller for the market area refresh and change actions
 */
public class MarketAreaController extends Controller
{
	/** Enter PIN code view */
	protected IView enterPinCodeView;
	
	/** Progress view */
	private IMarketAreaProgressView progressView;
	
	/** Timer used to close the progress view automatically */
	private Timer autoExitTimer;
	
	/** Current action (0 = refresh, 1 = enter PIN code and change market area) */
	protected int action;
	
	/** PIN code */
	protected String cachedCode;
	
	/** The requested MA, if it is doing market area setting */
	protected MarketArea requestedMarketArea;
	
	/** Cached copy of Summary data*/
	private MarketAreaSummary cachedSummary;
	
	/** cached dev config object */
	private final DeveloperConfig cachedDevConfig = new DeveloperConfig();

	/** Flag to indicate that a cancel is in progress */
	protected boolean cancelInProgress;

	
	/**
	 * Constructor
	 * @param pFactory Factory from which to get data from
	 */
	public MarketAreaController(IFactory pFactory)
	{
		super(pFactory);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void load()
	{
		super.load();
		enterPinCodeView = this.factory.getEnterPinCodeView();
		progressView = this.factory.getMarketAreaProgressView();
		views.addElement(enterPinCodeView);
		views.addElement(progressView);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void handleActivated()
	{
		// Per-run state is reset before beginAction, so a previous run's summary, cancel flag or
		// PIN is not reused.
		cachedSummary = null;
		cancelInProgress = false;
		cachedCode = "";
		beginAction();
	}
	
	/**
	 * Does whatever this Code's action implies
	 */
	protected void beginAction()
	{
		cachedSummary = null;
		// Action 1 only shows PIN entry. The change request is sent when event ENTER_PIN_CODE_OK brings the
		// code. Any other action value refreshes at once.
		if (action == 1)
		{
			Object[] args = {cachedCode, new Integer(action)};
			this.enterPinCodeView.initView(args);
			this.enterPinCodeView.showView();
		}
		else //refresh
		{
			this.progressView.initView(new Integer(action));
			this.progressView.showView();
			MarketAreaClient client = this.factory.getMarketAreaClient();
			client.refreshMarketArea();
		}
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
		MarketAreaClient client = factory.getMarketAreaClient();

		switch (theEvent.eventCode)
		{
		case EventCode.CONFIG_MARKET_AREA_STATE_CHANGED:
			// During a cancel, progress events are consumed but not shown.
			if (cancelInProgress)
			{
				//do nothing
				handled = true;
			}
			else
			{
				progressView.stateChanged(theEvent.getIntArgs());
				handled = true;				 
			}
			break;
			
		case EventCode.CONFIG_MARKET_AREA_RECEIVE_PROGRESS:
			if (cancelInProgress)
			{
				//do nothing
				handled = true;
			}
			else
			{
				// if we had an update, send to view
				long[] args = (long[])theEvent.eventArgs;
				progressView.receiveProgress(args[0], args[1]);	
				handled = true;				
			}
			break;
		case EventCode.CONFIG_MARKET_AREA_COMPLETE:
			cachedSummary = (MarketAreaSummary)theEvent.eventArgs;
			progressView.done(cachedSummary);
			// When eDataControllerAlwaysLoaded, only a refresh closes the progress view at once.
			// Other actions leave it open.
			if (localDatabase.eDataControllerAlwaysLoaded())
			{
				if (cachedSummary.action == 0)
				{
					//this was a refresh action, close the progress view right away
					eventListener.postEvent(new Event(EventCode.VIEW_DONE, this.progressView));
				}
				handled = true;
			}
			else
			{
				//otherwise close the progress view after a delay if auto dismiss applies
				if (autoDismiss(cachedSummary))
				{
					autoExitTimer = new Timer();
					// The task runs on the timer thread, so it posts a close event rather than
					// closing the view itself. The catch matters because an uncaught exception
					// ends a java.util.Timer thread.
					TimerTask task = new TimerTask()
					{
						public void run()
						{
							try
							{
								logger.trace("autoExitTimer.run", "Auto Exit timer firing.  Deactivating controller");
								eventListener.postEvent(new Event(EventCode.VIEW_DONE, progressView));
							}
							catch (Exception ex)
							{
								logger.error("autoExitTimer.run", "", ex);
							}
						}
					};
					// The view closes 3000 ms (3 s) after completion.
					autoExitTimer.schedule(task, 3000L);
				}
				handled = true;
			}
			break;
		case EventCode.VIEW_DONE:
			IView view = (IView)theEvent.eventArgs;
			// Only the close of this controller's own progress view ends the run. The controller
			// deactivates first and then posts the cached summary.
			if (view.equals(this.progressView))
			{
				this.deactivate();
				eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED, cachedSummary));	
				handled = true;
			}
			else
			{
				handled = super.handleEvent(theEvent);
			}
			break;
		case EventCode.ENTER_PIN_CODE_OK:
			// While the client is busy the request is refused, and the PIN view stays open.
			if (client.isActive())
			{
				logger.warn("handleEvent", "Client is active! Cannot start another action!");
				handled = true;
			}
			else
			{
				progressView.initView(new Integer(action));
				progressView.showView();
				this.enterPinCodeView.hideView();
				Object[] args = (Object[])theEvent.eventArgs;
				KeyConfig keyConfig = new KeyConfig();
				localDatabase.getKeyConfig(keyConfig);
				switch (action)
				{
					case 1:
						// args[0] is the entered PIN code. Actions other than 1 show progress but
						// send no request.
						client.requestMarketAreaChange((String)args[0], keyConfig.ignoreListingLimit, this.requestedMarketArea);
						break;
					default:
						break;
				}
				handled = true;
			}
			break;
		case EventCode.ENTER_PIN_CODE_CANCEL:
			this.deactivate();
			eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE, new Integer(action)));
			handled = true;
			break;
		default:
			handled = super.handleEvent(theEvent);
			break;
		}
		return handled;
	}

	/**
	 * Verbose progress, in a developer config that reads with code 0, keeps the view open.
	 * Otherwise the view is dismissed only when exitCode is 0, including when the config read
	 * fails.
	 */
	protected boolean autoDismiss(MarketAreaSummary summaryCopy)
	{
		boolean doDismiss = false;
		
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

	/**
	 * Forces the controller to do a refresh 
	 */
	public void refreshMarketArea()
	{
		// The action must be set before activate(), because handleActivated starts it at once.
		this.action = 0;
		this.activate();
	}

	/**
	 * Forces the controller to request a PIN code and authorize a new Market Area
	 * @param requestedMarketArea Market Area to request
	 */
	public void requestMarketAreaChange(MarketArea requestedMarketArea)
	{
		this.action = 1;
		// The requested area is stored for the ENTER_PIN_CODE_OK handler, which sends it with the PIN.
		this.requestedMarketArea = requestedMarketArea;
		this.activate();
	}
}
