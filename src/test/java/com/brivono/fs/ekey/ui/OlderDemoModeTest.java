/*
 * Each test boots the older program into demo mode through its real screens and then works one
 * feature, so the demo database, keybox and server clients stand in for a device and the data
 * services. Every step goes through OlderUiDrive: its static helpers click, go back or read a
 * screen's text, and the `drive` instance waits until a screen of a given class shows a given
 * text. `startDemoMode` must run first in each test, because it is the only path here to Home. The
 * program's state is held by AndroidFactory and its database, and `shutDown` clears it before and
 * after every test, so no test sees another's keyboxes, searches or sync log.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.OlderUiDrive.back;
import static com.brivono.fs.ekey.ui.OlderUiDrive.click;
import static com.brivono.fs.ekey.ui.OlderUiDrive.menu;
import static com.brivono.fs.ekey.ui.OlderUiDrive.shutDown;
import static com.brivono.fs.ekey.ui.OlderUiDrive.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.DemoKeyboxClient;
import com.brivono.fs.ekey.server.DemoDSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The older program's demo mode, driven from its own start (SplashViewActivity) by clicking its buttons
 * (OlderUiDrive).
 */
@RunWith(RobolectricTestRunner.class)
public class OlderDemoModeTest {

    /**
     * The bound passed to OlderUiDrive for each of its waits, which fail the test when it runs
     * out.
     */
    private static final long TIMEOUT_MS = 20000;

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh `screens` list, which
     * records the screens opened in order. The last two tests read that list.
     */
    private final OlderUiDrive drive = new OlderUiDrive(TIMEOUT_MS, false);

    @Before
    public void setUp() throws Exception {
        // Ending any program still running first means the splash screen starts against a new
        // factory and database.
        shutDown();
        // a device with a memory card, whose sounds can be played
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every sound source reports a 1000 ms duration and no preparation delay, so playing a
        // sound neither fails nor stalls a screen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        shutDown();
    }

    @Test
    public void demoModeOnTheLaunchScreenReachesHomeWithTheDemoKey() throws Exception {
        Activity home = startDemoMode();

        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        // Demo mode marks the key as demo, initialized and updated without any server, and the
        // factory swaps in the demo keybox and data-services clients checked below.
        assertTrue(db.isServiceLevelDemo());
        assertTrue(db.isKeyInitialized());
        assertTrue(db.isKeyUpdated());
        assertTrue(AndroidFactory.getFactory().getKeyboxClient() instanceof DemoKeyboxClient);
        assertTrue(AndroidFactory.getFactory().getDataServicesClient() instanceof DemoDSClient);

        // the demo key's boxes are in its inventory, and a box's row opens its details
        click(home, R.id.InventoryButton);
        // The count label confirms that the inventory holds the demo key's three boxes before the
        // row showing 40001000 is tapped.
        EKUiWalk.tap(drive.waitFor(KeyboxInventoryViewActivity.class, "3 Keyboxes"), "40001000");
        drive.waitFor(KeyboxDetailsViewActivity.class, "123 Main Street");
    }

    @Test
    public void obtainKeyRunsThroughTheDemoKeyboxToItsSummary() throws Exception {
        Activity home = startDemoMode();

        // every demo keybox carries the listing agent's business card
        Activity summary = obtainKey(home);
        assertTrue(texts(summary).contains("Demo Realty"));
    }

    @Test
    public void obtainKeyWithNoDemoKeyboxLeftEndsInAnError() throws Exception {
        Activity home = startDemoMode();
        // the demo key's boxes are gone from its inventory, so the demo keybox client has none to report
        AndroidFactory.getFactory().getDatabaseClient().deleteAllCommittedKeyboxSnapshots();

        click(home, R.id.ObtainKeyButton);
        Activity pin = drive.waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("1234");
        click(pin, R.id.BeginObtainKey);
        // The failure text is built from the menu label, so a change to that constant moves the
        // expected text with it.
        Activity progress = drive.waitFor(KeyboxProgressViewActivity.class, UiTools.HOME_MENU_OBTAIN_KEY + " failed");
        assertFalse(texts(progress).contains("Key obtained"));
    }

    /**
     * Runs Obtain Key with PIN 1234 and returns the summary screen. That screen is found by the
     * listing agent's name, which is on the demo keybox's business card.
     */
    private Activity obtainKey(Activity home) throws Exception {
        click(home, R.id.ObtainKeyButton);
        Activity pin = drive.waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("1234");
        click(pin, R.id.BeginObtainKey);

        Activity progress = drive.waitFor(KeyboxProgressViewActivity.class, "Key obtained");
        click(progress, R.id.DoneButton);
        return drive.waitFor(ObtainKeySummaryActivity.class, "Pat Agent");
    }

