/*
 * Clears session data in the shared database, then the discovery manager's session caches, and
 * always finishes with no error.
 */
package com.brivono.fs.trframework;

class ResetSessionTask extends TRFramework.ErrorTask {

    final TRFramework framework;

    ResetSessionTask(TRFramework framework) {
        framework.super();
        this.framework = framework;
    }

    @Override
    protected TRError computeError() {
        TRDatabase.getInstance().resetSessionData();
        framework.discoveryManager.resetSessionCaches();
        return null;
    }
}
