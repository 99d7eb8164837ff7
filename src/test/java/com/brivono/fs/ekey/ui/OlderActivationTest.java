package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.OlderUiDrive.awaitEngineIdle;
import static com.brivono.fs.ekey.ui.OlderUiDrive.back;
import static com.brivono.fs.ekey.ui.OlderUiDrive.click;
import static com.brivono.fs.ekey.ui.OlderUiDrive.shutDown;
import static com.brivono.fs.ekey.ui.OlderUiDrive.texts;
import static com.brivono.fs.ekey.ui.OlderUiDrive.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.IEventHandler;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.heartbeat.HeartbeatClient;
import com.brivono.fs.ekey.server.AndroidDSClient;
import com.brivono.fs.ekey.server.DSClientActivationTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import dsstub.DsStubServer;
import dsstub.DsStubStore;

/**
 * The older program's activation job outside demo mode, driven from its own start (SplashViewActivity):
 * Activate Key, the data plan, the authorization code typed on the code screen's keypad (a wrong code is
 * refused there), then Authorize syncs against the DS stand-in (dsstub) and Home shows the authorized Pro
 * key; Update key brings the stand-in's listings and messages, which show on their screens. A key whose seed
 * record sets the heartbeat's reset flag is reset by its first heartbeat.
 * The screens are driven by OlderUiDrive, as in OlderDemoModeTest.
 */
