package apistub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivono.fs.ekey.framework.EKFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import supra.framework.SPError;
import supra.framework.SPServiceLevel;

import uu.toolbox.core.UUError;

/**
 * Authorizes the app through EKFramework against the API stand-in, reached through the app's own
 * API-host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiStubAuthorizeTest {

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

    private UUError authorize(String code) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> result = new AtomicReference<>();
        EKFramework.sharedInstance().authorizeKey(code, error -> {
            result.set(error);
            done.set(true);
        });
        for (long end = System.currentTimeMillis() + 60000; !done.get() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("authorization finished", done.get());
        return result.get();
    }

    @Test
    public void heldCodeAuthorizesWithItsServiceLevel() throws Exception {
        assertNull(authorize("PROKEY2345"));

        EKFramework framework = EKFramework.sharedInstance();
        assertTrue(framework.isAuthorized());
        assertEquals(SPServiceLevel.Pro, framework.getServiceLevel());
        assertEquals(server.getBaseUrl(), framework.getApiHost());
        assertEquals(1, server.store().uploaded("keyInfo").size());
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        UUError error = authorize("ABCDEFGHIJ");

        assertEquals(SPError.AuthorizationInvalidated, error.getCode());
        assertFalse(EKFramework.sharedInstance().isAuthorized());
    }
}
