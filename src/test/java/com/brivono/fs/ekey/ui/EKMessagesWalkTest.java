package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertTrue;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.data.models.EKMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import supra.framework.SPServiceLevel;

/** Messages: one stored as the sync stores it is listed from home and opens in its detail. */
@RunWith(RobolectricTestRunner.class)
public class EKMessagesWalkTest {

    @Test
    public void storedMessageIsListedAndOpens() throws Exception {
        authorize(SPServiceLevel.Basic);
        EKMessage message = new EKMessage();
        message.fillFromJson(new JSONObject().put("Type", "Board notice").put("Subject", "Office closed")
                .put("Content", "The board office is closed on Friday.").put("CompactCreateDate", "20261216101500"));
        ArrayList<EKMessage> messages = new ArrayList<>();
        messages.add(message);
        db().replaceMessages(messages);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.messages));
        EKMessageListActivity list = next(home, EKMessageListActivity.class);
        assertTrue(texts(list).toString(), texts(list).contains("The board office is closed on Friday."));

        tap(list, "Board notice");
        EKMessageDetailActivity detail = next(list, EKMessageDetailActivity.class);
        assertTrue(texts(detail).toString(), texts(detail).toString().contains("The board office is closed on Friday."));
    }
}
