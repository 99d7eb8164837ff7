/*
 * Callbacks for a keybox operation's progress screen. They cover starting a command and state
 * changes. They also cover a Bluetooth connection, pausing and resuming around device choice, and
 * a final session summary.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice;
import com.brivono.fs.ekey.keybox.KeyboxSessionSummary;

public interface IKeyboxProgressView extends IView
{
	void init(int command);
	void sendCommand(int response);
	void cancelPending();
	void stateChanged(int state);
	void beginBluetoothConnect(BluetoothKeyboxDevice device);
	void pauseForChooseDevice();
	void resumeAfterChooseDevice();
	void done(KeyboxSessionSummary summary);
}
