package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.OlderUiDrive.back;
import static com.brivono.fs.ekey.ui.OlderUiDrive.click;
import static com.brivono.fs.ekey.ui.OlderUiDrive.shutDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.application.AndroidFactory;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.KeyboxSoftwareChange;
import com.brivono.fs.ekey.server.DSClientActivationTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;

import dsstub.DsStubServer;
import dsstub.DsStubStore;
import uu.toolbox.bluetooth.sim.SimulatedKeybox;

/**
 * The older program's keybox jobs outside demo mode, driven from its own start (OlderUiDrive) with the key activated
 * against the DS stand-in: its Bluetooth client finds, bonds with and talks to the simulated lockbox over the host's
 * classic Bluetooth (ClassicBluetoothHost), which turns the radio on, discovers the box and carries its RFCOMM link.
 */
@RunWith(DSClientActivationTest.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {ClassicBluetoothHost.Adapter.class, ClassicBluetoothHost.Device.class, ClassicBluetoothHost.Socket.class})
public class OlderKeyboxJobsTest {

    private static final long TIMEOUT_MS = 30000;
    private static final long KEY_SERIAL = 1234567;
    private static final long BOX_SERIAL = 30001001;

    /** One stand-in a test class: CoreTools reads its address ("ekey.dns") once. */
    private static DsStubServer server;