    @Test
    public void aSecondKeyboxActionRunsOnceTheFirstHasEnded() throws Exception {
        Activity home = startDemoMode();

        Activity summary = obtainKey(home);
        // The wait and the explicit return to the front put Home back in the resumed state that a
        // device would reach once the summary closes; clicks on Home before that point would not
        // be proven to run.
        back(summary);
        drive.waitFor(summary::isFinishing);
        drive.bringToFront(home);

        // the demo keybox is free again, so the next action runs rather than being refused as busy
        click(home, R.id.ReadKeyboxActivityButton);
        Activity shackle = drive.waitFor(EnterShackleCodeViewActivity.class, "");
        ((EditText) shackle.findViewById(R.id.ShackleCode)).setText("1234");
        click(shackle, R.id.BeginKeyboxOperationButton);
        drive.waitFor(KeyboxProgressViewActivity.class, "activity records read");
    }

    @Test
    public void readKeyboxActivityRunsThroughTheDemoKeyboxToItsSummary() throws Exception {
        Activity home = startDemoMode();
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();

        click(home, R.id.ReadKeyboxActivityButton);
        Activity shackle = drive.waitFor(EnterShackleCodeViewActivity.class, "");
        ((EditText) shackle.findViewById(R.id.ShackleCode)).setText("1234");
        click(shackle, R.id.BeginKeyboxOperationButton);

        // the demo keybox client reads one of the demo keyboxes, picked at random
        Activity progress = drive.waitFor(KeyboxProgressViewActivity.class, "activity records read");
        // The progress text names the keybox that was read, and its number is used to count that
        // box's activity records in the database. For example, "Keybox 40001000" with 5 stored
        // records must read "5 activity records read".
        Matcher keybox = Pattern.compile("Keybox (\\d+)").matcher(texts(progress));
        assertTrue(keybox.find());
        int records = db.getKeyboxActivity(Long.parseLong(keybox.group(1))).size();
        assertTrue(texts(progress).contains(records + " activity records read"));
        click(progress, R.id.DoneButton);
        // A box with zero records ends on a message screen instead of the summary, so both
        // outcomes are accepted.
        if (records > 0) {
            drive.waitFor(KeyboxActivitySummaryActivity.class, records + " Activity Record");
        } else {
            drive.waitFor(MessageViewActivity.class, UiTools.KEYBOX_NO_KEYBOX_ACTIVITY_AVAILABLE);
        }
    }

    @Test
    public void syncRunsThroughTheDemoServerToItsSummary() throws Exception {
        Activity home = startDemoMode();
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        // The sync log size is taken before the sync, so exactly one new entry is expected (2
        // entries before means 3 after).
        int logged = db.getSyncLog().size();

        click(home, R.id.UpdateKeyButton);
        Activity sync = drive.waitFor(SyncViewActivity.class, "Your key has been updated.");
        click(sync, R.id.DoneButton);
        drive.waitFor(sync::isFinishing);
        assertEquals(logged + 1, db.getSyncLog().size());
    }

