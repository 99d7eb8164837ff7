/*
 * Walks home and its footer More menu under Robolectric on a tall 360dp screen, so grid cells and
 * menu rows lay out in view. Each test first stores an authorization at one service level through
 * EKUiWalk.authorize, then builds home, taps shown text, and starts the launched screen with next,
 * which also checks its class. The grid and settings tests compare what Basic and Pro keys see,
 * and the About tests follow its rows to support logs, change PIN and reset authorization.
 * Database flags are set before home() is built, and the buyer-module test builds a second home
 * after changing its flag.
 */
package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import supra.framework.SPServiceLevel;
import supra.framework.db.SPAgentBranding;

/** Home's grid by service level, and the footer's More menu: settings, about, support logs, change PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKHomeMenuWalkTest {

    @Test
    public void basicGridOffersTheUpgradeButNoProButtons() throws Exception {
        authorize(SPServiceLevel.Basic);
        // The Basic level and the upgrade flag are both stored before home() so the first layout
        // already reflects them.
        db().setUpgradeToProEnabled(true);
        EKHomeActivity home = home();
        assertTrue(shows(home, home.getString(R.string.my_keyboxes)));
        assertTrue(shows(home, home.getString(R.string.upgrade_ekey_pro)));
        // texts reads only what is shown now, without waiting, so the absence checks come after a
        // shows call that has already waited for the grid to load.
        assertFalse(texts(home).contains(home.getString(R.string.roster)));
        assertFalse(texts(home).contains(home.getString(R.string.my_buyers)));
        tap(home, home.getString(R.string.upgrade_ekey_pro));
        // next polls 50 times at 50 ms, about 2.5 seconds, and fails if nothing starts in that
        // time or a different screen starts.
        next(home, EKUpgradeServiceMenuActivity.class);
    }

    @Test
    public void proGridShowsBuyersOnlyWithTheBuyerModule() throws Exception {
        authorize(SPServiceLevel.Pro);
        EKHomeActivity home = home();
        assertTrue(shows(home, home.getString(R.string.roster)));
        assertTrue(texts(home).contains(home.getString(R.string.hotsheets)));
        assertFalse(texts(home).contains(home.getString(R.string.my_buyers)));
        assertFalse(texts(home).contains(home.getString(R.string.upgrade_ekey_pro)));

        // The first home was laid out without the buyer module, so a fresh home is built after the
        // flag is stored to see the buyer buttons.
        db().setBuyerModuleEnabled(true);
        home = home();
        assertTrue(shows(home, home.getString(R.string.my_buyers)));
        assertTrue(texts(home).contains(home.getString(R.string.buyer_feedback)));
    }

    @Test
    public void settingsSwitchChangesTheStoredSetting() throws Exception {
        authorize(SPServiceLevel.Pro);
        EKHomeActivity home = home();
        menu(home, R.string.settings);
        EKSettingsActivity settings = next(home, EKSettingsActivity.class);
        assertTrue(shows(settings, settings.getString(R.string.settings_group_professional)));
        // The stored value is read before the tap and its negation is expected after it, so the
        // test passes whichever way the setting starts.
        boolean before = EKFramework.sharedInstance().isAutomaticUpdateEnabled();
        toggle(settings, settings.getString(R.string.settings_item_automatic_update));
        assertEquals(!before, EKFramework.sharedInstance().isAutomaticUpdateEnabled());
    }

    @Test
    public void basicSettingsHaveNoProfessionalSection() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKHomeActivity home = home();
        menu(home, R.string.settings);
        EKSettingsActivity settings = next(home, EKSettingsActivity.class);
        assertTrue(shows(settings, settings.getString(R.string.settings_item_automatic_update)));
        // Waiting on the automatic-update row first means the screen has loaded before texts
        // checks, without waiting, that the professional group header is absent.
        assertFalse(texts(settings).contains(settings.getString(R.string.settings_group_professional)));
    }

    @Test
    public void aboutShowsTheKeyAndOpensSupportLogs() throws Exception {
        authorize(SPServiceLevel.Basic);
        // A known support log line is written before About opens, so the logs screen has a line to
        // look for.
        db().logInfo("Walk", "Support log line from the walk");
        EKHomeActivity home = home();
        menu(home, R.string.about_ekey);
        EKAboutActivity about = next(home, EKAboutActivity.class);
        // The message lists the screen's shown texts if the key's serial number never appears.
        assertTrue(texts(about).toString(), shows(about, EKFramework.sharedInstance().getKeySerialNumber()));

        tap(about, about.getString(R.string.about_item_view_support_logs));
        EKSupportLogsActivity logs = next(about, EKSupportLogsActivity.class);
        assertTrue(texts(logs).toString(), shows(logs, "Support log line from the walk"));
    }

    @Test
    public void aboutCopyrightRowHasNoActionAndDoesNothing() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKHomeActivity home = home();
        menu(home, R.string.about_ekey);
        EKAboutActivity about = next(home, EKAboutActivity.class);
        tap(about, about.getString(R.string.copyright));
        assertFalse(about.isFinishing());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void aboutOpensChangePin() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKHomeActivity home = home();
        menu(home, R.string.about_ekey);
        EKAboutActivity about = next(home, EKAboutActivity.class);
        tap(about, about.getString(R.string.about_item_change_pin));
        EKChangePinActivity pin = next(about, EKChangePinActivity.class);
        assertTrue(shows(pin, pin.getString(R.string.change_pin_old_placeholder)));
    }

    @Test
    public void myProfileShowsTheStoredBranding() throws Exception {
        authorize(SPServiceLevel.Pro);
        // The branding is saved before home() builds, and getName supplies the expected text, so
        // the check follows however the model joins first and last name.
        SPAgentBranding branding = new SPAgentBranding();
        branding.setFirstName("Jane");
        branding.setLastName("Smith");
        branding.setOfficeName("Lakeside Realty");
        db().saveCurrentAgentBranding(branding);
        EKHomeActivity home = home();
        menu(home, R.string.my_profile);
        EKMyProfileActivity profile = next(home, EKMyProfileActivity.class);
        assertTrue(texts(profile).toString(), shows(profile, branding.getName()));
        tap(profile, profile.getString(R.string.lbl_edit));
        // Only checks that Edit starts the edit screen.
        next(profile, EKMyProfileEditActivity.class);
    }

    @Test
    public void resetAuthorizationWipesTheKeyAndGoesToTheSplash() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKHomeActivity home = home();
        // settle polls up to 100 times at 100 ms, about 10 seconds, for the sync home starts
        // against the closed port to end, so the reset does not run while it is still active.
        settle();
        menu(home, R.string.about_ekey);
        EKAboutActivity about = next(home, EKAboutActivity.class);
        tap(about, about.getString(R.string.about_item_reset_authorization));
        // answer taps Yes in the latest dialog; the reset must then start the splash and leave the
        // framework unauthorized.
        answer(about.getString(R.string.yes));
        next(about, EKSplashActivity.class);
        assertFalse(EKFramework.sharedInstance().isAuthorized());
    }
}
