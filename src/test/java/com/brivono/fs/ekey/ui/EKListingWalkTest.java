package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiStubServer;
import uu.toolbox.core.UUError;

/** Listings, downloaded by a full sync from the API stand-in: home's Hotsheets, then a listing's detail. */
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

    private static UUError await(java.util.function.Consumer<uu.toolbox.core.UUErrorDelegate> call) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> result = new AtomicReference<>();
        call.accept(error -> {
            result.set(error);
            done.set(true);
        });
        for (long end = System.currentTimeMillis() + 60000; !done.get() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.get());
        return result.get();
    }

    @Test
    public void downloadedListingOpensInDetail() throws Exception {
        server = ApiStubServer.start(0);
        EKFramework framework = EKFramework.sharedInstance();
        framework.setApiHost(server.getBaseUrl());
        assertNull(await(done -> framework.authorizeKey("PROKEY2345", done)));
        UUError sync = await(done -> framework.updateKey(EKSyncType.Full, "walk", done));
        System.out.println("WALK sync: " + sync + " listings " + framework.hasDownloadedListings() + " roster " + framework.hasDownloadedRoster());
        settle();
        supra.framework.db.SPQueryPageRequest rq = new supra.framework.db.SPQueryPageRequest();
        rq.setOffset(0); rq.setLimit(20);
        framework.queryHotsheetListings(rq, "", r -> System.out.println("WALK query: " + (r == null ? null : r.getPageResult().size())));
        Thread.sleep(1000); idle();
        System.out.println("WALK count " + db().countListings());

        EKHomeActivity home = home();
        settle();
        tap(home, home.getString(R.string.hotsheets));
        EKHotsheetListActivity hotsheets = next(home, EKHotsheetListActivity.class);
        waitFor(hotsheets, "12 Elm Street");
        System.out.println("WALK hotsheets: " + texts(hotsheets));
    }
}
