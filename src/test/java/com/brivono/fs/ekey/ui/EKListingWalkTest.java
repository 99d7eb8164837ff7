package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
 * listing, which opens in the listing detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKListingWalkTest {

    private ApiStubServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static UUError await(Consumer<UUErrorDelegate> call) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> result = new AtomicReference<>();
        call.accept(error -> {
            result.set(error);
            done.set(true);
        });
        for (long end = System.currentTimeMillis() + 60000; !done.get() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.get());
        return result.get();
    }

    @Test
    public void hotsheetListingOpensInDetail() throws Exception {
        allowLocation();
        server = ApiStubServer.start(0);
        server.store().add("listings", new JSONObject().put("ListID", "L400").put("Status", "Active").put("LPrice", 410000)
                .put("Class", "Residential").put("Addr", "9 Birch Lane").put("City", "Springfield").put("State", "IL")
                .put("Zip", "62702").put("LagID", "AG2002").put("HotsheetReason", "A")
                .put("HotsheetChangeDate", System.currentTimeMillis() / 1000L));
        EKFramework framework = EKFramework.sharedInstance();
        framework.setApiHost(server.getBaseUrl());
        assertNull(await(done -> framework.authorizeKey("PROKEY2345", done)));
        UUError sync = await(done -> framework.updateKey(EKSyncType.Full, "walk", done));
        assertNull(String.valueOf(sync), sync);
        settle();

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.hotsheets));
        EKHotsheetListActivity hotsheets = next(home, EKHotsheetListActivity.class);
        assertTrue(texts(hotsheets).toString(), shows(hotsheets, "MLS# L400"));
        tap(hotsheets, "MLS# L400");
        EKListingDetailActivity detail = next(hotsheets, EKListingDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, "L400"));
        assertTrue(texts(detail).contains("$410,000"));
        assertTrue("the listing agent, from the roster", texts(detail).contains("Sam Shower"));
    }
}
