/*
 * Sends the framework's authenticated calls to its key server and turns the replies into stored
 * settings or TRError values. Each call builds a JSON body, or none for a GET, and passes it to
 * send. send reads the address, authorization id and session key from TRDatabase, signs the
 * request, and runs it on the AsyncTask thread pool. checkResponse then vets the reply in a fixed
 * order: transport failure, HTTP status, challenge echo, authorization id. The singleton must be
 * set up by initialize before getInstance returns it.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.location.Location;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The framework's client of the company's key server (the "sync URL" stored at authorization).
 *
 * Every call is an HTTP request (HttpRequestTask, up to three tries) to {sync URL}{path}; the
 * sync URL gets "https://" when it carries no scheme. Bodies are JSON. Each request carries
 * - TR-Authorization-Id: hex of the stored authorization id,
 * - TR-Client-Challenge: hex of 16 random bytes,
 * - TR-Signature: hex of CryptoHelper.computeMac8(session key, first 16 bytes of SHA-256 of the
 *   body (of the path for a GET), challenge).
 * The server must echo TR-Client-Challenge in its reply (else 0xA005) and, when it sends
 * TR-Authorization-Id, the same id (else 0xA006). A reply that is not 2xx is an error: 401 means
 * the authorization was rejected, and a JSON body {"ErrorCode": n, "Message": text} gives the
 * server's code and text. Paths: GET /tr/status, POST /tr/sync, GET /tr/metering,
 * POST /tr/devicepermission, POST /tr/brokerconfig, POST /tr/devices,
 * GET /tr/remoteprogramming?ownerId=n, POST /tr/geolocation.
 */
final class TRServer {

    private static final String HEADER_AUTHORIZATION_ID = "TR-Authorization-Id";
    private static final String HEADER_CLIENT_CHALLENGE = "TR-Client-Challenge";
    private static final String HEADER_SIGNATURE = "TR-Signature";
    /**
     * Caps each kind separately: one sync sends at most 100 trackings, 100 debug logs and 100
     * beacons.
     */
    private static final int UPLOAD_LIMIT = 100;

    /**
     * Set once by initialize; getInstance returns null before that.
     */
    private static TRServer instance;

    @NonNull private final Context context;

    //region Delegates

    public interface TRJsonDelegate {
        void onComplete(TRError error, JSONObject body);
    }

    public interface TRObjectDelegate {
        void onComplete(TRError error, Object body);
    }

    public interface StringResultCallback {
        void onStringResult(@Nullable TRError error, @Nullable String data);
    }

    public interface ByteResultCallback {
        void onComplete(@Nullable TRError error, @Nullable byte[] data);
    }

    //endregion

    private TRServer(@NonNull Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold the caller's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized void initialize(@NonNull Context context) {
        // Later calls are ignored, so the first context passed is kept.
        if (instance == null) {
            instance = new TRServer(context);
        }
    }

    static synchronized TRServer getInstance() {
        return instance;
    }

    //region Calls

    /**
     * Checks that the server knows this authorization (a status call) and stores its API version,
     * and the serial number and KPin token (Base64) of the key it names.
     */
    void ensureServerReady(@NonNull TRFramework.TRErrorDelegate delegate) {
        fetchServerStatus((error, body) -> {
            // Values are stored only on success; the delegate is called in both cases, with the
            // error or with null.
            if (error == null && body != null) {
                TRDatabase.getInstance().setServerApiVersion(JsonFieldReader.getInt(body, "ApiVersion"));
                TRDatabase.getInstance().setSerialNumber(JsonFieldReader.getLong(body, "SerialNumber"));
                TRDatabase.getInstance().setKpinToken(JsonFieldReader.getBytes(body, "KpinToken"));
            }
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
        });
    }

    void fetchServerStatus(@NonNull TRJsonDelegate delegate) {
        // A GET, since the body is null; the path alone is the signed text.
        send("/tr/status", null, null, (error, data) -> {
            JSONObject body = null;
            if (error == null) {
                body = JsonFieldReader.parseJsonObject(data);
            }
            delegate.onComplete(error, body);
        });
    }

