/*
 * Deletes stale cookies from the shared database, then clears the discovery manager's session
 * caches, and always finishes with no error.
 */
package com.brivono.fs.trframework;

class CloseSessionTask extends TRFramework.ErrorTask {

    final TRFramework framework;

    CloseSessionTask(TRFramework framework) {
        framework.super();
        this.framework = framework;
    }

    @Override
    protected TRError computeError() {
        TRDatabase.getInstance().deleteStaleCookies();
        framework.discoveryManager.resetSessionCaches();
        return null;
    }
}
