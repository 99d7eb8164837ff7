// Stand-in for the company's HTTP JSON API (services auth, key, hometour, listingroster and
// KeyFinancialAPI) that EKServer/SPApi call, and under /tr/ for the direct-key sync server that
// TRFramework's TRServer calls. Listens on localhost only, on the JDK's
// com.sun.net.httpserver, and answers from the records of an ApiStubStore. A key whose billPayUrl is a
// path gets its bill-pay page on a second, https port (the app puts https:// before the bill-pay URL),
// with the DS stand-in's localhost certificate, which DsStubServer.trustStandIn() makes a JVM trust.
//
// Start by hand:  java -cp <classes:android-all:commons-codec> apistub.ApiStubServer --port 8787 --seed stubs/apistub/seed.json
// From a test:    ApiStubServer server = ApiStubServer.start(0);  ...  server.stop();
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dsstub.DsStubServer;

public class ApiStubServer
{
    public static final String DEFAULT_SEED = "stubs/apistub/seed.json";

    // Protocol, as supra.framework.api.SPApi builds it: {service}/v{version}/{path}[/{arg}], the
    // headers below on keyed calls, listingroster bodies gzipped before they are encrypted.
    static final String AUTHORIZATION_HEADER = "Authorization";
    static final String AUTHORIZATION_ID_HEADER = "AuthorizationId";
    static final String CHALLENGE_HEADER = "ClientChallenge";
    static final String GZIP_SERVICE = "listingroster";
    static final long JWT_LIFETIME_MILLIS = 60L * 60L * 1000L;

    private static final Pattern URL_PATTERN = Pattern.compile("^/([^/]*)/v?(\\d+)/(.*)$");

    private static final String[] ALL = { "Basic", "Pro", "NMA", "HomeTour", "ProDemo" };
    private static final String[] NMA = { "NMA" };
    private static final String[] BASIC_PRO = { "Basic", "Pro", "ProDemo" };
    private static final String[] PRO = { "Pro", "ProDemo" };
    private static final String[] BASIC = { "Basic" };

    private interface Handler
    {
        Object handle(Call call) throws Exception;
    }

    private static class Route
    {
        final String method;
        final String service;
        final String path;
        final String[] levels;
        final Handler handler;

        Route(String method, String service, String path, String[] levels, Handler handler)
        {
            this.method = method;
            this.service = service;
            this.path = path;
            this.levels = levels;
            this.handler = handler;
        }
    }

    /**
     * One request: the key its JWT names (null on open routes), the path arguments after the
     * route's path, the query and the body.
     */
    private static class Call
    {
        JSONObject key;
        JSONObject claims;
        List<String> args = new ArrayList<>();
        HashMap<String, String> query = new HashMap<>();
        String body;
        String service;
        String apiHost;
        byte[] authKey;

        JSONObject json() throws Exception
        {
            return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        JSONArray array() throws Exception
        {
            return body == null || body.trim().isEmpty() ? new JSONArray() : new JSONArray(body);
        }

        long longArg(int index) throws ApiStubStore.ApiError
        {
            try
            {
                return Long.parseLong(args.get(index));
            }
            catch (RuntimeException e)
            {
                throw new ApiStubStore.ApiError(400, 0, "Missing or bad path argument");
            }
        }
    }

    private final HttpServer server;
    private final HttpsServer billPayServer;
    private final ApiStubStore store;
    private final ExecutorService executor;
    private final ArrayList<Route> routes = new ArrayList<>();
    private final byte[] jwtSecret = new byte[32];

    private ApiStubServer(int port, ApiStubStore store) throws Exception
    {
        this.store = store;
        new SecureRandom().nextBytes(jwtSecret);
        buildRoutes();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ApiStubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.createContext("/tr/", this::serveDirectKey);
        server.start();

        billPayServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        billPayServer.setHttpsConfigurator(new HttpsConfigurator(DsStubServer.serverContext()));
        billPayServer.setExecutor(executor);
        billPayServer.createContext("/", this::serveBillPay);
        billPayServer.start();
    }

    public static ApiStubServer start(int port) throws Exception
    {
        return start(port, ApiStubStore.fromFile(DEFAULT_SEED));
    }

