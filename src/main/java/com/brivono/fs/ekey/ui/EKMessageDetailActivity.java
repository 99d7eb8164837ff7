/*
 * Shows one message, passed in under EXTRA_MESSAGE, as a header, a divider and a body row, with a
 * delete button in the footer toolbar. Links tapped in the body go to handleLink. Delete asks for
 * confirmation, calls the framework, and navigates back when the call finishes. Without the extra,
 * the activity logs an error and finishes.
 */
package com.brivono.fs.ekey.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.ui.core.EKListDividerItem;
import com.brivono.fs.ekey.ui.core.EKListItem;
import com.brivono.fs.ekey.ui.core.EKListViewActivity;
import com.brivono.fs.ekey.ui.core.EKMessageDetailHeaderItem;
import com.brivono.fs.ekey.ui.widgets.EKButtonToolbar;

import uu.toolbox.logging.UULog;

public class EKMessageDetailActivity
        extends EKListViewActivity {
    /**
     * The key is built from the class name, so callers must use this constant when they put the
     * message in.
     */
    public static final String EXTRA_MESSAGE = EKMessageDetailActivity.class.getName() + "_message";

    private EKMessage message;

    @Override
    protected int getTitleResourceId() {
        return R.string.message_detail_title;
    }

    private void confirmDelete(View v) {
        this.askYesNoQuestion(R.string.delete_message_confirmation_question, confirmed -> this.onDeleteConfirmed(confirmed));
    }

    /**
     * One special URL opens the in-app bill pay screen instead of a browser. Any other URL goes to
     * whatever app handles ACTION_VIEW, and it is only logged if no app does.
     */
    private void handleLink(String url) {
        if (url.equals("http://launch_ekey_bill_pay")) {
            this.launchActivityPush(EKBillPayViewActivity.class);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                UULog.error(this.getClass(), "handleLink", "No activity can open link: " + url);
            }
        }
    }

    private void onDeleteConfirmed(boolean confirmed) {
        if (confirmed) {
            EKFramework framework = EKFramework.sharedInstance();
            framework.deleteMessage(this.message, error -> this.onDeleteFinished(error));
        }
    }

    /**
     * Navigates back whatever the error value is, so a failed delete also leaves the screen.
     */
    private void onDeleteFinished(EKError error) {
        this.onNavBack();
    }

    private void buildTableContent() {
        this.listData.clear();
        if (this.message != null) {
            this.listData.add(new EKMessageDetailHeaderItem(this.message));
            this.listData.add(new EKListDividerItem());
            // The body row passes each tapped link value to handleLink.
            this.listData.add(new EKListItem(value -> this.handleLink(value), R.layout.message_detail_body_item, this.message.getContent()));
        }
        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupContent() {
        EKButtonToolbar buttonToolbar = new EKButtonToolbar(this);
        this.listViewFooter.addView(buttonToolbar);
        Button deleteButton = buttonToolbar.addButton(R.string.delete);
        deleteButton.setOnClickListener(v -> this.confirmDelete(v));
        // Reset before the extra is read, so an earlier message is never shown when the extra is
        // missing.
        this.message = null;
        Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(EKMessageDetailActivity.EXTRA_MESSAGE)) {
                this.message = intent.getParcelableExtra(EKMessageDetailActivity.EXTRA_MESSAGE);
            }
        }
        if (this.message == null) {
            UULog.error(this.getClass(), "setupContent", this.getClass().getName() + " requires a message object.");
            this.finish();
        } else {
            this.buildTableContent();
            EKFramework framework = EKFramework.sharedInstance();
            // The framework is told about the message only after the content has been built from
            // it.
            framework.readMessage(this.message);
        }
    }
}
