// Stand-in for the uu.toolbox library: a scanned BLE peripheral and its GATT link (android.bluetooth), or the link
// to a simulated device from uu.toolbox.bluetooth.sim when a run or test has installed one.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uu.toolbox.bluetooth.sim.SimulatedRadio;
import uu.toolbox.bluetooth.sim.SimulatedRemoteDevice;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.UUTimer;
import uu.toolbox.logging.UULog;

/**
 * The advertisement is parsed once at construction. GATT operations run one at a time from the
 * caller's chain; each reports to its delegate on the main thread, or with a Timeout error when
 * its timeout passes first.
 */
public class UUPeripheral
{
    public enum ConnectionState
    {
        Connecting,
        Connected,
        Disconnecting,
        Disconnected
    }

    public interface PriorityDelegate
    {
        void onComplete(@NonNull UUPeripheral peripheral, boolean success);
    }

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothDevice bluetoothDevice;
    protected int rssi;
    protected byte[] scanRecord;
    private String advertisedName;
    private final ArrayList<String> advertisedServiceUuids = new ArrayList<>();

    private BluetoothGatt bluetoothGatt;
    private SimulatedRemoteDevice simulatedDevice;
    private ConnectionState simulatedState = ConnectionState.Disconnected;
    private UUConnectionDelegate connectionDelegate;
    private boolean disconnectRequested;
    private UUBluetoothError disconnectError;
    private long disconnectTimeout;
    private final HashMap<String, Object> pendingDelegates = new HashMap<>();
    private final HashMap<UUID, UUCharacteristicDelegate> changedDelegates = new HashMap<>();
    private final HashSet<String> activeTimers = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected UUPeripheral()
    {
    }

    public UUPeripheral(@NonNull BluetoothDevice device, int rssi, @Nullable byte[] scanRecord)
    {
        this.bluetoothDevice = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        parseScanRecord();
    }

    // ------------------------------------------------------------------------------------------
    // Advertisement
    // ------------------------------------------------------------------------------------------

    /**
     * AD structures are [length][type][data]. Service UUIDs (types 0x02-0x07) are kept as the hex
     * of their raw little-endian bytes; 0x08/0x09 is the local name; 0xFF goes to
     * parseManufacturingData.
     */
    private void parseScanRecord()
    {
        byte[] data = scanRecord;
        int index = 0;
        while (data != null && index < data.length)
        {
            int length = data[index] & 0xFF;
            if (length == 0 || index + length >= data.length)
            {
                break;
            }

            int type = data[index + 1] & 0xFF;
            byte[] field = new byte[length - 1];
            System.arraycopy(data, index + 2, field, 0, field.length);
            switch (type)
            {
                case 0x02:
                case 0x03:
                    addServiceUuids(field, 2);
                    break;
                case 0x04:
                case 0x05:
                    addServiceUuids(field, 4);
                    break;
                case 0x06:
                case 0x07:
                    addServiceUuids(field, 16);
                    break;
                case 0x08:
                case 0x09:
                    advertisedName = new String(field);
                    break;
                case 0xFF:
                    parseManufacturingData(field);
                    break;
                default:
                    break;
            }

            index += length + 1;
        }

        onParsed();
    }

    private void addServiceUuids(@NonNull byte[] field, int size)
    {
        for (int i = 0; i + size <= field.length; i += size)
        {
            byte[] uuid = new byte[size];
            System.arraycopy(field, i, uuid, 0, size);
            advertisedServiceUuids.add(UUString.byteToHex(uuid));
        }
    }

    /**
     * Called from the constructor with the payload of an AD type 0xFF field.
     */
    protected void parseManufacturingData(@NonNull byte[] manufacturingData)
    {
    }

    /**
     * Called from the constructor after the whole advertisement was parsed.
     */
    protected void onParsed()
    {
    }

