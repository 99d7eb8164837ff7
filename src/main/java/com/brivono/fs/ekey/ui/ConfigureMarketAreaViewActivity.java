/*
 * Edits a working copy of a market area (selected areas, statuses, classes and a min/max price)
 * and reports the outcome through posted events. initView clones the incoming model into
 * newMarketArea and keeps originalMarketArea as the baseline that dirty checks compare against.
 * getContentGroups builds four groups whose items are flagged dirty when they differ from the
 * baseline and invalid when nothing is selected. Area, status and class edits are handed off by
 * posting CONFIG_MARKET_AREA_CRITERIA with the working copy, while prices are chosen in place from
 * dialogs. Save and back post a done event or a change request, and refreshView reloads both
 * copies when the stored market area differs.
 */
package com.brivono.fs.ekey.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.CurrencyItem;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.tools.StringTools;

import java.util.Vector;

public class ConfigureMarketAreaViewActivity extends DetailListViewActivity {
	/**
	 * Rebuilt on every summary click with the field id being edited.
	 */
	private SearchCriteria searchCriteria;
	/**
	 * Working copy that every control edits; originalMarketArea below is only read for
	 * comparisons.
	 */
	private MarketArea newMarketArea;
	private MarketArea originalMarketArea;
	private AlertDialog alert;
	/**
	 * The activity itself, kept so anonymous listeners can pass it in event payloads and use it as
	 * the dialog context.
	 */
	private ConfigureMarketAreaViewActivity parent;
	private FieldHeader[] fieldHeaders;
	private final CurrencyItem[] prices = Listing.PRICE_CHOICES;
	/**
	 * One label per price choice, filled in initView; the last slot shows the unlimited text
	 * instead of a price.
	 */
	private String[] priceChoices = new String[prices.length];

	// groups
	private DetailListGroup areaGroup;
	private DetailListGroup statusGroup;
	private DetailListGroup classGroup;
	private DetailListGroup priceGroup;

	//summary fields
	private MultilineTextDetailListItem areaSummary;
	private MultilineTextDetailListItem statusSummary;
	private MultilineTextDetailListItem classSummary;
	private LabelValueDetailListItem minPrice;
	private LabelValueDetailListItem maxPrice;

	@Override
	protected void initView(Object model) {
		originalMarketArea = (MarketArea) model;

		//create a copy
		newMarketArea = new MarketArea();
		// Serializing into a buffer sized by getByteSize and reading it back gives two separate
		// objects, so edits to the copy leave the original's fields alone.
		byte[] copy = new byte[originalMarketArea.getByteSize()];
		originalMarketArea.put(copy, 0);
		newMarketArea.get(copy, 0);

		// The clear runs after the copy was taken, so only the original loses its selections and
		// the copy keeps those the model arrived with.
		if(!localDatabase.hasMarketArea()){
			CoreTools.clearMarketAreaSelections(originalMarketArea);
		}

		//load the field headers from the database
		fieldHeaders = localDatabase.getAllFieldHeaders();
		super.initView(model);

		parent = this;

		//bottom buttons
		RelativeLayout buttonLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.settings_button_row, null);

