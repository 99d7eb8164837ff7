/*
 * Routes the events of the listing, roster, showing, client-profile and market-area screens. load
 * fetches each view from the factory and creates and loads the sub-controllers, so it must run
 * before handleEvent touches any view or sub-controller. handleEvent switches on the event code:
 * it opens views, starts database searches, and shows message dialogs. Search results arrive later
 * as completion events, and dialog answers come back as MESSAGE_VIEW_COMMAND events that carry the
 * dialog id. Several fields carry state from one event to a later one: the cached market area, the
 * profile awaiting deletion, the roster link flag, the first-sync area and the ask-to-configure
 * flag. Codes that have no case here go to the base controller.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.server.MarketAreaSummary;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.UiTools;

import java.util.Vector;

/**
 * Extends Controller and uses the members it inherits: factory, localDatabase, eventListener,
 * logger and the views vector. Each case in handleEvent decides which screen or dialog comes next
 * from local database checks and from the event's arguments.
 */
public class EDataController extends Controller
{
    /**
     * Every view field is null until load runs. After that, each holds the instance returned by
     * the matching factory getter.
     */
    private IView eDataHomeView;
    /**
     * Protected, unlike the other view fields, and used by the market area cases: it is opened
     * with a MarketArea, refreshed, or hidden depending on the summary and the prompt answers.
     */
    protected IView configureMarketAreaView;
    /**
     * Fetched in load and used only by case CONFIG_MARKET_AREA_CRITERIA, which passes the event's
     * arguments to it unchanged.
     */
    private IView configureSearchEnumView;
    private IView listingView;
    private IView listingSearchView;
    private IView listingAdvancedSearchView;
    private IView clientProfileView;
    private IView addClientProfileView;
    private IView rosterSearchView;
    private IView rosterDetailsView;
    private IView listingDetailsView;
    /**
     * A single dialog serves every prompt. Each init call replaces the previous content, and the
     * id given to init decides which handler runs when the reply comes back.
     */
    private IMessageView messageView;

    /**
     * These four sub-controllers are constructed and loaded in load. The result cases pass Vectors
     * of records to their activateTable method.
     */
    private ListingController listingController;
    private RosterController rosterController;
    private ShowingController showingController;
    private ClientProfileController clientProfileController;

    /**
     * Obtained from the factory rather than constructed here. Receives refreshMarketArea and
     * requestMarketAreaChange calls from the market area cases.
     */
    private MarketAreaController marketAreaController;

    /**
     * Created on the first advanced search (EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH) and reused afterwards.
     */
    private SearchCriteria[] cachedSearchCriteria;
    /**
     * Overwritten by every EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH launch with the current headers
     * from the database. Slot [0] of the advanced search model array points at it.
     */
    private FieldHeader[] cachedListingFieldHeader;
    /**
     * Set from slot [2] of event CONFIG_MARKET_AREA_DONE and sent with event REQUEST_MARKET_AREA_CHANGE when the save prompt is answered
     * yes.
     */
    private MarketArea cachedMarketArea;
    /**
     * Set by each roster search (EXECUTE_ROSTER_SEARCH) and read when roster results arrive (ROSTER_SEARCH_COMPLETE). When set, a
     * single result opens directly, and an empty result shows the details-unavailable text.
     */
    private boolean linkToRoster;

    /**
     * Dialog ids passed to messageView.init. The reply event MESSAGE_VIEW_COMMAND carries the id back in slot [1]
     * to pick its handler, so each id must be unique among those this class uses.
     */
    public static final int OK_MESSAGE_ID=512;
    /**
     * Answering yes posts UPDATE_KEY_AND_LISTINGS. Any answer closes the dialog.
     */
    public static final int SYNC_AFTER_CHANGE_MARKET_AREA_ID=513;
    public static final int PROMPT_TO_CONFIGURE_MARKET_AREA_ID=514;
    public static final int PROMPT_TO_SAVE_MARKET_AREA_CHANGES=515;
    public static final int PROMPT_TO_FIX_MARKET_AREA_CHANGES=516;
    /**
     * Used when the delete request comes from the profile table. Its reply rebuilds that table.
     */
    public static final int PROMPT_TO_DELETE_CLIENT_PROFILE=517;
    public static final int PROMPT_TO_SYNC_MLS_DATA=518;
    /**
     * Used when the delete request comes from the advanced search view. Its reply refreshes the
     * listing view instead of the profile table.
     */
    public static final int PROMPT_TO_DELETE_CLIENT_PROFILE_NO_TABLE=519;
    /**
     * Shown from EDATA_SHOW_WELCOME with the not-now/configure button type. The reply handler
     * compares the answer with COMMAND_YES.
     */
    public static final int FIRST_TIME_SYNC_CONFIGURE_MARKET_AREA_ID=520;
    /**
     * Shown from HOME_PRO_DEMO_ACTIVATED. The reply handler checks for COMMAND_OK rather than
     * COMMAND_YES.
     */
    public static final int DEMO_MODE_PRO_PROMPT_ID=521;
    /**
     * Held from posting EDATA_SHOW_WELCOME until the answer to the first-time prompt; a yes opens the configure
     * view with it.
     */
    private MarketArea firstSyncMarketArea;

    /**
     * Set by cases DELETE_CLIENT_PROFILE and DELETE_CLIENT_PROFILE_NO_TABLE and used when the matching delete prompt is answered.
     */
    private ClientProfile profileToDelete;


    private boolean askToConfigureMA; // set by the "my market" event; first-time market area setup then asks before configuring


    /////////////////////////////////// Constructor and Initialization //////////////////////////////

    public EDataController(IFactory platformToInit)
    {
        // Only hands the factory to the base constructor. Views and sub-controllers are set up
        // later, in load.
        super(platformToInit);
    }

