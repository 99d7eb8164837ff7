/*
 * Lets the user edit one stored keybox snapshot as a scrollable list of rows, then post the result
 * for programming. The snapshot loaded in initView is kept unchanged as originalSnapshot. Every
 * row edits workingSnapshot instead, which getContentGroups creates lazily as a copy of the
 * original. Text fields and time slots are edited in child activities started with
 * startActivityForResult; onActivityResult writes each returned value into workingSnapshot by
 * request code and then calls refreshGroups to repaint the rows. Checkboxes and the date picker
 * write into workingSnapshot directly and refresh too, while the back button compares the two
 * snapshots to decide whether to ask before leaving.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.keybox.BusinessCard;
import com.brivono.fs.ekey.keybox.KeyboxSnapshot;
import com.brivono.fs.ekey.keybox.TimeAccess;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.DateTools;

import java.util.Calendar;
import java.util.Vector;

/**
 * Supplies the title, help page, row groups and result handling to DetailListViewActivity. The two
 * snapshots and the daylight savings values are the state shared by all of its listeners and
 * helpers.
 */
public class EditKeyboxViewActivity extends DetailListViewActivity 
{
	/**
	 * Intent extra naming the serial number of the snapshot to load. initView reads it with a
	 * default of -1 when absent and passes it to the local database unchanged.
	 */
	public static final String KEYBOX_SERIAL_NUMBER_EXTRA =
		"com.uts.fc.ekey.ViewController.KEYBOX_SERIAL_NUMBER_EXTRA";


	// -----------------------------------------
	// Static.
	// -----------------------------------------
	private static final int EDIT_LISTING_ID 			= 1000;
	/**
	 * Request codes for the child editors, one per editable field from 1000 to 1019. Each is sent
	 * both as the request code and as the view id extra, and onActivityResult switches on it, so
	 * the values must stay distinct. The listing date has no code because its picker runs inside
	 * this activity.
	 */
	private static final int EDIT_SHACKLE_CODE			= 1001;
	private static final int EDIT_LISTING_ADDRESS 		= 1002;
	private static final int EDIT_MLS_NAME 				= 1003;
	private static final int EDIT_CLIENT_NAME			= 1004;
	private static final int EDIT_OCCUPANT_NAME			= 1005;
	private static final int EDIT_BC_NAME				= 1006;
	private static final int EDIT_BC_OFFICE				= 1007;
	private static final int EDIT_BC_ADDRESS			= 1008;
	private static final int EDIT_BC_CITY				= 1009;
	private static final int EDIT_BC_STATE				= 1010;
	private static final int EDIT_BC_PHONE				= 1011;
	private static final int EDIT_BC_FAX				= 1012;
	private static final int EDIT_BC_EMAIL				= 1013;
	private static final int EDIT_CBS_CODE				= 1014;
	private static final int EDIT_LISTING_FLYER			= 1015;
	private static final int EDIT_AGENT_NOTE			= 1016;
	private static final int EDIT_WEEKDAY_HOURS			= 1017;
	private static final int EDIT_SATURDAY_HOURS		= 1018;
	private static final int EDIT_SUNDAY_HOURS			= 1019;


	// -----------------------------------------
	// State variables.
	// -----------------------------------------

	// The original keybox snapshot to edit.
	private KeyboxSnapshot originalSnapshot;

	// The working, in-progress snapshot.
	private KeyboxSnapshot workingSnapshot;

	// -----------------------------------------
	// UI references.
	// -----------------------------------------
	private CheckboxDetailListItem feedbackRequiredCheckboxRow;
	/**
	 * Rows are built once in initView from originalSnapshot values and reused on every refresh.
	 * refreshGroups then overwrites their text and checked state from workingSnapshot.
	 */
	private CheckboxDetailListItem cbsRequiredCheckboxRow;
	private CheckboxDetailListItem timedAccessEnabledCheckboxRow;
	private LabelValueDetailListItem shackleCodeRow;
	private LabelValueDetailListItem listingIdRow;
	private LabelValueDetailListItem listingDateRow;
	private LabelValueDetailListItem listingAddressRow;
	private LabelValueDetailListItem mlsNameRow;
	private LabelValueDetailListItem clientNameRow;
	private LabelValueDetailListItem occupantNameRow;
	private LabelValueDetailListItem bcNameRow;
	private LabelValueDetailListItem bcOfficeRow;
	private LabelValueDetailListItem bcAddressRow;
	private LabelValueDetailListItem bcCityRow;
	private LabelValueDetailListItem bcStateRow;
	private LabelValueDetailListItem bcPhoneRow;
	private LabelValueDetailListItem bcFaxRow;
	private LabelValueDetailListItem bcEmailRow;
	private LabelValueDetailListItem cbsCodeRow;
	private MultilineTextDetailListItem listingFlyerRow;
	private MultilineTextDetailListItem agentNoteRow;
	private LabelValueDetailListItem weekdayTimeAccessRow;
	private LabelValueDetailListItem saturdayTimeAccessRow;
	private LabelValueDetailListItem sundayTimeAccessRow;
	
