/*
 * Builds an advanced listing search screen and, when asked, saves it as a named client profile.
 * The searchCriteria array (one slot per field header, null for no criterion) and marketArea are
 * shared by all rows: initView unpacks them, getContentGroups turns each header into a row whose
 * click opens a dialog or posts a configuration event, and every dialog choice writes back into
 * that state and calls refreshView. refreshView rebuilds the rows and sets the enabled state of
 * the search and save buttons. The search button queries the local database with the current
 * criteria, and saveData folds the area, class, status and price selections into criteria slots
 * before posting a save or update event.
 */
package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.CurrencyItem;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.MarketAreaField;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;
import com.brivono.fs.ekey.tools.DateTools;
import com.brivono.fs.ekey.tools.StringTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

public class ListingAdvSearchViewActivity extends
		DetailListViewActivity {
	/**
	 * Bedroom choices shown in the single-choice dialog; index 0 clears the criterion and any
	 * other index is stored as the compare value itself, so "3" is stored as 3 and "9+" as 9.
	 */
	private static final String[] bedrooms = {new String("None"), new String("1"), new String("2"), new String("3"), new String("4"), new String("5"), new String("6"), new String("7"), new String("8"), new String("9+")};
	/**
	 * Bathroom choices; a chosen index is stored multiplied by 100, so "2" becomes 200, and the
	 * dialog divides by 100 to preselect it again.
	 */
	private static final String[] bathrooms = {new String("None"), new String("1"), new String("2"), new String("3"), new String("4"), new String("5+")};
	/**
	 * Reference to this activity, used as the context for the dialog builders inside anonymous
	 * listeners.
	 */
	private ListingAdvSearchViewActivity activity;
	private FieldHeader[] fieldHeaders;
	/**
	 * Indexed by field header position; a null slot means no criterion for that field.
	 */
	private SearchCriteria[] searchCriteria;
	private MarketArea marketArea;
	/**
	 * Holds the most recently created single-choice dialog (price, bedrooms, bathrooms) so that
	 * its item listener can cancel it after a pick.
	 */
	private AlertDialog alert;
	Activity listingActivity;
	private String title = UiTools.LISTING_SEARCH_MENU_CUSTOM_SEARCH;
	/**
	 * Null means a new, unsaved search: the Delete button is hidden and saving asks for a name in
	 * a dialog; non-null means an existing profile is being edited through inline Name and Notes
	 * rows.
	 */
	private String name;
	private String notes;
	private EditTextDetailListItem nameEditText;
	private EditTextDetailListItem notesEditText;
	private String dateChange;
	/**
	 * Name and notes as last typed; refreshView and saveData copy them from the edit rows when
	 * editing, or the save dialog sets them for a new search.
	 */
	private String enteredName;
	private String enteredNotes;
	private Button saveButton;
	private ImageButton searchButton;
	/**
	 * Price list used by both price dialogs; the min and max handlers step to the neighbouring
	 * entry by index, so its order matters.
	 */
	private final CurrencyItem[] prices = Listing.PRICE_CHOICES;
	private String priceChoices[] = new String[prices.length];
	/**
	 * Set once the user picks a price, so a chosen minimum of 0 or a chosen maximum at the default
	 * cap is shown instead of a blank.
	 */
	private boolean minPriceChange = false;
	private boolean maxPriceChange = false;
	/**
	 * Set by saveData before it clicks the save button itself after a failed check; when editing,
	 * the click handler then only clears the flag instead of calling saveData again.
	 */
	private boolean showSaveWarning = false;
	
	/**
	 * Besides returning the title, reveals and wires the title-bar search button, which
	 * setButtonStates later enables or disables. A click runs a local query capped at 500 rows; a
	 * null cursor is reported as too many listings, otherwise the cursor and the custom-search
	 * label go out with LISTINGS_SHOW_RESULTS.
	 */
	@Override
	protected String getViewTitle() {
		searchButton = (ImageButton)findViewById(R.id.ContextTitleButton);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cursor searchCursor = ((AndroidLocalDatabase)localDatabase).getListingCursor(null, 500, false, false, true, marketArea, searchCriteria);
				if (searchCursor == null) {
					eventListener.postEvent(new Event(EventCode.EDATA_TOO_MANY_LISTINGS_RETURNED));
				} else {
					Object[] data = {searchCursor, null, null, new Boolean(true), new Boolean(false), UiTools.LISTING_SEARCH_MENU_CUSTOM_SEARCH};
					eventListener.postEvent(new Event(EventCode.LISTINGS_SHOW_RESULTS, data));
				}
			}
		});
		return title;
	}

	/**
	 * Unpacks the parameters from slot 2 of the context array: headers, criteria, name, notes,
	 * change time as a millisecond string, and the market area at index 6 (index 5 is not read
	 * here). It then adds the Save/Delete button row and fills the price labels.
	 */
	protected void initView(Object contextReference) {
		activity = this;
		Object[] data = (Object[])contextReference;
		Object[] params = (Object[])data[2];
		fieldHeaders = (FieldHeader[])params[0];
		searchCriteria = (SearchCriteria[])params[1];
		name = (String)params[2];
		notes = (String)params[3];
		dateChange = (String)params[4];
		marketArea = (MarketArea)params[6];
		// The passed market area is replaced by a fresh one built from the field headers; only its
		// descriptions are reused.
		marketArea = setupMarketAreaFromFieldHeader(marketArea);
		
		// A new search starts with an empty criteria array sized to the headers; an empty name
		// skips both branches and keeps the passed criteria unchanged.
		if(name == null) {
			searchCriteria = new SearchCriteria[fieldHeaders.length];
		}
		else if(name.length() > 0) {
			enteredName = name;
			enteredNotes = (notes == null ? "" : notes);
			CoreTools.verifyAndCleanSearchCriteria(fieldHeaders, searchCriteria);
			CoreTools.populateMarketAreaFromSearchCriteria(marketArea, searchCriteria);
		}
		
		super.initView(contextReference);
		
		RelativeLayout buttonRow = (RelativeLayout)getLayoutInflater().inflate(R.layout.profile_button_row, null);
		saveButton = (Button)buttonRow.findViewById(R.id.SaveButton);
		//Following code is to adjust and center the Save button in the profile button layout if name value is not set
		if(name == null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
			// -1 is RelativeLayout.TRUE, and a 0 anchor removes the LEFT_OF rule so the centering
			// takes effect.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			saveButton.setLayoutParams(lp);
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new search asks for a name (at most 64 chars) and notes (at most 500 chars);
				// only the name is prefilled, so after a failed check the dialog reopens with the
				// last typed name.
				if(name == null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(UiTools.SAVE_SEARCH_CONTEXT); 
					View layout = View.inflate(activity,R.layout.listing_custom_search_save_view, null);
					final EditText name = (EditText)layout.findViewById(R.id.customSearchNameInput);
					name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
					final EditText notes = (EditText)layout.findViewById(R.id.customSearchNotesInput);
					notes.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
					TextView nameLabel = (TextView)layout.findViewById(R.id.customSearchNameLabel);
					nameLabel.setText(UiTools.SAVE_SEARCH_ENTER_NAME);
					TextView notesLabel = (TextView)layout.findViewById(R.id.customSearchNotesLabel);
					notesLabel.setText(UiTools.SAVE_SEARCH_ENTER_NOTES);
					name.setText(enteredName);
					alert.setView(layout);
					alert.setPositiveButton(UiTools.COMMON_LABEL_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							enteredName = name.getText().toString();
							enteredNotes = notes.getText().toString();
							saveData();
						}
					});
					alert.setNegativeButton(UiTools.COMMON_LABEL_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
				}
				else if(showSaveWarning){
					showSaveWarning = false;
				}
				else {
					saveData();
				}
			}
		});
		//Following code is to remove the Delete button from the profile button layout if no name is specified.
		View v = buttonRow.findViewById(R.id.DeleteButton);
		if(name == null) {
			v.setVisibility(View.GONE);
		}
		else {
			// Delete posts the profile's original name and notes, not the values typed since.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ClientProfile p = new ClientProfile();
					p.fieldHeader = fieldHeaders;
					p.marketArea = marketArea;
					p.name = name;
					p.note = notes;
					eventListener.postEvent(new Event(EventCode.DELETE_CLIENT_PROFILE_NO_TABLE, p));
				}
			});
		}
		addButtonRow(buttonRow);
		
		// Every entry gets its toString label except the last one, which is shown as the unlimited
		// label.
		for(int i=0;i<prices.length-1;i++){
			priceChoices[i] = prices[i].toString();
		}
		priceChoices[prices.length-1] = UiTools.LISTING_ADVANCED_SEARCH_UNLIMITED;
	}
	
	/**
	 * Returns a new market area with nothing selected and the price range reset to 0..99999999.
	 * Its area, class and status lists come from the enum values of headers 1, 5 and 3, with
	 * descriptions looked up in the matching list of the area passed in. For example, if header 1
	 * has 4 enum values, the area list gets entries with index 0..3. The headers array needs at
	 * least six entries.
	 */
	private MarketArea setupMarketAreaFromFieldHeader(MarketArea marketArea) {
		MarketArea newMarketArea = new MarketArea();	

		newMarketArea.minPrice = 0;
		newMarketArea.maxPrice = 99999999;
		MarketAreaField[] areaList = new MarketAreaField[fieldHeaders[1].enumValues.length];
		for(int i=0;i<fieldHeaders[1].enumValues.length;i++) {
			areaList[i] = new MarketAreaField(i);
			areaList[i].selected = false;
			areaList[i].value = fieldHeaders[1].enumValues[i];
			areaList[i].description = Listing.getMarketAreaString(areaList[i].value, marketArea.areaList);
		}
		newMarketArea.areaList = areaList;
		
		MarketAreaField[] classList = new MarketAreaField[fieldHeaders[5].enumValues.length];
		for(int i=0;i<fieldHeaders[5].enumValues.length;i++) {
			classList[i] = new MarketAreaField(i);
			classList[i].selected = false;
			classList[i].value = fieldHeaders[5].enumValues[i];
			classList[i].description = Listing.getMarketAreaString(classList[i].value, marketArea.classList);
		}
		newMarketArea.classList = classList;
		
		MarketAreaField[] statusList = new MarketAreaField[fieldHeaders[3].enumValues.length];
		for(int i=0;i<fieldHeaders[3].enumValues.length;i++) {
			statusList[i] = new MarketAreaField(i);
			statusList[i].selected = false;
			statusList[i].value = fieldHeaders[3].enumValues[i];
			statusList[i].description = Listing.getMarketAreaString(statusList[i].value, marketArea.statusList);
		}
		newMarketArea.statusList = statusList;
		
		return newMarketArea;
	}
	
	/**
	 * Checks the name first, then turns the selected list entries and the price range into
	 * criteria slots 1, 5, 3 and 4, copies the non-null slots into a ClientProfile and posts it.
	 */
	private void saveData() {
		if (name != null) {
			enteredName = nameEditText.getEditText();
			enteredNotes = notesEditText.getEditText();
		}
		// On an empty name or a duplicate, a warning event is posted and the save button is
		// clicked again, which reopens the name dialog for a new search or is swallowed by
		// showSaveWarning when editing.
		if(enteredName.length() == 0)
		{
			eventListener.postEvent(new Event(EventCode.CLIENT_PROFILE_NO_NAME_WARNING));
			showSaveWarning = true;
			saveButton.performClick();
		}
		else if(!(enteredName.equalsIgnoreCase(name)) && localDatabase.doesProfileExist(enteredName)){
			eventListener.postEvent(new Event(EventCode.CLIENT_PROFILE_DUPLICATE_NAME));
			showSaveWarning = true;
			saveButton.performClick();
		}
		else {
			// Extract all selected Market Areas
			ArrayList<Integer> tempArray = new ArrayList<Integer>();
			int i;
			// Collects the indexes of selected entries; for example, entries 0 and 2 selected give
			// {0,2} and SearchCriteria(1,4,{0,2}), and no selection leaves the slot null.
			for(i=0;i<marketArea.areaList.length;i++){
				if(marketArea.areaList[i].selected){
					Integer val = new Integer(i);
					tempArray.add(val);
				}
			}
			Integer[] objInt = new Integer[tempArray.size()];
			tempArray.toArray(objInt);
			int[] buffer = new int[objInt.length];
			for(i=0;i<buffer.length;i++){
				buffer[i] = objInt[i].intValue();
			}
			searchCriteria[1] = (buffer.length > 0 ? new SearchCriteria(1,4,buffer) : null);
			// Extract all selected Classes
			tempArray.clear();
			for(i=0;i<marketArea.classList.length;i++){
				if(marketArea.classList[i].selected){
					Integer val = new Integer(i);
					tempArray.add(val);
				}
			}
			objInt = new Integer[tempArray.size()];
			tempArray.toArray(objInt);
			buffer = new int[objInt.length];
			for(i=0;i<buffer.length;i++){
				buffer[i] = objInt[i].intValue();
			}
			searchCriteria[5] = (buffer.length > 0 ? new SearchCriteria(5,4,buffer) : null);
			// Extract all selected statuses
			tempArray.clear();
			for(i=0;i<marketArea.statusList.length;i++){
				if(marketArea.statusList[i].selected){
					Integer val = new Integer(i);
					tempArray.add(val);
				}
			}
			objInt = new Integer[tempArray.size()];
			tempArray.toArray(objInt);
			buffer = new int[objInt.length];
			for(i=0;i<buffer.length;i++){
				buffer[i] = objInt[i].intValue();
			}
			searchCriteria[3] = (buffer.length > 0 ? new SearchCriteria(3,4,buffer) : null);
			// Configure price range
			if(marketArea.minPrice > 0 || marketArea.maxPrice < 99999999){
				int[] priceRange = {marketArea.minPrice,marketArea.maxPrice};
				searchCriteria[4] = new SearchCriteria(4,3,priceRange);
			}
			else{
				searchCriteria[4] = null;
			}
			// Prepare event data info
			ClientProfile p = new ClientProfile();
			p.fieldHeader = fieldHeaders;
			p.marketArea = marketArea;
			p.name = enteredName;
			p.note = enteredNotes;
			p.timeStamp = System.currentTimeMillis();
			for(i=0;i<searchCriteria.length;i++){
				if(searchCriteria[i] != null){
					p.searchCriteria.add(searchCriteria[i]);	
				}
			}
			// An edited profile is posted as an update paired with a profile that carries only the
			// old name; a new or empty-named search is posted as a plain save.
			if(name != null && name.length() > 0) {
				ClientProfile delete = new ClientProfile();
				delete.name = name;
				Object[] data = {delete, p};
				eventListener.postEvent(new Event(EventCode.UPDATE_CLIENT_PROFILE_NO_TABLE, data));
			}
			else {
				eventListener.postEvent(new Event(EventCode.SAVE_CLIENT_PROFILE_NO_TABLE, p));
			}
		}
	}
	
	/**
	 * Builds up to three groups: an optional Name group, the criteria group and an optional Notes
	 * group. Each criteria row's label comes from the current state, so refreshView calls this
	 * again after every change.
	 */
	protected Vector<DetailListGroup> getContentGroups(Object contextReference) {
		listingActivity = activity;
		Vector<DetailListGroup> list = new Vector<DetailListGroup>();

		if(name != null) {
			DetailListGroup g = new DetailListGroup("Name", UiTools.LISTING_SEARCH_MENU_SAVED_SEARCH 
					+ " (" + UiTools.CLIENT_PROFILE_MODIFIED + (dateChange != null ? DateTools.formatUnitedStates(DateTools.toCalendar(Long.parseLong(dateChange))) : "N/A") + ")", 12f, true);
			g.transparentBackground = true;
			nameEditText = new EditTextDetailListItem(this, enteredName, 64, null, -1, false, "Name");
			g.items.add(nameEditText);
			list.add(g);
		}
		
		DetailListGroup g = new DetailListGroup(UiTools.LISTING_ADVANCED_SEARCH_CRITERIA_LABEL);
		// One row per header, except headers 0, 2 and 10, which get none, and header 4, which gets
		// two (min and max price).
		for(int i=0;i<fieldHeaders.length;i++){
			final int index = i;
			switch(i){
			case 1: // Market Area
				g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), marketArea.getFormattedSelectedAreaList(), new View.OnClickListener() {
					public void onClick(View v) {
						// The handler gets a new empty criterion tagged with field 1 and type 4,
						// not the stored slot; the area selection itself lives in marketArea.
						Object[] data = {marketArea, fieldHeaders, new SearchCriteria(1,4,new int[0])};
						eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, data));
					}}));	
				break;
			case 2: // Location MarketArea
			case 0: // MLS Reference
			case 10:// Modified Date
				break;// Do nothing, ignore
			case 3: // Listing Status
				g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), marketArea.getFormattedSelectedStatusList(), new View.OnClickListener() {
					public void onClick(View v) {
						Object[] data = {marketArea, fieldHeaders, new SearchCriteria(3,4,new int[0])};
						eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, data));
					}}));	
				break;
			case 5: // Listing Class
				g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), marketArea.getFormattedSelectedClassList(), new View.OnClickListener() {
					public void onClick(View v) {
						Object[] data = {marketArea, fieldHeaders, new SearchCriteria(5,4,new int[0])};
						eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, data));
					}}));
				break;
			case 4: // Listing Price
				// Blank until the user picks a price, as long as the minimum is still 0.
				g.items.add(new LabelValueDetailListItem(this, UiTools.CONFIGURE_MARKET_AREA_MIN_PRICE_LABEL, (minPriceChange == false && marketArea.minPrice == 0) ? "" : StringTools.formatCurrency(String.valueOf(marketArea.minPrice)), new View.OnClickListener() {
					public void onClick(View v) {
						// Preselects the entry whose value equals the current minimum, or the
						// first entry if none matches.
						int priceIndex = 0;
						for(int i=0;i<prices.length;i++){
							if(prices[i].data == marketArea.minPrice){
								priceIndex = i;
								break;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setTitle(UiTools.CONFIGURE_MARKET_AREA_MIN_PRICE_LABEL);
				        builder.setSingleChoiceItems(priceChoices, priceIndex, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	// A minimum at or above the maximum is pulled back to the entry
				            	// just before the maximum's entry; for example, with max =
				            	// prices[3] and a pick of prices[5], min becomes prices[2]. If the
				            	// maximum matches no entry, the minimum is left unchanged.
				            	if(prices[item].data >= marketArea.maxPrice){
				            		for(int i=0;i<prices.length;i++){
				        				if(prices[i].data == marketArea.maxPrice){
				        					marketArea.minPrice = prices[i-1].data;
				        					break;
				        				}
				        			}
				            	}
				            	else{
				            		marketArea.minPrice = prices[item].data;
				            	}
				            	minPriceChange = true;
				            	refreshView();
				            	// alert is assigned by builder.create() below before the dialog is
				            	// shown, so it refers to this dialog when an item is picked.
				            	alert.cancel();
				            }
				        });
				        alert = builder.create();
						alert.show();
					}}));
				g.items.add(new LabelValueDetailListItem(this, UiTools.CONFIGURE_MARKET_AREA_MAX_PRICE_LABEL, (maxPriceChange == false && marketArea.maxPrice == 99999999) ? "" : StringTools.formatCurrency(String.valueOf(marketArea.maxPrice)), new View.OnClickListener() {	
					public void onClick(View v) {
						int priceIndex = 0;
						for(int i=0;i<prices.length;i++){
							if(prices[i].data == marketArea.maxPrice){
								priceIndex = i;
								break;
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setTitle(UiTools.CONFIGURE_MARKET_AREA_MAX_PRICE_LABEL);
				        builder.setSingleChoiceItems(priceChoices, priceIndex, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	// Mirror of the minimum rule: a maximum at or below the minimum
				            	// moves to the entry just after the minimum's entry.
				            	if(prices[item].data <= marketArea.minPrice){
				            		for(int i=0;i<prices.length;i++){
				        				if(prices[i].data == marketArea.minPrice){
				        					marketArea.maxPrice = prices[i+1].data;
				        					break;
				        				}
				        			}
				            	}
				            	else{
				            		marketArea.maxPrice = prices[item].data;
				            	}
				            	maxPriceChange = true;
				            	refreshView();
				            	alert.cancel();
				            }
				        });
				        alert = builder.create();
						alert.show();
					}}));
				break;
			case 6: // # of bedrooms
				// The row label is blank while the slot is null; a pick such as "3" stores
				// SearchCriteria(6,1,3), and "None" clears the slot.
				g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), (searchCriteria[index] == null ? "" : UiTools.getSearchCriteriaValues(fieldHeaders[index], searchCriteria[index], null)), new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setTitle(UiTools.LISTING_ADVANCED_SEARCH_CONFIGURE_BEDROOMS);
				        builder.setSingleChoiceItems(bedrooms, (searchCriteria[index] == null ? 0 : searchCriteria[index].compareIntValue), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	if(item == 0){
				            		searchCriteria[index] = null;
				            	}
				            	else{
				            		searchCriteria[index] = new SearchCriteria(index,1,item);
				            	}
				            	refreshView();
				            	alert.cancel();
				            }
				        });
				        alert = builder.create();
						alert.show();
					}}));
				break;
			case 7: // # of bathrooms
				g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), (searchCriteria[index] == null ? "" : UiTools.getSearchCriteriaValues(fieldHeaders[index], searchCriteria[index], null)), new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setTitle(UiTools.LISTING_ADVANCED_SEARCH_CONFIGURE_BATHROOMS);
				        // The stored value is divided by 100 to map back to a choice index, so 300
				        // preselects "3".
				        builder.setSingleChoiceItems(bathrooms, (searchCriteria[index] == null ? 0 : searchCriteria[index].compareIntValue/100), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	if(item == 0){
				            		searchCriteria[index] = null;
				            	}
				            	else{
				            		searchCriteria[index] = new SearchCriteria(index,1,item*100);
				            	}
				            	refreshView();
				            	alert.cancel();
				            }
				        });
				        alert = builder.create();
						alert.show();
					}}));
				break;
			default:
				// For type 2 fields, the first click creates an empty type-4 criterion in the
				// slot, and that stored object is passed to the configuration handler.
				if(fieldHeaders[index].fieldType == 2){
					g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), (searchCriteria[index] == null ? "" : UiTools.getSearchCriteriaValues(fieldHeaders[index], searchCriteria[index], null)), new View.OnClickListener() {
						public void onClick(View v) {
							Object[] data = new Object[3];
							data[0] = marketArea;
							data[1] = fieldHeaders;
							if(searchCriteria[index] == null){
								searchCriteria[index] = new SearchCriteria(index,4,new int[0]);
							}
							data[2] = searchCriteria[index];
							eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, data));
						}}));
				}
				else if(fieldHeaders[index].fieldType == 0){
					g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), (searchCriteria[index] == null ? "" : UiTools.getSearchCriteriaValues(fieldHeaders[index], searchCriteria[index], null)), new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(UiTools.formatEditSearchCriteriaContextLabel(fieldHeaders[index]));
							final EditText input = new EditText(activity);
							input.setText(searchCriteria[index] == null ? "" : searchCriteria[index].compareStringValue);
							input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(fieldHeaders[index].dataLength)});
							input.addTextChangedListener(new TextWatcher() {
								// Seeded with the prefilled text; a non-alphanumeric edit restores
								// the last accepted text and moves the cursor back one place.
								String previousText = input.getText().toString();
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								public void onTextChanged(CharSequence s, int start, int before, int count) {
				        			if(s.length() <= 0){
				        				previousText = "";
				        			}
				        			else{
				        				if(!StringTools.isAlphaNumeric(s.toString())){ 
				        					int cursorStart = input.getSelectionStart();
				        					input.setText(previousText);
				        					input.setSelection(Math.min(cursorStart - 1, previousText.length())); 
				        				}
				        				else{
				        					previousText = s.toString();
				        				}
				        			}
				        		}
				        		public void afterTextChanged(Editable s) {}
							});
							alert.setView(input);
							alert.setPositiveButton(UiTools.COMMON_LABEL_OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
				            	if(input.getText().toString().length() <= 0){
				            		searchCriteria[index] = null;
				            	}
				            	else{
				            		// Empty text clears the slot; otherwise the compare type is 5
				            		// when the header's comparison type is 0 or 1, and 6
				            		// otherwise.
				            		searchCriteria[index] = new SearchCriteria(index, (fieldHeaders[index].comparisonType == 0 || fieldHeaders[index].comparisonType == 1 ? 5 : 6),input.getText().toString());
				            	}
				            	refreshView();
				            }
				        });

				        alert.setNegativeButton(UiTools.COMMON_LABEL_CANCEL, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            }
				        });

				        alert.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}}));
				}
				else if(fieldHeaders[index].fieldType == 1){
					g.items.add(new LabelValueDetailListItem(this, UiTools.formatFieldHeaderName(fieldHeaders[index]), (searchCriteria[index] == null ? "" : UiTools.getSearchCriteriaValues(fieldHeaders[index], searchCriteria[index], null)), new View.OnClickListener() {
						public void onClick(View v) {	
							// For type 1 fields, an integer dialog caps values by dataLength: 1
							// gives 127, 2 gives 32767, anything else 2147483647.
							final int maxValue;
							if(fieldHeaders[index].dataLength == 1) { maxValue = 127;
								} else if(fieldHeaders[index].dataLength == 2) { maxValue = 32767;
								} else maxValue = 2147483647;
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle(UiTools.formatEditSearchCriteriaContextLabel(fieldHeaders[index]));
							View layout = View.inflate(activity,R.layout.listing_adv_search_integer_view, null);
							final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.advSearchComparisonRadioGroup);
							final EditText input = (EditText)layout.findViewById(R.id.advSearchIntInput);
							if(searchCriteria[index] != null){
								input.setText(String.valueOf(searchCriteria[index].compareIntValue));
							}
							// The length limit is the number of digits in the cap (3, 5 or 10
							// chars).
							input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(String.valueOf(maxValue).length())});
							input.addTextChangedListener(new TextWatcher() {
								String previousText = input.getText().toString();
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									if(s.length() <= 0){
										previousText = "";
									}
									else{
										// Non-digit input reverts to the last accepted text and
										// keeps the cursor state.
										if(!StringTools.isDigits(s.toString())){ 
											input.setTextKeepState(previousText);
										}
										else{
											// Clamp the entered value to the field's maximum
											double value = Double.parseDouble(s.toString());
											if(value > maxValue){
												NumberFormat f = NumberFormat.getInstance();
												f.setGroupingUsed(false);
												previousText = f.format(maxValue);
												input.setTextKeepState(previousText);
											}
											else{
												previousText = s.toString();
											}
										}
									}
								}
								public void afterTextChanged(Editable s) {}
							});

							if(searchCriteria[index] != null){
								// Preselects the stored compare type (0 equal, 1 min, 2 max); a
								// new criterion defaults to equal.
								switch(searchCriteria[index].compareType){
								case 0:
									radioGroup.check(R.id.advSearchComparisonEqualRadioButton); 
									break;
								case 1:
									radioGroup.check(R.id.advSearchComparisonMinRadioButton); 
									break; 
								case 2:
									radioGroup.check(R.id.advSearchComparisonMaxRadioButton); 
									break;
								}
							}
							else{
								radioGroup.check(R.id.advSearchComparisonEqualRadioButton);
							}
							// Headers with comparison type 0 hide the choice, which leaves the
							// preselected button in effect.
							if(fieldHeaders[index].comparisonType == 0){
								radioGroup.setVisibility(View.GONE);
							}						
							alert.setView(layout);
							alert.setPositiveButton(UiTools.COMMON_LABEL_OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if(input.getText().toString().length() <= 0){
										searchCriteria[index] = null;
									}
									else{
				            			// The criterion is created with type 0, then its type is
				            			// set from the checked radio button.
				            			searchCriteria[index] = new SearchCriteria(index, 0, Integer.parseInt(input.getText().toString()));
				            			switch(radioGroup.getCheckedRadioButtonId()){
				            				case R.id.advSearchComparisonEqualRadioButton:
				            					searchCriteria[index].compareType = 0;
				            					break;
				            				case R.id.advSearchComparisonMinRadioButton:
				            					searchCriteria[index].compareType = 1;
				            					break;
				            				case R.id.advSearchComparisonMaxRadioButton:
				            					searchCriteria[index].compareType = 2;
				            					break; 
				            			}
				            		}
									refreshView();
								}
							});

							alert.setNegativeButton(UiTools.COMMON_LABEL_CANCEL, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

							alert.show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}}));
				}
				break;
			}
		}
		list.add(g);
		
		if(name != null) {
			g = new DetailListGroup("Notes");
			g.transparentBackground = true;
			notesEditText = new EditTextDetailListItem(this, enteredNotes,
					500, null, -1, false,"Notes");
			g.items.add(notesEditText);
			list.add(g);
		}
		return list;
	}
	
	/**
	 * Both buttons are disabled only when nothing is selected in the market area, the price range
	 * is at its defaults and no slot holds a real criterion. A type-4 criterion with an empty
	 * array does not count, so opening a list row without picking anything leaves them disabled.
	 * searchButton and saveButton must already be set by getViewTitle and initView.
	 */
	private void setButtonStates(){
		if(marketArea.getSelectedAreaCount() <= 0
			&& marketArea.getSelectedClassCount() <= 0
			&& marketArea.getSelectedStatusCount() <= 0
			&& marketArea.minPrice == 0
			&& marketArea.maxPrice == 99999999
		){
			boolean isSearchDefined = false;
			for(int i=0;i<searchCriteria.length;i++){
				if(searchCriteria[i] != null && (searchCriteria[i].compareType != 4 || searchCriteria[i].compareIntArrayValue.length > 0)){
					isSearchDefined = true;
					break;
				}
			}
			if(!isSearchDefined){
				searchButton.setEnabled(false);
				saveButton.setEnabled(false);
			}
			else{
				searchButton.setEnabled(true);
				saveButton.setEnabled(true);
			}
		}
		else{
			searchButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
	}
	
	protected String getHelpFile() {
		return null;
	}
	
	public void refreshView() {
		// Captures the typed name and notes first, because refreshGroups rebuilds the edit rows
		// from enteredName and enteredNotes.
		if (name != null) {
			enteredName = nameEditText.getEditText();
			enteredNotes = notesEditText.getEditText();
		}
		refreshGroups(null);
		setButtonStates();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.listing_custom_search_view_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.ClearAllMenuItem:
	        	for(int i=0;i<searchCriteria.length;i++){
	        		searchCriteria[i] = null;
	        	}
	        	// Clear All nulls every slot and rebuilds the market area with nothing selected,
	        	// keeping descriptions from the current one; resetting the flags blanks the price
	        	// rows again.
	        	marketArea = setupMarketAreaFromFieldHeader(marketArea);
	        	minPriceChange = false;
	        	maxPriceChange = false;
				refreshView();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