    /**
     * Calls the base load first and then fills every view field from the factory. It registers
     * those views in the inherited views vector and builds the sub-controllers, calling load on
     * each right after it is created.
     */
    public void load()
    {
        super.load();

        eDataHomeView = this.factory.getEDataHomeView();
        listingView = this.factory.getListingView();
        listingSearchView = this.factory.getListingSearchView();
        listingAdvancedSearchView = this.factory.getListingAdvancedSearchView();
        clientProfileView = this.factory.getClientProfileView();
        addClientProfileView = this.factory.getAddClientProfileView();
        rosterSearchView = this.factory.getRosterSearchView();
        rosterDetailsView = this.factory.getRosterDetailView();
        listingDetailsView = this.factory.getListingDetailView();
        configureMarketAreaView = this.factory.getConfigureMarketAreaView();
        configureSearchEnumView = this.factory.getConfigureSearchEnumView();
        messageView = this.factory.getMessageView();

        // The views are appended in this order after whatever the base load added to the vector.
        views.addElement(eDataHomeView);


        views.addElement(listingView);
        views.addElement(listingSearchView);
        views.addElement(listingAdvancedSearchView);

        views.addElement(clientProfileView);
        views.addElement(addClientProfileView);
        views.addElement(rosterSearchView);

        views.addElement(rosterDetailsView);
        views.addElement(listingDetailsView);
        views.addElement(configureMarketAreaView);

        views.addElement(messageView);

        // Each sub-controller gets this controller's factory and is loaded right away, so
        // activateTable can be called on it from the first event onward.
        this.listingController = new ListingController(this.factory);
        listingController.load();
        this.rosterController = new RosterController(this.factory);
        rosterController.load();
        this.showingController = new ShowingController(this.factory);
        showingController.load();
        this.clientProfileController = new ClientProfileController(this.factory);
        clientProfileController.load();

        // Loaded last, after the other sub-controllers, in the same create-then-load pattern.
        this.marketAreaController = this.factory.getMarketAreaController();
        marketAreaController.load();

    }

    /////////////////////////////////// Public methods /////////////////////////////////////////////

    protected void handleActivated()
    {

        // When eDataControllerAlwaysLoaded is true this method does nothing. The home view and the
        // market area check run only when it is false.
        if(!localDatabase.eDataControllerAlwaysLoaded())
        {

            // LAUNCH EDATA HOME /////////////////////////////////////////////////
            eDataHomeView.initView(null);
            eDataHomeView.showView();


            // A yes on this prompt posts REFRESH_MARKET_AREA, which this class handles by calling
            // refreshMarketArea on the market area controller.
            if(!localDatabase.hasMarketArea())
            {

                // MESSASGE: NO MARKET AREA HAS BEEN CONFIGURED
                messageView.init(PROMPT_TO_CONFIGURE_MARKET_AREA_ID,
                        IMessageView.ICON_WARNING,
                        IMessageView.TYPE_YES_NO,
                        "",
                        UiTools.EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY,
                        "",
                        false);

                messageView.showView();
            }

        }
    }

    /**
     * Nothing is released or hidden on deactivation. The views and cached fields keep their state
     * for the next activation.
     */
    protected void handleDeactivated()
    {
    }

