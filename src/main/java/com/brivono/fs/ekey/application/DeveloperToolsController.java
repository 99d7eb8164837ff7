/*
 * Drives the developer tools screens. load fetches fifteen views from the factory and registers
 * them. Each list event runs a database or AppLog query and passes the result to beginInitView on
 * the matching list view. Each row event calls initView then showView on the matching summary view
 * with the event's args. showLogs activates in a log-only mode that skips the main tools view and
 * changes the sync and keybox summary arguments; DEVELOPER_TOOLS_DONE clears that mode and
 * deactivates. Two further events rewrite a stored cookie's expiration times and reschedule auto
 * sync.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.ConfigurationCookie;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Vector;

public class DeveloperToolsController extends Controller {

	private IView developerToolsView;
	private IView syncLogView;
	private IView syncSummaryView;
	private IView keyboxLogView;
	private IView keyboxSummaryView;
	private IView databaseLogView;
	private IView databaseSummaryView;
	private IView heartbeatLogView;
	private IView heartbeatSummaryView;
	private IView databaseBrowserView;
	private IView databaseBrowserSummaryView;
	private IView appLogView;
	private IView appLogDetailView;
	private IView marketAreaDetailView;
	private IView marketAreaLogView;

	/**
	 * Set only by showLogs, before activate, and cleared only by DEVELOPER_TOOLS_DONE. While true,
	 * handleActivated skips the main view, and the sync and keybox summaries get a pair of args
	 * and Boolean false.
	 */
	private boolean showLogsToAgent = false;

	public DeveloperToolsController(IFactory factory) {
		super(factory);
	}

	public void load() {
		super.load();
		developerToolsView = factory.getRimDeveloperToolsView();
		syncLogView = factory.getSyncLogView();
		syncSummaryView = factory.getSyncSummaryView();
		keyboxLogView = factory.getKeyboxLogView();
		keyboxSummaryView = factory.getKeyboxSummaryView();
		databaseLogView = factory.getDatabaseLogView();
		databaseSummaryView = factory.getDatabaseSummaryView();
		heartbeatLogView = factory.getHeartbeatLogView();
		heartbeatSummaryView = factory.getHeartbeatSummaryView();
		databaseBrowserView = factory.getDatabaseBrowserView();
		databaseBrowserSummaryView = factory.getDatabaseBrowserSummaryView();
		appLogView = factory.getAppLogView();
		appLogDetailView = factory.getAppLogDetailView();
		marketAreaLogView = factory.getMarketAreaLogView();
		// The market area detail view is the factory's market area summary view.
		marketAreaDetailView = factory.getMarketAreaSummaryView();
		// Insertion order is the order in which deactivate hides and refreshAllViews refreshes
		// these views.
		views.addElement(developerToolsView);
		views.addElement(syncLogView);
		views.addElement(syncSummaryView);
		views.addElement(keyboxLogView);
		views.addElement(keyboxSummaryView);
		views.addElement(databaseLogView);
		views.addElement(databaseSummaryView);
		views.addElement(heartbeatLogView);
		views.addElement(heartbeatSummaryView);
		views.addElement(databaseBrowserView);
		views.addElement(databaseBrowserSummaryView);
		views.addElement(appLogView);
		views.addElement(appLogDetailView);
		views.addElement(marketAreaLogView);
		views.addElement(marketAreaDetailView);
	}

	public void unload() {
	}

	protected void handleActivated() {
		// In log-only mode nothing is shown here; views appear only when later events open them.
		if(!showLogsToAgent) {
			// now activate the dev tools view
			developerToolsView.initView(null);
			developerToolsView.showView();
		}
	}

	protected void handleDeactivated() {
		// do nothing
	}

	public boolean handleEvent(Event event) {
		Vector v;
		// Starts true; only the default branch can return false, through the base handler.
		boolean handled = true;
		switch(event.eventCode) {
		case EventCode.DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED:
			v = localDatabase.getSyncLog();
			// List events only begin initialisation. This class never calls showView for list
			// views, while the base handleEvent shows the view carried by END_INIT_VIEW.
			syncLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED:
			v = localDatabase.getKeyboxLog();
			keyboxLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_DATABASE_LOG_ACTIVATED:
			v = localDatabase.getDatabaseAccessLog();
			databaseLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED:
			v = localDatabase.getHeartbeatLog();
			heartbeatLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_DATABASE_BROWSER_ACTIVATED:
			v = localDatabase.getAllRecordStoreNames();
			databaseBrowserView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_SYNC_LOG_ROW_ACTIVATED:
			if(showLogsToAgent) {
				// In log-only mode the view receives an array of the original args and Boolean
				// false instead of the bare args.
				syncSummaryView.initView(new Object[]{event.eventArgs, new Boolean(false)});
			} else {
				syncSummaryView.initView(event.eventArgs);
			}
			syncSummaryView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_KEYBOX_LOG_ROW_ACTIVATED:
			if(showLogsToAgent) {
				keyboxSummaryView.initView(new Object[]{event.eventArgs, new Boolean(false)});
			} else {
				keyboxSummaryView.initView(event.eventArgs);
			}
			keyboxSummaryView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_DATABASE_LOG_ROW_ACTIVATED:
			databaseSummaryView.initView(event.eventArgs);
			databaseSummaryView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_HEARTBEAT_LOG_ROW_ACTIVATED:
			heartbeatSummaryView.initView(event.eventArgs);
			heartbeatSummaryView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_DATABASE_BROWSER_ROW_ACTIVATED:
			databaseBrowserSummaryView.initView(event.eventArgs);
			databaseBrowserSummaryView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_APP_LOG_ACTIVATED:
			v = AppLog.getLog();
			appLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_APP_LOG_ROW_ACTIVATED:
			appLogDetailView.initView(event.eventArgs);
			appLogDetailView.showView();
			break;
		case EventCode.DEVELOPER_TOOLS_DONE:
			// Cleared before deactivating, so a later plain activate shows the main tools view
			// again.
			showLogsToAgent = false;
			deactivate();
			break;
		case EventCode.DEVELOPER_TOOLS_MARKET_AREA_LOG_ACTIVATED:
			v = localDatabase.getMarketAreaLog();
			marketAreaLogView.beginInitView(v);
			break;
		case EventCode.DEVELOPER_TOOLS_MARKET_AREA_LOG_ROW_ACTIVATED:
			marketAreaDetailView.initView(event.eventArgs);
			marketAreaDetailView.showView();
			break;
		case 72208:
			byte[] getBuffer = new byte[42];
			// Reads the first cookie of type 1 into a 42-byte buffer. A count of zero or less
			// leaves the database unchanged.
			int numberOfBytesRead = localDatabase.getFirstCookieByType(1, getBuffer, 0);
			if(numberOfBytesRead > 0) {
				ConfigurationCookie cookie = new ConfigurationCookie();
				cookie.get(getBuffer, 0);
				
				// zero out the cookie's expiration start and end time, and put it back in the db
				BitConverter.zeroBytes(cookie.expirationStartTime, 0, cookie.expirationStartTime.length);
				BitConverter.zeroBytes(cookie.expirationEndTime, 0, cookie.expirationEndTime.length);
				
				// Sized by the cookie's own byte size rather than the 42-byte read buffer. The
				// re-serialised cookie replaces the stored one with the same number.
				byte[] putBuffer = new byte[cookie.getByteSize()];
				cookie.put(putBuffer, 0);
				
				localDatabase.updateCookieByNumber(cookie.number, putBuffer);
			}
			break;
		case EventCode.DEVELOPER_TOOLS_FORCE_AUTO_SYNC:
			// schedule the auto sync to launch the application
			long delay = event.getLongArgs();
			// Any existing schedule is cancelled before the new time is set.
			CoreTools.cancelAutoSync();
			// The delay is in milliseconds added to now; for example, a delay of 60000 schedules
			// the launch one minute ahead. The launch args carry the auto sync marker and that
			// time as a decimal string.
			long nextSyncTime = System.currentTimeMillis() + delay;
			String autoSyncTimeStr = DateTools.formatExtended(DateTools.toCalendar(nextSyncTime));
			logger.debug("DEVELOPER_TOOLS_FORCE_AUTO_SYNC", "Scheduling Auto Sync for: " + autoSyncTimeStr);
			DeviceTools.scheduleApplication(nextSyncTime, new String[]{UiTools.LAUNCH_ARGS_AUTO_SYNC, "" + nextSyncTime});
			break;
		default:
			handled = super.handleEvent(event);
			break;
		}
		return handled;
	}

	/**
	 * Entry point for log-only viewing: the flag must be set before activate so handleActivated
	 * sees it.
	 */
	public void showLogs() {
		showLogsToAgent = true;
		activate();
	}
}
