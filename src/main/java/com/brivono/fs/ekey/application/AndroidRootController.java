/*
 * Top-level controller that activates the application and eData controllers and handles two
 * app-wide events. Shutdown tears down the factory, event engine and logging before exiting the
 * process. Minimize sends the task to the background.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.tools.LogManager;

public final class AndroidRootController extends Controller {

    private ApplicationController applicationController;

    public AndroidRootController(IFactory factory) {
        super(factory);
        // The factory builds a new application controller on each call, so this controller holds
        // its own instance.
        applicationController = factory.getApplicationController();
    }

    //=========================================
    //          Protected Methods
    //=========================================

    @Override
    protected void handleActivated() {
        applicationController.activate();
        // The application controller is activated first, then its eData controller.
        applicationController.eDataController.activate();
    }

    @Override
    protected void handleDeactivated() {
    }

    //=========================================
    //             Event Handlers
    //=========================================

    @Override
    public boolean handleEvent(Event e) {
        boolean eventHandled;

        switch (e.eventCode) {
        case EventCode.SHUTDOWN:
            logger.info("handleEvent", "Handling SHUTDOWN event");
            // The factory is dropped, then the engine is stopped, then logging is shut down.
            // System.exit does not return, so the assignment after it is never reached.
            AndroidFactory.destroyFactory();
            logger.info("handleEvent", "Stopping Event Engine");
            eventEngine.stop();
            logger.info("handleEvent", "Removing Application Instance");
            logger.info("handleEvent", "Shutting Down LogManager");
            LogManager.shutdown();
            System.exit(0);
            eventHandled = true;
            break;
        case EventCode.MINIMIZE_APPLICATION:
            logger.info("handleEvent", "Sending app to background");
            Activity app = AndroidFactory.getAppActivity();
            if (app != null) {
                // With false, Android moves the task back only when this activity is the root of
                // its task.
                app.moveTaskToBack(false);
            }
            eventHandled = true;
            break;
        default:
            // Any other event code is reported as not handled here.
            eventHandled = false;
            break;
        }

        return eventHandled;
    }

}