    /**
     * Returns true for every code handled here, including the cases that return early when
     * external storage is missing. It returns false for a MESSAGE_VIEW_COMMAND with an unknown
     * dialog id, and for any other code it returns what the base handleEvent gives.
     */
    public boolean handleEvent(Event event)
    {
        boolean retVal = true;


        switch(event.eventCode)
        {


            // The same call is reached from the configure prompt's yes answer, which posts this
            // event.
            case EventCode.REFRESH_MARKET_AREA:
                this.marketAreaController.refreshMarketArea();
                break;

            // eventArgs must be a MarketArea. The save prompt's yes answer posts cachedMarketArea
            // here, and that value may be null if no CONFIG_MARKET_AREA_DONE ever carried an area.
            case EventCode.REQUEST_MARKET_AREA_CHANGE:
                this.marketAreaController.requestMarketAreaChange((MarketArea)event.eventArgs);
                break;




            // Leaving the home screen deactivates the whole controller, which calls
            // handleDeactivated.
            case EventCode.EDATA_HOME_DONE:
                this.deactivate();
                break;

            case EventCode.ROSTER_SEARCH_COMPLETE:

                // eventArgs is expected to be a Vector of roster records. A null or empty Vector
                // takes the else branch.
                Vector rosterResults = (Vector) event.eventArgs;
                if(rosterResults != null && rosterResults.size() > 0)
                {
                    // -1 makes activateTable show the table without opening a record. For example,
                    // with linkToRoster true and one result, the index becomes 0 and that record
                    // opens directly. With two results it stays -1.
                    int jumpToIndex = -1;

                    //see if we are linking to roster results
                    if(this.linkToRoster && (rosterResults.size()==1))
                    {
                        jumpToIndex = 0;
                    }

                    // Closes the progress opened by EXECUTE_ROSTER_SEARCH before the table opens.
                    // The else branch closes it too, before its dialog.
                    this.hideGenericProgress();
                    this.rosterController.activateTable(rosterResults,jumpToIndex);
                }
                else
                {
                    this.hideGenericProgress();

                    // Which text is shown depends on linkToRoster, as set by the search that
                    // started this run. A plain search reports no results, while a linked lookup
                    // reports that the details are unavailable.
                    if(! this.linkToRoster)
                    {

                        messageView.init(OK_MESSAGE_ID,
                                IMessageView.ICON_INFO,
                                IMessageView.TYPE_OK,
                                "",
                                UiTools.EDATA_NO_ROSTER_RETURNED,
                                "",
                                false);
                    }
                    else
                    {
                        messageView.init(OK_MESSAGE_ID,
                                IMessageView.ICON_INFO,
                                IMessageView.TYPE_OK,
                                "",
                                UiTools.EDATA_ROSTER_DETAILS_UNAVAILABLE,
                                "",
                                false);
                    }

                    // MESSASGE: NO Results RETURNED
                    messageView.showView();
                }

                break;




            case EventCode.LISTING_SEARCH_COMPLETE:
                // Handled like roster results, except the jump index is always -1, so even a
                // single listing opens as a table.
                Vector listingResults = (Vector) event.eventArgs;

                if(listingResults != null && listingResults.size() > 0)
                {
                    // Hides the progress opened in case EXECUTE_LISTING_SEARCH. The empty branch
                    // below hides it as well.
                    this.hideGenericProgress();
                    this.listingController.activateTable(listingResults,-1);
                }
                else
                {

                    this.hideGenericProgress();
                    // MESSASGE: NO Results RETURNED
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_LISTINGS_RETURNED,
                            "",
                            false);

                    messageView.showView();
                }
                break;


            case EventCode.HOME_PRO_DEMO_ACTIVATED:
                // Unlike the other prompts, the title argument is null, the flag is true, and
                // custom button labels are passed as an extra argument.
                messageView.init(DEMO_MODE_PRO_PROMPT_ID, IMessageView.ICON_INFO, IMessageView.TYPE_OK_CANCEL, null, UiTools.EDATA_PRO_DEMO,
                        UiTools.DEMO_MODE_PRO_MESSAGE, true, UiTools.DEMO_MODE_DIALOG_BUTTONS);
                messageView.showView();
                break;


            case EventCode.EDATA_ACTIVATE_LISTING_SEARCH:
                // The checks run in order. A market area must exist before field headers are
                // looked at, and both must exist before the search view opens. Cases EDATA_ACTIVATE_LISTINGS and
                // EDATA_ACTIVATE_CLIENT_PROFILES use the same gate.
                if(!this.localDatabase.hasMarketArea())
                {
                    // MESSASGE: NO MARKET AREA HAS BEEN CONFIGURED
                    messageView.init(PROMPT_TO_CONFIGURE_MARKET_AREA_ID,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY,
                            "",
                            false);

                    messageView.showView();
                }
                else if(!this.localDatabase.hasFieldHeader())
                {

                    // MESSASGE: NO LISTINGS HAVE BEEN SYNCED
                    messageView.init(PROMPT_TO_SYNC_MLS_DATA,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_SYNC_MLS_DATA,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {
                    // Reached only when both a market area and field headers exist. The search
                    // view opens with no preset arguments.
                    this.listingSearchView.initView(null);
                    this.listingSearchView.showView();
                }
                break;

            case EventCode.EDATA_ACTIVATE_LISTINGS:
                // When the storage check fails, it has already shown its warning, so the case
                // returns true without running the checks below.
                if(!this.externalStorageAvailable())  return true;

                if(!this.localDatabase.hasMarketArea())
                {
                    // MESSASGE: NO MARKET AREA HAS BEEN CONFIGURED
                    messageView.init(PROMPT_TO_CONFIGURE_MARKET_AREA_ID,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY,
                            "",
                            false);

                    messageView.showView();

                }
                else if(!this.localDatabase.hasFieldHeader())
                {

                    // MESSASGE: NO LISTINGS HAVE BEEN SYNCED
                    messageView.init(PROMPT_TO_SYNC_MLS_DATA,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_SYNC_MLS_DATA,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {
                    // The event's arguments go to the listing view unchanged, so their shape is
                    // whatever the poster and the view agree on.
                    this.listingView.initView(event.eventArgs);
                    this.listingView.showView();
                }

                break;
            case EventCode.LISTINGS_SHOW_RESULTS:
                // Reopens the listing search view with the event's arguments rather than null, so
                // it can show results passed in.
                this.listingSearchView.initView(event.eventArgs);
                this.listingSearchView.showView();
                break;
            case EventCode.EDATA_ACTIVATE_ROSTER_SEARCH_WITH_NAME:
            {
                // The name string is handed to the roster search view, presumably to prefill the
                // query, and the view then opens.
                String searchCriteria = event.getStringArgs();
                this.rosterSearchView.initView(searchCriteria);
                this.rosterSearchView.showView();
            }
            break;
            case EventCode.CONFIG_MARKET_AREA_CRITERIA:
            {
                Object newObj = event.eventArgs;
                this.configureSearchEnumView.initView(newObj);
                this.configureSearchEnumView.showView();
                break;
            }

            case EventCode.ROSTER_DETAILS_ACTIVATE:
                Object agentRosterObj = event.eventArgs;
                this.rosterDetailsView.initView(agentRosterObj);
                this.rosterDetailsView.showView();
                break;

            case EventCode.ROSTER_NO_RECORDS_FOUND:
                // Tells a missing roster database apart from an empty search. A missing database
                // shows the not-available text, and an existing one shows the no-results text.
                if(!this.localDatabase.doesRosterDbExist())
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_ROSTER_AVAILABLE,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_ROSTER_RETURNED,
                            "",
                            false);
                    messageView.showView();
                }
                break;

            case EventCode.LISTING_DETAILS_ACTIVATE:


                // The record passed in is handed unchanged to the details view.
                Object listingResultObj = event.eventArgs;
                this.listingDetailsView.initView(listingResultObj);
                this.listingDetailsView.showView();

                break;

            case EventCode.LISTING_NO_RECORDS_FOUND:
                // Same split as case ROSTER_NO_RECORDS_FOUND: the text depends on whether the
                // listing database file exists.
                if(!this.localDatabase.doesListingDbExist())
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_LISTINGS_AVAILABLE,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_LISTINGS_RETURNED,
                            "",
                            false);
                    messageView.showView();
                }
                break;

            case EventCode.EDATA_ACTIVATE_CLIENT_PROFILES:
                if(!this.localDatabase.hasMarketArea())
                {
                    // MESSASGE: NO MARKET AREA HAS BEEN CONFIGURED
                    messageView.init(PROMPT_TO_CONFIGURE_MARKET_AREA_ID,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY,
                            "",
                            false);

                    messageView.showView();

                }
                else if(!this.localDatabase.hasFieldHeader())
                {

                    // MESSASGE: NO LISTINGS HAVE BEEN SYNCED
                    messageView.init(PROMPT_TO_SYNC_MLS_DATA,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_SYNC_MLS_DATA,
                            "",
                            false);

                    messageView.showView();
                }
                else
                {
                    // Profiles are read synchronously from the local database, and the table opens
                    // with no record selected.
                    Vector clientProfiles = this.localDatabase.getAllClientProfiles();
                    this.hideGenericProgress();
                    this.clientProfileController.activateTable(clientProfiles,-1);
                }
                break;



            case EventCode.EDATA_ACTIVATE_ROSTER_SEARCH:
                // Only storage is checked here. Unlike the listing cases, the roster search needs
                // no market area or field headers to open.
                if(!this.externalStorageAvailable())  return true;

                this.rosterSearchView.initView(null);
                this.rosterSearchView.showView();
                break;
            case EventCode.EDATA_ACTIVATE_SHOWINGS:
            {
                if(!this.externalStorageAvailable())  return true;

                // A null or empty Vector shows the no-showings message instead of an empty table.
                Vector showingResults = localDatabase.getAllShowings();
                if(showingResults != null && showingResults.size() > 0)
                {
                    showingController.activateTable(showingResults,-1);
                }else{

                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_SHOWINGS_AVAILABLE,
                            "",
                            false);
                    messageView.showView();
                }
            }
            break;