    /**
     * Uploads the pending activity (trackings, debug logs, beacons) when the sync covers activity,
     * and stores the credentials the server returns when it covers credentials. Uploaded rows are
     * deleted only once the server has accepted them.
     */
    void startSync(@NonNull TRSyncRequest request, @NonNull TRFramework.TRErrorDelegate delegate) {
        final TRDatabase db = TRDatabase.getInstance();
        final JSONObject body = new JSONObject();
        JsonFieldReader.put(body, "SyncType", request.getSyncType());
        JsonFieldReader.put(body, "Reason", request.getReason());
        JsonFieldReader.put(body, "SerialNumber", db.loadSerialNumber());
        JsonFieldReader.put(body, "SyncToken", db.getSyncToken());

        // The rows are collected before sending, and these same lists are handed back to the
        // database after the reply, so rows added during the call are not part of this batch.
        final ArrayList<AuditLogRecordData> trackings = new ArrayList<>();
        final ArrayList<DebugLogWithUploadState> debugLogs = new ArrayList<>();
        final ArrayList<BeaconRecord> beacons = new ArrayList<>();
        if (request.includesActivity()) {
            trackings.addAll(db.getTrackingsLimited(UPLOAD_LIMIT));
            JSONArray trackingArray = new JSONArray();
            for (AuditLogRecordData tracking : trackings) {
                // Each tracking goes in as a JSON string rather than a nested object, unlike the
                // logs and beacons.
                trackingArray.put(tracking.toJsonString(false));
            }
            JsonFieldReader.put(body, "Trackings", trackingArray);

            debugLogs.addAll(db.getPendingDebugLogs(UPLOAD_LIMIT));
            JSONArray logArray = new JSONArray();
            for (DebugLogWithUploadState log : debugLogs) {
                logArray.put(log.toJsonObject());
            }
            JsonFieldReader.put(body, "DebugLogs", logArray);

            // Only beacons up to the current time are taken, at most UPLOAD_LIMIT of them.
            beacons.addAll(db.getBeaconsBefore(UPLOAD_LIMIT, System.currentTimeMillis()));
            JSONArray beaconArray = new JSONArray();
            for (BeaconRecord beacon : beacons) {
                beaconArray.put(beacon.toJsonObject());
            }
            JsonFieldReader.put(body, "Beacons", beaconArray);

            // The location object is empty when there is no provider or the provider has no
            // location.
            JsonFieldReader.put(body, "Location", locationJson(request.getGeoLocationProvider()));
        }

        send("/tr/sync", null, body.toString(), (error, data) -> {
            if (error == null) {
                JSONObject reply = JsonFieldReader.parseJsonObject(data);
                // Runs only when the server accepted the sync; on any error nothing is passed back
                // to the database and only the delegate sees the error.
                db.insertTrackings(trackings);
                db.insertDebugLogs(debugLogs);
                db.insertBeacons(beacons);
                // Keys missing from the reply leave the stored API version and sync token as they
                // were.
                if (reply.has("ApiVersion")) {
                    db.setServerApiVersion(JsonFieldReader.getInt(reply, "ApiVersion"));
                }
                String syncToken = JsonFieldReader.getString(reply, "SyncToken");
                if (syncToken != null) {
                    db.setSyncToken(syncToken);
                }
                JSONObject credentials = JsonFieldReader.getJsonObject(reply, "Credentials");
                // Credentials are restored only when the request covered them, even if the server
                // sent some anyway.
                if (request.includesCredentials() && credentials != null) {
                    db.restoreFromJson(new JsonReader(new StringReader(credentials.toString())));
                }
            }
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
        });
    }

    /** The meterings of the user, as a JSONArray body. */
    void fetchMetering(@NonNull TRObjectDelegate delegate) {
        send("/tr/metering", null, null, (error, data) -> {
            Object body = null;
            if (error == null) {
                try {
                    // An empty reply counts as an empty array; text that is not a JSON array turns
                    // success into a sync failure carrying the UnexpectedResponse code.
                    body = new JSONArray(data != null ? data : "[]");
                } catch (JSONException e) {
                    error = serverError(ServerErrorCode.TRServerErrorCodeUnexpectedResponse, e.getMessage());
                }
            }
            delegate.onComplete(error, body);
        });
    }

    void updateDevicePermission(@NonNull String payloadHex, @NonNull TRFramework.TRErrorDelegate delegate) {
        JSONObject body = new JSONObject();
        JsonFieldReader.put(body, "Payload", payloadHex);
        // The reply body is ignored; only the error decides the outcome.
        send("/tr/devicepermission", null, body.toString(), (error, data) -> ErrorDelegateInvoker.invokeCompletion(delegate, error));
    }

    void sendBrokerConfig(@NonNull TRBrokerConfig config, @NonNull TRFramework.TRErrorDelegate delegate) {
        // The config is sent in the same JSON shape as a device entity.
        String body = DeviceEntity.fromBrokerConfig(config).toJsonObject().toString();
        send("/tr/brokerconfig", null, body, (error, data) -> ErrorDelegateInvoker.invokeCompletion(delegate, error));
    }

    void syncDevices(@NonNull List<DeviceEntity> devices, @NonNull TRFramework.TRErrorDelegate delegate) {
        JSONArray array = new JSONArray();
        for (DeviceEntity device : devices) {
            array.put(device.toJsonObject());
        }
        send("/tr/devices", null, array.toString(), (error, data) -> ErrorDelegateInvoker.invokeCompletion(delegate, error));
    }

