/*
 * Edits a timed-access setting made of an enabled flag plus a start and end time. initView reads
 * the original, default and minimum values from the intent and copies the originals into working
 * fields. It builds the checkbox and two time rows once, then hands over to super.initView.
 * Checkbox changes and time-picker choices update the working fields and call refreshGroups, which
 * redraws the list and shows the current times. getContentGroups includes the time rows only while
 * enabled. Save accepts only an end time after the start time and a start time not below the
 * minimum, then returns the three working values.
 */
package com.brivono.fs.ekey.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.keybox.TimeAccess;
import com.brivono.fs.ekey.tools.DateTools;

import java.util.Calendar;
import java.util.Vector;

public class EditTimedAccessViewActivity extends DetailListViewActivity {

	public static final String RETURN_DATA_ENABLED_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_ENABLED_EXTRA";
	public static final String RETURN_DATA_START_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_START_TIME_EXTRA";
	public static final String RETURN_DATA_END_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_END_TIME_EXTRA";

	public static final String ORIGINAL_ENABLED_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_ENABLED_EXTRA";
	public static final String ORIGINAL_START_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_START_TIME_EXTRA";
	public static final String ORIGINAL_END_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_END_TIME_EXTRA";
	public static final String DEFAULT_START_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_START_TIME_EXTRA";
	public static final String DEFAULT_END_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_END_TIME_EXTRA";
	public static final String LABEL_EXTRA = "com.uts.fc.ekey.EditTimedAccessViewActivity.LABEL_EXTRA";
	public static final String MINIMUM_START_TIME_EXTRA = "com.brivono.fs.ekey.EditTimedAccessViewActivity.MINIMUM_START_TIME_EXTRA";
	

	private boolean originalEnabled;
	private long originalStartTime;
	private long originalEndTime;
	/**
	 * Values that replace the working start and end times whenever a refresh finds the setting
	 * disabled.
	 */
	private long defaultStartTime;
	private long defaultEndTime;
	/**
	 * Lower limit for the start time; it defaults to 0 when the caller supplies none.
	 */
	private long minimumStartTime;

	/**
	 * Working copies changed by the UI and returned on save; the original* fields only seed them
	 * and the initial row text.
	 */
	private boolean workingEnabled;
	private long workingStartTime;
	private long workingEndTime;

	private CheckboxDetailListItem checkBoxRow;
	private LabelValueDetailListItem startTimeRow;
	private LabelValueDetailListItem endTimeRow;
	private String header;

	@Override
	protected String getHelpFile() {
		return null;
	}

	@Override
	protected String getViewTitle() {
		return UiTools.EDIT_KEYBOX_SNAPSHOT_TITLE;
	}

	@Override
	protected ViewController getViewController() {
		return new ViewController(65, this
						.getClass(), factory);
	}

	@Override
	protected boolean handleHardwareBackButton() {
		finish();
		return true;
	}

	private void finishSave() {
		Log.d("eKEY", "finishSave, enabled=" + workingEnabled + ", start=" + workingStartTime + ", end=" + workingEndTime);
		
		// Validate start and end time
		if (workingEndTime <= workingStartTime) {
			Toast.makeText(this, "End Time must be after Start Time", Toast.LENGTH_LONG).show();
		} else if (workingStartTime < this.minimumStartTime) {
			Toast.makeText(this, "Start Time must be after " + DateTools.formatTime(this.minimumStartTime), Toast.LENGTH_LONG).show();
		} else {

			// Send the result back to the caller
			Intent resultIntent = new Intent("");
			resultIntent.putExtra(RETURN_DATA_ENABLED_EXTRA, workingEnabled);
			resultIntent.putExtra(RETURN_DATA_START_TIME_EXTRA, workingStartTime);
			resultIntent.putExtra(RETURN_DATA_END_TIME_EXTRA, workingEndTime);
			setResult(RESULT_OK, resultIntent);
			
			finish();	
		}
	}

