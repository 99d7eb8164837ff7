/*
 * Checks where the splash sends each launch: launch builds EKSplashActivity from an intent, drains
 * the main looper and returns the intent the splash started next. One test routes by link and
 * stored state in order: no JWT and no link, then a code link, then a stored JWT, stored only
 * after the first two launches. The other resolves a browsable ekey link through the package
 * manager to the splash, then builds the authorization screen from the intent the splash started
 * and expects its code split into two halves.
 */
package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.brivono.fs.ekey.core.EKLaunchArgs;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.ui.core.EKExtra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supra.framework.db.SPSecureStorageKeys;

@RunWith(RobolectricTestRunner.class)
public class EKSplashActivityTest {

    private static Intent launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(EKSplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the intent the splash started during setup or while the
        // looper drained.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesByTheKeysState() {
        // nothing authorized and no link: the choice between having and requesting a code
        assertEquals(EKAuthCodeOptionActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        // a link: the authorization screen, with the link's host and code handed on
        Intent next = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ekey://localhost?code=ABCDEFGHJK")));
        assertEquals(EKAuthorizationActivity.class.getName(), next.getComponent().getClassName());
        // The link's host and code parameter arrive parcelled in EKLaunchArgs under
        // EKExtra.LAUNCH_ARGS.
        EKLaunchArgs args = next.getParcelableExtra(EKExtra.LAUNCH_ARGS);
        assertEquals("localhost", args.getHost());
        assertEquals("ABCDEFGHJK", args.getAuthCode());

        // authorized (a JWT is stored): home
        EKFramework.sharedInstance().getDatabase().setSecureString(SPSecureStorageKeys.Jwt, "header.claims.signature");
        assertEquals(EKHomeActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
    }

    @Test
    public void readmeLinkResolvesToTheSplashAndFillsTheCode() {
        // a tapped link, as a browser hands it on: the system picks the activity from the manifest
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ekey://localhost?code=ABCDEFGHJK"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the link against the manifest's intent filters, so the ekey
        // scheme must stay in the splash's filter for this to pass.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(EKSplashActivity.class.getName(), target.name);

        // The resolved component is set on the link itself, so the splash receives the intent with
        // its BROWSABLE category as a browser would send it.
        Intent next = launch(link.setClassName(target.packageName, target.name));
        Activity authorization = Robolectric.buildActivity(EKAuthorizationActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The ten-letter code ABCDEFGHJK must show as two texts, ABCDE and FGHJK, on the
        // authorization screen.
        assertTrue(EKUiWalk.texts(authorization).toString(), EKUiWalk.texts(authorization).containsAll(java.util.Arrays.asList("ABCDE", "FGHJK")));
    }
}
