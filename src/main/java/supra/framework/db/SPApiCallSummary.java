/*
 * Records the timing, outcome and request/response details of one HTTP call for storage in a SQL
 * table, as JSON or in a Parcel. Timing follows a call order: construction starts the overall and
 * network timers, startParse ends network and starts parse, endParse ends parse, and end(error)
 * stamps end time and exit code, ends the overall timer and publishes all three into the metrics
 * map. updateFromResponse copies URL, method, headers, sizes and status from a finished response.
 * The error and header maps are mirrored into JSON string columns that getContentValues refreshes
 * and fillFromCursor decodes.
 */
package supra.framework.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import supra.framework.SPError;
import supra.framework.SPMetric;

import uu.toolbox.core.UUError;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;
import uu.toolbox.network.UUHttpRequest;
import uu.toolbox.network.UUHttpResponse;

import static uu.toolbox.core.UUJson.safePut;
import static uu.toolbox.core.UUJson.safePutArray;

/**
 * Describes key attributes of an executed UUHttpRequest.
 */
@UUSqlTable
public class SPApiCallSummary implements UUDataModel, UUJsonConvertible, Parcelable
{
  /**
   * These names double as keys of the metrics map, and getNetworkTime and getOverallTime look
   * their metric up by them.
   */
  public static class Metrics
  {
    public static final String overallTime = "overallTime";
    public static final String networkTime = "networkTime";
    public static final String parseTime = "parseTime";
    public static final String processTime = "processTime";
    public static final String recordsUploadedCount = "recordsUploadedCount";
    public static final String recordsDownloadedCount = "recordsDownloadedCount";
    public static final String recordsDeletedCount = "recordsDeletedCount";
  }

  /**
   * JSON keys shared by fillFromJson and toJsonObject. The header keys are spelled
   * requestHeaderJson and responseHeaderJson, unlike the fields requestHeadersJson and
   * responseHeadersJson.
   */
  private enum ApiCallSummaryKey
  {
    startTime,
    endTime,
    applicationState,
    error,
    exitCode,
    httpMethod,
    httpResponseCode,
    requestHeaderJson,
    responseHeaderJson,
    requestSize,
    responseSize,
    url,
    groupId,
    metrics,
    metricsGroupId
  }

  @UUSqlColumn
  private long startTime;
  @UUSqlColumn
  private long endTime;
  @UUSqlColumn
  private int applicationState;
  /**
   * Not a column itself; getContentValues copies it into errorJson and fillFromCursor parses it
   * back.
   */
  private UUError error;
  @UUSqlColumn
  private int exitCode;
  @UUSqlColumn
  private String errorJson;   // only for SQL
  @UUSqlColumn
  private String httpMethod;
  @UUSqlColumn
  private int httpResponseCode;
  private final HashMap<Object, Object> requestHeaders = new HashMap<>();
  @UUSqlColumn
  private String requestHeadersJson; // serialized request headers
  /**
   * Values are the List<String> entries of the response's header map; updateFromResponse replaces
   * null header names with index strings.
   */
  private final HashMap<Object, Object> responseHeaders = new HashMap<>();
  @UUSqlColumn
  private String responseHeadersJson; // serialized response headers
  @UUSqlColumn
  private int requestSize;
  @UUSqlColumn
  private int responseSize;
  @UUSqlColumn
  private String url;
  @UUSqlColumn
  private String groupId;
  /**
   * Overwritten by the stored value when the object is filled from JSON.
   */
  @UUSqlColumn
  private String metricsGroupId; // random UUID generated on creation

  /**
   * The metric objects of this apiCall summary.  They are set by end(error) to:<br>
   * <ul><li>Metrics.overallTime</li><li>Metrics.networkTime</li><li>Metrics.parseTime</li></ul>
   */
  private final HashMap<String, SPMetric> metrics = new HashMap<>();

  /**
   * These timers are visible to callers only after end(error) copies them into the metrics map, so
   * before that getOverallTime and getNetworkTime return 0.
   */
  private final SPMetric overallTimeMetric = new SPMetric(Metrics.overallTime);
  private final SPMetric networkTimeMetric = new SPMetric(Metrics.networkTime);
  private final SPMetric parseTimeMetric = new SPMetric(Metrics.parseTime);