    /** Stores the remote programming cookies the server holds for the owner. */
    void fetchRemoteProgramming(long ownerId, @NonNull TRFramework.TRErrorDelegate delegate) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("ownerId", String.valueOf(ownerId));
        // ownerId travels as a query parameter; the signed text is the path alone, without the
        // query.
        send("/tr/remoteprogramming", parameters, null, (error, data) -> {
            if (error == null) {
                try {
                    JSONArray array = new JSONArray(data != null ? data : "[]");
                    TRDatabase db = TRDatabase.getInstance();
                    for (JSONObject json : JsonFieldReader.toObjectList(array)) {
                        RemoteProgrammingCookie cookie = new RemoteProgrammingCookie();
                        cookie.fillFromJson(json);
                        // Each cookie is stored as soon as it is parsed, so a JSON error part way
                        // through keeps the cookies already replaced and still reports the error.
                        db.replaceRecord(RemoteProgrammingCookie.class, cookie);
                    }
                } catch (JSONException e) {
                    error = serverError(ServerErrorCode.TRServerErrorCodeUnexpectedResponse, e.getMessage());
                }
            }
            ErrorDelegateInvoker.invokeCompletion(delegate, error);
        });
    }

    void sendGeoLocationSync(@Nullable TRSyncGeoLocationProvider provider, @NonNull TRFramework.TRErrorDelegate delegate) {
        JSONObject body = locationJson(provider);
        // Sends an empty object when no location is available.
        send("/tr/geolocation", null, body.toString(), (error, data) -> ErrorDelegateInvoker.invokeCompletion(delegate, error));
    }

    //endregion

    //region Transport

    @NonNull
    private static JSONObject locationJson(@Nullable TRSyncGeoLocationProvider provider) {
        JSONObject json = new JSONObject();
        Location location = provider != null ? provider.getSyncLocation() : null;
        if (location != null) {
            JsonFieldReader.put(json, "Latitude", location.getLatitude());
            JsonFieldReader.put(json, "Longitude", location.getLongitude());
            // Location's float accuracy is widened so the JSON gets a double; Timestamp is the fix
            // time in milliseconds since the epoch.
            JsonFieldReader.put(json, "Accuracy", (double) location.getAccuracy());
            JsonFieldReader.put(json, "Timestamp", location.getTime());
        }
        return json;
    }

    @NonNull
    private static String baseUrl(@NonNull String dns) {
        String url = dns.contains("://") ? dns : "https://" + dns;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Sends one signed request (POST when body is not null) and hands the reply's text, or the
     * error, to the callback on the request thread.
     */
    private void send(@NonNull String path, @Nullable HashMap<String, String> parameters, @Nullable String body,
                      @NonNull StringResultCallback callback) {
        TRDatabase db = TRDatabase.getInstance();
        String dns = db.getDns();
        byte[] authorizationId = db.getAuthorizationId();
        byte[] sessionKey = db.getEncryptionKey();
        // Without a stored address, authorization id or session key, no request is made and the
        // callback gets ApiNotInitialized from within this call.
        if (dns == null || authorizationId == null || sessionKey == null) {
            StringCallbackInvoker.invokeOnComplete(callback, new TRError(TRFrameworkError.TRFrameworkErrorApiNotInitialized), null);
            return;
        }

        // A fresh challenge is made for each request; checkResponse later demands it back in the
        // reply header.
        final byte[] challenge = CryptoHelper.randomBytes(16);
        // The signed text is the body, or for a GET the path without its query; only the first 16
        // of SHA-256's 32 bytes enter the MAC.
        byte[] digest = CryptoHelper.sha256(StringTools.utf8Bytes(body != null ? body : path));
        byte[] block = new byte[16];
        ByteCodec.copyBytes(digest, 0, block, 0, 16);
        byte[] signature = CryptoHelper.computeMac8(sessionKey, block, challenge);

        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_AUTHORIZATION_ID, StringTools.byteToHex(authorizationId));
        headers.put(HEADER_CLIENT_CHALLENGE, StringTools.byteToHex(challenge));
        headers.put(HEADER_SIGNATURE, StringTools.byteToHex(signature));
        headers.put("Accept", "application/json");
        if (body != null) {
            headers.put("Content-Type", "application/json; charset=utf-8");
        }

        HttpRequest request = new HttpRequest();
        request.setUrl(baseUrl(dns));
        request.setPath(path);
        request.setParameters(parameters);
        request.setHeaders(headers);
        request.setBody(body);
        // Clamps the stored sync timeout: values below 1000 become 1000 (0 gives 1000), and values
        // above Integer.MAX_VALUE become 2147483647, so the int cast cannot wrap.
        request.setTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1000L, db.getSyncTimeout())));

        final String expectedId = StringTools.byteToHex(authorizationId);
        // The hex of the same challenge bytes is rebuilt for comparison; the callback runs when
        // the task delivers its response.
        new HttpRequestTask(response -> {
            TRError error = checkResponse(response, StringTools.byteToHex(challenge), expectedId);
            // The reply text is passed on only when the checks found no error.
            String text = (error == null && response.getBody() != null) ? response.getBody().toString() : null;
            StringCallbackInvoker.invokeOnComplete(callback, error, text);
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    @Nullable
    private static TRError checkResponse(@Nullable HttpResponse response, @NonNull String challenge, @NonNull String authorizationId) {
        if (response == null) {
            return serverError(ServerErrorCode.TRServerErrorCodeNetworkFailure, "No response");
        }
        Exception exception = response.getException();
        if (exception != null) {
            // A timeout keeps the Timeout server code but gets the ServerTimeout kind through
            // withKind; any other exception stays a SyncFailure with the NetworkFailure code.
            TRError error = serverError(exception instanceof SocketTimeoutException ? ServerErrorCode.TRServerErrorCodeTimeout
                    : ServerErrorCode.TRServerErrorCodeNetworkFailure, exception.getMessage());
            return exception instanceof SocketTimeoutException
                    ? withKind(error, TRFrameworkError.TRFrameworkErrorServerTimeout) : error;
        }
        if (!response.isSuccessful()) {
            JSONObject body = response.getBody() instanceof String ? parseObject((String) response.getBody()) : null;
            // A 401 becomes AuthorizationInvalidated, which TRError.isServerRejected tests for;
            // every other failing status is a SyncFailure.
            TRFrameworkError kind = response.getStatusCode() == 401 ? TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated
                    : TRFrameworkError.TRFrameworkErrorSyncFailure;
            String message = body != null ? JsonFieldReader.getString(body, "Message") : null;
            // Example: a 500 reply with no JSON Message gives "HTTP 500 " followed by the status
            // text.
            TRError error = TRError.withUnderlying(kind, message != null ? message
                    : String.format(Locale.US, "HTTP %d %s", response.getStatusCode(), response.getStatusText()), null);
            // When the body has no ErrorCode, or is not a JSON object, the AppError code is
            // recorded instead.
            long code = body != null ? JsonFieldReader.getLong(body, "ErrorCode", ServerErrorCode.TRServerErrorCodeAppError.getCode())
                    : ServerErrorCode.TRServerErrorCodeAppError.getCode();
            error.putAdditionalInfo(TRError.SERVER_ERROR_KEY, code);
            return error;
        }
        String echoed = header(response, HEADER_CLIENT_CHALLENGE);
        // The hex is compared ignoring case; a missing or different echo rejects even a reply
        // whose status passed.
        if (echoed == null || !echoed.equalsIgnoreCase(challenge)) {
            return serverError(ServerErrorCode.TRServerErrorCodeClientChallengeMismatch, "Client challenge not echoed");
        }
        String replyId = header(response, HEADER_AUTHORIZATION_ID);
        // A reply without the id header passes; only a different id is rejected.
        if (replyId != null && !replyId.equalsIgnoreCase(authorizationId)) {
            return serverError(ServerErrorCode.TRServerErrorCodeAuthorizationIdMismatch, "Authorization id mismatch");
        }
        return null;
    }

    /** A reply header by name, whatever its case (servers and proxies may change it). */
    @Nullable
    private static String header(@NonNull HttpResponse response, @NonNull String name) {
        String value = response.getHeader(name);
        // Falls back to scanning all headers without regard to case and takes the first value of
        // the first matching name.
        if (value == null && response.headers != null) {
            for (java.util.Map.Entry<String, List<String>> entry : response.headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
        }
        return value;
    }

    @Nullable
    private static JSONObject parseObject(@NonNull String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            // Valid JSON that is not an object, such as an array, gives null, just like text that
            // does not parse.
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    private static TRError serverError(@NonNull ServerErrorCode code, @Nullable String message) {
        // Every error built here has kind SyncFailure and no underlying code; the server code goes
        // under TRServerErrorCode.
        TRError error = TRError.withUnderlying(TRFrameworkError.TRFrameworkErrorSyncFailure, message, null);
        error.putAdditionalInfo(TRError.SERVER_ERROR_KEY, (long) code.getCode());
        return error;
    }

    @NonNull
    private static TRError withKind(@NonNull TRError source, @NonNull TRFrameworkError kind) {
        // Copies the message and server code into an error of the new kind; no other map entries
        // or cause are carried over.
        TRError error = TRError.withUnderlying(kind, source.getErrorMessage(), null);
        error.putAdditionalInfo(TRError.SERVER_ERROR_KEY, source.getAdditionalInfoLong(TRError.SERVER_ERROR_KEY));
        return error;
    }

    //endregion
}
