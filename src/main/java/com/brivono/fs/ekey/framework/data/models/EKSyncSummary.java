/*
 * Records one sync run for storage, JSON and parceling: the sync type and trigger, a random group
 * id, start and end times, the exit code and error, the API call summaries gathered during the
 * run, and named metrics. A run starts with the two-argument constructor, which stamps the start
 * time. Summaries are added through addApiCallSummary, and end() closes the run by stamping the
 * end time and deriving the exit code. The error has no column of its own: getContentValues
 * serializes it into errorJson and fillFromCursor parses it back. Parceling goes through the JSON
 * form, so only what toJsonObject writes crosses a parcel.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.api.EKSyncType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import supra.framework.SPMetric;
import supra.framework.db.SPApiCallSummary;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UURandom;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@SuppressWarnings("WeakerAccess")
@UUSqlTable
public class EKSyncSummary implements UUDataModel, UUJsonConvertible, Parcelable {

    /**
     * Live list handed out by getApiCalls; setApiCalls appends to it rather than replacing it,
     * while fillFromJson clears it first.
     */
    private final ArrayList<SPApiCallSummary> apiCalls = new ArrayList<>();
    /**
     * Keyed by SPMetric name, so two metrics sharing a name keep only the last one put; within
     * this class it is filled only by fillFromJson.
     */
    private final HashMap<String, SPMetric> metrics = new HashMap<>();

    @UUSqlColumn
    private String apiHost;
    @UUSqlColumn
    private long startTime;
    @UUSqlColumn
    private long endTime;
    @UUSqlColumn
    private int applicationState;
    /**
     * Has no column annotation; it reaches the table only through errorJson.
     */
    private UUError error;
    @UUSqlColumn
    private int exitCode;
    @UUSqlColumn
    private EKSyncType syncType;
    @UUSqlColumn
    private String groupId;
    @UUSqlColumn
    private boolean debugEnabled;
    @UUSqlColumn
    private String triggeredFrom;
    /**
     * JSON copy of error, refreshed in getContentValues just before the columns are read and
     * parsed back into error after a cursor fill.
     */
    @UUSqlColumn
    private String errorJson;
    /**
     * Neither a column nor a JSON key, so it is lost when the model is stored, sent as JSON or
     * parceled.
     */
    public boolean forceLogUpload = false;

    public EKSyncSummary() {
    }

    /**
     * Each run gets a fresh random groupId; endTime 0 means not yet ended, so syncDuration before
     * end() is negative (start 1000, end 0 gives -1000).
     */
    public EKSyncSummary(@NonNull EKSyncType syncType, @NonNull String triggeredFrom) {
        this.syncType = syncType;
        this.triggeredFrom = triggeredFrom;
        this.groupId = UURandom.randomUuidString();
        this.startTime = System.currentTimeMillis();
        this.endTime = 0;
    }

    public void addApiCallSummary(@NonNull SPApiCallSummary apiCallSummary) {
        this.apiCalls.add(apiCallSummary);
    }

    /**
     * A null error gives exit code 0, otherwise the error's own code; calling again overwrites the
     * error, the code and the end time.
     */
    public void end(@Nullable UUError error) {
        this.error = error;
        this.exitCode = 0;
        if (error != null) {
            this.exitCode = error.getCode();
        }
        this.endTime = System.currentTimeMillis();
    }

    @Override
    public void fillFromCursor(@NonNull Cursor cursor) {
        // The superclass fill must run first because it loads errorJson, which the next line turns
        // back into error.
        UUDataModel.super.fillFromCursor(cursor);
        error = UUJson.parseJsonString(UUError.class, errorJson);
    }

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        this.apiHost = UUJson.safeGetString(jsonObject, SyncSummaryJsonKey.apiHost);
        this.startTime = UUJson.safeGetLong(jsonObject, SyncSummaryJsonKey.startTime);
        this.endTime = UUJson.safeGetLong(jsonObject, SyncSummaryJsonKey.endTime);
        this.applicationState = UUJson.safeGetInt(jsonObject, SyncSummaryJsonKey.applicationState);
        this.exitCode = UUJson.safeGetInt(jsonObject, SyncSummaryJsonKey.exitCode);
        this.error = UUJson.safeGetObject(UUError.class, jsonObject, SyncSummaryJsonKey.error);
        this.groupId = UUJson.safeGetString(jsonObject, SyncSummaryJsonKey.groupId);
        this.triggeredFrom = UUJson.safeGetString(jsonObject, SyncSummaryJsonKey.triggeredFrom);
        this.syncType = UUJson.safeGetEnum(EKSyncType.class, jsonObject, SyncSummaryJsonKey.syncType);
        this.debugEnabled = UUJson.safeGetBool(jsonObject, SyncSummaryJsonKey.debugEnabled);
        // Metrics and API calls are cleared before refilling, so a reused instance keeps nothing
        // from an earlier fill; a missing array leaves the collection empty.
        metrics.clear();
        final ArrayList<SPMetric> metricList = UUJson.safeGetArrayOfObjects(SPMetric.class, jsonObject, SyncSummaryJsonKey.metrics);
        if (metricList != null) {
            for (SPMetric metric : metricList) {
                metrics.put(metric.getName(), metric);
            }
        }
        apiCalls.clear();
        final ArrayList<SPApiCallSummary> apiCallList = UUJson.safeGetArrayOfObjects(SPApiCallSummary.class, jsonObject, SyncSummaryJsonKey.apiCalls);
        if (apiCallList != null) {
            apiCalls.addAll(apiCallList);
        }
    }

    public ArrayList<SPApiCallSummary> getApiCalls() {
        return apiCalls;
    }

    public String getApiHost() {
        return apiHost;
    }

    @NonNull
    @Override
    public ContentValues getContentValues(int version) {
        // Must come before the superclass call, which reads the errorJson column; without it a
        // changed error would be stored with its old JSON.
        this.errorJson = UUJson.toJsonString(error);
        return UUDataModel.super.getContentValues(version);
    }

    public long getEndTime() {
        return endTime;
    }

    public UUError getError() {
        return error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public long getStartTime() {
        return startTime;
    }

    public EKSyncType getSyncType() {
        return syncType;
    }

    public String getTriggeredFrom() {
        return triggeredFrom;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Appends, so calling it twice with the same list stores each summary twice.
     */
    public void setApiCalls(@NonNull ArrayList<SPApiCallSummary> value) {
        this.apiCalls.addAll(value);
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Milliseconds, since both ends come from System.currentTimeMillis.
     */
    public long syncDuration() {
        return endTime - startTime;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        UUJson.safePut(result, SyncSummaryJsonKey.apiHost, apiHost);
        UUJson.safePut(result, SyncSummaryJsonKey.startTime, startTime);
        UUJson.safePut(result, SyncSummaryJsonKey.endTime, endTime);
        UUJson.safePut(result, SyncSummaryJsonKey.applicationState, applicationState);
        UUJson.safePut(result, SyncSummaryJsonKey.exitCode, exitCode);
        UUJson.safePut(result, SyncSummaryJsonKey.error, error);
        UUJson.safePut(result, SyncSummaryJsonKey.triggeredFrom, triggeredFrom);
        UUJson.safePut(result, SyncSummaryJsonKey.syncType, syncType);
        UUJson.safePut(result, SyncSummaryJsonKey.groupId, groupId);
        UUJson.safePut(result, SyncSummaryJsonKey.debugEnabled, debugEnabled);
        // Metrics go out as a list of the map's values in HashMap iteration order and are read
        // back into the map by name.
        UUJson.safePutArray(result, SyncSummaryJsonKey.metrics, new ArrayList<>(metrics.values()));
        UUJson.safePutArray(result, SyncSummaryJsonKey.apiCalls, apiCalls);
        return result;
    }

    public static class Sql {

        /**
         * Order matters: the two metric deletes select group ids from eksync_summary and
         * spapi_call_summary, so they must run before those tables are emptied, or the matching
         * metric rows would no longer be found.
         */
        public static ArrayList<String> deleteAllSql() {
            ArrayList<String> queries = new ArrayList<>();
            queries.add("DELETE FROM spmetric WHERE group_id IN (SELECT group_id FROM eksync_summary);");
            queries.add("DELETE FROM spmetric WHERE group_id IN (SELECT metrics_group_id FROM spapi_call_summary);");
            queries.add("DELETE FROM spapi_call_summary;");
            queries.add("DELETE FROM eksync_summary;");
            return queries;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Pairs with the private Parcel constructor below, which rebuilds the instance from the
        // same JSON form.
        writeJsonToParcel(parcel, i);
    }

    private EKSyncSummary(Parcel in) {
        fillJsonFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EKSyncSummary> CREATOR = new Creator<EKSyncSummary>() {
        @Override
        public EKSyncSummary createFromParcel(Parcel in) {
            return new EKSyncSummary(in);
        }

        @Override
        public EKSyncSummary[] newArray(int size) {
            return new EKSyncSummary[size];
        }
    };

    /**
     * The same constants name the keys in toJsonObject and fillFromJson, which keeps writer and
     * reader paired; renaming one changes the key on both sides, so JSON written before the rename
     * no longer reads back.
     */
    private enum SyncSummaryJsonKey {
        startTime,
        endTime,
        applicationState,
        error,
        exitCode,
        triggeredFrom,
        syncType,
        groupId,
        debugEnabled,
        apiHost,
        metrics,
        apiCalls
    }
}
