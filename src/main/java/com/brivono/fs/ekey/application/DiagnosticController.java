/*
 * Runs device diagnostics in one of two modes, picked by the entry method that calls activate.
 * troubleshoot shows the troubleshooting view and posts an event that starts simple diagnostics.
 * emailDiagnostics posts an event that gathers diagnostics, and the controller deactivates itself
 * once the diagnostic client reports completion. Each run shows the progress view with its own
 * header. State and begin-test events update its body, and completion hides it. Heartbeat and sync
 * completions are forwarded to the diagnostic client, and sync completion also refreshes every
 * view and asks other watchers to refresh.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.diagnostics.DiagnosticClient;
import com.brivono.fs.ekey.diagnostics.DiagnosticSummary;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.server.SyncSummary;
import com.brivono.fs.ekey.ui.IGenericProgressView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

public class DiagnosticController extends Controller {

	private IView troubleShootingView;
	private DiagnosticClient diagnosticClient;
	private IGenericProgressView genericProgressView;
	
	/**
	 * Cleared on every activation and replaced by the summary carried by
	 * DIAGNOSTIC_CLIENT_COMPLETE.
	 */
	private DiagnosticSummary diagnosticSummary = new DiagnosticSummary();
	/**
	 * Set by troubleshoot or emailDiagnostics just before activate. Deactivating does not reset
	 * it.
	 */
	private boolean doEmailDiagnostics = false;
	
	public DiagnosticController(IFactory factory) {
		super(factory);
	}
	
	public void load() {
		diagnosticClient = factory.getDiagnosticClient();
		troubleShootingView = factory.getTroubleShootingView();
		genericProgressView = factory.getGenericProgressView();
		views.addElement(troubleShootingView);
		views.addElement(genericProgressView);
	}
	
	public void unload() {
		// do nothing
	}
	
	protected void handleActivated() {
		diagnosticSummary.clear();
		// Email mode gathers diagnostics without showing the troubleshooting view. Otherwise the
		// view is shown and a simple run is started through TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS below.
		if(doEmailDiagnostics) {
			eventListener.postEvent(new Event(EventCode.TROUBLESHOOTING_EMAIL_DIAGNOSTICS));
		} else {
			troubleShootingView.initView(null);
			troubleShootingView.showView();
			eventListener.postEvent(new Event(EventCode.TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS));
		}
	}
	
	protected void handleDeactivated() {
		// do nothing
	}

	public boolean handleEvent(Event event) {
		boolean handled = true;
		switch(event.eventCode) {
		case EventCode.TROUBLESHOOTING_DONE: 
			deactivate();
			break;
		// These sync progress events are consumed with true, so they never reach the base handler,
		// which would return false.
		case EventCode.SYNC_CLIENT_STATE_CHANGED:
		case EventCode.SYNC_CLIENT_SUB_STATE_CHANGED:
		case EventCode.SYNC_CLIENT_RECEIVE_PROGRESS:
		case EventCode.SYNC_CLIENT_PROCESS_UPLOAD_STATUS:
		case EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_DATA:
		case EventCode.SYNC_CLIENT_PROCESS_DOWNLOAD_FILE:
			// do nothing
			break;
		case EventCode.HEARTBEAT_CLIENT_UPDATE_COMPLETE: // pass the heartbeat results to the diagnostic client
			HeartbeatSummary hs = (HeartbeatSummary) event.eventArgs;
			diagnosticClient.diagnosticHeartbeatComplete(hs);
			break;
		case EventCode.SYNC_CLIENT_SYNC_COMPLETE:
			SyncSummary ss = (SyncSummary) event.eventArgs;
			diagnosticClient.diagnosticSyncComplete(ss);
			
			// force all views to get new data from the database
			refreshAllViews();
			
			// now post an event so that other watchers will update
			eventListener.postEvent(new Event(EventCode.APP_CONTROLLER_REFRESH_ALL_VIEWS));
			break;
		case EventCode.DIAGNOSTIC_CLIENT_COMPLETE:
			diagnosticSummary = (DiagnosticSummary) event.eventArgs;
			// The troubleshooting view is re-initialised only for actions 0 and 1. For any other
			// action the progress view is still hidden.
			if(diagnosticSummary.action == 0 || 
			   diagnosticSummary.action == 1) {
				troubleShootingView.initView(new Object[]{diagnosticSummary});
			}
			genericProgressView.hideView();
			// Email mode ends itself here. Troubleshooting mode stays active until
			// TROUBLESHOOTING_DONE.
			if(doEmailDiagnostics) {
				deactivate();
			}
			break;
		case EventCode.DIAGNOSTIC_CLIENT_STATE_CHANGED: 
			// The int argument is turned into display text by UiTools.
			genericProgressView.updateBody(UiTools.getDiagnosticProgressText(event.getIntArgs()));
			break;
		case EventCode.DIAGNOSTIC_CLIENT_BEGIN_TEST: 
			genericProgressView.updateBody(UiTools.getDiagnosticTestDescrption(event.getIntArgs()));
			break;
		case EventCode.TROUBLESHOOTING_START_SIMPLE_DIAGNOSTICS:
			genericProgressView.updateHeader("Simple Diagnostics");
			// The body is emptied so text from a previous run does not linger under the new
			// header.
			genericProgressView.updateBody("");
			genericProgressView.showView();
			diagnosticClient.runSimpleDiagnostics();
			break;
		case EventCode.TROUBLESHOOTING_START_FULL_DIAGNOSTICS:
			genericProgressView.updateHeader("Full Diagnostics");
			genericProgressView.updateBody("");
			genericProgressView.showView();
			diagnosticClient.runFullDiagnostics();
			break;
		case EventCode.TROUBLESHOOTING_EMAIL_DIAGNOSTICS:
			genericProgressView.updateHeader("Email Diagnostics");
			genericProgressView.updateBody("");
			genericProgressView.showView();
			diagnosticClient.gatherDiagnostics();
			break;
		default:
			handled = super.handleEvent(event);
			break;
		}
		return handled;
	}
	
	public void troubleshoot() {
		// Email mode must be off before activate, since handleActivated reads the flag to pick the
		// mode.
		doEmailDiagnostics = false;
		activate();
	}
	
	public void emailDiagnostics() {
		doEmailDiagnostics = true;
		activate();
	}
}