@RunWith(DSClientActivationTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OlderActivationTest {

    private static final long TIMEOUT_MS = 30000;

    /** One stand-in a test class: CoreTools reads its address ("ekey.dns") once. */
    private static DsStubServer server;

    /** Conditions are checked with the engine idle. */
    private final OlderUiDrive drive = new OlderUiDrive(TIMEOUT_MS, true);

    @Before
    public void setUp() throws Exception {
        shutDown();
        if (server == null) {
            server = DsStubServer.start(0, DsStubStore.fromFile(DsStubServer.DEFAULT_SEED));
            DsStubServer.trustStandIn();
            System.setProperty("ekey.dns", server.getDns());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        shutDown();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void activationWithAuthorizationCodeSyncsAndReachesHomeAuthorized() throws Exception {
        String code = server.getStore().issueAuthorizationCode(1234567);
        Activity enter = drive.openCodeScreen();

        // a wrong last digit: the app's own parse refuses it, the code screen stays without its OK mark
        String wrong = code.substring(0, 29) + (code.charAt(29) == '0' ? '1' : '0');
        typeCode(enter, wrong);
        assertEquals(wrong.substring(25), ((TextView) enter.findViewById(R.id.auth6)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitEngineIdle(System.currentTimeMillis() + 5000);
        assertFalse(enter.isFinishing());
        assertEquals(R.drawable.field_invalid, shadowOf(((ImageView) enter.findViewById(R.id.KeyExpiredImage)).getDrawable()).getCreatedFromResId());
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        assertFalse(db.isKeyInitialized());

        // the keypad's Clear empties the last field; the right digit makes the code parse
        shadowOf(enter).setCurrentFocus(enter.getWindow().getCurrentFocus());
        click(enter, R.id.KeyNumberClear);
        typeCode(enter, code.substring(25));
        Activity authorize = drive.waitFor(AuthorizeViewActivity.class, UiTools.AUTHORIZE_TAP_TO_FINISH);
        assertTrue(db.isKeyInitialized());
        click(authorize, R.id.NextButton);

        drive.waitForHome();
        assertTrue(db.hasCookie(1));
        assertTrue(db.isKeyUpdated());
        assertTrue(AndroidFactory.getFactory().getDataServicesClient() instanceof AndroidDSClient);
    }

    @Test
    public void updateKeyStoresTheListingsAndMessagesThatShowOnTheirScreens() throws Exception {
        Activity home = drive.activate(server.getStore().issueAuthorizationCode(1234567));
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();

        click(home, R.id.UpdateKeyButton);
        click(drive.waitFor(SyncViewActivity.class, "Your key has been updated."), R.id.DoneButton);
        // the sync stored the stand-in's messages: the app offers them, and its message screen lists them
        click(drive.waitFor(MessageViewActivity.class, UiTools.POST_SYNC_MESSAGES_PROMPT), R.id.MessageViewButton1);
        Activity messages = drive.waitFor(MessageSummaryActivity.class, "Open house Sunday");
        assertTrue(texts(messages).contains("Dues & fees"));
        assertEquals(2, db.getAllMessages().size());
        // a message's row opens it
        EKUiWalk.tap(messages, "Open house Sunday");
        back(drive.waitFor(MessageDetailActivity.class, "Open house at 12 Oak St on Sunday, 1-4 PM."));
        back(messages);

        // the Pro key's listings
        home = drive.waitForHome();
        assertEquals(3, db.getListingCount());
        click(home, R.id.ListingsButton);
        ListView menu = drive.waitFor(ListingHomeViewActivity.class, UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH).findViewById(R.id.listingHomeList);
        Finger.tap(menu.getChildAt(0));
        Activity search = drive.waitFor(ListingSearchViewActivity.class, "3 Listings");
        ((EditText) search.findViewById(R.id.listingSearchText)).setText("Elm");
        drive.waitFor(ListingSearchViewActivity.class, "7 Elm Ave");
    }

    @Test
    public void accessKeysProDemoShowsTheDemoListingsHotsheetsRosterShowingsAndMarketArea() throws Exception {
        // an Access key: its sync stores the demo pro data, and its Home offers the Pro demo
        server.getStore().key(2345678).serviceLevel = 'A';
        typeCode(drive.openCodeScreen(), server.getStore().issueAuthorizationCode(2345678));
        click(drive.waitFor(AuthorizeViewActivity.class, UiTools.AUTHORIZE_TAP_TO_FINISH), R.id.NextButton);
        // the sync also stored the stand-in's one message for this key, which the app offers
        click(drive.waitFor(MessageViewActivity.class, UiTools.POST_SYNC_MESSAGES_PROMPT), R.id.MessageViewButton2);
        click(drive.waitForHome(UiTools.APP_TITLE), R.id.ProDemoButton);
        click(drive.waitFor(MessageViewActivity.class, UiTools.DEMO_MODE_PRO_MESSAGE), R.id.MessageViewButton1);
        Activity demo = drive.waitFor(ProDemoViewActivity.class, UiTools.EDATA_PRO_DEMO);

        click(demo, R.id.ListingsButton);
        ListView menu = drive.waitFor(ListingHomeViewActivity.class, UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH).findViewById(R.id.listingHomeList);
        Finger.tap(menu.getChildAt(0));
        back(drive.waitFor(ListingSearchViewActivity.class, "4 Listings"));
        back(drive.waitFor(ListingHomeViewActivity.class, UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH));

        // Hotsheets shares the Listings button's id and opens straight on the hotsheet listings
        ArrayList<View> listings = new ArrayList<>();
        demo.getWindow().getDecorView().findViewsWithText(listings, UiTools.LISTING_SEARCH_MENU_HOTSHEETS, View.FIND_VIEWS_WITH_TEXT);
        Finger.tap(((View) listings.get(0).getParent()).findViewById(R.id.ListingsButton));
        Activity hotsheets = drive.waitFor(ListingSearchViewActivity.class, "456 Oak Avenue");
        assertTrue(texts(hotsheets).contains("789 Pine Road"));
        assertFalse(texts(hotsheets).contains("123 Main Street"));
        back(hotsheets);
        back(drive.waitFor(ListingHomeViewActivity.class, UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH));

        click(demo, R.id.RosterButton);
        Activity roster = drive.waitFor(RosterSearchViewActivity.class, "4 Agents");
        ((EditText) roster.findViewById(R.id.rosterSearchText)).setText("Buy");
        back(drive.waitFor(RosterSearchViewActivity.class, "Chris"));

        click(demo, R.id.ShowingsButton);
        // the showing's time, as the download stores it, finds its feedback
        Activity showings = drive.waitFor(ShowingsViewActivity.class, "123 Main Street");
        assertEquals(View.VISIBLE, showings.findViewById(R.id.showingFeedbackIcon).getVisibility());
        // a showing's row opens it, with its feedback
        EKUiWalk.tap(showings, "123 Main Street");
        back(drive.waitFor(ShowingsDetailsViewActivity.class, UiTools.FEEDBACK_INTEREST_LABEL));
        back(showings);

        // the market area screen refreshes it through the demo market-area client, which returns the stored one
        click(demo, R.id.MarketAreaButton);
        drive.waitFor(MarketAreaSyncViewActivity.class, "");
        drive.waitFor(() -> drive.screens.stream().noneMatch(s -> s.get() instanceof MarketAreaSyncViewActivity && !s.get().isFinishing()));
        Activity area = drive.waitFor(ConfigureMarketAreaViewActivity.class, "North");
        assertTrue(texts(area).contains("Residential"));
        // the areas' row opens their choices, where a choice's row unticks it
        Finger.tap(area.findViewById(R.id.MultilineText));
        Activity areas = drive.waitFor(ConfigureSearchEnumViewActivity.class, "South");
        CheckBox south = ((View) EKUiWalk.find(areas.getWindow().getDecorView(), "South").getParent()).findViewById(R.id.configureSearchEnumCheckbox);
        assertTrue(south.isChecked());
        EKUiWalk.tap(areas, "South");
        drive.waitFor(() -> !south.isChecked());
    }

    @Test
    public void heartbeatCarryingTheSeedsResetFlagResetsTheKey() throws Exception {
        DsStubStore.Key key = server.getStore().key(3456789);
        assertEquals(HeartbeatClient.DOWNLOAD_BIT_RESET_KEY, key.statusFlags); // set by the seed
        drive.activate(server.getStore().issueAuthorizationCode(3456789));

        // the heartbeat falls due (its alarm's receiver posts this event) and its answer brings the reset: the
        // key is reset and the program shuts itself down, which here ends at this handler instead of the JVM's exit
        AtomicBoolean shutDown = new AtomicBoolean();
        AndroidFactory.getFactory().getEventEngine().addHandler(new IEventHandler() {
            public void activate() {
            }

            public void deactivate() {
            }

            public boolean handleEvent(Event event) {
                shutDown.compareAndSet(false, event.eventCode == 0);
                return event.eventCode == 0;
            }
        });
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        AndroidFactory.getFactory().getEventListener().postEvent(new Event(4));
        drive.waitFor(shutDown::get);
        assertFalse(db.isKeyInitialized());
        assertEquals(0, key.statusFlags); // delivered once
    }
}
