/*
 * Sends the app's HTTP calls. Each public request method goes through execute, which checks the
 * current service level from the stored JWT claims, fetches a JWT first when the endpoint needs
 * the auth header, and then hands off to send, which builds and runs the request on a background
 * thread and records a call summary. Shared state lives mostly in SPSecureStorage (host, salt,
 * derived id and key, JWT and claims, timeout, lockout time), so calls see each other's changes
 * through storage. An authorization must exist before authenticated calls: setAuthorizationCode or
 * legacyAuthorize stores the id and key, and authorize trades them for a JWT. The typed helpers
 * unwrap the UUHttpResponse and turn a body of the wrong shape into an error.
 */
package supra.framework.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import supra.framework.SPAuthorizationData;
import supra.framework.SPCrypto;
import supra.framework.SPError;
import supra.framework.SPLogStorage;
import supra.framework.SPServiceLevel;
import supra.framework.db.SPAgentBranding;
import supra.framework.db.SPApiCallSummary;
import supra.framework.db.SPListing;
import supra.framework.db.SPSecureStorage;
import supra.framework.db.SPSecureStorageKeys;

import uu.toolbox.core.UUDeviceInfo;
import uu.toolbox.core.UUError;
import uu.toolbox.core.UUErrorDelegate;
import uu.toolbox.core.UUErrorObjectDelegate;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.f;
import uu.toolbox.core.h;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpRequest;
import uu.toolbox.network.UUHttpResponse;
import uu.toolbox.network.UUHttpSession;
import uu.toolbox.network.UURemoteImage;

/**
 * Base of the app's HTTP API client. Every call is built from an Endpoint and sent on a background
 * thread; the delegate is called on that thread.
 *
 * URL layout: {scheme}://{host}/{service}/v{version}/{path}[/{path argument}...][?{query}]. The
 * host is the stored ApiHost (or an endpoint's own host); a host without a scheme gets https://.
 * An empty service (BillPay) uses the endpoint host as the whole URL.
 *
 * Key authorization: setAuthorizationCode derives AuthorizationId, the AES key and the sync code
 * from the code and a per-install salt (SPCrypto.generateAuthorization). Endpoints that need the
 * auth header send "AuthorizationId" (base64), "ClientChallenge" (base64 of 16 random bytes) and,
 * once held, "Authorization: Bearer {JWT}"; their 2xx bodies come back as base64 of AES-128-CBC
 * with that key and the challenge as IV (see SPApiResponseParser). The JWT comes from
 * POST auth/v1/Key/Authorize with {AuthorizationId, Salt}; its reply is {Jwt, KPin (base64)} and
 * the JWT payload holds the claims (ServiceLevel, SerialNumber, SystemCode, nbf, exp in seconds,
 * DebugEnabled, BillPayUrl, MlsId, Member, Pod, SupraPaid, InCollection, ESyncRole). A missing
 * or expired JWT is renewed before a call, and once after a JwtExpired error.
 */
public class SPApi
{
    /**
     * Its name is sent both as the App header and as the App field of the KeyInfo upload.
     */
    public enum App
    {
        eKEY,
    }

    /**
     * Allowed-level sets that endpoints are built with; execute refuses a call whose current
     * level, read from the JWT's ServiceLevel claim, is not in the endpoint's set.
     */
    protected static final SPServiceLevel[] ALL_SERVICE_LEVELS = SPServiceLevel.all();
    protected static final SPServiceLevel[] NMA_SERVICE_LEVEL = SPServiceLevel.ekeyNma();
    protected static final SPServiceLevel[] BASIC_PRO_SERVICE_LEVEL = SPServiceLevel.ekeyProAndBasic();
    protected static final SPServiceLevel[] PRO_SERVICE_LEVEL = SPServiceLevel.ekeyPro();
    protected static final SPServiceLevel[] BASIC_SERVICE_LEVEL = SPServiceLevel.ekeyBasic();

    private static final String DEFAULT_API_HOST = "api.host.example";
    /**
     * 15 * 60 * 1000 = 900000 milliseconds, returned by lockoutDuration when no KeyLockoutDuration
     * is stored.
     */
    private static final long DEFAULT_LOCKOUT_DURATION = 15 * 60 * 1000L;
    /**
     * Milliseconds, so 60 seconds; used by send when no NetworkTimeout is stored.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT = 60000;
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Paths of endpoints that are called without the key's auth header and whose bodies are plain.
     */
    private static final String[] UNAUTHENTICATED_PATHS = new String[] { "Auth/Generate", "ApiStatus", "Key/LegacyAuthorize" };

    /**
     * One endpoint call: where it goes, its path and query arguments, and the service levels it is
     * allowed for.
     */
    public static class Endpoint
    {
        /**
         * An empty service makes buildUrl add no service/version segment and makes needsAuthHeader
         * return false, so such a call goes out without the key's headers.
         */
        private final String service;
        private final int version;
        private final String path;
        private final SPServiceLevel[] serviceLevels;
        private final ArrayList<String> pathArguments = new ArrayList<>();
        /**
         * LinkedHashMap keeps insertion order for the query string; adding a key again replaces
         * its value but keeps its original position.
         */
        private final LinkedHashMap<String, String> queryArguments = new LinkedHashMap<>();
        /**
         * Null unless setEndpointHost was called; an empty string also falls back to the API host
         * in buildUrl.
         */
        private String host;

