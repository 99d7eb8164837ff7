package com.brivono.fs.ekey.ui;

import static com.brivono.fs.ekey.ui.EKUiWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.notifications.EKPushMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import apistub.ApiStubServer;
import supra.framework.SPServiceLevel;

/**
 * Messages: one stored as the sync stores it is listed from home and opens in its detail, where
 * the bill-pay link opens bill pay. Pushes: a new-messages push while home shows becomes the app's
 * toast; one with an action the app doesn't know is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class EKMessagesWalkTest {

    /** Delivers a push the way Firebase hands one to the app's messaging service. */
    /** A Basic key with the one stored message, and Home's Messages list. */
    private static EKMessageListActivity listMessage(String type, String content) throws Exception {
        authorize(SPServiceLevel.Basic);
        EKMessage message = new EKMessage();
        message.fillFromJson(new JSONObject().put("Type", type).put("Subject", "Subject")
                .put("Content", content).put("CompactCreateDate", "20261216101500"));
        ArrayList<EKMessage> messages = new ArrayList<>();
        messages.add(message);
        db().replaceMessages(messages);

        EKHomeActivity home = home();
        tap(home, home.getString(R.string.messages));
        return next(home, EKMessageListActivity.class);
    }

    /** Waits until a sync beyond the count given has ended, and no other (such as a queued one) follows for a second. */
    private static void awaitSyncAfter(int syncs) throws InterruptedException {
        for (int i = 0, quiet = 0; i < 600 && quiet < 20; i++) {
            int count = db().count(EKSyncSummary.class);
            idle();
            Thread.sleep(50);
            boolean settled = count > syncs && count == db().count(EKSyncSummary.class) && !EKFramework.sharedInstance().isSyncActive();
            quiet = settled ? quiet + 1 : 0;
        }
    }

    private static void push(String action) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("action", action);
        Robolectric.buildService(EKPushMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storedMessageIsListedAndOpens() throws Exception {
        EKMessageListActivity list = listMessage("Board notice", "The board office is closed on Friday.");
        assertTrue(texts(list).toString(), texts(list).contains("The board office is closed on Friday."));

        tap(list, "Board notice");
        EKMessageDetailActivity detail = next(list, EKMessageDetailActivity.class);
        assertTrue(texts(detail).toString(), texts(detail).toString().contains("The board office is closed on Friday."));
    }

    @Test
    public void billPayLinkInAMessageOpensBillPay() throws Exception {
        EKMessageListActivity list = listMessage("Billing", "Dues are due. <a href=\"http://launch_ekey_bill_pay\">Pay now</a>");
        tap(list, "Billing");
        EKMessageDetailActivity detail = next(list, EKMessageDetailActivity.class);

        // a finger on the link's first letter
        TextView body = (TextView) waitFor(detail, "Dues are due. Pay now");
        assertNotNull(texts(detail).toString(), body);
        Spanned text = (Spanned) body.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        tapLink(body, text.getSpanStart(links[0]));
        next(detail, EKBillPayViewActivity.class);
    }

    /** Taps the body's text just inside the start of the character at offset. */
    private void tapLink(TextView body, int offset) {
        float x = body.getTotalPaddingLeft() + body.getLayout().getPrimaryHorizontal(offset) + 2;
        float y = body.getTotalPaddingTop() + body.getLayout().getLineTop(body.getLayout().getLineForOffset(offset)) + 2;
        long now = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void linkThatNoAppOpensLeavesTheMessageShown() throws Exception {
        EKMessageListActivity list = listMessage("Meeting", "Join us. <a href=\"zoommtg://join?confno=123\">Join now</a>");
        tap(list, "Meeting");
        EKMessageDetailActivity detail = next(list, EKMessageDetailActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as on a phone with no app for the link

        TextView body = (TextView) waitFor(detail, "Join us. Join now");
        assertNotNull(texts(detail).toString(), body);
        Spanned text = (Spanned) body.getText();
        tapLink(body, text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]));
        assertTrue(texts(detail).toString(), shows(detail, "Join us. Join now"));
    }

    @Test
    public void newMessagesPushWhileHomeShowsBecomesTheToast() throws Exception {
        com.brivono.fs.ekey.AppStart.installProviders();
        allowLocation();
        ApiStubServer server = ApiStubServer.start(0);
        try {
            EKFramework framework = EKFramework.sharedInstance();
            framework.setApiHost(server.getBaseUrl());
            AtomicBoolean done = new AtomicBoolean();
            framework.authorizeKey("PROKEY2345", error -> done.set(true));
            while (!done.get()) {
                idle();
                Thread.sleep(20);
            }
            // the return to the foreground runs a sync first; a push that comes during it is dropped
            int syncs = db().count(EKSyncSummary.class);
            EKHomeActivity home = home();
            awaitSyncAfter(syncs);

            // the push's own sync, then its toast
            push("NewMessages");
            awaitSyncAfter(db().count(EKSyncSummary.class));
            assertTrue(texts(home).toString(), shows(home, home.getString(R.string.push_notification_message_new_messages)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pushWithAnUnknownActionIsIgnored() throws Exception {
        authorize(SPServiceLevel.Basic);
        push("SomethingNew");
        idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(EKFramework.sharedInstance().isAuthorized());
    }
}