    public static ApiStubServer start(int port, ApiStubStore store) throws Exception
    {
        return new ApiStubServer(port, store);
    }

    public static void main(String[] args) throws Exception
    {
        int port = 0;
        String seed = DEFAULT_SEED;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if ("--port".equals(args[i]))
            {
                port = Integer.parseInt(args[i + 1]);
            }
            else if ("--seed".equals(args[i]))
            {
                seed = args[i + 1];
            }
        }

        ApiStubServer server = start(port, ApiStubStore.fromFile(seed));
        System.out.println("API stand-in listening on " + server.getBaseUrl() + ", bill-pay pages on https://" + server.getBillPayHost()
                + " (trust store for its certificate: " + DsStubServer.trustStoreFile() + ")");
        for (JSONObject key : server.store().listKeys())
        {
            System.out.println("  authorization code " + key.optString("authCode") + ": key " + key.optLong("serialNumber") + ", " + key.optString("serviceLevel", "Basic"));
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * The value for the app's API host setting (SPSecureStorageKeys.ApiHost).
     */
    public String getBaseUrl()
    {
        return "http://localhost:" + getPort();
    }

    /**
     * Host and port of the https bill-pay side, as the app takes a bill-pay URL: without a scheme.
     */
    public String getBillPayHost()
    {
        return "localhost:" + billPayServer.getAddress().getPort();
    }

    public ApiStubStore store()
    {
        return store;
    }

    public void stop()
    {
        server.stop(0);
        billPayServer.stop(0);
        executor.shutdownNow();
    }

    ////////////////////////////////////////////////////
    // ROUTES (service, path as EKServer.ApiEndpoint names them)

    private void route(String method, String service, String path, String[] levels, Handler handler)
    {
        routes.add(new Route(method, service, path, levels, handler));
    }

    private void buildRoutes()
    {
        // Authorization and JWT renewal: open route, answered encrypted with the key's own
        // authorization key.
        route("POST", "auth", "Key/Authorize", null, this::authorize);
        route("POST", "auth", "Key/LegacyAuthorize", null, c -> store.legacyAuthorize(c.json()));
        route("POST", "key", "Auth/Generate", null, c -> { log("new authorization code: " + store.generateAuthCode(c.json())); return null; });
        for (String service : new String[] { "auth", "key", "hometour" })
        {
            route("GET", service, "ApiStatus", null, c -> new JSONObject().put("Status", "Running").put("ServerDatetime", formatServerDate(System.currentTimeMillis())));
        }

        route("GET", "key", "Key/KeyConfig", ALL, c -> store.keyConfig(c.key, c.apiHost));
        route("POST", "key", "Key/KeyInfo", ALL, c -> { store.keyInfo(c.key, c.json()); return null; });
        route("GET", "auth", "Key/Cookies", ALL, c -> store.cookies(c.key));
        route("PUT", "auth", "Key/ChangePin", ALL, c -> { store.changePin(c.key, c.json()); return null; });
        route("POST", "auth", "Key/CoreAuthCode", ALL, c -> store.coreAuthCode(c.key, c.apiHost));
        route("GET", "auth", "KeyBox/CBS", NMA, c -> store.cbsCodes(c.key));
        route("GET", "key", "Key/Messages", BASIC_PRO, c -> store.messages(c.key));
        route("POST", "key", "Key/Alert", BASIC_PRO, c -> { store.upload("alert", c.key, c.json()); return null; });
        route("GET", "key", "Key/KeyholderBranding", ALL, c -> store.branding(c.key));
        route("POST", "key", "Key/KeyholderBranding", BASIC_PRO, c -> store.uploadBrandingPhoto(c.key, c.json(), c.apiHost));
        // The photo's URL is loaded as an image URL is, without the key's JWT
        route("GET", "key", "Key/KeyholderBranding/Photo", null, c -> store.brandingPhoto(c.args.isEmpty() ? "0" : c.args.get(0)));
        route("GET", "key", "Listing/Photo", BASIC_PRO, c -> store.listingPhoto(c.args.isEmpty() ? "" : c.args.get(0)));
        route("PUT", "key", "Key/UpdateKeyHolderDetails", BASIC_PRO, c -> { store.updateKeyholderDetails(c.key, c.json()); return null; });

        route("GET", "key", "Showing", BASIC_PRO, c -> store.showings(c.key));
        route("POST", "key", "Showing", ALL, c -> { store.uploadTracking(c.key, c.array()); return null; });
        route("POST", "key", "Showing/Feedback", BASIC_PRO, c -> { store.uploadShowingFeedback(c.key, c.array()); return null; });
        route("GET", "key", "Showing/DataAtTheDoor", BASIC_PRO, c -> store.dataAtTheDoor(Long.parseLong(c.query.getOrDefault("keyboxNumber", "0"))));
        route("GET", "key", "Keybox", BASIC_PRO, c -> c.args.isEmpty() ? store.inventory(c.key) : store.snapshot(c.key, c.longArg(0)));
        route("POST", "key", "Keybox", BASIC_PRO, c -> { store.uploadInventory(c.key, c.json()); return null; });
        route("POST", "key", "Log/Key", ALL, c -> { store.upload("log", c.key, c.array()); return null; });
        route("POST", "key", "Log/Keybox", ALL, c -> { store.upload("keyboxLog", c.key, c.array()); return null; });

        route("GET", "hometour", "HomeTour", PRO, c -> store.buyers(c.key));
        route("DELETE", "hometour", "HomeTour", PRO, c -> { store.deleteBuyer(c.key, c.longArg(0)); return null; });
        route("POST", "hometour", "HomeTour/Invite", PRO, c -> store.inviteBuyer(c.key, c.json()));
        route("PUT", "hometour", "HomeTour/Update", PRO, c -> { store.updateBuyer(c.key, c.json()); return null; });
        route("PUT", "hometour", "HomeTour/ReInvite", PRO, c -> { store.reinviteBuyer(c.key, c.longArg(0)); return null; });
        route("GET", "hometour", "HomeTourFeedback/ShowingAgent", PRO, c -> store.myBuyersFeedback(c.key));
        route("GET", "hometour", "HomeTourFeedback/ListingAgent", PRO, c -> store.myListingsFeedback(c.key));
        route("POST", "hometour", "AgentRecommendation/Add", PRO, c -> { store.recommend(c.key, c.array()); return null; });

        route("GET", "listingroster", "Roster/Download", PRO, c -> store.rosterStream(c.key, "true".equals(c.args.isEmpty() ? "" : c.args.get(0)), null));
        route("POST", "listingroster", "Roster/SelectedRosters", BASIC_PRO, c -> store.rosterStream(c.key, false, c.array()));
        route("GET", "listingroster", "Listing/Download", PRO, c -> store.listingStream(c.key, "true".equals(c.args.isEmpty() ? "" : c.args.get(0)), null));
        route("POST", "listingroster", "Listing/SelectedListings", BASIC_PRO, c -> store.listingStream(c.key, false, c.array()));

        route("GET", "KeyFinancialAPI", "Key/Upgrade", BASIC, c -> store.upgradeInfo(c.key));
        route("GET", "KeyFinancialAPI", "Key/Promotion", BASIC, c -> store.upgradeInfo(c.key));
        route("PUT", "KeyFinancialAPI", "Key/ConfirmUpgrade", BASIC, c -> { store.changeServiceLevel(c.key, c.json(), "Pro"); return null; });
        route("PUT", "KeyFinancialAPI", "Key/ConfirmPromotion", BASIC, c -> { store.changeServiceLevel(c.key, c.json(), "Pro"); return null; });
        route("PUT", "KeyFinancialAPI", "Key/ConfirmDowngrade", PRO, c -> { store.changeServiceLevel(c.key, c.json(), "Basic"); return null; });
    }

    /**
     * Finds the route whose path is the longest prefix of the request path; what follows it are
     * path arguments (HomeTour/{id}, Roster/Download/{full}, Keybox/{serial}).
     */
    private Route findRoute(String method, String service, String path, List<String> args)
    {
        Route best = null;
        for (Route route : routes)
        {
            if (route.method.equals(method) && route.service.equalsIgnoreCase(service)
                    && (path.equalsIgnoreCase(route.path) || path.toLowerCase(Locale.US).startsWith(route.path.toLowerCase(Locale.US) + "/"))
                    && (best == null || route.path.length() > best.path.length()))
            {
                best = route;
            }
        }
        if (best != null && path.length() > best.path.length())
        {
            args.addAll(Arrays.asList(path.substring(best.path.length() + 1).split("/")));
        }
        return best;
    }

    ////////////////////////////////////////////////////
    // HTTP

    private void serve(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] response;
        try
        {
            Matcher matcher = URL_PATTERN.matcher(exchange.getRequestURI().getRawPath());
            Call call = new Call();
            Route route = matcher.matches() ? findRoute(exchange.getRequestMethod(), matcher.group(1), URLDecoder.decode(matcher.group(3), "UTF-8"), call.args) : null;
            if (route == null)
            {
                throw new ApiStubStore.ApiError(404, -1, "No such endpoint");
            }

            call.service = matcher.group(1);
            call.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            call.apiHost = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    call.query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }

            if (route.levels != null)
            {
                authenticate(exchange, call);
                if (!Arrays.asList(route.levels).contains(call.claims.optString("ServiceLevel")))
                {
                    throw new ApiStubStore.ApiError(403, 3, "Service level not permitted");
                }
            }

            Object result = route.handler.handle(call);
            response = encode(exchange, call, result);
        }
        catch (ApiStubStore.ApiError e)
        {
            status = e.httpStatus;
            response = e.errorCode < 0 ? new byte[0] : errorBody(e.errorCode, e.getMessage());
        }
        catch (Exception e)
        {
            status = 500;
            response = errorBody(3000, String.valueOf(e));
        }

        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    private static byte[] errorBody(int errorCode, String message)
    {
        try
        {
            return new JSONObject().put("ErrorCode", errorCode).put("Message", message).put("Source", "ApiStubServer").toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    /**
     * Raw bytes (photos) go as they are. JSON is gzipped on the listingroster service, then on
     * keyed routes zero-padded, AES-128-CBC encrypted with the key's authorization key and the
     * request's client challenge as IV, and Base64 encoded; open routes answer plain.
     */
    private byte[] encode(HttpExchange exchange, Call call, Object result) throws Exception
    {
        if (result == null || result instanceof byte[])
        {
            return result == null ? new byte[0] : (byte[]) result;
        }
        byte[] plain = result.toString().getBytes(StandardCharsets.UTF_8);
        if (GZIP_SERVICE.equalsIgnoreCase(call.service))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes))
            {
                gzip.write(plain);
            }
            plain = bytes.toByteArray();
        }