        private Endpoint(@NonNull String service, int version, @NonNull String path, @NonNull SPServiceLevel[] serviceLevels)
        {
            this.service = service;
            this.version = version;
            this.path = path;
            this.serviceLevels = serviceLevels;
        }

        /**
         * Each call appends one path segment after the path, in call order; String.valueOf turns a
         * number 42 into the segment /42.
         */
        public void addQueryPathArgument(@NonNull Object argument)
        {
            pathArguments.add(String.valueOf(argument));
        }

        /**
         * The value is turned into text now; buildUrl does not use this map, send passes it to the
         * request separately.
         */
        public void addQueryStringArgument(@NonNull String key, @NonNull Object value)
        {
            queryArguments.put(key, String.valueOf(value));
        }

        /**
         * Replaces the API host for this call; a bare host or a full URL.
         */
        public void setEndpointHost(@Nullable String host)
        {
            this.host = host;
        }

        public boolean needsAuthHeader()
        {
            // The path must equal one of the listed strings exactly for the header to be skipped;
            // any other path on a non-empty service gets it.
            return !service.isEmpty() && !Arrays.asList(UNAUTHENTICATED_PATHS).contains(path);
        }

        /**
         * The listing and roster bodies are gzipped before they are encrypted.
         */
        public boolean isGzipCompressed()
        {
            return "listingroster".equals(service);
        }

        public boolean isServiceLevelAllowed(@NonNull SPServiceLevel serviceLevel)
        {
            // A linear scan of the endpoint's array; an endpoint built with an empty array allows
            // no level at all.
            return Arrays.asList(serviceLevels).contains(serviceLevel);
        }

        @NonNull
        private String buildUrl(@NonNull String apiHost)
        {
            // A non-empty per-endpoint host wins over the stored or default API host.
            String base = UUString.isNotEmpty(host) ? host : apiHost;
            if (!base.contains("://"))
            {
                base = "https://" + base;
            }

            StringBuilder sb = new StringBuilder(base);
            if (!service.isEmpty())
            {
                trimSlash(sb);
                sb.append("/").append(service).append("/v").append(version);
            }

            if (!path.isEmpty())
            {
                trimSlash(sb);
                sb.append("/").append(path);
            }

            for (String argument : pathArguments)
            {
                trimSlash(sb);
                // URLEncoder encodes for form data and writes a space as '+'; replacing '+' with
                // %20 gives a path-style space, so "A B" becomes A%20B, while a literal '+' was
                // already encoded as %2B and is untouched.
                sb.append("/").append(URLEncoder.encode(argument, StandardCharsets.UTF_8).replace("+", "%20"));
            }

            return sb.toString();
        }

        private static void trimSlash(StringBuilder sb)
        {
            // Only one trailing slash is removed, so a base ending in two slashes keeps one of
            // them.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/')
            {
                sb.setLength(sb.length() - 1);
            }
        }
    }

    protected final Context context;
    private final SPSecureStorage secureStorage;
    private final SPLogStorage logStorage;
    private final App app;
    /**
     * One SecureRandom serves both the install salt and each request's client challenge.
     */
    private final SecureRandom random = new SecureRandom();
    private String billPayHostUrl;

    public SPApi(@NonNull Context context, @NonNull SPSecureStorage secureStorage, @NonNull SPLogStorage logStorage, @NonNull App app)
    {
        this.context = context;
        this.secureStorage = secureStorage;
        this.logStorage = logStorage;
        this.app = app;
    }

    @NonNull
    public static Endpoint buildEndpoint(@NonNull String service, int version, @NonNull String path, @NonNull SPServiceLevel[] serviceLevels)
    {
        return new Endpoint(service, version, path, serviceLevels);
    }

    /**
     * An authorization code is base 32 text.
     */
    public static boolean isValidAuthorizationCode(@Nullable String code)
    {
        return SPCrypto.isValidBase32(code);
    }

    ////////////////////////////////////////////////////
    // Hooks

    /**
     * Called after the first JWT for a new authorization code was stored.
     */
    protected void handleAuthorizeSuccess()
    {
    }

    /**
     * Called for every finished call, with the caller the call was made for.
     */
    protected void saveApiCallSummary(@NonNull SPApiCallSummary apiCallSummary, @Nullable Object caller)
    {
    }

    ////////////////////////////////////////////////////
    // Host

    @NonNull
    public String getApiHost()
    {
        // Read on every send, so a host changed with setApiHost applies to any request that has
        // not yet started.
        String host = secureStorage.getSecureString(SPSecureStorageKeys.ApiHost);
        return UUString.isNotEmpty(host) ? host : defaultApiHost();
    }

