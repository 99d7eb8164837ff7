/*
 * Edits the sync DNS stored in the local KeyConfig. initView fills the edit box with the stored
 * value and sets up an environment spinner. Choosing an environment replaces the box text with
 * that environment's URL from the pod 1 or pod 2 list, picked by KeyConfig.pod. OK writes the box
 * text back as the new DNS, while Cancel leaves the stored config unchanged.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.KeyConfig;

public class EditSyncDnsViewActivity extends ViewActivityBase {

	private EditText editBox;
	
	protected String getViewTitle () {
		return "Edit Sync DNS";
	}
	
	protected String getHelpFile () {
		return null; // No help support currently.
	}
	
	protected ViewController getViewController () {
		return (ViewController) factory.getEditSyncDnsView();
	}
	
	protected void initView (Object object) { 
		setContentView(R.layout.edit_sync_dns_view);
		
		editBox = (EditText)findViewById(R.id.SyncDnsEditBox);
		
		final KeyConfig keyConfig = new KeyConfig();
		localDatabase.getKeyConfig(keyConfig);
		Spinner spinner = (Spinner)findViewById(R.id.SyncDnsEnvironmentPicker);
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, 
				android.R.layout.simple_spinner_item, CoreTools.ENVIRONMENT_LIST);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
				int index = parent.getSelectedItemPosition();
				// The index is checked only against ENVIRONMENT_LIST, so each pod URL array needs
				// at least as many entries.
				if (index >= 0 && index < CoreTools.ENVIRONMENT_LIST.length) {
					// The pod is read once in initView. Any value other than 1 uses the pod 2
					// list.
					if (keyConfig.pod == 1) {
						logger.debug("onItemSelected", "Changing to Pod 1 url at index " + index);
						editBox.setText(CoreTools.POD_1_URLS[index]);
					} else {
						logger.debug("onItemSelected", "Changing to Pod 2 url at index " + index);
						editBox.setText(CoreTools.POD_2_URLS[index]);
					}
				}
			}
			
			public void onNothingSelected (AdapterView<?> parent) {
				editBox.setText("");
			}
		});
		
		logger.debug("initView", "KeyConfig.dns: " + keyConfig.dns);
		editBox.setText(keyConfig.dns);
		int index = CoreTools.indexOfSyncDns(keyConfig.dns);
		logger.debug("initView", "DNS Index: " + String.valueOf(index));
		// Selecting the stored DNS's environment can trigger onItemSelected, which replaces the
		// stored text in the box with the list URL at that index.
		spinner.setSelection(index);
	}
	
	public void onCancelClicked (View view) {
		hideSoftKeyboard(editBox);
		finish();
	}
	
	public void onOkClicked (View view) {
		KeyConfig cfg = new KeyConfig();
		// The config is re-read so that only dns changes and the other fields are written back as
		// loaded.
		localDatabase.getKeyConfig(cfg);
		cfg.dns = editBox.getText().toString();
		localDatabase.setKeyConfig(cfg);
		hideSoftKeyboard(editBox);
		finish();
	}
}
