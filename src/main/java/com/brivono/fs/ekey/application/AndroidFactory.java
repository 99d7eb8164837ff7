/*
 * Builds and hands out the Android implementations the application uses: one event engine, the
 * local database, the keybox, sync, heartbeat, market-area and diagnostic clients, the controllers
 * and the screen views. initFactory sets up the static tool singletons and then stores one factory
 * in a static field, which other classes reach through getFactory and getAppActivity. Most getters
 * create their object on the first call and cache it. The database's demo service-level flag
 * decides whether demo or Android clients are built. Views are cached in a table under fixed
 * integer ids, except dummy views, which are made anew on each call.
 */
package com.brivono.fs.ekey.application;

import android.app.Activity;
import android.content.Context;

import com.brivono.fs.ekey.core.EventEngine;
import com.brivono.fs.ekey.core.IEventEngine;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.diagnostics.AndroidDiagnosticClient;
import com.brivono.fs.ekey.diagnostics.DiagnosticClient;
import com.brivono.fs.ekey.heartbeat.AndroidHeartbeatClient;
import com.brivono.fs.ekey.heartbeat.DemoHeartbeatClient;
import com.brivono.fs.ekey.heartbeat.HeartbeatClient;
import com.brivono.fs.ekey.keybox.AndroidBluetoothKeyboxClient;
import com.brivono.fs.ekey.keybox.DemoKeyboxClient;
import com.brivono.fs.ekey.keybox.KeyboxClient;
import com.brivono.fs.ekey.server.AndroidDSClient;
import com.brivono.fs.ekey.server.AndroidMarketAreaClient;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.DemoDSClient;
import com.brivono.fs.ekey.server.DemoMarketAreaClient;
import com.brivono.fs.ekey.server.MarketAreaClient;
import com.brivono.fs.ekey.tools.AndroidAppLog;
import com.brivono.fs.ekey.tools.AndroidCryptoTools;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.AndroidFileTools;
import com.brivono.fs.ekey.tools.AndroidLogManager;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.CryptoTools;
import com.brivono.fs.ekey.tools.ICryptoTools;
import com.brivono.fs.ekey.tools.DeviceTools;
import com.brivono.fs.ekey.tools.FileTools;
import com.brivono.fs.ekey.tools.LogManager;
import com.brivono.fs.ekey.tools.LoggingConfig;
import com.brivono.fs.ekey.ui.AboutViewActivity;
import com.brivono.fs.ekey.ui.AssignListingIdViewActivity;
import com.brivono.fs.ekey.ui.AuthorizeViewActivity;
import com.brivono.fs.ekey.ui.ChooseDeviceViewActivity;
import com.brivono.fs.ekey.ui.ConfigureMarketAreaViewActivity;
import com.brivono.fs.ekey.ui.ConfigureSearchEnumViewActivity;
import com.brivono.fs.ekey.ui.ContextHelpViewActivity;
import com.brivono.fs.ekey.ui.DataPlanViewActivity;
import com.brivono.fs.ekey.ui.DeveloperToolsView;
import com.brivono.fs.ekey.ui.DiagnosticHeartbeatLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticHeartbeatLogViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticKeyboxLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticKeyboxLogViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticSyncLogDetailViewActivity;
import com.brivono.fs.ekey.ui.DiagnosticSyncLogViewActivity;
import com.brivono.fs.ekey.ui.EditSyncDnsViewActivity;
import com.brivono.fs.ekey.ui.EnterAuthCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterFeedbackPromptView;
import com.brivono.fs.ekey.ui.EnterFeedbackView;
import com.brivono.fs.ekey.ui.EnterPinAndCBSViewActivity;
import com.brivono.fs.ekey.ui.EnterPinCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterShackleCodeViewActivity;
import com.brivono.fs.ekey.ui.EnterUpdateCodeViewActivity;
import com.brivono.fs.ekey.ui.FlashlightViewActivity;
import com.brivono.fs.ekey.ui.GenericProgressViewController;
import com.brivono.fs.ekey.ui.HomeViewController;
import com.brivono.fs.ekey.ui.IGenericProgressView;
import com.brivono.fs.ekey.ui.IKeyboxProgressView;
import com.brivono.fs.ekey.ui.IKeyboxSnapshotView;
import com.brivono.fs.ekey.ui.IMarketAreaProgressView;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.ISyncProgressView;
import com.brivono.fs.ekey.ui.IView;
import com.brivono.fs.ekey.ui.KeyboxActivityDetailActivity;
import com.brivono.fs.ekey.ui.KeyboxActivitySummaryController;
import com.brivono.fs.ekey.ui.KeyboxInventoryViewActivity;
import com.brivono.fs.ekey.ui.KeyboxProgressViewController;
import com.brivono.fs.ekey.ui.LaunchViewActivity;
import com.brivono.fs.ekey.ui.ListingAdvSearchViewActivity;
import com.brivono.fs.ekey.ui.ListingDetailsViewActivity;
import com.brivono.fs.ekey.ui.ListingHomeViewActivity;
import com.brivono.fs.ekey.ui.ListingSearchViewActivity;
import com.brivono.fs.ekey.ui.MarketAreaSyncViewController;
import com.brivono.fs.ekey.ui.MessageDetailActivity;
import com.brivono.fs.ekey.ui.MessageSummaryActivity;
import com.brivono.fs.ekey.ui.MessageViewController;
import com.brivono.fs.ekey.ui.ObtainKeySummaryActivity;
import com.brivono.fs.ekey.ui.ProDemoViewActivity;
import com.brivono.fs.ekey.ui.RosterDetailsViewActivity;
import com.brivono.fs.ekey.ui.RosterSearchViewActivity;
import com.brivono.fs.ekey.ui.SettingsViewActivity;
import com.brivono.fs.ekey.ui.ShowingsDetailsViewActivity;
import com.brivono.fs.ekey.ui.ShowingsViewActivity;
import com.brivono.fs.ekey.ui.SyncViewController;
import com.brivono.fs.ekey.ui.UpdateKeyPromptView;
import com.brivono.fs.ekey.ui.ViewController;

