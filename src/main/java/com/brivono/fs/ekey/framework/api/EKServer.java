/*
 * Runs the key's server sync and a set of standalone API calls on top of SPApi, keeping results,
 * settings and sync timestamps in an EKDatabase. updateKey uses the syncActive flag to keep syncs
 * from overlapping, then runs an ordered list of SyncStep callbacks one after another. Each step
 * decides from a last-updated stamp and a frequency in secure storage whether its group is due,
 * and on success stamps that group through finishGroupSync. Requests made by the sync steps mostly
 * pass the EKSyncSummary as caller, so saveApiCallSummary attaches their call records to it.
 * Outside syncing, the class serves data-at-the-door lookups, alerts, branding, PIN changes and
 * upgrade or downgrade calls against a financial API host that the key config download stores.
 */
package com.brivono.fs.ekey.framework.api;

import android.content.Context;
import android.location.Location;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brivono.fs.ekey.framework.EKAppState;
import com.brivono.fs.ekey.framework.EKAppStateProvider;
import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.core.EKAlertConfig;
import com.brivono.fs.ekey.framework.core.EKKeyState;
import com.brivono.fs.ekey.framework.core.EKLocationProvider;
import com.brivono.fs.ekey.framework.data.EKDatabase;
import com.brivono.fs.ekey.framework.data.EKLegacyDatabase;
import com.brivono.fs.ekey.framework.data.EKListingResponseParser;
import com.brivono.fs.ekey.framework.data.EKRosterResponseParser;
import com.brivono.fs.ekey.framework.data.EKStorageKeys;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKCbsCode;
import com.brivono.fs.ekey.framework.data.models.EKDataAtTheDoor;
import com.brivono.fs.ekey.framework.data.models.EKDeviceInventory;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateFeedback;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.framework.data.models.EKMissingListing;
import com.brivono.fs.ekey.framework.data.models.EKMissingRoster;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.data.models.EKUpgradeInfo;
import com.brivono.fs.ekey.framework.device.EKDeviceCommMode;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.trframework.TRError;
import com.brivono.fs.trframework.TRFramework;
import com.brivono.fs.trframework.TRFrameworkError;
import com.brivono.fs.trframework.TRSyncRequest;
import com.brivono.fs.trframework.TRSyncType;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import supra.framework.SPError;
import supra.framework.SPMetric;
import supra.framework.SPServiceLevel;
import supra.framework.api.SPApi;
import supra.framework.core.SPDate;
import supra.framework.core.SPJson;
import supra.framework.db.SPAgentBranding;
import supra.framework.db.SPApiCallSummary;
import supra.framework.db.SPLogEntry;
import supra.framework.db.SPSecureStorageKeys;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.core.UUErrorObjectDelegate;
import uu.toolbox.core.UUFile;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.f;
import uu.toolbox.core.h;
import uu.toolbox.core.l;
import uu.toolbox.data.UUDataCache;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpResponse;

public class EKServer extends SPApi {
	/**
	 * Holds the secure-storage stamps and settings that the due checks read, and receives the
	 * downloaded lists and the pending uploads that the steps send.
	 */
	@NonNull private EKDatabase database;
	/**
	 * Used for GPS in data-at-the-door and alert requests, and only when location tracking is
	 * enabled in the database.
	 */
	@Nullable private EKLocationProvider locationProvider;
	/**
	 * Starts null and stays null until setAppStateProvider is called; while it is null,
	 * isAppInForeground and isAppInBackground both report false.
	 */
	@Nullable private EKAppStateProvider appStateProvider;
	/**
	 * True from the moment a sync passes checkUpdateAllowed until onUpdateKeyFinished clears it;
	 * it is read and written only through the synchronized accessors, so the check-and-set in
	 * updateKey is atomic.
	 */
	private boolean syncActive;

	public EKServer(@NonNull Context context, @NonNull EKDatabase database, @NonNull EKLocationProvider locationProvider) {
		// The database is this class's own store and is also handed to the SPApi base as its
		// storage, together with its log storage.
		super(context, database, database.getLogStorage(), App.eKEY);
		this.database = database;
		this.locationProvider = locationProvider;
		this.appStateProvider = null;
	}

	/**
	 * Can be replaced or cleared at any time; the foreground and background checks read it on each
	 * call and tolerate null.
	 */
	public void setAppStateProvider(@Nullable EKAppStateProvider appStateProvider) {
		this.appStateProvider = appStateProvider;
	}

	////////////////////////////////////////////////////
	// SYNCING

	private interface SyncStep {
		/**
		 * Each step receives the shared summary and must complete its delegate exactly once, with
		 * null or an error. A step that never completes leaves runSyncSteps waiting forever, so
		 * onUpdateKeyFinished never runs and syncActive stays true.
		 */
		void run(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate);
	}

	public void syncLogs(@NonNull String securityCode, @NonNull UUErrorDelegate delegate) {
		f.b(delegate, null);
	}

	public void updateKey(@NonNull EKSyncType syncType, @NonNull String triggeredFrom, @NonNull UUObjectDelegate<EKSyncSummary> delegate) {
		// Runs a sync with no prepare callback; the four-argument overload holds the gate and the
		// step order.
		updateKey(syncType, triggeredFrom, null, delegate);
	}

	/**
	 * Entry point for every sync. The order is: check that a sync is allowed and set syncActive
	 * under the instance lock, call prepareDelegate, clear the timestamps for this sync type, then
	 * run the steps. A cleared timestamp reads 0, so those groups come due. The delegate always receives
	 * the summary, ended with either the skip error or the step error.
	 */
	public void updateKey(@NonNull EKSyncType syncType, @NonNull String triggeredFrom, @Nullable UUObjectDelegate<EKSyncSummary> prepareDelegate, @NonNull UUObjectDelegate<EKSyncSummary> delegate) {
		UULog.debug(getClass(), "updateKey", "updateKey requested, syncType: " + syncType + ", triggeredFrom: " + triggeredFrom);
		database.logTrace("EKServer", "updateKey requested, syncType: " + syncType + ", triggeredFrom: " + triggeredFrom);

		// Create summary
		EKSyncSummary syncSummary = new EKSyncSummary(syncType, triggeredFrom);

		// Configure summary
		syncSummary.setDebugEnabled(database.isDebugEnabled());
		// These values are put on the summary before the gate, so even a refused sync reports
		// them.
		syncSummary.setApiHost(getApiHost());

		// Check if sync allowed
		final int errorCode;
		// The check and the flag set share one lock, so two threads that call updateKey together
		// cannot both pass checkUpdateAllowed; the second one sees syncActive already true.
		synchronized (this) {
			errorCode = checkUpdateAllowed(syncType);
			if (errorCode == 0) {
				setSyncActive(true);
			}
		}
		// A refused sync ends here with the refusal code on the summary. No step runs,
		// onUpdateKeyFinished is not reached so no sync log entry is written, and syncActive is
		// left as it was because this call never set it.
		if (errorCode != 0) {
			UULog.debug(getClass(), "updateKey", "shouldUpdateKey returned false, skipping sync");
			syncSummary.end(EKError.error(errorCode));
			l.b(delegate, syncSummary);
			return;
		}

		// Invoke the prepare delegate
		l.b(prepareDelegate, syncSummary);

		// Set in-sync flag
		setSyncActive(true);

		// Clear any timestamps that should be cleared before sync
		clearSyncTimestampsForType(syncType);

		// Build list of sync steps
		final ArrayList<SyncStep> syncSteps = buildSyncSteps();

		// Run sync steps
		runSyncSteps(syncSteps, syncSummary, (error) -> onUpdateKeyFinished(syncSummary, delegate, error));

		// These flags are read once runSyncSteps has returned. Because the steps report through
		// callbacks, that return does not have to come after the steps finish.
		final boolean eSyncRole = EKFramework.sharedInstance().hasESyncRole();
		final boolean supraPaid = EKFramework.sharedInstance().isSupraPaid();
		final boolean inCollection = EKFramework.sharedInstance().getIsInCollection();

		// Any one condition is enough. For example, a paid key that has the role but is in
		// collection still has its auth cookies deleted.
		if (inCollection || !supraPaid || !eSyncRole) {
			EKFramework.sharedInstance().deleteAuthCookies(() -> {});
		}
	}

	/**
	 * Each call builds a fresh list because runSyncSteps removes entries as it goes. Order
	 * matters: key info and key config run first, so the settings that config stores are written
	 * before later steps run, and the roster and listing downloads come before the missing-agent
	 * and missing-listing fills.
	 */
	private @NonNull ArrayList<SyncStep> buildSyncSteps() {
		final ArrayList<SyncStep> syncSteps = new ArrayList<>();
		syncSteps.add(this::syncKeyInfo);
		syncSteps.add(this::syncKeyConfig);
		syncSteps.add(this::syncCookies);
		syncSteps.add(this::syncDkAuthorization);
		syncSteps.add(this::syncCbsCodes);
		syncSteps.add(this::syncBuyers);
		syncSteps.add(this::syncKeyholderBranding);
		syncSteps.add(this::syncTracking);
		syncSteps.add(this::syncMessages);
		syncSteps.add(this::syncKeyboxInventoryDownload);
		syncSteps.add(this::syncShowingFeedback);
		syncSteps.add(this::syncShowings);
		syncSteps.add(this::syncAgentRecommendations);
		syncSteps.add(this::syncMyBuyersFeedback);
		syncSteps.add(this::syncMyListingsFeedback);
		syncSteps.add(this::syncRoster);
		syncSteps.add(this::syncListings);
		syncSteps.add(this::syncMissingShowingAgents);
		syncSteps.add(this::syncMissingShowingListings);
		syncSteps.add(this::syncRemovedBuyerFeedback);
		syncSteps.add(this::syncKeyboxLogs);
		syncSteps.add(this::uploadLogIfNeeded);
		syncSteps.add(this::syncTruncateLogs);
		return syncSteps;
	}

	/**
	 * The final callback of runSyncSteps ends the summary with whatever error reached it, writes
	 * the sync log when any call was made, clears syncActive, and only then reports.
	 */
	private void onUpdateKeyFinished(EKSyncSummary syncSummary, @NonNull UUObjectDelegate<EKSyncSummary> delegate, UUError error) {
		syncSummary.end(error);

		// The summary log entries should be scoped so that there's a sync to scope to, but if a sync
		// was skipped, there's no reason to keep any log of it existing.
		if (syncSummary.getApiCalls().size() > 0) {
			database.addSyncLogEntry(syncSummary);
		}

		// %X prints the exit code in hex; for example, an exit code of 255 prints as FF.
		UULog.debug(getClass(), "updateKey", String.format(Locale.US, "updateKey complete, exitCode: %X, apiCalls: %d", syncSummary.getExitCode(), syncSummary.getApiCalls().size()));
		database.logTrace("EKServer", String.format(Locale.US, "updateKey complete, exitCode: %X, apiCalls: %d", syncSummary.getExitCode(), syncSummary.getApiCalls().size()));
		// syncActive is cleared before the delegate runs, so a delegate that starts another
		// updateKey is not refused as already syncing.
		setSyncActive(false);
		l.b(delegate, syncSummary);
	}

	@VisibleForTesting
	private void syncTruncateLogs(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Runs only when the TruncateLogs group is due. After truncating, the group is stamped, so
		// the next truncation waits a full period.
		if (shouldTruncateLogs(syncSummary)) {
			database.truncateLogs();
			finishGroupSync(EKSyncGroup.TruncateLogs, null, delegate);
		} else {
			f.b(delegate, null);
		}
	}

