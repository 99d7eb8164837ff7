package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.ui.IKeyboxSnapshotView;
import com.brivono.fs.ekey.ui.KeyboxDetailsViewActivity;
import com.brivono.fs.ekey.ui.ViewController;

/**
 * Keybox snapshot view backed by the keybox details activity.
 * Shackle code and undo requests are ignored here.
 */
class KeyboxSnapshotViewController extends ViewController implements IKeyboxSnapshotView
{

	public KeyboxSnapshotViewController(IFactory factory)
	{
		super(59, KeyboxDetailsViewActivity.class, factory);
	}

	/**
	 * Shackle code and undo calls from the inventory controller reach these methods and change
	 * nothing.
	 */
	public void setShackleCode(String shackleCode)
	{
	}

	public void undoChanges()
	{
	}
}