import java.util.Hashtable;

public class AndroidFactory implements IFactory {
    //=========================================
    //                Statics
    //=========================================
    private static AndroidFactory theFactory = null;

    //=========================================
    //            Protected Members
    //=========================================
    protected Hashtable<Integer, IView> views = new Hashtable<Integer, IView>();
    /**
     * Every client is built with this engine as its event listener.
     */
    protected EventEngine theEventEngine;
    protected LocalDatabase theLocalDatabase;

    protected KeyboxClient theKeyboxClient;
    protected DSClient theSyncClient;
    protected HeartbeatClient theHeartbeatClient;
    protected DiagnosticClient theDiagnosticClient;
    /**
     * getAppActivity, and through it the heartbeat alarms, only work when this context is an
     * Activity.
     */
    protected Context appContext;

    protected KeyboxController theKeyboxController;
    protected SyncController theSyncController;
    protected MarketAreaController theMarketAreaController;

    /**
     * Unlike the other clients, this field may be replaced on every getMarketAreaClient call; see
     * that method.
     */
    private MarketAreaClient theMarketAreaClient;

    //=========================================
    //                Construction
    //=========================================
    public AndroidFactory(Context context) {
        appContext = context;
        // The engine is made before any client because each client getter passes it in as the
        // listener.
        theEventEngine = new EventEngine();

        //Initialize all clients.
        getDatabaseClient();
        // The database is created just before these calls. It must come first because the
        // following getters read theLocalDatabase directly to choose demo or Android clients, and
        // would throw NullPointerException without it. The diagnostic client is not built here but
        // on its first request.
        getKeyboxClient();
        getDataServicesClient();
        getHeartbeatClient();
        getMarketAreaClient();
    }

    //=========================================
    //              Public Methods
    //=========================================
    public static AndroidFactory getFactory() {
        return theFactory;
    }