	private boolean shouldTruncateLogs(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.TruncateLogs);
	}

	/**
	 * Returns 0 to allow the sync, or the nonzero EKError code of the first check that fails. The
	 * checks run in a fixed order, so a sync that fails several of them reports only the earliest.
	 */
	private int checkUpdateAllowed(@NonNull EKSyncType syncType) {
		if (isSyncActive()) {
			UULog.debug(getClass(), "shouldUpdateKey", "Sync skipped, a sync is already ongoing, sync type: " + syncType);
			database.logTrace("EKServer", "Sync skipped, a sync is already ongoing, sync type: " + syncType);
			return 41469;
		}

		if (!hasLocalAuthorization()) {
			UULog.debug(getClass(), "shouldUpdateKey", "Sync skipped, no local authorization, sync type: " + syncType);
			database.logTrace("EKServer", "Sync skipped, no local authorization, sync type: " + syncType);
			return 41470;
		}

		// The background gate and the disabled-key gate below both sit inside this branch, so a
		// Full or a targeted sync such as Cookies still runs with a disabled key.
		if (syncType == EKSyncType.Update) {
			// Don't update if the app is in the background and automatic update is not
			// enabled. Unless it's a Full or Initial type sync that can override this
			// block.
			if (isAppInBackground() && !database.isAutomaticUpdateEnabled()) {
				UULog.debug(getClass(), "shouldUpdateKey", "Sync skipped, automatic update disabled, sync type: " + syncType);
				database.logTrace("EKServer", "Sync skipped, automatic update disabled, sync type: " + syncType);
				return 41471;
			}

			// Don't update if the key is disabled
			EKKeyState keyState = database.keyState();
			if (keyState == EKKeyState.Disabled) {
				UULog.debug(getClass(), "shouldUpdateKey", "Sync skipped, key is disabled, sync type: " + syncType);
				database.logTrace("EKServer", "Sync skipped, key is disabled, sync type: " + syncType);
				return 41468;
			}
		}

		// Initial is the only type allowed without a stored KPin. An Initial sync therefore needs
		// only that no sync is running and that local authorization exists.
		if (syncType != EKSyncType.Initial) {
			// Don't update (except initial) if we don't have a key pin
			if (database.getSecureBlob(SPSecureStorageKeys.KPin) == null) {
				UULog.debug(getClass(), "shouldUpdateKey", "Sync skipped, no kpin and not initial sync, sync type: " + syncType);
				database.logTrace("EKServer", "Sync skipped, no kpin and not initial sync, sync type: " + syncType);
				return 41467;
			}
		}

		return 0;
	}

	/**
	 * Synchronized on the instance, the same monitor that updateKey holds during its check, so
	 * callers see the latest flag.
	 */
	public synchronized boolean isSyncActive() {
		return syncActive;
	}

	private synchronized void setSyncActive(boolean syncActive) {
		this.syncActive = syncActive;
	}

	private boolean shouldSyncCbsCodes(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.CbsCodes);
	}

	private void syncCbsCodes(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncCbsCodes(syncSummary)) {
			// On success onCbsCodesDownloaded replaces the local list and onCbsCodesSynced stamps
			// CbsCodes. On failure neither happens, and the error goes on to the step runner.
			downloadCbsCodes(syncSummary, (error) -> onCbsCodesSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onCbsCodesSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.CbsCodes, error, delegate);
	}

	/**
	 * Calling this directly replaces the codes without stamping CbsCodes; only syncCbsCodes stamps
	 * the group.
	 */
	@VisibleForTesting
	public void downloadCbsCodes(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.GetCbsCodes.toEndpoint();
		getList(EKCbsCode.class, endpoint, syncSummary, (error, cbsCodes) -> onCbsCodesDownloaded(delegate, error, cbsCodes));
	}

	private void onCbsCodesDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKCbsCode> cbsCodes) {
		// Replacement needs both no error and a list. A successful call that yields null leaves
		// the stored codes as they are, yet finishGroupSync still stamps the group.
		if (error == null && cbsCodes != null) {
			database.replaceCbsCodes(cbsCodes);
		}
		delegate.onCompleted(error);
	}

	private void onBuyersSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.Buyers, error, delegate);
	}

	/**
	 * Gated only on pending data, not on time. The KeyboxLog group can be stamped only through
	 * onKeyboxLogSynced, after the whole batch loop ends.
	 */
	private void syncKeyboxLogs(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldUploadKeyboxLogs(syncSummary)) {
			uploadKeyboxLogs(syncSummary, error -> onKeyboxLogSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onKeyboxLogSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.KeyboxLog, error, delegate);
	}

	/**
	 * Buyer work never happens with the module off or during an Initial sync. Otherwise it runs
	 * when the group is due or when any local buyer has changed, so local edits go up at the next
	 * sync whatever the frequency.
	 */
	private boolean shouldSyncBuyers(@NonNull EKSyncSummary syncSummary) {
		if (!database.isBuyerModuleEnabled()) {
			return false;
		}

		final EKSyncType syncType = syncSummary.getSyncType();

		switch (syncType) {
			case Initial:
				return false;
		}

		if (isGroupDue(syncSummary, EKSyncGroup.Buyers)) {
			return true;
		}

		return database.hasAnyLocalBuyerChanges();
	}

	private boolean shouldUploadKeyboxLogs(@NonNull EKSyncSummary syncSummary) {
		return database.hasKeyboxLogToUpload();
	}

	@VisibleForTesting
	public void syncBuyers(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Buyer sync is a four-stage chain: invite new local buyers, push changed ones, delete
		// removed ones, then download and replace the full list. Each stage starts only after the
		// previous one succeeded, and only the final download reaches finishGroupSync, so a
		// failure at any stage leaves the Buyers timestamp unchanged and the group stays due.
		if (shouldSyncBuyers(syncSummary)) {
			uploadBuyerInvites(syncSummary, (error) -> onBuyerInvitesUploaded(delegate, syncSummary, error));
		} else {
			f.b(delegate, null);
		}
	}

	@VisibleForTesting
	public void uploadBuyerInvites(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// The database reports the list through a callback; uploadBuyers then works through it
		// from the head.
		database.listNewLocalBuyers((buyers) -> onNewBuyersListed(syncSummary, delegate, buyers));
	}

	private void onNewBuyersListed(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate, @Nullable ArrayList<EKBuyer> buyers) {
		uploadBuyers(syncSummary, buyers, delegate);
	}

	/**
	 * Sends one invite at a time: the head is posted and removed only after success, then the
	 * method recurses on the shorter list. For example, with three new buyers three posts run in
	 * turn; if the second fails, the third is never sent and the chain stops.
	 */
	private void uploadBuyers(@NonNull EKSyncSummary syncSummary, @NonNull ArrayList<EKBuyer> buyers, @NonNull UUErrorDelegate delegate) {
		if (buyers.size() == 0) {
			f.b(delegate, null);
			return;
		}

		final EKBuyer buyer = buyers.get(0);
		inviteBuyer(syncSummary, buyer, error -> onBuyerInvited(delegate, buyers, syncSummary, error));
	}

	private void inviteBuyer(@NonNull EKSyncSummary syncSummary, @NonNull EKBuyer buyer, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.InviteBuyer.toEndpoint();
		// postSingleObject parses the response into an EKBuyer, and onBuyerInviteResponse writes
		// that object back to the database.
		postSingleObject(EKBuyer.class, endpoint, buyer, syncSummary, (error, result) -> onBuyerInviteResponse(buyer, delegate, error, result));
	}

	private void onBuyerInvited(UUErrorDelegate delegate, ArrayList<EKBuyer> buyers, EKSyncSummary syncSummary, UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		buyers.remove(0);

		uploadBuyers(syncSummary, buyers, delegate);
	}

	private void onBuyerInviteResponse(@NonNull EKBuyer buyer, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable EKBuyer result) {
		if (error == null && result != null) {
			// Update the local id with the remote id
			result.setRowId(buyer.getRowId());
			// The server copy keeps the local row id and has its local modified time cleared
			// before updateObject stores it.
			result.setLocalModifiedTime(null);
			database.updateObject(EKBuyer.class, result);
		}
		f.b(delegate, error);
	}

	private void onBuyerInvitesUploaded(@NonNull UUErrorDelegate delegate, @NonNull EKSyncSummary syncSummary, @Nullable UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		// Changed buyers are pushed only after every invite has succeeded.
		uploadChangedBuyers(syncSummary, (error2) -> onChangedBuyersUploaded(delegate, syncSummary, error2));
	}

	private void uploadChangedBuyers(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		database.listLocalChangedBuyers((buyers) -> onChangedBuyersListed(syncSummary, delegate, buyers));
	}

	private void onChangedBuyersListed(EKSyncSummary syncSummary, UUErrorDelegate delegate, ArrayList<EKBuyer> buyers) {
		updateBuyers(syncSummary, buyers, delegate);
	}

	/**
	 * Same head-first loop as uploadBuyers, but each buyer goes as JSON by PUT, and on success
	 * clearLocalModifiedTime is applied to it.
	 */
	private void updateBuyers(@NonNull EKSyncSummary syncSummary, @NonNull ArrayList<EKBuyer> buyers, @NonNull UUErrorDelegate delegate) {
		if (buyers.size() == 0) {
			f.b(delegate, null);
			return;
		}

		final EKBuyer buyer = buyers.get(0);
		updateBuyer(syncSummary, buyer, (error) -> onBuyerUpdated(delegate, buyers, syncSummary, error));
	}

	private void updateBuyer(@NonNull EKSyncSummary syncSummary, @NonNull EKBuyer buyer, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.UpdateBuyer.toEndpoint();
		put(endpoint, buyer.toJsonObject(), syncSummary, (error, response) -> onBuyerUpdateResponse(buyer, delegate, error, response));
	}

	private void onBuyerUpdated(UUErrorDelegate delegate, ArrayList<EKBuyer> buyers, EKSyncSummary syncSummary, UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		buyers.remove(0);

		updateBuyers(syncSummary, buyers, delegate);
	}

	/**
	 * The response body is not read; the absence of an error is the only sign of success.
	 */
	private void onBuyerUpdateResponse(@NonNull EKBuyer buyer, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse response) {
		if (error == null) {
			database.clearLocalModifiedTime(buyer);
		}
		f.b(delegate, error);
	}

	private void onChangedBuyersUploaded(@NonNull UUErrorDelegate delegate, @NonNull EKSyncSummary syncSummary, @Nullable UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		deleteBuyersSync(syncSummary, (error2) -> onBuyersChecked(delegate, syncSummary, error2));
	}

	private void deleteBuyersSync(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		database.listDeletedLocalBuyers((buyers) -> onDeletedBuyersListed(syncSummary, delegate, buyers));
	}

	private void onDeletedBuyersListed(EKSyncSummary syncSummary, UUErrorDelegate delegate, ArrayList<EKBuyer> buyers) {
		deleteBuyers(syncSummary, buyers, delegate);
	}

	/**
	 * Same head-first loop. Each buyer's id is added as a path argument to the HomeTour endpoint
	 * and sent as DELETE.
	 */
	private void deleteBuyers(@NonNull EKSyncSummary syncSummary, @NonNull ArrayList<EKBuyer> buyers, @NonNull UUErrorDelegate delegate) {
		if (buyers.size() == 0) {
			f.b(delegate, null);
			return;
		}

		final EKBuyer buyer = buyers.get(0);
		deleteBuyer(syncSummary, buyer, (error) -> onBuyerDeleted(delegate, buyers, syncSummary, error));
	}

	private void deleteBuyer(EKSyncSummary syncSummary, EKBuyer buyer, UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.Buyer.toEndpoint();
		endpoint.addQueryPathArgument(buyer.getId());

		// The delete result is not inspected; only the error decides whether the loop continues.
		delete(endpoint, syncSummary, (error, result) -> f.b(delegate, error));
	}

	private void onBuyerDeleted(UUErrorDelegate delegate, ArrayList<EKBuyer> buyers, EKSyncSummary syncSummary, UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		buyers.remove(0);

		deleteBuyers(syncSummary, buyers, delegate);
	}

	private void onBuyersChecked(@NonNull UUErrorDelegate delegate, @NonNull EKSyncSummary syncSummary, @Nullable UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		// Only this last stage goes through onBuyersSynced, which stamps the Buyers group when the
		// download succeeds.
		final UUErrorDelegate buyerSyncDelegate = e -> onBuyersSynced(delegate, e);
		downloadBuyers(syncSummary, buyerSyncDelegate);
	}

	/**
	 * Calling this directly replaces buyers without stamping the Buyers group.
	 */
	@VisibleForTesting
	public void downloadBuyers(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.Buyer.toEndpoint();
		getList(EKBuyer.class, endpoint, syncSummary, (error, buyers) -> onBuyersDownloaded(delegate, error, buyers));
	}

	private void onBuyersDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKBuyer> buyers) {
		if (error == null && buyers != null) {
			// The local list is replaced only after the earlier stages have sent local invites,
			// edits and deletions to the server.
			database.replaceBuyers(buyers);
		}
		f.b(delegate, error);
	}

	private void syncKeyholderBranding(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncKeyholderBranding(syncSummary)) {
			final UUErrorObjectDelegate<SPAgentBranding> brandingDelegate = (error, result) -> onKeyholderBrandingDownloaded(delegate, error, result);
			getKeyholderBranding(syncSummary, brandingDelegate);
		} else {
			f.b(delegate, null);
		}
	}

	private boolean shouldSyncKeyholderBranding(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.KeyholderBranding);
    }

	/**
	 * Nothing from the branding result is stored in this method; it only stamps KeyholderBranding
	 * when there is no error.
	 */
	private void onKeyholderBrandingDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable SPAgentBranding branding) {
		finishGroupSync(EKSyncGroup.KeyholderBranding, error, delegate);
	}

    private void syncKeyboxInventoryDownload(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
	    if (shouldSyncKeyboxInventory(syncSummary)) {
	    	// Download and merge come before any upload, so the server inventory is merged in
	    	// before local changes are posted.
	    	downloadKeyboxInventory(syncSummary, (error) -> onKeyboxInventoryChecked(delegate, syncSummary, error));
        } else {
	    	f.b(delegate, null);
        }
    }

	private void onKeyboxInventoryChecked(@NonNull UUErrorDelegate delegate, @NonNull EKSyncSummary syncSummary, UUError error) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		syncKeyboxInventory(syncSummary, (error2) -> onKeyboxInventorySynced(delegate, error2));
	}

	private void onKeyboxInventorySynced(UUErrorDelegate delegate, UUError error) {
		finishGroupSync(EKSyncGroup.KeyboxInventory, error, delegate);
	}

	/**
	 * The upload is skipped when no local inventory changes remain after the merge.
	 */
	private void syncKeyboxInventory(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (database.hasAnyLocalKeyboxInventoryChanges()) {
			uploadKeyboxInventory(syncSummary, delegate);
		} else {
			f.b(delegate, null);
		}
	}

	@VisibleForTesting
	public void downloadKeyboxInventory(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		Endpoint endpoint = ApiEndpoint.KeyboxInventory.toEndpoint();
		getObject(EKDeviceInventory.class, endpoint, syncSummary, (error, deviceInventory) -> onKeyboxInventoryDownloaded(delegate, error, deviceInventory));
	}

	private void onKeyboxInventoryDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable EKDeviceInventory deviceInventory) {
		if (error != null) {
			f.b(delegate, error);
			return;
		}

		// The merge finishes through a Runnable, and the step waits for it before moving on.
		database.mergeKeyboxInventory(deviceInventory, () -> f.b(delegate, null));
	}

	@VisibleForTesting
	public void uploadKeyboxInventory(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		database.listKeyboxInventory((snapshots) -> onKeyboxInventoryListed(syncSummary, delegate, snapshots));
	}

	/**
	 * The posted body combines every local snapshot with the stored inventory change date.
	 */
	private void onKeyboxInventoryListed(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate, ArrayList<EKDeviceSnapshot> snapshots) {
		EKDeviceInventory deviceInventory = new EKDeviceInventory();
		deviceInventory.setInventoryChangeDate(database.getInventoryChangeDate());
		deviceInventory.setSnapshots(snapshots);

		final Endpoint endpoint = ApiEndpoint.KeyboxInventory.toEndpoint();
		post(endpoint, deviceInventory, syncSummary, (error, result) -> onKeyboxInventoryReset(delegate, error, result));
	}

	/**
	 * onKeyboxInventoryReset ignores the post error, so in practice the KeyboxInventory group is
	 * stamped whenever the download and merge succeed.
	 */
	private void onKeyboxInventoryReset(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
		// An upload failure does not fail the sync step
		if (error == null) {
			database.resetKeyboxInventoryModifiedTimes();
		}
		f.b(delegate, null);
	}

	/**
	 * Never during an Initial sync; otherwise either the due time or pending local changes trigger
	 * it.
	 */
	private boolean shouldSyncKeyboxInventory(@NonNull EKSyncSummary syncSummary) {
		final EKSyncType syncType = syncSummary.getSyncType();

		switch (syncType) {
			case Initial:
				return false;
		}

		if (isGroupDue(syncSummary, EKSyncGroup.KeyboxInventory)) {
			return true;
		}

		return database.hasAnyLocalKeyboxInventoryChanges();
	}

	private void syncRoster(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncRoster(syncSummary)) {
			// fullRoster is decided once, before the request, and captured. The same value picks
			// the path argument and decides which stamps are written.
			final boolean fullRoster = shouldDownloadFullRoster(syncSummary);
			downloadRoster(syncSummary, fullRoster, (error) -> onRosterDownloaded(fullRoster, delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * A full download stamps both RosterFull and RosterDelta; a delta download stamps only
	 * RosterDelta. For example, with an empty local roster shouldDownloadFullRoster returns true,
	 * the path ends in true, and when onRosterDownloaded sees no error both timers restart.
	 */
	private void onRosterDownloaded(boolean fullRoster, @NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		if (fullRoster && error == null) {
			markGroupUpdated(EKSyncGroup.RosterFull);
		}

		finishGroupSync(EKSyncGroup.RosterDelta, error, delegate);
	}

	/**
	 * Needs the framework's download flag and roster support from the server, and never runs
	 * during an Initial sync. Otherwise either the full timer or the delta timer being due is
	 * enough.
	 */
	private boolean shouldSyncRoster(@NonNull EKSyncSummary syncSummary) {
		final boolean downloadRosterEnabled = EKFramework.sharedInstance().isDownloadRosterEnabled();

		if (!downloadRosterEnabled) {
			return false;
		}

		if (!database.isListingRosterSupported()) {
			return false;
		}

		final EKSyncType syncType = syncSummary.getSyncType();

		switch (syncType) {
			case Initial:
				return false;
		}

		if (isGroupDue(syncSummary, EKSyncGroup.RosterFull) || isGroupDue(syncSummary, EKSyncGroup.RosterDelta)) {
			return true;
		}

		return false;
	}

	/**
	 * An empty local roster forces a full download even when RosterFull is not due.
	 */
	private boolean shouldDownloadFullRoster(@NonNull EKSyncSummary syncSummary) {
		if (database.countRoster() == 0) {
			return true;
		}

		return isGroupDue(syncSummary, EKSyncGroup.RosterFull);
	}

	@VisibleForTesting
	public void downloadRoster(@NonNull EKSyncSummary syncSummary, boolean fullRoster, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.RosterDownload.toEndpoint();
		// The full flag travels as a path segment, literally true or false. Parsing and storing
		// happen in EKRosterResponseParser, which is given the flag and the database; this
		// callback only forwards the error.
		endpoint.addQueryPathArgument(fullRoster ? "true" : "false");
		get(endpoint, new EKRosterResponseParser(fullRoster, database), syncSummary, (error, result) -> f.b(delegate, error));
	}

	private void syncListings(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldDownloadListings(syncSummary)) {
			final boolean fullListings = shouldDownloadFullListings(syncSummary);
			downloadListings(syncSummary, fullListings, (error) -> onListingsDownloaded(fullListings, delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * Mirrors the roster rules: a full download stamps ListingsFull and ListingsDelta, and a delta
	 * download stamps only ListingsDelta.
	 */
	private void onListingsDownloaded(boolean fullListings, @NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		if (fullListings && error == null) {
			markGroupUpdated(EKSyncGroup.ListingsFull);
		}

		finishGroupSync(EKSyncGroup.ListingsDelta, error, delegate);
	}

	/**
	 * The same gate as roster: the framework flag, roster support, not Initial, and either listing
	 * timer due.
	 */
	private boolean shouldDownloadListings(@NonNull EKSyncSummary syncSummary) {
		final boolean downloadListingsEnabled = EKFramework.sharedInstance().isDownloadListingsEnabled();

		if (!downloadListingsEnabled) {
			return false;
		}

		if (!database.isListingRosterSupported()) {
			return false;
		}

		final EKSyncType syncType = syncSummary.getSyncType();

		switch (syncType) {
			case Initial:
				return false;
		}

		if (isGroupDue(syncSummary, EKSyncGroup.ListingsFull) || isGroupDue(syncSummary, EKSyncGroup.ListingsDelta)) {
			return true;
		}

		return false;
	}

	/**
	 * Zero local listings forces a full download whatever the ListingsFull timer says.
	 */
	private boolean shouldDownloadFullListings(@NonNull EKSyncSummary syncSummary) {
		if (database.countListings() == 0) {
			return true;
		}

		return isGroupDue(syncSummary, EKSyncGroup.ListingsFull);
	}

	@VisibleForTesting
	public void downloadListings(@NonNull EKSyncSummary syncSummary, boolean fullListings, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.ListingDownload.toEndpoint();
		// The flag goes into the path as true or false, and EKListingResponseParser stores the
		// parsed listings with the database it was given.
		endpoint.addQueryPathArgument(fullListings ? "true" : "false");
		get(endpoint, new EKListingResponseParser(fullListings, database), syncSummary, (error, result) -> f.b(delegate, error));
	}

	private void syncMissingShowingAgents(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncMissingShowingAgents(syncSummary)) {
			downloadMissingShowingAgents(syncSummary, delegate);
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * No stamp is written for this step. Whether it runs depends only on roster support and on
	 * database.hasMissingShowingLagIds with the MissingRoster frequency.
	 */
	private boolean shouldSyncMissingShowingAgents(@NonNull EKSyncSummary syncSummary) {
		if (!database.isListingRosterSupported()) {
			return false;
		}

		final long syncFrequency = getSyncFrequencyMillis(EKSyncGroup.MissingRoster);

		return database.hasMissingShowingLagIds(syncFrequency);
	}

	@VisibleForTesting
	public void downloadMissingShowingAgents(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// The same frequency selects the lag ids, and an empty list makes downloadSingleAgents
		// skip the request.
		final long syncFrequency = getSyncFrequencyMillis(EKSyncGroup.MissingRoster);
		final ArrayList<String> lagIds = database.missingShowingLagIds(syncFrequency);

		downloadSingleAgents(syncSummary, lagIds, delegate);
	}

	private void syncMissingShowingListings(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncMissingShowingListings(syncSummary)) {
			downloadMissingShowingListings(syncSummary, delegate);
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * Works like the missing-agent check, but uses listing ids and the MissingListings frequency.
	 */
	private boolean shouldSyncMissingShowingListings(@NonNull EKSyncSummary syncSummary) {
		if (!database.isListingRosterSupported()) {
			return false;
		}

		final long syncFrequency = getSyncFrequencyMillis(EKSyncGroup.MissingListings);

		return database.hasMissingShowingListingIds(syncFrequency);
	}

	@VisibleForTesting
	public void downloadMissingShowingListings(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final long syncFrequency = getSyncFrequencyMillis(EKSyncGroup.MissingListings);
		final ArrayList<String> listingIds = database.missingShowingListingIds(syncFrequency);

		downloadSingleListings(syncSummary, listingIds, delegate);
	}

	/**
	 * The frequency is stored in minutes under the group's own key, with the group's default as
	 * fallback; multiplying by 60000 gives milliseconds. For example, a stored 30 yields 1,800,000
	 * ms.
	 */
	private long getSyncFrequencyMillis(@NonNull EKSyncGroup syncGroup) {
		final String syncFrequencyKey = syncGroup.syncFrequencyKey();
		final long defaultFrequency = syncGroup.defaultFrequency();

		final long syncFrequencyMinutes = database.getSecureLong(syncFrequencyKey, defaultFrequency);

		return syncFrequencyMinutes * 60000L;
	}

	private void syncMyBuyersFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncMyBuyersFeedback(syncSummary)) {
			downloadMyBuyersFeedback(syncSummary, (error) -> onMyBuyerFeedbackSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onMyBuyerFeedbackSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.MyBuyerFeedback, error, delegate);
	}

	/**
	 * Off when the buyer module is disabled; otherwise gated by time and never run during an
	 * Initial sync.
	 */
	private boolean shouldSyncMyBuyersFeedback(@NonNull EKSyncSummary syncSummary) {
		if (!database.isBuyerModuleEnabled()) {
			return false;
		}
		return isGroupDueForNonInitial(syncSummary, EKSyncGroup.MyBuyerFeedback);
	}

	@VisibleForTesting
	public void downloadMyBuyersFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.MyBuyersFeedback.toEndpoint();
		getList(EKBuyerFeedback.class, endpoint, syncSummary, (error, list) -> onBuyerFeedbackDownloaded(delegate, error, list));
	}

	private void onBuyerFeedbackDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKBuyerFeedback> list) {
		// As with the other list downloads, a successful null list leaves the stored feedback
		// untouched, yet the group is still stamped.
		if (error == null && list != null) {
			database.replaceBuyerFeedback(list);
		}
		delegate.onCompleted(error);
	}

	private void syncMyListingsFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncMyListingsFeedback(syncSummary)) {
			downloadMyListingsFeedback(syncSummary, (error) -> onMyListingsFeedbackSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onMyListingsFeedbackSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.MyListingsFeedback, error, delegate);
	}

	/**
	 * Same gate as the buyers' feedback: module enabled, not Initial, and group due.
	 */
	private boolean shouldSyncMyListingsFeedback(@NonNull EKSyncSummary syncSummary) {
		if (!database.isBuyerModuleEnabled()) {
			return false;
		}
		return isGroupDueForNonInitial(syncSummary, EKSyncGroup.MyListingsFeedback);
	}

	@VisibleForTesting
	public void downloadMyListingsFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.MyListingsFeedback.toEndpoint();
		getList(EKListingAggregateFeedback.class, endpoint, syncSummary, (error, list) -> onListingAggregateFeedbackDownloaded(delegate, error, list));
	}

	private void onListingAggregateFeedbackDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKListingAggregateFeedback> list) {
		if (error == null && list != null) {
			database.replaceListingAggregateFeedback(list);
		}
		delegate.onCompleted(error);
	}

	/**
	 * Runs on every sync, with no gate and no stamp; the database does the work and is handed the
	 * step delegate itself.
	 */
	private void syncRemovedBuyerFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		database.updateRemovedListingBuyerFeedback(delegate);
	}

	private void syncAgentRecommendations(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Gated on the buyer module and on pending recommendations, not on time; success stamps
		// AgentRecommendations.
		if (shouldUploadAgentRecommendations(syncSummary)) {
			uploadAgentRecommendations(syncSummary, (error) -> onAgentRecommendationsSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onAgentRecommendationsSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.AgentRecommendations, error, delegate);
	}

	private boolean shouldUploadAgentRecommendations(@NonNull EKSyncSummary syncSummary) {
		if (!database.isBuyerModuleEnabled()) {
			return false;
		}

		return database.hasPendingAgentRecomendations();
	}

	@VisibleForTesting
	public void uploadAgentRecommendations(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Each pending row becomes one object with ListID, HomeTourID and a server-formatted
		// CreatedOn, and all of them go in a single POST.
		final ArrayList<EKBuyerFeedback> buyerFeedbacks = database.listPendingAgentRecomendations();
		final JSONArray jsonArray = new JSONArray();

		for (EKBuyerFeedback buyerFeedback : buyerFeedbacks) {
			final JSONObject jsonObject = new JSONObject();
			UUJson.safePut(jsonObject, "ListID", buyerFeedback.getListingId());
			UUJson.safePut(jsonObject, "HomeTourID", buyerFeedback.getBuyerId());
			UUJson.safePut(jsonObject, "CreatedOn", SPDate.formatServerDate(buyerFeedback.getCreatedDate()));
			jsonArray.put(jsonObject);
		}

		final Endpoint endpoint = ApiEndpoint.RecommendListings.toEndpoint();
		post(endpoint, jsonArray, syncSummary, (error, result) -> onAgentRecommendationsUploaded(delegate, error, result));
	}

	private void onAgentRecommendationsUploaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
	    // The id refresh needs a non-null response as well as no error; a null response without an
	    // error skips it, yet the step still counts as successful.
	    if (error == null && result != null) {
	    	// Make sure everything in the local db gets updated with the new remote ids
			database.updateBuyerFeedbackBuyerIds();
	    }
		f.b(delegate, error);
	}

	/**
	 * Called directly, this stamps no group; only onMessagesSynced does that during a sync.
	 */
	public void downloadMessages(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.Messages.toEndpoint();
		getList(EKMessage.class, endpoint, syncSummary, (error, messages) -> onMessagesDownloaded(delegate, error, messages));
	}

	private void onMessagesDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKMessage> messages) {
		if (error == null && messages != null) {
			database.replaceMessages(messages);
		}
		delegate.onCompleted(error);
	}

	/**
	 * Like downloadMessages, a direct call replaces showings without stamping the Showings group.
	 */
	public void downloadShowings(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.Showing.toEndpoint();
		getList(EKShowing.class, endpoint, syncSummary, (error, showings) -> onShowingsDownloaded(delegate, error, showings));
	}

	private void onShowingsDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable ArrayList<EKShowing> showings) {
		if (error == null && showings != null) {
			database.replaceShowings(showings);
		}
		delegate.onCompleted(error);
	}

	private void syncShowings(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
	    // Showings are gated by time only, so unlike Messages they also download during an Initial
	    // sync.
	    if (shouldSyncShowings(syncSummary)) {
			downloadShowings(syncSummary, (error) -> onShowingsSynced(delegate, error));
	    } else {
	    	delegate.onCompleted(null);
		}
	}

	private void onShowingsSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.Showings, error, delegate);
	}

	private boolean shouldSyncShowings(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.Showings);
	}

	private void syncShowingFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
	    // Pending feedback triggers the upload on any sync type, whatever the time.
	    if (shouldUploadShowingFeedback(syncSummary)) {
			uploadShowingFeedback(syncSummary, (error) -> onShowingFeedbackSynced(delegate, error));
	    } else {
	    	f.b(delegate, null);
		}
	}

	private void onShowingFeedbackSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.ShowingFeedback, error, delegate);
	}

	private boolean shouldUploadShowingFeedback(@NonNull EKSyncSummary syncSummary) {
		return database.hasShowingFeedbackToUpload();
	}

	public void uploadShowingFeedback(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		final ArrayList feedback = database.listPendingShowingFeedbackUpload();
		final Endpoint endpoint = ApiEndpoint.ShowingFeedback.toEndpoint();

		// The list that is posted is the same list later passed to deleteShowingsFeedback, so rows
		// queued after it was read are not part of the deletion.
		post(endpoint, feedback, syncSummary, (error, response) -> onShowingFeedbackUploaded(feedback, delegate, error, response));
	}

	/**
	 * The post error is not passed on; feedback that was not deleted stays queued for a later
	 * sync.
	 */
	private void onShowingFeedbackUploaded(@NonNull ArrayList feedback, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse response) {
		if (error == null) {
			database.deleteShowingsFeedback(feedback);
		}
		f.b(delegate, null);
	}

	private void syncMessages(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldSyncMessages(syncSummary)) {
			downloadMessages(syncSummary, (error) -> onMessagesSynced(delegate, error));
		} else {
			delegate.onCompleted(null);
		}
	}

	private void onMessagesSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.Messages, error, delegate);
	}

	private boolean shouldSyncMessages(@NonNull EKSyncSummary syncSummary) {
		// Never during an Initial sync; otherwise gated by the Messages timer.
		return isGroupDueForNonInitial(syncSummary, EKSyncGroup.Messages);
	}

	private void syncTracking(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Driven by pending rows alone, not by time; success stamps the Tracking group.
		if (shouldUploadTracking(syncSummary)) {
			uploadTracking(syncSummary, (error) -> onTrackingSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onTrackingSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.Tracking, error, delegate);
	}

	private boolean shouldUploadTracking(@NonNull EKSyncSummary syncSummary) {
		return database.hasTrackingsToUpload();
	}

	@VisibleForTesting
	public void uploadTracking(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Uses batches of 500 rows.
		uploadTracking(syncSummary, 500, delegate);
	}

	@VisibleForTesting
	public void uploadTracking(@NonNull EKSyncSummary syncSummary, int batchSize, @NonNull UUErrorDelegate delegate) {
		final ArrayList<EKTracking> trackings = database.listTrackingsPendingUpload(batchSize);

		if (trackings.size() > 0) {
			final JSONArray jsonArray = new JSONArray();

			for (EKTracking tracking : trackings) {
				jsonArray.put(tracking.toServerUploadJsonObject());
			}

			final Endpoint endpoint = ApiEndpoint.UploadTracking.toEndpoint();
			post(endpoint, jsonArray, syncSummary, (error, result) -> onTrackingsUploaded(trackings, syncSummary, batchSize, delegate, error, result));
		} else {
			f.b(delegate, null);
		}
	}

	private void onTrackingsUploaded(ArrayList<EKTracking> trackings, @NonNull EKSyncSummary syncSummary, int batchSize, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
		// A failed batch stops the loop; that batch and any later rows stay pending, while the
		// earlier batches are already deleted.
		if (error == null) {
			database.deleteTrackings(trackings);
			uploadTracking(syncSummary, batchSize, delegate);
		} else {
			f.b(delegate, error);
		}
	}

	private void syncKeyInfo(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Gated by time through isGroupDue. A Full sync clears KeyInfo's stamp, so the group comes
		// due then.
		if (shouldSyncKeyInfo(syncSummary)) {
			uploadKeyInfo(syncSummary, (error) -> onKeyInfoSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onKeyInfoSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.KeyInfo, error, delegate);
	}

	private boolean shouldSyncKeyInfo(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.KeyInfo);
	}

	private void syncKeyConfig(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Second in the step order. Its handler stores server settings such as the buyer-module
		// and roster flags, the financial API URL and the API host.
		if (shouldSyncKeyConfig(syncSummary)) {
			downloadKeyConfig(syncSummary, (error) -> onKeyConfigSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onKeyConfigSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.KeyConfig, error, delegate);
	}

	private boolean shouldSyncKeyConfig(@NonNull EKSyncSummary syncSummary) {
		return isGroupDue(syncSummary, EKSyncGroup.KeyConfig);
	}

	private void syncDkAuthorization(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// Two phases: authorize the DK framework when it has no local device serial number, then
		// sync it if due. The authorization error is not passed on; onDkAuthorizationDone decides
		// only from shouldSyncDkFramework.
		syncDkFramework(syncSummary, (error) -> onDkAuthorizationDone(syncSummary, delegate, error));
	}

	private void onDkAuthorizationDone(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		if (shouldSyncDkFramework(syncSummary)) {
			// The request is always a full TR sync, and the step continues only when the framework
			// calls the completion callback set on it.
			final TRSyncRequest request = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
			request.setSyncCompletedCallback(e -> onDkSyncFrameworkCompleted(syncSummary, request, delegate, e));

			TRFramework.sharedInstance().requestSyncWithServer(request);
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * Needs a framework instance and a local serial number, and then runs when DKSync is due or
	 * the framework reports needsToSync. For example, a framework with no serial number yields
	 * false even when DKSync is long overdue.
	 */
	private boolean shouldSyncDkFramework(@NonNull EKSyncSummary syncSummary) {
		final TRFramework framework = TRFramework.sharedInstance();

		if (framework == null) {
			logTrace("shouldSyncDKFramework", "TRFramework is null, so returning false");
			return false;
		}

		if (framework.getLocalDeviceSerialNumber() == null) {
			logTrace("shouldSyncDKFramework", "TRFramework is not authorized, so returning false");
			return false;
		}

		if (isGroupDue(syncSummary, EKSyncGroup.DKSync)) {
			logTrace("shouldSyncDKFramework", "checkSyncGroupTime returned true, so returning true");
			return true;
		}

		return framework.needsToSync();
	}

	/**
	 * Records the TR sync as an API call on this sync's summary, with the request's begin and end
	 * times as the single overallTime metric and the framework's error code as the exit code.
	 */
	private void onDkSyncFrameworkCompleted(@NonNull EKSyncSummary syncSummary, @NonNull TRSyncRequest request, @NonNull UUErrorDelegate delegate, @Nullable TRError error) {
		final String msg = error != null && error.getErrorMessage() != null
				? String.format(Locale.getDefault(), "DKSync Completed, error: %s", error.getErrorMessage())
				: "DKSync Completed, error: null";

		UULog.debug(getClass(), "syncDKFramework", msg);

		UUError errorObj = null;
		SPApiCallSummary callSummary = new SPApiCallSummary();
		callSummary.setGroupId(syncSummary.getGroupId());
		// The HTTP method field carries a label, for example DirectKey Sync - Full for a full
		// request.
		callSummary.setHttpMethod("DirectKey Sync - " + describeSyncType(request.getSyncType()));

		final SPMetric metric = new SPMetric("overallTime");
		metric.setStartTime(request.getSyncBeginTime());
		metric.setEndTime(request.getSyncEndTime());

		// A TR error without a message counts as success: no UUError is built and the exit code
		// stays unset.
		if (error != null && error.getErrorMessage() != null) {
			errorObj = new UUError();
			errorObj.setCode(error.getErrorCode().intVal());
			errorObj.setDomain("DKFramework");
			errorObj.setException(error.getException());
			callSummary.setExitCode(error.getErrorCode().intVal());
		}

		ArrayList<SPMetric> metrics = new ArrayList<>();
		metrics.add(metric);
		callSummary.setMetrics(metrics);

		saveApiCallSummary(callSummary, syncSummary);

		// Copied into a final local so the lambda can capture it.
		final UUError finalErrorObj = errorObj;
		handleDkSyncError(error, () -> onDkSyncCompleted(finalErrorObj, delegate));
	}

	private void onDkSyncCompleted(@Nullable UUError error, @NonNull UUErrorDelegate delegate) {
		finishGroupSync(EKSyncGroup.DKSync, error, delegate);
	}

	/**
	 * Labels the call record; any type other than credentials or activity is labeled Full.
	 */
	private String describeSyncType(TRSyncType syncType) {
		if (syncType == TRSyncType.TRSyncTypeCredentials) {
			return "Credential";
		} else if (syncType == TRSyncType.TRSyncTypeActivity) {
			return "Tracking";
		} else {
			return "Full";
		}
	}

	/**
	 * Only an authorization-invalidated error starts recovery: the DK framework is reset, the
	 * current step finishes, and then EKFramework is asked for an Update sync with an empty
	 * callback. Any other error, or none, finishes the step at once.
	 */
	private void handleDkSyncError(@Nullable TRError error, @NonNull Runnable finalRunnable) {
		if (error == null || error.getErrorCode() != TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated) {
			finalRunnable.run();
			return;
		}

		EKFramework.sharedInstance().dkResetFramework((resetError) -> {
			finalRunnable.run();
			EKFramework.sharedInstance().updateKey(EKSyncType.Update, "handleDKSyncErrorIfNeeded", (summary) -> {});
		});
	}

	/**
	 * A second way for a group to come due, only during Update syncs: the group last synced before
	 * today in the device time zone, and SPDate.isTimeWithinAutoSyncWindow accepts the current
	 * time for the key serial. For example, a group stamped yesterday evening comes due this
	 * morning inside that window, even if its frequency has not elapsed.
	 */
	private boolean shouldSyncGroupOnUpdate(@NonNull EKSyncSummary syncSummary, @NonNull EKSyncGroup syncGroup) {
		if (syncSummary.getSyncType() != EKSyncType.Update) {
			return false;
		}

		final long lastSyncTime = lastSyncTime(syncGroup);
		// A cleared stamp of 0 is never today, so for a cleared group this route turns only on the
		// window check.
		if (!UUDate.isToday(lastSyncTime, TimeZone.getDefault())) {
			final long keySerialNumber = database.getKeySerialNumber();
			final boolean timeCheck = SPDate.isTimeWithinAutoSyncWindow(keySerialNumber, System.currentTimeMillis());

			return timeCheck;
		}

		return false;
	}

	/**
	 * Adds an Initial exclusion in front of isGroupDue; Messages and both feedback groups use it.
	 */
	private boolean isGroupDueForNonInitial(@NonNull EKSyncSummary syncSummary, @NonNull EKSyncGroup syncGroup) {
		if (syncSummary.getSyncType() == EKSyncType.Initial) {
			return false;
		}

		return isGroupDue(syncSummary, syncGroup);
	}

	/**
	 * A group is due when more than its frequency has passed since its stamp, or through the daily
	 * Update window. A missing stamp reads 0, so a cleared group is due at once. For example, a
	 * 60-minute frequency is 3,600,000 ms; a stamp 10 minutes old gives 600,000, which is not
	 * greater, so only the Update window could make it due.
	 */
	private boolean isGroupDue(@NonNull EKSyncSummary syncSummary, @NonNull EKSyncGroup syncGroup) {
		final long groupLastSync = database.getSecureLong(syncGroup.lastUpdatedKey(), 0);
		final long syncFrequencyMillis = getSyncFrequencyMillis(syncGroup);
		final boolean due = (System.currentTimeMillis() - groupLastSync) > syncFrequencyMillis;

		return due || shouldSyncGroupOnUpdate(syncSummary, syncGroup);
	}

	private void uploadLogIfNeeded(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldUploadLogs(syncSummary)) {
			uploadLog(syncSummary, delegate);
		} else {
			f.b(delegate, null);
		}
	}

	/**
	 * The common tail for gated steps: the group's stamp is set to the current time only on
	 * success, and the error goes on either way, so a failed group stays due for the next sync.
	 */
	private void finishGroupSync(@NonNull EKSyncGroup syncGroup, @Nullable UUError error, @NonNull UUErrorDelegate delegate) {
		if (error == null) {
			markGroupUpdated(syncGroup);
		}

		f.b(delegate, error);
	}

	private void markGroupUpdated(@NonNull EKSyncGroup syncGroup) {
		database.setSecureLong(syncGroup.lastUpdatedKey(), System.currentTimeMillis());
	}

	/**
	 * Errors flagged by isIgnorableSyncError stop the sync. Every other result, including errors
	 * from other domains, is dropped and the next step runs, so those errors never reach the
	 * finished summary.
	 */
	private void onSyncStepCompleted(EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate, ArrayList<SyncStep> syncSteps, UUError error) {
		if (isIgnorableSyncError(error, syncSummary)) {
			f.b(delegate, error);
			return;
		}

		// Removing the finished head before recursing is what moves the chain forward.
		syncSteps.remove(0);
		runSyncSteps(syncSteps, syncSummary, delegate);
	}

	/**
	 * Returns true when the error should end the sync instead of moving on to the next step.
	 */
	private boolean isIgnorableSyncError(@Nullable UUError error, @NonNull EKSyncSummary syncSummary) {
		if (error == null) {
			return false;
		}

		// Only SPErrorDomain errors can stop the sync; errors from other domains, such as the
		// DKFramework errors built in onDkSyncFrameworkCompleted, let it continue.
		if (!"SPErrorDomain".equals(error.getDomain())) {
			return false;
		}

		switch (error.getCode()) {
			case SPError.Timeout:
			case SPError.NetworkFailure:
			case SPError.JwtExpired:
			case SPError.AuthorizationInvalidated:
			case SPError.KeyDisabled:
			case SPError.CannotFindHost:
			case SPError.KeyLocked:
				return true;

			// Code 40979 stops Update, Full and targeted syncs but is passed over during an
			// Initial sync.
			case 40979:
				return syncSummary.getSyncType() != EKSyncType.Initial;

			default:
				return false;
		}
	}

	/**
	 * Runs the head step and continues from its callback. An empty list ends the chain, and the
	 * delegate here is the one from updateKey that leads to onUpdateKeyFinished.
	 */
	private void runSyncSteps(@NonNull ArrayList<SyncStep> syncSteps, @NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (syncSteps.size() == 0) {
			f.b(delegate, null);
			return;
		}

		final SyncStep syncStep = syncSteps.get(0);

		syncStep.run(syncSummary, (error) -> onSyncStepCompleted(syncSummary, delegate, syncSteps, error));
	}

	@VisibleForTesting
	public void downloadKeyConfig(@Nullable EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		get(ApiEndpoint.KeyConfig.toEndpoint(), syncSummary, (error, result) -> onKeyConfigDownloaded(delegate, error, result));
	}

	private void onKeyConfigDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
		// Settings are stored only when there is no error and the parsed body is a JSON object;
		// anything else leaves every stored value as it was.
		if (error == null && result != null && result.getParsedResponse() instanceof JSONObject) {
			final JSONObject jsonObject = (JSONObject) result.getParsedResponse();
			// Values come from three nested objects, KeyData, MemberData and SystemData, plus
			// DeviceCommMode at the top level, all read through UUJson safe getters.
			final JSONObject keyData = UUJson.safeGetJsonObject(jsonObject, "KeyData");

			final long serverDatetime = SPDate.parseServerDate(keyData, "ServerDatetime");
			final boolean alertsEnabledByOrg = UUJson.safeGetBool(keyData, "AlertsEnabledByOrg");
			final boolean alertsEnabledByUser = UUJson.safeGetBool(keyData, "AlertsEnabledByUser");

			final JSONObject memberData = UUJson.safeGetJsonObject(jsonObject, "MemberData");
			final boolean daylightSavingEnabled = UUJson.safeGetBool(memberData, "DSTEnabled");
			final int daylightSavingOffset = UUJson.safeGetInt(memberData, "DSTOffset");
			final boolean upgradeToProEnabled = UUJson.safeGetBool(memberData, "UpgradeToProEnabled");
			final boolean buyerModuleEnabled = UUJson.safeGetBool(memberData, "BuyerModuleEnabled");
			final boolean onPromotionEnabled = UUJson.safeGetBool(memberData, "OnPromotion");
			final boolean isListingRosterSupported = UUJson.safeGetBool(memberData, "IsListingRosterSupported");

			final JSONObject systemData = UUJson.safeGetJsonObject(jsonObject, "SystemData");

			final int backreadCount = UUJson.safeGetInt(systemData, "BackreadShowingCount");
			final String apiHost = UUJson.safeGetString(systemData, "DNS");
			final String financialApiAddress = UUJson.safeGetString(systemData, "FinancialApiUrl");
			final int eosNagWaitTime = UUJson.safeGetInt(systemData, "EOSNagWaitTime");
			final int eosNagSnoozeTime = UUJson.safeGetInt(systemData, "EOSNagSnoozeTime");
			final int endOfShowingTimeout = UUJson.safeGetInt(systemData, "EOSTimeout");

			UULog.debug(getClass(), "downloadKeyConfig", "ServerDatetime: " + serverDatetime + " - " + UUDate.formatDate(serverDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getDefault()));
			UULog.debug(getClass(), "downloadKeyConfig", "AlertsEnabledByOrg: " + alertsEnabledByOrg);
			UULog.debug(getClass(), "downloadKeyConfig", "AlertsEnabledByUser: " + alertsEnabledByUser);
			UULog.debug(getClass(), "downloadKeyConfig", "DSTEnabled: " + daylightSavingEnabled);
			UULog.debug(getClass(), "downloadKeyConfig", "DSTOffset: " + daylightSavingOffset);
			UULog.debug(getClass(), "downloadKeyConfig", "Upgrade to Pro Enabled: " + upgradeToProEnabled);
			UULog.debug(getClass(), "downloadKeyConfig", "Buyer Module Enabled: " + buyerModuleEnabled);
			UULog.debug(getClass(), "downloadKeyConfig", "Promo Enabled: " + onPromotionEnabled);
			UULog.debug(getClass(), "downloadKeyConfig", "Is Listing Roster Supported: " + isListingRosterSupported);
			UULog.debug(getClass(), "downloadKeyConfig", "Backread Count: " + backreadCount);
			UULog.debug(getClass(), "downloadKeyConfig", "DNS: " + apiHost);
			UULog.debug(getClass(), "downloadKeyConfig", "Financial Api URL: " + financialApiAddress);
			UULog.debug(getClass(), "downloadKeyConfig", "EOS Nag Wait Time: " + eosNagWaitTime);
			UULog.debug(getClass(), "downloadKeyConfig", "EOS Nag Snooze Time: " + eosNagSnoozeTime);
			UULog.debug(getClass(), "downloadKeyConfig", "EOS Timeout: " + endOfShowingTimeout);

			// If the server time is +/- 15 minutes of local time, we'll trust it
			final long localDatetime = System.currentTimeMillis();
			// 900000 ms is 15 minutes. For example, a server 10 minutes ahead gives 600,000, under
			// the limit, so trustKeyTime is true; 20 minutes ahead gives 1,200,000 and false. The
			// comparison is strict, so exactly 15 minutes is not trusted.
			final boolean trustKeyTime = Math.abs(serverDatetime - localDatetime) < 900000L;

			UULog.debug(getClass(), "downloadKeyConfig", "TrustKeyTime: " + trustKeyTime);

			// Set alert config
			EKAlertConfig alertConfig;
			// The user setting counts only together with the org setting: both enabled gives
			// EnabledAndConfigured, org alone gives EnabledNotConfigured, and user alone or
			// neither gives Disabled.
			if (alertsEnabledByOrg && alertsEnabledByUser) {
				alertConfig = EKAlertConfig.EnabledAndConfigured;
			} else if (alertsEnabledByOrg) {
				alertConfig = EKAlertConfig.EnabledNotConfigured;
			} else {
				alertConfig = EKAlertConfig.Disabled;
			}

			database.setSecureBoolean(EKStorageKeys.TrustKeyTime, trustKeyTime);

			// Alert config
			database.setSecureString(EKStorageKeys.AlertConfig, alertConfig.name());

			// Daylight savings
			database.setSecureBoolean(EKStorageKeys.DaylightSavingEnabled, daylightSavingEnabled);
			database.setSecureInt(EKStorageKeys.DaylightSavingOffset, daylightSavingOffset);

			database.setSecureBoolean(EKStorageKeys.UpgradeToProEnabled, upgradeToProEnabled);
			database.setSecureBoolean(EKStorageKeys.PromoModeEnabled, onPromotionEnabled);
			database.setSecureBoolean(EKStorageKeys.ListingRosterSupported, isListingRosterSupported);
			database.setSecureBoolean(EKStorageKeys.BuyerModuleEnabled, buyerModuleEnabled);
			database.setSecureInt(EKStorageKeys.BackreadCount, backreadCount);
			// The FinancialApiUrl stored here is what the upgrade, downgrade and promo paths check
			// before they call the financial API.
			database.setSecureString(EKStorageKeys.FinancialApiUrl, financialApiAddress);
			database.setSecureInt(EKStorageKeys.EndOfShowingNagWaitTime, eosNagWaitTime);
			database.setSecureInt(EKStorageKeys.EndOfShowingNagSnoozeTime, eosNagSnoozeTime);
			database.setSecureInt(EKStorageKeys.EndOfShowingTimeout, endOfShowingTimeout);
			database.setSecureString(SPSecureStorageKeys.ApiHost, apiHost);

			final EKDeviceCommMode keyConfigCommMode = UUJson.safeGetEnum(EKDeviceCommMode.class, jsonObject, "DeviceCommMode");
			// A comm mode in the response wins. Without one, the fallback is Spp when
			// EKDeviceCommMode.shouldForceToSpp returns true, and Dual otherwise.
			final EKDeviceCommMode configCommMode = keyConfigCommMode != null ? keyConfigCommMode : (EKDeviceCommMode.shouldForceToSpp() ? EKDeviceCommMode.Spp : EKDeviceCommMode.Dual);

			// Comm modes
			database.setDeviceCommMode(configCommMode);
		}

		f.b(delegate, error);
	}

	@VisibleForTesting
	public void uploadLog(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		// The current time is taken once as maxId and reused by every batch, with 500 entries per
		// batch.
		uploadLogsBatch(syncSummary, System.currentTimeMillis(), 500, delegate);
	}

	/**
	 * Same loop shape as the tracking upload: list up to batchSize entries with maxId, post them,
	 * delete them on success, and repeat. A null or empty listing ends the loop, and a failure
	 * stops it with the remaining logs kept.
	 */
	private void uploadLogsBatch(@NonNull EKSyncSummary syncSummary, long maxId, int batchSize, @NonNull UUErrorDelegate delegate) {
		final ArrayList<SPLogEntry> logs = database.listLogsPendingUpload(maxId, batchSize);

		if (logs == null || logs.size() == 0) {
			f.b(delegate, null);
			return;
		}

		// Build the log payload
		final JSONArray jsonArray = new JSONArray();

		for (SPLogEntry logEntry : logs) {
			jsonArray.put(logEntry.toUploadJsonObject());
		}

		// Upload the batch
		Endpoint endpoint = ApiEndpoint.UploadLog.toEndpoint();
		post(endpoint, jsonArray, syncSummary, (error, result) -> onLogsUploaded(logs, syncSummary, maxId, batchSize, delegate, error, result));
	}

	private void onLogsUploaded(@NonNull ArrayList<SPLogEntry> logs, @NonNull EKSyncSummary syncSummary, long maxId, int batchSize, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
		if (error == null) {
			database.deleteLogs(logs);
			uploadLogsBatch(syncSummary, maxId, batchSize, delegate);
		} else {
			f.b(delegate, error);
		}
	}

	@VisibleForTesting
	public void uploadKeyboxLogs(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		uploadKeyboxLogs(syncSummary, 500, delegate);
	}

	@VisibleForTesting
	public void uploadKeyboxLogs(@NonNull EKSyncSummary syncSummary, int batchSize, @NonNull UUErrorDelegate delegate) {
		final ArrayList<EKDeviceSessionSummary> logs = database.listKeyboxLogPendingUpload(batchSize);

		if (logs.size() > 0) {
			final JSONArray jsonArray = new JSONArray();

			for (EKDeviceSessionSummary sessionSummary : logs) {
				UULog.debug(getClass(), "uploadKeyboxLogs", "Keybox Log: " + sessionSummary.toServerUploadJsonObject().toString());
				jsonArray.put(sessionSummary.toServerUploadJsonObject());
			}

			final Endpoint endpoint = ApiEndpoint.UploadKeyboxLog.toEndpoint();
			post(endpoint, jsonArray, syncSummary, (error, result) -> onKeyboxLogsUploaded(logs, syncSummary, batchSize, delegate, error, result));
		} else {
			f.b(delegate, null);
		}
	}

	private void onKeyboxLogsUploaded(@NonNull ArrayList<EKDeviceSessionSummary> logs, @NonNull EKSyncSummary syncSummary, int batchSize, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse result) {
		if (error == null) {
			database.markKeyboxLogUploaded(logs);
			uploadKeyboxLogs(syncSummary, batchSize, delegate);
		} else {
			f.b(delegate, error);
		}
	}

	/**
	 * All four conditions must hold: debug enabled, not an Initial sync, the Log group due, and
	 * logs pending.
	 */
	private boolean shouldUploadLogs(@NonNull EKSyncSummary syncSummary) {
		if (!database.isDebugEnabled()) {
			return false;
		}

		EKSyncType syncType = syncSummary.getSyncType();

		if (syncType == EKSyncType.Initial) {
			return false;
		}

		if (!isGroupDue(syncSummary, EKSyncGroup.Log)) {
			return false;
		}

		return database.hasLogsToUpload();
	}

	private void syncCookies(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		boolean shouldSyncCookies = shouldSyncCookies(syncSummary);
		logTrace("syncCookies", "shouldSyncCookies returned: " + shouldSyncCookies);

		if (shouldSyncCookies) {
			downloadCookies(syncSummary, (error) -> onCookiesSynced(delegate, error));
		} else {
			f.b(delegate, null);
		}
	}

	private void onCookiesSynced(@NonNull UUErrorDelegate delegate, @Nullable UUError error) {
		finishGroupSync(EKSyncGroup.Cookies, error, delegate);
	}

	/**
	 * A due group always syncs. Otherwise cookies are fetched only in the foreground, when the
	 * config cookie is not yet updated; in the background, or with no app state provider, a group
	 * that is not due is skipped.
	 */
	private boolean shouldSyncCookies(@NonNull EKSyncSummary syncSummary) {
		if (isGroupDue(syncSummary, EKSyncGroup.Cookies)) {
			logTrace("shouldSyncCookies", "checkSyncGroupTime returned true, so returning true");
			return true;
		}

		if (isAppInForeground()) {
			boolean cookieUpdateNeeded = !database.isConfigCookieUpdated();
			logTrace("shouldSyncCookies", "configCookieUpdated returned: " + cookieUpdateNeeded);
			return cookieUpdateNeeded;
		}

		logTrace("shouldSyncCookies", "returning false");
		return false;
	}

	/**
	 * True only when a framework instance exists and has no local device serial number; a missing
	 * framework or an existing serial gives false.
	 */
	private boolean shouldAuthorizeDkFramework(@NonNull EKSyncSummary syncSummary) {
		final TRFramework framework = TRFramework.sharedInstance();

		if (framework == null) {
			logTrace("shouldAuthorizeDKFramework", "TRFramework is null, so returning false");
			return false;
		}

		if (framework.getLocalDeviceSerialNumber() == null) {
			logTrace("shouldAuthorizeDKFramework", "TRFramework is not authorized, so returning false");
			return true;
		}

		return false;
	}

	/**
	 * Posts with no body to fetch Code, SyncUrl and Pin. If any of them is missing, or the body is
	 * not a JSON object, authorization is skipped.
	 */
	private void syncDkFramework(@NonNull EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		if (shouldAuthorizeDkFramework(syncSummary)) {
			final Endpoint endpoint = ApiEndpoint.DKAuthorizationInformation.toEndpoint();
			post(endpoint, null, syncSummary, (error, result) -> {

				if (error != null) {
					f.b(delegate, error);
					return;
				}

				String dkCodeCode = null;
				String dkSyncUrl = null;
				String dkPin = null;

				if (result != null && result.getParsedResponse() instanceof JSONObject) {
					JSONObject dkAuthInfo = (JSONObject) result.getParsedResponse();
					dkCodeCode = UUJson.safeGetString(dkAuthInfo, "Code");
					dkSyncUrl = UUJson.safeGetString(dkAuthInfo, "SyncUrl");
					dkPin = UUJson.safeGetString(dkAuthInfo, "Pin");
				}

				if (dkCodeCode == null || dkSyncUrl == null || dkPin == null) {
					f.b(delegate, null);
					return;
				}

				String dkSyncHostName = dkSyncUrl.replaceAll("https://", "");

				EKFramework.sharedInstance().dkAuthorizeFramework(dkCodeCode, dkSyncHostName, dkPin, (authError) -> {
					f.b(delegate, authError);
				});
			});
		} else {
			f.b(delegate, null);
		}
	}

	@VisibleForTesting
	public void downloadCookies(@Nullable EKSyncSummary syncSummary, @NonNull UUErrorDelegate delegate) {
		getJsonStream(ApiEndpoint.Cookies.toEndpoint(), syncSummary, (error, jsonReader) -> onCookiesDownloaded(delegate, error, jsonReader));
	}

	private void onCookiesDownloaded(@NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable JsonReader jsonReader) {
		if (error == null && jsonReader != null) {
			database.replaceCookies(jsonReader);
		}

		f.b(delegate, error);
	}

	////////////////////////////////////////////////////
	// GENERAL

	private void clearSyncTimestampsForType(@NonNull EKSyncType syncType) {
		switch (syncType) {
			case Full:
				for (EKSyncGroup syncGroup : EKSyncGroup.values()) {
					if (syncGroup == EKSyncGroup.ListingsFull || syncGroup == EKSyncGroup.RosterFull) {
						continue;
					}
					clearLastUpdated(syncGroup);
				}
				database.removeSecureObject(SPSecureStorageKeys.JwtClaimValidStart);
				database.removeSecureObject(SPSecureStorageKeys.JwtClaimValidEnd);
				database.truncateTable(EKMissingRoster.class);
				database.truncateTable(EKMissingListing.class);
				break;

			case Cookies:
				clearLastUpdated(EKSyncGroup.Cookies);
				break;

			case Buyers:
				clearLastUpdated(EKSyncGroup.Buyers);
				break;

			case MyBuyerFeedback:
				clearLastUpdated(EKSyncGroup.MyBuyerFeedback);
				break;

			case Messages:
				clearLastUpdated(EKSyncGroup.Messages);
				break;

			case Showings:
				clearLastUpdated(EKSyncGroup.Showings);
				break;
		}
	}

	/**
	 * Removes the stamp rather than writing 0; both read back as 0 through the default in
	 * lastSyncTime and isGroupDue.
	 */
	public void clearLastUpdated(@NonNull EKSyncGroup syncGroup) {
		UULog.debug(getClass(), "clearLastUpdated", "Clearing last updated for sync group: " + syncGroup.name());
		database.logTrace("EKServer", "Clearing last updated for sync group: " + syncGroup.name());
		database.removeSecureObject(syncGroup.lastUpdatedKey());
	}

	/**
	 * Lets a queued targeted sync mark its group due ahead of time. Initial, Update and Full are
	 * skipped, so Full's wide clear happens only when the Full sync itself starts.
	 */
	public void clearSyncTimestampsForPendingSync(@NonNull EKSyncType syncType) {
		switch (syncType) {
			case Initial:
			case Update:
			case Full:
				break;
			default:
				clearSyncTimestampsForType(syncType);
		}
	}

	public long lastSyncTime(@NonNull EKSyncGroup syncGroup) {
		return database.getSecureLong(syncGroup.lastUpdatedKey(), 0);
	}

	public void clearListingsSyncTimestamps() {
		clearLastUpdated(EKSyncGroup.ListingsFull);
		clearLastUpdated(EKSyncGroup.ListingsDelta);
	}

	public void clearRosterSyncTimestamps() {
		clearLastUpdated(EKSyncGroup.RosterFull);
		clearLastUpdated(EKSyncGroup.RosterDelta);
	}

	/**
	 * Clears the listing, roster and both feedback stamps so the next eligible sync fetches them
	 * again. The gates still apply, so the feedback groups stay off while the buyer module is
	 * disabled.
	 */
	public void handleServiceLevelDowngrade() {
		clearListingsSyncTimestamps();
		clearRosterSyncTimestamps();
		clearLastUpdated(EKSyncGroup.MyBuyerFeedback);
		clearLastUpdated(EKSyncGroup.MyListingsFeedback);
	}

	@Override
	protected void handleAuthorizeSuccess() {
		database.setKeyState(EKKeyState.Active);

		// Delete any legacy databases
		EKLegacyDatabase.safeDeleteAllDatabases(context);
	}

	/**
	 * Any exception from the provider is logged and treated as not foreground.
	 */
	private boolean isAppInForeground() {
		try
		{
			if (appStateProvider != null && appStateProvider.getAppState() == EKAppState.Foreground) {
				return true;
			}
		}

		catch (Exception e)
		{
			UULog.debug(getClass(), "isAppInForeground", e);
		}

		return false;
	}

	/**
	 * Background must be reported explicitly. An unknown state, a null provider or an exception
	 * all count as not background, which lets an Update sync through the background gate.
	 */
	private boolean isAppInBackground() {
		try
		{
			if (appStateProvider != null && appStateProvider.getAppState() == EKAppState.Background) {
				return true;
			}
		}

		catch (Exception e)
		{
			UULog.debug(getClass(), "isAppInBackground", e);
		}

		return false;
	}

	/**
	 * Collects each listing's lag id, asks the database which of them are missing from the roster,
	 * and fetches only those; the download's error is not passed on.
	 */
	private void downloadAgentsForListings(@Nullable EKSyncSummary syncSummary, @NonNull ArrayList<EKListing> listings, @NonNull UUErrorDelegate delegate) {
		final ArrayList<String> lagIds = new ArrayList<>();
		for (EKListing listing : listings) {
			lagIds.add(listing.getLagId());
		}
		final ArrayList<String> missingLagIds = database.missingRosterLagIds(lagIds);
		downloadSingleAgents(syncSummary, missingLagIds, (error) -> f.b(delegate, null));
	}

	/**
	 * The keybox number is always a query argument, and gpsLat and gpsLong are added only when
	 * there is a location. The request carries no summary, so its call record goes only to the
	 * database.
	 */
	public void listDataAtTheDoor(long keyboxNumber, @Nullable Location location, @NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate) {
		final Endpoint endpoint = ApiEndpoint.DataAtTheDoor.toEndpoint();
		endpoint.addQueryStringArgument("keyboxNumber", keyboxNumber);

		if (location != null) {
			endpoint.addQueryStringArgument("gpsLat", location.getLatitude());
			endpoint.addQueryStringArgument("gpsLong", location.getLongitude());
		}

		getObject(EKDataAtTheDoor.class, endpoint, null, (error, dataAtTheDoor) -> onDataAtTheDoorDownloaded(delegate, error, dataAtTheDoor));
	}

	public void listDataAtTheDoor(long keyboxNumber, @NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate) {
		// The location comes from the provider only when one exists and tracking is enabled;
		// otherwise the lookup runs without GPS.
		final Location location = locationProvider == null || !database.isLocationTrackingEnabled() ? null : locationProvider.getLocation();
		listDataAtTheDoor(keyboxNumber, location, delegate);
	}

	@VisibleForTesting
	public void downloadSingleAgents(@Nullable EKSyncSummary summary, @NonNull ArrayList<String> lagIds, @NonNull UUErrorDelegate delegate) {
		if (lagIds.size() == 0) {
			delegate.onCompleted(null);
			return;
		}

		final Endpoint endpoint = ApiEndpoint.RosterMultiple.toEndpoint();
		final JSONArray jsonArray = UUJson.toJsonFromArray(lagIds);

		post(endpoint, jsonArray, new EKRosterResponseParser(false, database), summary, (error, httpResponse) -> onRosterMultipleSynced(lagIds, delegate, error, httpResponse));
	}

	@VisibleForTesting
	public void downloadSingleListings(@Nullable EKSyncSummary summary, @NonNull ArrayList<String> listingIds, @NonNull UUErrorDelegate delegate) {
		if (listingIds.size() == 0) {
			delegate.onCompleted(null);
			return;
		}

		final Endpoint endpoint = ApiEndpoint.ListingMultiple.toEndpoint();
		final JSONArray jsonArray = UUJson.toJsonFromArray(listingIds);

		post(endpoint, jsonArray, new EKListingResponseParser(false, database), summary, (error, httpResponse) -> onListingMultipleSynced(listingIds, delegate, error, httpResponse));
	}

	/**
	 * Data at the door is a chain: download it; when roster support is on, fetch its listings,
	 * load them from the database, fetch missing agents, and fill agents from local storage.
	 * Without roster support the chain stops after the download.
	 */
	private void onDataAtTheDoorDownloaded(@NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate, @Nullable UUError error, @Nullable EKDataAtTheDoor dataAtTheDoor) {
		if (error != null || dataAtTheDoor == null) {
			h.b(delegate, error, dataAtTheDoor);
			return;
		}

		if (!database.isListingRosterSupported()) {
			h.b(delegate, null, dataAtTheDoor);
			return;
		}

		final ArrayList<String> listingIds = dataAtTheDoor.getListingIds();
		downloadSingleListings(null, listingIds, (e2) -> onDataAtTheDoorListingsDownloaded(delegate, dataAtTheDoor, listingIds, e2));
	}

	private void onDataAtTheDoorListingsDownloaded(@NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate, @NonNull EKDataAtTheDoor dataAtTheDoor, @NonNull ArrayList<String> listingIds, UUError error2) {
	    // A listing download error stops the chain before any listings are attached.
	    if (error2 != null) {
			h.b(delegate, error2, dataAtTheDoor);
			return;
	    }

		database.queryFullListings(listingIds, null, (listings) -> onDataAtTheDoorListingsResolved(dataAtTheDoor, delegate, listings));
	}

	private void onDataAtTheDoorListingsResolved(@NonNull EKDataAtTheDoor dataAtTheDoor, @NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate, @Nullable ArrayList<EKListing> listings) {
		dataAtTheDoor.setListings(listings);
		downloadAgentsForListings(null, listings, (error3) -> onDataAtTheDoorListingsLoaded(dataAtTheDoor, delegate, error3));
	}

	private void onDataAtTheDoorListingsLoaded(@NonNull EKDataAtTheDoor dataAtTheDoor, @NonNull UUErrorObjectDelegate<EKDataAtTheDoor> delegate, @Nullable UUError error2) {
		// Each listing that still has no agent after the fetch is looked up in the local roster by
		// its lag id.
		for (EKListing listing : dataAtTheDoor.getListings()) {
			if (listing.getAgent() == null) {
				listing.setAgent(database.findAgent(listing.getLagId()));
			}
		}

		h.b(delegate, null, dataAtTheDoor);
	}

	private void onRosterMultipleSynced(@NonNull ArrayList<String> lagIds, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		database.cleanMissingRoster(lagIds);
		f.b(delegate, error);
	}

	private void onListingMultipleSynced(@NonNull ArrayList<String> listingIds, @NonNull UUErrorDelegate delegate, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		database.cleanMissingListings(listingIds);
		f.b(delegate, error);
	}

	/**
	 * The body is a location JSON object when tracking is enabled and a location is available,
	 * otherwise null; the call carries no summary.
	 */
	public void requestAlert(@NonNull UUErrorDelegate delegate) {
		final boolean locationTrackingEnabled = database.isLocationTrackingEnabled();
		final Location location = locationTrackingEnabled ? locationProvider.getLocation() : null;
		final JSONObject locationJson;

		if (location != null) {
			locationJson = new JSONObject();
			SPJson.safePut(locationJson, location);
		} else {
			locationJson = null;
		}

		final Endpoint endpoint = ApiEndpoint.Alert.toEndpoint();
		post(endpoint, locationJson, null, (error, result) -> f.b(delegate, error));
	}

	/**
	 * Reuses the KeyboxInventory endpoint with lastLogId as a path segment, and parses a single
	 * EKDeviceSnapshot.
	 */
	public void getRemoteKeyboxSnapshot(long lastLogId, @NonNull UUErrorObjectDelegate<EKDeviceSnapshot> delegate) {
		final Endpoint endpoint = ApiEndpoint.KeyboxInventory.toEndpoint();
		endpoint.addQueryPathArgument(String.valueOf(lastLogId));

		getObject(EKDeviceSnapshot.class, endpoint, null, delegate);
	}

	@Override
	protected void saveApiCallSummary(@NonNull SPApiCallSummary apiCallSummary, @Nullable Object caller) {
		if (caller != null && caller instanceof EKSyncSummary) {
			EKSyncSummary summary = (EKSyncSummary) caller;
			apiCallSummary.setGroupId(summary.getGroupId());
			summary.addApiCallSummary(apiCallSummary);
		}

		database.addApiCallSummary(apiCallSummary);
		database.logApiCall(apiCallSummary);
	}

	////////////////////////////////////////////////////
	// TERMS

	public void getKEYServerStatus(@NonNull UUErrorObjectDelegate<JSONObject> delegate) {
		// The three status checks each call ApiStatus, each on a different service.
		final Endpoint endpoint = ApiEndpoint.GetKeyStatus.toEndpoint();
		get(endpoint, delegate);
	}

	public void getAuthServerStatus(@NonNull UUErrorObjectDelegate<UUHttpResponse> delegate) {
		final Endpoint endpoint = ApiEndpoint.GetAuthStatus.toEndpoint();
		get(endpoint, null, delegate);
	}

	/**
	 * The challenge bytes are Base64-encoded into RandomChallenge. Any error, missing response or
	 * non-object body collapses to null, so a caller cannot tell these failures apart.
	 */
	public void getVerifyEncryptedCode(@NonNull String keySerialNumber, @NonNull byte[] challengePhraseBytes, @NonNull UUObjectDelegate delegate) {
		final JSONObject jsonPost = new JSONObject();
		UUJson.safePut(jsonPost, "DeviceSerialNumber", keySerialNumber);
		UUJson.safePut(jsonPost, "RandomChallenge", UUString.byteToBase64String(challengePhraseBytes));

		final Endpoint endpoint = ApiEndpoint.VerifyCode.toEndpoint();

		post(endpoint, jsonPost, null, (error, httpResponse) -> {
			if (error == null && httpResponse != null && httpResponse.getParsedResponse() instanceof JSONObject) {
				final JSONObject jsonResponse = (JSONObject) httpResponse.getParsedResponse();
				l.b(delegate, jsonResponse);
			} else {
				l.b(delegate, null);
			}
		});
	}

	/**
	 * The endpoint host is replaced by the given URL, which is also stored through
	 * setBillPayHostUrl. On failure the value passed on is an SPError built from the response, not
	 * null.
	 */
	public void getBillPayWebPage(@NonNull String url, @NonNull UUObjectDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.BillPay.toEndpoint();
		endpoint.setEndpointHost(url);

		setBillPayHostUrl(url);

		get(endpoint, null, (error, httpResponse) -> {
			if (error == null && httpResponse != null) {
				l.b(delegate, httpResponse.getParsedResponse());
			} else {
				l.b(delegate, SPError.fromHttpResponse(httpResponse));
			}
		});
	}

	/**
	 * Success is judged only by HTTP status 200; the error argument is not checked, so any other
	 * status, or no response, becomes an SPError built from the response.
	 */
	public void generateAuthCode(@NonNull String username, @NonNull String keypin, @NonNull UUErrorDelegate delegate) {
		final JSONObject jsonPost = new JSONObject();
		UUJson.safePut(jsonPost, "searchTerm", username);
		UUJson.safePut(jsonPost, "keypin", keypin);

		final Endpoint endpoint = ApiEndpoint.AuthGenerate.toEndpoint();

		post(endpoint, jsonPost, (error, httpResponse) -> {
			if (httpResponse != null && httpResponse.getHttpResponseCode() == 200) {
				f.b(delegate, null);
			} else {
				f.b(delegate, SPError.fromHttpResponse(httpResponse));
			}
		});
	}

	////////////////////////////////////////////////////
	// KEY

	public void promoUpgradeToProfessional(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		// The financial calls share one pattern: with a stored FinancialApiUrl the call goes
		// straight out; with none, key config is downloaded first to store it. The perform method
		// then reads the URL again and fails with an unexpected-condition error if it is still
		// empty.
		String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");

		// Need to ensure we have the latest financial api url incase it has changed - if we don't have it we'll get the latest
		if (UUString.isEmpty(financialApiAddress)) {
			downloadKeyConfig(null, e -> onPromoChecked(callback, pin, e));
		} else {
			performPromoUpgrade(pin, e -> f.b(callback, e));
		}
	}

	private void onPromoChecked(@NonNull UUErrorDelegate callback, @NonNull String pin, @Nullable UUError error) {
		if (error != null) {
			f.b(callback, error);
		} else {
			performPromoUpgrade(pin, e -> f.b(callback, e));
		}
	}

	/**
	 * The endpoint host is swapped for the financial API address, and the PIN is sent by PUT with
	 * no summary.
	 */
	private void performPromoUpgrade(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		final String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");
		if (UUString.isEmpty(financialApiAddress)) {
			f.b(callback, SPError.fromUnexpectedCondition("Unable to get financial api url"));
			return;
		}

		final Endpoint endpoint = ApiEndpoint.PerformPromoUpgrade.toEndpoint();
		endpoint.setEndpointHost(financialApiAddress);

		final JSONObject jsonUpload = new JSONObject();
		UUJson.safePut(jsonUpload, "PIN", pin);
		put(endpoint, jsonUpload, null, (error, httpResponse) -> f.b(callback, error));
	}

	/**
	 * Same URL check as promoUpgradeToProfessional, ending in a GET parsed as EKUpgradeInfo.
	 */
	public void getPromoInformation(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback) {
		String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");

		// Need to ensure we have the latest financial api url incase it has changed - if we don't have it we'll get the latest
		if (UUString.isEmpty(financialApiAddress)) {
			downloadKeyConfig(null, e -> onPromoInfoChecked(callback, e));
		} else {
			getPromoInfoFromFinancialApi((e, info) -> h.b(callback, e, info));
		}
	}

	private void onPromoInfoChecked(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback, @Nullable UUError error) {
		if (error != null) {
			h.b(callback, error, null);
		} else {
			getPromoInfoFromFinancialApi((e, info) -> h.b(callback, e, info));
		}
	}

	private void getPromoInfoFromFinancialApi(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback) {
		final String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");
		if (UUString.isEmpty(financialApiAddress)) {
			h.b(callback, SPError.fromUnexpectedCondition("Unable to get financial api url"), null);
			return;
		}

		final Endpoint endpoint = ApiEndpoint.GetPromoInfo.toEndpoint();
		endpoint.setEndpointHost(financialApiAddress);
		getObject(EKUpgradeInfo.class, endpoint, null, (error, info) -> h.b(callback, error, info));
	}

	/**
	 * Same URL check and key-config fallback as the promo upgrade, but against the ConfirmUpgrade
	 * endpoint.
	 */
	public void upgradeToProfessional(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");

		// Need to ensure we have the latest financial api url incase it has changed - if we don't have it we'll get the latest
		if (UUString.isEmpty(financialApiAddress)) {
			downloadKeyConfig(null, e -> onUpgradeChecked(callback, pin, e));
		} else {
			performUpgrade(pin, e -> f.b(callback, e));
		}
	}

	private void onUpgradeChecked(@NonNull UUErrorDelegate callback, @NonNull String pin, @Nullable UUError error) {
		if (error != null) {
			f.b(callback, error);
		} else {
			performUpgrade(pin, e -> f.b(callback, e));
		}
	}

	private void performUpgrade(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		final String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");
		if (UUString.isEmpty(financialApiAddress)) {
			f.b(callback, SPError.fromUnexpectedCondition("Unable to get financial api url"));
			return;
		}

		final Endpoint endpoint = ApiEndpoint.PerformUpgrade.toEndpoint();
		endpoint.setEndpointHost(financialApiAddress);

		final JSONObject jsonUpload = new JSONObject();
		UUJson.safePut(jsonUpload, "PIN", pin);
		put(endpoint, jsonUpload, null, (error, httpResponse) -> f.b(callback, error));
	}

	/**
	 * Same pattern as getPromoInformation, against the Upgrade endpoint.
	 */
	public void getUpgradeInformation(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback) {
		String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");

		// Need to ensure we have the latest financial api url incase it has changed - if we don't have it we'll get the latest
		if (UUString.isEmpty(financialApiAddress)) {
			downloadKeyConfig(null, e -> onUpgradeInfoChecked(callback, e));
		} else {
			getUpgradeInfoFromFinancialApi((e, info) -> h.b(callback, e, info));
		}
	}

	private void onUpgradeInfoChecked(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback, @Nullable UUError error) {
		if (error != null) {
			h.b(callback, error, null);
		} else {
			getUpgradeInfoFromFinancialApi((e, info) -> h.b(callback, e, info));
		}
	}

	private void getUpgradeInfoFromFinancialApi(@NonNull UUErrorObjectDelegate<EKUpgradeInfo> callback) {
		final String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");
		if (UUString.isEmpty(financialApiAddress)) {
			h.b(callback, SPError.fromUnexpectedCondition("Unable to get financial api url"), null);
			return;
		}

		final Endpoint endpoint = ApiEndpoint.GetUpgradeInfo.toEndpoint();
		endpoint.setEndpointHost(financialApiAddress);
		getObject(EKUpgradeInfo.class, endpoint, null, (error, info) -> h.b(callback, error, info));
	}

	/**
	 * Same URL check and key-config fallback, ending in the ConfirmDowngrade PUT.
	 */
	public void downgradeToBasic(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");

		// Need to ensure we have the latest financial api url incase it has changed - if we don't have it we'll get the latest
		if (UUString.isEmpty(financialApiAddress)) {
			downloadKeyConfig(null, e -> onDowngradeChecked(callback, pin, e));
		} else {
			performDowngrade(pin, e -> f.b(callback, e));
		}
	}

	private void onDowngradeChecked(@NonNull UUErrorDelegate callback, @NonNull String pin, @Nullable UUError error) {
		if (error != null) {
			f.b(callback, error);
		} else {
			performDowngrade(pin, e -> f.b(callback, e));
		}
	}

	private void performDowngrade(@NonNull String pin, @NonNull UUErrorDelegate callback) {
		final String financialApiAddress = database.getSecureString(EKStorageKeys.FinancialApiUrl, "");
		if (UUString.isEmpty(financialApiAddress)) {
			f.b(callback, SPError.fromUnexpectedCondition("Unable to get financial api url"));
			return;
		}

		final Endpoint endpoint = ApiEndpoint.PerformDowngrade.toEndpoint();
		endpoint.setEndpointHost(financialApiAddress);

		final JSONObject jsonUpload = new JSONObject();
		UUJson.safePut(jsonUpload, "PIN", pin);
		put(endpoint, jsonUpload, null, (error, httpResponse) -> onDowngradePerformed(callback, error, httpResponse));
	}

	/**
	 * After a successful downgrade a Full sync starts with an empty callback; the caller's
	 * callback does not wait for that sync.
	 */
	private void onDowngradePerformed(@NonNull UUErrorDelegate callback, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		if (error == null) {
			updateKey(EKSyncType.Full, "PostDowngradeServiceLevel", (EKSyncSummary summary) -> {});
		}
		f.b(callback, error);
	}

	/**
	 * A PUT with the buyer id as a path segment, and with no body and no summary.
	 */
	public void reinviteBuyer(@NonNull EKBuyer buyer, @NonNull UUErrorDelegate delegate) {
		final Endpoint endpoint = ApiEndpoint.ReInviteBuyer.toEndpoint();
		endpoint.addQueryPathArgument(buyer.getId());

		put(endpoint, null, null, (error, httpResponse) -> f.b(delegate, error));
	}

	/**
	 * An empty email or phone is left out of the body, yet on success both values, even empty
	 * ones, are written into the stored branding.
	 */
	public void uploadKeyholderEmailPhone(@NonNull String email, @NonNull String phone, @NonNull UUErrorObjectDelegate<SPAgentBranding> delegate) {
		final JSONObject jsonPost = new JSONObject();
		if (!UUString.isEmpty(email)) {
			UUJson.safePut(jsonPost, "Email", email);
		}
		if (!UUString.isEmpty(phone)) {
			UUJson.safePut(jsonPost, "Voice", phone);
		}

		final Endpoint endpoint = ApiEndpoint.PostKeyholderEmailPhoneBranding.toEndpoint();
		put(endpoint, jsonPost, null, (error, httpResponse) -> onKeyholderDetailsUpdated(email, phone, delegate, error, httpResponse));
	}

	/**
	 * The stored branding is read before the error check, so on failure the value passed on is the
	 * unchanged stored copy.
	 */
	private void onKeyholderDetailsUpdated(@NonNull String email, @NonNull String phone, @NonNull UUErrorObjectDelegate<SPAgentBranding> delegate, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		final SPAgentBranding branding = database.getCurrentAgentBranding();

		if (error == null && branding != null) {
			branding.setEmail(email);
			branding.setPhone(phone);
			database.saveCurrentAgentBranding(branding);
		}

		h.b(delegate, error, branding);
	}

	/**
	 * Reads the whole file into memory and sends it Base64-encoded, with the text after the last
	 * dot as FileType. For example, photo.jpg gives jpg; a path with no dot gives the whole path,
	 * because lastIndexOf returns -1 and substring starts at 0.
	 */
	public void uploadKeyholderPhoto(@NonNull String photoFilePath, @NonNull UUErrorObjectDelegate<SPAgentBranding> delegate) {
		// Read the photo file
		final File photoFile = new File(photoFilePath);
		final byte[] imageByteData = UUFile.readFile(photoFile);
		final String imageEncodedData = UUString.byteToBase64String(imageByteData);
		final String fileExtension = photoFilePath.substring(photoFilePath.lastIndexOf(".") + 1);

		final JSONObject jsonUpload = new JSONObject();
		UUJson.safePut(jsonUpload, "PhotoData", imageEncodedData);
		UUJson.safePut(jsonUpload, "FileType", fileExtension);

		final Endpoint endpoint = ApiEndpoint.PostKeyholderBranding.toEndpoint();
		post(endpoint, jsonUpload, null, (error, httpResponse) -> onKeyholderPhotoUploaded(imageByteData, delegate, error, httpResponse));
	}

	/**
	 * On success the new HeadshotPhotoURL is saved in the branding, and the uploaded bytes are put
	 * into UUDataCache under that URL.
	 */
	private void onKeyholderPhotoUploaded(@NonNull byte[] imageByteData, @NonNull UUErrorObjectDelegate<SPAgentBranding> delegate, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		SPAgentBranding branding = database.getCurrentAgentBranding();

		if (error == null && httpResponse != null && branding != null && httpResponse.getParsedResponse() instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) httpResponse.getParsedResponse();
			final String photoUrl = UUJson.safeGetString(jsonObject, "HeadshotPhotoURL");
			branding.setPhotoUrl(photoUrl);
			UUDataCache.sharedInstance().setData(imageByteData, photoUrl);
			database.saveCurrentAgentBranding(branding);
		}

		h.b(delegate, error, branding);
	}

	public void changePin(@NonNull String oldPin, @NonNull String newPin, @NonNull UUErrorDelegate callback) {
		final JSONObject jsonUpload = new JSONObject();
		UUJson.safePut(jsonUpload, "OldPIN", oldPin);
		UUJson.safePut(jsonUpload, "NewPIN", newPin);

		final Endpoint endpoint = ApiEndpoint.ChangePin.toEndpoint();
		put(endpoint, jsonUpload, null, (error, httpResponse) -> onPinChanged(callback, error, httpResponse));
	}

	/**
	 * After a successful change the Cookies stamp is cleared and the cookies deleted, then an
	 * Update sync runs. Since Cookies is now due, that sync fetches cookies again. The callback
	 * waits for that sync and takes the error from its summary.
	 */
	private void onPinChanged(@NonNull UUErrorDelegate callback, @Nullable UUError error, @Nullable UUHttpResponse httpResponse) {
		if (error == null) {
			clearLastUpdated(EKSyncGroup.Cookies);
			database.deleteAllCookies();
			updateKey(EKSyncType.Update, "PostChangePin", (EKSyncSummary summary) -> f.b(callback, summary != null ? summary.getError() : null));
		} else {
			f.b(callback, error);
		}
	}

	public void getHomeTourServerStatus(@NonNull UUErrorObjectDelegate<JSONObject> delegate) {
		final Endpoint endpoint = ApiEndpoint.GetHomeTourStatus.toEndpoint();
		get(endpoint, delegate);
	}

////////////////////////////////////////////////////

	private enum ApiEndpoint {

		/**
		 * Each constant gives a service name, API version, path and the service levels allowed to
		 * call it, which toEndpoint passes to buildEndpoint. Some paths serve several calls by
		 * HTTP method: KeyboxInventory backs the inventory GET, the upload POST and the snapshot
		 * GET with a path argument.
		 */
		Cookies("auth", 1, "Key/Cookies", ALL_SERVICE_LEVELS),
		ChangePin("auth", 1, "Key/ChangePin", ALL_SERVICE_LEVELS),
		GetCbsCodes("auth", 1, "KeyBox/CBS", NMA_SERVICE_LEVEL),
		/**
		 * BillPay has an empty service and path; getBillPayWebPage sets its host from the caller's
		 * URL.
		 */
		BillPay("", 1, "", BASIC_PRO_SERVICE_LEVEL),
		VerifyCode("auth", 1, "KeyBox/VerifyCode", ALL_SERVICE_LEVELS),
		KeyConfig("key", 3, "Key/KeyConfig", ALL_SERVICE_LEVELS),
		PostKeyholderBranding("key", 1, "Key/KeyholderBranding", BASIC_PRO_SERVICE_LEVEL),
		AuthGenerate("key", 1, "Auth/Generate", ALL_SERVICE_LEVELS),
		PostKeyholderEmailPhoneBranding("key", 1, "Key/UpdateKeyHolderDetails", BASIC_PRO_SERVICE_LEVEL),
		Alert("key", 1, "Key/Alert", BASIC_PRO_SERVICE_LEVEL),
		/**
		 * UploadTracking and Showing share the Showing path and version 4; uploadTracking posts to
		 * it and downloadShowings reads from it.
		 */
		UploadTracking("key", 4, "Showing", ALL_SERVICE_LEVELS),
		DataAtTheDoor("key", 1, "Showing/DataAtTheDoor", BASIC_PRO_SERVICE_LEVEL),
		Messages("key", 1, "Key/Messages", BASIC_PRO_SERVICE_LEVEL),
		KeyboxInventory("key", 1, "Keybox", BASIC_PRO_SERVICE_LEVEL),
		Showing("key", 4, "Showing", BASIC_PRO_SERVICE_LEVEL),
		ShowingFeedback("key", 1, "Showing/Feedback", BASIC_PRO_SERVICE_LEVEL),
		UploadLog("key", 3, "Log/Key", ALL_SERVICE_LEVELS),
		UploadKeyboxLog("key", 4, "Log/Keybox", ALL_SERVICE_LEVELS),

		InviteBuyer("hometour", 1,"HomeTour/Invite", PRO_SERVICE_LEVEL),
		UpdateBuyer("hometour", 1, "HomeTour/Update", PRO_SERVICE_LEVEL),
		Buyer("hometour", 1, "HomeTour", PRO_SERVICE_LEVEL),
		ReInviteBuyer("hometour", 1, "HomeTour/ReInvite", PRO_SERVICE_LEVEL),
		MyBuyersFeedback("hometour", 1, "HomeTourFeedback/ShowingAgent", PRO_SERVICE_LEVEL),
		MyListingsFeedback("hometour", 1, "HomeTourFeedback/ListingAgent", PRO_SERVICE_LEVEL),
		RecommendListings("hometour", 1,"AgentRecommendation/Add", PRO_SERVICE_LEVEL),

		RosterDownload("listingroster", 1, "Roster/Download", PRO_SERVICE_LEVEL),
		RosterMultiple("listingroster", 1, "Roster/SelectedRosters", BASIC_PRO_SERVICE_LEVEL),
		ListingDownload("listingroster", 1, "Listing/Download", PRO_SERVICE_LEVEL),
		ListingMultiple("listingroster", 1, "Listing/SelectedListings", BASIC_PRO_SERVICE_LEVEL),

		/**
		 * The financial endpoints get their host at call time from the stored FinancialApiUrl
		 * through setEndpointHost.
		 */
		GetUpgradeInfo("KeyFinancialAPI", 1, "Key/Upgrade", BASIC_SERVICE_LEVEL),
		PerformUpgrade("KeyFinancialAPI", 1, "Key/ConfirmUpgrade", BASIC_SERVICE_LEVEL),
		PerformDowngrade("KeyFinancialAPI", 1, "Key/ConfirmDowngrade", PRO_SERVICE_LEVEL),
		GetPromoInfo("KeyFinancialAPI", 2, "Key/Promotion", BASIC_SERVICE_LEVEL),
		PerformPromoUpgrade("KeyFinancialAPI", 2, "Key/ConfirmPromotion", BASIC_SERVICE_LEVEL),

		DKAuthorizationInformation("auth", 8, "Key/CoreAuthCode", ALL_SERVICE_LEVELS),
		GetAuthStatus("auth", 1, "ApiStatus", ALL_SERVICE_LEVELS),
		GetKeyStatus("key", 1, "ApiStatus", ALL_SERVICE_LEVELS),
		GetHomeTourStatus("hometour", 1, "ApiStatus", ALL_SERVICE_LEVELS)

		;

		/**
		 * Set once in the constructor and read only by toEndpoint.
		 */
		private String service;
		private int version;
		private String path;
		private SPServiceLevel[] serviceLevels;

		ApiEndpoint(@NonNull String service, int version, @NonNull String path, @NonNull SPServiceLevel[] serviceLevels) {
			this.service = service;
			this.version = version;
			this.path = path;
			this.serviceLevels = serviceLevels;
		}

		Endpoint toEndpoint() {
			return buildEndpoint(service, version, path, serviceLevels);
		}
	}
}
