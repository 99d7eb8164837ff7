/*
 * Tests EKFramework on its own, with no activity started: two tests authorize a key code against
 * an ApiStubServer, and one feeds a GPS fix into Robolectric's LocationManager. The authorize
 * helper turns the framework's callback into a blocking call by pumping the main looper until the
 * callback runs. Each server test points the framework's API host at the stub's base URL before
 * authorizing and stops the stub in a finally block. The location test listens for the framework's
 * local broadcast and then reads the stored location back through getLocationManager().
 */
package com.brivono.fs.ekey.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivono.fs.ekey.framework.core.EKLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStubServer;
import supra.framework.SPError;
import supra.framework.SPServiceLevel;
import uu.toolbox.core.UUError;

/**
 * The framework on its own: authorizing through EKFramework against the API stand-in stores the
 * key's claims and key config; a fix fed to Android's LocationManager reaches EKLocationManager's
 * listeners through the Play services location stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EKFrameworkAuthorizeLocationTest {

    /**
     * Returns the error passed to the callback, so null means the authorization succeeded. The
     * main looper is idled in a loop because the callback can arrive as a posted task. The polling
     * would never let that task run if the test only waited.
     */
    private static UUError authorize(String code) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> result = new AtomicReference<>();
        EKFramework.sharedInstance().authorizeKey(code, error -> {
            result.set(error);
            done.set(true);
        });
        // Polls every 20 ms until the callback has run or 20000 ms have passed. If the deadline
        // passes first, the assertion below fails with its message instead of leaving the test
        // hanging.
        for (long end = System.currentTimeMillis() + 20000; !done.get() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("authorization finished", done.get());
        return result.get();
    }

    @Test
    public void heldCodeAuthorizesAndStoresTheKeyConfig() throws Exception {
        ApiStubServer server = ApiStubServer.start(0);
        try {
            EKFramework framework = EKFramework.sharedInstance();
            framework.setApiHost(server.getBaseUrl());
            assertNull(authorize("PROKEY2345"));

            assertTrue(framework.isAuthorized());
            assertTrue(framework.isKeyUpdated());
            assertEquals(SPServiceLevel.Pro, framework.getServiceLevel());
            // the stand-in's KeyConfig: Pro member data, and its own host as the DNS
            assertTrue(framework.isBuyerModuleEnabled());
            assertTrue(framework.isListingRosterSupported());
            assertFalse(framework.isUpgradeToProEnabled());
            assertEquals(server.getBaseUrl(), framework.getApiHost());
            // Exactly one keyInfo upload reached the stub during this authorization.
            assertEquals(1, server.store().uploaded("keyInfo").size());
        } finally {
            // Stopping the stub in finally keeps a failed assertion from leaving it running into
            // the next test.
            server.stop();
        }
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        ApiStubServer server = ApiStubServer.start(0);
        try {
            EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
            // The stub refuses a code it does not hold with AuthorizationInvalidated. No
            // authorization is left behind afterwards.
            assertEquals(SPError.AuthorizationInvalidated, authorize("ABCDEFGHJK").getCode());
            assertFalse(EKFramework.sharedInstance().isAuthorized());
        } finally {
            server.stop();
        }
    }

    @Test
    public void locationFixReachesTheLocationListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before startLocationUpdates, which runs with them
        // already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AtomicReference<Location> heard = new AtomicReference<>();
        // The receiver is registered before updates start, so the first broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.set(intent.getParcelableExtra(EKLocationManager.EK_LOCATION_EXTRA));
            }
        }, new IntentFilter(EKLocationManager.EK_LOCATION_CHANGED_EVENT));

        EKFramework.sharedInstance().startLocationUpdates(true);
        // Idling here runs any registration work the start posted, before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8017);
        fix.setLongitude(-89.6436);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // A second idle delivers the fix and the resulting local broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("no listener heard the fix", heard.get());
        assertEquals(39.8017, heard.get().getLatitude(), 1e-6);
        // The longitude is read from the location manager's stored fix rather than the broadcast,
        // so both delivery paths are checked.
        assertEquals(-89.6436, EKFramework.sharedInstance().getLocationManager().getLocation().getLongitude(), 1e-6);
    }
}
