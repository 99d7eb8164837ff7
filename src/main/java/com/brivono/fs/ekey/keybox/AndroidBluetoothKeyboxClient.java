package com.brivono.fs.ekey.keybox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * eKeyboxClient implementation for Android. Handles BT Client connections to BT
 * Server boxes.
 */
public class AndroidBluetoothKeyboxClient extends BluetoothKeyboxClient {
	/**
	 * Logger
	 */
	private static final Logger logger = LogManager.getLogger(AndroidBluetoothKeyboxClient.class.getName());


	/**
	 * UUID used by Server (keyboxes)
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");


	/**
	 * Associated Application Context
	 */
	private Context applicationContext;

	/**
	 * Socket used to transmit/receive data to/from Bluetooth.
	 */
	private BluetoothSocket bluetoothSocket;

	/**
	 * Default BluetoothAdapter instance
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * true when we're waiting for the discovery finished event, false otherwise
	 */
	private boolean waitingForFinishDiscovery = false;

	/**
	 * true when we're waiting for the BT Radio power on event, false otherwise
	 */
	private boolean waitingForPowerOn = false;

	/**
	 * true when we're waiting for the BT Bonding event, false otherwise
	 */
	private boolean waitingForBond = false;

	/**
	 * true when we know BT was powered on initially
	 */
	private boolean wasBluetoothOn = false;

	/**
	 * Must be instantiated with the application context.
	 * 
	 * @param eventListener
	 */
	public AndroidBluetoothKeyboxClient(IEventListener eventListener,
			LocalDatabase db, Context applicationContext) {
		super(eventListener, db);
		this.applicationContext = applicationContext;

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	}
	
	/**
	 * @see AndroidBluetoothKeyboxClient#connect()
	 */
	protected boolean needsToConnect() {
		return this.bluetoothSocket == null;
	}