        String challenge = exchange.getRequestHeaders().getFirst(CHALLENGE_HEADER);
        if (call.authKey == null || challenge == null)
        {
            return plain;
        }

        byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(call.authKey, "AES"), new IvParameterSpec(Base64.getDecoder().decode(challenge)));
        return Base64.getEncoder().encode(cipher.doFinal(padded));
    }

    ////////////////////////////////////////////////////
    // AUTHORIZATION AND JWT

    /**
     * The key material SPCrypto.generateAuthorization derives on the phone: K =
     * sha256(base32(code) + sha256(UTF-16LE salt)); authorization key K[0..16], id
     * sha256(K)[0..16], sync code reverse(sha256(K))[0..16].
     */
    static byte[][] deriveAuthorization(String authCode, String salt) throws Exception
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] saltHash = sha.digest(salt.getBytes("UTF-16LE"));
        byte[] code = new Base32().decode(authCode);
        byte[] input = Arrays.copyOf(code, code.length + saltHash.length);
        System.arraycopy(saltHash, 0, input, code.length, saltHash.length);
        byte[] key = sha.digest(input);
        byte[] id = sha.digest(key);
        byte[] syncCode = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            syncCode[i] = id[31 - i];
        }
        return new byte[][] { Arrays.copyOf(key, 16), Arrays.copyOf(id, 16), syncCode };
    }

    /**
     * Key/Authorize {AuthorizationId, Salt}: finds the held code whose id, derived with the
     * phone's salt, matches, and answers {Jwt, KPin} encrypted with that code's authorization
     * key. An id no held code yields gets 1006 (not found), which the app reports as an
     * invalidated authorization.
     */
    private Object authorize(Call call) throws Exception
    {
        JSONObject body = call.json();
        byte[] authorizationId = Base64.getMimeDecoder().decode(body.optString("AuthorizationId"));
        String salt = body.optString("Salt");

        for (JSONObject key : store.listKeys())
        {
            byte[][] derived = deriveAuthorization(key.optString("authCode"), salt);
            if (!Arrays.equals(derived[1], authorizationId))
            {
                continue;
            }
            store.checkKeyStanding(key);
            call.key = key;
            call.authKey = derived[0];
            JSONObject claims = store.claims(key, System.currentTimeMillis(), JWT_LIFETIME_MILLIS);
            claims.put("salt", salt);
            if (claims.getString("BillPayUrl").startsWith("/"))
            {
                claims.put("BillPayUrl", getBillPayHost() + claims.getString("BillPayUrl") + "/" + key.getLong("serialNumber"));
            }
            JSONObject result = new JSONObject();
            result.put("Jwt", issueJwt(claims, key.optString("authCode")));
            result.put("KPin", Base64.getEncoder().encodeToString(store.kpin(key)));
            return result;
        }
        throw new ApiStubStore.ApiError(403, 1006, "Authorization not found");
    }

    private String issueJwt(JSONObject claims, String authCode) throws Exception
    {
        claims.put("code", authCode);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encoder.encodeToString(sign(unsigned));
    }

    private byte[] sign(String data) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bearer JWT: signature (6 if bad), expiry (5), then the key it names must still hold the
     * code it was issued for (1002) and be in standing.
     */
    private void authenticate(HttpExchange exchange, Call call) throws Exception
    {
        String header = exchange.getRequestHeaders().getFirst(AUTHORIZATION_HEADER);
        String jwt = header == null ? "" : header.replaceFirst("(?i)^Bearer\\s+", "").trim();
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
        {
            throw new ApiStubStore.ApiError(403, 6, "JWT invalid");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (System.currentTimeMillis() > claims.optLong("ValidEnd"))
        {
            throw new ApiStubStore.ApiError(403, 5, "JWT expired");
        }
        JSONObject key = store.findKeyBySerial(claims.optLong("SerialNumber"));
        if (key == null || !key.optString("authCode").equalsIgnoreCase(claims.optString("code")))
        {
            throw new ApiStubStore.ApiError(403, 1002, "Authorization no longer valid");
        }
        byte[][] derived = deriveAuthorization(key.optString("authCode"), claims.optString("salt"));
        String authorizationId = exchange.getRequestHeaders().getFirst(AUTHORIZATION_ID_HEADER);
        if (authorizationId != null && !Arrays.equals(derived[1], Base64.getMimeDecoder().decode(authorizationId)))
        {
            throw new ApiStubStore.ApiError(403, 1010, "AuthorizationId header does not match");
        }
        store.checkKeyStanding(key);
        call.key = key;
        call.claims = claims;
        call.authKey = derived[0];
    }

    ////////////////////////////////////////////////////
    // DIRECT-KEY SYNC SERVER (TRFramework's TRServer, at the SyncUrl that Key/CoreAuthCode gives)

    static final String TR_AUTHORIZATION_ID_HEADER = "TR-Authorization-Id";
    static final String TR_CHALLENGE_HEADER = "TR-Client-Challenge";
    static final String TR_SIGNATURE_HEADER = "TR-Signature";

    /**
     * GET /tr/status and POST /tr/sync. The key is the one whose direct-key record derives the
     * request's TR-Authorization-Id, and TR-Signature must be the one TRServer computes with that
     * record's session key; the reply echoes the challenge and the id. Errors: 401 for an unknown
     * id or a bad signature, else {ErrorCode, Message}.
     */
    private void serveDirectKey(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] response;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String challenge = exchange.getRequestHeaders().getFirst(TR_CHALLENGE_HEADER);
        String authorizationId = exchange.getRequestHeaders().getFirst(TR_AUTHORIZATION_ID_HEADER);
        try
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject key = authenticateDirectKey(authorizationId, challenge, exchange.getRequestHeaders().getFirst(TR_SIGNATURE_HEADER), body.isEmpty() ? path : body);
            Object result;
            if ("GET".equals(method) && "/tr/status".equals(path))
            {
                result = store.dkStatus(key);
            }
            else if ("POST".equals(method) && "/tr/sync".equals(path))
            {
                result = store.dkSync(key, new JSONObject(body));
            }
            else
            {
                throw new ApiStubStore.ApiError(404, -1, "No such endpoint");
            }
            response = result.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (ApiStubStore.ApiError e)
        {
            status = e.httpStatus;
            response = e.errorCode < 0 ? new byte[0] : errorBody(e.errorCode, e.getMessage());
        }
        catch (Exception e)
        {
            status = 500;
            response = errorBody(3000, String.valueOf(e));
        }

        log(method + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (challenge != null)
        {
            exchange.getResponseHeaders().set(TR_CHALLENGE_HEADER, challenge);
        }
        if (status == 200)
        {
            exchange.getResponseHeaders().set(TR_AUTHORIZATION_ID_HEADER, authorizationId);
        }
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    /**
     * The keys TRFramework.setAuthorizationCode derives from a direct-key Code and Pin: first =
     * sha256(base32(Code) + dsha256("ElectronicKeyWebApplicationInterface") + dsha256(Pin)), where
     * dsha256 is SHA-256 twice over UTF-8; session key first[0..16], authorization id
     * sha256(first)[0..16].
     */
    static byte[][] deriveDirectKeyAuthorization(String code, String pin) throws Exception
    {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream salt = new ByteArrayOutputStream();
        salt.write(new Base32().decode(code));
        salt.write(sha.digest(sha.digest("ElectronicKeyWebApplicationInterface".getBytes(StandardCharsets.UTF_8))));
        salt.write(sha.digest(sha.digest(pin.getBytes(StandardCharsets.UTF_8))));
        byte[] first = sha.digest(salt.toByteArray());
        return new byte[][] { Arrays.copyOf(first, 16), Arrays.copyOf(sha.digest(first), 16) };
    }

    /**
     * The signature TRServer sends: the challenge's first 8 bytes XOR the first 8 of
     * AES-ECB(session key, sha256(UTF-8 body, or the path when there is none)[0..16]), all hex.
     */
    private JSONObject authenticateDirectKey(String authorizationId, String challenge, String signature, String signed) throws Exception
    {
        for (JSONObject key : store.listKeys())
        {
            JSONObject dk = key.optJSONObject("dk");
            if (dk == null)
            {
                continue;
            }
            byte[][] derived = deriveDirectKeyAuthorization(dk.optString("Code"), dk.optString("Pin"));
            if (authorizationId == null || !Arrays.equals(derived[1], ApiStubStore.hex(authorizationId)))
            {
                continue;
            }
            byte[] block = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived[0], "AES"));
            byte[] encrypted = cipher.doFinal(block);
            byte[] expected = challenge == null || challenge.length() < 16 ? null : ApiStubStore.hex(challenge.substring(0, 16));
            for (int i = 0; expected != null && i < 8; i++)
            {
                expected[i] ^= encrypted[i];
            }
            if (expected == null || signature == null || !MessageDigest.isEqual(expected, ApiStubStore.hex(signature)))
            {
                throw new ApiStubStore.ApiError(401, 1010, "TR-Signature does not match");
            }
            store.checkKeyStanding(key);
            return key;
        }
        throw new ApiStubStore.ApiError(401, 1006, "Authorization not found");
    }

    ////////////////////////////////////////////////////
    // BILL PAY (https)

    /**
     * GET {billPayUrl}/{serial}: the key's bill-pay page, a plain HTML page from the store.
     */
    private void serveBillPay(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] response;
        try
        {
            response = store.billPayPage(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
        }
        catch (ApiStubStore.ApiError e)
        {
            status = e.httpStatus;
            response = new byte[0];
        }

        log("https " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(response);
        }
    }

    ////////////////////////////////////////////////////
    // HELPERS

    static String formatDate(long millis, String format)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    static String formatServerDate(long millis)
    {
        return formatDate(millis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    private static void log(String message)
    {
        System.out.println("[ApiStubServer] " + message);
    }
}
