/*
 * Checks the roster and showing-notification screens with data written straight to the database,
 * while syncs go to the closed port set by authorize. Each test stores an authorization, inserts
 * an agent or replaces the showings, then walks from home to a list and on to a detail by tapping
 * shown text. Both roster tests also store the roster's last full-update time as now before home
 * opens. The office-phone test follows the formatted office number into the contact screen and
 * checks that the agent's other phone is not shown there.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.api.EKSyncGroup;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKShowing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;

/** The roster (home's Roster: list, then an agent's detail) and showing notifications (list, then detail). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKRosterShowingsWalkTest {

    @Test
    public void rosterAgentOpensInDetail() throws Exception {
        authorize(SPServiceLevel.Pro);
        EKAgent agent = new EKAgent();
        agent.fillFromJson(new JSONObject().put("LagId", "A100").put("Username", "Smith,Jane")
                .put("Officename", "Lakeside Realty").put("Phone", "5551234567").put("email", "jane@example.com"));
        db().insertObject(EKAgent.class, agent);
        // Stored with the agent so the roster looks freshly synced when the list opens.
        db().setSecureLong(EKSyncGroup.RosterFull.lastUpdatedKey(), System.currentTimeMillis());

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.roster));
        EKAgentListActivity list = next(home, EKAgentListActivity.class);
        assertTrue(texts(list).toString(), shows(list, "Lakeside Realty"));

        // The row is found by the name as the model formats it, last name first and
        // comma-separated, built from the Username field.
        tap(list, agent.getNameLastFirstCommaSeparated());
        EKAgentDetailActivity detail = next(list, EKAgentDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, "jane@example.com"));
        assertTrue(texts(detail).contains("Lakeside Realty"));
    }

    @Test
    public void rosterAgentsOfficePhoneOpensTheContactWithThatNumber() throws Exception {
        authorize(SPServiceLevel.Pro);
        EKAgent agent = new EKAgent();
        agent.fillFromJson(new JSONObject().put("LagId", "A101").put("Username", "Jones,Kim")
                .put("Officename", "Hillside Homes").put("Officephone", "5550001111").put("Phone", "5552223333"));
        db().insertObject(EKAgent.class, agent);
        db().setSecureLong(EKSyncGroup.RosterFull.lastUpdatedKey(), System.currentTimeMillis());

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.roster));
        EKAgentListActivity list = next(home, EKAgentListActivity.class);
        tap(list, agent.getNameLastFirstCommaSeparated());
        EKAgentDetailActivity detail = next(list, EKAgentDetailActivity.class);
        // The detail shows numbers through EKStrings.formatPhoneNumber, so the tap target and the
        // contact checks use that same formatting.
        tap(detail, EKStrings.formatPhoneNumber("5550001111"));
        EKAgentContactActivity contact = next(detail, EKAgentContactActivity.class);
        assertTrue(texts(contact).toString(), shows(contact, EKStrings.formatPhoneNumber("5550001111")));
        // The contact screen must show the office number that was tapped and not the agent's own
        // phone.
        assertFalse(texts(contact).contains(EKStrings.formatPhoneNumber("5552223333")));
    }

    @Test
    public void showingNotificationOpensInDetail() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKShowing showing = new EKShowing();
        showing.fillFromJson(new JSONObject().put("KeyboxSerialNumber", 31337).put("CompactTrandate", "20261216093000")
                .put("ShowingAgentName", "Bob Agent").put("ShowingAgentLAGID", "A200"));
        ArrayList<EKShowing> showings = new ArrayList<>();
        showings.add(showing);
        // replaceShowings stores exactly one showing, which home's showing entry reports.
        db().replaceShowings(showings);

        EKHomeActivity home = home();
        // Home's showing entry is tapped by the singular showing-notification text, matching a
        // count of one.
        tap(home, home.getString(R.string.showing_notification_format_singular));
        EKShowingNotificationListActivity list = next(home, EKShowingNotificationListActivity.class);
        // The list row shows the keybox through EKStrings.formatShowingKeybox, so the tap uses the
        // same formatter, while the detail is checked for the plain number.
        tap(list, EKStrings.formatShowingKeybox(31337));
        EKShowingNotificationDetailActivity detail = next(list, EKShowingNotificationDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, "31337"));
    }
}
