/*
 * Runs Bluetooth discovery for a keybox client and picks the device a session will use. Subclasses
 * supply the platform steps through initDiscovery, enableBluetooth and startInquiry, and discover
 * calls them in that order. After starting the inquiry, discover blocks on this object's monitor
 * until another thread notifies it, then reads discoveredDevices, so whatever handles the inquiry
 * must fill that table before notifying. filterDevice decides which found devices qualify, using
 * the MAC filter from keyConfig or else the device type. The chosen device is left in
 * selectedDevice, and discover reports its outcome as a result code rather than by throwing.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BluetoothKeyboxClient extends KeyboxClient {

	protected static final Logger logger = LogManager.getLogger(BluetoothKeyboxClient.class.getName());
	
	public static final int MAX_BLUETOOTH_FRIENDLY_NAME_LENGTH = 20;
	
	/**
	 * Cleared once at the start of each discover call, not on each retry of the inquiry loop.
	 */
	protected final Hashtable deviceIgnoreList = new Hashtable();
	
	/**
	 * Found devices, looked up by address when the user picks one; cleared before every inquiry
	 * pass so each pass starts empty.
	 */
	protected final Hashtable discoveredDevices = new Hashtable();
	protected boolean quickDiscovery = true;
	protected boolean discoveryFilterEnabled = true;
	protected long discoverStartTime;
	protected BluetoothKeyboxDevice selectedDevice;
	
	public boolean getDiscoveryMode() {
		return quickDiscovery;
	}
	
	public void setDiscoveryMode(boolean qDiscovery) {
		quickDiscovery = qDiscovery;
	}
	
	public boolean getDiscoveryFilterEnabled() {
		return discoveryFilterEnabled;
	}
	
	public void setDiscoveryFilterEnabled(boolean value) {
		discoveryFilterEnabled = value;
	}
	
	public BluetoothKeyboxClient(IEventListener eventListener, LocalDatabase lDatabase) {
		super(eventListener, lDatabase);
	}
	
	/**
	 * Training mode in keyConfig forces full discovery whatever quickDiscovery holds.
	 */
	protected boolean quickDiscoveryEnabled() {
		return (keyConfig.enableTrainingMode) ? false : quickDiscovery;
	}
	
	/**
	 * With the filter off every device passes, null included. Otherwise a non-empty
	 * keyConfig.macFilter decides alone whenever the device has an address: the match is
	 * case-insensitive, so a filter of aa:bb accepts AA:BB, and no type check follows. A device
	 * with a null address falls through to the type test, which accepts only fobs and Bluetooth
	 * boxes.
	 */
	protected boolean filterDevice(BluetoothKeyboxDevice device) {
		boolean ret;
		
		if (!discoveryFilterEnabled) {
			logger.debug("filterDevice", "Discovery Filter is Disabled, Returning True");
			ret = true;
		} else {
			if (device == null) {
				logger.debug("filterDevice", "device is NULL, returning false");
				ret = false;
			} else {
				if (keyConfig.macFilter != null && keyConfig.macFilter.length() > 0) {
					String deviceAddress = device.getAddress();
					if (deviceAddress != null) {
						return deviceAddress.equalsIgnoreCase(keyConfig.macFilter);
					}
				}
				if (device.isFob() || device.isBluetoothBox()) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}
	
	protected abstract void initDiscovery();
	protected abstract boolean enableBluetooth() throws InterruptedException;
	protected abstract int startInquiry();
	
	protected int discover() {
		int resultCode;
		boolean discovered;
		
		try {
			discoverStartTime = System.currentTimeMillis();
			discovered = false;
			
			deviceIgnoreList.clear();
			
			initDiscovery();
			
			// Repeats the enable-and-inquire cycle until at least one device is found; an empty
			// inquiry restarts it, so only an interrupt, a disabled adapter, a nonzero
			// startInquiry code or an exception ends the loop without a device.
			while (discovered == false) {
				resultCode = checkInterrupted(0);
				if (resultCode != 0) {
					return resultCode;
				}
				
				discoveredDevices.clear();
				
				boolean btEnabled = enableBluetooth();
				logger.debug("discover", "enableBluetooth returned " + btEnabled);
				if (!btEnabled) {
					return KBErrorCode.BLUETOOTH_DISABLED;
				}

				resultCode = checkInterrupted(0);
				if (resultCode != 0) {
					return resultCode;
				}
				
				logger.debug("discover", "Starting Bluetooth Inquiry...");
				// wait requires holding this monitor; starting the inquiry inside the same block
				// also means a notifier that synchronizes on this object cannot signal before wait
				// has released the monitor.
				synchronized(this) {
					resultCode = startInquiry();
					if (resultCode != 0) {
						return resultCode;
					}
					
					// Wait for inquiry to finish.
					wait();
				}

				resultCode = checkInterrupted(0);
				if (resultCode != 0) {
					return resultCode;
				}

				int numDevicesFound = discoveredDevices.size();
				if (numDevicesFound <= 0) {
					logger.debug("discover", "No devices were found, starting over...");
					continue;
				}
				
				// Measured from the first pass, so it includes the time spent on empty inquiries
				// that were retried.
				sessionSummary.idleDiscoverTime = (System.currentTimeMillis() - discoverStartTime);
				Vector deviceElements = null;
				// Hashtable enumeration order is not insertion order, so the default pick below is
				// whichever device the table lists first, not necessarily the first or latest one
				// found.
				Enumeration e = discoveredDevices.elements();
				deviceElements = new Vector();
				while (e.hasMoreElements()) {
					deviceElements.addElement(e.nextElement());
				}
				
				// should element 0 be the most recent
				selectedDevice = (BluetoothKeyboxDevice)(deviceElements.elementAt(0));
				
				if (numDevicesFound > 1) {
					ChooseDeviceEventArgs chooseDeviceArgs;
				
					chooseDeviceArgs = new ChooseDeviceEventArgs();
					e = discoveredDevices.elements();
					while (e.hasMoreElements()) {
						chooseDeviceArgs.choices.addElement(e.nextElement());		
					}
					
					logger.debug("discover", "Asking user to select device");
					// The selection is read as soon as sendEvent returns, so the listener must set
					// selectedAddress before returning; if it is left null, the default first
					// device stays selected.
					eventListener.sendEvent(new Event(EventCode.KEYBOX_CLIENT_CHOOSE_DEVICE, chooseDeviceArgs));
					logger.debug("discover", "User selected Address=" + chooseDeviceArgs.selectedAddress);
					
					// An address that is not a key of discoveredDevices makes the lookup return
					// null, which leaves selectedDevice null.
					if (chooseDeviceArgs.selectedAddress == null) {
						logger.debug("discover", "Selected Address is Null!  Using first device in list");
						//this will choose the first device in the list.  should this be the most recent device found?
					} else {
						//this will choose by the macaddress
						selectedDevice = (BluetoothKeyboxDevice)(discoveredDevices.get(chooseDeviceArgs.selectedAddress));
					}
				}
				
				discovered = true;
			}
			
			if (discovered == false) {
				resultCode = KBErrorCode.NO_DEVICES_FOUND;
			} else {
				resultCode = 0;
			}
			
			resultCode = checkInterrupted(resultCode);
		} catch (InterruptedException ex) {
			// InterruptedException can come from enableBluetooth or from wait and maps to
			// INTERRUPTED; any other exception maps to DISCOVER_BLUETOOTH_ERROR.
			logger.error("discover", "Caught an interrupt exception", ex);
			resultCode = KBErrorCode.INTERRUPTED;
		} catch (Exception ex) {
			logger.error("discover", "Caught an exception", ex);
			resultCode = KBErrorCode.DISCOVER_BLUETOOTH_ERROR;
		}
		return resultCode;
	}
}