	// The daylight savings information.
	boolean daylightSavingsEnabled;
	/**
	 * Copied from the key configuration in initView, or left false and 0. Every time summary, and
	 * every time value sent to or returned from the time editor, is shifted using these two
	 * values.
	 */
	int daylightSavingsOffset;
	
	// Time access default values;
	private long defaultStartTime;
	/**
	 * Default start and end times offered by the time editor. initView computes them once, already
	 * adjusted for daylight savings.
	 */
	private long defaultEndTime;
	
	// Minimum time access start value.
	private long minimumStartTime;


	
	/**
	 * Returns a new controller on each call, built from this class and the inherited factory.
	 */
	@Override
	protected ViewController getViewController()
	{
		return new ViewController(63,this.getClass(),this.factory);
	}


	@Override
	protected String getViewTitle()
	{
		return UiTools.EDIT_KEYBOX_SNAPSHOT_TITLE;
	}


	@Override
	protected String getHelpFile() 
	{
		return "file:///android_asset/program_keybox_help.htm";
	}

	
	/**
	 * Compares the snapshots with KeyboxSnapshot.areEqual. When they differ, a yes/no dialog asks
	 * whether to leave, and Yes finishes the activity without storing workingSnapshot anywhere, so
	 * the edits are dropped. Returns true on both paths: after finishing, or right after showing
	 * the dialog.
	 */
	@Override
	protected boolean handleHardwareBackButton() 
	{
		// If working and original snapshots differ.
		if (!KeyboxSnapshot.areEqual(this.originalSnapshot,this.workingSnapshot)) {				
			// Captured for the anonymous listener, where this would refer to the listener itself.
			final Activity activity = this;
			
			// Build the prompt.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(UiTools.KEYBOX_SNAPSHOT_DONE_PROMPT);
			
			builder.setPositiveButton(UiTools.COMMON_LABEL_YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					activity.finish();
				}
			});
			
			builder.setNegativeButton(UiTools.COMMON_LABEL_NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No only closes the dialog, leaving the activity and its unsaved edits in
					// place.
					dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			// Nothing to save so quit.
			this.finish();
		}