    /**
     * @param uuidHex hex of the advertised UUID bytes as they appear in the advertisement
     *                (little-endian), without dashes; compared case-insensitively.
     */
    protected boolean hasServiceUuid(@NonNull String uuidHex)
    {
        for (String uuid : advertisedServiceUuids)
        {
            if (uuid.equalsIgnoreCase(uuidHex))
            {
                return true;
            }
        }

        return false;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    public String getAddress()
    {
        return bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
    }

    /**
     * The advertised local name, else the name the system knows for the device.
     */
    public String getName()
    {
        if (advertisedName != null)
        {
            return advertisedName;
        }

        try
        {
            return bluetoothDevice != null ? bluetoothDevice.getName() : null;
        }
        catch (SecurityException ex)
        {
            return null;
        }
    }

    public int getRssi()
    {
        return rssi;
    }

    public byte[] getScanRecord()
    {
        return scanRecord;
    }

    @NonNull
    @Override
    public String toString()
    {
        return String.format(Locale.US, "%s, %s, %d, %s", getAddress(), getName(), getRssi(), UUString.byteToHex(scanRecord));
    }

    // ------------------------------------------------------------------------------------------
    // Connection
    // ------------------------------------------------------------------------------------------

    @NonNull
    public ConnectionState getConnectionState(@NonNull Context context)
    {
        if (simulatedDevice != null)
        {
            return simulatedState;
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int state = (manager != null && bluetoothDevice != null) ? manager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) : BluetoothProfile.STATE_DISCONNECTED;
        switch (state)
        {
            case BluetoothProfile.STATE_CONNECTED:
                return ConnectionState.Connected;
            case BluetoothProfile.STATE_CONNECTING:
                return ConnectionState.Connecting;
            case BluetoothProfile.STATE_DISCONNECTING:
                return ConnectionState.Disconnecting;
            default:
                return ConnectionState.Disconnected;
        }
    }

    /**
     * Called by UUBluetooth.connectPeripheral. A simulated device with this address takes the link
     * instead of the radio.
     */
    void connect(@NonNull Context context, boolean autoConnect, long connectTimeout, long disconnectTimeout, @NonNull UUConnectionDelegate delegate)
    {
        connectionDelegate = delegate;
        disconnectRequested = false;
        disconnectError = null;
        this.disconnectTimeout = disconnectTimeout;
        simulatedDevice = SimulatedRadio.find(getAddress());

        startTimer("connect", connectTimeout, this::onConnectTimeout);

        if (simulatedDevice != null)
        {
            simulatedState = ConnectionState.Connecting;
            post(() ->
            {
                if (simulatedState != ConnectionState.Connecting)
                {
                    return;
                }

                simulatedState = ConnectionState.Connected;
                simulatedDevice.onConnected(this::deliverSimulatedNotification);
                handleConnected();
            });
        }
        else
        {
            try
            {
                bluetoothGatt = bluetoothDevice.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            catch (Exception ex)
            {
                UULog.error(getClass(), "connect", ex);
                cancelTimer("connect");
                notifyDisconnected(UUBluetoothError.exceptionError(ex));
            }
        }
    }

    private void onConnectTimeout()
    {
        UULog.debug(getClass(), "connect", "Connect timed out for " + getAddress());
        disconnect(UUBluetoothError.error(UUBluetoothErrorCode.Timeout));
    }

    private void handleConnected()
    {
        cancelTimer("connect");
        UUConnectionDelegate delegate = connectionDelegate;
        if (delegate != null)
        {
            delegate.onConnected(this);
        }
    }

    /**
     * Called by UUBluetooth.disconnectPeripheral. The connection delegate hears onDisconnected
     * once the link is down.
     */
    void disconnect(@Nullable UUBluetoothError error)
    {
        disconnectRequested = true;
        disconnectError = error;
        if (simulatedDevice != null)
        {
            if (simulatedState == ConnectionState.Disconnected)
            {
                return;
            }

            simulatedState = ConnectionState.Disconnecting;
            post(() ->
            {
                simulatedState = ConnectionState.Disconnected;
                simulatedDevice.onDisconnected();
                notifyDisconnected(error);
            });
        }
        else if (bluetoothGatt != null)
        {
            startTimer("disconnect", disconnectTimeout, () -> onGattDisconnected(error));
            bluetoothGatt.disconnect();
        }
    }

    private void onGattDisconnected(@Nullable UUBluetoothError error)
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        notifyDisconnected(error);
    }

    private void notifyDisconnected(@Nullable UUBluetoothError error)
    {
        cancelAllTimers();
        pendingDelegates.clear();
        changedDelegates.clear();
        UUConnectionDelegate delegate = connectionDelegate;
        connectionDelegate = null;
        if (delegate != null)
        {
            delegate.onDisconnected(this, error);
        }
    }

    // ------------------------------------------------------------------------------------------
    // GATT operations
    // ------------------------------------------------------------------------------------------

    public void requestHighPriority(@NonNull PriorityDelegate delegate)
    {
        boolean success;
        if (simulatedDevice != null)
        {
            success = true;
        }
        else
        {
            success = bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        post(() -> delegate.onComplete(this, success));
    }

    public void discoverServices(long timeout, @NonNull UUPeripheralErrorDelegate delegate)
    {
        pendingDelegates.put("discover", delegate);
        startTimer("discover", timeout, () -> finishDiscovery(UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));

        if (simulatedDevice != null)
        {
            post(() -> finishDiscovery(null));
        }
        else if (bluetoothGatt == null || !bluetoothGatt.discoverServices())
        {
            post(() -> finishDiscovery(UUBluetoothError.error(UUBluetoothErrorCode.NotConnected)));
        }
    }

    private void finishDiscovery(@Nullable UUBluetoothError error)
    {
        cancelTimer("discover");
        UUPeripheralErrorDelegate delegate = (UUPeripheralErrorDelegate) pendingDelegates.remove("discover");
        if (delegate != null)
        {
            delegate.onComplete(this, error);
        }
    }

    @NonNull
    public List<BluetoothGattService> discoveredServices()
    {
        if (simulatedDevice != null)
        {
            return simulatedDevice.getServices();
        }

        return bluetoothGatt != null ? bluetoothGatt.getServices() : new ArrayList<>();
    }

    /**
     * Turns notifications (or indications, for a characteristic that only indicates) on or off
     * and writes the client configuration descriptor. onChanged hears every later value.
     */
    public void setNotifyState(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled, long timeout, @Nullable UUCharacteristicDelegate onChanged, @NonNull UUCharacteristicDelegate onComplete)
    {
        String key = "notify_" + characteristic.getUuid();
        pendingDelegates.put(key, onComplete);
        startTimer(key, timeout, () -> finishCharacteristicOperation(key, characteristic, UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));

        if (enabled && onChanged != null)
        {
            changedDelegates.put(characteristic.getUuid(), onChanged);
        }
        else
        {
            changedDelegates.remove(characteristic.getUuid());
        }

        if (simulatedDevice != null)
        {
            post(() -> finishCharacteristicOperation(key, characteristic, null));
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (bluetoothGatt == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled) || descriptor == null)
        {
            post(() -> finishCharacteristicOperation(key, characteristic, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed)));
            return;
        }

        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(!enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : (indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        if (!bluetoothGatt.writeDescriptor(descriptor))
        {
            post(() -> finishCharacteristicOperation(key, characteristic, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed)));
        }
    }

    public void writeCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data, long timeout, @NonNull UUCharacteristicDelegate delegate)
    {
        write(characteristic, data, timeout, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, delegate);
    }

    public void writeCharacteristicWithoutResponse(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data, long timeout, @NonNull UUCharacteristicDelegate delegate)
    {
        write(characteristic, data, timeout, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, delegate);
    }

    private void write(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data, long timeout, int writeType, @NonNull UUCharacteristicDelegate delegate)
    {
        String key = "write_" + characteristic.getUuid();
        pendingDelegates.put(key, delegate);
        startTimer(key, timeout, () -> finishCharacteristicOperation(key, characteristic, UUBluetoothError.error(UUBluetoothErrorCode.Timeout)));

        characteristic.setValue(data);
        characteristic.setWriteType(writeType);

        if (simulatedDevice != null)
        {
            post(() ->
            {
                int status = simulatedDevice.onWrite(characteristic, data);
                finishCharacteristicOperation(key, characteristic, UUBluetoothError.gattError(status));
            });
        }
        else if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(characteristic))
        {
            post(() -> finishCharacteristicOperation(key, characteristic, UUBluetoothError.error(UUBluetoothErrorCode.OperationFailed)));
        }
    }