	/**
	 * iniatializes Bluetooth member variables. Registers the broadcast receiver
	 * for various BT discovery-based events.
	 * 
	 */
	protected void initDiscovery() {
		// Flags are reset so state from a previous session cannot suppress or trigger
		// notifications.
		waitingForFinishDiscovery = false;
		waitingForPowerOn = false;
		waitingForBond = false;
		wasBluetoothOn = false;
		// A new receiver is created on every call. It is registered once per action below, and the
		// single unregisterReceiver in disconnect removes all of these registrations. Most actions
		// are only logged in onReceive.
		initBroadcastReceiver();
		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_FOUND));
		
		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_ACL_CONNECTED
						));
		
		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
						));
		
		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_ACL_DISCONNECTED
						));
		
		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_BOND_STATE_CHANGED
						));

		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_CLASS_CHANGED
						));
		
		applicationContext.registerReceiver(
				broadCastReceiver,
				new IntentFilter(
						BluetoothDevice.ACTION_NAME_CHANGED
						));

		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(
						BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(
						BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		
		applicationContext
			.registerReceiver(
					broadCastReceiver,
					new IntentFilter(
							BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED
							));
		applicationContext
				.registerReceiver(
						broadCastReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(
						BluetoothAdapter.ACTION_REQUEST_ENABLE));
		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(
						BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
		applicationContext.registerReceiver(broadCastReceiver,
				new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * Powers on the Bluetooth radio, waits for the BT Power On Event from the
	 * broadcast receiver.
	 * 
	 * @throws InterruptedException
	 */
	protected boolean enableBluetooth() throws InterruptedException {
		
		boolean isBluetoothEnabled;
		if (this.bluetoothAdapter == null) {
			logger.debug("enableBluetooth", "BluetoothAdapter.getDefaultAdapter() returned NULL, bluetooth is not available on this device!");
			isBluetoothEnabled = false;
		} else {
			isBluetoothEnabled = bluetoothAdapter.isEnabled();
			logger.debug("enableBluetooth","Bluetooth is " + (isBluetoothEnabled ? "Enabled" : "Disabled"));
	
			// Records whether the radio was already on, so disconnect only powers it off when this
			// client turned it on.
			wasBluetoothOn = isBluetoothEnabled;
			if (!isBluetoothEnabled) {
				waitingForPowerOn = true;
				synchronized (this) {
					// Blocks until the receiver set up by initDiscovery sees ACTION_STATE_CHANGED
					// reach STATE_ON, or fall back to STATE_OFF while turning on, and notifies this
					// object, or until the thread is interrupted. The monitor is held from enable()
					// to wait(), so that notify cannot come in between. No wait happens when
					// enable() reports failure or the radio is already on.
					// initDiscovery must have run first, or nothing wakes this wait.
					if (bluetoothAdapter.enable() && !bluetoothAdapter.isEnabled()) {
						this.wait();
					}
				}
				waitingForPowerOn = false;
	
				isBluetoothEnabled = bluetoothAdapter.isEnabled();
				logger.debug("discover","After trying to power on, Bluetooth is "
						+ (isBluetoothEnabled ? "Enabled" : "Disabled"));
			}
		}
		return isBluetoothEnabled;
	}

	@Override
	protected int startInquiry() {
		// The return value is always 0. Completion is signalled through the broadcast receiver,
		// not through this result.
		bluetoothAdapter.startDiscovery();
		return 0;
	}

	/**
	 * Connects to the Selected Device.
	 * 
	 * @return 0 for success, something else otherwise
	 */
	protected int connect() {

		int returnCode;
		try {
			if (selectedDevice == null) {
				returnCode = KBErrorCode.NO_DEVICES_FOUND;
			} else {
				logger.debug("connect", "Connecting to device: "
						+ selectedDevice.getAddress() + ", "
						+ selectedDevice.getFriendlyName());

				// Assumes selectedDevice is an AndroidBluetoothKeyboxDevice. A different type
				// throws ClassCastException, which the catch turns into KBErrorCode.CONNECT_IO_ERROR.
				AndroidBluetoothKeyboxDevice device = (AndroidBluetoothKeyboxDevice) selectedDevice;

				eventListener.postEvent(new Event(
						EventCode.KEYBOX_CLIENT_BEGIN_BT_CONNECT, this.selectedDevice));

				// pair or repair
				BluetoothDevice androidBtDevice = device.getRawDevice();
				// Pairs only when not already bonded. The result of createBond is not checked
				// here, because connect(device) rejects an unbonded device.
				if (!selectedDevice.isPaired()) {
					createBond(androidBtDevice);
				}

				// A nonzero result from checkInterrupted skips opening the socket and is returned
				// as is.
				returnCode = checkInterrupted(0);
				if (returnCode == 0){
					returnCode = connect(device);
				}
			}
		} catch (Exception ex) {
			logger.error("connect", "", ex);
			returnCode = KBErrorCode.CONNECT_IO_ERROR;
		}

		return (returnCode);
	}
	
	protected int connect(AndroidBluetoothKeyboxDevice device){
		
		BluetoothDevice androidBtDevice = device.getRawDevice();
		
		// Refuses to open a socket unless bonding has completed. This covers the case where
		// createBond in connect() failed.
		if (androidBtDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			return KBErrorCode.BLUETOOTH_BOND_FAILED;
		}

		boolean connected = false;
		int returnCode = 0;

		try {
			logger.debug("connect", "Bond State before creating socket is "
					+ bondStateToString(androidBtDevice.getBondState()));
			logger.debug("connect",
					"Trying createRfcommSocketToServiceRecord...");
			bluetoothSocket = androidBtDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			logger.debug("connect", "Bond State after creating socket is "
					+ bondStateToString(androidBtDevice.getBondState()));
			logger.debug(
					"connect",
					"Opening Bluetooth Socket after createRfcommSocketToServiceRecord");
			bluetoothSocket.connect();
			connected = true; // if we get here we connected fine
		} catch (Exception ex) {
			logger.error("createBluetoothSocket",
					"createRfcommSocketToServiceRecord", ex);
			// wait a moment, then try the socket once more
			try {
				long sleepTime = 1000;
				logger.debug("connect", "Sleeping " + String.valueOf(sleepTime) + "ms before re-connecting to socket...");
				Thread.sleep(sleepTime);
				logger.debug("connect", "Re-Connecting to socket with createRfcommSocketToServiceRecord");
				bluetoothSocket.connect();
				connected = true;
			} catch (Exception e) {
				logger.error("createBluetoothSocket", "connect re-try", e); 
			}
		}
		
		if (!connected) {
			returnCode = KBErrorCode.CONNECT_IO_ERROR;
		}
		
		return returnCode;
	}

	/**
	 * Disconnects from the device
	 */
	protected void disconnect() {
		super.disconnect();
		try {
			cancelDiscovery();

			// The bond with a keybox is removed after each session, so the next connect pairs
			// again through createBond.
			if (this.selectedDevice != null && selectedDevice.isBluetoothBox()) {			
				removeBond(((AndroidBluetoothKeyboxDevice) this.selectedDevice).getRawDevice());
			}
	
			// The socket is closed before the radio may be powered off.
			closeSocket();
	
			if (!wasBluetoothOn) {
				powerOffBluetooth();
			}
	
			// The field is nulled after unregistering, so a second disconnect does not unregister
			// again. unregisterReceiver throws for a receiver that is not registered.
			if (this.broadCastReceiver != null){
				applicationContext.unregisterReceiver(broadCastReceiver);
			}
			this.broadCastReceiver = null;
		} catch (Exception ex) {
			logger.debug("disconnect", "", ex);
		}
	}

	/**
	 * Closes the socket
	 */
	protected void closeSocket() {
		try {
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			}
			// Reached only if close succeeded. A throwing close leaves the socket in the field, so
			// needsToConnect stays false.
			bluetoothSocket = null;
		} catch (Exception ex) {
			logger.debug("closeSocket", "", ex);
		}
	}

	/**
	 * Powers the bluetooth radio off
	 */
	protected void powerOffBluetooth() {
		try {
			if (bluetoothAdapter != null) {
				logger.debug("powerOffBluetooth", "Powering Off Bluetooth");
				bluetoothAdapter.disable();
			}
		} catch (Exception ex) {
			logger.error("powerOffBluetooth", "", ex);
		}
	}

	/**
	 * @return the socket's output stream for TX data for the BT Connection
	 */
	protected OutputStream getOutputStream() throws IOException {
		// Requires an open socket. With a null socket this throws NullPointerException.
		return bluetoothSocket.getOutputStream();
	}

	/**
	 * @return the socket's input stream for RX data for the BT Connection
	 */
	protected InputStream getInputStream() throws IOException {
		return bluetoothSocket.getInputStream();
	}

	/**
	 * @see Thread#interrupt()
	 */
	public void interrupt() {
		super.interrupt();
	}

	/**
	 * This is called from the Broadcast Receiver when Android discovers a
	 * Bluetooth device. It adds the device to the discovered devices.
	 * 
	 * @param remoteDevice
	 *            the BluetoothDevice discover by Android
	 */
	private final void deviceDiscovered(BluetoothDevice remoteDevice) {
		try {
			// Runs on the broadcast thread. An interrupted operation stops the inquiry instead of
			// collecting more devices.
			if (isInterrupted()) {
				logger.trace("deviceDiscovered",
						"Operation Interrupted. Cancelling Device Search");
				cancelDiscovery();
				return;
			}
	
			if (remoteDevice == null) {
				logger.trace("deviceDiscovered",
						"RemoteDevice is null - throwing this one away");
				return;
			}
	
			String address = remoteDevice.getAddress();
			if (address == null) {
				logger.trace("deviceDiscovered",
						"Address is null - throwing this one away");
				return;
			}
	
			if (deviceIgnoreList.containsKey(address)) {
				logger.trace("deviceDiscovered", "Address " + address + " is in the ignore list - throwing this one away");
				return;
			}
	
			BluetoothClass deviceClass = remoteDevice.getBluetoothClass();
			if (deviceClass == null) {
				logger.trace("deviceDiscovered",
						"deviceClass is null - throwing this one away");
				return;
			}
	
			logger.trace("deviceDiscovered", "Found device. Address=" + address);
	
			AndroidBluetoothKeyboxDevice bluetoothDevice = new AndroidBluetoothKeyboxDevice(remoteDevice);
			boolean shouldAdd = true;
	
			boolean filterOk = filterDevice(bluetoothDevice);
			if (!filterOk) {
				logger.trace("deviceDiscovered",
						"filterDevice returned false, throwing this one away");
				shouldAdd = false;
				
				// Devices the filter rejects are remembered by their colon-separated address, so
				// later broadcasts for them are dropped before filterDevice runs again.
				if (!deviceIgnoreList.containsKey(address)){
					deviceIgnoreList.put(address, remoteDevice);
				}
			}
	
			if (shouldAdd) {
				if (this.discoveredDevices.containsKey(address)) {
					logger.trace("deviceDiscovered", address + " is in the list, not adding again...");
					shouldAdd = false;
				}
	
				if (shouldAdd) {
					logger.debug("deviceDiscovered", "Adding device " + address + " to the list.");
	
					bluetoothDevice = new AndroidBluetoothKeyboxDevice(remoteDevice);
	
					this.discoveredDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
	
					// In quick discovery the first accepted device ends the search: the inquiry is
					// cancelled and the thread waiting on discovery is woken at once.
					if (this.quickDiscoveryEnabled()) {
	
						// We have a single device, need to cancel the discovery
						logger.debug("deviceDiscovered", "Found a single device, cancelling the inquiry");
						this.cancelDiscovery();
	
						// Kick the thread
						this.safeNotify();
					}
				}
			}
			
		} catch (Exception e) {
			/// eat any exception that occurs, during broadcast any exception could cause problems
			logger.error("deviceDiscovered", "Eating an exception", e);
		}
	}

	/**
	 * The broadcast receiver used to handle various bluetooth actions
	 */
	private BroadcastReceiver broadCastReceiver = null;

	/**
	 * Initializes the Broadcast Receiver
	 */
	private final void initBroadcastReceiver() {
		this.broadCastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				final String action = intent.getAction();

				logger.debug("onReceive", "Handled Bluetooth Action: "
						+ action);

				// ACTION_FOUND is ignored once discovery has been cancelled, so late results
				// cannot change the device list.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					if (waitingForFinishDiscovery) {
						logger.debug("onReceive",
								"waiting for discovery to finish, skipping device found logic");
					} else {
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

						logger.debug(
								"onReceive",
								"Found a BT device: "
										+ device.getName()
										+ ", "
										+ device.getAddress()
										+ ", BondState: "
										+ AndroidBluetoothKeyboxClient
												.bondStateToString(device.getBondState()));

						deviceDiscovered(device);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
					// Only a discovery that ends on its own wakes the waiting thread. One
					// cancelled through cancelDiscovery has already notified or needs no wake-up.
					if (!waitingForFinishDiscovery) {
						logger.debug("onReceive",
								"Bluetooth Discovery Finished on its own, kicking the thread");
						safeNotify();
					}
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED
						.equals(action)) {
					int previousState = intent.getIntExtra(
							BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
					int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, -1);
					logger.debug(
							"onReceive",
							"Adapter State Changed from "
									+ bluetoothStateToString(previousState)
									+ " to "
									+ bluetoothStateToString(state));

					// Notifies on any transition to STATE_ON, whether or not waitingForPowerOn is
					// set. Missing extras read as -1 and never match.
					if (state == BluetoothAdapter.STATE_ON) {
						logger.debug("onReceive", "Power On Finished");
						safeNotify();
					} else if (waitingForPowerOn && state == BluetoothAdapter.STATE_OFF
							&& previousState == BluetoothAdapter.STATE_TURNING_ON) {
						logger.debug("onReceive", "Power On Failed");
						safeNotify();
					}
				} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					int previousBondState = intent.getIntExtra(
							BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
					int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
							-1);
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					logger.debug(
							"onReceive",
							"Bond State for device "
									+ device.getAddress()
									+ " changed from "
									+ bondStateToString(previousBondState)
									+ " to "
									+ bondStateToString(bondState));

					// BOND_NONE after BOND_BONDING also ends the wait, so a failed or rejected
					// pairing does not block createBond. The caller then rechecks the bond state.
					if (waitingForBond && previousBondState == BluetoothDevice.BOND_BONDING) {
						if (bondState == BluetoothDevice.BOND_BONDED 
								|| bondState == BluetoothDevice.BOND_NONE) {
							logger.debug("onReceive", "Bonding finished");
							safeNotify();
						}
					}
				}
			}
		};

	}

	/**
	 * Cancels the discovery from the Bluetooth Adapter.
	 */
	private final void cancelDiscovery() {
		// Set before cancelling so that the DISCOVERY_FINISHED broadcast this triggers does not
		// notify the waiting thread a second time, and later ACTION_FOUND broadcasts are ignored.
		waitingForFinishDiscovery = true;
		if (bluetoothAdapter != null) {
			boolean result = bluetoothAdapter.cancelDiscovery();
			logger.debug("disconnect", "cancelDiscovery returned " + result);
		}
	}

	/**
	 * Attemps to create a bond with the device. It does this by invoking the
	 * hidden method createBond() in the class BluetoothDevice. It also clears
	 * the waitingForBond flag so subsequent ACTION_BOND_STATE_CHANGED events
	 * don't cause the waiting thread to be notified.
	 * 
	 * @param device
	 */
	protected int createBond(BluetoothDevice device) {
		int returnCode = KBErrorCode.BLUETOOTH_BOND_FAILED;

		try {
			logger.debug("createBond", "Creating bond with device: " + device.getAddress());

			// createBond is not reached through the public API here but looked up by reflection.
			// Any lookup, invoke or null-result failure is caught and yields KBErrorCode.BLUETOOTH_BOND_FAILED.
			Method m = device.getClass().getMethod("createBond",
					(Class[]) null);
			synchronized (this) {
				// The flag is set and the monitor held before the call, so a bond broadcast that
				// arrives at once is neither skipped nor lost before the wait.
				waitingForBond = true;
				Boolean returnValue = (Boolean) m.invoke(device, (Object[]) null);

				logger.debug("createBond", "createBond returned: " + returnValue.toString());

				int bondState = device.getBondState();

				// Waits only when createBond reported success and bonding is still pending. If the
				// device is already bonded right after the call, no wait happens and KBErrorCode.BLUETOOTH_BOND_FAILED is
				// returned. connect() ignores this value and checks the bond state itself.
				if (returnValue && (bondState == BluetoothDevice.BOND_NONE
						|| bondState == BluetoothDevice.BOND_BONDING)){
					logger.debug("createBond", "waiting for bond completion");
					// Woken by the receiver only on a BOND_BONDING to BOND_BONDED or BOND_NONE
					// transition while waitingForBond is set.
					this.wait();

					bondState = device.getBondState();

					logger.debug("createBond", "after bond notify, bondState: " + bondStateToString(bondState));

					if (bondState == BluetoothDevice.BOND_BONDED) {
						returnCode = 0;
					}
				}
			}
		} catch (Exception ex) {
			logger.error("createBond", "", ex);

		}
		waitingForBond = false;

		return returnCode;
	}

	/**
	 * Removes the device from the list of bonded Bluetooth Radios
	 * 
	 * @param device
	 */
	protected int removeBond(BluetoothDevice device) {
		try {
			logger.debug("removeBond", "Removing bond with device: "
					+ device.getAddress());

			Method m = device.getClass().getMethod("removeBond",
					(Class[]) null);
			Boolean returnValue = (Boolean) m.invoke(device, (Object[]) null);

			logger.debug("removeBond", "removeBond returned: "
					+ returnValue.toString());

			if (returnValue) {
				return 0;
			}
		} catch (Exception ex) {
			logger.error("removeBond", "", ex);

		}

		return KBErrorCode.BLUETOOTH_REMOVE_BOND_FAILED;
	}

	/**
	 * Confirms the pairing. If it is used, it must be called before
	 * bonding
	 * 
	 * @param device
	 */
	@SuppressWarnings("unused")
	protected int setPairingConfirmation(BluetoothDevice device) {

		try {
			logger.debug("setPairingConfirmation",
					"Setting pairing confirmation with device: "
							+ device.getAddress());

			Method m = device.getClass().getMethod(
					"setPairingConfirmation", boolean.class);

			Boolean returnValue = (Boolean) m.invoke(device, true);

			logger.debug("setPairingConfirmation",
					"setPairingConfirmation returned: "
							+ returnValue.toString());

			if (returnValue) {
				return 0;
			}
		} catch (Exception ex) {
			logger.error("setPairingConfirmation", "", ex);

		}

		return KBErrorCode.BLUETOOTH_SET_PAIRING_CONFIRMATION_FAILED;
	}

	/**
	 * Marks the device as trusted.
	 * 
	 * @param device
	 */
	@SuppressWarnings("unused")
	protected int setTrust(BluetoothDevice device) {

		try {
			logger.debug("setTrust",
					"Setting trust with device: "
							+ device.getAddress());

			Method m = device.getClass().getMethod(
					"setTrust", boolean.class);

			Boolean returnValue = (Boolean) m.invoke(device, true);

			logger.debug("setTrust",
					"setTrust returned: "
							+ returnValue.toString());

			if (returnValue) {
				return 0;
			}
		} catch (Exception ex) {
			logger.error("setTrust", "", ex);

		}

		return KBErrorCode.BLUETOOTH_SET_TRUST_FAILED;
	}

	/**
	 * Sets the device Pin of the connected device.
	 * 
	 * @param device
	 * @param pin
	 */
	@SuppressWarnings("unused")
	protected int setPin(BluetoothDevice device, String pin) {

		try {
			logger.debug("setPin", "Setting pin with device: "
					+ device.getAddress());

			Method m = device.getClass().getMethod("setPin",
					byte[].class);

			// The PIN bytes use the platform default charset.
			Boolean returnValue = (Boolean) m.invoke(device, pin.getBytes());

			logger.debug("setPin", "setPin returned: " + returnValue.toString());

			if (returnValue) {
				return 0;
			}
		} catch (Exception ex) {
			logger.error("setPin", "", ex);

		}

		return KBErrorCode.BLUETOOTH_SET_PIN_FAILED;
	}

	/**
	 * Convert a BT State int to a string for logging
	 * 
	 * @param state
	 */
	private static final String bluetoothStateToString(int state) {
		switch (state) {
		case BluetoothAdapter.STATE_OFF:
			return "STATE_OFF";

		case BluetoothAdapter.STATE_ON:
			return "STATE_ON";

		case BluetoothAdapter.STATE_TURNING_OFF:
			return "STATE_TURNING_OFF";

		case BluetoothAdapter.STATE_TURNING_ON:
			return "STATE_TURNING_ON";
		}

		// Unknown states, including the -1 default for a missing extra, are logged as the raw
		// number.
		return String.valueOf(state);
	}

	/**
	 * Converts a BT Bond State to a string for logging
	 * 
	 * @param state
	 */
	private static final String bondStateToString(int state) {
		switch (state) {
		case BluetoothDevice.BOND_BONDED:
			return "BOND_BONDED";

		case BluetoothDevice.BOND_BONDING:
			return "BOND_BONDING";

		case BluetoothDevice.BOND_NONE:
			return "BOND_NONE";
		}

		return String.valueOf(state);
	}

}