	@Override
	protected void initView(Object dataObject) {
		
		// Retrieve information from the intent
		Intent callingIntent = getIntent();
		header = callingIntent.getStringExtra(LABEL_EXTRA);
		originalEnabled = callingIntent.getBooleanExtra(ORIGINAL_ENABLED_EXTRA, false);
		originalStartTime = callingIntent.getLongExtra(ORIGINAL_START_TIME_EXTRA, 0);
		originalEndTime = callingIntent.getLongExtra(ORIGINAL_END_TIME_EXTRA, 0);
		defaultStartTime = callingIntent.getLongExtra(DEFAULT_START_TIME_EXTRA, 0);
		defaultEndTime = callingIntent.getLongExtra(DEFAULT_END_TIME_EXTRA, 0);
		minimumStartTime = callingIntent.getLongExtra(MINIMUM_START_TIME_EXTRA, 0);
		// Until the first refresh, the working times equal the originals even when the setting
		// starts disabled.
		this.workingEnabled = originalEnabled;
		this.workingStartTime = originalStartTime;
		this.workingEndTime = originalEndTime;
		
		checkBoxRow = new CheckboxDetailListItem(this, "Enabled", originalEnabled) {

            @Override
			protected void onCheckChanged(boolean checked) {
            	// Store the new state before refreshing, because refreshGroups reads
            	// workingEnabled to decide on the defaults reset and the checkbox state.
            	EditTimedAccessViewActivity.this.workingEnabled = checked;
            	EditTimedAccessViewActivity.this.refreshGroups(null);
			}
            
        };
        
        // Captured because inside the anonymous listeners below, this refers to the listener,
        // while the dialog needs the activity as its context.
        final EditTimedAccessViewActivity activity = this;
        
        final TimePickerDialog.OnTimeSetListener startTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		            // Converts the picked hour and minute into the same long form the other times
		            // use, then refreshes so the row text follows.
		            workingStartTime = TimeAccess.buildLongTime (hourOfDay, minute);
		            refreshGroups(null);
		        }
		        
		    };
        final TimePickerDialog.OnTimeSetListener endTimeListener =
            new TimePickerDialog.OnTimeSetListener() {

		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		            workingEndTime = TimeAccess.buildLongTime (hourOfDay, minute);
		            refreshGroups(null);
		        }
		    
		    };
		    
        // The initial text shows the original time; refreshGroups later replaces it with the
        // working time.
        startTimeRow = new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_EDIT_START_TIME_LABEL, 
        		DateTools.formatTime(originalStartTime), new View.OnClickListener() {
		    
					@Override
					public void onClick(View v) {
				            // The picker opens at the current working time, not the original, by
				            // splitting that long back into hour of day and minute.
				            Calendar calendar = DateTools.toCalendar (workingStartTime);

				            int hour = calendar.get (Calendar.HOUR_OF_DAY);
				            int minute = calendar.get (Calendar.MINUTE);
				            
					        CustomTimePickerDialog dlg = new CustomTimePickerDialog(activity, startTimeListener, hour, minute);
					        dlg.show();
					}
		        	
		        });

		endTimeRow = new LabelValueDetailListItem(this, UiTools.KEYBOX_SNAPSHOT_EDIT_END_TIME_LABEL, DateTools.formatTime(originalEndTime), new View.OnClickListener() {
		    
			@Override
			public void onClick(View v) {
		            Calendar calendar = DateTools.toCalendar (workingEndTime);

		            int hour = calendar.get (Calendar.HOUR_OF_DAY);
		            int minute = calendar.get (Calendar.MINUTE);
		            
			        CustomTimePickerDialog dlg = new CustomTimePickerDialog(activity, endTimeListener, hour, minute);
			        dlg.show();
			}
		        	
		        });
        
		        
        // getContentGroups and refreshGroups dereference the three rows, so they are built here
        // before super.initView.
        super.initView(dataObject);
	}

	
	
	@Override	
	protected Vector<DetailListGroup> getContentGroups(Object dataObject) {
		Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
		
		// Create normal section
		DetailListGroup group = new DetailListGroup(header);
		
		group.items.add(checkBoxRow);
		
		// When disabled, only the checkbox is shown, but the hidden times are still validated and
		// returned on save.
		if (workingEnabled) {

			group.items.add(startTimeRow);
			group.items.add(endTimeRow);
			
		}
		groups.add(group);
		
		// Create save / cancel button group
		group = new DetailListGroup("");
		group.transparentBackground = true;
		// Same save/cancel layout as the text editor, except the header of this empty-titled group
		// is left visible.
		group.items.add(new DetailListItem(this,
				R.layout.save_cancel_table_row_item, null) {
			@Override
			protected void populateRowData() {
				View view = rowLayout.findViewById(R.id.SaveButton);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finishSave();
					}
				});

				view = rowLayout.findViewById(R.id.CancelButton);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditTimedAccessViewActivity.this.finish();
					}
				});
			}
		});
		groups.add(group);

		// Return the groups
		return groups;
	}

	@Override
	protected void refreshGroups(Object dataObject) {
		// Reset the default start/end times if unchecked. 
		super.refreshGroups(dataObject);
		// Runs after super.refreshGroups, so the reset only reaches the screen through the
		// setValueText calls below. For example, pick 10:00, uncheck, then recheck, and the start
		// shows defaultStartTime instead of 10:00.
		if (!workingEnabled) {
			workingStartTime = defaultStartTime;
			workingEndTime = defaultEndTime;
		}
		// Keeps the checkbox consistent with the working flag after the list is rebuilt.
		checkBoxRow.setChecked(workingEnabled);
		startTimeRow.setValueText(DateTools.formatTime(workingStartTime));
		endTimeRow.setValueText(DateTools.formatTime(workingEndTime));
	}
	
}
