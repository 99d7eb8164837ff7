/*
 * Stores the app's local data: a database with tables for key cookies, tracking records, keybox
 * snapshots and logs, listings, the agent roster, buyers, feedback and showings, plus a separate
 * config database for typed key/value settings. Most setting getters read configDb with a fixed
 * default and do not write that default back; keyState is the exception. Many list and page
 * methods return results through UU delegates, and several public methods move their work onto a
 * background thread first, so their callbacks run there. Listing and roster searches copy matching
 * rows into splisting_search or ekagent_search and page from that copy, and the static last-search
 * signatures decide when it is rebuilt. Listing queries call ensureListingTable first, because the
 * splisting columns come from stored field headers.
 */
package com.brivono.fs.ekey.framework.data;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brivono.fs.ekey.framework.EKFramework;
import com.brivono.fs.ekey.framework.api.EKSyncGroup;
import com.brivono.fs.ekey.framework.core.EKCookieParser;
import com.brivono.fs.ekey.framework.core.EKCookieType;
import com.brivono.fs.ekey.framework.core.EKKeyState;
import com.brivono.fs.ekey.framework.core.EKLocationProvider;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.core.EKUpdateCode;
import com.brivono.fs.ekey.framework.data.models.EKAgent;
import com.brivono.fs.ekey.framework.data.models.EKBuyer;
import com.brivono.fs.ekey.framework.data.models.EKBuyerFeedback;
import com.brivono.fs.ekey.framework.data.models.EKCbsCode;
import com.brivono.fs.ekey.framework.data.models.EKCommandLog;
import com.brivono.fs.ekey.framework.data.models.EKCookie;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKDeviceInventory;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshot;
import com.brivono.fs.ekey.framework.data.models.EKDeviceSnapshotSummary;
import com.brivono.fs.ekey.framework.data.models.EKEndShowingTracking;
import com.brivono.fs.ekey.framework.data.models.EKListing;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateCategoryRating;
import com.brivono.fs.ekey.framework.data.models.EKListingAggregateFeedback;
import com.brivono.fs.ekey.framework.data.models.EKListingCategoryRating;
import com.brivono.fs.ekey.framework.data.models.EKListingSearch;
import com.brivono.fs.ekey.framework.data.models.EKListingSearchInput;
import com.brivono.fs.ekey.framework.data.models.EKMessage;
import com.brivono.fs.ekey.framework.data.models.EKMissingListing;
import com.brivono.fs.ekey.framework.data.models.EKMissingRoster;
import com.brivono.fs.ekey.framework.data.models.EKShowing;
import com.brivono.fs.ekey.framework.data.models.EKShowingFeedback;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerCheckedSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerFeedbackGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKBuyerSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingAggregateRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingFeedbackGroup;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingRatingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSavedSearchSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKListingSummary;
import com.brivono.fs.ekey.framework.data.models.derived.EKShowingSummary;
import com.brivono.fs.ekey.framework.device.EKDeviceCommMode;
import com.brivono.fs.ekey.framework.device.EKDeviceMemorySnapshot;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReason;
import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;
import com.brivono.fs.trframework.DKDownloadType;
import com.brivono.fs.trframework.DKTracking;
import com.brivono.fs.trframework.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import supra.framework.SPError;
import supra.framework.SPLogLevel;
import supra.framework.SPLogStorage;
import supra.framework.SPMetric;
import supra.framework.SPServiceLevel;
import supra.framework.core.SPDate;
import supra.framework.db.SPAgentBranding;
import supra.framework.db.SPApiCallSummary;
import supra.framework.db.SPConfigDb;
import supra.framework.db.SPListing;
import supra.framework.db.SPListingFieldHeader;
import supra.framework.db.SPListingResponse;
import supra.framework.db.SPLogDb;
import supra.framework.db.SPLogEntry;
import supra.framework.db.SPQueryPageRequest;
import supra.framework.db.SPQueryPageResult;
import supra.framework.db.SPSQLCipherDatabase;
import supra.framework.db.SPSecureStorage;
import supra.framework.db.SPSecureStorageKeys;
import supra.framework.logging.SPLog;

import uu.toolbox.core.UUDate;
import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.core.UUListDelegate;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.l;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUDatabase;
import uu.toolbox.data.UUSQLiteDatabase;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlArgs;
import uu.toolbox.data.UUSqlSort;
import uu.toolbox.logging.UULog;

/**
 * Implements the cookie, tracking and secure-storage interfaces. Every secure getter and setter
 * below forwards to configDb, so settings live apart from the main database's tables and survive
 * truncating those tables.
 */
public class EKDatabase extends SPSQLCipherDatabase implements EKCookieStorage, EKTrackingStorage, SPSecureStorage {

    /**
     * Caps how many rows one listing search copies from splisting into splisting_search, so a
     * broad search pages through at most 1000 listings.
     */
    public static final int kMaxListingResultCount = 1000;

    private SPConfigDb configDb;
    /**
     * Shared log storage from SPLog. The log, truncate, count and list methods below forward to it
     * without holding any log state of their own.
     */
    private SPLogDb logDb;
    /**
     * Both fields are static, so every EKDatabase instance shares them; a later page of a search
     * equal to the stored signature skips rebuilding its search table while that table exists,
     * even when another instance built it.
     */
    private static String lastRosterSearch;
    private static String lastListingSearch;
    /**
     * Source of the device location for new trackings. attachLocation reads it only when location
     * tracking is enabled.
     */
    private EKLocationProvider locationProvider;

    //region Constructor
    public EKDatabase(@NonNull Context context, @NonNull EKLocationProvider locationProvider) {
        // The schema object passed to the superclass defines the main tables. The config database
        // and log storage are set up afterwards, so the superclass constructor runs before either
        // of them exists.
        super(context, new EKDatabaseSchema());
        this.configDb = new SPConfigDb(context, "EKDatabase");
        this.logDb = SPLog.sharedLogStorage();
        this.locationProvider = locationProvider;
    }
    //endregion

    //region Error handling
    @Override
    protected void handlePostUpgrade(@NonNull UUSQLiteDatabase db, int oldVersion, int newVersion) {
        super.handlePostUpgrade(db, oldVersion, newVersion);

        // Runs only for a 2 to 3 upgrade, and only when the device session summary table still
        // reports a rowid column. The statements from EKDeviceSessionSummary.Sql are executed one
        // at a time in list order.
        if (oldVersion == 2 && newVersion == 3 && hasRowIdColumn(db)) {
            UULog.debug(getClass(), "handlePostUpgrade", "Fixing device session summary table.");
            for (String sql : EKDeviceSessionSummary.Sql.buildRowIdFixSql(newVersion)) {
                UULog.debug(getClass(), "handlePostUpgrade", sql);
                db.execSQL(sql, null);
            }
        }
    }

    /**
     * After the superclass creates the schema, the agent full-text table and its triggers are
     * added. The roster search reads ekagent_fts, so a fresh database needs these statements
     * before any roster query.
     */
    @Override
    protected void handlePostCreate(@NonNull UUSQLiteDatabase db, int newVersion) {
        super.handlePostCreate(db, newVersion);

        ArrayList<String> statements = new ArrayList<>();
        // Every created version of 1 or more gets the agent FTS statements, built for the version
        // being created.
        if (newVersion >= 1) {
            statements.addAll(EKAgent.Sql.buildCreateFtsTableAndTriggersLines(newVersion));
        }

        for (String statement : statements) {
            UULog.debug(getClass(), "handleCreate", statement);
            db.execSQL(statement, null);
        }
    }

    /**
     * Asks the table for a column literally named "rowid"; handlePostUpgrade uses the answer to
     * decide whether the 2 to 3 statements run.
     */
    private boolean hasRowIdColumn(@NonNull UUSQLiteDatabase db) {
        return doesColumnExist(db, new EKDeviceSessionSummary().getTableName(), "rowid");
    }

    /**
     * Responds to corruption by removing the last-updated key of every EKSyncGroup from secure
     * storage. The sync state then no longer carries a stored timestamp for any group.
     */
    @Override
    protected void handleDatabaseCorruption(@Nullable UUSQLiteDatabase db) {
        try {
            UULog.debug(getClass(), "handleDatabaseCorruption", "Clearing all sync timestamps");

            EKSyncGroup[] groups = EKSyncGroup.values();
            for (EKSyncGroup group : groups) {
                this.removeSecureObject(group.lastUpdatedKey());
            }
        } catch (Exception c) {
            // Any failure while clearing the timestamps is only logged, so corruption handling
            // never throws from here.
            UULog.debug(getClass(), "handleDatabaseCorruption", c);
        }
    }
    //endregion

    //region API table methods
    @Nullable
    public EKAgent findAgent(@Nullable String lagId) {
        // A null or empty agent id returns null at once, without running a query.
        if (UUString.isEmpty(lagId)) {
            return null;
        }
        EKAgent agent = new EKAgent(lagId);
        // Builds a throwaway EKAgent only to get the primary-key where clause and its args for
        // this id, then returns the single matching row, or null when there is none.
        EKAgent result = querySingleObject(EKAgent.class, agent.getPrimaryKeyWhereClause(),
                agent.getPrimaryKeyWhereArgs(), null);
        return result;
    }
    //endregion

    //region Listings
    public int countListings() {
        return count(SPListing.class);
    }
    //endregion

    //region Roster
    public int countRoster() {
        return count(EKAgent.class);
    }

    /**
     * Loads the searchable field headers through the filter from SPListingFieldHeader.Sql, sorted
     * by sort_order, and hands the list to the delegate.
     */
    public void listSearchableFieldHeaders(@NonNull final UUListDelegate<SPListingFieldHeader> delegate) {
        UUSqlArgs where = SPListingFieldHeader.Sql.searchableFieldHeaderArgs();
        queryMultipleObjects(SPListingFieldHeader.class, where.where, where.whereArgs, "sort_order", null, delegate);
    }

    /**
     * Creates the listing table and its FTS table from the given headers, and drops both first
     * when forceRebuild is true. Without force and with splisting already present, only the column
     * map is updated and no SQL runs.
     */
    public void buildListingTableIfNeeded(@NonNull ArrayList<SPListingFieldHeader> fieldHeaders, boolean forceRebuild) {
        // Update the column map before building the table.
        SPListing.updateColumnMap(fieldHeaders);

        // A forced rebuild drops the existing tables first; otherwise the tables are only created when missing.
        boolean requiresDropTables = forceRebuild;
        // A forced rebuild always recreates. Otherwise the tables are created only when splisting
        // is missing, so an existing table keeps its columns.
        boolean requiresCreateTables = forceRebuild || !doesTableExist("splisting");

        ArrayList<String> lines = new ArrayList<>();

        // Both the main table and splisting_fts are dropped, so the FTS table and its triggers are
        // rebuilt together with the new columns.
        if (requiresDropTables) {
            lines.add(UUSql.buildDropTableSql("splisting"));
            lines.add(UUSql.buildDropTableSql("splisting_fts"));
        }

        // The create statements use the current database version, so the table matches the column
        // definitions of that version.
        if (requiresCreateTables) {
            int version = getDatabaseVersion();

            String createTable = UUSql.buildCreateSql(new SPListing(), version);
            lines.add(createTable);

            ArrayList<String> indexStatements = SPListing.Sql.buildCreateFtsTableAndTriggersLines(version);
            lines.addAll(indexStatements);
        }

        // All statements run as one ordered batch: drops first, then the create, then the FTS
        // table and triggers.
        execSqlLines(lines);
    }

    /**
     * Makes sure splisting exists and the SPListing column map is loaded before any query on it.
     * Callers of listing queries invoke this first.
     */
    private void ensureListingTable() {
        if (!SPListing.areColumnDefsInitialized()) {
            ArrayList<SPListingFieldHeader> fieldHeaders = queryMultipleObjects(SPListingFieldHeader.class, null, null, "sort_order", null);
            buildListingTableIfNeeded(fieldHeaders, false);
        }

        // Runs when splisting is still missing after the first step, such as when no field headers
        // are stored yet. The table is then built from SPListing's fixed headers, which also
        // replaces the column map.
        if (!doesTableExist("splisting")) {
            ArrayList<SPListingFieldHeader> fieldHeaders = SPListing.fixedFieldHeaders();
            buildListingTableIfNeeded(fieldHeaders, false);
        }
    }

    /**
     * Deletes agents whose agent_id is in the list, passing false as the last argument to delete.
     */
    public void deleteRosterBatch(@NonNull ArrayList<String> lagIds) {
        // An empty list returns early, so no IN clause with zero values is ever built.
        if (lagIds.size() == 0) {
            return;
        }

        UUSqlArgs whereArgs = UUSql.formatWhereInClause("agent_id", lagIds);
        delete("ekagent", whereArgs.where, whereArgs.whereArgs, false);
    }
    //endregion

    //region Agent branding
    public void saveCurrentAgentBranding(@NonNull SPAgentBranding agentBranding) {
        setJsonObject(SPSecureStorageKeys.AgentBranding, agentBranding);
    }

    /**
     * Branding is stored as a JSON object under one secure key, and null is returned when nothing
     * is stored there.
     */
    @Nullable
    public SPAgentBranding getCurrentAgentBranding() {
        return getJsonObject(SPAgentBranding.class, SPSecureStorageKeys.AgentBranding);
    }
    //endregion

    //region Debug
    public boolean isDebugEnabled() {
        // Reads the debug flag stored under the JWT claim key; it is false when the flag has never
        // been stored.
        return getSecureBoolean(SPSecureStorageKeys.JwtClaimDebugEnabled, false);
    }
    //endregion

    //region Client settings
    public boolean isAutomaticUpdateEnabled() {
        // Each client toggle in this region defaults to true when nothing is stored, so a fresh
        // install has every toggle on until a setter stores false.
        return getSecureBoolean(EKStorageKeys.AutomaticUpdateEnabled, true);
    }

