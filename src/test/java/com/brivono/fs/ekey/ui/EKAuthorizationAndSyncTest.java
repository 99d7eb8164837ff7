/*
 * Drives the app's screens under Robolectric against an in-process API stub server, which is
 * started fresh for each test. Each test authorizes a key, either by walking from the splash
 * screen or by calling the framework directly. It then changes data on one side, the app or the
 * server's store, and waits until the change shows on the other side. The private pump helper
 * makes that possible: it idles the main looper in short rounds so server threads and background
 * syncs can progress, and it gives up at a time limit rather than failing by itself. Teardown
 * waits for any running sync to end before the server stops.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.ui.core.EKExtra;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;
import supra.framework.SPError;
import uu.toolbox.core.UUError;
import uu.toolbox.data.UUDataCache;
import uu.toolbox.network.UURemoteImage;

/**
 * Authorization and sync against the API stand-in (stubs/apistub, seeded from seed.json), which
 * the app reaches through its own API-host setting: authorizing from the launcher, an unknown
 * code, the footer's Update, and changes made in the app that reach the stand-in and come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKAuthorizationAndSyncTest {

    /**
     * Created in startServer and stopped in stopServer; tests read and seed its data through
     * server.store().
     */
    private ApiStubServer server;

    @Before
    public void startServer() throws Exception {
        allowLocation();
        // Port 0 is passed, so the host given to the framework on the next line is read back from
        // getBaseUrl rather than fixed.
        server = ApiStubServer.start(0);
        // Set before any test body runs, so every request the app makes during the test goes to
        // this server.
        EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Waits at most 10 seconds; if a sync is still active then, pump simply returns and the
        // server is stopped anyway.
        pump(() -> !EKFramework.sharedInstance().isSyncActive(), 10000);
        server.stop();
    }

    @Test
    public void proCodeFromTheLauncherReachesTheProHome() throws Exception {
        // The helper already asserts the success status and that home was started, so only the
        // home screen's content is checked here.
        EKHomeActivity home = authorizeFromLauncher("PROKEY2345");
        // Every text on screen is the failure message, so a wrong home layout can be read from the
        // report.
        assertTrue(texts(home).toString(), shows(home, home.getString(R.string.roster)));
        assertTrue(texts(home).contains(home.getString(R.string.hotsheets)));
        // Pro and Basic homes are told apart both by what shows and by whether the upgrade prompt
        // is absent.
        assertFalse(texts(home).contains(home.getString(R.string.upgrade_ekey_pro)));
    }

    @Test
    public void basicCodeFromTheLauncherReachesTheBasicHome() throws Exception {
        EKHomeActivity home = authorizeFromLauncher("BASICKEY23");
        assertTrue(texts(home).toString(), shows(home, home.getString(R.string.my_keyboxes)));
        assertTrue(texts(home).contains(home.getString(R.string.upgrade_ekey_pro)));
        assertFalse(texts(home).contains(home.getString(R.string.roster)));
    }

    @Test
    public void unknownCodeEndsInTheAppsErrorMessage() throws Exception {
        EKAuthorizationActivity screen = authorizationScreen();
        // The ten-character code is split five and five by submit.
        String status = submit(screen, "ABCDEFGHJK");

        // The expected text is built with the app's own formatter from an AuthorizationInvalidated
        // error, so the assertion follows any change in that wording.
        UUError refused = SPError.errorWithCode(SPError.AuthorizationInvalidated);
        assertEquals(EKStrings.formatAuthorizationError(refused), status);
        assertFalse(EKFramework.sharedInstance().isAuthorized());
        // No next activity means home was never started after the refusal.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void requestedCodeEndsInTheSuccessDialogWhoseOkCloses() throws Exception {
        // Started with ACTION_MAIN, as the launcher would start it; setup runs create, start and
        // resume.
        Activity splash = Robolectric.buildActivity(EKSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        EKAuthCodeOptionActivity option = next(splash, EKAuthCodeOptionActivity.class);
        tap(option, option.getString(R.string.lbl_request_auth_code));
        EKGetAuthorizationCodeActivity screen = next(option, EKGetAuthorizationCodeActivity.class);
        ((EditText) screen.findViewById(R.id.et_email_phone)).setText("sam.shower@example.com");
        ((EditText) screen.findViewById(R.id.et_pin_code)).setText("4321");
        // The request goes over HTTP to the stub server, so the dialog appears only after the pump
        // below.
        Finger.tap(screen.findViewById(R.id.b_submit));

        FragmentManager fragments = screen.getSupportFragmentManager();
        // The success message is shown as a fragment tagged "MessageDialog", and its view is
        // searched for the success string.
        pump(() -> fragments.findFragmentByTag("MessageDialog") != null, 10000);
        android.view.View dialog = fragments.findFragmentByTag("MessageDialog").getView();
        assertNotNull(find(dialog, screen.getString(R.string.generate_authcode_success)));
        Finger.tap(dialog.findViewById(R.id.okButton)); // the dialog has no close action
        idle();
        assertNull(fragments.findFragmentByTag("MessageDialog"));
        // OK removes only the dialog; the request screen itself stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void profilePhotoSavedInTheAppShowsOnAFreshAuthorization() throws Exception {
        authorize("PROKEY2345");
        EKHomeActivity home = home();
        // Lets home's own sync on resume finish before the menu is used.
        settle();
        menu(home, R.string.my_profile);
        EKMyProfileActivity profile = next(home, EKMyProfileActivity.class);
        tap(profile, profile.getString(R.string.lbl_edit));
        EKMyProfileEditActivity edit = next(profile, EKMyProfileEditActivity.class);
        Finger.tap(edit.findViewById(R.id.edit_pic_b));
        // the user allows reading, then writing pictures; the gallery picks one
        for (int i = 0; i < 2; i++) {
            // Each pass takes the next activity started for a result, a permission request, and
            // answers it as granted for the same permission names it asked for.
            ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
            String[] permissions = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
        }
        // A 40 by 40 solid blue PNG is served from a media content URI, so the app reads it as if
        // the gallery had picked it.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // After both permission requests, the third activity started for a result must be the
        // chooser for the gallery.
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Finger.tap(edit.findViewById(R.id.b_save));
        // Done once the server's key record holds a "photo" field and the upload sync has ended.
        pump(() -> server.store().findKeyByCode("PROKEY2345").has("photo") && !EKFramework.sharedInstance().isSyncActive(), 10000);

        // a fresh authorization of the key, on a phone that holds no copy of the photo
        AtomicBoolean reset = new AtomicBoolean();
        // The callback only sets the flag; the wait on the next line blocks until the reset has
        // finished.
        EKFramework.sharedInstance().resetAuthorization("test", () -> reset.set(true));
        pump(reset::get, 10000);
        // Clearing both the data cache and the remote image cache forces the photo to be
        // downloaded from the server on the next authorization.
        UUDataCache.sharedInstance().clearCache();
        UURemoteImage.sharedInstance().clearCache();
        authorize("PROKEY2345");
        EKHomeActivity fresh = home();
        ImageView photo = fresh.findViewById(R.id.agentProfileImage);
        pump(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null, 10000);
        int pixel = ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(20, 20); // saved as a JPEG
        // JPEG loses exact colours, so the centre pixel is checked against thresholds: blue above
        // 0xF0 and red below 0x10, rather than pure blue.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 0xF0 && Color.red(pixel) < 0x10);
    }

    @Test
    public void updateKeyDownloadsMessagesShowingsRosterAndListings() throws Exception {
        authorize("PROKEY2345");
        assertEquals("the first sync leaves messages for later", 0, db().listMessages().size());
        EKHomeActivity home = home();
        settle(); // home's own Update sync on resume
        // Counted after home's resume sync, so any later increase can only come from the footer's
        // Update.
        int listings = db().countListings();

        // what the stand-in gains after that, only the footer's Update (a full sync) brings
        server.store().add("messages", new JSONObject().put("authCode", "PROKEY2345").put("Type", "Info")
                .put("Subject", "Price drop").put("Content", "Oak Avenue dropped its price.").put("CompactCreateDate", "20260312090000"));
        server.store().add("agents", new JSONObject().put("LagId", "AG4004").put("FirstName", "Lee").put("LastName", "Newcomer")
                .put("Officename", "Riverside Realty").put("Phone", "555-0404"));
        server.store().add("listings", new JSONObject().put("ListID", "L500").put("Status", "Active").put("LPrice", 250000)
                .put("Class", "Residential").put("Addr", "5 River Road").put("City", "Springfield").put("State", "IL").put("LagID", "AG4004"));
        // The keybox links serial 50005 to listing L500, and the showing below refers to both.
        // That lets the new listing surface on the showings screen as "MLS# L500".
        server.store().add("keyboxes", new JSONObject().put("authCode", "PROKEY2345").put("SerialNumber", 50005).put("ListingId", "L500"));
        server.store().add("showings", new JSONObject().put("authCode", "PROKEY2345").put("KeyboxSerialNumber", 50005)
                .put("CompactTrandate", "20260312100000").put("CompactEndOfShowingDate", "20260312103000").put("ListID", "L500")
                .put("ShowingAgentLAGID", "AG2002").put("ShowingAgentName", "Sam Shower"));

        tap(home, home.getString(R.string.ek_footer_update));
        // Waits up to 20 seconds for the listing count to rise and for the sync to end. It stops
        // at the first of the two to fail, so the next assertion reports a partial sync.
        pump(() -> db().countListings() > listings && !EKFramework.sharedInstance().isSyncActive(), 20000);
        // Exactly one more: the single listing L500 added above.
        assertEquals(listings + 1, db().countListings());

        tap(home, home.getString(R.string.messages));
        EKMessageListActivity messages = next(home, EKMessageListActivity.class);
        assertTrue(texts(messages).toString(), shows(messages, "Oak Avenue dropped its price."));
        // A message that was already on the server still shows next to the new one, so the full
        // sync adds to the stored messages rather than replacing them with only the new ones.
        assertTrue(texts(messages).contains("Your key is ready for the spring market."));
        // The button's label depends on how many showings are new, so the helper picks the
        // singular or plural text.
        tapShowings(home);
        EKShowingNotificationListActivity showings = next(home, EKShowingNotificationListActivity.class);
        assertTrue(texts(showings).toString(), shows(showings, "MLS# L500"));
        assertTrue(texts(showings).contains("MLS# L100"));
        tap(home, home.getString(R.string.roster));
        EKAgentListActivity agents = next(home, EKAgentListActivity.class);
        assertTrue(texts(agents).toString(), shows(agents, "Riverside Realty"));
        assertTrue(texts(agents).contains("Hilltop Homes"));
    }

    @Test
    public void buyerInvitedInTheAppReachesTheStandInAndComesBack() throws Exception {
        authorize("PROKEY2345");
        EKBuyer contact = new EKBuyer();
        // The contact carries no ID; the assertion at the end checks that the app's copy gains the
        // ID the server assigned.
        contact.fillFromJson(new JSONObject().put("FirstName", "Cal").put("LastName", "Contact")
                .put("Email", "cal.contact@example.com").put("CellPhone", "5550177"));
        Bundle extras = new Bundle();
        extras.putParcelable(EKExtra.BUYER, contact);
        extras.putBoolean(EKEditBuyerActivity.EXTRA_CONTACT, true); // as the contact list opens it
        EKEditBuyerActivity edit = Robolectric.buildActivity(EKEditBuyerActivity.class, new Intent().putExtras(extras)).setup().get();
        tap(edit, edit.getString(R.string.invite));

        // The server keeps invited buyers in a "buyers" array on the key's record, which
        // storedBuyer searches by email.
        pump(() -> storedBuyer("cal.contact@example.com") != null, 10000);
        JSONObject stored = storedBuyer("cal.contact@example.com");
        assertNotNull("the stand-in holds no invited buyer", stored);
        // The buyer reaches the server first; the sync that brings it back to the app may still be
        // running.
        pump(() -> !EKFramework.sharedInstance().isSyncActive(), 10000);
        EKBuyer back = EKFramework.sharedInstance().findBuyerByEmail("cal.contact@example.com");
        assertNotNull(back);
        // Matching IDs show that the local buyer came back from the server's record rather than
        // only from the invite form.
        assertEquals(stored.getLong("ID"), back.getId().longValue());
    }

    @Test
    public void pinChangedInTheAppReachesTheStandIn() throws Exception {
        authorize("PROKEY2345");
        EKChangePinActivity screen = Robolectric.buildActivity(EKChangePinActivity.class).setup().get();
        List<EditText> fields = new ArrayList<>();
        // Collects the visible text fields in view-tree order. The test relies on that order being
        // old PIN, new PIN and confirmation.
        fields(screen.getWindow().getDecorView(), fields);
        fields.get(0).setText("1234");
        fields.get(1).setText("5678");
        fields.get(2).setText("5678");
        pressButton(screen.getWindow().getDecorView(), screen.getString(R.string.about_item_change_pin)); // the footer's, not the title
        // The status bar shows progress first, so the final text is awaited rather than read at
        // once.
        String status = awaitStatus(screen);

        assertEquals(screen.getString(R.string.pin_changed), status);
        // The server's key record holds the PIN in plain text under "pin", so the change can be
        // read directly.
        assertEquals("5678", server.store().findKeyByCode("PROKEY2345").getString("pin"));
        // the stand-in now holds the new PIN: the old one no longer changes it
        AtomicReference<UUError> again = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // Called directly on the framework with the old PIN "1234"; the callback records the error
        // and marks completion.
        EKFramework.sharedInstance().changePin("1234", "2468", e -> { again.set(e); done.set(true); });
        pump(done::get, 10000);
        // The server must refuse with OldPinIncorrect, which proves it now compares against
        // "5678".
        assertEquals(SPError.OldPinIncorrect, again.get().getCode());
    }

    @Test
    public void feedbackLeftInTheAppReachesTheStandInAndComesBack() throws Exception {
        authorize("PROKEY2345");
        EKShowingFeedback feedback = new EKShowingFeedback();
        // Keybox 50001 is the one whose showing is listed as "MLS# L100" further down.
        feedback.fillFromJson(new JSONObject().put("KeyboxSerialNumber", 50001).put("CompactTrandate", "20260310141500")
                .put("ek_ListingAddress", "12 Elm Street"));
        Intent intent = new Intent().putExtra(EKExtra.EOS_SHOWING_FEEDBACK, feedback);
        EKObtainKeyFeedbackActivity screen = Robolectric.buildActivity(EKObtainKeyFeedbackActivity.class, intent).setup().get();
        type(screen, "Buyers liked the yard");
        tap(screen, screen.getString(R.string.send_title_caps));

        // The server records uploads by kind, and the first "feedback" upload must carry the typed
        // text as "Notes".
        pump(() -> !server.store().uploaded("feedback").isEmpty() && !EKFramework.sharedInstance().isSyncActive(), 10000);
        assertEquals("Buyers liked the yard", ((JSONObject) server.store().uploaded("feedback").get(0)).optString("Notes"));

        EKHomeActivity home = home();
        settle();
        tap(home, home.getString(R.string.ek_footer_update)); // the next sync brings the showing back with its feedback
        settle();
        tapShowings(home);
        EKShowingNotificationListActivity list = next(home, EKShowingNotificationListActivity.class);
        tap(list, "MLS# L100"); // the showing on keybox 50001, at its listing
        EKShowingNotificationDetailActivity detail = next(list, EKShowingNotificationDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, "Buyers liked the yard"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void footerButtonsShowAndWorkOnHomeAndOnAListScreen() throws Exception {
        EKHomeActivity home = authorizeFromLauncher("PROKEY2345");
        settle();
        CameraManager cameras = home.getSystemService(CameraManager.class);
        // Robolectric has no camera until one is added, and without one the flashlight button
        // would have no torch to switch.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false); // the torch reports its state to the app's callback, as on a phone
        tap(home, home.getString(R.string.messages));
        EKMessageListActivity messages = next(home, EKMessageListActivity.class);
        settle();
        // The list screen is tested first, then home, with the same checks on each.
        useFooter(messages);
        useFooter(home);
    }

    /** Taps each of the screen's footer buttons, shown at the footer's height, and checks what it does. */
    private void useFooter(Activity screen) throws Exception {
        android.view.ViewGroup footer = screen.findViewById(R.id.footerToolbar);
        // The footer must be exactly the bar height, and each child must be that height less a
        // margin at the top and at the bottom.
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.button_bar_height), footer.getHeight());
        int margins = 2 * screen.getResources().getDimensionPixelSize(R.dimen.button_bar_margin);
        for (int i = 0; i < footer.getChildCount(); i++) {
            assertEquals(footer.getHeight() - margins, footer.getChildAt(i).getHeight());
        }
        // The subject carries the current count, so each call adds a distinct message even though
        // useFooter runs twice.
        int stored = db().listMessages().size();
        server.store().add("messages", new JSONObject().put("authCode", "PROKEY2345").put("Type", "Info")
                .put("Subject", "Footer " + stored).put("Content", "Sent before the footer's Update.").put("CompactCreateDate", "20260312090000"));
        Finger.tap(find(footer, screen.getString(R.string.ek_footer_update)));
        // Exactly one more message, the one just added, must arrive through this Update.
        pump(() -> db().listMessages().size() > stored && !EKFramework.sharedInstance().isSyncActive(), 20000);
        assertEquals(stored + 1, db().listMessages().size());

        Finger.tap(find(footer, screen.getString(R.string.glossary_item_title_alert)));
        answer(screen.getString(R.string.lbl_ok)); // alerts are on for the office but not set up by the agent
        // The torch state is read before the tap, so the assertion holds whether it starts on or
        // off.
        boolean torch = shadowOf(screen.getSystemService(CameraManager.class)).getTorchMode("0");
        Finger.tap(find(footer, screen.getString(R.string.glossary_item_title_flashlight)));
        assertEquals(!torch, shadowOf(screen.getSystemService(CameraManager.class)).getTorchMode("0"));
        Finger.tap(find(footer, screen.getString(R.string.supraweb)));
        // Supraweb opens its own activity from either screen.
        next(screen, EKViewSuprawebActivity.class);
        Finger.tap(find(footer, screen.getString(R.string.ek_footer_more)));
        // More opens a menu on the same screen, found by its Settings entry.
        assertTrue(texts(screen).toString(), shows(screen, screen.getString(R.string.settings)));
    }

    // ------------------------------------------------------------------------------------------

    /** Home's Showing Notification(s) button, named by the count of new showings. */
    private static void tapShowings(EKHomeActivity home) throws Exception {
        String singular = home.getString(R.string.showing_notification_format_singular);
        // For example, when one showing is new the singular text is on screen and is tapped;
        // otherwise the plural text is tapped.
        tap(home, texts(home).contains(singular) ? singular : home.getString(R.string.showing_notification_format_plural));
    }

    /** Launcher, "I have a code", the authorization screen. */
    private static EKAuthorizationActivity authorizationScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(EKSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Lets the splash screen move on before the option screen is looked for.
        idle();
        EKAuthCodeOptionActivity option = next(splash, EKAuthCodeOptionActivity.class);
        tap(option, option.getString(R.string.lbl_have_auth_code));
        return next(option, EKAuthorizationActivity.class);
    }

    /** Types the code in its two halves, ticks EULA and privacy policy, and waits for the result. */
    private static String submit(EKAuthorizationActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.auth1)).setText(code.substring(0, 5));
        ((EditText) screen.findViewById(R.id.auth2)).setText(code.substring(5));
        // Both boxes are ticked before the code is submitted.
        Finger.check(screen.findViewById(R.id.agreeToEulaButton), true);
        Finger.check(screen.findViewById(R.id.agreeToPrivacyPolicyButton), true);
        // Tapped only when the button is shown; when it is hidden, the status is awaited without a
        // tap.
        if (screen.findViewById(R.id.authorizeButton).isShown()) {
            Finger.tap(screen.findViewById(R.id.authorizeButton));
        }
        return awaitStatus(screen);
    }

    /**
     * Walks the launcher path with the code and returns a running home screen, failing unless
     * authorization succeeds and home is started.
     */
    private EKHomeActivity authorizeFromLauncher(String code) throws Exception {
        EKAuthorizationActivity screen = authorizationScreen();
        String status = submit(screen, code);
        assertEquals(screen.getString(R.string.authorize_success), status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the screen's switch-to-home timer
        // Robolectric records started intents without launching them, so home is built below from
        // the recorded intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("home was not started", intent);
        assertEquals(EKHomeActivity.class.getName(), intent.getComponent().getClassName());
        EKHomeActivity home = Robolectric.buildActivity(EKHomeActivity.class, intent).setup().get();
        idle();
        return home;
    }

    /** The status bar's text once it no longer shows progress. */
    private static String awaitStatus(Activity screen) {
        // Progress is shown in marigold, so the wait ends once the message is visible in any other
        // colour. After 20 seconds the current text is returned either way.
        TextView message = screen.findViewById(R.id.statusMessage);
        int progress = screen.getColor(R.color.marigold);
        pump(() -> message.isShown() && message.getCurrentTextColor() != progress, 20000);
        return message.getText().toString();
    }

    /**
     * Authorizes through the framework without any screen, waiting up to 20 seconds for the
     * callback.
     */
    private static void authorize(String code) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> error = new AtomicReference<>();
        EKFramework.sharedInstance().authorizeKey(code, e -> { error.set(e); done.set(true); });
        pump(done::get, 20000);
        // Checked because pump returns on its time limit as well as on success.
        assertTrue("authorization finished", done.get());
        // The error's text is the failure message, so a refusal from the server is visible in the
        // report.
        assertNull(String.valueOf(error.get()), error.get());
    }

    /**
     * Returns the first buyer with that exact email on the key's record, or null when there is no
     * "buyers" array or no match.
     */
    private JSONObject storedBuyer(String email) {
        JSONArray buyers = server.store().findKeyByCode("PROKEY2345").optJSONArray("buyers");
        for (int i = 0; buyers != null && i < buyers.length(); i++) {
            if (email.equals(buyers.optJSONObject(i).optString("Email"))) {
                return buyers.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first Button whose whole text equals the given text; it taps that
     * button and reports whether one was found.
     */
    private static boolean pressButton(android.view.View view, String text) {
        if (view instanceof android.widget.Button && ((android.widget.Button) view).getText().toString().equals(text)) {
            Finger.tap(view);
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (pressButton(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds shown EditTexts in pre-order, a parent before its children, so the list follows the
     * layout's order.
     */
    private static void fields(android.view.View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                fields(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Runs the main looper, letting the HTTP stand-in's threads work, until the condition holds or the time is up. */
    private static void pump(BooleanSupplier until, long millis) {
        // The condition is checked before each round, so a condition that already holds costs no
        // idle. Each round idles the looper and sleeps 20 ms; a 10000 ms limit allows at most
        // about 500 rounds.
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs on until the condition holds or
                // the time is up.
                Thread.currentThread().interrupt();
            }
        }
    }
}
