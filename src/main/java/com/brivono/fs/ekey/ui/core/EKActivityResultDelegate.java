package com.brivono.fs.ekey.ui.core;

import android.content.Intent;

/**
 * Base interface for handling activity result events.
 */
public interface EKActivityResultDelegate
{
    /**
     * Notifies the listener that the launched activity finished.
     *
     * @param resultCode Result code returned by the activity when it finished.
     * @param data Data returned by the activity when it finished.
     */
    void onActivityResult( int resultCode, Intent data );
}