    /**
     * Sets up the static tools in a fixed order before the factory exists. Logging and file tools
     * come first. A separate database without a listener is then opened only to read the logging
     * configuration that LogManager needs. Crypto and device tools follow. The factory built last
     * creates its own database instance with the event engine as listener. Calling this again
     * replaces the stored factory.
     */
    public static void initFactory(Context context) {
        AppLog.init(new AndroidAppLog(AppLog.APP_LOG_DB_NAME));
        FileTools.init(new AndroidFileTools());
        // The second init passes the application data directory, derived from the package name.
        FileTools.init(AndroidDeviceTools.getApplicationDataDirectory(
            context.getApplicationInfo().packageName));
        // The listener is null because no event engine exists yet; this database serves only the
        // startup reads below.
        LocalDatabase localDb = new AndroidLocalDatabase(null, context);
        localDb.init();

        LoggingConfig config = new LoggingConfig();
        // Fills config in place from the stored settings.
        localDb.getLoggingConfig(config);
        LogManager.init(new AndroidLogManager(), config);

        ICryptoTools cryptoTools = new AndroidCryptoTools();
        CryptoTools.init(cryptoTools);
        DeviceTools.init(new AndroidDeviceTools(context));

        theFactory = new AndroidFactory(context);
    }

    /**
     * Only drops the static reference; clients and the event engine are not stopped here.
     * getFactory and getAppActivity return null afterwards.
     */
    public static void destroyFactory() {
        theFactory = null;
    }

    /**
     * Returns null when no factory exists, when its context is null, or when the context is not an
     * Activity, such as an application context. Callers must check the result.
     */
    public static Activity getAppActivity() {
        Activity activity = null;
        if (theFactory != null) {
            if (theFactory.appContext != null) {
                if (theFactory.appContext instanceof Activity) {
                    activity = (Activity) theFactory.appContext;
                }
            }
        }
        return activity;
    }

    /**
     * Returns the stored view for the key and builds a generic ViewController for classRef only
     * when none is stored, so repeated calls with key 15 return the same instance. If a key is
     * already stored, its first view is kept even when a different class is passed.
     */
    private IView createSimpleView(int key, Class<?> classRef) {
        // The key is boxed here; Hashtable compares keys by equals, so a fresh box finds the
        // stored entry.
        IView vc = views.get(new Integer(key));
        if (vc == null) {
            vc = new ViewController(key, classRef, this);
            views.put(new Integer(key), vc);
        }

        return vc;
    }

    /**
     * Returns null for ids never requested and for ids served only as DummyView. If a stored view
     * is not a ViewController, the cast throws ClassCastException.
     */
    public ViewController getViewById(int id) {
        return (ViewController) views.get(new Integer(id));
    }

    @Override
    public IView getSplashView() {
        // Dummy views are built fresh on each call and never cached, so getViewById cannot find id
        // 1.
        return new DummyView(1);
    }

    @Override
    public IView getDataPlanView() {
        return createSimpleView(2, DataPlanViewActivity.class);
    }

    @Override
    public IView getHomeView() {
        // Same cache-by-id pattern as createSimpleView, but with a dedicated controller class for
        // this screen.
        int id = 3;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new HomeViewController(this);
            views.put(new Integer(id), vc);
        }

