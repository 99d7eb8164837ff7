package com.brivono.fs.ekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.core.EKCamera;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.trframework.TRFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supra.framework.logging.SPLog;

/**
 * Robolectric creates the manifest's EKApplication before the test; onCreate must have run to its
 * end: logging, EKFramework (EKDatabase and TRFramework on the SQLCipher stand-in), EKStrings and
 * EKCamera.
 */
@RunWith(RobolectricTestRunner.class)
public class EKApplicationTest
{
    @Test
    public void onCreateRunsWhole()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EKApplication);
        assertNotNull(SPLog.sharedLogStorage());
        assertNotNull(TRFramework.sharedInstance());
        assertNotNull(EKCamera.sharedInstance());

        EKFramework framework = EKFramework.sharedInstance();
        assertNotNull(framework);
        assertNotNull(framework.getLocationManager());

        // The secure storage lives in the SQLCipher stand-in's database.
        assertEquals(framework.defaultApiHost(), framework.getApiHost());
        framework.setApiHost("localhost:8080");
        assertEquals("localhost:8080", framework.getApiHost());
    }
}