    private final OlderUiDrive drive = new OlderUiDrive(TIMEOUT_MS, true);
    private SimulatedKeybox box;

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
        ClassicBluetoothHost.uninstallAll();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Activates the seed's key 1234567 (PIN 1234), whose sync brings its keybox 30001001 into the inventory, and
     * installs a box of its system, owned by the key, that holds the key's KPin (shackle code 1357, programming code
     * 2580).
     */
    private Activity activateWithBox(long serial) throws Exception {
        Activity home = drive.activate(server.getStore().issueAuthorizationCode(KEY_SERIAL));
        DsStubStore.Key key = server.getStore().key(KEY_SERIAL);
        box = new SimulatedKeybox(RuntimeEnvironment.getApplication(), "00:17:55:AA:BB:01", serial, key.systemCode, 1, 1, server.getStore().kPin(key));
        box.setPin("1234");
        box.setShackleCode("1357");
        box.setProgrammingCode("2580");
        box.setOwner(KEY_SERIAL);
        ClassicBluetoothHost.install(box);
        return home;
    }

    @Test
    public void obtainKeyRefusesAWrongPinAndReachesItsSummaryWithTheRightOne() throws Exception {
        Activity home = activateWithBox(BOX_SERIAL);
        // the listing agent's note in the box's memory (settings version 0.1), which the key shows with the key
        box.writeMemory(0x1401, new byte[] {1});
        box.writeMemory(0x14B2, "Shoes off, please".getBytes(StandardCharsets.US_ASCII));

        click(home, R.id.ObtainKeyButton);
        Activity pin = drive.waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("9999");
        click(pin, R.id.BeginObtainKey);
        Activity progress = drive.waitFor(KeyboxProgressViewActivity.class, "Incorrect PIN code.");
        assertFalse(box.isKeyReleased());

        click(progress, R.id.FinishRetryButton);
        pin = drive.waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("1234");
        click(pin, R.id.BeginObtainKey);
        click(drive.waitFor(KeyboxProgressViewActivity.class, "Key obtained"), R.id.DoneButton);
        drive.waitFor(ObtainKeySummaryActivity.class, "Shoes off, please");
        assertTrue(box.isKeyReleased());
    }

    @Test
    public void releaseShackleOpensTheBoxAndTheBoxGetsAListingId() throws Exception {
        Activity home = activateWithBox(BOX_SERIAL);

        click(home, R.id.ReleaseShackleButton);
        enterCode("1357", false);
        click(drive.waitFor(KeyboxProgressViewActivity.class, "Shackle released"), R.id.DoneButton);
        assertTrue(box.isShackleReleased());

        // the program then offers to assign the box a listing ID, kept to go up with the next sync
        click(drive.waitFor(MessageViewActivity.class, UiTools.formatPromptForListingIdText(BOX_SERIAL)), R.id.MessageViewButton1);
        Activity assign = drive.waitFor(AssignListingIdViewActivity.class, UiTools.ASSIGN_LISTING_ID_CONTEXT);
        find(assign.getWindow().getDecorView(), EditText.class, null).setText("ML1002");
        click(assign, R.id.SaveButton);
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        drive.waitFor(() -> db.getAllPendingKeyboxSoftwareChanges().stream().anyMatch(change -> "ML1002".equals(((KeyboxSoftwareChange) change).listingId)));
    }

    @Test
    public void addKeyboxReadsTheBoxIntoTheInventory() throws Exception {
        long serial = 30001009;
        Activity home = activateWithBox(serial);
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        assertFalse(db.isKeyboxInInventory(serial));

        click(home, R.id.AddKeyboxButton);
        enterCode("2580", true);
        click(drive.waitFor(KeyboxProgressViewActivity.class, "Keybox added to inventory"), R.id.DoneButton);
        // its details, as read from the box
        back(drive.waitFor(KeyboxDetailsViewActivity.class, String.valueOf(serial)));
        assertTrue(db.isKeyboxInInventory(serial));
        assertEquals("1357", db.getKeyboxSnapshot(serial).shackleCode);

        // back to Home through the inventory; the sync uploads the box and brings it back among the key's boxes
        back(drive.waitFor(KeyboxInventoryViewActivity.class, String.valueOf(serial)));
        click(drive.waitForHome(), R.id.UpdateKeyButton);
        click(drive.waitFor(SyncViewActivity.class, "Your key has been updated."), R.id.DoneButton);
        click(drive.waitFor(MessageViewActivity.class, UiTools.POST_SYNC_MESSAGES_PROMPT), R.id.MessageViewButton2);
        click(drive.waitForHome(), R.id.InventoryButton);
        drive.waitFor(KeyboxInventoryViewActivity.class, String.valueOf(serial));
    }

    @Test
    public void readActivityListsTheBoxRecords() throws Exception {
        Activity home = activateWithBox(BOX_SERIAL);
        box.addActivity(new SimulatedKeybox.Activity(SimulatedKeybox.OP_OBTAIN_KEY, 2345678, 1700000000000L, "Sam Shower^5035550200"));

        click(home, R.id.ReadKeyboxActivityButton);
        enterCode("1357", false);
        click(drive.waitFor(KeyboxProgressViewActivity.class, "1 activity records read"), R.id.DoneButton);
        // a record's row opens it
        EKUiWalk.tap(drive.waitFor(KeyboxActivitySummaryActivity.class, "Sam Shower"), "Sam Shower");
        drive.waitFor(KeyboxActivityDetailActivity.class, "2345678");
    }

    @Test
    public void programKeyboxWritesTheEditedSettingsToTheBox() throws Exception {
        Activity home = activateWithBox(BOX_SERIAL);
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        assertFalse(db.getKeyboxSnapshot(BOX_SERIAL).isFeedbackRequired());

        click(home, R.id.InventoryButton);
        Activity inventory = drive.waitFor(KeyboxInventoryViewActivity.class, String.valueOf(BOX_SERIAL));
        clickRow(find(inventory.getWindow().getDecorView(), TextView.class, String.valueOf(BOX_SERIAL)));
        click(drive.waitFor(KeyboxDetailsViewActivity.class, String.valueOf(BOX_SERIAL)), R.id.EditButton);
        Activity edit = drive.waitFor(EditKeyboxViewActivity.class, UiTools.KEYBOX_SNAPSHOT_LABEL_FEEDBACK_REQUIRED);
        clickRow(find(edit.getWindow().getDecorView(), TextView.class, UiTools.KEYBOX_SNAPSHOT_LABEL_FEEDBACK_REQUIRED));
        // the other rows open their editors, whose values come back to the rows
        EKUiWalk.tap(edit, UiTools.KEYBOX_SNAPSHOT_LABEL_SHACKLE_CODE);
        Activity shackle = drive.waitFor(EditShackleCodeViewActivity.class, "");
        ViewGroup rows = shackle.findViewById(R.id.GroupContent);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View field = rows.getChildAt(i).findViewById(R.id.EditText);
            if (field != null) {
                ((EditText) field).setText("2468");
            }
        }
        click(shackle, R.id.SaveButton);
        // ticking CBS Required brings its code's row
        EKUiWalk.tap(drive.waitFor(EditKeyboxViewActivity.class, ""), UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_REQUIRED);
        editText(UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_CODE, "7654321");
        editText(UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_ADDRESS, "9 Birch Ln");
        // the agent note's row, the first multiline row, is still empty
        Finger.tap(edit.findViewById(R.id.MultilineText));
        EKUiWalk.type(drive.waitFor(EditTextViewActivity.class, UiTools.KEYBOX_SNAPSHOT_EDIT_AGENT_NOTE_LABEL), "Ring twice");
        click(drive.waitFor(EditTextViewActivity.class, ""), R.id.SaveButton);
        // timed access brings the access hours; the weekday hours are turned on in their editor
        EKUiWalk.tap(drive.waitFor(EditKeyboxViewActivity.class, "Ring twice"), UiTools.KEYBOX_SNAPSHOT_LABEL_TIMED_ACCESS_SECTION_HEADER);
        EKUiWalk.tap(drive.waitFor(EditKeyboxViewActivity.class, UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_WEEKDAY), UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_WEEKDAY);
        Activity hours = drive.waitFor(EditTimedAccessViewActivity.class, "Enabled");
        EKUiWalk.tap(hours, "Enabled");
        click(hours, R.id.SaveButton);
        drive.waitFor(EditKeyboxViewActivity.class, " - "); // the weekday row shows its hours
        click(edit, R.id.ProgramButton);
        enterCode("2580", true);
        drive.waitFor(KeyboxProgressViewActivity.class, "Keybox programmed");

        KeyboxSnapshot written = db.getKeyboxSnapshot(BOX_SERIAL);
        assertTrue(written.isFeedbackRequired());
        assertEquals(written.eFlags, box.readMemory(SimulatedKeybox.EFLAGS_ADDRESS, 1)[0] & 0xFF);
        assertEquals("2468", written.shackleCode);
        assertTrue(written.isCbsRequired());
        assertEquals("7654321", written.cbsCode);
        assertEquals("9 Birch Ln", written.listingAddress);
        assertEquals("Ring twice", written.agentNote);
        assertTrue(written.isTimedAccessEnabled() && written.timeAccess1.isEnabled());
    }

    @Test
    public void obtainKeyInTrainingModeAsksWhichBoxAndTheLogsShowTheSession() throws Exception {
        Activity home = activateWithBox(BOX_SERIAL);
        DsStubStore.Key key = server.getStore().key(KEY_SERIAL);
        SimulatedKeybox other = new SimulatedKeybox(RuntimeEnvironment.getApplication(), "00:17:55:AA:BB:02", 30001002, key.systemCode, 1, 1, server.getStore().kPin(key));
        ClassicBluetoothHost.install(other);
        // training mode waits for every box in reach instead of taking the first
        click(home, R.id.SettingsButton);
        Activity settings = drive.waitFor(SettingsViewActivity.class, UiTools.SETTINGS_TRAINING_MODE_LABEL);
        EKUiWalk.tap(settings, UiTools.SETTINGS_TRAINING_MODE_LABEL);
        click(settings, R.id.SaveButton);
        home = drive.waitForHome();

        click(home, R.id.ObtainKeyButton);
        Activity pin = drive.waitFor(EnterPinAndCBSViewActivity.class, "");
        ((EditText) pin.findViewById(R.id.ObtainKEY_EnterPinCode)).setText("1234");
        click(pin, R.id.BeginObtainKey);
        EKUiWalk.tap(drive.waitFor(ChooseDeviceViewActivity.class, "001755AABB02"), "001755AABB01");
        click(drive.waitFor(KeyboxProgressViewActivity.class, "Key obtained"), R.id.DoneButton);
        assertTrue(box.isKeyReleased());
        assertFalse(other.isKeyReleased());
        // the obtained key brings a heartbeat; its log, the keybox log and the activation's sync log list them
        LocalDatabase db = AndroidFactory.getFactory().getDatabaseClient();
        drive.waitFor(() -> !db.getHeartbeatLog().isEmpty());
        home = drive.waitForHome();
        click(home, R.id.AboutButton);
        Activity about = drive.waitFor(AboutViewActivity.class, "");
        OlderUiDrive.menu(about, "Update Log");
        Activity log = drive.waitFor(DiagnosticSyncLogViewActivity.class, "");
        click(log, R.id.TableRowButton);
        back(drive.waitFor(DiagnosticSyncLogDetailViewActivity.class, "Info Sources"));
        back(log);
        back(about);

        // Developer Tools: Settings' hidden corners, the right one once, then the left one six times in a row
        click(drive.waitForHome(), R.id.SettingsButton);
        settings = drive.waitFor(SettingsViewActivity.class, UiTools.SETTINGS_TRAINING_MODE_LABEL);
        click(settings, R.id.DeveloperToolsRightButton);
        for (int i = 0; i < 6; i++) {
            click(settings, R.id.DeveloperToolsLeftButton);
        }
        EKUiWalk.answer("Developer Tools");
        Activity tools = drive.waitFor(DeveloperToolsView.class, "Heartbeat Log");
        EKUiWalk.tap(tools, "Keybox Log");
        click(drive.waitFor(DiagnosticKeyboxLogViewActivity.class, ""), R.id.TableRowButton);
        back(drive.waitFor(DiagnosticKeyboxLogDetailViewActivity.class, String.valueOf(BOX_SERIAL)));
        EKUiWalk.tap(tools, "Heartbeat Log");
        click(drive.waitFor(DiagnosticHeartbeatLogViewActivity.class, ""), R.id.TableRowButton);
        drive.waitFor(DiagnosticHeartbeatLogDetailViewActivity.class, "Summary");
    }

    // ---- driving the older program ----

    /** Taps Edit Keybox's row showing the text, types the value in its editor and saves it; the row shows it. */
    private void editText(String row, String value) throws Exception {
        EKUiWalk.tap(drive.waitFor(EditKeyboxViewActivity.class, row), row);
        Activity editor = drive.waitFor(EditTextViewActivity.class, "");
        EKUiWalk.type(editor, value);
        click(editor, R.id.SaveButton);
        drive.waitFor(EditKeyboxViewActivity.class, value);
    }

    /** Types the code on the code screen, with or without adding the box to the inventory, and begins. */
    private void enterCode(String code, boolean addToInventory) throws Exception {
        Activity screen = drive.waitFor(EnterShackleCodeViewActivity.class, "");
        Finger.check(screen.findViewById(R.id.AddToInventory), addToInventory);
        ((EditText) screen.findViewById(R.id.ShackleCode)).setText(code);
        click(screen, R.id.BeginKeyboxOperationButton);
    }

    /** The first view of the class under root, showing the text when one is given. */
    private static <T extends View> T find(View root, Class<T> cls, String text) {
        if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the middle of the row that holds the view. */
    private static void clickRow(View view) {
        while (!view.hasOnClickListeners() && view.findViewById(R.id.TableRowButton) == null) {
            view = (View) view.getParent();
        }
        Finger.tap(view);
    }
}