            case EventCode.EDATA_ACTIVATE_CONFIGURE_MARKET_AREA:
            {
                if(!this.externalStorageAvailable())  return true;

                // getMarketArea fills the new object in place and returns a status code. Zero
                // counts as success, and any other value is treated as no usable area, which shows
                // the configure prompt.
                MarketArea ma = new MarketArea();
                int returnArg = this.localDatabase.getMarketArea(ma);

                if(returnArg != 0)
                {
                    messageView.init(PROMPT_TO_CONFIGURE_MARKET_AREA_ID,
                            IMessageView.ICON_WARNING,
                            IMessageView.TYPE_YES_NO,
                            "",
                            UiTools.EDATA_PROMPT_TO_CONFIG_MARKET_AREA_BODY,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {

                    // The configure view receives the area just read from the database.
                    this.configureMarketAreaView.initView(ma);
                    this.configureMarketAreaView.showView();
                }
            }

            break;


            case EventCode.EDATA_ACTIVATE_PERSONAL_LISTINGS:
            {

                if(!this.externalStorageAvailable())  return true;

                // Checks that the personal listings database exists before counting or loading
                // anything from it.
                if(!this.localDatabase.doesPersonalListingDbExist())
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_PERSONAL_LISTINGS_AVAILABLE,
                            "",
                            false);

                    messageView.showView();
                }
                else
                {
                    // Progress is sized by the personal listing count, and the whole load runs
                    // inside this case, so progress opens and closes here rather than in a
                    // completion event.
                    this.showGenericProgress(UiTools.EDATA_PROGRESS_LOAD_PERSONAL_LISTING_TITLE,
                            UiTools.EDATA_PROGRESS_GET_LISTINGS,
                            this.localDatabase.getPersonalListingCount());

                    Vector personalListings = this.localDatabase.getAllPersonalListings();
                    this.hideGenericProgress();

                    this.listingController.activateTable(personalListings,-1);
                }
            }
            break;



