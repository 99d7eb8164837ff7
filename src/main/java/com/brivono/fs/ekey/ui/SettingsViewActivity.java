package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.KeyConfig;

import java.util.Vector;

/**
 * Displays the user with the current list of synchronization settings.
 *
 */
public class SettingsViewActivity extends DetailListViewActivity {

	// The user's current profile data.
	private KeyConfig cachedKeyConfig;
	
	// The various settings controllable via the UI.
	private CheckboxDetailListItem autoUpdate;
	private CheckboxDetailListItem eKEYNotifications;
	private CheckboxDetailListItem audioFeedback;
	private CheckboxDetailListItem vibrateFeedback;
	private CheckboxDetailListItem trainingMode;
	/**
	 * downloadRoster and downloadListings are created only for service levels 'I' and 'D'. Every
	 * use of them is guarded by that same check.
	 */
	private CheckboxDetailListItem downloadRoster;
	private CheckboxDetailListItem downloadListings;	
		
	/**
	 * Save and cancel buttons are added to the form.
	 */
	@Override
	protected void initView(Object data) {
		// loadData reads cachedKeyConfig and the checkbox fields, which are assigned in
		// getContentGroups. They must be set before loadData runs.
		super.initView(data);
		
		// Render the user's current settings data.
		loadData();
		
		  //Attach the button link at the bottom of the screen.
        RelativeLayout buttonRow = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.settings_button_row, null);
        View v = buttonRow.findViewById(R.id.SaveButton);
    	v.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					//Post the event to process the field updates.
					saveData();
 		 			//Return the user to the previous view.
					handleHardwareBackButton();
				}
			});
    	
    	//Cancel button
    	v = buttonRow.findViewById(R.id.CancelButton);
    	v.setOnClickListener(new View.OnClickListener() {							
			@Override
			public void onClick(View v) {				
 		 			//Return the user to the previous view.
				handleHardwareBackButton();
			}
		});
		
    	// The button row is added only after both listeners are wired.
    	super.addButtonRow(buttonRow);
	}
	
	@Override
	protected String getViewTitle() {
		return UiTools.SETTINGS_CONTEXT;
	}
	
	/**
	 * Saves the user's settings.
	 */
	protected void saveData() {
		
		//If any settings were modified then save them.
		if (anyFieldsModified()) {
		
			// Save off the user's selections.
			cachedKeyConfig.disableAutoSync = !autoUpdate.isChecked();
			// The checkboxes show the enabled state while the config stores disable flags, hence
			// the negation. Training mode is stored as an enable flag and copied directly.
			cachedKeyConfig.disableNotifications = !eKEYNotifications.isChecked();
			cachedKeyConfig.disableAudioFeedback = !audioFeedback.isChecked();
			cachedKeyConfig.disableVibrateFeedback = !vibrateFeedback.isChecked();
			cachedKeyConfig.enableTrainingMode = trainingMode.isChecked();
			
			// The roster and listing settings only apply to service levels 'I' and 'D'.
			if (cachedKeyConfig.serviceLevel == 'I' || cachedKeyConfig.serviceLevel == 'D') {
				// Guarded because these two items are null for other service levels.
				cachedKeyConfig.downloadRoster = downloadRoster.isChecked();
				cachedKeyConfig.downloadListing = downloadListings.isChecked();
			}
		
			// Post the user's changes to be saved.
			eventListener.postEvent(new Event(EventCode.UPDATE_KEY_CONFIG, cachedKeyConfig));
		}
		
	}

	protected void loadData() {
		autoUpdate.setChecked(!cachedKeyConfig.disableAutoSync);
		eKEYNotifications.setChecked(!cachedKeyConfig.disableNotifications);
		audioFeedback.setChecked(!cachedKeyConfig.disableAudioFeedback);
		vibrateFeedback.setChecked(!cachedKeyConfig.disableVibrateFeedback);
		trainingMode.setChecked(cachedKeyConfig.enableTrainingMode);
		
		// The roster and listing settings only apply to service levels 'I' and 'D'.
		if (cachedKeyConfig.serviceLevel == 'I' || cachedKeyConfig.serviceLevel == 'D') {
			downloadRoster.setChecked(cachedKeyConfig.downloadRoster);
										
			downloadListings.setChecked(cachedKeyConfig.downloadListing);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
	    Intent data) {
	  // On request 61 the config is re-read into the same cached object and the checkboxes are
	  // refreshed from it.
	  if (requestCode == 61) {
	    //Reload the keyconfig for display.
		  localDatabase.getKeyConfig(cachedKeyConfig);
		// Render the user's current settings data.
		
		loadData();

	  }
	  super.onActivityResult(requestCode, resultCode, data);
	 
	}
	
	protected boolean anyFieldsModified() {
		// True when any basic checkbox differs from the config. For levels 'I' and 'D' a
		// difference in either download checkbox also counts. For other levels those two are never
		// compared.
		return (cachedKeyConfig.disableAutoSync == !autoUpdate.isChecked() && 
				cachedKeyConfig.disableNotifications == !eKEYNotifications.isChecked() && 
				cachedKeyConfig.disableAudioFeedback == !audioFeedback.isChecked() && 
				cachedKeyConfig.disableVibrateFeedback == !vibrateFeedback.isChecked() && 
				cachedKeyConfig.enableTrainingMode == trainingMode.isChecked() && 
				!((cachedKeyConfig.serviceLevel == 'I' || cachedKeyConfig.serviceLevel == 'D') && 
				(cachedKeyConfig.downloadRoster != downloadRoster.isChecked() || 
					cachedKeyConfig.downloadListing != downloadListings.isChecked()))) ? false : true;
	}

	/**
	 * Uses the passed in data to render the UI.
	 */
	@Override
	protected Vector<DetailListGroup> getContentGroups(Object data) {
		
		// data is an Object[] whose element 0 is the KeyConfig. This assigns cachedKeyConfig and
		// every checkbox field the other methods read.
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();
		
		// Retrieve passed in data.
		Object[] o = (Object[])data;
		
		cachedKeyConfig = (KeyConfig)o[0];
		
		DetailListGroup g = new DetailListGroup(UiTools.SETTINGS_BASIC_SECTION_LABEL);
		
		autoUpdate = new CheckboxDetailListItem(this, UiTools.SETTINGS_AUTO_SYNC_ENABLE_LABEL, !cachedKeyConfig.disableAutoSync);		
		g.items.add(autoUpdate);
		
		eKEYNotifications = new CheckboxDetailListItem(this, UiTools.SETTINGS_NOTIFICATIONS_ENABLE_LABEL, !cachedKeyConfig.disableNotifications);
		g.items.add(eKEYNotifications);
		
		audioFeedback = new CheckboxDetailListItem(this, UiTools.SETTINGS_AUDIO_FEEDBACK_ENABLED_LABEL, !cachedKeyConfig.disableAudioFeedback);	
		g.items.add(audioFeedback);
		
		vibrateFeedback = new CheckboxDetailListItem(this, UiTools.SETTINGS_VIBRATE_FEEDBACK_ENABLED_LABEL, !cachedKeyConfig.disableVibrateFeedback);	
		g.items.add(vibrateFeedback);
		
		trainingMode = new CheckboxDetailListItem(this, UiTools.SETTINGS_TRAINING_MODE_LABEL, cachedKeyConfig.enableTrainingMode);	
		g.items.add(trainingMode);
		
		list.add(g);
		
		// The roster and listing settings only apply to service levels 'I' and 'D'.
		if (cachedKeyConfig.serviceLevel == 'I' || cachedKeyConfig.serviceLevel == 'D') {
		
			DetailListGroup g1 = new DetailListGroup(UiTools.SETTINGS_PRO_SECTION_LABEL);
			
			downloadRoster = new CheckboxDetailListItem(this, UiTools.SETTINGS_DOWNLOAD_ROSTER_LABEL, cachedKeyConfig.downloadRoster);
			g1.items.add(downloadRoster);
									
			downloadListings = new CheckboxDetailListItem(this, UiTools.SETTINGS_DOWNLOAD_LISTING_LABEL, cachedKeyConfig.downloadListing);	
			g1.items.add(downloadListings);
						
			list.add(g1);
		}
		
		return list;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Only level 'I' gets the menu. Returning false shows none, so the delete roster and
	    // delete listings items are reachable only at that level.
	    if (cachedKeyConfig.serviceLevel == 'I') {
			// Inflate the menu items for use in the action bar
	    	MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.settings_view_menu, menu);
	    	return true;
		} else {
			return false;
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case R.id.DeleteRosterMenuItem:
			eventListener.postEvent(new Event(EventCode.DELETE_ROSTER));					
			return true;
		case R.id.DeleteListingsMenuItem:
			eventListener.postEvent(new Event(EventCode.DELETE_LISTINGS));
			return true;		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected String getHelpFile(){
		 return "file:///android_asset/settings_help.htm";
	}
	
	@Override
	protected int getDevButtonContainerId() {
		// Dev buttons are placed in the root container of the view.
		return R.id.DetailListViewRoot;
}
	
}