        return vc;
    }

    @Override
    public IView getEnterAuthorizationCodeView() {
        return createSimpleView(4, EnterAuthCodeViewActivity.class);
    }

    @Override
    public IView getAuthorizeView() {
        return createSimpleView(5, AuthorizeViewActivity.class);
    }

    @Override
    public IKeyboxProgressView getKeyboxProgressView() {
        int id = 7;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new KeyboxProgressViewController(id, this);
            views.put(new Integer(id), vc);
        }

        // No other getter stores a view under id 7, so the cast matches the controller built here.
        // The same holds for the other dedicated controllers below.
        return (IKeyboxProgressView) vc;
    }

    @Override
    public ISyncProgressView getSyncProgressView() {
        int id = 8;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new SyncViewController(id, this);
            views.put(new Integer(id), vc);
        }

        return (ISyncProgressView) vc;
    }

    @Override
    public IView getKeyboxActivityView() {
        int id = 14;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new KeyboxActivitySummaryController(this);
            views.put(new Integer(id), vc);
        }

        return vc;
    }

    @Override
    public IView getKeyboxInventoryView() {
        return createSimpleView(15, KeyboxInventoryViewActivity.class);
    }

    @Override
    public IKeyboxSnapshotView getKeyboxSnapshotView() {
        // Ids are fixed per screen rather than sequential; 59 is used only here.
        int id = 59;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new KeyboxSnapshotViewController(this);
            views.put(new Integer(id), vc);
        }

        return (IKeyboxSnapshotView) vc;
    }

    @Override
    public IView getEnterShackleCodeView() {
        return createSimpleView(11, EnterShackleCodeViewActivity.class);
    }

    @Override
    public IView getEnterPinAndCbsCodeView() {
        return createSimpleView(10, EnterPinAndCBSViewActivity.class);
    }

    @Override
    public IView getEnterUpdateCodeView() {
        return createSimpleView(16, EnterUpdateCodeViewActivity.class);
    }

    @Override
    public IView getEnterPinCodeView() {
        return createSimpleView(9, EnterPinCodeViewActivity.class);
    }

    @Override
    public IView getAboutView() {
        return createSimpleView(6, AboutViewActivity.class);
    }

    @Override
    public IView getFlashlightView() {
        return createSimpleView(60, FlashlightViewActivity.class);
    }

    @Override
    public IView getContextHelpView() {
        return createSimpleView(62, ContextHelpViewActivity.class);
    }

    @Override
    public IView getObtainKeySummaryView() {
        return createSimpleView(17, ObtainKeySummaryActivity.class);
    }

    @Override
    public IView getEditKeyConfigView() {
        return createSimpleView(12, SettingsViewActivity.class);
    }

    @Override
    public IMessageView getMessageView() {
        int id = 13;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new MessageViewController(this);
            views.put(new Integer(id), vc);
        }

        return (IMessageView) vc;
    }

    @Override
    public IView getRimDeveloperToolsView() {
        return createSimpleView(18, DeveloperToolsView.class);
    }

    @Override
    public IView getSyncLogView() {
        return createSimpleView(19, DiagnosticSyncLogViewActivity.class);
    }

    @Override
    public IView getSyncSummaryView() {
        return createSimpleView(20, DiagnosticSyncLogDetailViewActivity.class);
    }

    @Override
    public IView getKeyboxLogView() {
        return createSimpleView(21, DiagnosticKeyboxLogViewActivity.class);
    }

    @Override
    public IView getKeyboxSummaryView() {
        return createSimpleView(22, DiagnosticKeyboxLogDetailViewActivity.class);
    }

    @Override
    public IView getDatabaseLogView() {
        // Not cached, like every DummyView, so each call yields a new object with id 23.
        return new DummyView(23);
    }

    @Override
    public IView getDatabaseSummaryView() {
        return new DummyView(24);
    }

    @Override
    public IView getHeartbeatLogView() {
        return createSimpleView(25, DiagnosticHeartbeatLogViewActivity.class);
    }

    @Override
    public IView getHeartbeatSummaryView() {
        return createSimpleView(26, DiagnosticHeartbeatLogDetailViewActivity.class);
    }

    @Override
    public IView getDatabaseBrowserView() {
        return new DummyView(27);
    }

    @Override
    public IView getDatabaseBrowserSummaryView() {
        return new DummyView(28);
    }

    @Override
    public IView getAppLogView() {
        return new DummyView(29);
    }
    
    @Override
    public IView getAppLogDetailView() {
        return new DummyView(30);
    }

    @Override
    public IView getMarketAreaLogView() {
        return new DummyView(31);
    }

    @Override
    public IView getMarketAreaSummaryView() {
        return new DummyView(32);
    }

    @Override
    public IView getKeyboxActivityDetailView() {
        return createSimpleView(33, KeyboxActivityDetailActivity.class);
    }

    @Override
    public IView getEditShackleView() {
        return new DummyView(34);
    }

    @Override
    public IView getUpdatePromptView() {
        return createSimpleView(35, UpdateKeyPromptView.class);
    }

    @Override
    public IView getChooseDeviceView() {
        return createSimpleView(36, ChooseDeviceViewActivity.class);
    }

    @Override
    public IView getMessageSummaryView() {
        return createSimpleView(37, MessageSummaryActivity.class);
    }

    @Override
    public IView getMessageDetailView() {
        return createSimpleView(38, MessageDetailActivity.class);
    }

    @Override
    public IView getTroubleShootingView() {
        return new DummyView(39);
    }

    @Override
    public IView getEnterFeedbackPromptView() {
        return createSimpleView(40, EnterFeedbackPromptView.class);
    }

    @Override
    public IView getEnterFeedbackView() {
        return createSimpleView(41, EnterFeedbackView.class);
    }

    @Override
    public IGenericProgressView getGenericProgressView() {
        int id = 42;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new GenericProgressViewController(id, this);
            views.put(new Integer(id), vc);
        }

        return (IGenericProgressView) vc;
    }

    @Override
    public IView getAssignListingIdView() {
        return createSimpleView(66, AssignListingIdViewActivity.class);
    }

    @Override
    public IView getOtaUpdatePromptView() {
        return new DummyView(43);
    }

    @Override
    public IView getEDataHomeView() {
        return createSimpleView(44, ProDemoViewActivity.class);
    }

    @Override
    public IView getListingSearchView() {
        return createSimpleView(45, ListingSearchViewActivity.class);
    }

    @Override
    public IView getListingAdvancedSearchView() {
        return createSimpleView(46, ListingAdvSearchViewActivity.class);
    }

    @Override
    public IView getRosterSearchView() {
        return createSimpleView(49, RosterSearchViewActivity.class);
    }

    @Override
    public IView getRosterView() {
        // Uses the same activity class as getRosterSearchView but id 47, so the two screens get
        // separate ViewController instances.
        return createSimpleView(47, RosterSearchViewActivity.class);
    }

    @Override
    public IView getRosterDetailView() {
        return createSimpleView(48, RosterDetailsViewActivity.class);
    }

    @Override
    public IView getListingView() {
        return createSimpleView(50, ListingHomeViewActivity.class);
    }

    @Override
    public IView getListingDetailView() {
        return createSimpleView(51, ListingDetailsViewActivity.class);
    }

    @Override
    public IView getShowingView() {
        return createSimpleView(52, ShowingsViewActivity.class);
    }

    @Override
    public IView getShowingDetailView() {
        return createSimpleView(53, ShowingsDetailsViewActivity.class);
    }

    @Override
    public IView getConfigureMarketAreaView() {
        return createSimpleView(54, ConfigureMarketAreaViewActivity.class);
    }

    @Override
    public IView getClientProfileView() {
        return new DummyView(55);
    }

    @Override
    public IView getAddClientProfileView() {
        return new DummyView(56);
    }

    @Override
    public IMarketAreaProgressView getMarketAreaProgressView() {
        int id = 57;
        IView vc = views.get(new Integer(id));
        if (vc == null) {
            vc = new MarketAreaSyncViewController(id, this);
            views.put(new Integer(id), vc);
        }

        return (IMarketAreaProgressView) vc;
    }

    @Override
    public IView getSafeMLSView() {
        return new DummyView(58);
    }

    public IView getEditSyncDnsView() {
        return createSimpleView(61, EditSyncDnsViewActivity.class);
    }

    @Override
    public IView getLaunchView() {
        return createSimpleView(67, LaunchViewActivity.class);
    }

    @Override
    public IView getConfigureSearchEnumView() {
        return createSimpleView(70, ConfigureSearchEnumViewActivity.class);
    }

    @Override
    public LocalDatabase getDatabaseClient() {
        if (theLocalDatabase == null) {
            theLocalDatabase = new AndroidLocalDatabase(getEventListener(), appContext);
            theLocalDatabase.init();
        }
        return theLocalDatabase;
    }

    @Override
    public DSClient getDataServicesClient() {
        if (theSyncClient == null) {
            // Reads theLocalDatabase directly rather than through getDatabaseClient, so the
            // database must already exist, as the constructor ensures. The demo or Android choice
            // stays fixed until resetClients clears the field.
            if (theLocalDatabase.isServiceLevelDemo()) {
                theSyncClient = new DemoDSClient(getEventListener(), getDatabaseClient());
            }
            else {
                theSyncClient = new AndroidDSClient(getEventListener(), getDatabaseClient());
            }
        }
        return theSyncClient;
    }

    @Override
    public KeyboxClient getKeyboxClient() {
        if (theKeyboxClient == null) {
            if (theLocalDatabase.isServiceLevelDemo()) {
                theKeyboxClient = new DemoKeyboxClient(getEventListener(), getDatabaseClient());
            } else {
                theKeyboxClient = new AndroidBluetoothKeyboxClient(getEventListener(), getDatabaseClient(), appContext);
                // The receive and transmit limits are set only on the Bluetooth client; the demo
                // client is left unchanged.
                theKeyboxClient.setMaxRxLength(50);
                theKeyboxClient.setMaxTxLength(40);
            }
        }

        return theKeyboxClient;
    }

    @Override
    public HeartbeatClient getHeartbeatClient() {
        if (theHeartbeatClient == null) {
            if (theLocalDatabase.isServiceLevelDemo()) {
                theHeartbeatClient = new DemoHeartbeatClient(getEventListener(), getDatabaseClient());
            }
            else {
                theHeartbeatClient = new AndroidHeartbeatClient(getEventListener(), getDatabaseClient());
            }
        }

        return theHeartbeatClient;
    }

    @Override
    public DiagnosticClient getDiagnosticClient() {
        if (theDiagnosticClient == null) {
            // Receives the whole factory rather than a listener and a database, and is built only
            // on its first request.
            theDiagnosticClient = new AndroidDiagnosticClient(this);
        }
        return theDiagnosticClient;
    }

    @Override
    public IEventListener getEventListener() {
        // Relies on the engine also implementing IEventListener; otherwise the cast throws
        // ClassCastException.
        return (IEventListener) getEventEngine();
    }

    @Override
    public IEventEngine getEventEngine() {
        // The constructor always sets the engine, so this branch builds one only if the field has
        // been set to null since then.
        if (theEventEngine == null) {
            theEventEngine = new EventEngine();
        }
        return theEventEngine;
    }

    @Override
    public MarketAreaClient getMarketAreaClient() {
    	// Reads the key configuration on every call, so the choice follows the current service
    	// level. If the demo flag is set or the service level is 'A', a new demo client is built
    	// each time and replaces the field. Otherwise a non-null field is reused, and an Android
    	// client is built only when the field is null, as after resetClients.
    	KeyConfig keyConfig = new KeyConfig();
    	theLocalDatabase.getKeyConfig(keyConfig);

    	if (theLocalDatabase.isServiceLevelDemo() || keyConfig.serviceLevel == 'A') {
    		theMarketAreaClient = new DemoMarketAreaClient(getEventListener(), getDatabaseClient());
    	}
    	else {
    		if (theMarketAreaClient == null) {
    			theMarketAreaClient = new AndroidMarketAreaClient(getEventListener(), getDatabaseClient());
    		}
    	}
        return theMarketAreaClient;
    }

    @Override
    public ApplicationController getApplicationController() {
        // A new controller is built on each call, so each caller gets its own instance.
        return new AndroidApplicationController(this);
    }

    @Override
    public KeyboxController getKeyboxController() {
        // Keybox, sync and market-area controllers are cached for the factory's lifetime; the
        // inventory, diagnostic, developer-tools and eData controllers are built anew on each
        // call.
        if (theKeyboxController == null) {
            theKeyboxController = new KeyboxController(this);
        }
        return theKeyboxController;
    }

    @Override
    public KeyboxInventoryController getKeyboxInventoryController() {
        return new KeyboxInventoryController(this);
    }

    @Override
    public SyncController getSyncController() {
        if (theSyncController == null) {
            theSyncController = new SyncController(this);
        }
        return theSyncController;
    }

    @Override
    public DiagnosticController getDiagnosticController() {
        return new DiagnosticController(this);
    }

    @Override
    public DeveloperToolsController getDeveloperToolsController() {
        return new DeveloperToolsController(this);
    }

    @Override
    public EDataController getEDataController() {
        return new EDataController(this);
    }

    @Override
    public MarketAreaController getMarketAreaController() {
        if (theMarketAreaController == null) {
            theMarketAreaController = new MarketAreaController(this);
        }
        return theMarketAreaController;
    }

    @Override
    public void resetClients() {
        // Clears the four clients chosen by service level, so the next getter call picks demo or
        // Android again. The database, diagnostic client, event engine, views and cached
        // controllers are kept.
        theKeyboxClient = null;
        theSyncClient = null;
        theHeartbeatClient = null;
        theMarketAreaClient = null;
    }
}