            case EventCode.SEARCH_LISTINGS_BY_ID:
            {
                String mlsId = event.getStringArgs();

                // Builds an empty Listing from the current headers and market area, which
                // getListingByExactListingId then fills for the given id.
                FieldHeader[] fHeader = this.localDatabase.getAllFieldHeaders();

                MarketArea ma = new MarketArea();
                this.localDatabase.getMarketArea(ma);

                Listing thisListing = new Listing(fHeader, ma);
                int returnCode = this.localDatabase.getListingByExactListingId(thisListing, mlsId);

                // Only a return code of -7 shows the no-listings message. Every other code goes to
                // the else branch, which opens the filled listing.
                if(returnCode == -7)
                {
                    // MESSASGE: NO Results RETURNED
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_LISTINGS_RETURNED,
                            "",
                            false);
                    messageView.showView();
                }
                else
                {
                    //need to launch listing details
                    Vector tmp = new Vector();
                    // The raw data is wrapped in a one-element Vector, and index 0 makes
                    // activateTable open that record at once instead of showing a one-row table.
                    tmp.addElement(thisListing.getRawBinaryData());
                    this.listingController.activateTable(tmp,0);
                }

            }
            break;



            // LISTING SEARCH ////////////////////////////////////////
            case EventCode.EXECUTE_LISTING_SEARCH:
            {
                // Three checks run in order: the database must exist, criteria must be given, and
                // the listing count must be above zero. Only then does the search start.
                if(!localDatabase.doesListingDbExist())
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_LISTINGS_AVAILABLE,
                            "",
                            false);


                    messageView.showView();
                }
                else if(event.eventArgs == null)
                {

                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.LISTING_SEARCH_CRITERIA,
                            "",
                            false);

                    messageView.showView();

                }
                else
                {
                    // The count is read once and used for both the progress size and the empty
                    // check. For example, a count of 0 opens progress with 0 steps and closes it
                    // again immediately.
                    int listingCount =  this.localDatabase.getListingCount();
                    this.showGenericProgress(UiTools.EDATA_PROGRESS_LOAD_LISTING_TITLE,
                            UiTools.EDATA_PROGRESS_GET_LISTINGS,
                            listingCount);
                    // Progress is opened before the count check so the empty case can close it. On
                    // the search path it is left open, and case LISTING_SEARCH_COMPLETE is where it is hidden.
                    if(listingCount <= 0)
                    {
                        this.hideGenericProgress();

                        // MESSASGE: NO Results RETURNED
                        messageView.init(OK_MESSAGE_ID,
                                IMessageView.ICON_INFO,
                                IMessageView.TYPE_OK,
                                "",
                                UiTools.EDATA_NO_LISTINGS_RETURNED,
                                "",
                                false);

                        messageView.showView();
                    }
                    else
                    {
                        // eventArgs here must be a Vector of SearchCriteria. The roster search, by
                        // contrast, expects an Object[].
                        this.localDatabase.beginListingSearch((Vector)event.eventArgs);
                    }

                }
                break;
            }

            // ROSTER SEARCH ////////////////////////////////////////
            case EventCode.EXECUTE_ROSTER_SEARCH:
            {
                if(!localDatabase.doesRosterDbExist())
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.EDATA_NO_ROSTER_AVAILABLE,
                            "",
                            false);

                    messageView.showView();
                }
                else if(event.eventArgs == null)
                {
                    messageView.init(OK_MESSAGE_ID,
                            IMessageView.ICON_INFO,
                            IMessageView.TYPE_OK,
                            "",
                            UiTools.ROSTER_SEARCH_CRITERIA,
                            "",
                            false);

                    messageView.showView();
                }
                else
                {
                    // Follows the same pattern as the listing search: the count both sizes the
                    // progress and decides whether the search runs.
                    int rosterCount = this.localDatabase.getRosterCount();
                    this.showGenericProgress(UiTools.EDATA_PROGRESS_LOAD_ROSTER_TITLE,
                            UiTools.EDATA_PROGRESS_READING_FROM_DB,
                            rosterCount);
                    // Progress is opened before the count check so the empty case can close it. On
                    // the search path it is left open, and case ROSTER_SEARCH_COMPLETE is where it is hidden.
                    if(rosterCount <= 0)
                    {
                        this.hideGenericProgress();

                        // MESSASGE: NO Results RETURNED
                        messageView.init(OK_MESSAGE_ID,
                                IMessageView.ICON_INFO,
                                IMessageView.TYPE_OK,
                                "",
                                UiTools.EDATA_NO_ROSTER_RETURNED,
                                "",
                                false);

                        messageView.showView();
                    }
                    else
                    {
                        // [0] = link to roster flag, [1] = search criteria
                        Object[] rosterArgs = (Object[]) event.eventArgs;
                        // linkToRoster is updated only when a search actually starts. The earlier
                        // branches leave the value from the previous search in place.
                        this.linkToRoster = ((Boolean) rosterArgs[0]).booleanValue();
                        // Slot [1] must be a Vector of criteria. Slot [0] must be a Boolean, or
                        // the cast above fails.
                        this.localDatabase.beginRosterSearch((Vector) rosterArgs[1]);
                    }
                }
                break;
            }

            // event.eventArgs is an array containing:
            // [0] = any fields modified, [1] = any fields invalid, [2] = edited market area (optional)
            case EventCode.CONFIG_MARKET_AREA_DONE:
            {
                Object[] changeArgs = (Object[]) event.eventArgs;
                boolean anyFieldsModified = ((Boolean) changeArgs[0]).booleanValue();
                boolean anyFieldsInvalid = ((Boolean) changeArgs[1]).booleanValue();

                // A null slot [2] keeps the area cached by an earlier event, so a later yes on the
                // save prompt sends that older area.
                if(changeArgs[2] != null)
                {
                    this.cachedMarketArea = (MarketArea) changeArgs[2];
                }

                // Modified and invalid shows the fix prompt. Modified and valid shows the save
                // prompt. Unmodified closes the configure view without any prompt.
                if(anyFieldsModified)
                {
                    if(anyFieldsInvalid)
                    {
                        messageView.init(PROMPT_TO_FIX_MARKET_AREA_CHANGES,
                                IMessageView.ICON_QUESTION,
                                IMessageView.TYPE_YES_NO,
                                "",
                                UiTools.EDATA_PROMPT_TO_FIX_MARKAT_AREA_CHANGES,
                                "",
                                false);
                        messageView.showView();
                    }
                    else
                    {
                        messageView.init(PROMPT_TO_SAVE_MARKET_AREA_CHANGES,
                                IMessageView.ICON_QUESTION,
                                IMessageView.TYPE_YES_NO,
                                "",
                                UiTools.EDATA_PROMPT_TO_SAVE_MARKAT_AREA_CHANGES,
                                "",
                                false);
                        messageView.showView();
                    }
                }
                else
                {
                    this.configureMarketAreaView.hideView();
                }
            }
            break;

            case EventCode.SAVE_CLIENT_PROFILE:
            {
                // The profile is written first, and the table is then rebuilt from a fresh read,
                // so it includes the saved profile. The detail view and the advanced search view
                // are both closed.
                ClientProfile profileToSave = (ClientProfile) event.eventArgs;
                localDatabase.updateClientProfile(profileToSave);
                clientProfileController.hideDetailView();
                clientProfileController.activateTable(localDatabase.getAllClientProfiles(), -1);
                listingAdvancedSearchView.hideView();
            }
            break;
            case EventCode.ADD_CLIENT_PROFILE_CANCEL:
            {
                // Cancelling only closes the add view. Nothing is written to the database.
                addClientProfileView.hideView();
            }
            break;
            case EventCode.EDATA_ACTIAVTE_ADD_CLIENT_PROFILE:
                // The add view is shown without initView, so it keeps whatever state it last had.
                addClientProfileView.showView();
                break;
            case EventCode.ROSTER_CALL_AGENT:
            case EventCode.ROSTER_CALL_OFFICE:
                // Both call codes pass the event's string arguments straight to makePhoneCall.
                DeviceTools.makePhoneCall(event.getStringArgs());
                break;
            case EventCode.EDATA_ACTIVATE_HOTSHEET_LISTINGS:
            {
                Vector tempSearchCriteria = new Vector();
                // The hotsheet goes through case EXECUTE_LISTING_SEARCH by posting an event with a
                // one-element criteria Vector, so it passes the same database, criteria and count
                // checks as a normal search.
                tempSearchCriteria.addElement(new SearchCriteria(0, 7,"0"));
                this.eventListener.postEvent(new Event(EventCode.EXECUTE_LISTING_SEARCH, tempSearchCriteria));
            }
            break;

            case EventCode.ADD_CLIENT_PROFILE:
            {
                // eventArgs must be the new profile's name as a String.
                String proflieName = (String) event.eventArgs;


                FieldHeader[] fHeader = this.localDatabase.getAllFieldHeaders();
                // The criteria array has one slot per field header, all null. It is separate from
                // cachedSearchCriteria, so a new profile starts with empty criteria.
                SearchCriteria[] sCriteria = new SearchCriteria[fHeader.length];

                MarketArea ma = new MarketArea();
                this.localDatabase.getMarketArea(ma);

                // The array has 7 slots when eDataControllerAlwaysLoaded is true and 6 otherwise.
                // The last two slots are always Boolean true and then the market area. With 7
                // slots that puts true at [5], the area at [6] and null at [4]. With 6 slots, true
                // goes to [4] and the area to [5].
                Object[] mB = new Object[this.localDatabase.eDataControllerAlwaysLoaded() ? 7 : 6];
                mB[0] = fHeader;
                mB[1] = sCriteria;
                mB[2] = proflieName;
                mB[3] = null;
                mB[mB.length - 2] = new Boolean(true);
                mB[mB.length - 1] = ma;

                //set up view arguments
                Object[] viewArgs = new Object[3];
                // Same view argument layout as case EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH: two int slots set to -1 and two boolean
                // slots set to false, with the model array last.
                viewArgs[0] = new int[] {-1,-1};
                viewArgs[1] = new boolean[] {false,false};
                viewArgs[2] = mB;

                // The advanced search view opens with the profile name in slot [2] of the model
                // array, whereas a plain advanced search leaves that slot null.
                this.listingAdvancedSearchView.initView(viewArgs);
                this.listingAdvancedSearchView.showView();

            }
            break;

            case EventCode.EDATA_ACTIVATE_LISTING_ADVANCED_SEARCH:
            {
                // cache the field headers; search criteria are kept between launches
                this.cachedListingFieldHeader = this.localDatabase.getAllFieldHeaders();
                // The criteria array is allocated only on the first launch. Its length comes from
                // the header count at that time, and later launches reuse it with the criteria the
                // user entered.
                if(this.cachedSearchCriteria == null)
                {
                    this.cachedSearchCriteria = new SearchCriteria[this.cachedListingFieldHeader.length];
                }

                // The market area is re-read on every launch, so the view gets the current stored
                // area.
                MarketArea ma = new MarketArea();
                this.localDatabase.getMarketArea(ma);

                // The layout matches case ADD_CLIENT_PROFILE: 7 slots when always loaded and 6
                // otherwise, with the area last. Here every slot between [1] and the area is null,
                // so there is no profile name and no true flag.
                Object[] mB = null;
                if(this.localDatabase.eDataControllerAlwaysLoaded())
                {
                    mB = new Object[7];
                    mB[0] = this.cachedListingFieldHeader;
                    mB[1] = this.cachedSearchCriteria;
                    mB[2] = null;
                    mB[3] = null;
                    mB[4] = null;
                    mB[5] = null;
                    mB[6] = ma;
                }
                else
                {
                    mB = new Object[6];
                    mB[0] = this.cachedListingFieldHeader;
                    mB[1] = this.cachedSearchCriteria;
                    mB[2] = null;
                    mB[3] = null;
                    mB[4] = null;
                    mB[5] = ma;
                }

                //set up view arguments
                Object[] viewArgs = new Object[3];
                viewArgs[0] = new int[]{-1, -1};
                viewArgs[1] = new boolean[]{false, false};
                viewArgs[2] = mB;
                this.listingAdvancedSearchView.initView(viewArgs);
                this.listingAdvancedSearchView.showView();

            }
            break;

            case EventCode.ADD_CLIENT_PROFILE_WITH_CRITERIA:
            {
                // Hiding before init and show makes the open view reload with the new arguments
                // instead of keeping its old state.
                listingAdvancedSearchView.hideView();
                listingAdvancedSearchView.initView(event.eventArgs);
                listingAdvancedSearchView.showView();
            }
            break;

            case EventCode.EDATA_TOO_MANY_LISTINGS_RETURNED:
                // MESSASGE: TOO MANY Results RETURNED
                messageView.init(OK_MESSAGE_ID,
                        IMessageView.ICON_INFO,
                        IMessageView.TYPE_OK,
                        "",
                        UiTools.EDATA_TOO_MANY_LISTINGS_RETURNED,
                        "",
                        false);

                messageView.showView();

                break;
            case EventCode.SAVE_CLIENT_PROFILE_NO_TABLE:
            {
                ClientProfile newProfile = (ClientProfile)event.eventArgs;
                // Writes the profile, then closes the advanced search view and refreshes the
                // listing view. The profile table is not rebuilt here, unlike case
                // SAVE_CLIENT_PROFILE.
                localDatabase.updateClientProfile(newProfile);
                listingAdvancedSearchView.hideView();
                listingView.refreshView();

            }
            break;

            case EventCode.CLIENT_PROFILE_NO_NAME_WARNING:
                // display "You must enter" message
                messageView.init(OK_MESSAGE_ID, IMessageView.ICON_INFO, IMessageView.TYPE_OK, "",
                        UiTools.SAVE_CLIENT_PROFILE_EMPTY_NAME_WARNING, "", false);
                messageView.showView();
                break;

            case EventCode.CLIENT_PROFILE_DUPLICATE_NAME:
                // display "name already exists" message
                messageView.init(OK_MESSAGE_ID, IMessageView.ICON_INFO, IMessageView.TYPE_OK, "",
                        UiTools.SAVE_CLIENT_PROFILE_DUPLICATE_NAME_WARNING, "", false);
                messageView.showView();
                break;


            case EventCode.UPDATE_CLIENT_PROFILE_NO_TABLE:
            {
                // event.eventArgs is an array containing:
                // [0] = profile with matching name (to be deleted),
                // [1] = profileToUpdate (clientProfile created from current search criteria, assumed to have unique name)
                // (Both of the above are ClientProfiles)
                ClientProfile oldProfile = (ClientProfile)((Object[])event.eventArgs)[0];
                ClientProfile newProfile = (ClientProfile)((Object[])event.eventArgs)[1];

                // Deletes slot [0] before writing slot [1], so the stored profile under the shared
                // name is replaced rather than duplicated.
                localDatabase.deleteClientProfile(oldProfile);

                localDatabase.updateClientProfile(newProfile);


                listingAdvancedSearchView.hideView();
                // As in case SAVE_CLIENT_PROFILE_NO_TABLE, the listing view is refreshed rather
                // than the profile table.
                listingView.refreshView();
            }
            break;

            case EventCode.DELETE_CLIENT_PROFILE:
                // The profile stays in profileToDelete until the reply arrives. Only a yes clears
                // it, so a no leaves it set until the next delete request overwrites it.
                profileToDelete = (ClientProfile)event.eventArgs;

                // Displays delete client profile message.
                // If YES then result for single USER ID is PROMPT_TO_DELETE_CLIENT_PROFILE
                messageView.init(PROMPT_TO_DELETE_CLIENT_PROFILE,
                        IMessageView.ICON_QUESTION,
                        IMessageView.TYPE_YES_NO,
                        "",
                        UiTools.formatDeleteClientProfileText(profileToDelete),
                        "",
                        false);

                messageView.showView();
                break;

            case EventCode.DELETE_CLIENT_PROFILE_NO_TABLE:
                // Held the same way as in case DELETE_CLIENT_PROFILE, but the NO_TABLE reply closes the advanced
                // search view and refreshes the listing view instead of the profile table.
                profileToDelete = (ClientProfile)event.eventArgs;

                // If YES then result is PROMPT_TO_DELETE_CLIENT_PROFILE_NO_TABLE
                messageView.init(PROMPT_TO_DELETE_CLIENT_PROFILE_NO_TABLE,
                        IMessageView.ICON_QUESTION,
                        IMessageView.TYPE_YES_NO,
                        "",
                        UiTools.formatDeleteClientProfileText(profileToDelete),
                        "",
                        false);

                messageView.showView();
                break;

            case EventCode.EDATA_SHOW_WELCOME:
                // Shown only from the first-sync path below, which first stores
                // firstSyncMarketArea. That ordering lets a yes answer open the configure view
                // with that area.
                messageView.init(FIRST_TIME_SYNC_CONFIGURE_MARKET_AREA_ID,
                        IMessageView.ICON_QUESTION,
                        IMessageView.TYPE_NOT_NOW_CONFIGURE,
                        "",
                        UiTools.PREMIUM_ACCESS_WELCOME,
                        "",
                        false);
                messageView.showView();
                break;

            // Reply from the message view. The id in slot [1] selects the handler, and the button
            // code in slot [0] is read as COMMAND_YES for yes and COMMAND_NO for no. Every known handler hides the
            // dialog, and an unknown id makes handleEvent return false.
            case EventCode.MESSAGE_VIEW_COMMAND:
            {

                // [0] = button pressed, [1] = message id
                Integer[] args = (Integer[]) event.eventArgs;
                // eventArgs must be an Integer[] of length 2, or the cast and the reads below
                // fail.
                int command = args[0].intValue();

                switch(args[1].intValue())
                {


                    case OK_MESSAGE_ID:
                        // Plain information dialogs need no further action, so closing the dialog
                        // is all that happens.
                        messageView.hideView();
                        break;

                    case DEMO_MODE_PRO_PROMPT_ID:
                        // COMMAND_OK reopens the home view; the dialog closes for every button.
                        if(command == IMessageView.COMMAND_OK)
                        {
                            this.eDataHomeView.initView(null);
                            this.eDataHomeView.showView();
                        }
                        messageView.hideView();
                        break;


                    case SYNC_AFTER_CHANGE_MARKET_AREA_ID:
                        if(command == IMessageView.COMMAND_YES)
                        {
                            // This prompt and the MLS sync prompt both answer yes by posting event
                            // UPDATE_KEY_AND_LISTINGS. This class has no case for UPDATE_KEY_AND_LISTINGS, so it reaches the base
                            // controller.
                            this.eventListener.postEvent(new Event(EventCode.UPDATE_KEY_AND_LISTINGS));
                        }
                        // Any answer other than yes only closes the dialog, with no sync started.
                        messageView.hideView();
                        break;


                    case PROMPT_TO_CONFIGURE_MARKET_AREA_ID:
                        if(command == IMessageView.COMMAND_YES)
                        {
                            // Event REFRESH_MARKET_AREA is handled above by calling refreshMarketArea on the market
                            // area controller.
                            this.eventListener.postEvent(new Event(EventCode.REFRESH_MARKET_AREA));

                        }
                        messageView.hideView();
                        break;


                    case PROMPT_TO_SAVE_MARKET_AREA_CHANGES:
                        // Only yes and no are acted on. Any other button code reaches the default
                        // branch, which only closes the dialog below.
                        switch(command)
                        {
                            case IMessageView.COMMAND_YES: //yes

                                // Sends the area cached by the last CONFIG_MARKET_AREA_DONE event; case REQUEST_MARKET_AREA_CHANGE above
                                // passes it to requestMarketAreaChange.
                                this.eventListener.postEvent(new Event(EventCode.REQUEST_MARKET_AREA_CHANGE, this.cachedMarketArea));
                                break;
                            case IMessageView.COMMAND_NO: //no
                                // A no discards the edits by closing the configure view without
                                // posting a change request.
                                this.configureMarketAreaView.hideView();
                                break;
                            default:
                                break;
                        }
                        messageView.hideView();
                        break;

                    case PROMPT_TO_FIX_MARKET_AREA_CHANGES:
                        // The dialog is closed first. A yes leaves the configure view open so the
                        // invalid fields can be corrected, while a no closes it.
                        messageView.hideView();
                        if(command == IMessageView.COMMAND_NO) //no
                        {
                            this.configureMarketAreaView.hideView();
                        }
                        break;

                    case PROMPT_TO_DELETE_CLIENT_PROFILE:
                    {
                        // The database is changed only on yes. The profile table is then rebuilt
                        // from a fresh read so the deleted profile disappears from it.
                        messageView.hideView();
                        if (command == IMessageView.COMMAND_YES) //yes
                        {
                            localDatabase.deleteClientProfile(profileToDelete);
                            Vector clientProfiles = this.localDatabase.getAllClientProfiles();
                            clientProfileController.activateTable(clientProfiles,-1);
                            // The field is cleared only after a successful yes path, so it no
                            // longer points at a deleted profile.
                            profileToDelete = null;
                        }
                    }
                    break;
                    case PROMPT_TO_SYNC_MLS_DATA:
                        if(command == IMessageView.COMMAND_YES) //yes
                        {
                            // This is the same event the market area sync prompt posts on yes.
                            this.eventListener.postEvent(new Event(EventCode.UPDATE_KEY_AND_LISTINGS));
                        }

                        messageView.hideView();
                        break;

                    case FIRST_TIME_SYNC_CONFIGURE_MARKET_AREA_ID:
                        if(command == IMessageView.COMMAND_YES) //yes
                        {
                            // firstSyncMarketArea keeps the area from the summary that triggered
                            // the welcome prompt. It is never cleared here, so it holds that area
                            // until the next welcome.
                            this.configureMarketAreaView.initView(this.firstSyncMarketArea);
                            this.configureMarketAreaView.showView();
                        }

                        // Cleared whatever the answer, so the prompt is asked at most once per
                        // FIRST_MARKET_AREA_SYNC request. Later summaries open the configure view directly.
                        this.askToConfigureMA = false;
                        messageView.hideView();
                        break;

                    case PROMPT_TO_DELETE_CLIENT_PROFILE_NO_TABLE:
                        messageView.hideView();
                        if(command == IMessageView.COMMAND_YES) //yes
                        {
                            // The same delete as the table variant, but the advanced search view
                            // is closed and the listing view refreshed instead of rebuilding the
                            // table.
                            localDatabase.deleteClientProfile(profileToDelete);

                            listingAdvancedSearchView.hideView();
                            listingView.refreshView();
                            profileToDelete = null;
                        }
                        break;

                    default:
                        // An id not listed here makes handleEvent return false. Unlike the known
                        // ids, the dialog is not hidden.
                        retVal = false;
                        break;


                }


            }

            break;


            case EventCode.FIRST_MARKET_AREA_SYNC:
                // The flag is set before the refresh so that a later
                // CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED event finds it true and asks before
                // opening the configure view.
                this.askToConfigureMA = true;
                this.marketAreaController.refreshMarketArea();
                break;


            case EventCode.CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED:
            {
                // eventArgs must be a MarketAreaSummary. Its exitCode, action and marketArea
                // fields decide whether to save, open, prompt or refresh.
                MarketAreaSummary marketAreaSummary = (MarketAreaSummary)event.eventArgs;

                // A non-zero exit code skips every step below, and the case still returns true.
                if(marketAreaSummary.exitCode == 0)
                {
                    // Read before any save in this case, so it reflects whether an area existed
                    // before this summary arrived.
                    boolean hadAnOldMarketArea = this.localDatabase.hasMarketArea();

                    // Saves when action is 1 or an area already existed. For example, a first run
                    // with action 0 saves nothing here. That case then falls to the first-time
                    // branch below when eDataControllerAlwaysLoaded is true.
                    if(marketAreaSummary.action == 1 ||
                            hadAnOldMarketArea)
                    {
                        // A non-zero return code is only logged, and the views below open anyway.
                        int returnCode = this.localDatabase.setMarketArea(marketAreaSummary.marketArea);

                        if(returnCode != 0)
                        {
                            this.logger.error("handleEvent", "Failed to save Market Area!.  DBReturnCode=" + returnCode);
                        }
                    }

                    if(!this.localDatabase.eDataControllerAlwaysLoaded())
                    {


                        // Without always-loaded mode, the configure view opens with the summary's
                        // area whatever the action was.
                        this.configureMarketAreaView.initView(marketAreaSummary.marketArea);
                        this.configureMarketAreaView.showView();

                        // The sync prompt is added only for action 1, the same action that forced
                        // the save above.
                        if(marketAreaSummary.action == 1)
                        {
                            // MESSASGE: ASK TO SYNC (MLS DATA)
                            messageView.init(SYNC_AFTER_CHANGE_MARKET_AREA_ID,
                                    IMessageView.ICON_QUESTION,
                                    IMessageView.TYPE_YES_NO,
                                    "",
                                    UiTools.EDATA_PROMPT_TO_SYNC,
                                    "",
                                    false);
                            messageView.showView();
                        }
                    }
                    else
                    {
                        //first time thru, no market area has been saved yet
                        if(!hadAnOldMarketArea)
                        {
                            // With selectedListings above zero the area is saved without opening
                            // any view. With zero, the user is prompted or sent to configure.
                            if(marketAreaSummary.marketArea.selectedListings > 0)
                            {
                                // This save is separate from the one above. When the condition
                                // above already ran for action 1, setMarketArea is called a second
                                // time with the same area.
                                int returnCode = this.localDatabase.setMarketArea(marketAreaSummary.marketArea);

                                if(returnCode != 0)
                                {
                                    this.logger.error("handleEvent", "Failed to save Market Area!.  DBReturnCode=" + returnCode);
                                }


                            }else{

                                //need to ask if we should configure the market area
                                if(this.askToConfigureMA)
                                {
                                    // Stored so the welcome prompt's yes handler can open the
                                    // configure view with this area.
                                    this.firstSyncMarketArea = marketAreaSummary.marketArea;


                                    // The welcome is posted as a new event rather than shown
                                    // directly, so it goes through case EDATA_SHOW_WELCOME.
                                    this.eventListener.postEvent(new Event(EventCode.EDATA_SHOW_WELCOME));
                                }
                                else
                                {
                                    this.configureMarketAreaView.initView(marketAreaSummary.marketArea);
                                    this.configureMarketAreaView.showView();
                                }
                            }

                        }
                        else
                        {
                            // An area already existed, so the configure view is only refreshed
                            // instead of being reinitialised.
                            this.configureMarketAreaView.refreshView();
                        }
                    }
                }

                // The case returns true whatever the summary's exit code or action.
                retVal = true;
                break;
            }

            case EventCode.CONFIG_MARKET_AREA_CONTROLLER_DEACTIVATED_CANCEL_ENTER_CODE:
                // A cancelled code entry is acknowledged with true and has no other effect.
                break;


            default:
                // Every code without a case above is delegated, and the base result becomes the
                // return value.
                retVal = super.handleEvent(event);

        }


        return retVal;

    }





    /**
     * Posts BEGIN_UPDATE_VIEW with [title, message, Integer steps], where steps is the number of records about
     * to be read. Each path that opens it must reach hideGenericProgress (event END_UPDATE_VIEW).
     */
    protected void showGenericProgress(String headerTitle, String headerMessag, int steps)
    {
        // The message slot receives headerMessag, and the step count is boxed as an Integer in
        // slot [2] of the event arguments.
        Object[] args = new Object[3];
        args[0] = headerTitle;
        args[1] = headerMessag;
        args[2] = new Integer(steps);

        this.eventListener.postEvent(new Event(EventCode.BEGIN_UPDATE_VIEW, args));
    }


    /**
     * Posts END_UPDATE_VIEW without arguments. It is called from the search completion cases and
     * from the empty-count branches that open progress.
     */
    protected void hideGenericProgress()
    {
        this.eventListener.postEvent(new Event(EventCode.END_UPDATE_VIEW));
    }





    /**
     * The base views are refreshed first, then each sub-controller in turn, so every screen
     * managed under this controller is redrawn.
     */
    protected void refreshAllViews()
    {
        super.refreshAllViews();

        this.listingController.refreshAllViews();
        this.rosterController.refreshAllViews();
        this.showingController.refreshAllViews();
        this.clientProfileController.refreshAllViews();
        this.marketAreaController.refreshAllViews();
    }

    /**
     * Storage is checked only when eDataControllerAlwaysLoaded is true. Otherwise this returns
     * true without asking the database.
     */
    public boolean externalStorageAvailable() {

        // When storage is missing, the warning is shown with OK_MESSAGE_ID, so its reply only
        // closes the dialog. Callers then return from handleEvent right away.
        if (localDatabase.eDataControllerAlwaysLoaded() && !localDatabase.externalStorageAvailable()) {
            // MESSASGE: EXTERNAL STORAGE IS REQUIRED
            messageView.init(OK_MESSAGE_ID,
                    IMessageView.ICON_WARNING,
                    IMessageView.TYPE_OK,
                    "",
                    UiTools.COMMON_LABEL_WARNING,
                    UiTools.PREMIUM_ACCESS_REQUIRES_EXTERNAL_STORAGE,
                    true);

            messageView.showView();

            return false;
        }

        return true;

    }

}
