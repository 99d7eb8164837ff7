package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Feedback;
import com.brivono.fs.ekey.core.Showing;

/**
 * Displays accessed keyboxes (showings) in a list view.
 *
 */
public class ShowingsViewActivity extends TableViewActivity {
	
	@Override
	protected String getHeaderText() {
		return UiTools.formatContextText(totalRecordCount, UiTools.SHOWING_CONTEXT_SINGULAR, UiTools.SHOWING_CONTEXT_PLURAL);
	}
	
	@Override
	protected String getViewTitle() {
		return UiTools.SHOWING_CONTEXT_PLURAL;
	}
	
	@Override
	protected RelativeLayout createTableRow(Object rowData, int recordIndex) {
		Showing showing = (Showing) rowData;
		
		// Create the object defining the column content.
		RelativeLayout tr = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.showing_row_item, null);
		
		//Render this record's address, or the keybox serial number if there is no address.
		TextView tv = (TextView)tr.findViewById(R.id.ShowingAddressLabel);
		// An address that is blank after trimming falls back to the keybox label plus the serial
		// number. A non-blank address is formatted untrimmed.
		tv.setText(showing.address.trim().length() > 0 ? AndroidUiTools.formatAddress(showing.address) : (UiTools.KEYBOX_INVENTORY_CONTEXT_SINGULAR + " " + showing.keyboxSerialNumber));


		//Render this record's date.
		TextView tv1 = (TextView)tr.findViewById(R.id.ShowingDateLabel);
		tv1.setText(showing.timeStamp);
		
		// Determine if feedback record exists for this item
		Feedback feedback = new Feedback();
		// One feedback lookup runs for every row rendered. Any nonzero return hides the feedback
		// icon.
		int returnCode = localDatabase.getDownloadFeedback(feedback, showing.getKeyboxSerialNumber(), showing.getTimeStampAsLong());
		
		if (returnCode != 0) {
			// If no records were found, hide the feedback icon image.
			ImageView feedbackIcon = (ImageView) tr.findViewById(R.id.showingFeedbackIcon);
			feedbackIcon.setVisibility(View.GONE);
		}		
		return tr;
	}

	@Override
	protected final int getRowClickEventCode() {
		return EventCode.SHOWING_ROW_ACTIVATED;
	}
	
	@Override
	protected String getHelpFile(){
		 return "file:///android_asset/showings_help.htm";
}
}
