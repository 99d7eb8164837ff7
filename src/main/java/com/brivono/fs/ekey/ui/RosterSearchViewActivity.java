package com.brivono.fs.ekey.ui;

import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;

/**
 * Roster list backed by a database cursor. Typing in the search box reruns the query on a
 * background thread, and the results are swapped in on the UI thread.
 */
public class RosterSearchViewActivity extends ViewActivityBase {
	
	// Cached DB reference.
	private AndroidLocalDatabase localDB;
				
	// This controls the cursor which will be used in the list adapter to represent the roster listing.
	private static Cursor searchCursor;
	
	// Another cached reference to the adapter, used for updating the search
	// results asynchronously.
	private RosterCursorAdapter mAdapter;
	
	// Max # of records to pull back from the DB when searching the roster.
	private static final int rosterMax = 500;
	
	// Message to display if the search results reach the max limit.
	public static Toast warning;
	
	// Indicates if a roster search is already in progress.
	private boolean searching;
	
	// Match column names from DB query to an array of resource IDs for rendering.
	private final String columns[] = new String[]{"FirstName", "LastName", "OfficeName", 
			"UserPhone" , "Email", "_id"}; 
	/**
	 * These ids pair by position with columns, so FirstName, LastName and OfficeName get these
	 * views. UserPhone, Email and _id have no view id here.
	 */
	private final int to[] = new int[]{R.id.rosterFirstName,R.id.rosterLastName, R.id.rosterOfficeName}; 
	
	// The ListView object representing the search results.
	private ListView rosterList;
	
	// The horizontal bar below the list, for dividing it from other controls on the form.
	private TextView footerDivider;
	
	// Informational message displayed when either not enough characters have been entered
	//or there are no search results.
	private TextView searchHelp;
	
	// Progress bar used during asynch search.
	private ProgressBar pBar;
	
	// Minimum # of characters required to be entered before a search is triggered.
	// To perform the search with one character may be resource intensive unless the
	// roster is small, consequently we may require 2-3 characters be entered.
	private static int minCharCount = 1;
	
	// Search text passed in when the view is opened.
	private String passedInSearch;
	
	// Handler for posting search results back to the UI thread.
	private Handler handler;
	
	// Used to determine if the roster search text has changed.
	private String userSearchText = "";
	
	// Roster record count, used in updating the header display when
	//an async search is performed.
	private TextView rosterCountText;
	
	@Override
	protected String getViewTitle() {
		return "Roster";
	}