    public void setApiHost(@Nullable String apiHost)
    {
        // A null or empty host removes the stored value, so getApiHost falls back to
        // defaultApiHost rather than building a URL from an empty string.
        if (UUString.isEmpty(apiHost))
        {
            secureStorage.removeSecureObject(SPSecureStorageKeys.ApiHost);
        }
        else
        {
            secureStorage.setSecureString(SPSecureStorageKeys.ApiHost, apiHost);
        }
    }

    @NonNull
    public String defaultApiHost()
    {
        // Overridable; getApiHost returns it whenever no host is stored.
        return DEFAULT_API_HOST;
    }

    public void setBillPayHostUrl(@Nullable String url)
    {
        billPayHostUrl = url;
    }

    public void logTrace(@NonNull String method, @NonNull String message)
    {
        logStorage.logTrace(method, message);
    }

    ////////////////////////////////////////////////////
    // Authorization

    /**
     * True when an authorization code has been turned into an id and a key.
     */
    public boolean hasLocalAuthorization()
    {
        // Both blobs must be present; a JWT is not required here because authorize can fetch one
        // from them.
        return secureStorage.getSecureBlob(SPSecureStorageKeys.AuthorizationId) != null &&
                secureStorage.getSecureBlob(SPSecureStorageKeys.AuthApiEncryptionKey) != null;
    }

    /**
     * Stores the code with the id, key and sync code derived from it, and drops any JWT of an
     * earlier authorization. False when the code is not valid.
     */
    public boolean setAuthorizationCode(@NonNull String authorizationCode)
    {
        // Rejecting before any write leaves a previous authorization intact.
        if (!isValidAuthorizationCode(authorizationCode))
        {
            return false;
        }

        // The salt is created only when none is stored and is kept for later codes; authorize
        // sends this same salt with Key/Authorize.
        String salt = secureStorage.getSecureString(SPSecureStorageKeys.ApiSalt);
        if (UUString.isEmpty(salt))
        {
            // Hex text of 16 random bytes is what gets stored as the salt.
            salt = UUString.byteToHex(randomBytes(16));
            secureStorage.setSecureString(SPSecureStorageKeys.ApiSalt, salt);
        }

        SPAuthorizationData authorizationData = SPCrypto.generateAuthorization(authorizationCode, salt);
        // A failed derivation returns false before anything of the new code is written.
        if (authorizationData == null)
        {
            return false;
        }

        secureStorage.setSecureString(SPSecureStorageKeys.AuthCode, authorizationCode);
        secureStorage.setSecureBlob(SPSecureStorageKeys.AuthorizationId, authorizationData.authorizationId);
        secureStorage.setSecureBlob(SPSecureStorageKeys.AuthApiEncryptionKey, authorizationData.authorizationKey);
        secureStorage.setSecureBlob(SPSecureStorageKeys.SyncCode, authorizationData.syncCode);
        // Removing the JWT and its validity window makes needsJwt true and makes the next
        // authorize count as the first JWT, so handleAuthorizeSuccess runs for the new code.
        secureStorage.removeSecureObject(SPSecureStorageKeys.Jwt);
        secureStorage.removeSecureObject(SPSecureStorageKeys.JwtClaimValidStart);
        secureStorage.removeSecureObject(SPSecureStorageKeys.JwtClaimValidEnd);
        return true;
    }

    /**
     * Trades the legacy serial number, system code and encrypted KPin stored by the migration for
     * an authorization code ({AuthCode}), then authorizes with it.
     */
    public void legacyAuthorize(@Nullable Object caller, @NonNull UUErrorDelegate delegate)
    {
        JSONObject body = new JSONObject();
        // The values are the ones the migration stored under the legacy keys; a missing encrypted
        // KPin is passed as null.
        UUJson.safePut(body, "SerialNumber", secureStorage.getSecureLong(SPSecureStorageKeys.LegacySerialNumber));
        UUJson.safePut(body, "SystemCode", secureStorage.getSecureLong(SPSecureStorageKeys.LegacySystemCode));
        byte[] encryptedKPin = secureStorage.getSecureBlob(SPSecureStorageKeys.LegacyEncryptedKPin);
        UUJson.safePut(body, "EncryptedKPin", encryptedKPin != null ? UUString.byteToBase64String(encryptedKPin) : null);

        // Key/LegacyAuthorize is listed in UNAUTHENTICATED_PATHS, so no key headers are sent;
        // calling send directly also skips execute's service level check and any JWT fetch.
        Endpoint endpoint = buildEndpoint("auth", 1, "Key/LegacyAuthorize", ALL_SERVICE_LEVELS);
        send(endpoint, UUHttpRequest.HttpMethod.POST, body, new SPApiResponseParser(), caller, false, (error, response) ->
        {
            if (error != null)
            {
                f.b(delegate, error);
                return;
            }

            JSONObject json = (response.getParsedResponse() instanceof JSONObject) ? (JSONObject) response.getParsedResponse() : null;
            String authCode = UUJson.safeGetString(json, "AuthCode");
            if (UUString.isEmpty(authCode))
            {
                f.b(delegate, SPError.makeMissingBodyFieldError("AuthCode", response));
            }
            else if (!setAuthorizationCode(authCode))
            {
                // A returned code that fails validation or derivation is reported as
                // AuthorizationInvalidated.
                f.b(delegate, SPError.errorWithCode(SPError.AuthorizationInvalidated));
            }
            else
            {
                // On success the newly stored id and key are used at once to fetch the first JWT,
                // and authorize's outcome is what the delegate receives.
                authorize(caller, delegate);
            }
        });
    }