    @Test
    public void helpOnAScreensTitleBarOpensItsHelpPage() throws Exception {
        click(startDemoMode(), R.id.AboutButton);
        click(drive.waitFor(AboutViewActivity.class, UiTools.ABOUT_LABEL_KEY_INFORMATION), R.id.ContextHelpButton);
        WebView page = drive.waitFor(ContextHelpViewActivity.class, "Help").findViewById(R.id.contextHelpWebView);
        // The help button opens the help page that belongs to the current screen, loaded from the
        // app's assets.
        assertEquals("file:///android_asset/about_help.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aScreenCreatedAgainAfterTheProcessEndedClosesAndTheProgramStartsAfresh() throws Exception {
        click(startDemoMode(), R.id.AboutButton);
        Activity about = drive.waitFor(AboutViewActivity.class, UiTools.ABOUT_LABEL_KEY_INFORMATION);
        // The number of screens opened before the restart marks where the new process's screens
        // begin in `drive.screens`.
        int opened = drive.screens.size();

        // the process ends while About shows, and the system creates About again from its intent in a new process
        shutDown();
        // Building About again from its saved intent, with the program shut down, stands for the
        // system restoring a screen in a new process, and that screen closes itself at once.
        Activity restored = Robolectric.buildActivity(AboutViewActivity.class, about.getIntent()).create().get();
        assertTrue(restored.isFinishing());

        // the program starts again at its first screen, as a demo key does at every start
        Activity launch = drive.waitFor(LaunchViewActivity.class, "Demo Mode");
        // The launch screen must have been opened after the restart, so it cannot be one of the
        // first `opened` entries.
        assertFalse(drive.screens.subList(0, opened).stream().anyMatch(screen -> screen.get() == launch));
    }

    @Test
    public void customSearchSearchesAndSavesASearchThatReopensAndIsDeleted() throws Exception {
        click(startDemoMode(), R.id.ListingsButton);
        Activity listings = drive.waitFor(ListingHomeViewActivity.class, UiTools.LISTING_SEARCH_MENU_CUSTOM_SEARCH);
        ListView menu = listings.findViewById(R.id.listingHomeList);
        // Row 0 is Quick Search; row 1, awaited through its label, opens the custom search form.
        Finger.tap(menu.getChildAt(1));
        Activity search = drive.waitFor(ListingAdvSearchViewActivity.class, UiTools.LISTING_ADVANCED_SEARCH_CRITERIA_LABEL);

        // three bedrooms or more: the demo listings with 3 and 4 match, those with 2 and none don't
        ArrayList<View> beds = new ArrayList<>();
        search.getWindow().getDecorView().findViewsWithText(beds, "Beds", View.FIND_VIEWS_WITH_TEXT);
        Finger.tap(beds.get(0));
        // Child 3 of the bedroom choices is the one that shows "3+", and the next wait confirms
        // that the form took it.
        Finger.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(3));
        drive.waitFor(ListingAdvSearchViewActivity.class, "3+");
        // The title button runs the search with the chosen criteria.
        click(search, R.id.ContextTitleButton);
        Activity results = drive.waitFor(ListingSearchViewActivity.class, "789 Pine Road");
        assertTrue(texts(results).contains("123 Main Street"));
        assertFalse(texts(results).contains("456 Oak Avenue"));
        back(results);
        drive.waitFor(results::isFinishing);

        click(search, R.id.SaveButton);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.customSearchNameInput)).setText("Family homes");
        Finger.tap(save.getButton(DialogInterface.BUTTON_POSITIVE));
        drive.waitFor(ListingHomeViewActivity.class, "Family homes");

        // the saved search's row runs it; its edit icon reopens it with its criteria, and its Delete, confirmed, removes it
        Finger.tap(menu.getChildAt(5));
        results = drive.waitFor(ListingSearchViewActivity.class, "789 Pine Road");
        assertFalse(texts(results).contains("456 Oak Avenue"));
        back(results);
        drive.waitFor(results::isFinishing);
        // The row's right icon edits the search instead of running it, and the form shows the
        // stored "3+".
        Finger.tap(menu.getChildAt(5).findViewById(R.id.listingHomeRightIcon));
        Activity saved = drive.waitFor(ListingAdvSearchViewActivity.class, "Family homes");
        assertTrue(texts(saved).contains("3+"));
        click(saved, R.id.DeleteButton);
        click(drive.waitFor(MessageViewActivity.class, "Delete the saved search \"Family homes\"?"), R.id.MessageViewButton1);
        // The row leaves the listings menu only after the confirmation is handled, and the profile
        // is then checked gone from the database too.
        drive.waitFor(() -> !texts(listings).contains("Family homes"));
        assertFalse(AndroidFactory.getFactory().getDatabaseClient().doesProfileExist("Family homes"));
    }

    @Test
    public void clearAllOnAFilteredAreaListClearsOnlyTheShownAreas() throws Exception {
        click(startDemoMode(), R.id.MarketAreaButton);
        Finger.tap(drive.waitFor(ConfigureMarketAreaViewActivity.class, "North").findViewById(R.id.MultilineText));
        Activity areas = drive.waitFor(ConfigureSearchEnumViewActivity.class, "South");

        // the list filtered to South, whose Clear All clears South alone
        ((EditText) areas.findViewById(R.id.configureSearchEnumSearchText)).setText("South");
        drive.waitFor(() -> !texts(areas).contains("North"));
        menu(areas, "Clear All");
        ((EditText) areas.findViewById(R.id.configureSearchEnumSearchText)).setText("");
        drive.waitFor(() -> texts(areas).contains("North"));
        assertTrue(areaBox(areas, "North").isChecked());
        assertFalse(areaBox(areas, "South").isChecked());
    }

    /**
     * Finds an area's checkbox as a sibling of the text view that shows the area's name within the
     * same row.
     */
    private static CheckBox areaBox(Activity areas, String area) {
        return ((View) EKUiWalk.find(areas.getWindow().getDecorView(), area).getParent()).findViewById(R.id.configureSearchEnumCheckbox);
    }

    // ---- driving the older program ----

    /** Splash, then the launch screen's Demo Mode button and the prompt's first button; returns Home. */
    private Activity startDemoMode() throws Exception {
        // Each step waits for its screen and text before clicking, since screens open one after
        // another as the program moves on.
        drive.startSplash();
        Activity launch = drive.waitFor(LaunchViewActivity.class, "Demo Mode");
        click(launch, R.id.DemoModeButton);
        Activity prompt = drive.waitFor(MessageViewActivity.class, UiTools.DEMO_MODE_DIALOG_MESSAGE);
        click(prompt, R.id.MessageViewButton1);
        Activity home = drive.waitFor(HomeViewActivity.class, "");
        // Home takes clicks once the demo key is set up and it has been shown again; the screens above it
        // closed, it comes back to the front, as on a device, and shows the demo key's title
        drive.waitFor(() -> !((HomeViewActivity) home).isUiLocked());
        drive.bringToFront(home);
        return drive.waitFor(HomeViewActivity.class, UiTools.APP_TITLE + " Demo");
    }
}
