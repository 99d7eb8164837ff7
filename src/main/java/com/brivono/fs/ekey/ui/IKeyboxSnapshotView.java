/*
 * Keybox snapshot screen contract: receive a shackle code or undo changes.
 */
package com.brivono.fs.ekey.ui;

public interface IKeyboxSnapshotView extends IView
{	
	void setShackleCode(String response);
	void undoChanges();
}
