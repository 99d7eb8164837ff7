/*
 * Classifies a discovered Bluetooth device as a fob, a Bluetooth box or unknown from the address,
 * class and name values its subclass reports. getType runs the classification once and caches the
 * result, and isFob and isBluetoothBox compare against that cached value. Only addresses starting
 * with one of the two prefixes are examined further. All-zero class values hand the decision to
 * the friendly name; otherwise the three class values must equal one of the two FOB_ or BBOX_
 * constant sets.
 */
package com.brivono.fs.ekey.keybox;

import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.StringTools;

public abstract class BluetoothKeyboxDevice {
	/**
	 * TYPE_NOT_SET until the first getType call; setType never returns TYPE_NOT_SET, so the
	 * classification runs at most once per object and later changes to the reported values are not
	 * seen.
	 */
	protected int cachedType = -1;
	
	protected static final Logger logger = LogManager.getLogger(BluetoothKeyboxDevice.class.getName());
	
	public final static int TYPE_NOT_SET = -1;
	public final static int TYPE_UNKNOWN = 0;
	public final static int TYPE_FOB = 1;
	public final static int TYPE_BBOX = 2;
	
	public static String FOB_ADDRESS_PREFIX = "000666";
	public static String BBOX_ADDRESS_PREFIX = "001755";
	public static String COMMON_NAME_PREFIX = "supra";
	public static String BBOX_NAME_SUFFFIX = "keybox";
	
	public static final int FOB_MAJOR_DEVICE_CLASS=0x1F00;
	public static final int FOB_MINOR_DEVICE_CLASS=0xFC;
	public static final int FOB_SERVICE_CLASSES=0x00;
	
	public static final int BBOX_MAJOR_DEVICE_CLASS=0x1F00;
	public static final int BBOX_MINOR_DEVICE_CLASS=0x00;
	public static final int BBOX_SERVICE_CLASSES=0x00;
	
	public abstract int getMajorDeviceClass();
	public abstract int getMinorDeviceClass();
	public abstract int getServiceClasses();
	public abstract String getAddress();
	public abstract String getFriendlyName();
	public abstract boolean isPaired();
	
	public int getType() {
		if (cachedType == TYPE_NOT_SET) {
			cachedType = setType();
		}
		return cachedType;
	}
	
	/***
	 * Returns true if deviceClass is KB-Box
	 * 
	 * @return
	 */
	public boolean isBluetoothBox() {
		return (getType() == TYPE_BBOX);
	}
	
	/***
	 * Returns true if deviceClass is keyfob
	 * @return
	 */
	public boolean isFob() {
		return (getType() == TYPE_FOB);
	}
	
	private int setType() {
		String address;
		String name;
		int type;
		int unknownType;
		
		// Return TYPE_BBOX if deviceClass is KB-Box
		// Return TYPE_FOB if deviceClass is keyfob
		// Return TYPE_UNKNOWN if deviceClass is neither of the above
		unknownType = 0;
		address = getAddress();
		
		if (address == null) {
			logger.debug("setType", "Address is Null, Type is Unknown");
			type = unknownType;
		} else if (!address.startsWith(FOB_ADDRESS_PREFIX) && !address.startsWith(BBOX_ADDRESS_PREFIX)) {
			logger.debug("setType", "Address Does Not have a valid Mac Address, Type is Unknown");
			type = unknownType;
		} else {
			
			int serviceClasses = getServiceClasses();
			int majorDeviceClass = getMajorDeviceClass();
			int minorDeviceClass = getMinorDeviceClass();
			
			logger.debug("setType", "ServiceClasses=" + serviceClasses + ", MajorDeviceClass=" + majorDeviceClass + ", MinorDeviceClass=" + minorDeviceClass);
			
			// All-zero class values cannot decide the type, so the friendly name is checked
			// instead, and a name-based result returns directly.
			if(serviceClasses==0 && 
					majorDeviceClass == 0 && 
					minorDeviceClass == 0) {
				// need to check MAC address
				name = getFriendlyName();
				if (name == null) {
					logger.debug("setType", "Name is Null, Type is Unknown");
					return unknownType;
				}
				
				// Lowercasing the name makes the prefix and suffix tests case-insensitive; a
				// length of at least 10 guarantees that substring(6, 10) below has four
				// characters.
				if (name.toLowerCase().startsWith(COMMON_NAME_PREFIX) && name.length() >= 10) {
					if (address.startsWith(FOB_ADDRESS_PREFIX)) {
						logger.debug("setType", "Checked Address, Type is FOB");
						return TYPE_FOB;
					} else if (address.startsWith(BBOX_ADDRESS_PREFIX)) {
						if (name.toLowerCase().endsWith(BBOX_NAME_SUFFFIX)) {
							logger.debug("setType", "Checked Address and friendly name, Type is B-Box");
							return TYPE_BBOX;
						} else if (StringTools.isHex(name.toLowerCase().substring(6, 10))) {
							logger.debug("setType", "Checked Address and friendly name, Type is FOB");
							return TYPE_FOB;
						} else {
							logger.debug("setType", "B-Box address, but friendly name suffix Unknown");
							return unknownType;
						}
					}
				} else {
					logger.debug("setType", "Name incorrect, Type is Unknown");
					return unknownType;
				}
			} 

			// Example: service 0, major 0x1F00 and minor 0xFC give TYPE_FOB, while major 0x1F00
			// with minor 0 gives TYPE_BBOX. Either address prefix is accepted for either class
			// match.
			if(serviceClasses == FOB_SERVICE_CLASSES && 
					majorDeviceClass == FOB_MAJOR_DEVICE_CLASS && 
					minorDeviceClass == FOB_MINOR_DEVICE_CLASS) {
				type = TYPE_FOB; 
				logger.debug("setType", "Type is FOB");
			} else if (serviceClasses == BBOX_SERVICE_CLASSES && 
					majorDeviceClass == BBOX_MAJOR_DEVICE_CLASS && 
					minorDeviceClass == BBOX_MINOR_DEVICE_CLASS) {
					type =  TYPE_BBOX;
					logger.debug("setType", "Type is B-Box");
			} else {
				type = unknownType;
			}
		}
		return type;
	}
}
