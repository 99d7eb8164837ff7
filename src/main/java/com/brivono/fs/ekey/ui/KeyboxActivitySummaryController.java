/*
 * Controller for the keybox activity summary screen. Before passing the view arguments on to the
 * base controller, it takes the keybox serial number out of them and keeps it. That serial later
 * serves as the payload of the escape event and of the delete-all request.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.application.IFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;

public class KeyboxActivitySummaryController extends ViewController {
	
	private long keyboxSerial;
	
	public KeyboxActivitySummaryController(IFactory factory) {
		super(14, KeyboxActivitySummaryActivity.class, factory);
	}


	/* (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.ViewController#beginInitView(java.lang.Object)
	 */
	public void beginInitView(Object extra) {
		// A null extra is passed through unchanged, and keyboxSerial keeps its earlier value.
		if (extra == null) {
			super.beginInitView(extra);
		} else {
			// The passed array is rewritten in place. For example, {info, flags, {records, Long
			// 1234}} becomes {info, flags, records} and sets keyboxSerial to 1234.
			Object[] passedArgs = (Object[])extra;
			Object[] coreArgs = (Object[])passedArgs[2];
			keyboxSerial = ((Long)coreArgs[1]).longValue();
			passedArgs[2] = coreArgs[0];
			super.beginInitView(passedArgs);
		}
	}
	
	protected Event getEscapeEvent() {
		return new Event(EventCode.KEYBOX_ACTIVITY_SUMMARY_DONE, new Long(keyboxSerial));
	}
	
	protected long getKeyboxSerialNumber() {
		return keyboxSerial;
	}

	
}