    public long lockoutDuration()
    {
        // A stored KeyLockoutDuration overrides the 15-minute default.
        return secureStorage.getSecureLong(SPSecureStorageKeys.KeyLockoutDuration, DEFAULT_LOCKOUT_DURATION);
    }

    /**
     * A JWT is needed when none is held, or when the held one has passed its end and renewal is on.
     */
    private boolean needsJwt()
    {
        // Having no JWT always forces a fetch, even when renewal is switched off.
        if (UUString.isEmpty(secureStorage.getSecureString(SPSecureStorageKeys.Jwt)))
        {
            return true;
        }

        // A missing end time reads as 0, so a JWT without one counts as expired.
        long validEnd = secureStorage.getSecureLong(SPSecureStorageKeys.JwtClaimValidEnd, 0);
        boolean expired = System.currentTimeMillis() >= validEnd;
        // With DeveloperRenewJwtIfExpired set to false an expired JWT is kept and sent as is; the
        // setting defaults to true.
        return expired && secureStorage.getSecureBoolean(SPSecureStorageKeys.DeveloperRenewJwtIfExpired, true);
    }

    private void authorize(@Nullable Object caller, @NonNull UUErrorDelegate delegate)
    {
        byte[] authorizationId = secureStorage.getSecureBlob(SPSecureStorageKeys.AuthorizationId);
        // Without the id and key stored by setAuthorizationCode no JWT can be requested, so the
        // caller gets AuthorizationInvalidated without any network call.
        if (authorizationId == null || secureStorage.getSecureBlob(SPSecureStorageKeys.AuthApiEncryptionKey) == null)
        {
            f.b(delegate, SPError.errorWithCode(SPError.AuthorizationInvalidated));
            return;
        }

        // The first JWT of an authorization code completes the authorization; later ones renew it.
        final boolean firstJwt = UUString.isEmpty(secureStorage.getSecureString(SPSecureStorageKeys.Jwt));

        JSONObject body = new JSONObject();
        // Sends the stored id as base64 together with the salt that setAuthorizationCode derived
        // it with.
        UUJson.safePut(body, "AuthorizationId", UUString.byteToBase64String(authorizationId));
        UUJson.safePut(body, "Salt", secureStorage.getSecureString(SPSecureStorageKeys.ApiSalt));

        Endpoint endpoint = buildEndpoint("auth", 1, "Key/Authorize", ALL_SERVICE_LEVELS);
        // send is called with mayRenewJwt false so a JwtExpired reply here cannot start another
        // authorize and loop; Key/Authorize is not in UNAUTHENTICATED_PATHS, so its request still
        // carries AuthorizationId, a challenge and any held JWT.
        send(endpoint, UUHttpRequest.HttpMethod.POST, body, new SPApiResponseParser(), caller, false, (error, response) ->
        {
            if (error == null)
            {
                // A successful HTTP reply can still fail here when its Jwt is missing or
                // undecodable.
                error = storeAuthorization(response);
            }

            if (error == null && firstJwt)
            {
                handleAuthorizeSuccess();
            }

            f.b(delegate, error);
        });
    }