	/**
	 * data is the optional search text. minCharCount is static, so this first query uses the value
	 * left by an earlier instance (1 on first use); it is recomputed from the roster size further
	 * down.
	 */
	@Override
	protected void initView(Object data) {
		
		// Capture the initialized data.
		if (data != null)
			passedInSearch = (String) data;
		
		setContentView(R.layout.roster_view);
		
		// Created on the UI thread, so runnables posted to it from the search thread run on the UI
		// thread and may touch views.
		handler = new Handler();
		
		// Cache a reference to the progress bar so we can hide or show it when needed.
		pBar = (ProgressBar) findViewById(R.id.rosterProgressBar);
		
		// Cache a reference to the divider so we can hide or show it when needed.
		footerDivider = (TextView) findViewById(R.id.rosterListFooter);
		
		// Start with the progress bar hidden.
		pBar.setVisibility(View.GONE);
		
		// Setup the warning that will be displayed if the database find results reach this max.
		warning = Toast.makeText(getApplicationContext(), "Only showing top " + String.valueOf(rosterMax) + " agents, please refine search", Toast.LENGTH_SHORT);
			
		// Cache the DB.
		localDB = (AndroidLocalDatabase)localDatabase;
		
		// Get initial results with the user entered text.	
		searchCursor = localDB.getRosterCursor(passedInSearch != null ? (String)passedInSearch : "", rosterMax, minCharCount);
		
		// Cache the help text elements so we can hide or show it when needed.
		searchHelp = (TextView)findViewById(R.id.rosterHelpText);
		
		// Only show results if the search result set has at least one matching record.
		//Otherwise send the user back with a roster is empty message.
		if (searchCursor != null && searchCursor.moveToFirst()) {

			// Maps the columns of the query to the elements of each row layout.
			mAdapter = new RosterCursorAdapter(this, R.layout.roster_agent_row_view, searchCursor, 
									columns, to, eventListener);					
			
			// Cache an instance of the list view.
			rosterList = (ListView) this.findViewById(R.id.rosterList);
							
			// Assign the adapter to the ListView
			rosterList.setAdapter(mAdapter);	
			
			// Wire the event handler to hande clicks on the rows of the list.
			rosterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			     @Override
			     public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    	 // Note, we're tapping into the id field which is actually the primary key of the record.
			    	 Roster agent = new Roster();
						localDB.getRosterAtIndex(agent,(int) id);      	   
			    	 eventListener.postEvent(new Event(EventCode.ROSTER_DETAILS_ACTIVATE, agent));
			    	
			     }
			});
			
			// Hide list until there are search results or user enters text.
			if (passedInSearch == null) {
				// With passed-in text the list stays visible, because that text is searched at
				// once below.
				rosterList.setVisibility(ListView.INVISIBLE);
				footerDivider.setVisibility(TextView.INVISIBLE);
			}
			
			// Cache a reference to the Roster count display element for
			//updating it when an async search is executed.
			rosterCountText = (TextView)this.findViewById(R.id.rosterCountText);
			
			// Cache an instance of the text edit box.
			EditText search = (EditText)findViewById(R.id.rosterSearchText);
			
			// Add a listener so we can react to keystrokes in the form.
			search.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {} 
			    public void beforeTextChanged(CharSequence s, int start, 
			        int count, int after) {
			    } 
			 
			    // The comparison ignores case, so changing only letter case starts no search.
			    // userSearchText starts as "", so the first non-empty text always counts as a
			    // change.
			    public void onTextChanged(CharSequence s, int start, 
			        int before, int count) {
			    	//If the search text has changed, store the update.
			    	if (!userSearchText.equalsIgnoreCase(s.toString())) {
			    		userSearchText = s.toString();
			    	
			    		//Check to see if a search in the DB is currently in progress.
					    if (!searching) {
					    	
					    	//If the # of characters in the search field is at least the minimum required
					    	//then perform the search.
					    	if (userSearchText.length() >= minCharCount) {
					    	
						    	// While a search is running, the text above is only recorded. The
						    	// finishing search compares it with its own criteria and searches
						    	// again if they differ.
						    	searchDB(userSearchText);
					    	}
					    	else { //The required # of search characters has not been met.
					    		
					    		//Display the informational text.
					    		searchHelp.setText("Search will automatically begin once enough characters have been entered.");
					    		searchHelp.setVisibility(TextView.VISIBLE);
												
								//Hide the list and the footer divider.
								rosterList.setVisibility(ListView.INVISIBLE);
								footerDivider.setVisibility(ListView.INVISIBLE);
								
								//Show the roster record count header.
								rosterCountText.setVisibility(TextView.VISIBLE);
					    	}
					    }
			    	}
			    } 
			}); 
			
			// Read in the roster count and set the header text.
			int rosterCount = localDB.getRosterCount();				
							
			//Set the character count required to perform a search depending on
			//the size of the roster.
			if (rosterCount > 0 && rosterCount <= 10000)
				minCharCount = 1;
			else if (rosterCount > 10000 && rosterCount < 50000)
				minCharCount = 2;
			else
				minCharCount = 3;
			
			// From the thresholds above: 8,000 agents needs 1 character, 20,000 needs 2, and
			// 50,000 or more needs 3. A count of 0 also falls to 3.
			rosterCountText.setText(UiTools.formatContextText(rosterCount, "Agent", "Agents"));
			
			
			// If a search string was passed in, i.e. not null, then display it in
			//the search box, and hide the introductory text.
			if (passedInSearch == null) {
				// Bring up the soft keyboard.
				showSoftKeyboard();
			}
			else {
				// setText fires onTextChanged above, which starts the first background search. So
				// minCharCount must already be recomputed before this line.
				search.setText((String) passedInSearch);
				rosterCountText.setVisibility(TextView.GONE);
				searchHelp.setVisibility(TextView.GONE);
			}		
		}
		else {
			// No records in the roster, the user will be sent back with an error message.
		      eventListener.postEvent(new Event(EventCode.VIEW_DONE, viewController));
		     // The first event is the same one getEscapeEvent returns, so the user leaves the
		     // view. ROSTER_NO_RECORDS_FOUND is posted after it.
		     eventListener.postEvent(new Event(EventCode.ROSTER_NO_RECORDS_FOUND));
		}
	}
	
	/**
	 * Searches the roster to retrieve records which match the given criteria.
	 * Once records are retrieved, the list is updated.  A seperate thread is used
	 * so as to allow the UI to continue while the search executes.  
	 * 
	 * @param searchCriteria The query search string.
	 */
	protected void searchDB (final String searchCriteria) {
		// Display the progress bar.
		pBar.setVisibility(ProgressBar.VISIBLE);
		// Initialize the search flag.
		searching = true;
		// Execute the search on a seperate thread to avoid freeezing the UI.
		Thread thread = new Thread() {
	        public void run() {
				
				// The database query runs here, off the UI thread. Only the posted runnable below
				// touches views.
				searchCursor = localDB.getRosterCursor(searchCriteria, rosterMax, minCharCount);
				
				// Views may only change on the UI thread, so all result handling is posted through
				// the handler.
				handler.post(new Runnable() {
					public void run() {
						// This search has finished; a new one may start from here on.
						searching = false;
						
						// Update the records in the adapter so
						//the list can be modified.
						mAdapter.changeCursor(searchCursor);
						
						// If there are no search results, then display a message
						//to that effect BEFORE showing the list.
						if (searchCursor.getCount() == 0) {
							// With no results the count header keeps its current visibility. The
							// empty list is still shown below, under this message.
							searchHelp.setText("No results.");
							
							searchHelp.setVisibility(TextView.VISIBLE);
							
							//Hide the footer divider.
							footerDivider.setVisibility(TextView.INVISIBLE);
						}
						else {
							//Hide the roster record count header.
							rosterCountText.setVisibility(TextView.GONE);
							
							searchHelp.setVisibility(TextView.GONE);
							
							//Show the footer divider.
							footerDivider.setVisibility(TextView.VISIBLE);
						}
							
						// Shown in both branches, so "No results." appears above an empty list
						// rather than hiding it.
						rosterList.setVisibility(ListView.VISIBLE);
						
						// The search results are limited to the max record count.
						//Inform the user that only the canned # of agents is showing.
						if (searchCursor.getCount() >= rosterMax)
							warning.show();
						
						// Hide the progress bar.
						pBar.setVisibility(ProgressBar.GONE);
						
						//If the user modified the search string while the last search was executing,
				        //then search again immediately with the modified string.
				    	if (!userSearchText.equalsIgnoreCase(searchCriteria)) {
				    		//The user modified the search criteria while the search was executing.
				    		//Start another search.
				    		if (userSearchText.length() >= minCharCount) {					    	
								// This starts a fresh thread, which repeats this check when it
								// finishes. Searches keep chaining until the results match the
								// latest text, ignoring case.
								searchDB(userSearchText);
				    		}
				    		else { //The required # of search characters has not been met.							
					    		//Display the informational text.
					    		searchHelp.setText("Search will automatically begin once enough characters have been entered.");
					    		searchHelp.setVisibility(TextView.VISIBLE);									
								//Hide the list and the footer divider.
								rosterList.setVisibility(ListView.INVISIBLE);
								footerDivider.setVisibility(ListView.INVISIBLE);					
								//Show the roster record count header.
								rosterCountText.setVisibility(TextView.VISIBLE);
				    		}
				    	}
						
					}
				});
				
	        }
	    };

	    thread.start();
	}

	@Override
	protected Event getEscapeEvent() {
		// Same event the empty-roster path posts to leave the view.
		return new Event(EventCode.VIEW_DONE,viewController);		
	}
	
	
	@Override
	protected String getHelpFile(){
		 return "file:///android_asset/roster_help.htm";
}
	
	/**
	 * The roster cursor is released through the database before the base class tears down.
	 */
	@Override
	protected void onDestroy(){
		// Release resources associated with the listing cursor.
		localDB.endRosterListingCursor();
	    super.onDestroy();
	}
	
}
