package com.brivono.fs.ekey.keybox;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

/**
 * Android-OEM specific implementation of eKeyboxDevice implementation, wraps
 * BluetoothDevice.
 */
public class AndroidBluetoothKeyboxDevice extends BluetoothKeyboxDevice {

    /**
     * Debug logger
     */
    protected static final Logger logger = LogManager.getLogger(AndroidBluetoothKeyboxDevice.class.getName());

	/**
	 * Bitmask for a Major Service Class - see {@link BluetoothClass} 
	 */
	private static final int MAJOR_SERVICE_CLASS_MASK = 0xFF00;
	
	/**
	 * Bitmask for a Minor Service Class - see {@link BluetoothClass} 
	 */
	private static final int MINOR_SERVICE_CLASS_MASK = 0xFF;
	
	/**
	 * the remote {@link BluetoothDevice} instance
	 */
    private final BluetoothDevice remoteDevice;

    /**
     * AndroidBluetoothKeyboxDevice constructor.
     * @param remoteDevice - the remote BT device for this instance
     */
    public AndroidBluetoothKeyboxDevice(BluetoothDevice remoteDevice) {
        this.remoteDevice = remoteDevice;
    }
    
    /**
     * Gets this instance's wrapped {@link BluetoothDevice} instance.
     * @return this instance's wrapped {@link BluetoothDevice} instance.
     */
    public BluetoothDevice getRawDevice(){
    	return this.remoteDevice;
    }

    @Override
    public String getAddress() {
        String deviceAddress = null;
    	
        if (this.remoteDevice != null){
        	deviceAddress = this.remoteDevice.getAddress();
        	
        	// The colon form of 17 characters becomes 12 hex digits. A null remoteDevice returns
        	// null.
        	deviceAddress = deviceAddress.replace(":", ""); // address is used without the colons
        }
    	return deviceAddress;
    }

    @Override
    public String getFriendlyName() {
        String result = null;

        // Unlike getAddress, this has no null check and throws if remoteDevice is null.
        result = this.remoteDevice.getName();

        return result;
    }

    /**
     * checks the existing service class (existingTest) then checks the
     * serviceClassValue to see if it is found or not. The returned value is the
     * logical ORed result of the two previous parameters
     * @param specifiedClass
     * @param serviceClassValueToCheck
     * @param existingServicesValue
     * @return ORed result of the two parames
     */
    private int checkServiceClass(BluetoothClass specifiedClass, int serviceClassValueToCheck,
    	int existingServicesValue){
    	int tmp = existingServicesValue;
    	// A null BluetoothClass leaves the accumulated value unchanged. A match ORs in the Service
    	// constant itself.
    	if (specifiedClass != null && specifiedClass.hasService(serviceClassValueToCheck)){
            tmp |= serviceClassValueToCheck;
        }
    	
    	return tmp;
    }

    @Override
    public int getServiceClasses() {
        int result = 0;
        if (remoteDevice != null) {
            BluetoothClass c = remoteDevice.getBluetoothClass();

            result = checkServiceClass(c, BluetoothClass.Service.AUDIO, result);
		    result = checkServiceClass(c, BluetoothClass.Service.CAPTURE, result);
		    result = checkServiceClass(c, BluetoothClass.Service.INFORMATION, result);
		    result = checkServiceClass(c, BluetoothClass.Service.NETWORKING, result);
		    result = checkServiceClass(c, BluetoothClass.Service.OBJECT_TRANSFER, result);
		    result = checkServiceClass(c, BluetoothClass.Service.POSITIONING, result);
		    result = checkServiceClass(c, BluetoothClass.Service.RENDER, result);
		    result = checkServiceClass(c, BluetoothClass.Service.TELEPHONY, result);

		    result = checkServiceClass(c, BluetoothClass.Service.LIMITED_DISCOVERABILITY, result);
        }

        return result;
    }
    
	@Override
	public int getMajorDeviceClass() {
		int result = 0;

        if (remoteDevice != null) {
            BluetoothClass c = remoteDevice.getBluetoothClass();
            if (c != null) {
            	// getDeviceClass holds major and minor bits together. For example, 0x0104 masks to
            	// 0x0100 here and to 0x04 in getMinorDeviceClass.
            	result = c.getDeviceClass();
            	result = result & MAJOR_SERVICE_CLASS_MASK;
            }
        }

        return result;
	}

    @Override
    public int getMinorDeviceClass() {
        int result = 0;

        if (remoteDevice != null) {
            BluetoothClass c = remoteDevice.getBluetoothClass();
            if (c != null) {
            	result = c.getDeviceClass();
            	result = result & MINOR_SERVICE_CLASS_MASK;
            }
        }

        return result;
    }
    
    @Override
    public boolean isPaired() {
    	// A device still in BOND_BONDING counts as not paired.
    	return remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }
}
