package com.brivono.fs.ekey.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.core.AuthorizationCode;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.Tracking;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.heartbeat.AndroidHeartbeatClient;
import com.brivono.fs.ekey.heartbeat.HeartbeatSummary;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.tools.DateTools;

import android.os.Environment;

import java.io.StringReader;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowEnvironment;

import dsstub.DsStubServer;
import dsstub.DsStubStore;

/**
 * The older program's activation job: a valid authorization code initializes the key, and the
 * app's AndroidDSClient authorizes, syncs and acknowledges against the DS stand-in (dsstub), which
 * leaves the key updated for today with the stand-in's key config and messages; the next Update
 * answers the sync-code challenge and brings roster, listings and the showings on the key's
 * keyboxes; a heartbeat then reports a new showing the stand-in holds. A code with a wrong digit
 * is refused by the app's own AuthorizationCode.parse.
 */
@RunWith(DSClientActivationTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DSClientActivationTest
{
    /**
     * android-all carries a few org.apache.http classes of its own (conn.ssl.SSLSocketFactory...),
     * which clash with the served httpclient 4.5 that the older clients use; those classes are
     * taken from the class path instead.
     */
    public static class Runner extends RobolectricTestRunner
    {
        public Runner(Class<?> testClass) throws InitializationError
        {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
        {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
        }
    }

    private DsStubServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    /** Activates key 1234567 of the seed with an issued authorization code and runs the first (full) sync. */
    private DSClient activate(LocalDatabase[] dbOut) throws Exception
    {
        server = DsStubServer.start(0, DsStubStore.fromFile(DsStubServer.DEFAULT_SEED));
        DsStubServer.trustStandIn();
        System.setProperty("ekey.dns", server.getDns());
        String code = server.getStore().issueAuthorizationCode(1234567);
        // Pro downloads go to the MLS database on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidFactory.initFactory(RuntimeEnvironment.getApplication());

        char wrongDigit = (code.charAt(29) == '0') ? '1' : '0';
        assertNull(AuthorizationCode.parse(code.substring(0, 29) + wrongDigit));
        AuthorizationCode authorizationCode = AuthorizationCode.parse(code);
        assertNotNull(authorizationCode);

        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        assertEquals(0, db.initializeKey(authorizationCode));
        KeyConfig config = new KeyConfig();
        db.getKeyConfig(config);
        // As the Edit DNS setting does, in case CoreTools read "ekey.dns" before this test.
        config.dns = server.getDns();
        db.setKeyConfig(config);

        DSClient client = AndroidFactory.getFactory().getDataServicesClient();
        client.launchType = DSClient.LAUNCH_TYPE_MANUAL_FULL;
        client.run();
        dbOut[0] = db;
        return client;
    }

    @Test
    public void activationWithAuthorizationCodeSyncs() throws Exception
    {
        LocalDatabase[] db = new LocalDatabase[1];
        DSClient client = activate(db);

        assertEquals(0, client.syncSummary.exitCode);
        assertTrue(db[0].isKeyUpdated());
        KeyConfig config = new KeyConfig();
        db[0].getKeyConfig(config);
        assertEquals('I', config.serviceLevel);
        assertEquals(server.getDns(), config.dns);
        assertEquals(2, db[0].getAllMessages().size());

        // The key is Pro ('I') now, so an Update also brings the roster, the listings and the
        // showings on its keyboxes; the second session answers the sync-code challenge with the
        // token the first one stored.
        client.launchType = DSClient.LAUNCH_TYPE_MANUAL_UPDATE;
        client.run();
        assertEquals(0, client.syncSummary.exitCode);
        assertEquals(1, db[0].getAllShowings().size());
        assertEquals(3, db[0].getRosterCount());
        assertEquals(3, db[0].getListingCount());
    }

    @Test
    public void downloadedCheckOwnerSettingTurnsOnNoOtherKeyboxSetting() throws Exception
    {
        LocalDatabase[] db = new LocalDatabase[1];
        DSClient client = activate(db);
        // the key's keybox now asks for its owner to be checked before programming and releasing the shackle
        server.getStore().keyboxes.get(30001001L).settings.put("CheckOwnerForProgramming", "1");
        server.getStore().keyboxes.get(30001001L).settings.put("CheckOwnerForReleaseShackle", "1");
        client.launchType = DSClient.LAUNCH_TYPE_MANUAL_UPDATE;
        client.run();
        assertEquals(0, client.syncSummary.exitCode);

        KeyboxSnapshot snapshot = db[0].getKeyboxSnapshot(30001001);
        assertTrue(snapshot.getOpFlag(KeyboxSnapshot.OP_FLAG_CHECK_OWNER_FOR_PROGRAMMING));
        assertTrue(snapshot.getOpFlag(KeyboxSnapshot.OP_FLAG_CHECK_OWNER_FOR_RELEASE_SHACKLE));
        assertFalse(snapshot.isCbsRequired());
        assertFalse(snapshot.isTimedAccessEnabled());
    }

    @Test
    public void cookiesDownloadedAsIndentedXmlAreAllStored() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidFactory.initFactory(RuntimeEnvironment.getApplication());
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();

        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader("<SecurityCookies>\n  <Cookie>\n    <CookieData>0102030405</CookieData>\n  </Cookie>\n"
            + "  <Cookie>\n    <CookieData>0A0B0C0D0E</CookieData>\n  </Cookie>\n</SecurityCookies>"));
        Document document = new Document();
        document.parse(parser);
        new DownloadCookiesISP(db).parseDownloadData(document.getRootElement());

        assertEquals(2, db.getAllRawCookies().size());
    }

    @Test
    public void heartbeatReportsNewShowing() throws Exception
    {
        LocalDatabase[] db = new LocalDatabase[1];
        assertEquals(0, activate(db).syncSummary.exitCode);
        // Another key opens this key's keybox after the sync.
        server.getStore().addTracking(2345678, 30001001, 0, System.currentTimeMillis());

        HeartbeatSummary[] summary = new HeartbeatSummary[1];
        IEventListener listener = new IEventListener()
        {
            public void postEvent(Event event)
            {
                summary[0] = (HeartbeatSummary)event.eventArgs;
            }

            public void sendEvent(Event event)
            {
                postEvent(event);
            }
        };
        new AndroidHeartbeatClient(listener, db[0]).run();

        assertEquals(0, summary[0].exitCode);
        assertEquals(1, summary[0].showingNotificationCount);
        assertEquals(0, summary[0].messagesCount);
    }

    @Test
    public void heartbeatKeepsAShowingRecordedWhileItRuns() throws Exception
    {
        LocalDatabase[] db = new LocalDatabase[1];
        assertEquals(0, activate(db).syncSummary.exitCode);
        // The key opens a keybox before the heartbeat, and another while the heartbeat waits for its answer.
        db[0].addTracking(showing(30001001));
        new AndroidHeartbeatClient(null, db[0])
        {
            @Override
            protected int receive()
            {
                db[0].addTracking(showing(30001002));
                return super.receive();
            }
        }.run();

        // The one sent is removed; the one the heartbeat did not carry waits for the next.
        Vector pending = db[0].getAllPendingShowingUploads();
        assertEquals(1, pending.size());
        assertEquals(30001002, ((Tracking)pending.elementAt(0)).keyBoxSerial);
    }

    private static Tracking showing(long keyboxSerial)
    {
        Tracking tracking = new Tracking();
        tracking.action = Tracking.ACTION_OBTAIN_KEY;
        tracking.keySerial = 1234567;
        tracking.keyBoxSerial = keyboxSerial;
        tracking.keyBoxTime = DateTools.formatCompressed(DateTools.now());
        tracking.keyTime = tracking.keyBoxTime;
        return tracking;
    }
}
