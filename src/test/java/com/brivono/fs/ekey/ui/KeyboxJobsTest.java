/*
 * Runs the keybox jobs started from Home (obtain key, release shackle, read activity, add keybox,
 * program keybox) under Robolectric, with ApiStubServer for HTTP and a SimulatedKeybox installed
 * into SimulatedRadio for Bluetooth. setUp prepares the device state, starts the server,
 * authorizes the seed key and builds a box whose identity and KPin agree with that key. Screens
 * are opened through start, which records each controller in screens, and navigation goes through
 * next, which builds the activity the previous screen asked for. tearDown closes the recorded
 * screens newest first, then uninstalls the radios and stops the server.
 */
package com.brivono.fs.ekey.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.device.EKDeviceCommMode;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKTracking;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;
import uu.toolbox.bluetooth.sim.SimulatedKeybox;
import uu.toolbox.bluetooth.sim.SimulatedRadio;
import uu.toolbox.core.UUError;

/**
 * The keybox jobs from the home screen, through the app's own screens, against the simulated
 * lockbox (uu.toolbox.bluetooth.sim) and the API stand-in. The key is authorized and updated the
 * way the app does it: authorizeKey with a code the API stand-in holds, whose initial sync stores
 * the JWT, the KPin and the key's cookies (a configuration cookie valid today).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboxJobsTest
{
    // The API stand-in's seed key PROKEY2345: PIN 1234, system code 2718, key number 1, its KPin,
    // and its keybox 50001.
    private static final long BOX_SERIAL = 50001L;
    /**
     * These constants must agree with the server's seed key and the box built in setUp; a mismatch
     * makes the box's checks fail.
     */
    private static final long SYSTEM_CODE = 2718L;
    private static final int KEY_NUMBER = 1;
    /**
     * hex turns the 32 hex digits into 16 bytes once, at class initialization.
     */
    private static final byte[] KPIN = hex("0000A5C3112233445566778899AABBCC");

    private ApiStubServer server;
    private SimulatedKeybox box;
    /**
     * Every controller opened through start, in order of opening, so that tearDown can close them
     * from last to first.
     */
    private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Gives the app the permissions, location mode and enabled Bluetooth adapter that a device
        // would have, before any screen is built.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        server = ApiStubServer.start(0);
        EKFramework.sharedInstance().setApiHost(server.getBaseUrl());
        authorize("PROKEY2345");
        // Confirms that the initial sync stored a current configuration; several tests rely on the
        // key being updated.
        assertTrue(EKFramework.sharedInstance().isKeyUpdated());

        // Built from the constants above, so that its serial, system code, key number and KPin
        // answer the seed key.
        box = new SimulatedKeybox(app, "00:17:55:AA:BB:01", BOX_SERIAL, SYSTEM_CODE, KEY_NUMBER, KEY_NUMBER, KPIN);
        // Each job below types one of these codes: 1234 to obtain the key, 2468 to release the
        // shackle or read activity, 1357 to add or program.
        box.setPin("1234");
        box.setShackleCode("2468");
        box.setProgrammingCode("1357");
        // Two activity records with different operations, serials and times; the read-activity
        // test looks for their name text in the list.
        box.addActivity(new SimulatedKeybox.Activity(SimulatedKeybox.OP_OBTAIN_KEY, 1111L, 1700000000000L, "Ann Agent^5550100"));
        box.addActivity(new SimulatedKeybox.Activity(SimulatedKeybox.OP_RELEASE_SHACKLE, 2222L, 1700003600000L, "Bob Broker^5550101"));
        // Installing the box makes the radio calls of the framework reach it.
        SimulatedRadio.install(box);
    }

    @After
    public void tearDown()
    {
        // Close the screens and let the syncs they started end here, not in the next test.
        for (int i = screens.size() - 1; i >= 0; i--)
        {
            // Pause, stop and destroy walk each screen through its lifecycle, so that the syncs
            // the screens start or stop are settled here.
            screens.get(i).pause().stop().destroy();
        }
        // A condition that is never true makes pump run for the full second, giving those syncs
        // time to end.
        pump(() -> false, 1000);
        SimulatedRadio.uninstallAll();
        ClassicBluetoothHost.uninstallAll();
        // The server is stopped last, after the screens that could still call it are gone.
        server.stop();
    }

    @Test
    public void obtainKeyWithTheRightPinShowsSuccessAndStoresTheShowing()
    {
        Activity screen = openFromHome(R.id.obtainKeyButtonBackground, EKObtainKeyActivity.class);

        type(screen, "1234");
        String status = awaitStatus(screen);

        assertTrue(status, status.startsWith(screen.getString(R.string.success)));
        assertTrue(box.isKeyReleased());
        // Pro: the success screen goes on to the data at the door of the box's one listing
        assertShown(screen, "DataAtTheDoorChooser");
        assertShown(screen, "DataAtTheDoorDetail");
        boolean stored = false;
        for (EKTracking tracking : EKFramework.sharedInstance().getDatabase().listTrackingsPendingUpload(100))
        {
            // The |= keeps stored true once any row matches. A local row holds the box's serial
            // and EKTrackingAction.ObtainKey's integer.
            stored |= Long.valueOf(BOX_SERIAL).equals(tracking.getDeviceSerialNumber()) && Integer.valueOf(EKTrackingAction.ObtainKey.integerValue()).equals(tracking.getOperationCode());
        }
        // The showing can already have been uploaded and left the pending list, so the server's
        // tracking uploads are searched too. There, the operation is the string "00".
        for (Object tracking : server.store().uploaded("tracking"))
        {
            stored |= ((JSONObject) tracking).optLong("KeyboxSerialNumber") == BOX_SERIAL && "00".equals(((JSONObject) tracking).optString("OperationCode"));
        }
        assertTrue("the showing was not stored", stored);
    }

    @Test
    public void obtainKeyWithAWrongPinEndsInTheAppsErrorMessage()
    {
        Activity screen = openFromHome(R.id.obtainKeyButtonBackground, EKObtainKeyActivity.class);

        type(screen, "9999");
        String status = awaitStatus(screen);

        assertTrue(status, status.contains(screen.getString(R.string.error_message_incorrect_pin)));
        assertFalse(box.isKeyReleased());
    }

    @Test
    @Config(shadows = {ClassicBluetoothHost.Adapter.class, ClassicBluetoothHost.Device.class, ClassicBluetoothHost.Socket.class})
    public void obtainKeyInSppCommModeReachesTheSameBoxOverClassicBluetooth()
    {
        // Set before Home is opened, so the obtain-key screen connects in SPP mode.
        EKFramework.sharedInstance().setDeviceCommMode(EKDeviceCommMode.Spp); // as the debug screen's comm mode bar sets it
        // The same box is installed for classic sockets, through the shadows named in @Config.
        ClassicBluetoothHost.install(box);
        Activity screen = openFromHome(R.id.obtainKeyButtonBackground, EKObtainKeyActivity.class);

        type(screen, "1234");
        String status = awaitStatus(screen);

        assertTrue(status, status.startsWith(screen.getString(R.string.success)));
        assertTrue(box.isKeyReleased());
        assertShown(screen, "DataAtTheDoorDetail");
    }

    @Test
    public void obtainKeyWithAKeyPastItsConfigurationWindowEndsInUpdateYourKey()
    {
        // the seed key whose configuration window has ended, authorized after resetting the first
        AtomicBoolean reset = new AtomicBoolean();
        // The current authorization is reset and awaited before the second key is authorized, so
        // that the second key replaces the first.
        EKFramework.sharedInstance().resetAuthorization("test", () -> reset.set(true));
        pump(reset::get, 10000);
        authorize("EXPIRED234");
        // A precondition: if the key were updated, the refusal below would not be about updating.
        assertFalse(EKFramework.sharedInstance().isKeyUpdated());
        Activity screen = openFromHome(R.id.obtainKeyButtonBackground, EKObtainKeyActivity.class);

        type(screen, "1234");
        String status = awaitStatus(screen);

        assertTrue(status, status.contains(screen.getString(R.string.error_message_update_your_key)));
        assertFalse(box.isKeyReleased());
    }

    @Test
    public void releaseShackleOpensTheBox()
    {
        Activity screen = openFromHome(R.id.releaseShackleButtonBackground, EKOpenShackleActivity.class);

        type(screen, "2468");
        ((Spinner) screen.findViewById(R.id.reason)).setSelection(1); // Removing
        // A fixed 200 ms wait lets the spinner's selection reach the screen before Begin is
        // tapped.
        pump(() -> false, 200);
        Finger.tap(screen.findViewById(R.id.beginButton));
        String status = awaitStatus(screen);

        assertTrue(status, status.startsWith(screen.getString(R.string.success)));
        assertTrue(box.isShackleReleased());
        assertShown(screen, "DeviceSnapshotDetails");
    }

    @Test
    public void readKeyboxActivityListsTheBoxRecords()
    {
        Activity myKeyboxes = openFromHome(R.id.homeMyKeyboxesButton, EKMyKeyboxesActivity.class);
        clickText(myKeyboxes, myKeyboxes.getString(R.string.read_activity));
        Activity screen = next(myKeyboxes, EKReadKeyboxActivityActivity.class);

        type(screen, "2468");
        Finger.tap(screen.findViewById(R.id.beginButton));
        // next fails at once when nothing has been started, so the test first waits up to 20 s for
        // the list screen's intent.
        pump(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);
        Activity list = next(screen, EKKeyboxActivityListActivity.class);

        // Waits for one record's text, then asserts both records, since the list fills in
        // asynchronously.
        pump(() -> findText(list.getWindow().getDecorView(), "Bob Broker") != null, 10000);
        assertNotNull(findText(list.getWindow().getDecorView(), "Ann Agent"));
        assertNotNull(findText(list.getWindow().getDecorView(), "Bob Broker"));
    }

    @Test
    public void addKeyboxReadsTheBoxIntoMyKeyboxes()
    {
        Activity myKeyboxes = openFromHome(R.id.homeMyKeyboxesButton, EKMyKeyboxesActivity.class);
        clickText(myKeyboxes, myKeyboxes.getString(R.string.add_keybox));
        Activity screen = next(myKeyboxes, EKAddKeyboxActivity.class);

        type(screen, "1357"); // adding reads the box with its programming code
        Finger.tap(screen.findViewById(R.id.beginButton));
        String status = awaitStatus(screen);

        assertTrue(status, status.startsWith(screen.getString(R.string.success)));
        assertShown(screen, "DeviceSnapshotDetails");
        // The add job must have stored a snapshot under the box's serial.
        assertNotNull(EKFramework.sharedInstance().getDatabase().getDeviceSnapshot(BOX_SERIAL));
    }

    @Test
    @Config(qualifiers = "h1600dp") // the whole settings list on one screen
    public void programKeyboxWritesTheNewShackleCode()
    {
        Activity edit = openProgramKeyboxForm(openFromHome(R.id.homeMyKeyboxesButton, EKMyKeyboxesActivity.class));
        clickRow(edit, edit.getString(R.string.shackle_code));
        pump(() -> false, 200);
        // After the 200 ms wait, the dialog fragment is looked up by its tag; both inputs get the
        // same code so that the verify check passes.
        View dialog = ((FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("EditShackleCode").getView();
        ((EditText) dialog.findViewById(R.id.shackleCodeInput)).setText("8642");
        ((EditText) dialog.findViewById(R.id.shackleCodeVerifyInput)).setText("8642");
        Finger.tap(dialog.findViewById(R.id.okButton));
        pump(() -> false, 200);
        clickText(edit, edit.getString(R.string.program));
        Activity screen = next(edit, EKProgramKeyboxActivity.class);

        type(screen, "1357");
        Finger.tap(screen.findViewById(R.id.beginButton));
        String status = awaitStatus(screen);

        assertTrue(status, status.startsWith(screen.getString(R.string.success)));
        assertShown(screen, "DeviceSnapshotDetails");
        // The box's memory at the shackle-code address must hold the four ASCII digits that were
        // typed in the dialog.
        assertEquals("8642", new String(box.readMemory(SimulatedKeybox.SHACKLE_CODE_ADDRESS, 4), StandardCharsets.US_ASCII));
        // the box's seven-digit CBS code from the seed, as Edit Hard held it, packed
        assertArrayEquals(hex("47112305"), box.readMemory(SimulatedKeybox.CBS_CODE_ADDRESS, 4));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void shackleCodeEnteredAfterTheScreenTurnedReachesTheForm()
    {
        Activity edit = openProgramKeyboxForm(openFromHome(R.id.homeMyKeyboxesButton, EKMyKeyboxesActivity.class));
        clickRow(edit, edit.getString(R.string.shackle_code));
        pump(() -> false, 200);

        // the phone turns while the dialog is open: the form and its dialog are created again
        Activity turned = screens.get(screens.size() - 1).recreate().get();
        pump(() -> findText(turned.getWindow().getDecorView(), turned.getString(R.string.shackle_code)) != null, 10000);
        // The fragment is looked up on the recreated activity's manager, so the test types into
        // the dialog that was restored, not the old one.
        View dialog = ((FragmentActivity) turned).getSupportFragmentManager().findFragmentByTag("EditShackleCode").getView();
        ((EditText) dialog.findViewById(R.id.shackleCodeInput)).setText("8642");
        ((EditText) dialog.findViewById(R.id.shackleCodeVerifyInput)).setText("8642");
        Finger.tap(dialog.findViewById(R.id.okButton));
        pump(() -> false, 200);

        // The code shows on the new form only if the restored dialog delivered it to that form.
        assertNotNull(findText(turned.getWindow().getDecorView(), "8642"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void accessTimeSavedAfterTheScreenTurnedReachesTheForm()
    {
        Activity myKeyboxes = openFromHome(R.id.homeMyKeyboxesButton, EKMyKeyboxesActivity.class);
        // the box's settings hold weekday hours, 8 am to 6 pm
        pump(() -> EKFramework.sharedInstance().getDatabase().getDeviceSnapshot(BOX_SERIAL) != null, 10000);
        EKDeviceSnapshot stored = EKFramework.sharedInstance().getDatabase().getDeviceSnapshot(BOX_SERIAL);
        stored.setTimedAccessEnabled(true);
        stored.setWeekdayAccessEnabled(true);
        stored.setWeekdayStartHour(8);
        stored.setWeekdayEndHour(18);
        // Written before the form opens, so the form loads these hours.
        EKFramework.sharedInstance().getDatabase().updateObject(EKDeviceSnapshot.class, stored);

        Activity edit = openProgramKeyboxForm(myKeyboxes);
        // The weekday row is found by its label; the hours text is its sibling with id value in
        // the same parent.
        TextView hours = (TextView) ((View) findText(edit.getWindow().getDecorView(), edit.getString(R.string.weekday)).getParent()).findViewById(R.id.value);
        // Offset 0 taps the first character of the hours text, which opens the EditStartTime
        // picker.
        Finger.tapText(hours, 0);
        pump(() -> false, 200);

        // the phone turns while the start-time picker is open: the form and the picker are created again
        Activity turned = screens.get(screens.size() - 1).recreate().get();
        pump(() -> findText(turned.getWindow().getDecorView(), turned.getString(R.string.weekday)) != null, 10000);
        View picker = ((FragmentActivity) turned).getSupportFragmentManager().findFragmentByTag("EditStartTime").getView();
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(9);
        Finger.tap(picker.findViewById(R.id.okButton));
        pump(() -> false, 200);

        TextView turnedHours = (TextView) ((View) findText(turned.getWindow().getDecorView(), turned.getString(R.string.weekday)).getParent()).findViewById(R.id.value);
        // The start hour changes from 8 to 9, so the row must now begin with 9:00.
        assertTrue(turnedHours.getText().toString(), turnedHours.getText().toString().startsWith("9:00"));
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Authorizes the key of the API stand-in's seed with that code, as the app does: its initial
     * sync stores the JWT, the KPin and the key's cookies.
     */
    private static void authorize(String code)
    {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<UUError> error = new AtomicReference<>();
        EKFramework.sharedInstance().authorizeKey(code, e -> { error.set(e); done.set(true); });
        // Authorizing runs the initial sync, so it gets the longest wait, 60 s.
        pump(done::get, 60000);
        assertNull(error.get());
        // Beyond a null error, the framework itself must report the key as authorized.
        assertTrue(EKFramework.sharedInstance().isAuthorized());
    }

    private Activity openFromHome(int viewId, Class<? extends Activity> expected)
    {
        Activity home = start(Robolectric.buildActivity(EKHomeActivity.class));
        // Home's views are polled for, since a button may not exist right after setup.
        pump(() -> home.findViewById(viewId) != null, 5000);
        Finger.tap(home.findViewById(viewId));
        // Polls with peek, which leaves the intent in place, so next can still take it.
        pump(() -> shadowOf(home).peekNextStartedActivity() != null, 5000);
        return next(home, expected);
    }

    /**
     * From My Keyboxes, the box's row, then Program: the form that edits the box's settings.
     */
    private Activity openProgramKeyboxForm(Activity myKeyboxes)
    {
        // The box's row shows its serial, and the list may fill in asynchronously, so the test
        // waits up to 10 s for it.
        pump(() -> findText(myKeyboxes.getWindow().getDecorView(), String.valueOf(BOX_SERIAL)) != null, 10000);
        clickRow(myKeyboxes, String.valueOf(BOX_SERIAL));
        Activity programOrEdit = next(myKeyboxes, EKProgramOrEditKeyboxActivity.class);
        Finger.tap(programOrEdit.findViewById(R.id.programKeyboxContainer));
        Activity edit = next(programOrEdit, EKEditHardKeyboxActivity.class);
        // Waits for the form's shackle-code row, so callers get a form whose settings list is
        // built.
        pump(() -> findText(edit.getWindow().getDecorView(), edit.getString(R.string.shackle_code)) != null, 10000);
        return edit;
    }

    private Activity next(Activity from, Class<? extends Activity> expected)
    {
        // getNextStartedActivity takes the intent off the queue, so each call returns the
        // following started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built with the intent, so the new screen gets its extras. start records the controller.
        Activity activity = start(Robolectric.buildActivity(expected, intent));
        // A fixed 200 ms wait lets the new screen's first looper work run.
        pump(() -> false, 200);
        return activity;
    }

    private Activity start(ActivityController<? extends Activity> controller)
    {
        // Added before setup, so a screen whose setup throws is still closed in tearDown.
        screens.add(controller);
        // setup takes the activity through create, start and resume to a visible state.
        return controller.setup().get();
    }

    private static void type(Activity screen, String code)
    {
        ((EditText) screen.findViewById(R.id.accessCodeInput)).setText(code);
    }

    /**
     * The status bar's text once it no longer shows progress: the operation's success or error.
     */
    private String awaitStatus(Activity screen)
    {
        // Progress is shown in marigold, so the wait ends when the colour changes. If the text is
        // not marigold when this is called, it returns at once with the current text.
        TextView message = screen.findViewById(R.id.statusMessage);
        int progress = screen.getColor(R.color.marigold);
        pump(() -> message.getCurrentTextColor() != progress, 20000);
        return message.getText().toString();
    }

    private static void assertShown(Activity screen, String fragmentTag)
    {
        FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
        // Fragments are added asynchronously, so the tag is polled before the assertion.
        pump(() -> fragments.findFragmentByTag(fragmentTag) != null, 5000);
        assertNotNull(fragmentTag + " is not shown", fragments.findFragmentByTag(fragmentTag));
    }

    /**
     * Clicks the list row that shows the text.
     */
    private static void clickRow(Activity activity, String text)
    {
        // Same search as clickText; only the failure message differs.
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        Finger.tap(view);
    }

    private static void clickText(Activity activity, String text)
    {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        Finger.tap(view);
    }

    private static View findText(View view, String text)
    {
        // A match needs the whole text to be equal, so a label with extra words is not matched.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
        {
            return view;
        }

        // Searches depth first, parents before children, and returns the first match in child
        // order; null when nothing matches.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Runs the main looper (and lets the HTTP and Bluetooth stand-ins' threads work) until the
     * condition holds or the time is up.
     */
    private static void pump(BooleanSupplier until, long millis)
    {
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            // Idles the main looper, then sleeps 10 ms, so that the server's and radio's threads
            // can post work for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // After an interrupt, the flag is restored and the loop still runs until the
                // condition holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static byte[] hex(String text)
    {
        // Two hex digits make one byte; an odd trailing digit is dropped.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Parsed in base 16 and then narrowed, so "FF" gives 255, stored as the byte -1.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }
}