		View button = buttonLayout.findViewById(R.id.SaveButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In this branch anyFieldInvalid is true, so the payload is always {true, true,
				// null}.
				if(anyFieldInvalid()){
					eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_DONE, 
							new Object[]{
							new Boolean(true), 
									new Boolean(anyFieldInvalid()),
									anyFieldInvalid() ? null : newMarketArea}));
				}
				else{
					// Valid selections are submitted even when nothing was modified.
					eventListener.postEvent(new Event(EventCode.REQUEST_MARKET_AREA_CHANGE, newMarketArea));
				}
			}
		});

		button = buttonLayout.findViewById(R.id.CancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleHardwareBackButton();
			}
		});

		addButtonRow(buttonLayout);
		// With five choices, indices 0 to 3 take the price text and index 4 gets the unlimited
		// label; prices must be non-empty or the last index is -1.
		for(int i=0; i<prices.length-1; i++)
			priceChoices[i] = prices[i].toString();
		priceChoices[prices.length-1] = UiTools.LISTING_ADVANCED_SEARCH_UNLIMITED;

		// Only asks for a refresh when a market area is stored; with none, the cleared original
		// stays as the baseline.
		if(localDatabase.hasMarketArea()){
			eventListener.postEvent(new Event(EventCode.REFRESH_MARKET_AREA));
		}
	}

	@Override
	protected boolean handleHardwareBackButton() {
		// The payload is {modified, invalid, working copy or null when invalid}, and returning
		// true consumes the back press so the screen stays open.
		if(anyFieldModified() ||  anyFieldInvalid()){
			//report modified or invalid fields instead of leaving
			eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_DONE, 
					new Object[]{new Boolean(anyFieldModified()), new Boolean(anyFieldInvalid()),
					anyFieldInvalid() ? null : newMarketArea}));
			return true;
		}
		else{
			// Nothing to report, so the back press gets the default handling.
			return super.handleHardwareBackButton();
		}
	}

	@Override
	protected String getViewTitle() {
		return UiTools.CONFIGURE_MARKET_AREA_CONTEXT;
	}

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object model) {
		Vector<DetailListGroup> groups =  new Vector<DetailListGroup>();

		// Field ids 1, 3 and 5 stand for area, status and class in getUpdatedLabel,
		// getUpdatedLineSummary, isFieldModified and SearchCriteria.
		areaGroup = new DetailListGroup(getUpdatedLabel(1));
		areaSummary = new MultilineTextDetailListItem(this, getUpdatedLineSummary(1),
				new View.OnClickListener() {
			public void onClick(View v) {
				searchCriteria = new SearchCriteria(1, 4, new int[0]);
				// Payload order is working copy, field headers, criteria, then this activity.
				Object[] searchData = new Object[]{newMarketArea, fieldHeaders, searchCriteria, parent};
				eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, searchData));
			}
		}, true);
		// Dirty means some selected flag differs from the original; invalid means nothing is
		// selected, which also blocks saving through anyFieldInvalid.
		if(isFieldModified(1))
			areaSummary.isFieldDirty = true;
		if(newMarketArea.getSelectedAreaCount() == 0)
			areaSummary.isFieldInvalid = true;

		areaGroup.items.add(areaSummary);
		groups.add(areaGroup);

		statusGroup = new DetailListGroup(getUpdatedLabel(3));
		statusSummary = new MultilineTextDetailListItem(this, getUpdatedLineSummary(3),
				new View.OnClickListener() {
			public void onClick(View v) {
				searchCriteria = new SearchCriteria(3, 4, new int[0]);
				Object[] searchData = new Object[]{newMarketArea, fieldHeaders, searchCriteria, parent};
				eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, searchData));
			}
		}, true);
		if(isFieldModified(3))
			statusSummary.isFieldDirty = true;
		if(newMarketArea.getSelectedStatusCount() == 0)
			statusSummary.isFieldInvalid = true;

		statusGroup.items.add(statusSummary);
		groups.add(statusGroup);

		classGroup = new DetailListGroup(getUpdatedLabel(5));
		classSummary = new MultilineTextDetailListItem(this, getUpdatedLineSummary(5),
				new View.OnClickListener() {
			public void onClick(View v) {
				searchCriteria = new SearchCriteria(5, 4, new int[0]);
				Object[] searchData = new Object[]{newMarketArea, fieldHeaders, searchCriteria, parent};
				eventListener.postEvent(new Event(EventCode.CONFIG_MARKET_AREA_CRITERIA, searchData));
			}
		}, true);
		if(isFieldModified(5))
			classSummary.isFieldDirty = true;
		if(newMarketArea.getSelectedClassCount() == 0)
			classSummary.isFieldInvalid = true;

		classGroup.items.add(classSummary);
		groups.add(classGroup);

		priceGroup = new DetailListGroup(AndroidUiTools.stripColon(UiTools.FEEDBACK_PRICE_LABEL));
		minPrice = new LabelValueDetailListItem(this, UiTools.CONFIGURE_MARKET_AREA_MIN_PRICE_LABEL,
				StringTools.formatCurrency(String.valueOf(newMarketArea.minPrice)),
				new View.OnClickListener() {
			public void onClick(View v) {
				//show currency choices
				int selected = 0;
				for(int i=0; i<prices.length; i++)
					if(prices[i].data == newMarketArea.minPrice){
						selected = i;
						break;
					}

				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(UiTools.CONFIGURE_MARKET_AREA_MIN_PRICE_LABEL);

				builder.setSingleChoiceItems(priceChoices, selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Keeps min below max. With choices [a,b,c,d] and max at c, picking c or d
						// sets min to b. If max matches no choice, min is left unchanged.
						if(prices[item].data >= newMarketArea.maxPrice){
							//keep min one step below max
							for(int i=0; i<prices.length; i++)
								if(prices[i].data == newMarketArea.maxPrice){
									newMarketArea.minPrice = prices[i-1].data;
									break;
								}
						}
						else
							newMarketArea.minPrice = prices[item].data;

						// Rebuilds the groups so the shown value and dirty flag reflect the new
						// price before the dialog closes.
						refreshGroups(null);
						alert.cancel();
					}
				});
				alert = builder.create();
				alert.show();
			}
		});
		if(isPriceModified(true))
			minPrice.isFieldDirty = true;
		priceGroup.items.add(minPrice);

		maxPrice = new LabelValueDetailListItem(this, UiTools.CONFIGURE_MARKET_AREA_MAX_PRICE_LABEL,
				StringTools.formatCurrency(String.valueOf(newMarketArea.maxPrice)),
				new View.OnClickListener() {
			public void onClick(View v) {
				//show currency choices
				int selected = 0;
				for(int i=0; i<prices.length; i++)
					if(prices[i].data == newMarketArea.maxPrice){
						selected = i;
						break;
					}

				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder.setTitle(UiTools.CONFIGURE_MARKET_AREA_MAX_PRICE_LABEL);
				builder.setSingleChoiceItems(priceChoices, selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Mirror of the min rule. With min at index 1, picking index 0 or 1 sets
						// max to index 2.
						if(prices[item].data <= newMarketArea.minPrice){
							//keep max one step above min
							for(int i=0; i<prices.length; i++)
								if(prices[i].data == newMarketArea.minPrice){
									newMarketArea.maxPrice = prices[i+1].data;
									break;
								}
						}
						else
							newMarketArea.maxPrice = prices[item].data;
						refreshGroups(null);
						alert.cancel();
					}
				});
				alert = builder.create();
				alert.show();
			}
		});
		// Checked separately from the minimum so each price row is flagged on its own.
		if(isPriceModified(false))
			maxPrice.isFieldDirty = true;
		priceGroup.items.add(maxPrice);
		groups.add(priceGroup);

		return groups;
	}

	@Override
	protected String getHelpFile() {
		return "file:///android_asset/market_area_help.htm";
	}

	/**
	 * Update the display text
	 */
	private final String getUpdatedLabel(int field){
		// Appends counts only when the category has entries: 2 of 7 selected gives "Name (2 of
		// 7)". An unknown field id keeps total at 0, so only the name is returned.
		StringBuffer newLabel = new StringBuffer();
		newLabel.append(UiTools.getMarketAreaEnumName(field));

		int total = 0;
		int selected = 0;
		switch(field){
		case 1:
			total = newMarketArea.getTotalAreaCount();
			selected = newMarketArea.getSelectedAreaCount();
			break;
		case 3:
			total = newMarketArea.getTotalStatusCount();
			selected = newMarketArea.getSelectedStatusCount();
			break;
		case 5:
			total = newMarketArea.getTotalClassCount();
			selected = newMarketArea.getSelectedClassCount();
			break;
		}

		if(total > 0)
			newLabel.append(" (").append(String.valueOf(selected)).append(" of ").append(String.valueOf(total)).append(")");

		return newLabel.toString();
	}

	/**
	 * Update the display text of the first line summary
	 */
	private final String getUpdatedLineSummary(int field){
		// An unknown field id returns the empty string; a category with nothing selected returns
		// the nothing-selected text instead of a list.
		String selectedText = "";
		switch(field){
		case 1:
			selectedText = (newMarketArea.getSelectedAreaCount()  == 0) ? UiTools.CONFIGURE_MARKET_AREA_NOTHING_SELECTED : 
				newMarketArea.getFormattedSelectedAreaList();
			break;
		case 3:
			selectedText = (newMarketArea.getSelectedStatusCount() == 0) ? UiTools.CONFIGURE_MARKET_AREA_NOTHING_SELECTED : 
				newMarketArea.getFormattedSelectedStatusList();
			break;
		case 5:
			selectedText = (newMarketArea.getSelectedClassCount() == 0) ? UiTools.CONFIGURE_MARKET_AREA_NOTHING_SELECTED : 
				newMarketArea.getFormattedSelectedClassList();
			break;
		}
		return selectedText;
	}

	//refresh db if we need
	@Override 
	public void refreshView() {
		// Compares a fresh database copy with the original on selectedListings, the three
		// formatted lists (ignoring case) and both prices. Any difference reloads both the working
		// copy and the original, discarding unsaved edits; otherwise the edits are kept. The
		// groups are redrawn either way.
		if(localDatabase.hasMarketArea()){
			MarketArea freshMarketArea = new MarketArea();
			localDatabase.getMarketArea(freshMarketArea);

			if(freshMarketArea.selectedListings != originalMarketArea.selectedListings ||
					!freshMarketArea.getFormattedSelectedAreaList().equalsIgnoreCase(originalMarketArea.getFormattedSelectedAreaList()) ||
					!freshMarketArea.getFormattedSelectedClassList().equalsIgnoreCase(originalMarketArea.getFormattedSelectedClassList()) ||
					!freshMarketArea.getFormattedSelectedStatusList().equalsIgnoreCase(originalMarketArea.getFormattedSelectedStatusList()) ||
					freshMarketArea.minPrice != originalMarketArea.minPrice ||
					freshMarketArea.maxPrice != originalMarketArea.maxPrice){

				localDatabase.getMarketArea(newMarketArea);
				localDatabase.getMarketArea(originalMarketArea);			
			}
		}

		refreshGroups(null);
	}

	private boolean isFieldModified(int field){
		// Compares the selected flags index by index over the working copy's array, so the
		// original must have at least as many entries for that field.
		for(int i=0; i<newMarketArea.getFields(field).length; i++)
			if(newMarketArea.getFields(field)[i].selected != originalMarketArea.getFields(field)[i].selected){
				return true;
			}
		return false;
	}

	private boolean isPriceModified(boolean isMinPrice){
		// Compares only the price named by the flag, so the min and max rows are marked
		// independently.
		if(isMinPrice && newMarketArea.minPrice != originalMarketArea.minPrice)
			return true;
		else if(!isMinPrice && newMarketArea.maxPrice != originalMarketArea.maxPrice)
			return true;
		else
			return false;
	}

	private boolean anyFieldModified(){
		// Short-circuits on the first modified category or price.
		return (isFieldModified(1) ||
				isFieldModified(3) ||
				isFieldModified(5) ||
				isPriceModified(true) ||
				isPriceModified(false));
	}

	private boolean anyFieldInvalid(){
		// Only the three selection categories are checked; price values never make the area
		// invalid.
		return (newMarketArea.getSelectedAreaCount() == 0 || 
				newMarketArea.getSelectedClassCount() == 0 ||
				newMarketArea.getSelectedStatusCount() == 0);
	}
}
