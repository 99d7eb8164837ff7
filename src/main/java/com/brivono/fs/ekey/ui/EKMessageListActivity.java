/*
 * Lists the framework's stored messages, each followed by a spacer row. When any message has not
 * been viewed, the title shows the unread count. Tapping a message opens the detail screen.
 * Whatever that screen returns, the whole list is rebuilt so changes made there show up.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.ui.core.EKListBlankItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKMessageListItem;

import java.util.ArrayList;

public class EKMessageListActivity
        extends EKListViewActivity {

    /**
     * Request code sent with the detail launch; the result handler ignores both it and the result
     * code.
     */
    public static final int MESSAGE_DETAIL_REQUEST_CODE = 10001;

    @Override
    protected int getTitleResourceId() {
        return R.string.messages;
    }

    private void openMessageDetail(@NonNull EKMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable(EKMessageDetailActivity.EXTRA_MESSAGE, message);
        this.launchActivityPushForResult(EKMessageDetailActivity.class, extras, MESSAGE_DETAIL_REQUEST_CODE, (code, data) -> this.onMessageDetailResult(code, data));
    }

    private void onMessageDetailResult(int resultCode, Intent data) {
        this.setupContent();
    }

    private void onMessageClicked(EKMessage message) {
        this.openMessageDetail(message);
    }

    @Override
    public void setupContent() {
        this.listData.clear();
        EKFramework framework = EKFramework.sharedInstance();
        ArrayList<EKMessage> messages = framework.listMessages();
        int unreadCount = 0;
        if (messages.size() > 0) {
            for (EKMessage message : messages) {
                if (!message.hasBeenViewed()) {
                    unreadCount++;
                }
                // Each row's click lambda captures its own message, so a tap opens that message.
                this.listData.add(new EKMessageListItem(message, () -> this.onMessageClicked(message)));
                this.listData.add(new EKListBlankItem(R.dimen.messages_list_item_space));
            }
        }
        // For example, 3 unviewed messages give the formatted count title, while 0 falls back to
        // the plain R.string.messages title.
        if (unreadCount > 0) {
            this.navHeader.setTitle(EKStrings.formatMessageListTitle(unreadCount));
        } else {
            this.navHeader.setTitle(R.string.messages);
        }
        this.listAdapter.notifyDataSetChanged();
    }
}