    @Nullable
    private UUError storeAuthorization(@NonNull UUHttpResponse response)
    {
        JSONObject json = (response.getParsedResponse() instanceof JSONObject) ? (JSONObject) response.getParsedResponse() : null;
        String jwt = UUJson.safeGetString(json, "Jwt");
        // Claims are decoded before anything is stored, so a reply with an unreadable Jwt leaves
        // the previous JWT and claims untouched.
        JSONObject claims = decodeJwtClaims(jwt);
        if (claims == null)
        {
            return SPError.makeMissingBodyFieldError("Jwt", response);
        }

        secureStorage.setSecureString(SPSecureStorageKeys.Jwt, jwt);
        // A reply without KPin keeps whatever KPin was stored before.
        byte[] kpin = UUJson.safeGetDataFromBase64String(json, "KPin");
        if (kpin != null)
        {
            secureStorage.setSecureBlob(SPSecureStorageKeys.KPin, kpin);
        }

        // nbf and exp are in seconds; multiplying by 1000 gives milliseconds for comparing with
        // System.currentTimeMillis, so an exp of 100 is stored as 100000.
        secureStorage.setSecureLong(SPSecureStorageKeys.JwtClaimValidStart, UUJson.safeGetLong(claims, "nbf") * 1000L);
        secureStorage.setSecureLong(SPSecureStorageKeys.JwtClaimValidEnd, UUJson.safeGetLong(claims, "exp") * 1000L);
        // String and long claims are always written with whatever the safe getters return, while
        // the boolean claims below are removed when absent.
        secureStorage.setSecureString(SPSecureStorageKeys.JwtClaimServiceLevel, UUJson.safeGetString(claims, "ServiceLevel"));
        secureStorage.setSecureLong(SPSecureStorageKeys.JwtClaimSerialNumber, UUJson.safeGetLong(claims, "SerialNumber"));
        secureStorage.setSecureLong(SPSecureStorageKeys.JwtClaimSystemCode, UUJson.safeGetLong(claims, "SystemCode"));
        secureStorage.setSecureString(SPSecureStorageKeys.JwtClaimMlsId, UUJson.safeGetString(claims, "MlsId"));
        secureStorage.setSecureString(SPSecureStorageKeys.JwtClaimMember, UUJson.safeGetString(claims, "Member"));
        secureStorage.setSecureString(SPSecureStorageKeys.JwtClaimPod, UUJson.safeGetString(claims, "Pod"));
        secureStorage.setSecureString(SPSecureStorageKeys.JwtClaimBillPayUrl, UUJson.safeGetString(claims, "BillPayUrl"));
        storeBooleanClaim(claims, "DebugEnabled", SPSecureStorageKeys.JwtClaimDebugEnabled);
        storeBooleanClaim(claims, "SupraPaid", SPSecureStorageKeys.JwtClaimSupraPaid);
        storeBooleanClaim(claims, "InCollection", SPSecureStorageKeys.JwtClaimInCollection);
        storeBooleanClaim(claims, "ESyncRole", SPSecureStorageKeys.JwtClaimESyncRole);
        return null;
    }

    /**
     * An absent claim is removed, so the reader's own default applies.
     */
    private void storeBooleanClaim(@NonNull JSONObject claims, @NonNull String claim, @NonNull SPSecureStorageKeys key)
    {
        Boolean value = UUJson.safeGetBoolObject(claims, claim);
        if (value == null)
        {
            secureStorage.removeSecureObject(key);
        }
        else
        {
            secureStorage.setSecureBoolean(key, value);
        }
    }

    /**
     * The claims are the JSON of the JWT's middle, base64url part.
     */
    @Nullable
    private static JSONObject decodeJwtClaims(@Nullable String jwt)
    {
        try
        {
            if (jwt != null)
            {
                // A JWT is header.payload.signature joined by dots; split takes a regular
                // expression, hence the escaped dot, and index 1 is the payload.
                String[] parts = jwt.split("\\.");
                if (parts.length >= 2)
                {
                    // JWT segments use the base64url alphabet without padding, so these flags are
                    // needed; the default alphabet would reject '-' and '_'.
                    byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    return UUJson.toJsonObject(new String(payload, StandardCharsets.UTF_8));
                }
            }
        }
        catch (Exception e)
        {
            // Any decoding or parsing failure is logged and ends as null, which storeAuthorization
            // reports as a missing Jwt field.
            UULog.debug(SPApi.class, "decodeJwtClaims", e);
        }

        return null;
    }

    @NonNull
    private SPServiceLevel currentServiceLevel()
    {
        // When fromString finds no level, for example before any JWT is stored, the level counts
        // as Basic, so endpoints built without Basic in their set are refused.
        SPServiceLevel serviceLevel = SPServiceLevel.fromString(secureStorage.getSecureString(SPSecureStorageKeys.JwtClaimServiceLevel));
        return serviceLevel != null ? serviceLevel : SPServiceLevel.Basic;
    }

    ////////////////////////////////////////////////////
    // Requests

    public void get(@NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        get(endpoint, new SPApiResponseParser(), caller, delegate);
    }

    public void get(@NonNull Endpoint endpoint, @NonNull SPApiResponseParser parser, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        execute(endpoint, UUHttpRequest.HttpMethod.GET, null, parser, caller, delegate);
    }

    /**
     * No caller is passed, so the call summary is saved with a null caller.
     */
    public void get(@NonNull Endpoint endpoint, @NonNull UUErrorObjectDelegate<JSONObject> delegate)
    {
        getObjectResponse(endpoint, null, (error, json) -> h.b(delegate, error, json));
    }

    public <T extends UUJsonConvertible> void getObject(@NonNull Class<T> type, @NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<T> delegate)
    {
        // Parsing into the type happens only when getObjectResponse delivered a JSON object;
        // otherwise null goes on with the error.
        getObjectResponse(endpoint, caller, (error, json) -> h.b(delegate, error, json != null ? UUJson.parseJsonObject(type, json) : null));
    }

