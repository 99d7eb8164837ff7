package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;

/** My Buyers (Pro with the buyer module: list, then a buyer's detail) and My Keyboxes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class EKBuyersKeyboxesWalkTest {

    @Test
    public void buyerIsListedAndOpensInDetail() throws Exception {
        authorize(SPServiceLevel.Pro);
        db().setBuyerModuleEnabled(true);
        EKBuyer buyer = new EKBuyer();
        buyer.fillFromJson(new JSONObject().put("ID", 501).put("FirstName", "Ann").put("LastName", "Buyer")
                .put("Email", "ann@example.com").put("CellPhone", "5559876543"));
        ArrayList<EKBuyer> buyers = new ArrayList<>();
        buyers.add(buyer);
        db().replaceBuyers(buyers);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.my_buyers));
        EKBuyerListActivity list = next(home, EKBuyerListActivity.class);
        tap(list, EKStrings.formatLastFirst(buyer));
        EKBuyerDetailActivity detail = next(list, EKBuyerDetailActivity.class);
        assertTrue(texts(detail).toString(), shows(detail, EKStrings.formatFullName(buyer)));
        assertTrue(texts(detail).toString(), shows(detail, "ann@example.com"));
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
}