		return true;
	}

	
	/**
	 * Row listeners read workingSnapshot only when clicked, so it may still be null while they are
	 * built here; getContentGroups is what creates it. The daylight values must be loaded before
	 * the time rows are built, because their initial summaries use them.
	 */
	@Override 
    protected void initView(Object extra) 
	{	
		// Get original snapshot.
		long serialNumber = this.getIntent().getLongExtra(
				EditKeyboxViewActivity.KEYBOX_SERIAL_NUMBER_EXTRA, -1);
		
		// Loaded once. originalSnapshot is never written again in this class and is the reference
		// for the back-button comparison and the shackle dirty check.
		this.originalSnapshot = this.localDatabase.getKeyboxSnapshot(serialNumber);

		// Build the rows.
		final Activity activity = this;
		
		// The initial value shown here is replaced by four asterisks on the first refreshGroups.
		// The result comes back under EDIT_SHACKLE_CODE and is read from the same text result
		// extra as the other fields.
		this.shackleCodeRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_SHACKLE_CODE,
			this.originalSnapshot.shackleCode,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shackle editor receives only a view id extra and no current value,
					// unlike the generic text editor.
					Intent launchIntent = new Intent(activity,EditShackleCodeViewActivity.class);
					launchIntent.putExtra("com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA",EDIT_SHACKLE_CODE);
					startActivityForResult(launchIntent,EDIT_SHACKLE_CODE);
				}
			}
		);

			
			
		// Checkbox listeners write their flag straight into workingSnapshot, with no child
		// activity. They then call refreshGroups so the rows are re-read from the snapshot.
		this.feedbackRequiredCheckboxRow = new CheckboxDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_FEEDBACK_REQUIRED,
			this.originalSnapshot.isFeedbackRequired()) {
			protected void onCheckChanged(boolean isChecked) 
			{
				workingSnapshot.eFlags = 
					BitConverter.setBits(workingSnapshot.eFlags,2,isChecked);
				
				refreshGroups(null);
			};
		};

		
		
		// Besides setting the flag, this checkbox decides in getContentGroups whether the CBS code
		// row is listed.
		this.cbsRequiredCheckboxRow = new CheckboxDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_REQUIRED,
			this.originalSnapshot.isCbsRequired()) {
			protected void onCheckChanged(boolean isChecked) 
			{
				workingSnapshot.operationalFlags = 
					BitConverter.setBits(workingSnapshot.operationalFlags,1,isChecked);
				
				refreshGroups(null);
			};
		};

		
		
		// Unchecking also clears all four time slots, including timeAccess4, which no row edits.
		// Checking it again therefore starts from unused slots rather than restoring the earlier
		// hours.
		this.timedAccessEnabledCheckboxRow = new CheckboxDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_TIMED_ACCESS_SECTION_HEADER,
			this.originalSnapshot.isTimedAccessEnabled()) {
			protected void onCheckChanged(boolean isChecked) 
			{				
				workingSnapshot.operationalFlags = 
					BitConverter.setBits(workingSnapshot.operationalFlags,2,isChecked);
				
				if (!isChecked) {
					workingSnapshot.timeAccess1.setToUnused();
					workingSnapshot.timeAccess2.setToUnused();
					workingSnapshot.timeAccess3.setToUnused();
					workingSnapshot.timeAccess4.setToUnused();
				}
				
				refreshGroups(null);
			};
		};

		
		
		// Text rows open EditTextViewActivity through launchEditTextActivity. Each passes the
		// field's current working value, a maximum length and its allowed character set, and the
		// value is written back only on RESULT_OK.
		this.listingIdRow = new LabelValueDetailListItem(
					this,
					UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_ID,
					this.originalSnapshot.listingID,
		
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchEditTextActivity(EDIT_LISTING_ID,
									UiTools.KEYBOX_SNAPSHOT_EDIT_LISTING_ID_LABEL,
									workingSnapshot.listingID,
									16,
									KeyboxSnapshot.VALID_LISTING_ID_CHARS);
						}						
			});
		
		
		// Create a date picker.
		int pickerY = 0;
		int pickerM = 0;
		int pickerD = 0;

		// Only an eight-character listingDate is parsed; for example, a month part of "07" becomes
		// picker month 6. A null date or any other length falls back to the current date from
		// DateTools.now().
		if (this.originalSnapshot.listingDate != null && this.originalSnapshot.listingDate.length() == 8) {
			// Listing date is stored as "yyyyMMdd"; the picker month is base zero.
			pickerY = Integer.parseInt(this.originalSnapshot.listingDate.substring(0,4),10);
			pickerM = Integer.parseInt(this.originalSnapshot.listingDate.substring(4,6),10)-1;
			pickerD = Integer.parseInt(this.originalSnapshot.listingDate.substring(6,8),10);
		}
		else {
			Calendar calendar = DateTools.now();
			pickerY = calendar.get(Calendar.YEAR);
			pickerM = calendar.get(Calendar.MONTH);
			pickerD = calendar.get(Calendar.DATE);
		}

	
		DatePickerDialog.OnDateSetListener listingDatePickerListener =
			
			new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					try {
						// Note: [monthOfYear] is base zero.
						logger.debug("listingDatePicker", "onDateSet, y=" + year + ", m=" + monthOfYear + ", d=" + dayOfMonth);
						
						// Adding one converts the picker's zero-based month back to the one-based
						// form, mirroring the minus one applied when the picker was seeded.
						long date = DateTools.getDateMilliseconds(year,monthOfYear+1,dayOfMonth,0,0,0);
						
						// A result of 0 is treated as failure and clears the listing date to an
						// empty string instead of storing a bad value.
						if (date == 0) {
							// Error.
							workingSnapshot.listingDate = "";
						}
						else {
							// The working date.
							Calendar calendar = DateTools.toCalendar(date);
							// Keeps the first eight characters of the compressed format, the same
							// length the seeding code above requires before it parses.
							workingSnapshot.listingDate = DateTools.formatCompressed(calendar).substring(0,8); 
						}

						refreshGroups(null);

					} catch (Exception ex) {
						// Any exception is logged and swallowed, leaving listingDate and the rows
						// as they were at the point of failure.
						logger.error("listingDatePicker.onDateSet","",ex);
					}
				}
		};
		
		
		
		// Created once with the seed date; each tap on the date row shows this same dialog
		// instance.
		final DatePickerDialog listingDatePicker =
			new DatePickerDialog(this,listingDatePickerListener,pickerY,pickerM,pickerD);



		this.listingDateRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_DATE,
			this.originalSnapshot.formatListingDate(),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listingDatePicker.show();
				}
			}
		);
		

		this.listingAddressRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_ADDRESS,
			this.originalSnapshot.listingAddress,
				
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_LISTING_ADDRESS,
							UiTools.KEYBOX_SNAPSHOT_EDIT_LISTING_ADDRESS_LABEL,
							workingSnapshot.listingAddress,
							40,
							KeyboxSnapshot.VALID_LISTING_ADDRESS_CHARS);
				}						
			});





		this.mlsNameRow = new LabelValueDetailListItem(
				this,
				UiTools.KEYBOX_SNAPSHOT_LABEL_MLS,
				this.originalSnapshot.mlsName,
					
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchEditTextActivity(EDIT_MLS_NAME,
								UiTools.KEYBOX_SNAPSHOT_EDIT_MLS_NAME_LABEL,
								workingSnapshot.mlsName,
								30,
								KeyboxSnapshot.VALID_MLS_NAME_CHARS);
					}
			}
		);


		this.clientNameRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_CLIENT,
			this.originalSnapshot.clientName,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_CLIENT_NAME,
							UiTools.KEYBOX_SNAPSHOT_EDIT_CLIENT_NAME_LABEL,
							workingSnapshot.clientName,
							20,
							KeyboxSnapshot.VALID_CLIENT_NAME_CHARS);
				}				
			}
		);


		this.occupantNameRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_OCCUPANT,
			this.originalSnapshot.occupantName,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_OCCUPANT_NAME,
							UiTools.KEYBOX_SNAPSHOT_EDIT_OCCUPANT_NAME_LABEL,
							workingSnapshot.occupantName,
							20,
							KeyboxSnapshot.VALID_OCCUPANT_NAME_CHARS);
				}				
			}
		);



		// Business card rows edit fields of workingSnapshot.businessCard, each with its own
		// BusinessCard character set. The fax row reuses the phone character set.
		this.bcNameRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_NAME,
			this.originalSnapshot.businessCard.name,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_NAME,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_NAME_LABEL,
							workingSnapshot.businessCard.name,
							20,
							BusinessCard.VALID_NAME_CHARS);
				}				
			});


		this.bcOfficeRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_OFFICE,
			this.originalSnapshot.businessCard.office,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_OFFICE,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_OFFICE_LABEL,
							workingSnapshot.businessCard.office,
							20,
							BusinessCard.VALID_OFFICE_CHARS);
				}				
			}
		);


		this.bcAddressRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_ADDRESS,
			this.originalSnapshot.businessCard.address,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_ADDRESS,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_ADDRESS_LABEL,
							workingSnapshot.businessCard.address,
							40,
							BusinessCard.VALID_ADDRESS_CHARS);
				}				
			}
		);


		this.bcCityRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_CITY,
			this.originalSnapshot.businessCard.city,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_CITY,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_CITY_LABEL,
							workingSnapshot.businessCard.city,
							15,
							BusinessCard.VALID_CITY_CHARS);
				}				
			}
		);


		// The state field is limited to 2 characters.
		this.bcStateRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_STATE,
			this.originalSnapshot.businessCard.state,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_STATE,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_STATE_LABEL,
							workingSnapshot.businessCard.state,
							2,
							BusinessCard.VALID_STATE_CHARS);
				}				
			}
		);


		this.bcPhoneRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_PHONE,
			this.originalSnapshot.businessCard.phone,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_PHONE,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_PHONE_LABEL,
							workingSnapshot.businessCard.phone,
							15,
							BusinessCard.VALID_PHONE_CHARS);
				}				
			}
		);


		this.bcFaxRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_FAX,
			this.originalSnapshot.businessCard.fax,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_FAX,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_FAX_LABEL,
							workingSnapshot.businessCard.fax,
							15,
							BusinessCard.VALID_PHONE_CHARS);
				}				
			}
		);


		this.bcEmailRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_BC_EMAIL,
			this.originalSnapshot.businessCard.email,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_BC_EMAIL,
							UiTools.KEYBOX_SNAPSHOT_EDIT_BC_EMAIL_LABEL,
							workingSnapshot.businessCard.email,
							50,
							BusinessCard.VALID_EMAIL_CHARS);
				}				
			}
		);


		// The only caller of the full launchEditTextActivity form. It asks for exactly 7
		// characters, passes null for the character set and requests a numeric keyboard through
		// InputType.TYPE_CLASS_NUMBER.
		this.cbsCodeRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_CBS_CODE,
			this.originalSnapshot.cbsCode,

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_CBS_CODE,
							UiTools.KEYBOX_SNAPSHOT_EDIT_CBS_CODE_LABEL,
							workingSnapshot.cbsCode,
							7,
							7,
							null,
							InputType.TYPE_CLASS_NUMBER);
				}				
			}
		);


		// Flyer and note rows are multiline and allow up to 500 characters. They carry no label of
		// their own, because getContentGroups places each in its own group whose header is the
		// label with its colon stripped.
		this.listingFlyerRow = new MultilineTextDetailListItem(
				this,
				this.originalSnapshot.listingFlyer,
					
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchEditTextActivity(EDIT_LISTING_FLYER,
								UiTools.KEYBOX_SNAPSHOT_EDIT_LISTING_FLYER_LABEL,
								workingSnapshot.listingFlyer,
								500,
								KeyboxSnapshot.VALID_LISTING_FLYER_CHARS);
					}				
				}
		);



		this.agentNoteRow = new MultilineTextDetailListItem(
			this,
			this.originalSnapshot.agentNote,
					
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTextActivity(EDIT_AGENT_NOTE,
							UiTools.KEYBOX_SNAPSHOT_EDIT_AGENT_NOTE_LABEL,
							workingSnapshot.agentNote,
							500,
							KeyboxSnapshot.VALID_AGENT_NOTE_CHARS);
				}				
			}
		);
		
	
		// Get the daylight savings information.
		this.daylightSavingsEnabled = false;
		// These defaults hold unless getKeyConfig returns 0. Any other return leaves daylight
		// savings off with a zero offset.
		this.daylightSavingsOffset = 0;

		KeyConfig kc = new KeyConfig();

		if (this.localDatabase.getKeyConfig(kc) == 0) {
			this.daylightSavingsEnabled = kc.daylightSavingsEnabled;
			this.daylightSavingsOffset = kc.daylightSavingsOffset;
		}


		// Time access default values;
		TimeAccess ta = new TimeAccess();

		// Computed only after the daylight values are known, because both defaults and the minimum
		// start time depend on them.
		this.defaultStartTime = 
			ta.getAdjustedDefaultStartTime(daylightSavingsEnabled,daylightSavingsOffset);

		this.defaultEndTime = 
			ta.getAdjustedDefaultEndTime(daylightSavingsEnabled,daylightSavingsOffset);


		// Minimum time access start value.
		this.minimumStartTime = TimeAccess.buildLongTime(0,this.daylightSavingsOffset);
		
		
		
		// Time rows show the slot summary shifted for daylight savings and launch the time editor
		// with adjusted start and end values. onActivityResult subtracts the offset again, so
		// workingSnapshot keeps the unshifted times. The weekday, Saturday and Sunday rows use
		// timeAccess1, timeAccess2 and timeAccess3.
		this.weekdayTimeAccessRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_WEEKDAY,
			this.originalSnapshot.timeAccess1.formatTimeSummary(this.daylightSavingsEnabled,this.daylightSavingsOffset),

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTimeAccessActivity(
							UiTools.KEYBOX_SNAPSHOT_EDIT_WEEKDAY_ACCESS_HOURS_LABEL,
							workingSnapshot.timeAccess1.isEnabled(),
							workingSnapshot.timeAccess1.getAdjustedLongStartTime(
									daylightSavingsEnabled,daylightSavingsOffset),
							workingSnapshot.timeAccess1.getAdjustedLongEndTime(
									daylightSavingsEnabled,daylightSavingsOffset), 
							EDIT_WEEKDAY_HOURS);

				}				
			}
		);

		this.saturdayTimeAccessRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SATURDAY,
			this.originalSnapshot.timeAccess2.formatTimeSummary(this.daylightSavingsEnabled,this.daylightSavingsOffset),

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTimeAccessActivity(
							UiTools.KEYBOX_SNAPSHOT_EDIT_SATURDAY_ACCESS_HOURS_LABEL,
							workingSnapshot.timeAccess2.isEnabled(),
							workingSnapshot.timeAccess2.getAdjustedLongStartTime(
									daylightSavingsEnabled,daylightSavingsOffset),
							workingSnapshot.timeAccess2.getAdjustedLongEndTime(
									daylightSavingsEnabled,daylightSavingsOffset),
							EDIT_SATURDAY_HOURS);
				}				
			}
		);

		this.sundayTimeAccessRow = new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_LABEL_TIME_SLOT_SUNDAY,
			this.originalSnapshot.timeAccess3.formatTimeSummary(this.daylightSavingsEnabled,this.daylightSavingsOffset),

			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchEditTimeAccessActivity(
							UiTools.KEYBOX_SNAPSHOT_EDIT_SUNDAY_ACCESS_HOURS_LABEL,
							workingSnapshot.timeAccess3.isEnabled(),
							workingSnapshot.timeAccess3.getAdjustedLongStartTime(
									daylightSavingsEnabled,daylightSavingsOffset),
							workingSnapshot.timeAccess3.getAdjustedLongEndTime(
									daylightSavingsEnabled,daylightSavingsOffset),
							EDIT_SUNDAY_HOURS);
				}				
			}
		);
		


		// Build the rest of the UI.
		super.initView(extra);


		// Add the button row.
		// This is after the call to [super.initView(...)] to enable the button
		// to be added below the scrollable content.
		RelativeLayout buttonRow = (RelativeLayout) 
			this.getLayoutInflater().inflate(R.layout.edit_keybox_button_row,null);

		// Program posts event KEYBOX_SNAPSHOT_PROGRAM carrying a separate snapshot built by copyWorkingSnapshot, not
		// workingSnapshot itself.
		View b = buttonRow.findViewById(R.id.ProgramButton);

		// Posting neither finishes the activity nor updates originalSnapshot, so the back button
		// still prompts afterwards when the snapshots differ.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventListener.postEvent(new Event(
					EventCode.KEYBOX_SNAPSHOT_PROGRAM, 
					copyWorkingSnapshot()));
			}
		});

		this.addButtonRow(buttonRow);
	}

		
	/**
	 * Builds a new KeyboxSnapshot filled from workingSnapshot by copy and clears the fourth time
	 * slot on that new object only. The posted object therefore never carries timeAccess4 values,
	 * while workingSnapshot keeps its own.
	 */
	private KeyboxSnapshot copyWorkingSnapshot()
	{
		KeyboxSnapshot ks = new KeyboxSnapshot();
		
		ks.copy(this.workingSnapshot);

		// The flat-view editor never uses [timeAccess4].
		ks.timeAccess4.setToUnused();
		
		return ks;
	}

	
	
	/**
	 * Returns false when either snapshot is missing, which is the case before getContentGroups
	 * creates workingSnapshot. Otherwise it reports whether the two shackle code strings differ.
	 */
	private boolean isShackleDirty()
	{
		if (this.originalSnapshot == null || this.workingSnapshot == null) {
			return false;
		}
		
		if (!this.originalSnapshot.shackleCode.equals(this.workingSnapshot.shackleCode)) {
			return true;
		}
		
		// The shackles match.
		return false;
	}
	
	
	
	/**
	 * Calls the base refresh first, then pushes every workingSnapshot value into its cached row.
	 * Checkboxes are also set from the snapshot, so the list stays consistent after results from
	 * child activities.
	 */
	@Override
	protected void refreshGroups(Object extra)
	{
		super.refreshGroups(extra);

		this.feedbackRequiredCheckboxRow.setChecked(this.workingSnapshot.isFeedbackRequired());
		this.cbsRequiredCheckboxRow.setChecked(this.workingSnapshot.isCbsRequired());
		this.timedAccessEnabledCheckboxRow.setChecked(this.workingSnapshot.isTimedAccessEnabled());

		// The shackle code is never displayed. The row always shows four asterisks, and only its
		// dirty marker reveals that the code differs from the original.
		this.shackleCodeRow.setValueText("****");
		this.shackleCodeRow.toggleFieldDirty(this.isShackleDirty());
		
		this.listingIdRow.setValueText(this.workingSnapshot.listingID);
		this.listingDateRow.setValueText(this.workingSnapshot.formatListingDate());
		this.listingAddressRow.setValueText(this.workingSnapshot.listingAddress);
		this.mlsNameRow.setValueText(this.workingSnapshot.mlsName);
		this.clientNameRow.setValueText(this.workingSnapshot.clientName);
		this.occupantNameRow.setValueText(this.workingSnapshot.occupantName);
		this.bcNameRow.setValueText(this.workingSnapshot.businessCard.name);
		this.bcOfficeRow.setValueText(this.workingSnapshot.businessCard.office);
		this.bcAddressRow.setValueText(this.workingSnapshot.businessCard.address);
		this.bcCityRow.setValueText(this.workingSnapshot.businessCard.city);
		this.bcStateRow.setValueText(this.workingSnapshot.businessCard.state);
		this.bcPhoneRow.setValueText(this.workingSnapshot.businessCard.phone);
		this.bcFaxRow.setValueText(this.workingSnapshot.businessCard.fax);
		this.bcEmailRow.setValueText(this.workingSnapshot.businessCard.email);
		this.cbsCodeRow.setValueText(this.workingSnapshot.cbsCode);
		this.listingFlyerRow.setValueText(this.workingSnapshot.listingFlyer);
		this.agentNoteRow.setValueText(this.workingSnapshot.agentNote);
		
		this.weekdayTimeAccessRow.setValueText(
			this.workingSnapshot.timeAccess1.formatTimeSummary(
					this.daylightSavingsEnabled,this.daylightSavingsOffset));

		this.saturdayTimeAccessRow.setValueText(
			this.workingSnapshot.timeAccess2.formatTimeSummary(
					this.daylightSavingsEnabled,this.daylightSavingsOffset));

		this.sundayTimeAccessRow.setValueText(
			this.workingSnapshot.timeAccess3.formatTimeSummary(
					this.daylightSavingsEnabled,this.daylightSavingsOffset));
	}

	
	
	/**
	 * Builds the groups from workingSnapshot's current flags on every call, reusing the row
	 * objects made in initView. The serial number row is created anew each time, shown as a
	 * decimal string, and has no click listener.
	 */
	@Override 
    protected Vector<DetailListGroup> getContentGroups(Object extra) 
	{
		// Initialize the working copy and copy from original.
		if (this.workingSnapshot == null) {
			this.workingSnapshot = new KeyboxSnapshot();
			this.workingSnapshot.copy(this.originalSnapshot);
		}

		KeyboxSnapshot snapshot = this.workingSnapshot;
		Vector<DetailListGroup> groups = new Vector<DetailListGroup>();
		DetailListGroup group;


		// Settings
		group = new DetailListGroup(
			UiTools.KEYBOX_SNAPSHOT_LABEL_SETTINGS_SECTION_HEADER);

		group.items.add(new LabelValueDetailListItem(
			this,
			UiTools.KEYBOX_SNAPSHOT_KEYBOX_SERIAL_LABEL,
			String.valueOf(snapshot.serialNumber)));

		group.items.add(this.shackleCodeRow);
		group.items.add(this.feedbackRequiredCheckboxRow);
		group.items.add(this.cbsRequiredCheckboxRow);
		
		// With CBS not required the code row is left out, but cbsCode keeps whatever was entered
		// earlier.
		if (this.workingSnapshot.isCbsRequired()) {
			group.items.add(this.cbsCodeRow);
		}

		group.items.add(this.timedAccessEnabledCheckboxRow);
		groups.add(group);


		// Time access section, if enabled.
		if (this.workingSnapshot.isTimedAccessEnabled()) {
			group = new DetailListGroup(
				UiTools.KEYBOX_SNAPSHOT_LABEL_ACCESS_HOURS_SECTION_HEADER);

			group.items.add(this.weekdayTimeAccessRow);
			group.items.add(this.saturdayTimeAccessRow);
			group.items.add(this.sundayTimeAccessRow);

			groups.add(group);
		}


		// Listing info.
		group = new DetailListGroup(UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_INFO_SECTION_HEADER);
		group.items.add(this.listingIdRow);
		group.items.add(this.listingDateRow);
		group.items.add(this.listingAddressRow);
		group.items.add(this.mlsNameRow);
		group.items.add(this.clientNameRow);
		group.items.add(this.occupantNameRow);
		groups.add(group);


		// Business Card.
		group = new DetailListGroup(UiTools.KEYBOX_SNAPSHOT_LABEL_BUSINESS_CARD_SECTION_HEADER);
		group.items.add(this.bcNameRow);
		group.items.add(this.bcOfficeRow);
		group.items.add(this.bcAddressRow);
		group.items.add(this.bcCityRow);
		group.items.add(this.bcStateRow);
		group.items.add(this.bcPhoneRow);
		group.items.add(this.bcFaxRow);
		group.items.add(this.bcEmailRow);
		groups.add(group);


		// Agent note.
		group = new DetailListGroup(
				AndroidUiTools.stripColon(UiTools.KEYBOX_SNAPSHOT_LABEL_AGENT_NOTE));
		group.items.add(this.agentNoteRow);
		groups.add(group);


		// Listing flyer.
		group = new DetailListGroup(
				AndroidUiTools.stripColon(UiTools.KEYBOX_SNAPSHOT_LABEL_LISTING_FLYER));
		group.items.add(this.listingFlyerRow);
		groups.add(group);

		return groups;
	}
	
	
	
	/**
	 * Reads every possible return extra first, whatever the request, then applies only the one
	 * matching requestCode when resultCode is RESULT_OK. Cancelled results change nothing and skip
	 * the refresh, but the base class still receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("eKEY", "onActivityResult, reqeustCode: " + requestCode + ", resultCode: " + resultCode);
		
		// These defaults apply when an extra is missing. With RESULT_OK and no text extra, the
		// chosen text field is set to the empty string.
		String stringData = "";
		boolean timeAccessEnabled = false;
		long startTime = 0;
		long endTime = 0;
		
		if (data != null) {
			if (data.hasExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA")) {
				stringData = data.getStringExtra("com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA");
			}
			
			// Time Access.
			if (data.hasExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_ENABLED_EXTRA")) {
				timeAccessEnabled = 
						data.getBooleanExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_ENABLED_EXTRA",false);
			}

			if (data.hasExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_START_TIME_EXTRA")) {
				startTime = 
						data.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_START_TIME_EXTRA",0);
				
				// If daylight savings is enabled adjust the start time back.
				if (this.daylightSavingsEnabled) {
					// Undoes the shift that getAdjustedLongStartTime applied before launch: with
					// an offset of 60, the returned value drops by 3,600,000. No shift is removed
					// when daylight savings is disabled.
					startTime -= (long) (this.daylightSavingsOffset * 60000);
				}
			}

			if (data.hasExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_END_TIME_EXTRA")) {
				endTime = 
						data.getLongExtra("com.brivono.fs.ekey.EditTimedAccessViewActivity.RETURN_DATA_END_TIME_EXTRA",0);

				// If daylight savings is enabled adjust the end time back.
				if (this.daylightSavingsEnabled) {
					endTime -= (long) (this.daylightSavingsOffset * 60000);
				}
			}
		}
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode)
			{
				case EDIT_LISTING_ID:
					this.workingSnapshot.listingID = stringData;
					break;

				case EDIT_SHACKLE_CODE:
					this.workingSnapshot.shackleCode = stringData;
					break;
					
				case EDIT_LISTING_ADDRESS:
					this.workingSnapshot.listingAddress = stringData;
					break;
					
				case EDIT_MLS_NAME:
					this.workingSnapshot.mlsName = stringData;
					break;
					
				case EDIT_CLIENT_NAME:
					this.workingSnapshot.clientName = stringData;
					break;

				case EDIT_OCCUPANT_NAME:
					this.workingSnapshot.occupantName = stringData;
					break;
					
				case EDIT_BC_NAME:
					this.workingSnapshot.businessCard.name = stringData;
					break;

				case EDIT_BC_OFFICE:
					this.workingSnapshot.businessCard.office = stringData;
					break;

				case EDIT_BC_ADDRESS:
					this.workingSnapshot.businessCard.address = stringData;
					break;

				case EDIT_BC_CITY:
					this.workingSnapshot.businessCard.city = stringData;
					break;

				case EDIT_BC_STATE:
					this.workingSnapshot.businessCard.state = stringData;
					break;

				case EDIT_BC_PHONE:
					this.workingSnapshot.businessCard.phone = stringData;
					break;

				case EDIT_BC_FAX:
					this.workingSnapshot.businessCard.fax = stringData;
					break;

				case EDIT_BC_EMAIL:
					this.workingSnapshot.businessCard.email = stringData;
					break;

				case EDIT_CBS_CODE:
					this.workingSnapshot.cbsCode = stringData;
					break;

				case EDIT_LISTING_FLYER:
					this.workingSnapshot.listingFlyer = stringData;
					break;
					
				case EDIT_AGENT_NOTE:
					this.workingSnapshot.agentNote = stringData;
					break;
					
				case EDIT_WEEKDAY_HOURS:					
					// An enabled result stores the slot's fixed day-flag value along with both
					// times: 124 for the weekday slot, 1 for Saturday and 2 for Sunday. A disabled
					// result resets the slot to unused instead of keeping the old times.
					if (timeAccessEnabled) {
						this.workingSnapshot.timeAccess1.setDayFlags(124);
						
						this.workingSnapshot.timeAccess1.setStartTime(startTime);
						this.workingSnapshot.timeAccess1.setEndTime(endTime);
					}
					else {
						this.workingSnapshot.timeAccess1.setToUnused();
					}
					
					break;

				case EDIT_SATURDAY_HOURS:					
					if (timeAccessEnabled) {
						this.workingSnapshot.timeAccess2.setDayFlags(1);
						this.workingSnapshot.timeAccess2.setStartTime(startTime);
						this.workingSnapshot.timeAccess2.setEndTime(endTime);
					}
					else {
						this.workingSnapshot.timeAccess2.setToUnused();
					}
					
					break;

				case EDIT_SUNDAY_HOURS:					
					if (timeAccessEnabled) {
						this.workingSnapshot.timeAccess3.setDayFlags(2);
						this.workingSnapshot.timeAccess3.setStartTime(startTime);
						this.workingSnapshot.timeAccess3.setEndTime(endTime);
					}
					else {
						this.workingSnapshot.timeAccess3.setToUnused();
					}
					
					break;
					
				default:
					break;
			}
			
			this.refreshGroups(null);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	/**
	 * Short form for ordinary text fields. It forwards -1 as both the minimum length and the input
	 * type.
	 */
	private final void launchEditTextActivity(
			int activityId,
			String label,
			String original,
			int maxLength,
			String validChars)
	{
		this.launchEditTextActivity(activityId, label, original, -1, maxLength, validChars, -1);
	}
		
	
	
	/**
	 * Packs the field's edit settings into extras for EditTextViewActivity, using this view's
	 * title as the editor title. It starts the editor with activityId as the request code, which
	 * is how onActivityResult routes the returned string to the right field.
	 */
	private final void launchEditTextActivity(
			int activityId,
			String label,
			String original,
			int minLength,
			int maxLength,
			String validChars,
			int inputType)
	{
		Intent launchIntent = new Intent(this,EditTextViewActivity.class);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", 
				activityId);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", 
				this.getViewTitle());
		
		launchIntent.putExtra(
				"com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", 
				label);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", 
				original);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 
				minLength);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA", 
				maxLength);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA", 
				validChars);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", 
				inputType);		
		
		this.startActivityForResult(launchIntent, activityId);
	}
	
	

	/**
	 * Sends the slot's current enabled state and adjusted times to EditTimedAccessViewActivity,
	 * together with the shared defaults and minimum start time computed in initView. Here
	 * activityId is the last argument, unlike in launchEditTextActivity.
	 */
	private final void launchEditTimeAccessActivity(
			String label,
			boolean enabled,
			long startTime,
			long endTime,
			int activityId)
	{
		Intent launchIntent = new Intent(this,EditTimedAccessViewActivity.class);
		
		launchIntent.putExtra(
				"com.uts.fc.ekey.EditTimedAccessViewActivity.LABEL_EXTRA", 
				label);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_ENABLED_EXTRA", 
				enabled);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_START_TIME_EXTRA", 
				startTime);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.ORIGINAL_END_TIME_EXTRA", 
				endTime);

		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_START_TIME_EXTRA", 
				this.defaultStartTime);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.DEFAULT_END_TIME_EXTRA", 
				this.defaultEndTime);
		
		launchIntent.putExtra(
				"com.brivono.fs.ekey.EditTimedAccessViewActivity.MINIMUM_START_TIME_EXTRA", 
				this.minimumStartTime);
		
		this.startActivityForResult(launchIntent, activityId);
	}
	
}
