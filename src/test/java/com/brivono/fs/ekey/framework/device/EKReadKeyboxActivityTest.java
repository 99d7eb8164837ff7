/*
 * Seeds the framework database with three cookies and a KPin, then installs one simulated box
 * given the same system code, key number and KPin. readKeyboxActivity is run and the main looper
 * is pumped until the delegate's onDeviceOperationCompleted hands back a summary. setUp must
 * finish before readActivity runs, because the box has to be installed on SimulatedRadio before
 * the session starts. The code passed to readActivity is the only value that differs from what the
 * box expects.
 */
package com.brivono.fs.ekey.framework.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKCookieParser;
import com.brivono.fs.ekey.framework.data.EKDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import supra.framework.db.SPSecureStorageKeys;
import uu.toolbox.bluetooth.sim.SimulatedKeybox;
import uu.toolbox.bluetooth.sim.SimulatedRadio;

/**
 * Read keybox activity through EKFramework against the simulated keybox: a wrong shackle code
 * ends with the box's IncorrectShackle status (the right one is walked in KeyboxJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EKReadKeyboxActivityTest
{
    private static final long BOX_SERIAL = 20481234L;
    private static final long SYSTEM_CODE = 0x00A1B2C3L;
    private static final long KEY_SERIAL = 7654321L;
    private static final int KEY_NUMBER = 3;
    /**
     * The same array goes to secure storage and to the box, so both sides hold identical bytes.
     */
    private static final byte[] KPIN = { 0x00, 0x00, 0x12, 0x34, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

    private SimulatedKeybox box;

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions, turns location on and enables the shadow adapter before any
        // session starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        EKDatabase database = EKFramework.sharedInstance().getDatabase();
        database.addCookie(EKCookieParser.parseCookie(cookie(1, 0x00, KEY_SERIAL, 20)));
        // the configuration cookie's window runs from a day before now to a day after (15-minute units since 2000)
        byte[] configurationCookie = cookie(2, 0x01, 0, 32);
        // 96 units of 15 minutes are 1440 minutes, which is exactly one day on each side of now.
        long now = (System.currentTimeMillis() - 946684800000L) / 900000L;
        for (int i = 0; i < 3; i++)
        {
            // Each bound is written as three bytes, high byte first: for i = 0, 1 and 2 the shift
            // is 16, 8 and 0. The start fills bytes 26 to 28 and the end fills bytes 29 to 31,
            // inside the 32-byte cookie.
            configurationCookie[26 + i] = (byte) ((now - 96) >>> (16 - 8 * i));
            configurationCookie[29 + i] = (byte) ((now + 96) >>> (16 - 8 * i));
        }
        database.addCookie(EKCookieParser.parseCookie(configurationCookie));
        byte[] systemCodeCookie = cookie(3, 0x31, SYSTEM_CODE, 40);
        // Byte 32 of the 40-byte system-code cookie carries the key number, the same KEY_NUMBER
        // that is given to the box.
        systemCodeCookie[32] = KEY_NUMBER;
        database.addCookie(EKCookieParser.parseCookie(systemCodeCookie));
        database.setSecureBlob(SPSecureStorageKeys.KPin, KPIN);

        box = new SimulatedKeybox(app, "00:17:55:AA:BB:01", BOX_SERIAL, SYSTEM_CODE, KEY_NUMBER, KEY_NUMBER, KPIN);
        // The box accepts "2468", while the test sends "1357".
        box.setShackleCode("2468");
        box.addActivity(new SimulatedKeybox.Activity(SimulatedKeybox.OP_OBTAIN_KEY, 1111L, 1700000000000L, "Ann Agent^5550100"));
        box.addActivity(new SimulatedKeybox.Activity(SimulatedKeybox.OP_RELEASE_SHACKLE, 2222L, 1700003600000L, "Bob Broker^5550101"));
        // Removed again in tearDown, so a box installed for one test does not stay installed for
        // the next.
        SimulatedRadio.install(box);
    }

    @After
    public void tearDown()
    {
        SimulatedRadio.uninstallAll();
    }

    @Test
    public void wrongShackleCodeIsRefusedByTheBox()
    {
        EKDeviceSessionSummary summary = readActivity("1357");

        assertEquals(36978, summary.exitCode);
        // The box holds two activity records, yet none come back once it refuses the code.
        assertEquals(0, summary.activity.size());
    }

    @NonNull
    private EKDeviceSessionSummary readActivity(@NonNull String code)
    {
        AtomicReference<EKDeviceSessionSummary> result = new AtomicReference<>();
        EKFramework.sharedInstance().readKeyboxActivity(code, false, "test-session", new EKDeviceCommDelegate()
        {
            // Only the completion callback matters; the other stages are ignored.
            @Override public void onCommChannelFound(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onRPLinkEstablished(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onDeviceLinkEstablished(@NonNull EKDeviceCommChannel channel) { }
            @Override public void onCommChannelConnected(@NonNull EKDeviceCommChannel commChannel) { }
            @Override public void onDirectKeyDeviceOperationStarted() { }

            @Override
            public void onDeviceOperationCompleted(@NonNull EKDeviceSessionSummary summary)
            {
                result.set(summary);
            }
        });

        // Each idle pass runs what is due on the main looper, and the loop stops early once a
        // summary arrives; 500 passes is the most it will wait.
        for (int i = 0; i < 500 && result.get() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull("the session did not end", result.get());
        return result.get();
    }

    /**
     * [number(2), type, length, serial or system code (4, big-endian), ...].
     */
    @NonNull
    private static byte[] cookie(int number, int type, long serialOrSystemCode, int length)
    {
        // Byte 0 stays zero, the high byte of the two-byte number. The length has to fit in the
        // single byte 3, and bytes from 8 on stay zero until the caller sets them.
        byte[] bytes = new byte[length];
        bytes[1] = (byte) number;
        bytes[2] = (byte) type;
        bytes[3] = (byte) length;
        for (int i = 0; i < 4; i++)
        {
            // Big-endian: shifts of 24, 16, 8 and 0 place SYSTEM_CODE 0x00A1B2C3 as 00 A1 B2 C3 in
            // bytes 4 to 7.
            bytes[4 + i] = (byte) (serialOrSystemCode >>> (24 - 8 * i));
        }

        return bytes;
    }
}