    public <T extends UUJsonConvertible> void getList(@NonNull Class<T> type, @NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<ArrayList<T>> delegate)
    {
        get(endpoint, caller, (error, response) ->
        {
            // list stays null on error, and on success is non-null even for an empty array.
            ArrayList<T> list = null;
            if (error == null)
            {
                if (response.getParsedResponse() instanceof JSONArray)
                {
                    JSONArray array = (JSONArray) response.getParsedResponse();
                    list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                    {
                        Object item = array.opt(i);
                        // Items that are not objects, or that parseJsonObject returns null for,
                        // are dropped, so the list can be shorter than the array.
                        if (item instanceof JSONObject)
                        {
                            T object = UUJson.parseJsonObject(type, (JSONObject) item);
                            if (object != null)
                            {
                                list.add(object);
                            }
                        }
                    }
                }
                else
                {
                    // A successful body that is an object or empty is reported as an error instead
                    // of an empty list.
                    error = SPError.fromUnexpectedCondition("Response is not a JSON array", response);
                }
            }

            h.b(delegate, error, list);
        });
    }

    public void getJsonStream(@NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<JsonReader> delegate)
    {
        get(endpoint, new SPJsonStreamResponseParser(), caller, (error, response) ->
        {
            JsonReader reader = null;
            if (error == null)
            {
                // The reader produced by SPJsonStreamResponseParser is handed over as is and read
                // on this background thread; any other parsed value, including none, becomes an
                // error.
                if (response.getParsedResponse() instanceof JsonReader)
                {
                    reader = (JsonReader) response.getParsedResponse();
                }
                else
                {
                    error = SPError.fromUnexpectedCondition("Response has no JSON body", response);
                }
            }

            h.b(delegate, error, reader);
        });
    }

    public void post(@NonNull Endpoint endpoint, @Nullable Object body, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        post(endpoint, body, new SPApiResponseParser(), caller, delegate);
    }

    public void post(@NonNull Endpoint endpoint, @Nullable Object body, @NonNull SPApiResponseParser parser, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        execute(endpoint, UUHttpRequest.HttpMethod.POST, body, parser, caller, delegate);
    }

    public void post(@NonNull Endpoint endpoint, @Nullable JSONObject body, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        // No caller is passed, so the call summary is saved with a null caller.
        post(endpoint, body, null, delegate);
    }

    public <T extends UUJsonConvertible> void postSingleObject(@NonNull Class<T> type, @NonNull Endpoint endpoint, @NonNull UUJsonConvertible body, @Nullable Object caller, @NonNull UUErrorObjectDelegate<T> delegate)
    {
        post(endpoint, body, caller, (error, response) ->
        {
            T object = null;
            if (error == null)
            {
                if (response.getParsedResponse() instanceof JSONObject)
                {
                    object = UUJson.parseJsonObject(type, (JSONObject) response.getParsedResponse());
                }
                else
                {
                    error = SPError.fromUnexpectedCondition("Response is not a JSON object", response);
                }
            }

            h.b(delegate, error, object);
        });
    }

    public void put(@NonNull Endpoint endpoint, @Nullable Object body, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        // PUT and DELETE always use the default parser.
        execute(endpoint, UUHttpRequest.HttpMethod.PUT, body, new SPApiResponseParser(), caller, delegate);
    }

    public void delete(@NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        execute(endpoint, UUHttpRequest.HttpMethod.DELETE, null, new SPApiResponseParser(), caller, delegate);
    }

    /**
     * Sends the device's push token and versions (POST key/v1/Key/KeyInfo).
     */
    public void uploadKeyInfo(@Nullable Object caller, @NonNull UUErrorDelegate delegate)
    {
        JSONObject body = new JSONObject();
        // The push token is whatever is currently stored, possibly none.
        UUJson.safePut(body, "PushToken", secureStorage.getSecureString(SPSecureStorageKeys.PushToken));
        UUJson.safePut(body, "AppVersion", UUDeviceInfo.getAppVersion(context));
        UUJson.safePut(body, "OsVersion", Build.VERSION.RELEASE);
        UUJson.safePut(body, "DeviceModel", Build.MODEL);
        UUJson.safePut(body, "App", app.name());

        Endpoint endpoint = buildEndpoint("key", 1, "Key/KeyInfo", ALL_SERVICE_LEVELS);
        // Only success or failure is passed on; the response body is not read.
        post(endpoint, body, caller, (error, response) -> f.b(delegate, error));
    }

    /**
     * Downloads the keyholder's branding (GET key/v1/Key/KeyholderBranding) and stores it under
     * AgentBranding.
     */
    public void getKeyholderBranding(@Nullable Object caller, @NonNull UUErrorObjectDelegate<SPAgentBranding> delegate)
    {
        Endpoint endpoint = buildEndpoint("key", 1, "Key/KeyholderBranding", ALL_SERVICE_LEVELS);
        getObject(SPAgentBranding.class, endpoint, caller, (error, branding) ->
        {
            // Stored only when an object came back, so a failed call keeps the last saved
            // branding.
            if (error == null && branding != null)
            {
                secureStorage.setJsonObject(SPSecureStorageKeys.AgentBranding, branding);
            }

            h.b(delegate, error, branding);
        });
    }

