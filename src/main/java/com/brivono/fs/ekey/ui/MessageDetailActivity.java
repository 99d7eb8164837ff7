/*
 * Builds the detail view of one message as two groups: details, holding the sender and for type 1
 * messages the create date, and the message group, holding the full text. data is an Object array
 * whose slot 0 is an int array of index and message count, slot 1 a boolean array and slot 2 the
 * Message.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.ekey.core.Message;

import java.util.Vector;

public class MessageDetailActivity extends DetailListViewActivity {

	@Override
	protected String getViewTitle() {
		return "Message Detail";
	}

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object data) {
		Object[] args = (Object[]) data;
		int[] recordInfo = (int[]) args[0];
		int index = recordInfo[0];
		int messageCount = recordInfo[1];

		boolean[] flags = (boolean[]) args[1];
		Message msg = (Message) args[2];

		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		DetailListGroup detailsGroup = new DetailListGroup(UiTools.MESSAGE_DETAIL_DETAILS_HEADER);
		detailsGroup.items.add(new LabelValueDetailListItem(this, UiTools.MESSAGE_DETAIL_LABEL_FROM, msg.originator));

		// Only type 1 messages get a date row.
		if (msg.getType() == 1) {
			detailsGroup.items.add(new LabelValueDetailListItem(this, UiTools.MESSAGE_DETAIL_LABEL_DATE, msg.createDate));
		}
		list.add(detailsGroup);

		DetailListGroup messageGroup = new DetailListGroup(UiTools.MESSAGE_DETAIL_MESSAGE_HEADER);
		messageGroup.items.add(new MultilineTextDetailListItem(this, msg.message));
		list.add(messageGroup);

		return list;
	}

	@Override
	protected String getHelpFile() {
		return "file:///android_asset/message_details_help.htm";
	}
}
