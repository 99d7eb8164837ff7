package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivono.fs.ekey.framework.EKFramework;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import apistub.ApiStubServer;

/**
 * TRFramework as the app joins it: EKApplication's start initializes it on the SQLCipher stand-in,
 * and the Initial sync's DK step authorizes it with the Pro key's direct-key record (Key/CoreAuthCode)
 * at the record's SyncUrl, the API stand-in's /tr routes, then syncs the key's credentials through
 * TRServer. The settings (TRConfig rows) and cookies (AuthCookie rows) are read back through
 * TRFramework and EKFramework.
 */
@RunWith(RobolectricTestRunner.class)
public class TRFrameworkSyncTest {

    /** The Pro key's KPin in seed.json. */
    private static final byte[] KPIN = { 0x00, 0x00, (byte) 0xA5, (byte) 0xC3, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88,
            (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC };

    private ApiStubServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiStubServer.start(0);
        EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the call and idles the main looper until it reports, for at most 60 s. */
    private static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept(value -> result.set(new Object[] { value }));
        for (long end = System.currentTimeMillis() + 60000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("finished", result.get());
        @SuppressWarnings("unchecked") T value = (T) result.get()[0];
        return value;
    }

    private static TRError credentialSync(TRFramework framework) throws Exception {
        return await(done -> {
            TRSyncRequest request = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeCredentials);
            request.setSyncCompletedCallback(done::accept);
            framework.requestSyncWithServer(request);
        });
    }

    private static ArrayList<TRDevice> devices() throws Exception {
        return await(done -> EKFramework.sharedInstance().dkGetData((devices, owners, permissions) -> done.accept(devices)));
    }

    @Test
    public void dkAuthorizationAndCredentialSyncStoreWhatTheServerHolds() throws Exception {
        TRFramework framework = TRFramework.sharedInstance();
        assertNotNull("initFramework ran in EKFramework's start", framework);
        assertNull(framework.getLocalDeviceSerialNumber());

        // Authorization: the Initial sync's DK step authorizes and syncs TRFramework.
        assertNull(await(done -> EKFramework.sharedInstance().authorizeKey("PROKEY2345", done::accept)));

        // Settings: the sync URL (the stand-in itself), the key's serial, the server's sync token.
        assertEquals(server.getBaseUrl(), framework.getSyncUrl());
        assertEquals("31415926", framework.getLocalDeviceSerialNumber());
        TRDatabase db = TRDatabase.getInstance();
        assertEquals("31415926-1", db.getSyncToken());
        assertEquals(1, db.getServerApiVersion());

        // Cookies: identity (system code 2718), configuration (the KPin) and one device per keybox.
        assertEquals("00000A9E", framework.getLocalDeviceSystemCode());
        assertArrayEquals(KPIN, db.getConfigCookieKey());
        ArrayList<TRDevice> devices = devices();
        assertEquals(1, devices.size());
        assertEquals("50001", devices.get(0).getSerialNumber());
        assertEquals("12 Elm Street", devices.get(0).getDeviceName());

        // The server's records change: a credential sync replaces the stored cookies.
        server.store().add("keyboxes", new JSONObject().put("authCode", "PROKEY2345").put("SerialNumber", 50002).put("ListingAddress", "400 Oak Avenue #5"));
        assertNull(credentialSync(framework));
        assertEquals(2, devices().size());
        assertEquals("31415926-2", db.getSyncToken());

        // A server that no longer knows the authorization rejects the sync; stale cookies go, the
        // identity and configuration stay.
        server.store().findKeyByCode("PROKEY2345").getJSONObject("dk").put("Pin", "1357");
        TRError error = credentialSync(framework);
        assertNotNull(error);
        assertEquals(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated, error.getErrorCode());
        assertTrue(devices().isEmpty());
        assertEquals("00000A9E", framework.getLocalDeviceSystemCode());
    }

    @Test
    public void failedCredentialSyncKeepsTheLastCredentialSyncTime() throws Exception {
        TRFramework framework = TRFramework.sharedInstance();
        assertNull(await(done -> EKFramework.sharedInstance().authorizeKey("PROKEY2345", done::accept)));
        TRDatabase db = TRDatabase.getInstance();
        long lastSync = db.getLastCredentialSyncTime();
        assertTrue(lastSync > 0);

        // The sync server goes away: the credential sync fails on the network, not by rejection.
        server.stop();
        server = ApiStubServer.start(0);
        Thread.sleep(5);
        assertNotNull(credentialSync(framework));
        assertEquals(lastSync, db.getLastCredentialSyncTime());
    }
}
