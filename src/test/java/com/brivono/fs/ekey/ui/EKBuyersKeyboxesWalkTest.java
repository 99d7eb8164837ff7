/*
 * Walks the buyer and keybox screens after a direct authorization at a chosen service level. The
 * data is written straight into the local database rather than served. Each test opens Home and
 * taps through to the screen under test by visible text, then checks what is shown or counts how
 * often a label appears. Two tests edit or delete a record, then run a sync and check that the
 * reloaded screen shows the change with its label exactly once. Buyer tests go through openBuyer,
 * which enables the buyer module and stores the single given buyer.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncType;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.ui.core.EKExtra;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;

/**
 * My Buyers (Pro with the buyer module: list, then a buyer's detail, edited) and My Keyboxes (a
 * keybox's stored activity, one record deleted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKBuyersKeyboxesWalkTest {

    @Test
    public void buyerIsListedAndOpensInDetail() throws Exception {
        EKBuyer buyer = new EKBuyer();
        buyer.fillFromJson(new JSONObject().put("ID", 501).put("FirstName", "Ann").put("LastName", "Buyer")
                .put("Email", "ann@example.com").put("CellPhone", "5559876543"));
        EKBuyerDetailActivity detail = openBuyer(buyer);
        assertTrue(texts(detail).toString(), shows(detail, EKStrings.formatFullName(buyer)));
        assertTrue(texts(detail).toString(), shows(detail, "ann@example.com"));
    }

    @Test
    public void buyerEmailTapAddressesTheBuyer() throws Exception {
        EKBuyer buyer = new EKBuyer();
        buyer.fillFromJson(new JSONObject().put("ID", 502).put("FirstName", "Ed").put("LastName", "Buyer")
                .put("Email", "ed@example.com"));
        EKBuyerDetailActivity detail = openBuyer(buyer);
        // Tapping the email starts a chooser whose EXTRA_INTENT holds the mail intent addressed to
        // the buyer.
        tap(detail, "ed@example.com");
        android.content.Intent chooser = shadowOf(detail).getNextStartedActivity();
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("mailto:ed@example.com", mail.getDataString());
    }

    @Test
    public void buyerFeedbackHeaderSurvivesARecreate() throws Exception {
        authorize(SPServiceLevel.Pro);
        db().setBuyerModuleEnabled(true);
        ActivityController<EKBuyerFeedbackListActivity> feedback = Robolectric.buildActivity(EKBuyerFeedbackListActivity.class).setup();
        idle();
        // Rebuilds the activity, as on a configuration change; the Listings header must still show
        // afterwards.
        feedback.recreate();
        idle();
        assertTrue(texts(feedback.get()).toString(), shows(feedback.get(), feedback.get().getString(R.string.listings)));
    }

    /** A Pro key with the buyer module and the one stored buyer, opened from Home's My Buyers. */
    private static EKBuyerDetailActivity openBuyer(EKBuyer buyer) throws Exception {
        authorize(SPServiceLevel.Pro);
        db().setBuyerModuleEnabled(true);
        ArrayList<EKBuyer> buyers = new ArrayList<>();
        buyers.add(buyer);
        // Replaces every stored buyer with this one, so the list holds exactly one row.
        db().replaceBuyers(buyers);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.my_buyers));
        EKBuyerListActivity list = next(home, EKBuyerListActivity.class);
        // The list row shows the name as last then first, so it is found by that format.
        tap(list, EKStrings.formatLastFirst(buyer));
        return next(list, EKBuyerDetailActivity.class);
    }

    /** How many times the text shows on the screen. */
    private static int count(View view, String text) {
        // Counts a view only when it is shown and is a TextView with exactly that text, then adds
        // the counts of its children. A label in a hidden view is not counted.
        int found = view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += count(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** A sync (as on resume) run to its end while the screen shows: it fails against the closed port, and the screen reloads. */
    private static void sync() throws InterruptedException {
        // The null callback means nothing reports the sync's end; settle is what waits for the
        // screen to reload.
        EKFramework.sharedInstance().updateKey(EKSyncType.Update, "walk", null);
        settle();
    }

    @Test
    public void buyerShowsOneRecommendHomesAfterAnEditAndASync() throws Exception {
        EKBuyer buyer = new EKBuyer();
        buyer.fillFromJson(new JSONObject().put("ID", 502).put("FirstName", "Cal").put("LastName", "Buyer")
                .put("Email", "cal@example.com").put("CellPhone", "5559876500"));
        EKBuyerDetailActivity detail = openBuyer(buyer);
        tap(detail, detail.getString(R.string.edit_contact));
        EKEditBuyerActivity edit = next(detail, EKEditBuyerActivity.class);
        type(edit, "Cyd");
        tap(edit, edit.getString(R.string.save));
        // Robolectric does not pass the editor's result back by itself, so its result code and
        // data are handed to the detail screen here.
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        sync();
        assertTrue(texts(detail).toString(), shows(detail, "Cyd Buyer"));
        // Exactly one Recommend Homes entry after the reload; a duplicate would raise the count to
        // 2.
        assertEquals(1, count(detail.getWindow().getDecorView(), detail.getString(R.string.recommend_homes)));
    }

    @Test
    public void keyboxActivityShowsOneDeleteAllAfterADelete() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(4242);
        snapshot.setMlsId("MLS77");
        db().insertObject(EKDeviceSnapshot.class, snapshot);
        ArrayList<EKDeviceActivity> records = new ArrayList<>();
        for (String agent : new String[] { "Ann Agent", "Bob Broker" }) {
            EKDeviceActivity record = new EKDeviceActivity();
            record.setDeviceSerialNumber(4242);
            record.setAgentName(agent);
            // Timestamps are an hour apart: Ann's is 1700000000000 and Bob's is 1700003600000,
            // since records.size() is 0 and then 1 when each is set.
            record.setDeviceTimestamp(1700000000000L + records.size() * 3600000L);
            records.add(record);
        }
        db().replaceActivity(4242, records);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.my_keyboxes));
        EKMyKeyboxesActivity keyboxes = next(home, EKMyKeyboxesActivity.class);
        tap(keyboxes, "MLS77");
        EKProgramOrEditKeyboxActivity choice = next(keyboxes, EKProgramOrEditKeyboxActivity.class);
        tap(choice, choice.getString(R.string.edit_keybox_title));
        EKEditSoftKeyboxActivity editor = next(choice, EKEditSoftKeyboxActivity.class);
        tap(editor, editor.getString(R.string.read));
        EKKeyboxActivityListActivity list = next(editor, EKKeyboxActivityListActivity.class);
        tap(list, "Bob Broker");
        EKDeviceActivityDetailActivity detail = next(list, EKDeviceActivityDetailActivity.class);
        tap(detail, detail.getString(R.string.delete));
        // The confirmation dialog's button has the same Delete label as the screen's.
        answer(detail.getString(R.string.delete));
        // the record is deleted on a background thread; the screen closes when it is done
        for (int i = 0; i < 100 && !detail.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The list receives the detail screen's result code with no data, as it would when that
        // screen closes.
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        sync();
        assertTrue(texts(list).toString(), shows(list, "Ann Agent"));
        assertFalse(texts(list).contains("Bob Broker"));
        // One Delete All entry after the reload; a duplicate would fail the count.
        assertEquals(1, count(list.getWindow().getDecorView(), list.getString(R.string.delete_all)));
    }

    @Test
    public void myKeyboxesListsTheStoredKeyboxes() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(4242);
        snapshot.setListingAddress("12 Elm Street");
        snapshot.setMlsId("MLS77");
        db().insertObject(EKDeviceSnapshot.class, snapshot);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.my_keyboxes));
        EKMyKeyboxesActivity keyboxes = next(home, EKMyKeyboxesActivity.class);
        assertTrue(texts(keyboxes).toString(), shows(keyboxes, "MLS77"));
        assertTrue(texts(keyboxes).contains(keyboxes.getString(R.string.add_keybox)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void myKeyboxesRowOpensItsBoxAndASwipeRevealsDelete() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(4343);
        snapshot.setMlsId("MLS88");
        db().insertObject(EKDeviceSnapshot.class, snapshot);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.my_keyboxes));
        EKMyKeyboxesActivity keyboxes = next(home, EKMyKeyboxesActivity.class);
        tap(keyboxes, "4343");
        EKProgramOrEditKeyboxActivity box = next(keyboxes, EKProgramOrEditKeyboxActivity.class);
        // The serial reaches the next screen as a long extra; the default of 0 makes a missing
        // extra fail the check.
        assertEquals(4343L, box.getIntent().getLongExtra(EKExtra.DEVICE_SERIAL_NUMBER, 0));

        Finger.swipeLeft(waitFor(keyboxes, "4343"), 300);
        tap(keyboxes, keyboxes.getString(R.string.delete));
        answer(keyboxes.getString(R.string.yes));
        // The delete runs off the main thread, so the stored snapshot is polled for about 5
        // seconds until it is gone.
        for (int i = 0; i < 100 && db().getDeviceSnapshot(4343) != null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(db().getDeviceSnapshot(4343));
    }
}
