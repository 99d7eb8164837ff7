/*
 * Builds a developer diagnostics screen of five sections: editable settings, key data read from
 * the local database, device data, log buttons and action buttons. The base class calls
 * getContentGroups when the view is set up and on refreshGroups, and the groups are rebuilt from
 * stored values each time. Editing the filter row launches EditTextViewActivity for a result.
 * onActivityResult writes the returned text into KeyConfig, updates macFilterRow and rebuilds the
 * groups. Button rows post Events through eventListener, and the destructive action asks for
 * confirmation first.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.brivono.fs.ekey.core.ConfigurationCookie;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyIDCookie;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.Logger;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Calendar;
import java.util.Vector;

public class DeveloperToolsView extends DetailListViewActivity
{
	/**
	 * Request code for the filter editor. It is sent both as the view id extra and to
	 * startActivityForResult, and onActivityResult matches it in its switch.
	 */
	private final static int EDIT_MAC_FILTER = 1000;
	
	/**
	 * Set on every getContentGroups call so that onActivityResult can update the row it is
	 * showing. The refreshGroups call that follows replaces it with a newly built row.
	 */
	private LabelValueDetailListItem macFilterRow;
	

	@Override
	protected String getViewTitle()
	{
		return "Developer Tools";
	}
	
	
	@Override
	protected String getHelpFile()
	{
		// There is no help screen for Developer Tools
		return null;
	}
	
	
	/**
	 * The object argument is never read. All values come from localDatabase, DeviceTools and the
	 * clock, which is why refreshGroups( null ) still builds a full screen.
	 */
	@Override
	protected Vector<DetailListGroup> getContentGroups( Object object )
	{
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
				
		// First group...
		DetailListGroup g = new DetailListGroup( "Developer Settings" );
		
		// Entries are indexed 0 to 7, so a spinner position is the log level whose name sits at
		// that index. The listener below depends on this one-to-one mapping.
		String[] logLevels = new String[] { 
			Logger.getLevelString( 0 ),
			Logger.getLevelString( 1 ),
			Logger.getLevelString( 2 ),
			Logger.getLevelString( 3 ),
			Logger.getLevelString( 4 ),
			Logger.getLevelString( 5 ),
			Logger.getLevelString( 6 ),
			Logger.getLevelString( 7 )
		};
		
		String logLevelLabel = UiTools.SETTINGS_LOGGING_LEVEL_LABEL;
		// Used as the spinner's initial selection, so the control opens on the level now in force.
		int globalLoggingLevel = LogManager.getGlobalLoggingLevel();
		// Captured so the anonymous listeners below can use the activity as a Context for toasts,
		// intents and dialogs.
		final Activity activity = this;
		AdapterView.OnItemSelectedListener logLevelListener = 
			new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected( AdapterView<?> spinner, View view, int position, long id )
			{
				// The position maps to the logging level
				if( Logger.isValidLogLevel( position ) )
				{
					// Skips the save when the chosen level already matches the global one. A
					// spinner also reports its initial selection, and that equals
					// globalLoggingLevel, so nothing is written then.
					if( position != LogManager.getGlobalLoggingLevel() )
					{
						// Save the change
						LoggingConfig cfg = new LoggingConfig();
						// Loads the stored config first so that writing it back changes only
						// loggingLevel.
						localDatabase.getLoggingConfig( cfg );
						
						cfg.loggingLevel = position;
						
						localDatabase.setLoggingConfig( cfg );
						
						Toast.makeText( activity, "New Logging Level is " + 
								Logger.getLevelString( position ), Toast.LENGTH_SHORT ).show();
					}
				}
			}
			
			public void onNothingSelected( AdapterView<?> spinner )
			{
			}
		};
		
		SpinnerDetailListItem spinnerRow = new SpinnerDetailListItem( this, logLevelLabel, logLevels,
				globalLoggingLevel, logLevelListener );
		
		g.items.add( spinnerRow );

		// Get Mac Filter setting
		KeyConfig cfg = new KeyConfig();
		localDatabase.getKeyConfig( cfg );
		
		// Read once, when the groups are built, for the row's initial value.
		String macFilter = cfg.macFilter;
		
		// Mac Filter
		View.OnClickListener macFilterClickListener = new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Send user to edit the Mac Filter field
				Intent launchIntent = new Intent( activity, EditTextViewActivity.class );
				
				launchIntent.putExtra( "com.brivono.fs.ekey.ViewController.VIEW_ID_EXTRA", EDIT_MAC_FILTER );
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.VIEW_TITLE_EXTRA", "Edit Mac Filter" );
				launchIntent.putExtra( "com.uts.fc.ekey.EditTextViewActivity.LABEL_EXTRA", "Mac Filter" );
				
				// Load the current Mac Filter
				KeyConfig currentKeyConfig = new KeyConfig();
				// Reloads from the database at click time rather than using the macFilter captured
				// above, so the editor starts from the latest stored value.
				localDatabase.getKeyConfig( currentKeyConfig );
				
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.ORIGINAL_STRING_EXTRA", currentKeyConfig.macFilter );
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.MIN_LENGTH_EXTRA", 0 );
				// The editor allows from 0 to 12 characters, and the valid set below allows only
				// hexadecimal digits of either case.
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.MAX_LENGTH_EXTRA", 12 );
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.VALID_CHARS_EXTRA", "0123456789ABCDEFabcdef" );
				launchIntent.putExtra( "com.brivono.fs.ekey.EditTextViewActivity.INPUT_TYPE_EXTRA", -1 );
				
				// The edited text returns in onActivityResult under request code EDIT_MAC_FILTER.
				startActivityForResult( launchIntent, EDIT_MAC_FILTER );
			}
		};
		
		macFilterRow =
			new LabelValueDetailListItem( this, "Mac Filter", macFilter, macFilterClickListener );
		g.items.add( macFilterRow );
		
		list.add( g );		

		// Fetch key info. Values stay "UNAVAILABLE" when no data is found.
		String keySerial = UiTools.COMMON_LABEL_UNAVAILABLE;
		String autoSyncTime = UiTools.COMMON_LABEL_UNAVAILABLE;
		String keySystemCode = UiTools.COMMON_LABEL_UNAVAILABLE;
		String serviceLevel = UiTools.COMMON_LABEL_UNAVAILABLE;
		String keyboxAssignmentListDate = UiTools.COMMON_LABEL_UNAVAILABLE;
		String daylightSavingsEnabled = UiTools.COMMON_LABEL_UNAVAILABLE;
		String daylightSavingsOffset = UiTools.COMMON_LABEL_UNAVAILABLE;
		String updateCodeTimeStamp = UiTools.COMMON_LABEL_UNAVAILABLE;
		String pod = UiTools.COMMON_LABEL_UNAVAILABLE;
		
		//temp variables to hold cookie information
		String cookieStartTime = UiTools.COMMON_LABEL_UNAVAILABLE;
		String cookieEndTime = UiTools.COMMON_LABEL_UNAVAILABLE;
		String rawCookieStartTime = UiTools.COMMON_LABEL_UNAVAILABLE;
		String rawCookieEndTime = UiTools.COMMON_LABEL_UNAVAILABLE;
		String cookieUpdated = UiTools.COMMON_LABEL_UNAVAILABLE;
		
		KeyIDCookie keyIdCookie = new KeyIDCookie();
		// Only a return of 0 fills these fields. Any other value leaves every key field at its
		// unavailable default.
		if( localDatabase.getCookie( keyIdCookie ) ==  0 )
		{
			keySerial = String.valueOf( keyIdCookie.serialNumber );
			// The sync time is derived from the key serial number and then split into clock fields
			// below.
			Calendar cal = DateTools.toCalendar( CoreTools.calculateAutoSyncTime( keyIdCookie.serialNumber ) );
			// Calendar.HOUR is the 12 hour field from 0 to 11, and 0 is shown as 12. So 13:05:09
			// shows as "01:05:09 PM" and 12:00:00 shows as "12:00:00 PM".
			int hour = cal.get( Calendar.HOUR ) == 0 ? 12 : cal.get( Calendar.HOUR );
			int minute = cal.get( Calendar.MINUTE );
			int second = cal.get( Calendar.SECOND );
			boolean am; 
			if( cal.get( Calendar.AM_PM ) == Calendar.AM )
			{
				am = true;
			}
			else
			{
				am = false;
			}
									
			// Builds "hh:mm:ss AM" or "hh:mm:ss PM" with two-digit fields. For example, 00:30:00
			// has an hour field of 0, which becomes 12, and it shows as "12:30:00 AM".
			StringBuffer sb = new StringBuffer();
			sb.append( StringTools.padWithZeros( hour, 2 ) );
			sb.append( ":" );
			sb.append( StringTools.padWithZeros( minute, 2 ) );
			sb.append( ":" );
			sb.append( StringTools.padWithZeros( second, 2 ) );
			sb.append( " " );
			sb.append( am ? "AM" : "PM" ); 
									
			autoSyncTime = sb.toString();
			
			keySystemCode = keyIdCookie.formatSystemCode();
		}
		
		//get the expiration start and end
		ConfigurationCookie configCookie = new ConfigurationCookie();
		if ( localDatabase.getCookie( configCookie ) == 0 )
		{
			// Start and end are converted to long values before formatting, while the raw rows
			// keep the unconverted getters' values so the two can be compared.
			cookieStartTime = DateTools.formatExtended( DateTools.toCalendar( configCookie.expirationStartToLong() ) );
			cookieEndTime = DateTools.formatExtended( DateTools.toCalendar( configCookie.expirationEndToLong() ) ); 
			cookieUpdated = String.valueOf( configCookie.isUpdatedForToday() );
			rawCookieStartTime = String.valueOf( configCookie.getExpirationStart() );
			rawCookieEndTime = String.valueOf( configCookie.getExpirationEnd() );
		}
		

		KeyConfig keyConfig = new KeyConfig();
		if( localDatabase.getKeyConfig( keyConfig ) == 0 )
		{			
			// Only 'A' and 'I' map to names. Any other code leaves serviceLevel unavailable even
			// when the config loaded.
			if( keyConfig.serviceLevel == 'A' )
			{
				serviceLevel = "Basic";
			}
			else if( keyConfig.serviceLevel == 'I' )
			{
				serviceLevel = "Professional";
			}
			
			keyboxAssignmentListDate = DateTools.formatExtended( DateTools.toCalendar( keyConfig.keyboxAssignmentListDate ) );
			daylightSavingsEnabled = String.valueOf( keyConfig.daylightSavingsEnabled );
			daylightSavingsOffset = String.valueOf( keyConfig.daylightSavingsOffset );
			updateCodeTimeStamp = DateTools.formatExtended( DateTools.toCalendar( keyConfig.updateCodeTimeStamp ) );
			
			pod = String.valueOf( keyConfig.pod );
		}
		
		// Second group...
		DetailListGroup keyGroup = new DetailListGroup( "Key" );
		// Rows are added through the constructor, not addLabelValueIfNotEmpty, so empty or
		// unavailable values still get a row. They show in the order added.
		keyGroup.items.add( new LabelValueDetailListItem( this, "Version: ", DeviceTools.getAppVersion() ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Serial #: ", keySerial ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "System Code: ", keySystemCode ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "POD: ", pod ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Service Level: ", serviceLevel ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Auto Sync Time: ", autoSyncTime ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "KB Assign List Date: ", keyboxAssignmentListDate ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Update Code Time: ", updateCodeTimeStamp ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Day Savings Enabled: ", daylightSavingsEnabled ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Day Savings Offset: ", daylightSavingsOffset ) );
		// Counts and the heartbeat time are read from the database each time the groups are built.
		keyGroup.items.add( new LabelValueDetailListItem( this, "Showing Count: ", String.valueOf( localDatabase.getPendingShowingCount() ) ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Message Count: ", String.valueOf( localDatabase.getPendingMessageCount() ) ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Last Heartbeat: ", DateTools.formatExtended( DateTools.toCalendar( localDatabase.getLastStatusUpdateTimeStamp() ) ) ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Cookie Start: ", cookieStartTime ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Cookie End: ", cookieEndTime ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Cookie Start (Raw): ", rawCookieStartTime ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Cookie End (Raw): ", rawCookieEndTime ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Cookie Updated: ", cookieUpdated ) );
		keyGroup.items.add( new LabelValueDetailListItem( this, "Jan2000Millis: ", String.valueOf( CoreTools.JAN_01_2000_MILLIS ) ) );
		
		list.add( keyGroup );
		
		// Third group...
		DetailListGroup deviceGroup = new DetailListGroup( "Device" );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Model: ", DeviceTools.getDeviceType() ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Platform: ", DeviceTools.getPlatformVersion() ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Software: ", DeviceTools.getSoftwareVersion() ) );
		// Shown as uppercase hex. For example, 255 gives "FF", and a negative id such as -1 gives
		// the eight digits "FFFFFFFF".
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Device ID: ", Integer.toHexString( 
				DeviceTools.getDeviceId() ).toUpperCase() ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Battery: ", DeviceTools.getBatteryLevel() + "%" ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Free RAM: ", String.valueOf( DeviceTools.getRAMAvailable() ) ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Free Storage: ", String.valueOf( DeviceTools.getDeviceStorageAvailable() ) ) );
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Free Memory Card: ", String.valueOf( DeviceTools.getMemoryCardAvailable() ) ) );
	
		long deviceTime = System.currentTimeMillis();
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Device Time: ", DateTools.formatExtended( DateTools.toCalendar( deviceTime ) ) ) );
		
		// Network time is fixed at -1 here, so the Time Diff row below shows deviceTime + 1 ms.
		long networkTime = -1L;
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Network Time: ", DateTools.formatExtended( DateTools.toCalendar( networkTime ) ) ) );

		long timeDiff = deviceTime - networkTime;
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Time Diff (Raw): ", timeDiff + " ms" ) );

		// Shown as width "x" height in pixels of the default display, for example "720x1280".
		deviceGroup.items.add( new LabelValueDetailListItem( this, "Screen", String.valueOf( getWindowManager().getDefaultDisplay().getWidth() ) + "x" + 
				   String.valueOf( getWindowManager().getDefaultDisplay().getHeight() ) ) );
	
		list.add( deviceGroup );
		
		// Fourth group... Diagnostic Logs
		DetailListGroup logsGroup = new DetailListGroup( "Diagnostic Logs" );
		
		// Each button wraps its code in an Event through the int overload and posts it on
		// eventListener when tapped.
		addSimpleButton( logsGroup, "Sync Log", EventCode.DEVELOPER_TOOLS_SYNC_LOG_ACTIVATED );
		addSimpleButton( logsGroup, "Keybox Log", EventCode.DEVELOPER_TOOLS_KEYBOX_LOG_ACTIVATED );
		addSimpleButton( logsGroup, "Heartbeat Log", EventCode.DEVELOPER_TOOLS_HEARTBEAT_LOG_ACTIVATED );
		
		list.add( logsGroup );

		// Fifth group... Actions
		DetailListGroup actionsGroup = new DetailListGroup( "Actions" );
		
		addSimpleButton( actionsGroup, "Invalidate Cookie Expiration", 72208 );
		// 60 * 1000 = 60000 milliseconds, boxed and attached to the event as its data.
		Long l = new Long(60 * 1000);
		addSimpleButton( actionsGroup, "Auto Sync in 1 Minute", new Event( EventCode.DEVELOPER_TOOLS_FORCE_AUTO_SYNC, l ) );
		
		View.OnClickListener makeFFKeyListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View v ) 
			{
				// Any exception while building or showing the dialog is logged rather than thrown
				// out of the click handler.
				try 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );
					builder.setMessage( "Make FF Box Key?\n\nThis will erase all data in eKEY!" );
					// The dialog cannot be dismissed with the back key, so the user must answer
					// yes or no.
					builder.setCancelable( false );
					builder.setPositiveButton( UiTools.COMMON_LABEL_YES, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick( DialogInterface dialog, int which ) 
						{
							// The data is erased before event SHUTDOWN is posted, so the shutdown happens
							// after the change.
							localDatabase.makeFFBoxKey();
							Toast.makeText( activity, "App will now shut down. Please relaunch to use FF Keybox mode!", Toast.LENGTH_SHORT ).show();
							dialog.cancel();
							
							// Shut down the app
							eventListener.postEvent( new Event( EventCode.SHUTDOWN ) );
						}
					});
					builder.setNegativeButton( UiTools.COMMON_LABEL_NO, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick( DialogInterface dialog, int which ) 
						{
							// Declining only closes the dialog, and the data is left as it was.
							dialog.cancel();
						}
					});
										
					AlertDialog alert = builder.create();
					alert.show();
				} 
				catch ( Exception ex ) 
				{
					logger.error( "makeFFKey.onClick", "", ex );
				}
			}
		};
		actionsGroup.items.add( new ButtonDetailListItem( this, "Make FF Key", makeFFKeyListener ) );
		
		
		list.add( actionsGroup );
		
		return list;
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.d( "eKEY", "onActivityResult, reqeustCode: " + requestCode + ", resultCode: " + resultCode );
		
		// Defaults to an empty string, so a RESULT_OK without the return extra stores an empty
		// filter.
		String stringData = "";
		if( data != null && data.hasExtra( "com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA" ) )
		{
			stringData = data.getStringExtra( "com.brivono.fs.ekey.EditTextViewActivity.RETURN_DATA_EXTRA" );
		}
		
		// Any other result code skips both the save and the refresh.
		if( resultCode == android.app.Activity.RESULT_OK )
		{
			switch( requestCode )
			{
				case EDIT_MAC_FILTER :
				{
					// Save the change
					KeyConfig cfg = new KeyConfig();
					// Read, modify and write, so only macFilter changes in the stored config.
					localDatabase.getKeyConfig( cfg );
					
					cfg.macFilter = stringData;
					
					localDatabase.setKeyConfig( cfg );
					
					// Update the display
					macFilterRow.setValueText( stringData, true );
					
					break;
				}
			
				// Do nothing for unknown request codes
				default :
				{
					break;
				}				
			}
			
			// Call refreshgroups
			refreshGroups( null );
		}
		
		// The base class is always called, whether or not the result was OK.
		super.onActivityResult( requestCode, resultCode, data );
	}
}