  public SPApiCallSummary()
  {
    // Because both timers start here, network time spans from construction to startParse, not just
    // the transfer itself.
    startTime = System.currentTimeMillis();
    overallTimeMetric.start();
    networkTimeMetric.start();
    metricsGroupId = UURandom.randomUuidString();
  }

  /**
   * Marks the apiCall completed.
   * @param error the error resulting from the request or null if the request was successful.
   */
  public void end(@Nullable UUError error)
  {
    endTime = System.currentTimeMillis();
    this.error = error;
    // Reset first so that a success recorded after an earlier failure does not keep the old code.
    exitCode = 0;
    if (error != null) exitCode = error.getCode();

    // Only the overall timer is ended here; the network and parse timers must already have been
    // ended by startParse and endParse, or they are published in whatever state they are in.
    overallTimeMetric.end();

    // Clearing first means metrics loaded earlier by setMetrics or fillFromJson are replaced by
    // exactly these three.
    metrics.clear();
    metrics.put(overallTimeMetric.getName(), overallTimeMetric);
    metrics.put(networkTimeMetric.getName(), networkTimeMetric);
    metrics.put(parseTimeMetric.getName(), parseTimeMetric);
  }

  /**
   * Ends the {@link Metrics#parseTime}.  Call after data has been parsed.
   */
  public void endParse()
  {
    parseTimeMetric.end();
  }

  @Override
  public void fillFromCursor(@NonNull Cursor cursor)
  {
    // The default fill loads the annotated columns, JSON strings included, and that has to happen
    // before the strings are decoded below.
    UUDataModel.super.fillFromCursor(cursor);
    // manually fill in fields
    error = UUJson.parseJsonString(UUError.class, errorJson);
    UUJson.fillFromJsonString(requestHeaders, requestHeadersJson);
    UUJson.fillFromJsonString(responseHeaders, responseHeadersJson);
  }