    private void finishCharacteristicOperation(@NonNull String key, @NonNull BluetoothGattCharacteristic characteristic, @Nullable UUBluetoothError error)
    {
        cancelTimer(key);
        UUCharacteristicDelegate delegate = (UUCharacteristicDelegate) pendingDelegates.remove(key);
        if (delegate != null)
        {
            delegate.onComplete(this, characteristic, error);
        }
    }

    private void handleCharacteristicChanged(@NonNull BluetoothGattCharacteristic characteristic)
    {
        UUCharacteristicDelegate delegate = changedDelegates.get(characteristic.getUuid());
        if (delegate != null)
        {
            delegate.onComplete(this, characteristic, null);
        }
    }

    /**
     * The simulated device's notification: the value lands in that characteristic of its own
     * service, as the radio would put it there.
     */
    private void deliverSimulatedNotification(@NonNull UUID characteristicUuid, @NonNull byte[] value)
    {
        post(() ->
        {
            if (simulatedState != ConnectionState.Connected)
            {
                return;
            }

            for (BluetoothGattService service : simulatedDevice.getServices())
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null)
                {
                    characteristic.setValue(value);
                    handleCharacteristicChanged(characteristic);
                    return;
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Timers and threads
    // ------------------------------------------------------------------------------------------

    public void cancelAllTimers()
    {
        for (String id : new ArrayList<>(activeTimers))
        {
            UUTimer.cancelActiveTimer(id);
        }

        activeTimers.clear();
    }

    private String timerId(@NonNull String operation)
    {
        return "UUPeripheral_" + getAddress() + "_" + operation;
    }

    /**
     * A timeout of 0 or less means none.
     */
    private void startTimer(@NonNull String operation, long timeout, @NonNull Runnable onTimeout)
    {
        if (timeout <= 0)
        {
            return;
        }

        String id = timerId(operation);
        activeTimers.add(id);
        UUTimer.startTimer(id, timeout, null, (timer, userInfo) ->
        {
            activeTimers.remove(id);
            UUThread.runOnMainThread(onTimeout);
        });
    }

    private void cancelTimer(@NonNull String operation)
    {
        String id = timerId(operation);
        activeTimers.remove(id);
        UUTimer.cancelActiveTimer(id);
    }

    private void post(@NonNull Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            UULog.debug(UUPeripheral.class, "onConnectionStateChange", getAddress() + ", status: " + status + ", newState: " + newState);
            post(() ->
            {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
                {
                    handleConnected();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // An unrequested drop before the connect completed is a failed connect.
                    UUBluetoothError error = disconnectRequested ? disconnectError : UUBluetoothError.error(activeTimers.contains(timerId("connect")) ? UUBluetoothErrorCode.ConnectionFailed : UUBluetoothErrorCode.Disconnected);
                    cancelTimer("disconnect");
                    onGattDisconnected(error);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            post(() -> finishDiscovery(UUBluetoothError.gattError(status)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            post(() -> finishCharacteristicOperation("write_" + characteristic.getUuid(), characteristic, UUBluetoothError.gattError(status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            post(() -> finishCharacteristicOperation("notify_" + characteristic.getUuid(), characteristic, UUBluetoothError.gattError(status)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] value = characteristic.getValue();
            post(() ->
            {
                characteristic.setValue(value);
                handleCharacteristicChanged(characteristic);
            });
        }
    };
}