    /**
     * Downloads a private listing photo (GET key/v1/Listing/Photo/{mlsId}); the body is the raw image.
     */
    public void getPrivateListingPhoto(@NonNull String mlsId, @NonNull UUErrorObjectDelegate<byte[]> delegate)
    {
        // Private photos are limited to the Basic and Pro levels; the mlsId becomes a URL-encoded
        // path segment.
        Endpoint endpoint = buildEndpoint("key", 1, "Listing/Photo", BASIC_PRO_SERVICE_LEVEL);
        endpoint.addQueryPathArgument(mlsId);

        // Overrides the success parsing to return the raw response bytes, so the image data is not
        // parsed as JSON.
        SPApiResponseParser rawParser = new SPApiResponseParser()
        {
            @Nullable
            @Override
            protected Object parseSuccessResponse(@NonNull UUHttpResponse response)
            {
                return response.getRawResponse();
            }
        };

        get(endpoint, rawParser, null, (error, response) ->
        {
            // Any other parsed type gives null data together with whatever error came back,
            // possibly none.
            byte[] data = (error == null && response.getParsedResponse() instanceof byte[]) ? (byte[]) response.getParsedResponse() : null;
            h.b(delegate, error, data);
        });
    }

    /**
     * The cached image, or null while it is being downloaded (a download-finished broadcast follows).
     */
    @Nullable
    public Bitmap getListingImage(@NonNull SPListing listing, @Nullable Integer suggestedWidth, @Nullable Integer suggestedHeight)
    {
        return getListingImage(listing.getMlsId(), listing.getPhotoUrl(), suggestedWidth, suggestedHeight);
    }

    @Nullable
    public Bitmap getListingImage(@Nullable String mlsId, @Nullable String url, @Nullable Integer suggestedWidth, @Nullable Integer suggestedHeight)
    {
        // No URL means no image and no lookup at all.
        if (UUString.isEmpty(url))
        {
            return null;
        }

        String key = url;
        // Private photos are cached under a key built from the mlsId rather than the URL, so
        // without an mlsId there is nothing to look up.
        if (SPListing.isPrivateListingPhoto(url))
        {
            if (UUString.isEmpty(mlsId))
            {
                return null;
            }
            key = SPListing.privateListingPhotoKey(mlsId);
        }

        return UURemoteImage.sharedInstance().getImage(key, false);
    }

    ////////////////////////////////////////////////////
    // Sending

    private void getObjectResponse(@NonNull Endpoint endpoint, @Nullable Object caller, @NonNull UUErrorObjectDelegate<JSONObject> delegate)
    {
        get(endpoint, caller, (error, response) ->
        {
            JSONObject json = null;
            if (error == null)
            {
                if (response.getParsedResponse() instanceof JSONObject)
                {
                    json = (JSONObject) response.getParsedResponse();
                }
                else
                {
                    error = SPError.fromUnexpectedCondition("Response is not a JSON object", response);
                }
            }

            h.b(delegate, error, json);
        });
    }

    /**
     * Checks the service level, gets a JWT first when the endpoint needs one, then sends.
     */
    private void execute(@NonNull Endpoint endpoint, @NonNull UUHttpRequest.HttpMethod method, @Nullable Object body, @NonNull SPApiResponseParser parser, @Nullable Object caller, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        // The level check runs before any JWT fetch, so a refused endpoint costs no network call;
        // the refusal is still delivered on a background thread like every other result.
        if (!endpoint.isServiceLevelAllowed(currentServiceLevel()))
        {
            UUThread.runOnBackgroundThread(() -> h.b(delegate, SPError.makeServiceLevelNotSupportedError(), null));
            return;
        }

        // Endpoints without the auth header never fetch a JWT; they go out with mayRenewJwt true,
        // but send only renews for auth-header endpoints.
        if (endpoint.needsAuthHeader() && needsJwt())
        {
            // After a fresh JWT the request is sent with mayRenewJwt false, so a JwtExpired reply
            // just after renewing is returned instead of renewing again.
            authorize(caller, error ->
            {
                if (error != null)
                {
                    h.b(delegate, error, null);
                }
                else
                {
                    send(endpoint, method, body, parser, caller, false, delegate);
                }
            });
        }
        else
        {
            // A JWT is already held, so one renewal on a JwtExpired reply is allowed.
            send(endpoint, method, body, parser, caller, true, delegate);
        }
    }