    public void setAutomaticUpdateEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.AutomaticUpdateEnabled, value);
    }

    public boolean isLocationTrackingEnabled() {
        // attachLocation checks this flag on every tracking, so turning it off stops locations
        // from being added to new trackings right away.
        return getSecureBoolean(EKStorageKeys.LocationTrackingEnabled, true);
    }

    public void setLocationTrackingEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.LocationTrackingEnabled, value);
    }

    public boolean isDownloadListingsEnabled() {
        return getSecureBoolean(EKStorageKeys.DownloadListingsEnabled, true);
    }

    public void setDownloadListingsEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.DownloadListingsEnabled, value);
    }

    public boolean isDownloadRosterEnabled() {
        return getSecureBoolean(EKStorageKeys.DownloadRosterEnabled, true);
    }

    public void setDownloadRosterEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.DownloadRosterEnabled, value);
    }

    public boolean isNotificationsEnabled() {
        return getSecureBoolean(EKStorageKeys.NotificationsEnabled, true);
    }

    public void setNotificationsEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.NotificationsEnabled, value);
    }

    public boolean isAudioFeedbackEnabled() {
        return getSecureBoolean(EKStorageKeys.AudioFeedbackEnabled, true);
    }

    public void setAudioFeedbackEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.AudioFeedbackEnabled, value);
    }

    public boolean isVibrateFeedbackEnabled() {
        return getSecureBoolean(EKStorageKeys.VibrateFeedbackEnabled, true);
    }

    public void setVibrateFeedbackEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.VibrateFeedbackEnabled, value);
    }

    public int getBackreadCount() {
        // Defaults to 0 when no backread count is stored; this class has no setter for it.
        return getSecureInt(EKStorageKeys.BackreadCount, 0);
    }
    //endregion

    //region Key state
    @NonNull
    public EKKeyState keyState() {
        // A missing value, or one that EKKeyState.fromString cannot parse, gives NotAuthorized.
        EKKeyState state = EKKeyState.fromString(getSecureString(EKStorageKeys.KeyState, null));
        // The fallback is written back, so later calls read a stored NotAuthorized instead of
        // computing the default again.
        if (state == null) {
            state = EKKeyState.NotAuthorized;
            setKeyState(state);
        }
        return state;
    }

    public void setKeyState(@NonNull EKKeyState state) {
        setSecureString(EKStorageKeys.KeyState, state.name());
    }
    //endregion

    //region Buyer module enabled
    public boolean isBuyerModuleEnabled() {
        // Buyer module, CBS input, upgrade and promo flags default to false, while listing roster
        // support defaults to true.
        return getSecureBoolean(EKStorageKeys.BuyerModuleEnabled, false);
    }

    public void setBuyerModuleEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.BuyerModuleEnabled, value);
    }

    public boolean isListingRosterSupported() {
        return getSecureBoolean(EKStorageKeys.ListingRosterSupported, true);
    }

    public void setListingRosterSupported(boolean value) {
        setSecureBoolean(EKStorageKeys.ListingRosterSupported, value);
    }

    public boolean isCbsInputEnabled() {
        // Input counts as enabled whenever the configuration cookie requires CBS, even when the
        // stored flag is false. So setCbsInputEnabled(false) cannot turn it off while the cookie
        // requires it.
        return requireCbsInput() || getSecureBoolean(EKStorageKeys.CbsInputEnabled, false);
    }

    public void setCbsInputEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.CbsInputEnabled, value);
    }
    //endregion

    //region Upgrade
    public boolean isUpgradeToProEnabled() {
        return getSecureBoolean(EKStorageKeys.UpgradeToProEnabled, false);
    }

    public void setUpgradeToProEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.UpgradeToProEnabled, value);
    }
    //endregion

    //region Remote programming
    public boolean isPromoModeEnabled() {
        return getSecureBoolean(EKStorageKeys.PromoModeEnabled, false);
    }

    public void setPromoModeEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.PromoModeEnabled, value);
    }
    //endregion

    //region Comm mode
    @NonNull
    public EKDeviceCommMode getDeviceCommMode() {
        // The stored value is the enum name written by setDeviceCommMode. Anything missing or
        // unknown maps to Dual, and that fallback is not stored.
        String stringValue = getSecureString(EKStorageKeys.DeviceCommMode, null);
        EKDeviceCommMode value = EKDeviceCommMode.fromString(stringValue);
        if (value == null) {
            // Default to dual mode
            value = EKDeviceCommMode.Dual;
        }
        return value;
    }

    public void setDeviceCommMode(@NonNull EKDeviceCommMode value) {
        setSecureString(EKStorageKeys.DeviceCommMode, value.name());
    }
    //endregion

    //region SV address
    @Nullable
    public String getSuprawebUrl() {
        return getSecureString(EKStorageKeys.SuprawebUrl, null);
    }

    public void setSupraWebUrl(@Nullable String url) {
        setSecureString(EKStorageKeys.SuprawebUrl, url);
    }
    //endregion

    //region Auto sync
    public int getAutoSyncJobFrequency() {
        // Defaults to 15 when no frequency has been stored.
        return getSecureInt(EKStorageKeys.AutoSyncJobFrequency, 15);
    }

    public void setAutoSyncJobFrequency(int value) {
        setSecureInt(EKStorageKeys.AutoSyncJobFrequency, value);
    }
    //endregion

    //region SPP connection delay
    public long getSppConnectDelay() {
        // Defaults to 2000 when no delay has been stored.
        return getSecureLong(EKStorageKeys.SppConnectDelay, 2000);
    }

    public void setSppConnectDelay(long value) {
        this.setSecureLong(EKStorageKeys.SppConnectDelay, value);
    }
    //endregion

    //region Update code timestamp
    public long getUpdateCodeTimestamp() {
        // Returns -1 when no update code timestamp is stored; isUpdateCodeUpdatedForToday uses -1
        // to mean never updated.
        return getSecureLong(EKStorageKeys.UpdateCodeTimestamp, -1);
    }

    public boolean isUpdateCodeUpdatedForToday() {
        boolean result = false;
        long timestamp = getUpdateCodeTimestamp();
        // A stored timestamp counts only when it falls on the current day in the device's default
        // time zone, so a code applied yesterday returns false after midnight.
        if (timestamp != -1) {
            result = UUDate.isToday(timestamp, TimeZone.getDefault());
        }

        return result;
    }
    //endregion

    //region Key updated
    public boolean isKeyUpdated() {
        // The key counts as updated when the configuration cookie's window covers the current
        // time, or else when an update code was applied today.
        if (isConfigCookieUpdated()) {
            return true;
        }

        return isUpdateCodeUpdatedForToday();
    }

    public boolean isConfigCookieUpdated() {
        Pair<Long, Long> window = getKeyConfigExpirationWindow();
        if (window == null) {
            return false;
        }

        boolean result = false;
        // The window check uses the device clock in UTC milliseconds against both bounds of the
        // cookie window.
        long now = System.currentTimeMillis();
        UULog.debug(getClass(), "isKeyUpdated", "CookieStart: " + UUDate.formatUtcRfc3999JavaDate(window.first) +
                ", CookieEnd: " + UUDate.formatUtcRfc3999JavaDate(window.second) +
                ", UTCNow: " + UUDate.formatUtcRfc3999JavaDate(now));
        // Both ends are inclusive. For a window of 1000 to 2000, a now of 2000 gives true and a
        // now of 2001 gives false.
        if (now >= window.first && now <= window.second) {
            result = true;
        }
        return result;
    }

    @Nullable
    public Pair<Long, Long> getKeyConfigExpirationWindow() {
        // Returns null when the configuration cookie is missing, has no data, or the parser yields
        // no window.
        EKCookie cookie = getFirstCookieOfType(EKCookieType.Configuration);
        if (cookie == null) {
            return null;
        }

        byte[] cookieBytes = cookie.getData();
        if (cookieBytes == null) {
            return null;
        }

        Pair<Long, Long> window = EKCookieParser.getExpirationWindow(cookieBytes);
        if (window == null) {
            return null;
        }

        // A window with either bound null is treated as no window at all, so callers always get
        // both values or null.
        if (window.first == null || window.second == null) {
            return null;
        }

        return window;
    }
    //endregion

    //region Services
    @NonNull
    public SPServiceLevel getServiceLevel() {
        // An unknown or missing service level claim maps to Basic.
        String serviceLevel = getSecureString(SPSecureStorageKeys.JwtClaimServiceLevel, null);
        SPServiceLevel result = SPServiceLevel.fromString(serviceLevel);
        if (result == null) {
            result = SPServiceLevel.Basic;
        }
        return result;
    }

    public void handleServiceLevelDowngrade() {
        // Truncates nine tables: missing listings, listings, missing roster, agents, buyers, buyer
        // feedback, category ratings, aggregate feedback and aggregate category ratings. Cookies,
        // trackings, keybox snapshots, messages and showings are left as they are.
        truncateTable(EKMissingListing.class);
        truncateTable(SPListing.class);

        truncateTable(EKMissingRoster.class);
        truncateTable(EKAgent.class);
        truncateTable(EKBuyer.class);

        truncateTable(EKBuyerFeedback.class);
        truncateTable(EKListingCategoryRating.class);
        truncateTable(EKListingAggregateFeedback.class);
        truncateTable(EKListingAggregateCategoryRating.class);
    }

    public boolean isServiceLevelNonMember() {
        return getServiceLevel().isServiceLevelNonMember();
    }
    //endregion

    //region Listing
    public boolean mergeFieldHeaders(boolean forceRebuild, @NonNull SPListingResponse response) {
        String version = getFieldHeaderVersion();
        int headerCount = count(SPListingFieldHeader.class);

        // Skips the replace only when three things hold: the stored version equals the response
        // version, the header count matches, and no rebuild is forced. For example, stored "7"
        // with 40 headers and a response of "7" with 40 headers returns false, while 41 headers
        // replaces them.
        if (UUString.areEqual(version, response.getVersion()) && headerCount == response.getFieldHeaders().size()
                && !forceRebuild) {
            return false;
        }

        // Headers are replaced before the version is saved. A failure between the two leaves the
        // old version stored, so the next comparison still sees a difference.
        bulkReplace(SPListingFieldHeader.class, response.getFieldHeaders(), false);
        setFieldHeaderVersion(response.getVersion());
        return true;
    }

    public void clearLocalModifiedTime(@NonNull EKBuyer buyer) {
        // Clearing local_modified_time by rowid removes the buyer from listLocalChangedBuyers and
        // hasLocalBuyerModifications.
        execSql("UPDATE ekbuyer SET local_modified_time = NULL WHERE rowid = ?", new Object[] { String.valueOf(buyer.getRowId()) });
    }
    //endregion

    //region Location
    public long getLastPermissionRequestTime() {
        // Returns 0 when the permission has never been requested.
        long requestTime = getSecureLong(EKStorageKeys.LastLocationPermissionsAskTime, 0);
        return requestTime;
    }

    public void setLastLocationPermissionRequestTime(long requestTime) {
        setSecureLong(EKStorageKeys.LastLocationPermissionsAskTime, requestTime);
    }

    public void setLocationPermissionRequestFrequencey(long timeSinceRequest) {
        setSecureLong(EKStorageKeys.LocationPermissionRequestFrequency, timeSinceRequest);
    }

    public long getLocationPermissionRequestFrequency() {
        // The default of 2592000000 ms is 30 days (2592000000 / 86400000).
        long requestFrequency = getSecureLong(EKStorageKeys.LocationPermissionRequestFrequency, 2592000000L);
        return  requestFrequency;
    }

    private void attachLocation(@NonNull EKTracking tracking) {
        // Each guard returns without changes: no provider, tracking disabled, or no current
        // location. The tracking then keeps whatever location fields it already had.
        if (locationProvider == null) {
            return;
        }

        if (this.isLocationTrackingEnabled() == false) {
            return;
        }

        Location location = locationProvider.getLocation();
        if (location == null) {
            return;
        }

        tracking.setLocation(location);
    }
    //endregion

    //region Version
    @NonNull
    public String getFieldHeaderVersion() {
        // A null version becomes "", so the result is never null for mergeFieldHeaders'
        // comparison.
        String fieldHeaderVersion = getSecureString(EKStorageKeys.FieldHeaderVersion, null);
        if (fieldHeaderVersion == null) {
            fieldHeaderVersion = "";
        }
        return fieldHeaderVersion;
    }

    public void setFieldHeaderVersion(@NonNull String value) {
        setSecureString(EKStorageKeys.FieldHeaderVersion, value);
    }
    //endregion

    //region Logging
    public SPLogStorage getLogStorage() {
        // Returns the shared log storage itself, not a copy.
        return logDb;
    }

    /**
     * Each log level method below forwards tag and message to logDb unchanged.
     */
    public void logTrace(@NonNull String tag, @NonNull String message) {
        logDb.logTrace(tag, message);
    }

    public void logDebug(@NonNull String tag, @NonNull String message) {
        logDb.logDebug(tag, message);
    }

    public void logInfo(@NonNull String tag, @NonNull String message) {
        logDb.logInfo(tag, message);
    }

    public void logWarning(@NonNull String tag, @NonNull String message) {
        logDb.logWarning(tag, message);
    }

    public void logError(@NonNull String tag, @NonNull String message) {
        logDb.logError(tag, message);
    }

    public void logFatal(@NonNull String tag, @NonNull String message) {
        logDb.logFatal(tag, message);
    }

    public void truncateLogs() {
        // Passes 7 as the age argument to truncateOldLogs.
        logDb.truncateOldLogs(7);
    }

    public boolean hasLogsToUpload() {
        // Uploads are due only when logDb counts at least one log for the ERROR level value.
        return logDb.countLogs(SPLogLevel.ERROR.getValue()) > 0;
    }

    public ArrayList<SPLogEntry> listLogsPendingUpload(long timestamp, int maxItems) {
        // Lists the oldest logs for the given timestamp, up to maxItems, through logDb.
        return logDb.listOldestLogs(timestamp, maxItems);
    }

    public void deleteLogs(@NonNull ArrayList<SPLogEntry> logs) {
        logDb.deleteLogs(logs);
    }
    //endregion

    //region Process criteria
    public boolean isSavePinEnabled() {
        // Defaults to false when no value is stored.
        return getSecureBoolean(EKStorageKeys.SavePinEnabled, false);
    }

    public void setSavePinEnabled(boolean value) {
        setSecureBoolean(EKStorageKeys.SavePinEnabled, value);
    }

    public void setEndOfShowingTimeout(int value) {
        // The end-of-showing setters and getters share keys in pairs: the initial wait uses
        // EndOfShowingNagWaitTime and the snooze uses EndOfShowingNagSnoozeTime.
        setSecureInt(EKStorageKeys.EndOfShowingTimeout, value);
    }

    public int getEndOfShowingTimeout() {
        // Defaults: timeout 60, initial wait 30, snooze 10, monitor radius 304 feet, each used
        // until a setter stores a value.
        return getSecureInt(EKStorageKeys.EndOfShowingTimeout, 60);
    }

    public void setEndOfShowingInitialWait(int value) {
        setSecureInt(EKStorageKeys.EndOfShowingNagWaitTime, value);
    }

    public int getEndOfShowingInitialWait() {
        return getSecureInt(EKStorageKeys.EndOfShowingNagWaitTime, 30);
    }

    public void setEndOfShowingSnoozeWait(int value) {
        setSecureInt(EKStorageKeys.EndOfShowingNagSnoozeTime, value);
    }

    public int getEndOfShowingSnoozeWait() {
        return getSecureInt(EKStorageKeys.EndOfShowingNagSnoozeTime, 10);
    }

    public void setEndOfShowingMonitorRadius(int radiusInFeet) {
        setSecureInt(EKStorageKeys.EndOfShowingMonitorRadius, radiusInFeet);
    }

    public int getEndOfShowingMonitorRadius() {
        return getSecureInt(EKStorageKeys.EndOfShowingMonitorRadius, 304);
    }

    public void attachAddressToEndOfShowing(@NonNull String address, long serialNumber) {
        // Reads the active end-of-showing tracking from secure storage. It returns without writing
        // when no such object is stored.
        EKStorageKeys key = EKStorageKeys.activeEndOfShowingTracking;
        EKEndShowingTracking endShowingTracking = getJsonObject(EKEndShowingTracking.class, key);
        if (endShowingTracking == null) {
            return;
        }

        EKTracking tracking = endShowingTracking.getTracking();
        // The address is stored only when the tracking's device serial equals the given serial, so
        // an address for another keybox is ignored.
        if (tracking != null && tracking.getDeviceSerialNumber().longValue() == serialNumber) {
            endShowingTracking.setListingAddress(address);
            setJsonObject(key, endShowingTracking);
        }
    }
    //endregion

    //region PIN Security
    public boolean shouldRequireBiometrics() {
        // Defaults to false, so biometrics are off until set.
        return getSecureBoolean(EKStorageKeys.BiometricsEnabled, false);
    }

    public void setRequireBiometrics(boolean state) {
        setSecureBoolean(EKStorageKeys.BiometricsEnabled, state);
    }
    //endregion

    //region Bill pay url
    @Nullable
    public String getBillPayUrl() {
        return getSecureString(EKStorageKeys.BillPayUrl, null);
    }

    public void setBillPayUrl(@Nullable String url) {
        setSecureString(EKStorageKeys.BillPayUrl, url);
    }
    //endregion

    //region Inventory change date
    public long getInventoryChangeDate() {
        // Returns 0 when no change date has been stored.
        return getSecureLong(EKStorageKeys.InventoryChangeDate, 0);
    }

    private void touchInventoryChangeDate() {
        // Both dates get the same instant. The local one marks a pending local change for
        // hasAnyLocalKeyboxInventoryChanges until resetKeyboxInventoryModifiedTimes removes it.
        long now = System.currentTimeMillis();
        setSecureLong(EKStorageKeys.InventoryChangeDate, now);
        setSecureLong(EKStorageKeys.LocalInventoryChangeDate, now);
    }

    public long getLocalInventoryChangeDate() {
        // A value of 0 means no local change is recorded.
        return getSecureLong(EKStorageKeys.LocalInventoryChangeDate, 0);
    }
    //endregion

    //region Last lockout timestamp
    public long getLastLockoutTimestamp() {
        // Returns -1 when no lockout timestamp is stored.
        return getSecureLong(SPSecureStorageKeys.KeyLockoutTimestamp, -1);
    }
    //endregion

    //region Cookie Storage
    @Override
    public void addCookie(@NonNull EKCookie cookie) {
        // Inserts one cookie row and leaves the existing rows in place.
        insertObject(EKCookie.class, cookie);
    }

    @Override
    public void deleteAllCookies() {
        // Empties the cookie table outside any transaction; replaceCookies does its own clearing
        // inside one.
        truncateTable(EKCookie.class);
    }

    @Override
    public void replaceCookies(@NonNull JsonReader reader) {
        // Replaces all cookies from a JSON array of Base64 strings within one transaction, timing
        // the work with a metric whose count is the number of cookies inserted.
        SPMetric metric = new SPMetric("replaceCookies");
        metric.start();

        UUSQLiteDatabase db = null;
        try {
            String table = (new EKCookie()).getTableName();

            db = getReadWriteDatabase();
            db.beginTransaction();
            // Deleting inside the transaction means the old cookies are gone only if the
            // transaction is marked successful below.
            db.delete(table, null, null);

            // Input that is not an array inserts nothing, yet the transaction is still marked
            // successful, so the cookie table ends up empty.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.STRING) {
                        String base64Cookie = reader.nextString();
                        UULog.debug(getClass(), "replaceCookies", "Cookie Base64: " + base64Cookie);
                        byte[] cookieBytes = Base64.decode(base64Cookie, Base64.NO_WRAP);
                        UULog.debug(getClass(), "replaceCookies", "Cookie Bytes: " + UUString.byteToHex(cookieBytes));

                        // Each decoded string is parsed into a cookie and inserted with content
                        // values built for the open database's version.
                        EKCookie cookie = EKCookieParser.parseCookie(cookieBytes);
                        db.insert(table, null, cookie.getContentValues(db.getVersion()));
                        metric.increment();
                    } else {
                        // Array elements that are not strings are skipped, so one bad element does
                        // not stop the rest from loading.
                        reader.skipValue();
                    }
                }
                reader.endArray();
            }
            // Reached only when decoding, parsing and every insert succeeded; an exception skips
            // it and goes to the catch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logException("replaceCookies", e);
        } finally {
            // The transaction is always ended and the metric closed and logged, whether or not an
            // exception occurred.
            safeEndTransaction(db);
            metric.end();
            UULog.debug(getClass(), "replaceCookies", metric.toString());
        }
    }

    @Nullable
    private EKCookie queryCookie(@NonNull UUSqlArgs where) {
        // Runs the where, args and ordering from a UUSqlArgs and returns the first matching
        // cookie, or null.
        return querySingleObject(EKCookie.class, where.where, where.whereArgs, where.orderBy);
    }

    @Override
    public EKCookie getFirstCookieOfType(@NonNull EKCookieType type) {
        // The ordering from queryByTypeSql decides which cookie counts as first when several share
        // the type.
        return queryCookie(EKCookie.Sql.queryByTypeSql(type));
    }

    @Nullable
    public EKCookie getCryptoRollCookie(long serialNumber) {
        // Both crypto-roll lookups filter by cookie type and lock serial number; the workaround
        // one uses the RemoteProgrammingDeprecated type.
        return queryCookie(EKCookie.Sql.queryByTypeAndSerialNumberSql(EKCookieType.IndividualLockCryptoUpdate, serialNumber));
    }

    @Nullable
    public EKCookie getCryptoRollWorkaroundCookie(long serialNumber) {
        return queryCookie(EKCookie.Sql.queryByTypeAndSerialNumberSql(EKCookieType.RemoteProgrammingDeprecated, serialNumber));
    }

    /**
     * Finds the cookies usable to authorize on a lock, using the where, order and limit built from
     * serial, system code and the two key numbers. The rest of the method only logs the search and
     * each result.
     */
    @Override
    public ArrayList<EKCookie> listAuthorizationCookies(long serialNumber, long systemCode, int kSys, int kOld) {
        UUSqlArgs where = EKCookie.Sql.queryAuthCookiesSql(serialNumber, systemCode, kSys, kOld);
        ArrayList<EKCookie> cookies = queryMultipleObjects(EKCookie.class, where.where, where.whereArgs, where.orderBy, where.limit);

        // The hex form of the system code is used only in the log line.
        String hexSystemCode = Long.toHexString(systemCode);
        UULog.debug(UUDatabase.class, "listAuthorizationCookies", "Finding authorization cookies for: serialNumber: " + serialNumber + ", systemCode: " + hexSystemCode + ", kSys: " + kSys + ", kOld: " + kOld);
        UULog.debug(getClass(), "listAuthorizationCookies", "where: " + where.where + ", " + "whereArgs: " + UUString.componentsJoinedByString(where.whereArgs, ","));

        UULog.debug(getClass(), "listAuthorizationCookies", "Found " + cookies.size() + " auth cookies");
        for (int i = 0; i < cookies.size(); i++) {
            EKCookie cookie = cookies.get(i);
            UULog.debug(getClass(), "listAuthorizationCookies", i + ": " + cookie.toString());
        }

        return cookies;
    }

    /**
     * Only the serial number filters the query; systemCode appears only in the debug log.
     */
    public ArrayList<EKCookie> list03ProgrammingCookies(long serialNumber, long systemCode) {
        UUSqlArgs where = EKCookie.Sql.query03ProgrammingCookieBySerialNumber(serialNumber);
        ArrayList<EKCookie> cookies = queryMultipleObjects(EKCookie.class, where.where, where.whereArgs, where.orderBy, where.limit);

        String hexSystemCode = Long.toHexString(systemCode);
        UULog.debug(UUDatabase.class, "list03ProgrammingCookies", "Finding programming cookies for: serialNumber: " + serialNumber + ", systemCode: " + hexSystemCode);
        UULog.debug(getClass(), "list03ProgrammingCookies", "where: " + where.where + ", " + "whereArgs: " + UUString.componentsJoinedByString(where.whereArgs, ","));
        UULog.debug(getClass(), "list03ProgrammingCookies", "Found " + cookies.size() + " auth cookies");

        for (int i = 0; i < cookies.size(); i++) {
            EKCookie cookie = cookies.get(i);
            UULog.debug(getClass(), "list03ProgrammingCookies", i + ": " + cookie.toString());
        }

        return cookies;
    }

    public ArrayList<EKCookie> listProgrammingCookies(long serialNumber, long systemCode) {
        // Unlike list03ProgrammingCookies, this query matches on serial number or system code.
        UUSqlArgs where = EKCookie.Sql.queryProgrammingCookieBySerialOrSystemCode(serialNumber, systemCode);
        ArrayList<EKCookie> cookies = queryMultipleObjects(EKCookie.class, where.where, where.whereArgs, where.orderBy, where.limit);

        String hexSystemCode = Long.toHexString(systemCode);
        UULog.debug(UUDatabase.class, "listProgrammingCookies", "Finding programming cookies for: serialNumber: " + serialNumber + ", systemCode: " + hexSystemCode);
        UULog.debug(getClass(), "listProgrammingCookies", "where: " + where.where + ", " + "whereArgs: " + UUString.componentsJoinedByString(where.whereArgs, ","));

        UULog.debug(getClass(), "listProgrammingCookies", "Found " + cookies.size() + " auth cookies");
        for (int i = 0; i < cookies.size(); i++) {
            EKCookie cookie = cookies.get(i);
            UULog.debug(getClass(), "listProgrammingCookies", i + ": " + cookie.toString());
        }

        return cookies;
    }

    /**
     * Returns the distinct serial numbers of programming cookies. A failure to build EKCookie
     * reflectively returns the empty set.
     */
    public HashSet<Long> listSerialNumbersHavingProgrammingCookies() {
        HashSet<Long> items = new HashSet<>();

        try {
            // The instance is created only to get the table name for the raw SQL.
            EKCookie cookie = EKCookie.class.newInstance();
            String table = cookie.getTableName();

            String sql = "SELECT DISTINCT serial_number FROM " + table + " WHERE is_programming_cookie = 1";

            items = rawQueryLongColumn(sql, "serial_number");
        } catch (IllegalAccessException | InstantiationException ie) {
            ie.printStackTrace();
        }

        return items;
    }

    public void deleteProgrammingCookies(ArrayList<EKCookie> cookies) {
        deleteObjectList(EKCookie.class, cookies);
    }

    /**
     * Deletion runs on a background thread, and the callback runs on that thread after the delete.
     */
    public void deleteAuthCookies(@NonNull Runnable callback) {
        UUThread.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                deleteAuthCookiesNow(callback);
            }
        });
    }

    /**
     * Deletes every row matching the no-argument auth-cookie filter, using a throwaway EKCookie
     * only for its table name.
     */
    private void deleteAuthCookiesNow(Runnable callback) {
        UUDataModel dummy = new EKCookie();
        UUSqlArgs where = EKCookie.Sql.queryAuthCookiesSql();

        delete(dummy.getTableName(), where.where, where.whereArgs);
        callback.run();
    }

    /**
     * Finds the cookie the update code's cookie number selects, puts the renewal bytes into its
     * data through the parser, and saves it. It returns false and changes nothing when no cookie
     * matches.
     */
    public boolean processUpdateCode(@NonNull EKUpdateCode updateCode) {
        UUSqlArgs where = EKCookie.Sql.canProcessUpdateCodeSql(updateCode.cookieNumber);
        EKCookie cookie = queryCookie(where);
        if (cookie == null) {
            return false;
        }

        byte[] cookieData = cookie.getData();
        EKCookieParser.stuffUpdateCode(cookieData, updateCode.renewalBytes);
        cookie.setData(cookieData);
        updateObject(EKCookie.class, cookie);

        return true;
    }

    /**
     * Uses the same filter as processUpdateCode, so true here means processUpdateCode will find a
     * cookie.
     */
    public boolean canProcessUpdateCode(@NonNull EKUpdateCode updateCode) {
        UUSqlArgs where = EKCookie.Sql.canProcessUpdateCodeSql(updateCode.cookieNumber);
        int hostCookiesThisSerialNumber = count(EKCookie.class, where.where, where.whereArgs);

        return (hostCookiesThisSerialNumber > 0);
    }
    //endregion

    //region Tracking Storage
    @Override
    @Nullable
    public EKTracking addTracking(@NonNull DKTracking dkTracking) {
        // Builds a tracking from a DK record. The key serial comes from the text before the first
        // "^" in the key info, so "12345^x" gives 12345, and a parse failure leaves 0.
        long keySerial = 0;
        try {
            String[] tokens = dkTracking.getKeyInfo().split("\\^");
            keySerial = Long.valueOf(tokens[0]);
        } catch (Exception e) {
            UULog.debug(EKDatabase.class, "addTracking-dkTracking", e);
        }

        // Fall back to the current key serial number when the tracking came from this key.
        if (keySerial == 0 && StringTools.stringToLong(EKFramework.sharedInstance().dkGetSerialNumber(), 0) == dkTracking.getKeySerial()) {
            keySerial = this.getKeySerialNumber();
        }

        EKTracking tracking = null;
        // No tracking is stored when no positive key serial is found, and the method returns null.
        if (keySerial > 0) {
            tracking = new EKTracking();
            tracking.setKeySerialNumber(keySerial);
            tracking.setDeviceBatteryStatus(dkTracking.getDeviceBatteryStatus());
            tracking.setDeviceSerialNumber(dkTracking.getDeviceSerial());
            tracking.setDeviceSystemCode(dkTracking.getDeviceSystemCode());
            tracking.setDeviceTimestamp(dkTracking.getActivityDate());
            // Any download type other than Tracking is stored as Backread.
            tracking.setDownloadType(dkTracking.getDownloadType() == DKDownloadType.Tracking ? EKTracking.DownloadType.Tracking : EKTracking.DownloadType.Backread);
            tracking.setKeyTimestamp(dkTracking.getKeyTimestamp());
            tracking.setLatitude(dkTracking.getLatitude());
            tracking.setLocationAccuracy(dkTracking.getLocationAccuracy());
            tracking.setLocationTimestamp(dkTracking.getLocationTimestamp());
            tracking.setLongitude(dkTracking.getLongitude());
            tracking.setOperationCode(dkTracking.getOperationCode());
            tracking.setRemoteProgrammingRefId(dkTracking.getRemoteProgrammingId());

            // Returns the object from insertObject, which replaces the built tracking as the
            // result.
            tracking = insertObject(EKTracking.class, tracking);
        }

        return tracking;
    }

    @Override
    public void addTracking(@NonNull EKTrackingAction action) {
        // Records an app-level action with device serial and system code both 0, the current
        // compact time for both timestamps, and no battery status.
        EKTracking tracking = new EKTracking();
        tracking.setDeviceSerialNumber(0L);
        tracking.setDeviceSystemCode(0L);
        tracking.setKeySerialNumber(getKeySerialNumber());
        tracking.setKeyTimestamp(SPDate.compactNow());
        tracking.setDeviceTimestamp(SPDate.compactNow());
        tracking.setOperationCode(action.integerValue());
        tracking.setDeviceBatteryStatus(null);
        tracking.setDownloadType(EKTracking.DownloadType.Tracking);

        insertObject(EKTracking.class, tracking);
    }

    public void addRemoteProgrammingTracking(long refId, long serialNumber, long timestamp) {
        // Records a remote-programming event for a keybox. The caller supplies the device
        // timestamp, while the key timestamp is the current time.
        EKTracking t = new EKTracking();
        t.setRemoteProgrammingRefId(refId);
        t.setDeviceSerialNumber(serialNumber);
        t.setDeviceSystemCode(0L);
        t.setKeySerialNumber(getKeySerialNumber());
        t.setKeyTimestamp(SPDate.compactNow());
        t.setDeviceTimestamp(timestamp);
        t.setOperationCode(EKTrackingAction.RemoteProgram.integerValue());
        t.setDeviceBatteryStatus(null);
        t.setDownloadType(EKTracking.DownloadType.Tracking);

        insertObject(EKTracking.class, t);
    }

    @Override
    public void addBackreadTracking(@NonNull EKDeviceActivity activity) {
        // Copies serials, timestamps and action from a backread activity and marks the tracking as
        // Backread. No location is attached.
        EKTracking tracking = new EKTracking();
        tracking.setDeviceSerialNumber(activity.getDeviceSerialNumber());
        tracking.setKeySerialNumber(activity.getKeySerialNumber());
        tracking.setKeyTimestamp(activity.getKeyTimestamp());
        tracking.setDeviceTimestamp(activity.getDeviceTimestamp());
        tracking.setOperationCode(activity.getAction());
        tracking.setDownloadType(EKTracking.DownloadType.Backread);

        insertObject(EKTracking.class, tracking);
    }

    @Override
    public void addTracking(@NonNull EKDeviceSessionSummary summary) {
        // Uses the summary's own tracking action; addCryptoRollTracking passes a success or
        // failure action instead.
        addTrackingForSummary(summary, summary.getTrackingAction());
    }

    public void addCryptoRollTracking(@NonNull EKDeviceSessionSummary summary, boolean succeeded) {
        addTrackingForSummary(summary, succeeded ? EKTrackingAction.CryptoRollSuccess : EKTrackingAction.CryptoRollWorkaroundFailed);
    }

    private void addTrackingForSummary(@NonNull EKDeviceSessionSummary summary, @NonNull EKTrackingAction action) {
        // A None action stores nothing and is only logged.
        if (action == EKTrackingAction.None) {
            UULog.debug(getClass(), "addTracking", "Throwing away tracking with a None action: " + summary.toJsonObject().toString());
            return;
        }

        // A session with a nonzero exit code stores no tracking, so only completed operations are
        // recorded.
        if (summary.exitCode != 0) {
            UULog.debug(getClass(), "addTracking", "Throwing away tracking with an error exit code: " + summary.toJsonObject().toString());
            return;
        }

        EKTracking tracking = new EKTracking();
        tracking.setOperationCode(action.integerValue());
        tracking.setDeviceSerialNumber(summary.getDeviceSerialNumber());
        tracking.setDeviceSystemCode(summary.getKeyboxSystemCode());
        tracking.setDeviceTimestamp(summary.getKeyboxTime());
        tracking.setDeviceBatteryStatus(summary.getKeyboxRawBatteryStatus());
        tracking.setKeyTimestamp(SPDate.compactNow());
        tracking.setKeySerialNumber(this.getKeySerialNumber());
        tracking.setCryptoRollVersion(summary.getCryptoVersionKSys());
        tracking.setDownloadType(EKTracking.DownloadType.Tracking);

        // The shackle reason is checked against the summary's own tracking action, not the action
        // passed in, so a crypto-roll record for a release-shackle session still gets the reason
        // fields.
        if (summary.getTrackingAction() == EKTrackingAction.ReleaseShackle) {
            EKOpenShackleReason openShackleReason = summary.openShackleReason;
            if (openShackleReason == null) {
                openShackleReason = EKOpenShackleReason.None;
            }

            tracking.setOperationReason(openShackleReason.reasonCode());
            if (openShackleReason == EKOpenShackleReason.Adding) {
                tracking.setOperationReasonString(summary.openShackleReasonString);
                // The reason string and its type ordinal are saved only for the Adding reason.
                tracking.setOperationReasonStringType(summary.openShackleReasonStringType.ordinal());

                // Remember the MLS number the keybox was added to
                if (summary.openShackleReasonStringType == EKOpenShackleReasonStringType.MlsNumber) {
                    EKDeviceSnapshot softwareSnapshot = getDeviceSnapshot(summary.getDeviceSerialNumber());
                    if (softwareSnapshot != null) {
                        softwareSnapshot.setMlsId(summary.openShackleReasonString);
                        updateSoftwareSnapshot(softwareSnapshot);
                    }
                }
            }
        }

        // The location is attached before the insert, so the stored row carries it when tracking
        // is enabled.
        attachLocation(tracking);
        tracking = insertObject(EKTracking.class, tracking);
        // The summary is linked to the stored tracking only when the insert returned one.
        if (tracking != null) {
            summary.setTracking(tracking);
        }
    }

    @Override
    @NonNull
    public ArrayList<EKTracking> listTrackingsPendingUpload(int batchSize) {
        // Returns up to batchSize pending trackings, oldest key timestamp first.
        String where = pendingTrackingWhere();
        String orderBy = "key_timestamp ASC";
        String limit = String.valueOf(batchSize);
        return queryMultipleObjects(EKTracking.class, where, null, orderBy, limit);
    }

    @Override
    public void deleteTrackings(@NonNull ArrayList<EKTracking> trackings) {
        deleteObjectList(EKTracking.class, trackings);
    }

    /**
     * Uses the same where clause as listTrackingsPendingUpload, so both agree on what is pending.
     */
    public boolean hasTrackingsToUpload() {
        String where = pendingTrackingWhere();
        return count(EKTracking.class, where, null) > 0;
    }

    @Nullable
    private String pendingTrackingWhere() {
        // For non-members the where is null, so every stored tracking counts as pending.
        if (isServiceLevelNonMember()) {
            return null;
        }

        return EKTracking.Sql.formatPendingTrackingWhere(dataAtTheDoorTrackingGraceMillis());
    }

    @Override
    public void updateDataAtTheDoorListingId(long trackingId, @NonNull String listingId) {
        // The tracking row id is formatted into the SQL with %d, while the listing id is bound as
        // the only argument.
        String sql = String.format(Locale.US, "UPDATE %s SET %s = ? WHERE rowid = %d;", "ektracking", "data_at_the_door_listing_id", trackingId);
        execSql(sql, new Object[] { listingId });
    }

    public long dataAtTheDoorTrackingGraceMillis() {
        return dataAtTheDoorTrackingGraceSeconds() * 1000;
    }

    public long dataAtTheDoorTrackingGraceSeconds() {
        // Stored in seconds with a default of 60; dataAtTheDoorTrackingGraceMillis multiplies by
        // 1000, giving 60000 ms.
        long result = getSecureInt(EKStorageKeys.DataAtTheDoorTrackingGrace, 1*60);
        return result;
    }
    //endregion

    //region Messages
    public int numberOfUnviewedMessages() {
        // Returns 0 when the query yields no cell.
        return querySingleIntCell(EKMessage.Sql.queryUnreadMessagesSql, null, 0);
    }

    public ArrayList<EKMessage> listMessages() {
        // Lists messages whose deleted flag is 0, oldest timestamp first.
        return queryMultipleObjects(EKMessage.class, String.format(Locale.US, "%s = ?", "deleted"), new String[]{String.valueOf(0)}, "timestamp ASC", null);
    }

    public void replaceMessages(@NonNull ArrayList<EKMessage> list) {
        // First, save the read flags before replacing the messages
        execSqlLines(EKMessage.Sql.saveReadStatusSqlLines());

        // Read flags are saved before and restored after this replace, so messages the server
        // sends again keep their read state.
        bulkReplace(EKMessage.class, list);

        // Finally, put back all the read flags
        execSqlLines(EKMessage.Sql.restoreReadStatusSqlLines());
    }
    //endregion

    //region Keybox inventory
    public void listKeyboxInventory(@NonNull UUListDelegate<EKDeviceSnapshot> callback) {
        // Loads every keybox snapshot, with no filter or order.
        queryMultipleObjects(EKDeviceSnapshot.class, null, null, null, null, callback);
    }

    public void listKeyboxInventorySummaries(@NonNull UUListDelegate<EKDeviceSnapshotSummary> callback) {
        // Runs the summary select from EKDeviceSnapshotSummary as raw SQL.
        String sql = EKDeviceSnapshotSummary.selectSql();
        rawQueryMultipleObjects(EKDeviceSnapshotSummary.class, sql, null, callback);
    }

    public void listListingInventorySummaries(ArrayList<EKDeviceSnapshotSummary> snapshotSummaries,
            @NonNull UUObjectDelegate<HashMap<String, com.brivono.fs.ekey.framework.data.models.EKListingSummary>> callback) {
        // The listing summaries are returned as a map keyed by String, built from a select over
        // the given snapshot summaries.
        rawQueryMultipleHashObjects(com.brivono.fs.ekey.framework.data.models.EKListingSummary.class,
                com.brivono.fs.ekey.framework.data.models.EKListingSummary.selectSql(snapshotSummaries), null, callback);
    }

    /**
     * Both overloads look up a snapshot by serial through its primary-key clause; one returns
     * through the callback, the other returns directly.
     */
    public void getDeviceSnapshot(long serialNumber, @NonNull UUObjectDelegate<EKDeviceSnapshot> callback) {
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(serialNumber);
        querySingleObject(EKDeviceSnapshot.class, snapshot.getPrimaryKeyWhereClause(), snapshot.getPrimaryKeyWhereArgs(), null, callback);
    }

    @Nullable
    public EKDeviceSnapshot getDeviceSnapshot(long serialNumber) {
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(serialNumber);
        return querySingleObject(EKDeviceSnapshot.class, snapshot.getPrimaryKeyWhereClause(), snapshot.getPrimaryKeyWhereArgs(), null);
    }

    @Nullable
    public EKDeviceSnapshot getDeviceSnapshotByMlsId(@NonNull String mlsId) {
        // Finds the snapshot whose mls_id equals the given id exactly.
        return querySingleObject(EKDeviceSnapshot.class, String.format(Locale.US, "%s = ?", "mls_id"), new String[] { mlsId }, null);
    }

    /**
     * Merging runs on a background thread, and the callback runs there afterwards.
     */
    public void mergeKeyboxInventory(@Nullable EKDeviceInventory clientInventory, @NonNull Runnable callback) {
        // Offload to the background thread
        UUThread.runOnBackgroundThread(() -> {
            mergeInventoryNow( clientInventory, callback);
        });
    }

    private void mergeInventoryNow(@Nullable EKDeviceInventory clientInventory, @NonNull Runnable callback) {
        // If we have any client inventory, let's do the merge
        if (clientInventory != null) {
            // Get the stored inventory as it is now
            EKDeviceInventory serverInventory = new EKDeviceInventory();
            // The stored snapshots and change date are wrapped as the server-side inventory for
            // EKDeviceSnapshot.mergeInventory.
            serverInventory.setInventoryChangeDate(this.getInventoryChangeDate());
            ArrayList<EKDeviceSnapshot> snapshots = queryMultipleObjects(EKDeviceSnapshot.class, null, null, null, null);
            serverInventory.setSnapshots(snapshots);

            // Merge the client inventory
            EKDeviceInventory mergedInventory = EKDeviceSnapshot.mergeInventory(serverInventory, clientInventory);

            // Write the results to storage
            bulkReplace(EKDeviceSnapshot.class, mergedInventory.getSnapshots());
            this.setSecureLong(EKStorageKeys.InventoryChangeDate, mergedInventory.getInventoryChangeDate());
        }

        // The callback runs even when there was no client inventory to merge.
        callback.run();
    }

    public void listLocalChangedBuyers(@NonNull UUListDelegate<EKBuyer> callback) {
        // Lists buyers with a local modified time, meaning edits saved through saveBuyer that
        // clearLocalModifiedTime has not cleared.
        queryMultipleObjects(EKBuyer.class, "local_modified_time IS NOT NULL", null, null, null, callback);
    }

    public void saveBuyer(@NonNull EKBuyer buyer) {
        // Setting the modified time marks the buyer as locally changed.
        buyer.setLocalModifiedTime(System.currentTimeMillis());
        updateObject(EKBuyer.class, buyer);
    }

    public void updateKeyboxBatteryStatus(EKDeviceSessionSummary summary) {
        // Updates battery percent, battery read date and local hardware program date only when a
        // snapshot exists; unknown serials are ignored.
        EKDeviceSnapshot snapshot = getDeviceSnapshot(summary.getDeviceSerialNumber());
        if (snapshot != null) {
            snapshot.setBatteryPercent(summary.getBatteryPercent());
            snapshot.setBatteryReadDate(System.currentTimeMillis());
            snapshot.setLocalHardwareProgramDate(System.currentTimeMillis());

            this.updateObject(EKDeviceSnapshot.class, snapshot);
        }
    }

    public void updateKeyboxReadTime(@NonNull EKDeviceSessionSummary summary) {
        // Sets the hardware read date and local program date for the session's keybox, doing
        // nothing when no snapshot exists.
        String where = "serial_number = ?";
        String[] whereArgs = new String[] { String.valueOf(summary.getDeviceSerialNumber())};

        EKDeviceSnapshot snapshot = querySingleObject(EKDeviceSnapshot.class, where, whereArgs, null);
        if (snapshot != null) {
            snapshot.setHardwareReadDate(System.currentTimeMillis());
            snapshot.setLocalHardwareProgramDate(System.currentTimeMillis());

            this.updateObject(EKDeviceSnapshot.class, snapshot);
        }
    }

    public void updateSoftwareSnapshot(@NonNull EKDeviceSnapshot snapshot) {
        // Stamps the local soft-programming change date before saving the snapshot.
        snapshot.setLocalSoftProgrammingChangeDate(System.currentTimeMillis());
        updateObject(EKDeviceSnapshot.class, snapshot);
    }

    /**
     * Writes a hardware memory snapshot onto the stored keybox snapshot, creating one when the
     * serial is unknown.
     */
    public void updateKeyboxSnapshot(@NonNull EKDeviceMemorySnapshot hardwareSnapshot, boolean setReadDate) {
        String where = "serial_number = ?";
        String[] whereArgs = new String[] { String.valueOf(hardwareSnapshot.serialNumber) };
        EKDeviceSnapshot snapshot = querySingleObject(EKDeviceSnapshot.class, where, whereArgs, null);

        // A new keybox starts with report and showing both true and touches the inventory change
        // dates, so the new entry counts as a local inventory change.
        if (snapshot == null) {
            snapshot = new EKDeviceSnapshot();
            snapshot.setSerialNumber(hardwareSnapshot.serialNumber);
            snapshot.setReport(true);
            snapshot.setShowing(true);
            this.touchInventoryChangeDate();
        }

        // setReadDate is passed through to fillFromHardwareSnapshot, which decides how it is used.
        snapshot.fillFromHardwareSnapshot(hardwareSnapshot, setReadDate);
        updateObject(EKDeviceSnapshot.class, snapshot);
    }

    public void updateBuyerFeedbackBuyerIds() {
        // Fills a missing buyer_id on feedback rows from the id of the buyer with the matching row
        // id. Rows whose buyer has no id stay null.
        execSql("UPDATE ekbuyer_feedback SET buyer_id = (SELECT id FROM ekbuyer WHERE rowid = ekbuyer_feedback.buyer_row_id) WHERE ekbuyer_feedback.buyer_id IS NULL;");
    }

    public void deleteKeyboxLog(@NonNull Runnable callback) {
        // Deletion runs on a background thread and the callback runs there afterwards.
        UUThread.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                deleteKeyboxLogNow(callback);
            }
        });
    }

    public boolean hasKeyboxLogToUpload() {
        // Counts keybox log entries still flagged pending_upload = 1.
        return count(EKDeviceSessionSummary.class, "pending_upload = 1", null) > 0;
    }

    public void deleteActivity(@NonNull EKDeviceActivity activity) {
        deleteObject(EKDeviceActivity.class, activity);
    }

    public void deleteActivity(long serialNumber) {
        // Deletes every activity for one keybox through the serial where clause, with no bound
        // args.
        delete("ekdevice_activity", EKDeviceActivity.formatSerialNumberWhere(serialNumber), null);
    }

    private void deleteKeyboxLogNow(@NonNull Runnable callback) {
        // Runs the delete statements from EKDeviceSessionSummary.Sql, then the callback.
        execSqlLines(EKDeviceSessionSummary.Sql.deleteAllSql());
        callback.run();
    }

    public void listKeyboxActivity(long serialNumber, @NonNull UUListDelegate<EKDeviceActivity> callback) {
        // Lists activity for a keybox, newest device timestamp first.
        queryMultipleObjects(EKDeviceActivity.class, EKDeviceActivity.formatSerialNumberWhere(serialNumber), null, "device_timestamp DESC", null, callback);
    }

    public boolean hasDeviceActivity(long serialNumber) {
        return count(EKDeviceActivity.class, EKDeviceActivity.formatSerialNumberWhere(serialNumber), null) > 0;
    }

    public void replaceActivity(long serialNumber, @NonNull ArrayList<EKDeviceActivity> activities) {
        // Deletes the keybox's old activity before inserting the new list, so only the given
        // activities remain for that serial.
        delete("ekdevice_activity", EKDeviceActivity.formatSerialNumberWhere(serialNumber), null);
        bulkInsert(EKDeviceActivity.class, activities);
    }

    public void listKeyboxLog(int offset, int limit, @NonNull UUListDelegate<EKDeviceSessionSummary> callback) {
        // Pages the keybox log, newest start time first, and attaches child rows to each summary
        // before the callback runs.
        queryMultipleObjects(EKDeviceSessionSummary.class,
                null,
                null,
                "start_time DESC",
                UUSql.formatLimitClause(offset, limit),
                list -> attachMetricsAndCommandLogs(callback, list)
        );
    }

    /**
     * Runs one metric query per summary, plus a command-log query for summaries with debug
     * enabled, matching rows by the summary's group id.
     */
    private void attachMetricsAndCommandLogs(UUListDelegate<EKDeviceSessionSummary> callback, ArrayList<EKDeviceSessionSummary> list) {
        for (EKDeviceSessionSummary summary : list) {
            String[] metricWhereArgs = new String[] { summary.getGroupId() };
            ArrayList<SPMetric> metrics = queryMultipleObjects(SPMetric.class, "group_id = ?", metricWhereArgs, "start_time ASC", null);
            summary.setMetrics(metrics);

            // Command logs are loaded only for debug-enabled summaries; the others keep whatever
            // command log they already had.
            if (summary.isDebugEnabled()) {
                ArrayList<EKCommandLog> commandLog = queryMultipleObjects(EKCommandLog.class, "group_id = ?", metricWhereArgs, "timestamp ASC", null);
                summary.setCommandLog(commandLog);
            }
        }

        callback.onCompleted(list);
    }

    public void addKeyboxLogEntry(@NonNull EKDeviceSessionSummary summary) {
        // Child rows are saved under the group id of the inserted entry, so they join back to it
        // in attachMetricsAndCommandLogs.
        EKDeviceSessionSummary entry = insertObject(EKDeviceSessionSummary.class, summary);
        if (entry != null) {
            String groupId = entry.getGroupId();
            // A null group id stores the entry without its metrics or command log.
            if (groupId != null) {
                for (SPMetric metric : summary.getMetrics()) {
                    metric.setGroupId(groupId);
                    insertObject(SPMetric.class, metric);
                }

                for (EKCommandLog commandLogEntry : summary.getCommandLog()) {
                    commandLogEntry.setGroupId(groupId);
                    insertObject(EKCommandLog.class, commandLogEntry);
                }
            }
        } else {
            // A failed insert is logged as a warning, and no child rows are stored.
            logWarning("addKeyboxLogEntry", "Failed to insert keybox log entry!");
        }
    }

    public ArrayList<EKDeviceSessionSummary> listKeyboxLogPendingUpload(int maxItems) {
        String limit = String.valueOf(maxItems);
        // Returns up to maxItems pending entries, oldest first, each with its metrics attached;
        // command logs are not loaded here.
        ArrayList<EKDeviceSessionSummary> summaries = queryMultipleObjects(EKDeviceSessionSummary.class, "pending_upload = 1", null, "start_time ASC", limit);

        for (EKDeviceSessionSummary summary : summaries) {
            String[] metricWhereArgs = new String[] { summary.getGroupId() };
            ArrayList<SPMetric> metrics = queryMultipleObjects(SPMetric.class, "group_id = ?", metricWhereArgs, "start_time ASC", null);
            summary.setMetrics(metrics);
        }

        return summaries;
    }

    public void markKeyboxLogUploaded(@NonNull ArrayList<EKDeviceSessionSummary> entries) {
        // Clears pending_upload for the given entries by their row ids through one IN clause.
        ArrayList<String> rowIds = new ArrayList<>();
        for (EKDeviceSessionSummary summary : entries) {
            rowIds.add(String.valueOf(summary.getRowId()));
        }

        UUSqlArgs sqlArgs = UUSql.formatWhereInClause("rowid", rowIds);
        String sql = "UPDATE ekdevice_session_summary SET pending_upload = 0 WHERE " + sqlArgs.where;
        execSql(sql, sqlArgs.whereArgs);
    }

    public void deleteDeviceSnapshot(long serialNumber) {
        // Deletes the snapshot by serial through a throwaway object carrying only the serial
        // number.
        EKDeviceSnapshot snapshot = new EKDeviceSnapshot();
        snapshot.setSerialNumber(serialNumber);

        deleteObject(EKDeviceSnapshot.class, snapshot);

        // The change dates are touched even when no row matched the serial.
        touchInventoryChangeDate();
    }
    //endregion

    //region Sync log
    public void addApiCallSummary(@NonNull SPApiCallSummary summary) {
        // The summary is inserted first; each of its metrics is then stored under the summary's
        // metrics group id.
        insertObject(SPApiCallSummary.class, summary);

        String groupId = summary.getMetricsGroupId();
        for (SPMetric metric : summary.getMetrics()) {
            metric.setGroupId(groupId);
            insertObject(SPMetric.class, metric);
        }
    }

    public ArrayList<SPLogEntry> listDebugLog(int offset, int maxItems) {
        // Pages the debug log from logDb.
        return logDb.listLogs(offset, maxItems);
    }

    public void addSyncLogEntry(@NonNull EKSyncSummary summary) {
        insertObject(EKSyncSummary.class, summary);
    }

    /**
     * The sync log is deleted on a background thread, and the callback runs there afterwards.
     */
    public void deleteSyncLog(@NonNull Runnable callback) {
        UUThread.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                deleteSyncLogNow(callback);
            }
        });
    }

    private void deleteSyncLogNow(@NonNull Runnable callback) {
        execSqlLines(EKSyncSummary.Sql.deleteAllSql());
        callback.run();
    }

    public void listSyncLog(int offset, int limit, @NonNull UUListDelegate<EKSyncSummary> callback) {
        // Pages sync summaries, newest start time first, and attaches their API calls and metrics
        // before the callback.
        queryMultipleObjects(
                EKSyncSummary.class,
                null,
                null,
                "start_time DESC",
                UUSql.formatLimitClause(offset, limit),
                list -> attachApiCallsAndMetrics(callback, list)
        );
    }

    /**
     * For each summary this loads its API calls by group id, then each call's metrics by that
     * call's metrics group id, so one page runs one query per summary plus one per call.
     */
    private void attachApiCallsAndMetrics(UUListDelegate<EKSyncSummary> callback, ArrayList<EKSyncSummary> list) {
        for (EKSyncSummary summary : list) {
            String[] whereArgs = new String[] { summary.getGroupId() };
            ArrayList<SPApiCallSummary> apiCalls = queryMultipleObjects(SPApiCallSummary.class, "group_id = ?", whereArgs, "start_time ASC", null);
            for (SPApiCallSummary apiCall : apiCalls) {
                // The metrics of an API call have no ordering applied.
                ArrayList<SPMetric> metrics = queryMultipleObjects(SPMetric.class, "group_id = ?", new String[] { apiCall.getMetricsGroupId() }, null, null);
                apiCall.setMetrics(metrics);
            }

            summary.setApiCalls(apiCalls);
        }

        callback.onCompleted(list);
    }

    public void logApiCall(@NonNull SPApiCallSummary summary) {
        // Exit code 0 logs at trace, only SPError.AuthorizationInvalidated logs as an error, and every other code logs as a
        // warning.
        if (summary.getExitCode() == 0) {
            logTrace("apiCall", summary.getLogLine());
        } else if (isFatalExitCode(summary.getExitCode())) {
            logError("apiCall", summary.getLogLine());
        } else {
            logWarning("apiCall", summary.getLogLine());
        }
    }

    private boolean isFatalExitCode(int exitCode) {
        return exitCode == SPError.AuthorizationInvalidated;
    }
    //endregion

    //region Listing summaries
    public void searchListings(@NonNull SPQueryPageRequest request, @NonNull EKListingSearch search, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSummary>> callback) {
        // Runs the search on a background thread through the splisting_search copy.
        ensureListingTable();

        queryListingSummaries(EKListingSummary.class, request, search, callback);
    }

    /**
     * Lists listings from the personal search, joined to any aggregate feedback whose listing_id
     * equals the listing's mls_id.
     */
    public void queryPersonalListings(@NonNull SPQueryPageRequest request, @Nullable String mlsIdSearch, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingAggregateRatingSummary>> callback) {
        ensureListingTable();

        EKListingSearch search = EKListingSearch.personalSearch(mlsIdSearch);
        EKListingAggregateRatingSummary dm = new EKListingAggregateRatingSummary();

        // The columns come from the summary class's column map for the current version, so the
        // select returns exactly the fields that class reads.
        String columnNames = UUString.componentsJoinedByString(dm.getColumnMap(getDatabaseVersion()).keySet().toArray(), ",");

        String baseTable = "eklisting_aggregate_feedback";
        String joinField = "listing_id";
        UUSqlArgs sqlArgs = search.buildWhereArgs();

        // A LEFT JOIN keeps listings that have no aggregate feedback, with the feedback columns
        // left null.
        String sql = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s ON (%s.%s = %s.%s)", columnNames, "splisting", baseTable, "splisting", "mls_id", baseTable, joinField);
        queryListingsPage(EKListingAggregateRatingSummary.class, request, sqlArgs, sql, null, callback);
    }

    /**
     * Runs the hotsheet search through the same background search-table path as searchListings.
     */
    public void queryHotsheetListings(@NonNull SPQueryPageRequest request, @Nullable String mlsIdSearch, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSummary>> callback) {
        ensureListingTable();

        Class<EKListingSummary> clz = EKListingSummary.class;
        EKListingSearch search = EKListingSearch.hotsheetSearch(mlsIdSearch);

        queryListingSummaries(clz, request, search, callback);
    }

    /**
     * Joins listings to the chosen buyer's feedback. The join condition has a bound placeholder
     * for the buyer row id.
     */
    public void querySavedSearch(@NonNull SPQueryPageRequest request, @NonNull EKListingSearch search, @NonNull UUObjectDelegate<SPQueryPageResult<EKListingSavedSearchSummary>> callback) {
        ensureListingTable();

        String columnNames = UUString.componentsJoinedByString(new EKListingSavedSearchSummary().getColumnMap(getDatabaseVersion()).keySet().toArray(), ",");
        String sql = String.format(Locale.US, "SELECT %s FROM splisting LEFT JOIN ekbuyer_feedback ON (splisting.mls_id = ekbuyer_feedback.listing_id AND ekbuyer_feedback.buyer_row_id = ?)", columnNames);

        // With no buyer, or a buyer without a row id, "0" is bound.
        String buyerRowId = search.getBuyer() != null && search.getBuyer().getRowId() != null
                ? String.valueOf(search.getBuyer().getRowId()) : "0";

        // The buyer row id goes in as selectArgs, and queryPage binds select args before where
        // args, matching the placeholder order in the final SQL.
        queryListingsPage(EKListingSavedSearchSummary.class, request, search.buildWhereArgs(), sql, new String[] { buyerRowId }, callback);
    }

    /**
     * An empty id list completes at once with an empty list, without ensuring the table or running
     * a query.
     */
    public void queryFullListings(@NonNull ArrayList<String> mlsIds, @Nullable EKBuyer buyer, @NonNull UUListDelegate<EKListing> callback) {
        if (mlsIds.size() == 0) {
            callback.onCompleted(new ArrayList<>());
            return;
        }

        ensureListingTable();

        // Both sides are uppercased, so "ab12" matches a stored "AB12".
        ArrayList<String> upperMlsIds = new ArrayList<>();
        for (String mlsId : mlsIds) {
            upperMlsIds.add(mlsId.toUpperCase());
        }

        UUSqlArgs args = UUSql.formatWhereInClause("UPPER(mls_id)", upperMlsIds);
        queryMultipleObjects(SPListing.class, args.where, args.whereArgs, null, null,
                list -> buildListingsFromSpListings(buyer, callback, list));
    }

    /**
     * Builds each EKListing with buyer feedback, when a buyer is given, and device snapshot, but
     * without aggregate feedback.
     */
    private void buildListingsFromSpListings(EKBuyer buyer, UUListDelegate<EKListing> delegate, ArrayList<SPListing> list) {
        Long buyerRowId = null;
        if (buyer != null) {
            buyerRowId = buyer.getRowId();
        }

        ArrayList<EKListing> result = new ArrayList<>();
        for (SPListing spListing : list) {
            result.add(buildEKListing(spListing, buyerRowId, false, true));
        }

        delegate.onCompleted(result);
    }

    /**
     * Lists saved searches and attaches their inputs, buyer and hotsheet flag.
     */
    public void listSavedSearches(@Nullable EKBuyer buyer, @NonNull UUListDelegate<EKListingSearch> callback) {
        ensureListingTable();

        String where = null;
        String[] whereArgs = null;
        // A buyer without an id, or no buyer at all, lists every saved search.
        if (buyer != null && buyer.getId() != null) {
            where = "buyer_id = ?";
            whereArgs = new String[]{String.valueOf(buyer.getId())};
        }

        queryMultipleObjects(EKListingSearch.class, where, whereArgs, null, null,
                list -> attachInputsAndBuyers(buyer, callback, list)
        );
    }

    /**
     * False for a null buyer or one without an id, without running a count.
     */
    public boolean haveSavedSearchesForBuyer(@Nullable EKBuyer buyer) {
        return buyer != null && buyer.getId() != null
                && count(EKListingSearch.class, "buyer_id = ?", new String[] { String.valueOf(buyer.getId()) }) > 0;
    }

    /**
     * Saving runs on a background thread, once per buyer, and the callback runs there afterwards.
     */
    public void saveListingSearch(@NonNull EKListingSearch search, @NonNull ArrayList<EKBuyer> buyers, @NonNull Runnable callback) {
        UUThread.runOnBackgroundThread(() -> saveListingSearchForBuyers(buyers, search, callback));
    }

    /**
     * The same search object is reused: its buyer is set before each save, so afterwards it holds
     * the last buyer in the list.
     */
    private void saveListingSearchForBuyers(ArrayList<EKBuyer> buyers, EKListingSearch search, Runnable callback) {
        for (EKBuyer buyer : buyers) {
            search.setBuyer(buyer);
            saveListingSearch(search);
        }

        callback.run();
    }

    /**
     * Saves the search with whatever buyer it already has, on a background thread.
     */
    public void saveListingSearchNoBuyer(@NonNull EKListingSearch search, @NonNull Runnable callback) {
        UUThread.runOnBackgroundThread(() -> saveListingSearchNow(search, callback));
    }

    private void saveListingSearchNow(EKListingSearch search, Runnable callback) {
        saveListingSearch(search);
        callback.run();
    }

    /**
     * Replaces a search's inputs: old inputs are deleted by search id, the search is saved, and
     * each input is inserted under the saved search's id.
     */
    public void saveListingSearch(@NonNull EKListingSearch search) {
        deleteSearchInputs(search);
        // The saved search's id is used for the inputs, so inputs of a search that had no id yet
        // get the id assigned on save.
        EKListingSearch savedSearch = updateObject(EKListingSearch.class, search);
        for (EKListingSearchInput input : search.getSearchInputs()) {
            input.setSearchId(savedSearch.getSearchId());
            insertObject(EKListingSearchInput.class, input);
        }
    }

    /**
     * Inputs are removed before the search row, so no input row is left pointing at a deleted
     * search.
     */
    public void deleteListingSearch(@NonNull EKListingSearch search) {
        deleteSearchInputs(search);
        deleteObject(EKListingSearch.class, search);
    }

    /**
     * Deletes the rows matching searchIdWhere with the search id as the argument.
     */
    private void deleteSearchInputs(@NonNull EKListingSearch search) {
        delete("eklisting_search_input", EKListingSearchInput.searchIdWhere(), new String[] { String.valueOf(search.getSearchId()) });
    }

    /**
     * For each search, loads its inputs in sort order, sets its buyer and computes whether it
     * contains hotsheets, then calls back with the whole list.
     */
    private void attachInputsAndBuyers(EKBuyer buyer, UUListDelegate<EKListingSearch> callback, ArrayList<EKListingSearch> list) {
        for (EKListingSearch search : list) {
            ArrayList<EKListingSearchInput> inputs = queryMultipleObjects(EKListingSearchInput.class, EKListingSearchInput.searchIdWhere(), new String[]{String.valueOf(search.getSearchId())}, "sort_order", null);
            search.setInputs(inputs);
            if (buyer != null) {
                search.setBuyer(buyer);
            } else {
                // Without a given buyer, each search's own buyer id is looked up; a search whose
                // buyer is not found keeps no buyer.
                EKBuyer buyerInner = querySingleObject(EKBuyer.class, EKBuyer.idWhere(), new String[]{String.valueOf(search.getBuyerId())}, null);
                if (buyerInner != null) {
                    search.setBuyer(buyerInner);
                }
            }

            search.setContainsHotsheets(hasHotsheetMatch(search));
        }

        callback.onCompleted(list);
    }

    /**
     * Counts listings matching the search's where clause AND the hotsheet input.
     */
    private boolean hasHotsheetMatch(@NonNull EKListingSearch search) {
        // A search contains hotsheets when a listing matches both the search and the hotsheet input.
        ArrayList<UUSqlArgs> queryArgs = new ArrayList<>();
        queryArgs.add(search.buildWhereArgs());

        EKListingSearchInput hotsheetSearchInput = EKListingSearch.hotsheetSearchInput();
        // When no hotsheet input exists, the count uses the search alone.
        if (hotsheetSearchInput != null) {
            queryArgs.add(hotsheetSearchInput.buildWhereArgs());
        }

        UUSqlArgs where = UUSql.combineWithAnd(queryArgs);

        // True when at least one splisting row matches the combined clause.
        return count("splisting", where.where, where.whereArgs) > 0;
    }

    /**
     * Pages showings, each joined to the listing whose mls_id matches its list_id, skipping
     * deleted showings.
     */
    public void listShowings(@NonNull SPQueryPageRequest request, @NonNull UUObjectDelegate<SPQueryPageResult<EKShowingSummary>> delegate) {
        ensureListingTable();

        EKShowingSummary dummy = new EKShowingSummary();
        String columns = UUString.componentsJoinedByString(dummy.getColumnMap(getDatabaseVersion()).keySet().toArray(), ",");

        String sql = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s ON (%s.%s = %s.%s)", columns, "ekshowing", "splisting", "ekshowing", "list_id", "splisting", "mls_id");

        UUSqlArgs args = new UUSqlArgs();
        // has_been_deleted may be NULL or 0 for a showing that still counts, so both are accepted.
        args.where = String.format(Locale.US, "%s IS NULL OR %s = 0", "has_been_deleted", "has_been_deleted");

        // The count for the first page runs on ekshowing alone, with the same where clause.
        queryPage(EKShowingSummary.class, request, "ekshowing", args, sql, null, delegate);
    }

    /**
     * Returns listing ids referenced by the keybox's showings, selected by the SQL from
     * EKShowing.Sql.
     */
    public ArrayList<String> missingShowingListingIds(long serialNumber) {
        ensureListingTable();
        String sql = EKShowing.Sql.queryMissingListingIdSql(serialNumber);
        return listSingleStringColumn(sql, null);
    }

    public boolean hasMissingShowingListingIds(long serialNumber) {
        ensureListingTable();
        String sql = EKShowing.Sql.queryHasMissingListingIdSql(serialNumber);
        return querySingleIntCell(sql, null, 0) > 0;
    }

    /**
     * Records a fetch attempt for the given ids, then runs the cleanup of the missing-listings
     * table; the where field of the update holds the whole UPDATE statement.
     */
    public void cleanMissingListings(@NonNull ArrayList<String> mlsIds) {
        ensureListingTable();
        UUSqlArgs update = EKShowing.Sql.updateLastListingFetchAttemptSql(mlsIds);
        execSql(update.where, update.bindArgs);
        execSql(EKShowing.Sql.cleanupMissingListingsTableSql());
    }

    /**
     * Roster counterparts of the missing-listing methods, for agent ids.
     */
    public ArrayList<String> missingShowingLagIds(long serialNumber) {
        String sql = EKShowing.Sql.queryMissingRosterIdSql(serialNumber);
        return listSingleStringColumn(sql, null);
    }

    public boolean hasMissingShowingLagIds(long serialNumber) {
        String sql = EKShowing.Sql.queryHasMissingRosterIdSql(serialNumber);
        return querySingleIntCell(sql, null, 0) > 0;
    }

    /**
     * Records a fetch attempt for the given agent ids, then cleans the missing-roster table in the
     * same two steps.
     */
    public void cleanMissingRoster(@NonNull ArrayList<String> lagIds) {
        UUSqlArgs update = EKShowing.Sql.updateLastRosterFetchAttemptSql(lagIds);
        execSql(update.where, update.bindArgs);
        execSql(EKShowing.Sql.cleanupMissingRosterTableSql());
    }

    public void updateLocation(@NonNull EKListingSummary listing) {
        Double lat = listing.getLatitude();
        Double lng = listing.getLongitude();
        String mlsId = listing.getMlsId();

        String sql = SPListing.Sql.updateLocationSql;
        // The argument order latitude, longitude, mls id must match the placeholders in
        // updateLocationSql.
        Object[] args = new Object[] { lat, lng, mlsId};
        execSql(sql, args);
    }

    /**
     * Runs the statement from formatMarkMissingListingsAsReadSql, then completes the delegate with
     * null.
     */
    public void updateRemovedListingBuyerFeedback(@NonNull UUErrorDelegate delegate) {
        execSql(EKBuyerFeedback.Sql.formatMarkMissingListingsAsReadSql());
        delegate.onCompleted(null);
    }
    //endregion

    //region Listing details
    public void getListing(@NonNull String mlsId, @Nullable Long buyerRowId, boolean includeAggregateFeedback, boolean includeDeviceSnapshot, @NonNull UUObjectDelegate<EKListing> callback) {
        ensureListingTable();

        // Finds the listing through the single-listing search's where clause.
        EKListingSearch listingSearch = EKListingSearch.singleListingSearch(mlsId);

        UUSqlArgs args = listingSearch.buildWhereArgs();
        String where = args.where;
        String[] whereArgs = args.whereArgs;

        Class<SPListing> clz = SPListing.class;

        // The loaded row is built into an EKListing and then passed through fillRecommendedTo
        // before the callback.
        UUObjectDelegate<SPListing> delegate = spListing -> onListingLoaded(buyerRowId, includeAggregateFeedback, includeDeviceSnapshot, callback, spListing);

        querySingleObject(clz, where, whereArgs, null, delegate);
    }

    /**
     * Adds the buyers the listing was recommended to, and only when there is a listing without
     * buyer feedback.
     */
    public void fillRecommendedTo(@Nullable EKListing listing, @NonNull UUObjectDelegate<EKListing> callback) {
        // A null listing, or one with buyer feedback, is passed on without a query.
        if (listing != null && listing.getBuyerFeedback() == null) {
            queryRecommendedBuyers(listing.getMlsId(), result -> {
                if (result != null) {
                    listing.setRecommendedTo(result.getPageResult());
                }
                l.b(callback, listing);
            });
            return;
        }

        l.b(callback, listing);
    }

    /**
     * Pages buyers to whom the listing was recommended, sorted by last then first name.
     */
    private void queryRecommendedBuyers(@NonNull String mlsId, @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerSummary>> callback) {
        SPQueryPageRequest request = new SPQueryPageRequest();
        request.setOffset(0);
        // Offset 0 with Integer.MAX_VALUE makes queryPage omit the LIMIT clause, so every
        // recommended buyer is returned.
        request.setLimit(Integer.MAX_VALUE);
        request.addSortBy("last_name", true);
        request.addSortBy("first_name", true);

        ArrayList<UUSqlArgs> filters = new ArrayList<>();
        // The buyer filter and the ek_is_checked = 1 condition are combined with AND; the where
        // field of recommendation holds the SELECT itself.
        filters.add(EKBuyer.Sql.filterSql(true, null));

        UUSqlArgs checked = new UUSqlArgs();
        checked.where = String.format(Locale.US, "%s = 1", "ek_is_checked");
        filters.add(checked);

        UUSqlArgs where = UUSql.combineWithAnd(filters);
        UUSqlArgs recommendation = EKBuyer.Sql.recommendedByListingSql(mlsId);
        queryPage(EKBuyerSummary.class, request, "ekbuyer", where, recommendation.where, recommendation.whereArgs, callback);
    }
    //endregion

    //region Personal listing feedback
    @NonNull
    private static HashMap<Long, ArrayList<EKBuyerRatingSummary>> groupRatingsByBuyer(@Nullable SPQueryPageResult<EKBuyerRatingSummary> ratings) {
        // Groups rating summaries by buyer id. A null result, or one without a page, gives an
        // empty map.
        HashMap<Long, ArrayList<EKBuyerRatingSummary>> resultMap = new HashMap<>();
        if (ratings != null && ratings.getPageResult() != null) {
            for (EKBuyerRatingSummary summary : ratings.getPageResult()) {
                Long buyerId = summary.getBuyerId();
                // Summaries without a buyer id are skipped.
                if (buyerId == null) {
                    continue;
                }

                // Each summary is appended to its buyer's list, so the list order follows the page
                // order of the ratings.
                ArrayList<EKBuyerRatingSummary> buyerRatings = resultMap.get(buyerId);
                if (buyerRatings == null) {
                    buyerRatings = new ArrayList<>();
                }

                buyerRatings.add(summary);
                resultMap.put(buyerId, buyerRatings);
            }
        }

        return resultMap;
    }

    @NonNull
    private static HashMap<String, ArrayList<EKBuyerRatingSummary>> groupRatingsByListing(@Nullable SPQueryPageResult<EKBuyerRatingSummary> ratings) {
        // Groups rating summaries by listing id. A null result, or one without a page, gives an
        // empty map.
        HashMap<String, ArrayList<EKBuyerRatingSummary>> resultMap = new HashMap<>();
        if (ratings != null && ratings.getPageResult() != null) {
            for (EKBuyerRatingSummary summary : ratings.getPageResult()) {
                String mlsId = summary.getMlsId();
                // Summaries with an empty or null mls id are skipped.
                if (UUString.isEmpty(mlsId)) {
                    continue;
                }

                ArrayList<EKBuyerRatingSummary> listingRatings = resultMap.get(mlsId);
                if (listingRatings == null) {
                    listingRatings = new ArrayList<>();
                }

                listingRatings.add(summary);
                resultMap.put(mlsId, listingRatings);
            }
        }

        return resultMap;
    }

    @NonNull
    private static ArrayList<EKBuyerFeedbackGroup> toBuyerFeedbackGroups(@NonNull HashMap<Long, ArrayList<EKBuyerRatingSummary>> resultMap) {
        // Turns each non-empty group list into one feedback group.
        ArrayList<EKBuyerFeedbackGroup> groups = new ArrayList<>();
        // Iteration follows HashMap order, so the groups come out unsorted unless the caller sorts
        // them.
        for (ArrayList<EKBuyerRatingSummary> ratings : resultMap.values()) {
            if (ratings.size() <= 0) {
                continue;
            }

            groups.add(new EKBuyerFeedbackGroup(ratings));
        }

        return groups;
    }

    @NonNull
    private static ArrayList<EKListingFeedbackGroup> toListingFeedbackGroups(@NonNull HashMap<String, ArrayList<EKBuyerRatingSummary>> resultMap) {
        ArrayList<EKListingFeedbackGroup> groups = new ArrayList<>();
        for (ArrayList<EKBuyerRatingSummary> ratings : resultMap.values()) {
            if (ratings.size() <= 0) {
                continue;
            }

            groups.add(new EKListingFeedbackGroup(ratings));
        }

        return groups;
    }

    /**
     * Loads one page of rating summaries and returns them grouped by buyer. The page's total is
     * the number of groups, not the number of ratings.
     */
    public void queryBuyerFeedbackGroupedByBuyer(
            @NonNull SPQueryPageRequest request,
            @Nullable String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerFeedbackGroup>> callback
    ) {
        ensureListingTable();

        @NonNull SPQueryPageRequest requestMutableCopy = request;

        // The grouping runs on the ratings of the requested page only, so one buyer's ratings can
        // fall into groups on two pages.
        queryBuyerRatingSummaries(request, where, ratings -> {
            ArrayList<EKBuyerFeedbackGroup> buyerFeedbackGroups = toBuyerFeedbackGroups(groupRatingsByBuyer(ratings));

            // Apply a single sort directive to the groups
            String field = null;
            boolean ascending = true;
            // Sorting applies only when the request holds exactly one sort directive; with zero or
            // several, the groups stay in map order.
            if (requestMutableCopy.getSortBy().size() == 1) {
                field = ((UUSqlSort) requestMutableCopy.getSortBy().get(0)).column;
                ascending = ((UUSqlSort) requestMutableCopy.getSortBy().get(0)).ascending;
            }

            if (field != null) {
                if (UUString.areEqual(field, "hotsheet_change_date")) {
                    // Only hotsheet_change_date and first_name are recognised; the hotsheet
                    // comparator takes no direction, so ascending is ignored for it.
                    Collections.sort(buyerFeedbackGroups, EKBuyerFeedbackGroup.hotsheetChangeDateComparator());
                } else if (UUString.areEqual(field, "first_name")) {
                    Collections.sort(buyerFeedbackGroups, EKBuyerFeedbackGroup.firstNameComparator(ascending));
                }
            }

            SPQueryPageResult<EKBuyerFeedbackGroup> result = new SPQueryPageResult<>(requestMutableCopy);
            // The total is set from the group count of this page.
            result.setTotalRecords(buyerFeedbackGroups.size());
            result.setPageResult(buyerFeedbackGroups);

            callback.onCompleted(result);
        });
    }

    /**
     * Same flow as the buyer grouping, with the ratings grouped by listing id.
     */
    public void queryBuyerFeedbackGroupedByListing(
            @NonNull SPQueryPageRequest request,
            @Nullable String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKListingFeedbackGroup>> callback
    ) {
        ensureListingTable();

        @NonNull SPQueryPageRequest requestMutableCopy = request;

        queryBuyerRatingSummaries(request, where, ratings -> {
            ArrayList<EKListingFeedbackGroup> buyerFeedbackGroups = toListingFeedbackGroups(groupRatingsByListing(ratings));

            // Apply a single sort directive to the groups
            String field = null;
            boolean ascending = true;
            if (requestMutableCopy.getSortBy().size() == 1) {
                field = ((UUSqlSort) requestMutableCopy.getSortBy().get(0)).column;
                ascending = ((UUSqlSort) requestMutableCopy.getSortBy().get(0)).ascending;
            }

            if (field != null) {
                if (UUString.areEqual(field, "hotsheet_change_date")) {
                    // hotsheet_change_date uses the modified-date comparator here. Only price
                    // takes the ascending flag; status and zip use fixed comparators.
                    Collections.sort(buyerFeedbackGroups, EKListingFeedbackGroup.modifiedDateComparator());
                } else if (UUString.areEqual(field, "price")) {
                    Collections.sort(buyerFeedbackGroups, EKListingFeedbackGroup.priceComparator(ascending));
                } else if (UUString.areEqual(field, "status_desc")) {
                    Collections.sort(buyerFeedbackGroups, EKListingFeedbackGroup.statusComparator());
                } else if (UUString.areEqual(field, "zip")) {
                    Collections.sort(buyerFeedbackGroups, EKListingFeedbackGroup.zipComparator());
                }
            }

            SPQueryPageResult<EKListingFeedbackGroup> result = new SPQueryPageResult<>(requestMutableCopy);
            result.setTotalRecords(buyerFeedbackGroups.size());
            result.setPageResult(buyerFeedbackGroups);

            callback.onCompleted(result);
        });
    }

    /**
     * Pages rating summaries from ekbuyer_feedback through the filter that EKBuyerFeedback.Sql
     * builds from the optional where string.
     */
    private void queryBuyerRatingSummaries(
            @NonNull SPQueryPageRequest request,
            @Nullable String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerRatingSummary>> callback
    ) {
        ensureListingTable();

        // The where string is passed to filterSql, which returns the where clause and args for the
        // page.
        UUSqlArgs whereArgs = EKBuyerFeedback.Sql.filterSql(where);
        String sqlLines = EKBuyerRatingSummary.Sql.SELECT_SQL;
        queryPage(EKBuyerRatingSummary.class, request, "ekbuyer_feedback", whereArgs, sqlLines, null, callback);
    }

    /**
     * Builds a full listing. The agent is always looked up, while device snapshot, buyer feedback
     * and aggregate feedback are each added only when requested.
     */
    private EKListing buildEKListing(@NonNull SPListing spListing, @Nullable Long buyerRowId, boolean includeAggregateFeedback, boolean includeDeviceSnapshot) {
        EKListing listing = new EKListing(spListing);
        // findAgent returns null for an empty lag id, leaving the agent null.
        EKAgent agent = findAgent(listing.getLagId());
        listing.setAgent(agent);

        if (includeDeviceSnapshot) {
            EKDeviceSnapshot deviceSnapshot = getDeviceSnapshotByMlsId(listing.getMlsId());
            listing.setDeviceSnapshot(deviceSnapshot);
        }

        // Buyer feedback is looked up only when a buyer row id is given.
        if (buyerRowId != null) {
            EKBuyerFeedback feedback = queryBuyerFeedbackFor(buyerRowId, listing.getMlsId());
            listing.setBuyerFeedback(feedback);
        }

        if (includeAggregateFeedback) {
            EKListingAggregateFeedback aggregateFeedback = queryListingAggregateFeedback(listing.getMlsId());
            listing.setListingAggregateFeedback(aggregateFeedback);
        }
        return listing;
    }

    public void listSavedAndRatedHomes(
            @NonNull SPQueryPageRequest request,
            @NonNull EKBuyer buyer,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKListingRatingSummary>> callback
    ) {
        // Saved-and-rated homes filter on the buyer's id, while recommended homes filter on its
        // row id.
        queryListingRatingSummaries(request, EKBuyerFeedback.Sql.SAVED_AND_RATED, buyer.getId(), callback);
    }

    public void listRecommendedHomes(
            @NonNull SPQueryPageRequest request,
            @NonNull EKBuyer buyer,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKListingRatingSummary>> callback
    ) {
        queryListingRatingSummaries(request, EKBuyerFeedback.Sql.RECOMMENDED, buyer.getRowId(), callback);
    }

    /**
     * Pages listing rating summaries from ekbuyer_feedback with one bound argument.
     */
    private void queryListingRatingSummaries(
            @NonNull SPQueryPageRequest request,
            @NonNull String where,
            @NonNull Long whereArg,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKListingRatingSummary>> callback
    ) {
        ensureListingTable();

        UUSqlArgs sqlWhere = new UUSqlArgs();
        sqlWhere.where = where;
        // The single value is bound to the one placeholder expected in the where string.
        sqlWhere.whereArgs = new String[] { String.valueOf(whereArg) };

        String sqlLines = EKListingRatingSummary.Sql.SELECT_SQL;
        queryPage(EKListingRatingSummary.class, request, "ekbuyer_feedback", sqlWhere, sqlLines, null, callback);
    }

    /**
     * A missing listing gives a null result, which fillRecommendedTo passes straight on.
     */
    private void onListingLoaded(Long buyerRowId, boolean includeAggregateFeedback, boolean includeDeviceSnapshot, UUObjectDelegate<EKListing> callback, SPListing spListing) {
        EKListing result = null;
        if (spListing != null) {
            result = buildEKListing(spListing, buyerRowId, includeAggregateFeedback, includeDeviceSnapshot);
        }

        fillRecommendedTo(result, callback);
    }

    /**
     * Finds one buyer's feedback for a listing and fills in its buyer and category ratings.
     */
    @Nullable
    private EKBuyerFeedback queryBuyerFeedbackFor(@NonNull Long buyerRowId, @NonNull String listingId) {
        String where = "buyer_row_id = ? AND listing_id = ?";
        String[] whereArgs = new String[] { String.valueOf(buyerRowId), listingId };
        EKBuyerFeedback feedback = querySingleObject(EKBuyerFeedback.class, where, whereArgs, null);
        if (feedback != null) {
            // The buyer and ratings are loaded only when feedback was found.
            feedback.setBuyer(queryBuyerByRowId(buyerRowId));
            loadFeedbackRatings(feedback);
        }

        return feedback;
    }

    /**
     * Loads aggregate feedback for a listing together with its category ratings, ordered by
     * sort_order.
     */
    @Nullable
    private EKListingAggregateFeedback queryListingAggregateFeedback(@NonNull String listingId) {
        String where = "listing_id = ?";
        String[] whereArgs = new String[] { listingId };
        EKListingAggregateFeedback feedback = querySingleObject(EKListingAggregateFeedback.class, where, whereArgs, null);
        if (feedback != null) {
            loadCategoryRatings(feedback);
        }

        return feedback;
    }

    /**
     * Looks up the buyer by SQLite rowid, not by its id column.
     */
    @Nullable
    private EKBuyer queryBuyerByRowId(long rowId) {
        String where = String.format(Locale.US, "%s = ?", "rowid");
        return querySingleObject(EKBuyer.class, where, new String[] { String.valueOf(rowId) }, null);
    }

    /**
     * Fills the aggregate feedback's category ratings by listing id, in sort order.
     */
    private void loadCategoryRatings(@NonNull EKListingAggregateFeedback feedback) {
        String where = "listing_id = ?";
        String[] whereArgs = new String[] { feedback.getListingId() };
        feedback.setCategoryRatings(queryMultipleObjects(EKListingAggregateCategoryRating.class, where, whereArgs, "sort_order ASC", null));
    }

    private void loadFeedbackRatings(@NonNull EKBuyerFeedback feedback) {
        if (feedback.getRatingId() != null) {
            // The rating id is formatted into the SQL with %d. Feedback without a rating id keeps
            // its ratings as they were.
            String where = String.format(Locale.US, "rating_id = %d", feedback.getRatingId());
            feedback.setRatings(queryMultipleObjects(EKListingCategoryRating.class, where, null, "sort_order ASC", null));
        }
    }

    /**
     * Starts the timing metric on the caller's thread and runs the search on a background thread.
     */
    private <T extends EKListingSummary> void queryListingSummaries(
            @NonNull Class<T> clz,
            @NonNull SPQueryPageRequest request,
            @NonNull EKListingSearch search,
            @NonNull UUObjectDelegate<SPQueryPageResult<T>> callback
    ) {
        SPMetric metric = new SPMetric("queryListings");
        metric.start();

        // The metric is ended in completeListingQuery, so its time covers the wait for the
        // background thread.
        UUThread.runOnBackgroundThread(() -> runListingSearchQuery(clz, callback, search, request, metric));
    }

    /**
     * Copies the listings matching the search from splisting into the splisting_search table, then pages
     * through that table.
     */
    private void runListingSearchQuery(
            Class clz,
            UUObjectDelegate callback,
            EKListingSearch search,
            SPQueryPageRequest request,
            SPMetric metric
    ) {
        ensureListingTable();

        // A class that cannot be instantiated completes the callback with null.
        EKListingSummary entity = (EKListingSummary) newInstanceOf(clz);
        if (entity == null) {
            callback.onCompleted(null);
            return;
        }

        String tableName = "splisting_search";

        // The column map defines both the search table's columns and the columns copied from
        // splisting, so the copy keeps the summary's fields in the same order.
        HashMap<String, String> map = (HashMap) entity.getColumnMap(getDatabaseVersion());
        String columnNames = UUString.componentsJoinedByString(map.keySet().toArray(), ",");

        // These drop and create statements, and the insert below, run only when the search table
        // is rebuilt (see below).
        ArrayList<String> sqls = new ArrayList<>();
        sqls.add(UUSql.buildDropTableSql(tableName));
        sqls.add(UUSql.buildCreateSql(tableName, map, entity.getPrimaryKeyColumnName(), true));

        UUSqlArgs where_args = search.buildWhereArgs();
        String whereSql = "";
        if (UUString.isNotEmpty(where_args.where)) {
            whereSql = " WHERE " + where_args.where;
        }

        // At most kMaxListingResultCount rows are copied, so pages past 1000 rows return nothing.
        String selectSql = String.format(Locale.US, "SELECT %s FROM %s%s LIMIT %d", columnNames, "splisting", whereSql, kMaxListingResultCount);
        String insert = String.format(Locale.US, "INSERT INTO %s (%s) %s;", tableName, columnNames, selectSql);

        // The signature is compared with the static lastListingSearch to tell whether a later page
        // belongs to the same search.
        String uniqueSearch = search.getUniqueSearchSignature();

        UULog.debug(getClass(), "queryListings", "uniqueSearchSignature: " + uniqueSearch);
        UULog.debug(getClass(), "queryListings", "lastListingSearch: " + lastListingSearch);

        // Rebuild the search table for a first page, a missing table, or a search that differs from the
        // previous one, so later pages reuse it.
        if (lastListingSearch == null || UUString.areEqual(lastListingSearch, uniqueSearch) == false
                || request.getOffset() == 0 || !doesTableExist(tableName)) {
            execSqlLines(sqls);
            // The insert binds the search's where args, filling the new table with the matching
            // rows.
            execSql(insert, where_args.whereArgs);

            lastListingSearch = uniqueSearch;
        }

        // Later pages read splisting_search as it was filled at the last rebuild, without later
        // changes to splisting.
        String query = String.format(Locale.US, "SELECT * FROM %s", tableName);

        // Pages the search table with no extra where clause; the first-page count is taken from
        // that table.
        queryPage(clz, request, tableName, null, query, null, result -> {
            completeListingQuery(metric, callback, result);
        });
    }

    /**
     * Ends and logs the metric before passing the result on.
     */
    private void completeListingQuery(SPMetric metric, UUObjectDelegate callback, Object result) {
        metric.end();
        UULog.debug(getClass(), "queryListings", metric.toString());

        callback.onCompleted(result);
    }

    /**
     * Attaches the listing for the showing's list id with its device snapshot but without buyer or
     * aggregate feedback. A showing without a list id is returned as is.
     */
    private void attachListingToShowing(@NonNull EKShowing showing, @NonNull UUObjectDelegate<EKShowing> callback) {
        String listId = showing.getListId();
        if (UUString.isNotEmpty(listId)) {
            // getListing also runs fillRecommendedTo, so the attached listing may carry
            // recommended buyers.
            getListing(listId, null, false, true, ekListing -> {
                showing.setListing(ekListing);
                callback.onCompleted(showing);
            });
        } else {
            callback.onCompleted(showing);
        }
    }

    /**
     * Pages from splisting after making sure the listing table exists.
     */
    private <T extends UUDataModel> void queryListingsPage(
            @NonNull Class<T> clz,
            @NonNull SPQueryPageRequest request,
            @NonNull UUSqlArgs args,
            @NonNull String selectSql,
            @Nullable String[] selectArgs,
            @NonNull UUObjectDelegate<SPQueryPageResult<T>> callback
    ) {
        ensureListingTable();
        queryPage(clz, request, "splisting", args, selectSql, selectArgs, callback);
    }

    /**
     * Runs selectSql with the where, sort and limit clauses of the request appended. The total record count
     * is only computed for the first page.
     */
    private <T extends UUDataModel> void queryPage(
            @NonNull Class<T> clz,
            @NonNull SPQueryPageRequest request,
            @NonNull String table,
            @Nullable UUSqlArgs args,
            @NonNull String selectSql,
            @Nullable String[] selectArgs,
            @NonNull UUObjectDelegate<SPQueryPageResult<T>> callback
    ) {
        // Null args mean no where clause and no where args.
        String where = null;
        String[] whereArgs = null;
        if (args != null) {
            where = args.where;
            whereArgs = args.whereArgs;
        }

        // The sort and limit come from the request; the limit clause is built even when it goes
        // unused below.
        String limit = UUSql.formatLimitClause(request.getOffset(), request.getLimit());
        String orderBy = UUSql.buildSortClause(request.getSortBy());

        SPQueryPageResult<T> result = new SPQueryPageResult<>(request);
        // The total is counted only for the first page, so later pages carry no total.
        if (request.getOffset() == 0) {
            result.setTotalRecords(count(table, where, whereArgs));
        }

        String whereClause = UUString.isNotEmpty(where) ? "WHERE " + where : "";
        String orderByClause = UUString.isNotEmpty(orderBy) ? "ORDER BY " + orderBy : "";
        // LIMIT is left out only for offset 0 with an Integer.MAX_VALUE limit. Offset 0 with limit
        // 25 keeps it, and offset 50 with no limit keeps it too.
        String limitClause = request.getOffset() != 0 || request.getLimit() != Integer.MAX_VALUE ? "LIMIT " + limit : "";
        String sql = String.format(Locale.US, "%s %s %s %s", selectSql, whereClause, orderByClause, limitClause);

        // Select args come before where args, matching placeholders that appear in the select
        // before those in WHERE.
        ArrayList<String> sqlArgs = new ArrayList<>();
        if (selectArgs != null) {
            Collections.addAll(sqlArgs, selectArgs);
        }
        if (whereArgs != null) {
            Collections.addAll(sqlArgs, whereArgs);
        }

        // The result object made above gets its page list here and is then passed to the callback.
        rawQueryMultipleObjects(clz, sql, sqlArgs.toArray(new String[sqlArgs.size()]), list -> {
            result.setPageResult(list);
            callback.onCompleted(result);
        });
    }

    /**
     * Any exception during reflective construction gives null instead of throwing.
     */
    @Nullable
    private static <T extends UUDataModel> T newInstanceOf(@NonNull Class<T> clz) {
        try {
            return clz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
    //endregion

    //region Roster queries
    public void queryRoster(@NonNull SPQueryPageRequest request, @NonNull String agentNameSearch, @NonNull UUObjectDelegate<SPQueryPageResult<EKAgent>> callback) {
        // The metric name includes the search text, for example queryRoster(smi), so logged
        // timings show what was searched.
        String queryName = "queryRoster";
        if (UUString.isNotEmpty(agentNameSearch)) {
            queryName = String.format(Locale.US, "%s(%s)", queryName, agentNameSearch);
        }

        SPMetric metric = new SPMetric(queryName);
        metric.start();

        // The roster search runs on a background thread like the listing search.
        UUThread.runOnBackgroundThread(() -> runRosterSearch(agentNameSearch, request, metric, callback));
    }

    /**
     * Copies the agents matching the name search from ekagent_fts into the ekagent_search table, then pages
     * through that table.
     */
    private void runRosterSearch(String agentNameSearch, SPQueryPageRequest request, SPMetric metric, UUObjectDelegate callback) {
        // The columns come from the EKAgent column map for the current version.
        EKAgent entity = new EKAgent();
        String tableName = "ekagent_search";

        HashMap<String, String> map = entity.getColumnMap(getDatabaseVersion());
        String columnNames = UUString.componentsJoinedByString(map.keySet().toArray(), ",");

        ArrayList<String> sqls = new ArrayList<>();
        sqls.add(UUSql.buildDropTableSql(tableName));
        sqls.add(UUSql.buildCreateSql(tableName, map, entity.getPrimaryKeyColumnName(), true));

        String fts_table = "ekagent_fts";
        String whereSql = "";
        if (UUString.isNotEmpty(agentNameSearch)) {
            // The text becomes a prefix match with single quotes doubled, so "o'br" matches as
            // 'o''br*'. An empty search copies all agents.
            whereSql = String.format(Locale.US, " WHERE %s MATCH '%s*'", fts_table, agentNameSearch.replace("'", "''"));
        }
        String selectSql = String.format(Locale.US, "SELECT %s FROM %s%s", columnNames, fts_table, whereSql);
        String insert = String.format(Locale.US, "INSERT INTO %s (%s) %s;", tableName, columnNames, selectSql);
        sqls.add(insert);

        // Rebuild the search table for a first page, a missing table, or a name that differs from the
        // previous search, so later pages reuse it.
        if (lastRosterSearch == null || UUString.areEqual(EKDatabase.lastRosterSearch, agentNameSearch) == false
                || request.getOffset() == 0 || !doesTableExist(tableName)) {
            // Drop, create and insert run as one batch, so a rebuild always starts from an empty
            // search table.
            execSqlLines(sqls);

            lastRosterSearch = agentNameSearch;
        }

        String orderBy = "UPPER(TRIM((IFNULL(last_name,'') || IFNULL(first_name,''))))";
        // The request's sort is replaced with the uppercased last-plus-first name, which changes
        // the caller's request object too.
        request.setSingleSortBy(orderBy, true);

        String query = String.format(Locale.US, "SELECT * FROM %s", tableName);

        // Paging reads ekagent_search, which is refilled for a first page, a missing table, or a
        // name search that differs from lastRosterSearch.
        queryPage(EKAgent.class, request, tableName, null, query, null, result -> {
            completeRosterQuery(metric, callback, result);
        });
    }

    /**
     * Ends and logs the metric before passing the result on.
     */
    private void completeRosterQuery(SPMetric metric, UUObjectDelegate callback, Object result) {
        metric.end();
        UULog.debug(getClass(), "queryRoster", metric.toString());

        callback.onCompleted(result);
    }
    //endregion

    //region CBS
    public boolean requireCbsInput() {
        // CBS is required only when a configuration cookie with data exists and the parser reports
        // the requirement.
        EKCookie cookie = getFirstCookieOfType(EKCookieType.Configuration);
        if (cookie == null) {
            return false;
        }

        byte[] data = cookie.getData();
        if (data == null) {
            return false;
        }

        return EKCookieParser.isConfigCbsRequired(data);
    }

    /**
     * Returns null when no CBS code exists for the serial.
     */
    @Nullable
    public String getCbsCode(long serialNumber) {
        String sql = EKCbsCode.Sql.formatFindSql(serialNumber);
        String cbsString = querySingleStringCell(sql, null, null);
        return cbsString;
    }

    /**
     * Replaces all CBS codes with the given list.
     */
    public void replaceCbsCodes(@NonNull ArrayList<EKCbsCode> codes) {
        bulkReplace(EKCbsCode.class, codes);
    }
    //endregion

    //region Buyer feedback
    public void replaceBuyerFeedback(@NonNull ArrayList<EKBuyerFeedback> feedback) {
        // Save the read status of the buyer feedback before truncating
        execSqlLines(EKBuyerFeedback.Sql.saveReadStatusSqlLines());

        // The version is read once and reused for the temp-table and move statements.
        int version = getDatabaseVersion();
        // Feedback and category ratings are both truncated, so ratings from old feedback do not
        // remain.
        truncateTable(EKBuyerFeedback.class);
        truncateTable(EKListingCategoryRating.class);

        // Create the temp table the new feedback is inserted into
        execSqlLines(EKBuyerFeedback.Sql.buildInsertTempTableLines(version));

        ArrayList<EKListingCategoryRating> ratings = new ArrayList<>();

        // New feedback goes into ek_buyer_feedback_temp, and the move statements then carry it
        // into the main table.
        bulkInsert(EKBuyerFeedback.class, "ek_buyer_feedback_temp", feedback);

        // Move the items from the temp table into the main table
        execSqlLines(EKBuyerFeedback.Sql.moveFromTempLines(version));

        // Category ratings are gathered from every entry and inserted in one bulk call after the
        // feedback.
        for (EKBuyerFeedback entry : feedback) {
            ratings.addAll(entry.getCategoryRatings());
        }

        bulkInsert(EKListingCategoryRating.class, ratings);
    }

    /**
     * Replaces aggregate feedback and its category ratings, truncating both tables first.
     */
    public void replaceListingAggregateFeedback(@NonNull ArrayList<EKListingAggregateFeedback> feedback) {
        truncateTable(EKListingAggregateFeedback.class);
        truncateTable(EKListingAggregateCategoryRating.class);

        // Feedback rows are inserted before their category ratings.
        bulkInsert(EKListingAggregateFeedback.class, feedback);

        ArrayList<EKListingAggregateCategoryRating> allRatings = new ArrayList<>();
        for (EKListingAggregateFeedback entry : feedback) {
            allRatings.addAll(entry.getCategoryRatings());
        }

        bulkInsert(EKListingAggregateCategoryRating.class, allRatings);
    }

    /**
     * Loads all feedback, marks each entry viewed and writes all of it back in one bulk replace.
     */
    public void markAllFeedbackViewed() {
        ArrayList<EKBuyerFeedback> entries = queryMultipleObjects(EKBuyerFeedback.class, null, null, null, null);

        for (EKBuyerFeedback feedback : entries) {
            feedback.markAsViewed();
        }

        bulkReplace(EKBuyerFeedback.class, entries);
    }

    public void markAllShowingsViewed() {
        // Sets has_been_viewed on every showing row.
        execSql("UPDATE ekshowing SET has_been_viewed = 1");
    }

    public int numberOfUnviewedShowings() {
        return querySingleIntCell(EKShowing.Sql.queryUnreadShowingsSql, null, 0);
    }

    public int numberOfUnviewedFeedback() {
        // Counts feedback matching HAS_NOT_BEEN_VIEWED_SQL.
        return count("ekbuyer_feedback", EKBuyerFeedback.Sql.HAS_NOT_BEEN_VIEWED_SQL, null);
    }

    public ArrayList<EKBuyerFeedback> listPendingAgentRecomendations() {
        // Selects feedback that has no buyer_id and takes the id from the buyer joined by row id.
        // The LEFT JOIN keeps feedback whose buyer row is gone, with a null id.
        String sql = "SELECT bf.listing_id, b.id AS buyer_id, bf.created_date FROM ekbuyer_feedback bf LEFT JOIN ekbuyer b ON (bf.buyer_row_id = b.rowid) WHERE bf.buyer_id IS NULL;";

        return rawQueryMultipleObjects(EKBuyerFeedback.class, sql, null);
    }

    /**
     * Records one recommendation per buyer for the same listing.
     */
    public void recommendListingToBuyers(@NonNull String listingId, @NonNull ArrayList<EKBuyer> buyers) {
        for (EKBuyer buyer : buyers) {
            recordRecommendation(buyer, listingId);
        }
    }

    public void recommendListingsToBuyer(@NonNull EKBuyer buyer, @NonNull ArrayList<String> listingIds) {
        for (String listingId : listingIds) {
            recordRecommendation(buyer, listingId);
        }
    }

    private void recordRecommendation(@NonNull EKBuyer buyer, @NonNull String listingId) {
        EKBuyerFeedback recommendation = EKBuyerFeedback.createRecommendation(buyer, listingId);
        String where = recommendation.getPrimaryKeyWhereClause();
        // A recommendation is inserted only when no row has the same primary key, so repeated
        // calls add no duplicates.
        int count = count("ekbuyer_feedback", where, recommendation.getPrimaryKeyWhereArgs());
        if (count == 0) {
            insertObject(EKBuyerFeedback.class, recommendation);
        }
    }
    //endregion

    //region Buyers
    @Nullable
    public EKBuyer findBuyerByEmail(@NonNull String email) {
        return querySingleObject(EKBuyer.class, String.format(Locale.US, "%s = ? COLLATE NOCASE", "email"), new String[] { email }, null);
    }

    @NonNull
    public ArrayList<String> listAllBuyerEmails() {
        // Lists the email of every buyer row, with no filter.
        String sql = String.format(Locale.US, "SELECT %s FROM %s", "email", "ekbuyer");
        return listSingleStringColumn(sql, null);
    }

    /**
     * Returns the given agent ids that have no ekagent row; for [A, B, C] with A and C stored the
     * result is [B].
     */
    public ArrayList<String> missingRosterLagIds(@NonNull ArrayList<String> lagIds) {
        UUSqlArgs where = UUSql.formatWhereInClause("agent_id", lagIds);
        String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s", "agent_id", "ekagent", where.where);

        ArrayList<String> resultLags =listSingleStringColumn(sql, where.whereArgs);
        ArrayList<String> missingLags = new ArrayList<>(lagIds);
        // removeAll drops every copy of a found id, so duplicates in the input disappear together.
        missingLags.removeAll(resultLags);

        return missingLags;
    }

    public void listBuyerRecommendedSummaries(
            @NonNull SPQueryPageRequest request,
            @NonNull String mlsId,
            @NonNull String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> callback
    ) {
        // Pages checked buyer summaries; the where field of recommendation holds the select for
        // the listing's recommendations.
        UUSqlArgs args = EKBuyer.Sql.filterSql(true, where);
        UUSqlArgs recommendation = EKBuyer.Sql.recommendedByListingSql(mlsId);
        queryPage(EKBuyerCheckedSummary.class, request, "ekbuyer", args, recommendation.where, recommendation.whereArgs, callback);
    }

    public void listBuyerSummaries(
            @NonNull SPQueryPageRequest request,
            @NonNull String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyerCheckedSummary>> callback
    ) {
        // Same paging with the plain buyer summary select.
        UUSqlArgs args = EKBuyer.Sql.filterSql(true, where);
        UUSqlArgs buyerArgs = EKBuyer.Sql.listBuyerSummarySql();
        queryPage(EKBuyerCheckedSummary.class, request, "ekbuyer", args, buyerArgs.where, buyerArgs.whereArgs, callback);
    }

    public void queryBuyers(
            @NonNull SPQueryPageRequest request,
            @NonNull String where,
            @NonNull UUObjectDelegate<SPQueryPageResult<EKBuyer>> callback
    ) {
        // Passes false to filterSql, unlike the two summary lists, and selects full buyers.
        UUSqlArgs args = EKBuyer.Sql.filterSql(false, where);
        UUSqlArgs buyerArgs = EKBuyer.Sql.listFullBuyerSql();
        queryPage(EKBuyer.class, request, "ekbuyer", args, buyerArgs.where, buyerArgs.whereArgs, callback);
    }

    /**
     * Deletion only sets pending_delete and saves the buyer, so the row stays until it is replaced
     * or truncated.
     */
    public void deleteBuyer(@NonNull EKBuyer buyer) {
        buyer.setPendingDelete(true);
        updateObject(EKBuyer.class, buyer);
    }

    /**
     * A buyer with no id counts as new.
     */
    private boolean hasNewBuyers() {
        return count(EKBuyer.class, "id IS NULL", null) > 0;
    }

    private boolean hasLocalBuyerModifications() {
        return count(EKBuyer.class, "local_modified_time IS NOT NULL", null) > 0;
    }

    private boolean hasPendingDeleteBuyers() {
        return count(EKBuyer.class, "pending_delete = 1", null) > 0;
    }

    /**
     * True when any buyer is new, locally modified or pending delete.
     */
    public boolean hasAnyLocalBuyerChanges() {
        return hasNewBuyers() || hasLocalBuyerModifications() || hasPendingDeleteBuyers();
    }

    /**
     * Counts feedback matching PENDING_UPLOAD_WHERE_SQL.
     */
    public boolean hasPendingAgentRecomendations() {
        return count(EKBuyerFeedback.class, EKBuyerFeedback.Sql.PENDING_UPLOAD_WHERE_SQL, null) > 0;
    }

    /**
     * Lists buyers with no id, the same ones hasNewBuyers counts.
     */
    public void listNewLocalBuyers(@NonNull UUListDelegate<EKBuyer> callback) {
        queryMultipleObjects(EKBuyer.class, "id IS NULL", null, null, null, callback);
    }

    public void listDeletedLocalBuyers(@NonNull UUListDelegate<EKBuyer> callback) {
        queryMultipleObjects(EKBuyer.class, "pending_delete = 1", null, null, null, callback);
    }

    public void replaceBuyers(@NonNull ArrayList<EKBuyer> buyers) {
        bulkReplace(EKBuyer.class, buyers);
    }

    public boolean hasAnyLocalKeyboxInventoryChanges() {
        String sql = EKDeviceSnapshot.Sql.queryHasLocalChangesSql;
        int count = querySingleIntCell(sql, null, 0);
        boolean hasLocalChanges = count > 0;

        if (!hasLocalChanges) {
            // Without changed snapshot rows, a nonzero local change date still counts as a local
            // change.
            hasLocalChanges = getLocalInventoryChangeDate() != 0;
        }

        return hasLocalChanges;
    }

    public void resetKeyboxInventoryModifiedTimes() {
        execSql(EKDeviceSnapshot.Sql.resetLocalModifiedTimesSql);
        // Removing the key makes getLocalInventoryChangeDate return its default of 0, which clears
        // the second condition above.
        this.removeSecureObject(EKStorageKeys.LocalInventoryChangeDate);
    }

    /**
     * Every stored showing feedback row is pending upload.
     */
    @NonNull
    public ArrayList<EKShowingFeedback> listPendingShowingFeedbackUpload() {
        return queryMultipleObjects(EKShowingFeedback.class, null, null, null, null);
    }

    public boolean hasShowingFeedbackToUpload() {
        // True when any showing feedback row exists.
        return count(EKShowingFeedback.class, null, null) > 0;
    }

    public void deleteShowingsFeedback(@NonNull ArrayList<EKShowingFeedback> feedback) {
        deleteObjectList(EKShowingFeedback.class, feedback);
    }

    /**
     * An empty list returns early; otherwise listings are deleted by mls_id, with false passed to
     * delete.
     */
    public void deleteListingBatch(@NonNull ArrayList<String> listingIds) {
        if (listingIds.size() == 0) {
            return;
        }

        String table = "splisting";
        UUSqlArgs whereArgs = UUSql.formatWhereInClause("mls_id", listingIds);
        delete(table, whereArgs.where, whereArgs.whereArgs, false);
    }

    /**
     * Truncates on a background thread, and the callback runs there afterwards.
     */
    public <T extends UUDataModel> void truncateTable(@NonNull Class<T> clz, @NonNull Runnable callback) {
        UUThread.runOnBackgroundThread(() -> truncateTableNow(clz, callback));
    }

    private <T extends UUDataModel> void truncateTableNow(@NonNull Class<T> clz, @NonNull Runnable callback) {
        truncateTable(clz);
        callback.run();
    }
    //endregion

    //region Showings
    public void getShowing(@NonNull EKShowingSummary summary, @NonNull UUObjectDelegate<EKShowing> callback) {
        Class<EKShowing> clz = EKShowing.class;

        // A showing built from the summary provides the primary-key clause for the lookup.
        UUDataModel dummy = new EKShowing(summary);
        querySingleObject(clz, dummy.getPrimaryKeyWhereClause(), dummy.getPrimaryKeyWhereArgs(), null,
                ekShowing -> onShowingLoaded(callback, ekShowing)
        );
    }

    /**
     * A missing showing ends the chain with null; a found one continues through the listing and
     * agent steps.
     */
    private void onShowingLoaded(UUObjectDelegate callback, EKShowing ekShowing) {
        if (ekShowing == null) {
            l.b(callback, null);
            return;
        }

        // The listing is attached first, then the showing agent.
        attachListingToShowing(ekShowing, ekShowingInner -> completeShowing(callback, ekShowingInner));
    }

    /**
     * The agent step runs only on a non-null showing.
     */
    private void completeShowing(UUObjectDelegate callback, EKShowing ekShowing) {
        if (ekShowing == null) {
            l.b(callback, null);
            return;
        }

        attachShowingAgent(ekShowing, showing2 -> l.b(callback, showing2));
    }

    /**
     * The showing agent is looked up by id when one is set; a missing agent leaves the field null.
     */
    private void attachShowingAgent(@NonNull EKShowing ekShowing, @NonNull UUObjectDelegate<EKShowing> callback) {
        String agentId = ekShowing.getShowingAgentId();
        if (UUString.isNotEmpty(agentId)) {
            EKAgent agent = findAgent(agentId);
            ekShowing.setShowingAgent(agent);
        }

        callback.onCompleted(ekShowing);
    }

    /**
     * Read flags are saved before and restored after this replace, as replaceMessages does.
     */
    public void replaceShowings(@NonNull ArrayList<EKShowing> showings) {
        // Save the read status of the showings before replacing them
        execSqlLines(EKShowing.Sql.saveReadStatusSqlLines());

        bulkReplace(EKShowing.class, showings);

        // Finally, put back all the read flags
        execSqlLines(EKShowing.Sql.restoreReadStatusSqlLines());
    }
    //endregion

    //region Client identifiers
    public long getKeySerialNumber() {
        // Returns 0 when no serial claim is stored, which makes addTracking(DKTracking) store
        // nothing unless the key info supplies a serial.
        return getSecureLong(SPSecureStorageKeys.JwtClaimSerialNumber, 0);
    }
    //endregion

    //region Remove secure storage items
    @Override
    public void removeSecureObject(@NonNull Object key) {
        // Removal goes to configDb like every other secure storage call.
        configDb.removeSecureObject(key);
    }
    //endregion

    //region SPSecureStorage
    @Override
    public void resetSecureStorage() {
        // Reset and clear are both forwarded to configDb; main-database tables are untouched.
        configDb.resetSecureStorage();
    }

    @Override
    public void clearSecureStorage() {
        configDb.clearSecureStorage();
    }

    public void setRenewJwtIfExpired(boolean state) {
        setSecureBoolean(SPSecureStorageKeys.DeveloperRenewJwtIfExpired, state);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean renewJwtIfExpired() {
        return getSecureBoolean(SPSecureStorageKeys.DeveloperRenewJwtIfExpired, true);
    }

    /**
     * Each typed get and set below forwards the key and value or default to configDb unchanged.
     */
    @Override
    public void setSecureBlob(@NonNull Object key, @Nullable byte[] value) {
        configDb.setSecureBlob(key, value);
    }

    @Override
    @Nullable
    public byte[] getSecureBlob(@NonNull Object key, @Nullable byte[] defaultValue) {
        return configDb.getSecureBlob(key, defaultValue);
    }

    @Override
    public void setSecureDouble(@NonNull Object key, double value) {
        configDb.setSecureDouble(key, value);
    }

    @Override
    public double getSecureDouble(@NonNull Object key, double defaultValue) {
        return configDb.getSecureDouble(key, defaultValue);
    }

    @Override
    public void setSecureFloat(@NonNull Object key, float value) {
        configDb.setSecureFloat(key, value);
    }

    @Override
    public float getSecureFloat(@NonNull Object key, float defaultValue) {
        return configDb.getSecureFloat(key, defaultValue);
    }

    @Override
    public void setSecureInt(@NonNull Object key, int value) {
        configDb.setSecureInt(key, value);
    }

    @Override
    public int getSecureInt(@NonNull Object key, int defaultValue) {
        return configDb.getSecureInt(key, defaultValue);
    }

    @Override
    public void setSecureLong(@NonNull Object key, long value) {
        configDb.setSecureLong(key, value);
    }

    @Override
    public long getSecureLong(@NonNull Object key, long defaultValue) {
        return configDb.getSecureLong(key, defaultValue);
    }

    @Override
    public void setSecureString(@NonNull Object key, @Nullable String value) {
        configDb.setSecureString(key, value);
    }

    @Override
    @Nullable
    public String getSecureString(@NonNull Object key, @Nullable String defaultValue) {
        return configDb.getSecureString(key, defaultValue);
    }
    //endregion

    //region For tests
    @VisibleForTesting
    public void closeConfigDb() {
        // Closes only the config database; the main database stays open.
        this.configDb.closeDatabase();
    }

    @Override
    public void deleteDatabase() {
        // Deletes the main database through the superclass, then the config database.
        super.deleteDatabase();
        configDb.deleteDatabase();
    }
    //endregion
}
