package com.brivono.fs.ekey.keybox;

import java.util.Vector;

/**
 * Used to send event arguments for the choose-device event (259).
 * <p>
 * When more than one device is discovered the choose-device event will 
 * be triggered with this class passed as the event arguments.  Set 
 * {@link #selectedAddress} to the address of the device that was selected
 * by the user.  The actual internal type is 
 * {@link com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice}.
 * </p>
 *
 */
public final class ChooseDeviceEventArgs {


	/**
	 * The address of the device that was selected by the user.
	 * <p>
	 * This field should be set by the listener that respnds to the 
	 * choose-device event.
	 * </p>
	 */
	public String selectedAddress;

	
	/**
	 * List of devices that can be selected.  The actual internal type 
	 * of each element is {@link com.brivono.fs.ekey.keybox.BluetoothKeyboxDevice}.
	 */
	public final Vector choices;
	
	/**
	 * Construct a ChooseDeviceEventArgs object.
	 */
	public ChooseDeviceEventArgs() {
		// Starts null; a listener that leaves it null makes discover keep the first enumerated
		// device.
		this.selectedAddress = null;
		// The sender fills this before posting the event; the field is final, so listeners see one
		// list instance.
		this.choices = new Vector();
	}
	
}
