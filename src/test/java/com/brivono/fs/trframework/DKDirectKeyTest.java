package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.device.EKDeviceCommChannel;
import com.brivono.fs.ekey.framework.device.EKDeviceCommDelegate;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.ui.EKObtainKeyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import apistub.ApiStubServer;
import uu.toolbox.bluetooth.sim.SimulatedKeybox;
import uu.toolbox.bluetooth.sim.SimulatedRadio;

/**
 * The direct-key path against the simulated box in its direct-key mode: after the key's DK
 * authorization and credential sync from the API stand-in, dkStartScan lists keybox 50001 from
 * its advertisement, and dkObtainKey runs TRBrokerSession's session on it (connect, authenticate,
 * obtain key) to the app's result.
 */
@RunWith(RobolectricTestRunner.class)
public class DKDirectKeyTest {

    // The API stand-in's seed key PROKEY2345: system code 2718, its KPin, and its keybox 50001.
    private static final byte[] KPIN = { 0x00, 0x00, (byte) 0xA5, (byte) 0xC3, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88,
            (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC };

    private ApiStubServer server;
    private SimulatedKeybox box;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location and Bluetooth permissions, high-accuracy location mode, an enabled adapter
        // and the LE feature are set up front, as a device able to scan would have them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        server = ApiStubServer.start(0);
        EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
        // authorizeKey's callback value must be null here; anything else fails setUp before the
        // box is installed.
        assertNull(await(done -> EKFramework.sharedInstance().authorizeKey("PROKEY2345", done::accept)));

        // Serial 50001 and system code 2718 match the seed key's keybox, and KPIN is that key's
        // KPin, so authentication can succeed.
        box = new SimulatedKeybox(app, "00:17:55:AA:BB:02", 50001L, 2718L, 1, 1, KPIN);
        box.setPin("1234");
        box.setDirectKeyMode();
        SimulatedRadio.install(box);
    }

    @After
    public void tearDown() {
        EKFramework.sharedInstance().dkStopScan();
        SimulatedRadio.uninstallAll();
        server.stop();
    }

    @Test
    public void scanListsTheBoxAndObtainKeyRunsItsSession() throws Exception {
        // Connect, authenticate, obtain the key.
        EKDeviceSessionSummary summary = obtainKey(listedDevice(), "1234");
        assertEquals(0, summary.exitCode);
        assertTrue(box.isKeyReleased());
        // The box holds a single activity record after one obtain key, so index 0 is that
        // session's record; 31415926 is the seed key's serial as logged by the box.
        assertEquals(SimulatedKeybox.OP_OBTAIN_KEY, box.listActivity().get(0).opCode);
        assertEquals(31415926L, box.listActivity().get(0).keySerialNumber);
    }

    @Test
    public void aWrongPinShowsTheAppsPinMessage() throws Exception {
        // The box refuses VerifyCode with its wrong-PIN status; the obtain-key screen shows the
        // result as it shows the legacy lockbox's.
        EKObtainKeyActivity screen = Robolectric.buildActivity(EKObtainKeyActivity.class).setup().get();
        // The wrong-PIN summary is handed to the screen as its delegate callback would hand it;
        // idling the looper then lets the screen update its status text.
        screen.onDeviceOperationCompleted(obtainKey(listedDevice(), "9999"));
        shadowOf(Looper.getMainLooper()).idle();

        String status = ((TextView) screen.findViewById(R.id.statusMessage)).getText().toString();
        assertTrue(status, status.contains(screen.getString(R.string.error_message_incorrect_pin)));
        assertFalse(box.isKeyReleased());
    }

    /** Scans until the box is listed from its advertisement, as the obtain-key screen does. */
    @NonNull
    private TRDevice listedDevice() throws Exception {
        // The scan may report null or an empty list before the advertisement is seen; only a
        // non-empty list ends the wait, and later reports are dropped by await's compareAndSet.
        ArrayList<TRDevice> devices = await(done -> EKFramework.sharedInstance().dkStartScan((list, error) -> {
            if (list != null && !list.isEmpty()) {
                done.accept(list);
            }
        }));
        assertEquals(1, devices.size());
        assertEquals("50001", devices.get(0).getSerialNumber());
        assertEquals("12 Elm Street", devices.get(0).getDeviceName());
        return devices.get(0);
    }

    @NonNull
    private EKDeviceSessionSummary obtainKey(@NonNull TRDevice device, @NonNull String pin) throws Exception {
        // Only completion matters here, so the other delegate callbacks do nothing.
        return await(done -> EKFramework.sharedInstance().dkObtainKey(device, pin, null, "Showing", new EKDeviceCommDelegate() {
            @Override public void onCommChannelFound(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onCommChannelConnected(@NonNull EKDeviceCommChannel commChannel) { }
            @Override public void onDirectKeyDeviceOperationStarted() { }

            @Override
            public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary) {
                done.accept(summary);
            }
        }));
    }

    /** Runs the call and runs the main looper, its clock moving on (the discovery timers), until it reports, for at most 60 s. */
    private static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        // The value is wrapped in an array so a null result, as authorizeKey's, still counts as
        // reported; compareAndSet keeps only the first report.
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept(value -> result.compareAndSet(null, new Object[] { value }));
        // Each round moves the main looper's clock 50 ms and sleeps 20 ms of real time, for at
        // most 60 s of real time; a 3 s discovery timer, for example, fires after about 60 rounds.
        for (long end = System.currentTimeMillis() + 60000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A call that never reported fails here with the message "finished" instead of returning
        // null.
        assertNotNull("finished", result.get());
        @SuppressWarnings("unchecked") T value = (T) result.get()[0];
        return value;
    }
}
