package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.Roster;

import java.util.Vector;

/**
 *  This implements the screen that allows the user to view details of a single
 *  entry in the listings list.
 */
public class ListingDetailsViewActivity extends DetailListViewActivity
{
	/**
	 * Set in initView and read by every click listener built in getContentGroups.
	 */
	private Listing	listing;
	/**
	 * Holds this activity so the anonymous click listeners can show toasts and start activities
	 * with it.
	 */
	private Activity listingActivity;

	/**
	 * Only assigned in getContentGroups, so getViewTitle returns null until the groups have been
	 * built.
	 */
	private String	title;

	@Override
	protected String getViewTitle()
	{
		return title;
	}

	@Override
	protected void initView(Object initObject)
	{
		// Assigned before the base call because getContentGroups reads listing. The caller must
		// pass a Listing here.
		listing = (Listing) initObject;
		super.initView(initObject);
	}

	@Override
	protected Vector<DetailListGroup> getContentGroups(Object content)
	{
		listingActivity = this;
		// allFields and headers are read in parallel, so headers[i] labels allFields[i]. Indexes
		// 4, 6 and 7 and everything from 11 on are read directly, so allFields needs at least 8
		// entries.
		String[] allFields = listing.getFormattedData();
		FieldHeader[] headers = listing.getFieldHeader();

		// Loaded once when the groups are built. The listeners below capture this copy, so a later
		// service level change is not seen until the groups are rebuilt.
		final KeyConfig config = new KeyConfig();
		localDatabase.getKeyConfig(config);

		Vector<DetailListGroup> list = new Vector<DetailListGroup>();

		title = UiTools.LISTING_ID_PREFIX + listing.getListingId();

		// Listing summary information group.

		DetailListGroup g = new DetailListGroup("", true);

		if (listing.isHotsheet())
		{
			String headerText = UiTools.getHotsheetText(listing
					.getHotsheetType());

			// 'P' appends the price and 'S' the status name. Any other hotsheet type shows the
			// bare hotsheet text.
			switch (listing.getHotsheetType())
			{
				case 'P':
					headerText += ": " + listing.getListingPrice();
					break;
				case 'S':
					headerText += ": " + listing.getStatusName();
					break;
			}

			g.items.add(new TwolineTextDetailListItem(this, headerText,
					listing.getHotsheetDate(), true));
		}

		// Listing address.
		if (listing.getFullListingAddress().trim().length() != 0)
		{
			g.items.add(new MultilineTextDetailListItem(this, listing
					.getFullListingAddressWithNewLines(),
					new View.OnClickListener()
						{
							public void onClick(View view)
							{
								// When the listing is clicked the application
								// will map it using the maps
								// application.
								if (config.serviceLevel != 'I')
								{
									// Any service level other than 'I' maps the fixed sample
									// address instead of the listing's own.
									Toast.makeText(listingActivity, "Mapping "
											+ "demo address", Toast.LENGTH_SHORT)
											.show();
									// Instantiate new activity

									Intent mapIntent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri
													.parse("geo:0,0?q=100 Example Way 00000"));
									listingActivity.startActivity(mapIntent);

								} else
								{
									// Service level 'I' maps the listing's real address through a
									// geo: query URI.
									Toast.makeText(listingActivity, "Mapping "
											+ "address "
											+ listing
													.getFullListingAddress(),
											Toast.LENGTH_SHORT).show();
									// Instantiate new activity
									Intent mapIntent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q="
													+ Uri.encode(listing
															.getFullListingAddress())));
									listingActivity.startActivity(mapIntent);

								}
							}
						}));
		}
		// Listing price.
		if (listing.getListingPrice().trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.formatFieldHeaderName(headers[4]),
					listing.getListingPrice()));
		}
		if (allFields[6].trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.formatFieldHeaderName(headers[6]),
					allFields[6]));
		}
		if (allFields[7].trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.formatFieldHeaderName(headers[7]),
					allFields[7]));
		}
		// Listing area.
		if (listing.getAreaName().trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.getMarketAreaEnumName(1), listing
					.getAreaName()));
		}

		// Listing status.
		if (listing.getStatusName().trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.getMarketAreaEnumName(3), listing
					.getStatusName()));
		}

		// Listing class.
		if (listing.getClassName().trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools
					.getMarketAreaEnumName(5), listing
					.getClassName()));
		}

		list.add(g);

		// Listing agent.

		/*
		 * Create the group with the title of "Listing Agent", even before
		 * validating the content.
		 */
		g = new DetailListGroup(UiTools.LISTING_DETAIL_LISTING_AGENT);
		// Listing agent name.
		if (listing.getListingAgentName().trim().length() != 0)
		{

			// first name last name will be displayed instead of last name first
			// name.
			int nameCommaPos = listing.getListingAgentName().indexOf(",");
			// Example: "Smith,John" gives lastname "Smith" and firstname "John", shown as "John
			// Smith". With no comma nameCommaPos is -1, so lastname is empty and substring(0)
			// keeps the whole name as firstname.
			String lastname = nameCommaPos < 0 ? "" : listing.getListingAgentName().substring(0,
					nameCommaPos);
			String firstname = listing.getListingAgentName().substring(
					nameCommaPos + 1);

			g.items.add(new LabelValueDetailListItem(this, "Agent Name",
					(firstname + " " + lastname),
					new View.OnClickListener()
						{
							public void onClick(View view)
							{
								// When the agent name is clicked the
								// application will take the user
								// to the roster detail page for that agent, if
								// their information can be
								// found.
								Roster agent = new Roster();

								// The lookup uses the stored name, trimmed, as the agent id, not
								// the reordered display text. Only 0 posts the found roster. -2
								// posts a separate event carrying the name, and any other code
								// posts 72495.
								int returnCode = localDatabase
										.getRosterByExactAgentId(agent, listing.getListingAgentName()
														.trim());

								// attempt to match the text to the agent id in
								// the roster database and
								// verify that the agent can be found
								if (returnCode == 0)
								{
									eventListener.postEvent(new Event(
											EventCode.ROSTER_DETAILS_ACTIVATE,
											agent));
								} else if (returnCode == -2)
								{
									eventListener.postEvent(new Event(
											EventCode.EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME,
											listing.getListingAgentName()
													.trim()));
								} else // unknown database error
								{
									eventListener
											.postEvent(new Event(
													EventCode.ROSTER_NO_RECORDS_FOUND));
								}
							}
						}));
		}
		// Listing agent phone.
		if (listing.getListingAgentPhone().trim().length() != 0)
		{
			g.items.add(new LabelValueDetailListItem(this, UiTools.ROSTER_DETAIL_LABEL_AGENT_PHONE,
					CoreTools.formatPhoneNumber(listing
							.getListingAgentPhone()), new View.OnClickListener()
						{
							public void onClick(View view)
							{
								// Outside service level 'I' the call is refused with a toast and
								// no event is posted.
								if (config.serviceLevel != 'I')
								{
									showToast(UiTools.FEATURE_NOT_AVAILABLE_IN_DEMO_MODE);
								} else
								{
									Toast.makeText(listingActivity,
											"Calling agent at "
													+ listing
															.getListingAgentPhone(),
											Toast.LENGTH_SHORT).show();

									eventListener.postEvent(new Event(
											EventCode.ROSTER_CALL_AGENT,
											listing.getListingAgentPhone()));

								}
							}
						}));
		}

		// The agent group is added even when neither name nor phone was present, so its heading
		// always appears.
		list.add(g);

		// The remaining fields, from index 11 on, are listed as details; long
		// values get a group of their own.
		Vector<Integer> longStrings = new Vector<Integer>();

		g = new DetailListGroup(UiTools.LISTING_DETAIL_DETAILS);

		// The last entry of allFields is never listed. Values longer than 20 characters after
		// trimming are deferred, and blank values are skipped.
		for (int i = 11; i < allFields.length - 1; i++)
		{
			// if the field string is too long place it in the "longStrings"
			// vector
			if (allFields[i].trim().length() > 20)
			{
				longStrings.add(i);
			} else if (allFields[i].trim().length() != 0)
			{
				// other fields are placed here
				g.items.add(new LabelValueDetailListItem(this,
						headers[i].fieldName, allFields[i]));
			}
		}

		// Added even if empty. The long-value groups follow it in field order, each titled with
		// its header name.
		list.add(g);

		for (int i = 0; i < longStrings.size(); i++)
		{
			g = new DetailListGroup(
					headers[longStrings.elementAt(i)].fieldName);
			g.items.add(new MultilineTextDetailListItem(this,
					allFields[longStrings.elementAt(i)]));
			list.add(g);
		}

		return list;
	}

	@Override
	protected Event getEscapeEvent()
	{
		return new Event(EventCode.VIEW_DONE, viewController);
	}

	@Override
	protected String getHelpFile()
	{
		return "file:///android_asset/listing_details_help.htm";
	}
}
