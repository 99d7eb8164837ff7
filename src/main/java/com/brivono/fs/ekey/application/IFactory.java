/*
 * Gives controllers one place to get the shared clients, controllers, event engine and listener,
 * and views. KeyboxController takes its progress, code-entry, choose-device and message views in
 * load(). KeyboxActivityController takes its list and detail views in its constructor.
 */
package com.brivono.fs.ekey.application;

import com.brivono.fs.ekey.core.IEventEngine;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.diagnostics.DiagnosticClient;
import com.brivono.fs.ekey.heartbeat.HeartbeatClient;
import com.brivono.fs.ekey.keybox.KeyboxClient;
import com.brivono.fs.ekey.server.DSClient;
import com.brivono.fs.ekey.server.MarketAreaClient;
import com.brivono.fs.ekey.ui.IGenericProgressView;
import com.brivono.fs.ekey.ui.IKeyboxProgressView;
import com.brivono.fs.ekey.ui.IKeyboxSnapshotView;
import com.brivono.fs.ekey.ui.IMarketAreaProgressView;
import com.brivono.fs.ekey.ui.IMessageView;
import com.brivono.fs.ekey.ui.ISyncProgressView;
import com.brivono.fs.ekey.ui.IView;

public interface IFactory
{
	LocalDatabase getDatabaseClient();

	DSClient getDataServicesClient();
	
	HeartbeatClient getHeartbeatClient();
	
	/**
	 * KeyboxController calls this at the start of every handleEvent instead of keeping it in a
	 * field. Its obtainKey, releaseShackle, interrupt and other commands therefore go to whatever
	 * instance this returns at that moment.
	 */
	KeyboxClient getKeyboxClient();

	DiagnosticClient getDiagnosticClient();

	MarketAreaClient getMarketAreaClient();

	ApplicationController getApplicationController();

	DiagnosticController getDiagnosticController();
	
	DeveloperToolsController getDeveloperToolsController();
	
	KeyboxController getKeyboxController();
	
	KeyboxInventoryController getKeyboxInventoryController();
	
	IEventEngine getEventEngine();

	IEventListener getEventListener();

	SyncController getSyncController();
	
	MarketAreaController getMarketAreaController();
	
	EDataController getEDataController();

	IGenericProgressView getGenericProgressView();

	ISyncProgressView getSyncProgressView();

	IMarketAreaProgressView getMarketAreaProgressView();

	/**
	 * KeyboxController passes client state changes, sent frames, choose-device pauses and
	 * end-of-action summaries to this view.
	 */
	IKeyboxProgressView getKeyboxProgressView();

	IKeyboxSnapshotView getKeyboxSnapshotView();
	
	/**
	 * Collects the shackle code and add-to-inventory flag for the actions other than Obtain Key.
	 * They come back as elements 0 and 1 of the ENTER_SHACKLE_CODE_OK arguments.
	 */
	IView getEnterShackleCodeView();
	
	/**
	 * KeyboxController uses this view, not getEnterPinCodeView, for Obtain Key. It reads the code,
	 * CBS code and partial-settings flag back as elements 0 to 2 of the ENTER_PIN_CODE_OK
	 * arguments.
	 */
	IView getEnterPinAndCbsCodeView();

	IView getEnterPinCodeView();
	
	/**
	 * Shown with the KEYBOX_CLIENT_CHOOSE_DEVICE arguments. The picked address returns as
	 * CHOOSE_DEVICE and is written into those arguments before the waiting sender is notified.
	 */
	IView getChooseDeviceView();
	
	IView getMessageDetailView();

	IView getLaunchView();

	IView getSplashView();
	
	IView getSafeMLSView();

	IView getContextHelpView();

	IView getConfigureMarketAreaView();

	IView getAddClientProfileView();

	IView getConfigureSearchEnumView();

	IView getEnterUpdateCodeView();

	IView getTroubleShootingView();

	IView getHomeView();

	IView getObtainKeySummaryView();

	IView getUpdatePromptView();

	IView getOtaUpdatePromptView();

	IView getEnterAuthorizationCodeView();

	IView getAuthorizeView();

	IView getHeartbeatLogView();

	IView getClientProfileView();

	IView getSyncLogView();

	IView getAppLogView();

	IView getDatabaseLogView();

	IView getDatabaseSummaryView();

	IView getAboutView();

	IView getDataPlanView();

	IView getEnterFeedbackView();

	IView getDatabaseBrowserView();

	IView getDatabaseBrowserSummaryView();

	IView getSyncSummaryView();

	IView getEnterFeedbackPromptView();

	IView getHeartbeatSummaryView();

	IView getMarketAreaLogView();

	IView getMarketAreaSummaryView();

	IView getKeyboxLogView();

	IView getKeyboxSummaryView();

	IView getKeyboxInventoryView();
	
	IView getAppLogDetailView();
	/**
	 * KeyboxActivityController pairs this view with getKeyboxActivityDetailView in its table
	 * setup.
	 */
	IView getKeyboxActivityView();
	IView getKeyboxActivityDetailView();
	
	IView getRosterView();
	IView getRosterSearchView();
	
	IView getShowingView();
	IView getShowingDetailView();

	IView getEDataHomeView();

	IView getFlashlightView();

	IView getRosterDetailView();

	IView getEditKeyConfigView();

	void resetClients();

	/**
	 * KeyboxController shows the pairing-list prompt here with message id 10. Clicks return as
	 * MESSAGE_VIEW_COMMAND carrying the command index and that id.
	 */
	IMessageView getMessageView() ;

	IView getMessageSummaryView() ;

	IView getListingDetailView();

	IView getListingView();

	IView getListingSearchView();

	IView getListingAdvancedSearchView();


	IView getRimDeveloperToolsView();

	IView getAssignListingIdView();

	IView getEditShackleView();}