    /**
     * Runs the request on a background thread and records its call summary. A JwtExpired reply
     * renews the JWT and sends once more when mayRenewJwt is set; a KeyLocked reply stores the
     * lockout time.
     */
    private void send(@NonNull Endpoint endpoint, @NonNull UUHttpRequest.HttpMethod method, @Nullable Object body, @NonNull SPApiResponseParser parser, @Nullable Object caller, boolean mayRenewJwt, @NonNull UUErrorObjectDelegate<UUHttpResponse> delegate)
    {
        UUThread.runOnBackgroundThread(() ->
        {
            // Each attempt gets a new 16-byte challenge, including a retry after renewal; the same
            // bytes go into the header and to the parser.
            byte[] clientChallenge = randomBytes(16);

            // The host is read here on the background thread, so it reflects storage at send time,
            // not at call time.
            UUHttpRequest request = new UUHttpRequest(endpoint.buildUrl(getApiHost()), method);
            request.setQueryArguments(endpoint.queryArguments);
            request.setHeaderFields(buildHeaders(endpoint, clientChallenge));
            // A stored NetworkTimeout overrides the 60-second default.
            request.setTimeout(secureStorage.getSecureInt(SPSecureStorageKeys.NetworkTimeout, DEFAULT_NETWORK_TIMEOUT));
            byte[] bodyBytes = toBodyBytes(body);
            // GET and DELETE pass a null body, so neither a body nor a content type is set.
            if (bodyBytes != null)
            {
                request.setBody(bodyBytes, JSON_CONTENT_TYPE);
            }

            SPApiCallSummary callSummary = new SPApiCallSummary();
            // The parser gets the endpoint, the current key and this attempt's challenge before
            // the request runs; on a retry the same parser object is updated again with the new
            // challenge.
            parser.update(endpoint, secureStorage.getSecureBlob(SPSecureStorageKeys.AuthApiEncryptionKey), clientChallenge, callSummary);
            request.setResponseParser(parser);

            // Blocks this background thread until the reply arrives or the timeout ends.
            UUHttpResponse response = UUHttpSession.executeRequest(request);

            // Any non-success status becomes an SPError built from the response; a success leaves
            // error null.
            UUError error = response.isSuccessResponse() ? null : SPError.fromHttpResponse(response);
            callSummary.updateFromResponse(response);
            callSummary.end(error);
            // A summary is saved for every attempt, so a renewed call records the failed attempt,
            // the Key/Authorize call and the retry.
            saveApiCallSummary(callSummary, caller);

            // Renewal needs all of a first attempt, an auth-header endpoint, a JwtExpired error
            // and renewal switched on; retries pass false, so this runs at most once per call.
            if (mayRenewJwt && endpoint.needsAuthHeader() && SPError.isJwtExpiredError(error) &&
                secureStorage.getSecureBoolean(SPSecureStorageKeys.DeveloperRenewJwtIfExpired, true))
            {
                authorize(caller, renewError ->
                {
                    if (renewError != null)
                    {
                        // If renewal fails, the delegate gets the renewal error together with the
                        // original expired response.
                        h.b(delegate, renewError, response);
                    }
                    else
                    {
                        send(endpoint, method, body, parser, caller, false, delegate);
                    }
                });
                return;
            }

            // Only the moment the lock was reported is stored here; lockoutDuration supplies its
            // length, 900000 ms by default.
            if (SPError.isKeyLockedError(error))
            {
                secureStorage.setSecureLong(SPSecureStorageKeys.KeyLockoutTimestamp, System.currentTimeMillis());
            }

            h.b(delegate, error, response);
        });
    }

    @NonNull
    private Map<String, String> buildHeaders(@NonNull Endpoint endpoint, @NonNull byte[] clientChallenge)
    {
        HashMap<String, String> headers = new HashMap<>();
        // Every request, authenticated or not, carries Accept and App.
        headers.put("Accept", "application/json");
        headers.put("App", app.name());

        if (endpoint.needsAuthHeader())
        {
            byte[] authorizationId = secureStorage.getSecureBlob(SPSecureStorageKeys.AuthorizationId);
            // An auth-header endpoint without a stored id still gets the challenge and any JWT,
            // just no AuthorizationId header.
            if (authorizationId != null)
            {
                headers.put("AuthorizationId", UUString.byteToBase64String(authorizationId));
            }

            headers.put("ClientChallenge", UUString.byteToBase64String(clientChallenge));

            String jwt = secureStorage.getSecureString(SPSecureStorageKeys.Jwt);
            // No Authorization header is sent before the first JWT is stored, which is the case
            // for the first Key/Authorize call.
            if (UUString.isNotEmpty(jwt))
            {
                headers.put("Authorization", "Bearer " + jwt);
            }
        }

        return headers;
    }

    /**
     * JSON text of a JSONObject, JSONArray, UUJsonConvertible or list of them; null for no body.
     */
    @Nullable
    private static byte[] toBodyBytes(@Nullable Object body)
    {
        Object json = body;
        // A UUJsonConvertible becomes its JSON object; a JSONObject, JSONArray, String or other
        // object is sent as its toString text.
        if (body instanceof UUJsonConvertible)
        {
            json = ((UUJsonConvertible) body).toJsonObject();
        }
        else if (body instanceof ArrayList)
        {
            JSONArray array = new JSONArray();
            for (Object item : (ArrayList<?>) body)
            {
                // Only ArrayList is expanded item by item; items that are not UUJsonConvertible,
                // such as strings or numbers, are put as they are.
                array.put(item instanceof UUJsonConvertible ? ((UUJsonConvertible) item).toJsonObject() : item);
            }
            json = array;
        }

        // Encoding as UTF-8 matches the charset declared in JSON_CONTENT_TYPE.
        return (json != null) ? json.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    @NonNull
    private byte[] randomBytes(int count)
    {
        // count sets the length; setAuthorizationCode and send each ask for 16 bytes.
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
