/*
 * Drives the upgrade-to-Pro and bill-pay screens end to end under Robolectric against an
 * in-process ApiStubServer, whose base URL becomes the framework's API host before each test. Each
 * test authorizes a key by code, opens Home, and goes through the menu, billing and PIN screens
 * with the EKUiWalk helpers and Finger. It then checks what the screens show, what the server's
 * store holds and what the framework reports. The store decides outcomes: its upgradePaymentTaken
 * flag turns the upgrade between refusal and success, and key records can be edited before
 * authorizing. Asynchronous steps are awaited with pump, which polls a condition against a
 * deadline.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;
import dsstub.DsStubServer;
import supra.framework.SPServiceLevel;
import uu.toolbox.core.UUError;

/**
 * Upgrade to Pro from a Basic key's home, against the API stand-in: Key/Upgrade fills the offer,
 * the billing and PIN screens follow, and Key/ConfirmUpgrade decides; a promotion's billing text
 * states its offer. Billing is not rebuilt, so
 * the stand-in refuses unless the test says the payment was taken. An unpaid key's bill pay opens
 * the stand-in's page, which takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKUpgradeServiceTest {

    private ApiStubServer server;

    @Before
    public void startServer() throws Exception {
        allowLocation();
        // FileProvider keeps the first test's temp dirs in a static cache that outlives Robolectric's per-test dirs
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Port 0 lets the system pick a free port, and getBaseUrl carries that port, so setApiHost
        // has to come after start.
        server = ApiStubServer.start(0);
        EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Waits up to 10 s for a sync that is still running, so the server is not stopped under a
        // request in flight.
        pump(() -> !EKFramework.sharedInstance().isSyncActive(), 10000);
        server.stop();
    }

    @Test
    public void unpaidUpgradeShowsTheErrorAndKeepsBasic() throws Exception {
        EKUpgradeServicePinActivity pin = walkToPin();
        String status = submit(pin);

        assertTrue(status, status.contains(pin.getString(R.string.error_message_dues_unpaid)));
        // No started activity means the refusal left the user on the PIN screen; the store's
        // record confirms that the server side did not change either.
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertEquals("Basic", server.store().findKeyByCode("BASICKEY23").getString("serviceLevel"));
        AtomicBoolean synced = new AtomicBoolean();
        // A full sync is forced and awaited through its callback, so the level checked next is the
        // one the server returned after the refusal, not one cached before it.
        EKFramework.sharedInstance().updateKey(com.brivono.fs.ekey.framework.api.EKSyncType.Full, "test", e -> synced.set(true));
        pump(synced::get, 20000);
        assertTrue("the sync after the refusal finished", synced.get());
        assertEquals(SPServiceLevel.Basic, EKFramework.sharedInstance().getServiceLevel());
    }

    @Test
    public void paidUpgradeWelcomesToProfessional() throws Exception {
        // Set before the walk so that Key/ConfirmUpgrade finds the payment taken when the PIN is
        // submitted.
        server.store().upgradePaymentTaken = true;
        EKUpgradeServicePinActivity pin = walkToPin();
        submit(pin);

        EKWelcomeToProfessionalActivity welcome = next(pin, EKWelcomeToProfessionalActivity.class);
        assertTrue(texts(welcome).toString(), shows(welcome, welcome.getString(R.string.lbl_welcome_pro)));
        // The level and sync idleness are polled together, so the assertion runs only once the
        // sync has stored Pro, or after 20 s.
        pump(() -> !EKFramework.sharedInstance().isSyncActive()
                && EKFramework.sharedInstance().getServiceLevel() == SPServiceLevel.Pro, 20000);
        assertEquals(SPServiceLevel.Pro, EKFramework.sharedInstance().getServiceLevel());
    }

    @Test
    public void promotionBillingStatesTheOfferAsTheMenuDoes() throws Exception {
        // The key record is changed before authorizing, so the initial sync carries OnPromotion to
        // the key and Home shows the promotion entry tapped below.
        server.store().findKeyByCode("BASICKEY23").put("keyConfig", new JSONObject().put("OnPromotion", true));
        authorize("BASICKEY23");
        EKHomeActivity home = home();
        settle();
        tap(home, home.getString(R.string.promotion));
        EKUpgradeServiceMenuActivity menu = next(home, EKUpgradeServiceMenuActivity.class);
        // The button is polled instead of a fixed wait: the prices below are read only once it is
        // enabled.
        pump(() -> menu.findViewById(R.id.upgradeButton).isEnabled(), 10000);
        // the menu: the Basic price until the end date, the Pro price struck through
        assertTrue(texts(menu).toString(), ((TextView) menu.findViewById(R.id.promoPriceLabel)).getText().toString().contains("19.50"));
        // Lower-cased so that the match against the billing sentences below ignores case.
        String until = ((TextView) menu.findViewById(R.id.promoEndDateLabel)).getText().toString().toLowerCase();
        tap(menu, menu.getString(R.string.start_promotion_now));

        EKUpgradeServiceBillingActivity billing = next(menu, EKUpgradeServiceBillingActivity.class);
        String offer = ((TextView) billing.findViewById(R.id.billingLabel)).getText().toString();
        String untilSentence = "";
        // Splits on ". " and keeps the last sentence that contains the end-date text. For "You pay
        // 19.50 until X. Then 29.50" it keeps the first sentence. If no sentence matches, the
        // result stays "" and the assertion below fails, because "" holds no price.
        for (String sentence : offer.split("\\. ")) {
            untilSentence = sentence.toLowerCase().contains(until) ? sentence : untilSentence;
        }
        // Passes only if the dated sentence names the promotion price and not the Pro price, while
        // the Pro price still appears elsewhere in the offer.
        assertTrue(offer, untilSentence.contains("19.50") && !untilSentence.contains("29.50") && offer.contains("29.50"));
    }

    @Test
    public void billPayBannerAndMenuOpenTheStandInsPageAndTheKeyStaysUnpaid() throws Exception {
        DsStubServer.trustStandIn(); // the bill-pay page is served over https with the stand-ins' certificate
        authorize("UNPAIDKEY2");
        // Home gets its own controller instead of home(), so the test can pause and resume it
        // around leaving the bill-pay page, as a return to Home would.
        ActivityController<EKHomeActivity> controller = Robolectric.buildActivity(EKHomeActivity.class).setup();
        EKHomeActivity home = controller.get();
        settle();

        tap(home, home.getString(R.string.tap_to_pay));
        assertBillPayPage(next(home, EKBillPayViewActivity.class));
        menu(home, R.string.payment_management);
        EKBillPayViewActivity page = next(home, EKBillPayViewActivity.class);
        assertBillPayPage(page);

        // back on Home its sync runs; the page took no payment
        int syncs = db().count(EKSyncSummary.class);
        // The count is taken before leaving the page, so the wait below can tell a new
        // EKSyncSummary row from earlier ones. Home is paused before the back press and resumed
        // after it.
        controller.pause();
        page.onBackPressed();
        controller.resume();
        // Waits for a new summary row and for the sync to end, so the paid checks below read the
        // state that this sync stored.
        pump(() -> db().count(EKSyncSummary.class) > syncs && !EKFramework.sharedInstance().isSyncActive(), 20000);
        assertTrue(db().count(EKSyncSummary.class) > syncs);
        assertFalse(EKFramework.sharedInstance().isSupraPaid());
        assertFalse(server.store().findKeyByCode("UNPAIDKEY2").getBoolean("supraPaid"));
        assertTrue(shows(home, home.getString(R.string.tap_to_pay)));
    }

    // ------------------------------------------------------------------------------------------

    /** The page shows the stand-in's bill-pay page of the key, at its own https address, and no error. */
    private void assertBillPayPage(EKBillPayViewActivity page) {
        // ShadowWebView records the last loadDataWithBaseURL call, so polling it shows when the
        // page's HTML has reached the view.
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webView));
        pump(() -> web.getLastLoadDataWithBaseURL() != null, 10000);
        assertEquals("https://" + server.getBillPayHost() + "/billpay/16180339", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data, web.getLastLoadDataWithBaseURL().data.contains("A payment is due on your key."));
        TextView status = page.findViewById(R.id.statusMessage);
        // Fails only if the status message is both shown and non-empty, so a hidden view that
        // still holds text passes.
        assertFalse(status.getText().toString(), status.isShown() && status.getText().length() > 0);
    }

    private static void authorize(String code) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> error = new AtomicReference<>();
        // The error is set before done, so once done reads true, the error read after it is the
        // one the callback gave.
        EKFramework.sharedInstance().authorizeKey(code, e -> { error.set(e); done.set(true); });
        pump(done::get, 20000);
        // String.valueOf puts the error's text in the failure message; a null error passes.
        assertNull(String.valueOf(error.get()), error.get());
    }

    /** Authorizes the Basic key, then Home, Upgrade, the offer, Upgrade now, the billing text, Continue. */
    private EKUpgradeServicePinActivity walkToPin() throws Exception {
        authorize("BASICKEY23");

        EKHomeActivity home = home();
        settle();
        tap(home, home.getString(R.string.upgrade_ekey_pro));
        EKUpgradeServiceMenuActivity menu = next(home, EKUpgradeServiceMenuActivity.class);
        // The enabled button is the sign that the offer has loaded; the price label is read only
        // after it.
        pump(() -> menu.findViewById(R.id.upgradeButton).isEnabled(), 10000);
        assertTrue(texts(menu).toString(), ((TextView) menu.findViewById(R.id.proPriceLabel)).getText().toString().contains("29.5"));
        tap(menu, menu.getString(R.string.upgrade_now));

        EKUpgradeServiceBillingActivity billing = next(menu, EKUpgradeServiceBillingActivity.class);
        assertTrue(texts(billing).toString(), ((TextView) billing.findViewById(R.id.billingLabel)).getText().toString().contains("1881"));
        tap(billing, billing.getString(R.string.ek_upgrade_billing_continue));
        return next(billing, EKUpgradeServicePinActivity.class);
    }

    /** Types the PIN, ticks the three agreements, submits and waits for the status bar's answer. */
    private static String submit(EKUpgradeServicePinActivity pin) throws Exception {
        ((EditText) pin.findViewById(R.id.input)).setText("4321");
        // Finger.check taps a box only when it is not already ticked, and it taps by a dispatched
        // touch, so the screen's own listeners run as they would for a user.
        Finger.check(pin.findViewById(R.id.agreeToEulaButton), true);
        Finger.check(pin.findViewById(R.id.agreeToPrivacyPolicyButton), true);
        Finger.check(pin.findViewById(R.id.agreeToExhibitAButton), true);
        tap(pin, pin.getString(R.string.lbl_submit_caps));
        TextView message = pin.findViewById(R.id.statusMessage);
        String progress = pin.getString(R.string.upgrading_to_ekey_pro);
        // Both conditions are needed. The status shows the progress text while the request runs,
        // and the button is enabled again only at the end. On timeout, whatever text is current is
        // returned, possibly the progress text.
        pump(() -> pin.findViewById(R.id.submit_button).isEnabled() && !progress.equals(message.getText().toString()), 20000);
        return message.getText().toString();
    }

    /** Runs the main looper, letting the HTTP stand-in's threads work, until the condition holds or the time is up. */
    private static void pump(BooleanSupplier until, long millis) {
        // The deadline is computed once, and the condition is checked before each pass, so a
        // condition that already holds returns without idling. The 20 ms sleep gives the server's
        // threads time between looper runs. After an interrupt, the flag is restored and the loop
        // still runs until the condition holds or the deadline passes.
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
