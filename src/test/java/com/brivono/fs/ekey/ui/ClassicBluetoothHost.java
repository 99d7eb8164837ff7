package com.brivono.fs.ekey.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import uu.toolbox.bluetooth.UUBluetoothSpp;
import uu.toolbox.bluetooth.sim.SimulatedKeybox;

/**
 * The host's own classic Bluetooth (Robolectric's adapter, device and socket shadows) carrying installed
 * SimulatedKeybox boxes, as a radio would, for the older program (android.bluetooth directly) and the newer app's
 * SPP path (the uu.toolbox stand-in over android.bluetooth): turning the adapter on ends in STATE_ON, discovery
 * finds each box (a classic device of class 0x1F00 offering the serial port service) and then finishes, bonding and
 * unbonding end in their broadcasts, and an RFCOMM socket to a box has the box serve its streams until the socket
 * closes. The radio answers a moment later, as on a device. A run uses it with
 * {@code @Config(shadows = {ClassicBluetoothHost.Adapter.class, ClassicBluetoothHost.Device.class,
 * ClassicBluetoothHost.Socket.class})} and {@code ClassicBluetoothHost.install(box)}.
 */
public final class ClassicBluetoothHost {

    private static final long RADIO_DELAY_MS = 200;
    private static final int KEYBOX_CLASS = 0x1F00;
    private static final List<SimulatedKeybox> boxes = new CopyOnWriteArrayList<>();

    private ClassicBluetoothHost() {
    }

    public static void install(SimulatedKeybox box) {
        ShadowBluetoothDevice device = shadowOf(box.getBluetoothDevice());
        device.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(KEYBOX_CLASS);
        parcel.setDataPosition(0);
        device.setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        device.setUuids(new ParcelUuid[] {new ParcelUuid(UUBluetoothSpp.SPP_SERVICE_UUID)});
        boxes.add(box);
    }

    public static void uninstallAll() {
        boxes.clear();
    }

    private static SimulatedKeybox find(BluetoothDevice device) {
        return boxes.stream().filter(box -> box.getBluetoothDevice().getAddress().equals(device.getAddress())).findFirst().orElse(null);
    }

    /** Runs the radio's answer on the main looper after a moment of real time. */
    private static void later(Runnable answer) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(RADIO_DELAY_MS);
                new Handler(Looper.getMainLooper()).post(answer);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected boolean enable() {
            if (getState() != BluetoothAdapter.STATE_ON) {
                setState(BluetoothAdapter.STATE_TURNING_ON);
                later(() -> {
                    setState(BluetoothAdapter.STATE_ON);
                    send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                });
            }
            return true;
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            super.startDiscovery();
            later(() -> {
                for (SimulatedKeybox box : boxes) {
                    BluetoothDevice device = box.getBluetoothDevice();
                    send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) box.getRssi()));
                }
                Adapter.super.cancelDiscovery();
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            });
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected boolean createBond() {
            setBondState(BluetoothDevice.BOND_BONDING);
            later(() -> bondChanged(BluetoothDevice.BOND_BONDING, find(realDevice) != null ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
            return true;
        }

        @Implementation
        @Override
        protected boolean removeBond() {
            int previous = getBondState();
            if (previous == BluetoothDevice.BOND_NONE) {
                return false;
            }
            later(() -> bondChanged(previous, BluetoothDevice.BOND_NONE));
            return true;
        }

        private void bondChanged(int previous, int state) {
            setBondState(state);
            send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }

        @Implementation
        @Override
        protected boolean fetchUuidsWithSdp() {
            later(() -> send(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
                .putExtra(BluetoothDevice.EXTRA_UUID, getUuids())));
            return true;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return rfcommSocket();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return rfcommSocket();
        }

        /** A socket whose streams the box serves; connecting to anything else fails. */
        private BluetoothSocket rfcommSocket() {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = Shadow.extract(socket);
            SimulatedKeybox box = find(realDevice);
            if (box != null) {
                box.serveClassic(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } else {
                link.setConnectException(new IOException("no serial port service at " + realDevice.getAddress()));
            }
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {

        /** Closing the socket ends the link, and the box sees its end. */
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getOutputStream().close();
        }
    }
}
