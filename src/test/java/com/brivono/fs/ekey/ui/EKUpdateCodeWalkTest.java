package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.core.EKCookieType;
import com.brivono.fs.ekey.framework.data.models.EKCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supra.framework.SPServiceLevel;

/**
 * Emergency update code: the footer's Update on a key that is not updated offers the code screen;
 * a code for the key's configuration cookie makes the key updated for today, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class EKUpdateCodeWalkTest {

    @Test
    public void updateCodeMakesTheKeyUpdatedToday() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKCookie cookie = new EKCookie();
        cookie.setNumber(7);
        cookie.setType(EKCookieType.Configuration.integerValue());
        cookie.setData(new byte[32]);
        db().addCookie(cookie);

        EKHomeActivity home = home();
        settle();
        assertFalse(db().isKeyUpdated());
        tap(home, home.getString(R.string.ek_footer_update));
        answer(home.getString(R.string.yes));
        EKUpdateCodeActivity screen = next(home, EKUpdateCodeActivity.class);

        // 8 renewal digits, cookie number 007, checksum 3 (the digit sum 43 mod 10)
        type(screen, "12345678004");
        tap(screen, screen.getString(R.string.ek_update_code_button));
        assertFalse("a wrong checksum is refused", db().isKeyUpdated());

        type(screen, "123456780073");
        tap(screen, screen.getString(R.string.ek_update_code_button));
        assertTrue(db().isKeyUpdated());
    }
}
