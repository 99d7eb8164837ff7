/*
 * Base for screen controllers. The event engine, listener and database are captured from the
 * factory once, and subclasses add their views to the shared views vector. activate sets the flag,
 * registers with the event engine, then runs the subclass hook. deactivate runs the hook, hides
 * every registered view, then unregisters. Errors in the hooks or while hiding are logged and
 * swallowed, so registration and the active flag are always updated. handleEvent gives the default
 * show/hide handling that subclasses fall back to for codes they do not handle.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventEngine;
import com.brivono.fs.ekey.core.IEventHandler;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.ui.IView;

import java.util.Vector;

public abstract class Controller implements IEventHandler {
	
	protected boolean isActive;
	/**
	 * Raw Vector of IView, filled by subclasses in load. deactivate hides its entries in insertion
	 * order and refreshAllViews refreshes them.
	 */
	protected final Vector views = new Vector();
	/**
	 * Named after the runtime subclass, so log lines identify the concrete controller.
	 */
	protected final Logger logger = LogManager.getLogger(getClass().getName());
	protected final IFactory factory;
	protected final IEventEngine eventEngine;
	protected final IEventListener eventListener;
	protected final LocalDatabase localDatabase;
	
	/**
	 * The factory must already supply its engine, listener and database client. They are read once
	 * here and never refreshed.
	 */
	protected Controller(IFactory factory) {
		this.factory = factory;
		this.eventEngine = factory.getEventEngine();
		this.eventListener = factory.getEventListener();
		this.localDatabase = factory.getDatabaseClient();
	}
	
	public void load() {
		// do nothing - subclasses should override
	}
	
	public void unload() {
		// do nothing - subclasses should override
	}
	
	public void activate() {
		logger.debug("activate", getClass().getName());
		isActive = true;
		// Registration happens before the hook, so the controller is already a handler when its
		// hook posts events, as DiagnosticController's does.
		eventEngine.addHandler(this);
		// A failing hook is logged only; the controller stays active and registered.
		try {
			handleActivated();
		} catch(Exception ex) {
			logger.error("activate", getClass().getName(), ex);
		}
	}
	
	public void deactivate() {
		logger.debug("deactivate", getClass().getName());
		try {
			handleDeactivated();
		} catch(Exception ex) {
			logger.error("deactivate-" + getClass().getName(), "Error in handleDeactivated", ex);
		}
		// The try wraps the whole loop, so one view throwing in hideView leaves the later views
		// unhidden.
		try {
			int count = views.size();
			for(int i = 0; i < count; i++) {
				IView view = (IView) views.elementAt(i);
				view.hideView();
			}
		} catch(Exception ex) {
			logger.error("deactivate-" + getClass().getName(), "Error hiding views", ex);
		}
		// Reached even if the hook or the hiding failed, so the handler is always removed and the
		// flag cleared.
		eventEngine.removeHandler(this);
		isActive = false;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	protected abstract void handleActivated();
	protected abstract void handleDeactivated();
	
	protected void refreshAllViews() {
		int count = views.size();
		for(int i=0; i < count; i++) {
			IView view = (IView) views.elementAt(i);
			if(view != null) {
				view.refreshView();
			} else {
				logger.warn("refreshAllViews", getClass() + ", view at index " + i + " is null!"); 
			}
		}
	}

	/**
	 * Default handling: VIEW_DONE hides and END_INIT_VIEW shows the IView passed in eventArgs. Any other code
	 * returns false so callers know it was not consumed.
	 */
	public boolean handleEvent(Event event) {
		boolean handled;
		IView view;
		switch (event.eventCode) {
		case EventCode.VIEW_DONE:
			// by default hide the view
			view = (IView) event.eventArgs;
			view.hideView();
			handled = true;
			break;
		case EventCode.END_INIT_VIEW:
			// by default show the view
			view = (IView) event.eventArgs;
			view.showView();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