  @Override
  public void fillFromJson(@NonNull JSONObject jsonObject)
  {
    // Every field is overwritten from the object, including the start time and metrics group id
    // that the constructor set.
    startTime = UUJson.safeGetLong(jsonObject, ApiCallSummaryKey.startTime);
    endTime = UUJson.safeGetLong(jsonObject, ApiCallSummaryKey.endTime);
    applicationState = UUJson.safeGetInt(jsonObject, ApiCallSummaryKey.applicationState);
    exitCode = UUJson.safeGetInt(jsonObject, ApiCallSummaryKey.exitCode);
    error = UUJson.safeGetObject(UUError.class, jsonObject, ApiCallSummaryKey.error);
    httpMethod = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.httpMethod);
    httpResponseCode = UUJson.safeGetInt(jsonObject, ApiCallSummaryKey.httpResponseCode);
    requestHeadersJson = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.requestHeaderJson);
    responseHeadersJson = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.responseHeaderJson);
    // The header maps are rebuilt from the strings read just above, so those strings must be
    // assigned first.
    UUJson.fillFromJsonString(requestHeaders, requestHeadersJson);
    UUJson.fillFromJsonString(responseHeaders, responseHeadersJson);
    requestSize = UUJson.safeGetInt(jsonObject, ApiCallSummaryKey.requestSize);
    responseSize = UUJson.safeGetInt(jsonObject, ApiCallSummaryKey.responseSize);
    url = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.url);
    groupId = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.groupId);
    metricsGroupId = UUJson.safeGetString(jsonObject, ApiCallSummaryKey.metricsGroupId);
    // The loaded metrics go only into the map, not into the live timer fields, so the time getters
    // report the stored durations.
    setMetrics(UUJson.safeGetArrayOfObjects(SPMetric.class, jsonObject, ApiCallSummaryKey.metrics));
  }

  @NonNull
  @Override
  public ContentValues getContentValues(int ctxValType)
  {
    // The shadow string columns are refreshed from the live objects before the default builder
    // reads the annotated fields; otherwise stale or empty error and header strings would be
    // stored.
    errorJson = UUJson.toJsonString(error);
    requestHeadersJson = UUJson.toJsonStringFromObjectMap(requestHeaders);
    responseHeadersJson = UUJson.toJsonStringFromObjectMap(responseHeaders);
    return UUDataModel.super.getContentValues(ctxValType);
  }

  public int getExitCode()
  {
    return exitCode;
  }

  public String getHttpMethod() { return this.httpMethod; }

  public String getLogLine()
  {
    // Builds a single JSON log entry for the call; timing, sizes and group ids are left out.
    HashMap<String, Object> logLineJson = new HashMap<>();
    logLineJson.put("HTTPMethod", this.httpMethod);
    logLineJson.put("URL", this.url);
    logLineJson.put("RequestHeaders", this.requestHeaders);
    logLineJson.put("ResponseHeaders", this.responseHeaders);
    logLineJson.put("HttpCode", this.httpResponseCode);
    if(this.error != null) {
      JSONObject userInfo = this.error.getUserInfo();
      // -1 is the fallback when the server code is missing, so the code is logged only when
      // present.
      int serverErrorCode = UUJson.safeGetInt(userInfo, SPError.UserInfoKeys.ServerErrorCode, -1);
      String serverErrorMessage = UUJson.safeGetString(userInfo, SPError.UserInfoKeys.ServerErrorMessage);
      if (serverErrorCode != -1) {
        logLineJson.put("ServerErrorCode", serverErrorCode);
      }
      if(UUString.isNotEmpty(serverErrorMessage)){
        logLineJson.put("ServerErrorMsg",serverErrorMessage);
      }
      // The code is logged in uppercase hexadecimal, for example 255 becomes "FF".
      logLineJson.put("ErrorCode", String.format(Locale.US,"%X", this.error.getCode()));
      logLineJson.put("ErrorDomain", this.error.getDomain());
    }
    return UUJson.toJsonString(logLineJson);
  }

  public ArrayList<SPMetric> getMetrics()
  {
    // Returns a new list, so adding or removing entries does not affect this summary; the order
    // follows HashMap iteration and is not fixed.
    return new ArrayList<>(metrics.values());
  }

  @NonNull
  public String getMetricsGroupId()
  {
    return metricsGroupId;
  }

  public long getNetworkTime()
  {
    SPMetric metric = metrics.get(Metrics.networkTime);
    // A missing metric, as before end(error) or after an empty setMetrics, reads as 0 rather than
    // failing.
    return metric != null ? metric.getDuration() : 0L;
  }

  public long getOverallTime()
  {
    SPMetric metric = metrics.get(Metrics.overallTime);
    return metric != null ? metric.getDuration() : 0L;
  }

  public int getRequestSize()
  {
    return requestSize;
  }

  public int getResponseSize()
  {
    return responseSize;
  }

  public String getUrl()
  {
    return url;
  }

  /**
   * Note: Should only be called after end(error) is called, as it will set the exitCode equal to {@link UUError#getCode()}.
   * @param exitCode the exit code associated with the call, usually error.getcode().
   */
  public void setExitCode(int exitCode)
  {
    this.exitCode = exitCode;
  }

  /**
   * Sets the groupId of this apiCall.
   * @param groupId the group id
   */
  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public void setMetrics(@Nullable ArrayList<SPMetric> metrics)
  {
    // Metrics are keyed by name, so of two with the same name only the later one is kept; null
    // just empties the map.
    this.metrics.clear();
    if (metrics != null)
    {
      for (SPMetric metric : metrics)
      {
        this.metrics.put(metric.getName(), metric);
      }
    }
  }

  /**
   * Ends the {@link Metrics#networkTime} and starts the {@link Metrics#parseTime} metric.  Call just before data is parsed.
   */
  public void startParse()
  {
    // Call after construction and before endParse; the network span ends exactly where the parse
    // span begins.
    networkTimeMetric.end();
    parseTimeMetric.start();
  }

  @NonNull
  @Override
  public JSONObject toJsonObject()
  {
    JSONObject jsonObject = new JSONObject();
    safePut(jsonObject, ApiCallSummaryKey.startTime, startTime);
    safePut(jsonObject, ApiCallSummaryKey.endTime, endTime);
    safePut(jsonObject, ApiCallSummaryKey.applicationState, applicationState);
    safePut(jsonObject, ApiCallSummaryKey.exitCode, exitCode);
    safePut(jsonObject, ApiCallSummaryKey.error, error);
    safePut(jsonObject, ApiCallSummaryKey.httpMethod, httpMethod);
    safePut(jsonObject, ApiCallSummaryKey.httpResponseCode, httpResponseCode);
    // The header strings are serialized from the current header maps.
    safePut(jsonObject, ApiCallSummaryKey.requestHeaderJson, UUJson.toJsonStringFromObjectMap(requestHeaders));
    safePut(jsonObject, ApiCallSummaryKey.responseHeaderJson, UUJson.toJsonStringFromObjectMap(responseHeaders));
    safePut(jsonObject, ApiCallSummaryKey.requestSize, requestSize);
    safePut(jsonObject, ApiCallSummaryKey.responseSize, responseSize);
    safePut(jsonObject, ApiCallSummaryKey.url, url);
    safePut(jsonObject, ApiCallSummaryKey.groupId, groupId);
    safePut(jsonObject, ApiCallSummaryKey.metricsGroupId, metricsGroupId);
    // Taken from the published map, so the array holds no metrics until end(error), setMetrics or
    // fillFromJson fills it.
    safePutArray(jsonObject, ApiCallSummaryKey.metrics, getMetrics());
    return jsonObject;
  }

  @Override
  public String toString()
  {
    // There is no fallback here, so any exception from toJsonObject reaches the caller.
    return toJsonObject().toString();
  }

  /**
   * Update the request, responseHeaders, httpMethod, httpResponseCode, url, and requestSize & responseSize fields.
   * This should be called at the end of every network request, whether successful or not.
   * @param response the response to draw information from or null to clear all request and response fields.
   */
  public void updateFromResponse(@Nullable UUHttpResponse response)
  {
    // clear the contents
    requestHeaders.clear();
    // Both maps are emptied on every call, so headers from an earlier response never mix with the
    // new ones.
    responseHeaders.clear();

    if (response != null)
    {
      UUHttpRequest request = response.getRequest();
      // URL, method, request headers and request size change only when the response carries its
      // request; otherwise they keep their previous values.
      if (request != null)
      {
        url = request.buildFullUrlString();
        // The method is stored as its enum constant name.
        httpMethod = request.getHttpMethod().name();
        requestHeaders.putAll(request.getHeaderFields());

        // get the size of the request
        byte[] requestData = request.getBody();
        // A null body leaves requestSize as it was rather than setting it to 0; the response size
        // at 636 follows the same rule.
        if (requestData != null) requestSize = requestData.length;
      }

      httpResponseCode = response.getHttpResponseCode();

      // get the size of the response
      byte[] responseData = response.getRawResponse();
      if (responseData != null) responseSize = responseData.length;

      // put in the response headers; headers without a key get a running index as key
      int anonymousIndex = 0;
      Map<String, List<String>> responseHeaders = response.getResponseHeaders();
      if (responseHeaders != null)
      {
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet())
        {
          String key = entry.getKey();
          // Example: the first header without a name is stored under "0" and a second under "1",
          // so unnamed headers don't overwrite each other.
          if (key == null) key = String.valueOf(anonymousIndex++);
          this.responseHeaders.put(key, entry.getValue());
        }
      }
    }
  }

  @Override
  public int describeContents()
  {
    // 0 reports no special contents such as file descriptors in the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Only the JSON form is written, so a field left out of toJsonObject does not survive a trip
    // through a parcel.
    writeJsonToParcel(dest, flags);
  }

  public static final Parcelable.Creator<SPApiCallSummary> CREATOR = new Creator<SPApiCallSummary>()
  {
    public SPApiCallSummary createFromParcel(Parcel in) { return new SPApiCallSummary(in);  }
    public SPApiCallSummary[] newArray(int size) { return new SPApiCallSummary[size]; }
  };

  /**
   * This bypasses the public constructor, so the timers are created but never started, and the
   * start time and metrics group id come only from the parcel.
   */
  private SPApiCallSummary(Parcel in)
  {
    // The parcel holds the JSON form. The header maps are rebuilt from their JSON strings in it.
    fillJsonFromParcel(in);
  }
}
