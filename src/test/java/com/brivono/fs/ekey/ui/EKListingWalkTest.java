/*
 * Runs the listing screens against an ApiStubServer started per test with port 0. Each test points
 * the framework's API host at the server, authorizes a Pro key and waits for a full sync, so the
 * listings, buyers and roster shown come from the server's store. The search test picks a minimum
 * price, checks which listings match, saves the search for a buyer and edits it from the Saved
 * Searches tab; the hotsheet test adds a listing to the store before authorizing so the sync
 * downloads it. Results of screens started by hand are delivered back with receiveResult, and the
 * server is stopped after each test.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import apistub.ApiStubServer;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorDelegate;

/**
 * Listings, downloaded by a full sync from the API stand-in: home's Hotsheets lists a new
 * listing, which opens in the listing detail; Listings searches a price range and saves the search
 * for a buyer, and the saved search is edited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKListingWalkTest {

    /**
     * Set only by tests that start a server and left null otherwise, so stop closes a server only
     * when one was started.
     */
    private ApiStubServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Turns a callback call into a blocking one: the delegate records its error and sets a done
     * flag, while the loop drains the main looper every 20 ms so callbacks posted there can run.
     */
    private static UUError await(Consumer<UUErrorDelegate> call) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> result = new AtomicReference<>();
        call.accept(error -> {
            result.set(error);
            done.set(true);
        });
        // Gives up after 60 seconds; the time is checked before each poll, so the last poll may
        // end slightly past the limit.
        for (long end = System.currentTimeMillis() + 60000; !done.get() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        // Fails the test if the callback never came; otherwise returns its error, which is null on
        // success.
        assertTrue(done.get());
        return result.get();
    }

    /** Authorizes the stand-in's Pro key against a started stand-in and lets its full sync end. */
    private void authorizeProKey() throws Exception {
        EKFramework framework = EKFramework.sharedInstance();
        framework.setApiHost(server.getBaseUrl());
        // Authorization comes before the Full sync, and a non-null error from either fails the
        // test, the sync's error text shown as the message.
        assertNull(await(done -> framework.authorizeKey("PROKEY2345", done)));
        UUError sync = await(done -> framework.updateKey(EKSyncType.Full, "walk", done));
        assertNull(String.valueOf(sync), sync);
        // Drains any sync still active and the looper before a screen is built.
        settle();
    }

    /** Picks the entry shown as the label in the screen's first spinner with that id (the price row's). */
    private static void pick(android.app.Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        // Compares each adapter item's string form with the label and selects the first match,
        // then idles the main looper; a label matching no item throws.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void priceRangeSearchListsAndItsSavedSearchIsEdited() throws Exception {
        allowLocation();
        server = ApiStubServer.start(0);
        authorizeProKey();
        EKHomeActivity home = home();
        tap(home, home.getString(R.string.listings));
        EKListingSearchActivity search = next(home, EKListingSearchActivity.class);
        // shows waits for the search screen to load before the spinner is read, since pick itself
        // does not wait.
        assertTrue(texts(search).toString(), shows(search, "LPrice"));

        // $300,000 up to "No Maximum": the seed's two listings at or above it, not the one below
        pick(search, R.id.minSpinner, "$300,000");
        assertTrue(texts(search).contains(search.getString(R.string.no_maximum)));
        tap(search, search.getString(R.string.search_caps));
        // shows waits for a result price; the address checks then use texts without waiting, as
        // the results are already on screen.
        assertTrue(texts(search).toString(), shows(search, "$459,000"));
        assertTrue(texts(search).toString().contains("12 Elm Street"));
        assertFalse(texts(search).toString().contains("400 Oak Avenue"));

        // saved for the stand-in's buyer Bea, then edited from the Saved Searches tab
        tap(search, search.getString(R.string.save));
        EKSaveSearchBuyerChooserActivity chooser = next(search, EKSaveSearchBuyerChooserActivity.class);
        toggle(chooser, "Buyer, Bea");
        tap(chooser, chooser.getString(R.string.save));
        // The chooser was started by hand, so its result code and data are passed back to search
        // explicitly with the chooser's own intent.
        shadowOf(search).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        tap(search, search.getString(R.string.glossary_item_title_saved_listings));
        View row = waitFor(search, "Bea Buyer");
        // The saved search's summary reads the $300,000 minimum as $300K or more.
        assertTrue(texts(search).toString(), texts(search).contains("$300K or more"));
        // Climbs from the buyer name's text view to the nearest ancestor that contains an
        // R.id.icon view, and taps that icon.
        while (row.findViewById(R.id.icon) == null) {
            row = (View) row.getParent();
        }
        Finger.tap(row.findViewById(R.id.icon));
        idle();
        EKEditSavedSearchActivity edit = next(search, EKEditSavedSearchActivity.class);
        assertTrue(texts(edit).toString(), shows(edit, "$300K or more"));
        // Raising the minimum to $400,000 and saving must change the summary to $400K or more; the
        // edit's result is delivered as RESULT_CANCELED with no data.
        pick(edit, R.id.minSpinner, "$400,000");
        tap(edit, edit.getString(R.string.save));
        shadowOf(search).receiveResult(edit.getIntent(), android.app.Activity.RESULT_CANCELED, null);
        assertTrue(texts(search).toString(), shows(search, "$400K or more"));
    }

    @Test
    public void hotsheetListingOpensInDetail() throws Exception {
        allowLocation();
        server = ApiStubServer.start(0);
        // One active listing with a hotsheet reason and a change time of now, in seconds, is added
        // before authorizing so the full sync downloads it.
        server.store().add("listings", new JSONObject().put("ListID", "L400").put("Status", "Active").put("LPrice", 410000)
                .put("Class", "Residential").put("Addr", "9 Birch Lane").put("City", "Springfield").put("State", "IL")
                .put("Zip", "62702").put("LagID", "AG2002").put("HotsheetReason", "A")
                .put("HotsheetChangeDate", System.currentTimeMillis() / 1000L));
        authorizeProKey();

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.hotsheets));
        EKHotsheetListActivity hotsheets = next(home, EKHotsheetListActivity.class);
        // Hotsheet rows show the listing id after the MLS# prefix.
        assertTrue(texts(hotsheets).toString(), shows(hotsheets, "MLS# L400"));
        tap(hotsheets, "MLS# L400");
        EKListingDetailActivity detail = next(hotsheets, EKListingDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, "L400"));
        assertTrue(texts(detail).contains("$410,000"));
        // The listing's JSON carries only the agent id AG2002, so the agent name shown must come
        // from the synced roster.
        assertTrue("the listing agent, from the roster", texts(detail).contains("Sam Shower"));
    }
}
