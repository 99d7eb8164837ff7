/*
 * Turns each message into a table row of sender, subject and date, under a header built from the
 * total record count; tapping a row posts MESSAGE_ROW_ACTIVATED.
 */
package com.brivono.fs.ekey.ui;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Message;

public class MessageSummaryActivity extends TableViewActivity {

	@Override
	protected String getHeaderText() {
		return UiTools.formatMessagesHeader(totalRecordCount);
	}

	@Override
	protected String getViewTitle() {
		return UiTools.MESSAGES_CONTEXT_PLURAL;
	}

	@Override
	protected RelativeLayout createTableRow(Object rowData, int recordIndex) {

		Message msg = (Message) rowData;
		String from = msg.originator.trim();
		String subject = msg.subject.trim();
		String createDate = msg.createDate.trim();

		// For type 1 the first five characters of the untrimmed date are kept, then trimmed; a
		// date shorter than five characters makes substring throw StringIndexOutOfBoundsException.
		if (msg.getType() == 1) {
			createDate = msg.createDate.substring(0, 5).trim();
		}

		// Inflated with no parent, so the caller attaches the row.
		RelativeLayout tr = (RelativeLayout) getLayoutInflater().inflate(R.layout.message_summary_table_row, null);

		TextView tv1 = (TextView) tr.findViewById(R.id.FromLabel);
		tv1.setText(from);

		TextView tv2 = (TextView) tr.findViewById(R.id.SubjectLabel);
		tv2.setText(subject);

		TextView tv3 = (TextView) tr.findViewById(R.id.DateLabel);
		tv3.setText(createDate);

		return tr;
	}

	@Override
	protected final int getRowClickEventCode() {
		return EventCode.MESSAGE_ROW_ACTIVATED;
	}

	@Override
	protected String getHelpFile() {
		return "file:///android_asset/messages_help.htm";
	}
}
