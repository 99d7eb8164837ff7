// Stand-in for the company's HTTP API (auth, key, hometour, listingroster, KeyFinancialAPI): the
// records that server keeps. Seeded from a plain JSON file (stubs/apistub/seed.json); requests and
// add() change them, and every answer is built from them.
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class ApiStubStore
{
    private static final long JAN_01_2000_MILLIS_UTC = 946684800000L;
    private static final String AUTH_CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Thrown by a handler to answer with an API error body {ErrorCode, Message, Source}.
     * Authorization failures use 403 rather than 401: the JDK's HttpURLConnection drops the body
     * of a 401 answer to a streamed POST, and the app reads the ErrorCode from that body.
     */
    public static class ApiError extends Exception
    {
        public final int httpStatus;
        public final int errorCode;

        public ApiError(int httpStatus, int errorCode, String message)
        {
            super(message);
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
        }
    }

    private final ArrayList<JSONObject> keys = new ArrayList<>();
    private final ArrayList<JSONObject> listingHeaders = new ArrayList<>();
    private final LinkedHashMap<String, JSONObject> listings = new LinkedHashMap<>();
    private final HashMap<String, Long> listingDeletes = new HashMap<>();
    private final LinkedHashMap<String, JSONObject> agents = new LinkedHashMap<>();
    private final HashMap<String, Long> agentDeletes = new HashMap<>();
    private final ArrayList<JSONObject> ratings = new ArrayList<>();
    private final ArrayList<JSONObject> trackings = new ArrayList<>();
    private final HashMap<String, JSONObject> showingFeedback = new HashMap<>();
    private final HashMap<String, ArrayList<Object>> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    public static ApiStubStore fromFile(String path) throws IOException, JSONException
    {
        ApiStubStore store = new ApiStubStore();
        store.seed(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        return store;
    }

    /**
     * Each top-level array of the seed goes through add(), so a seed file and a test add records
     * the same way.
     */
    public synchronized void seed(JSONObject seed) throws JSONException
    {
        for (String collection : new String[] { "listingHeaders", "listings", "agents", "keys", "ratings" })
        {
            JSONArray records = seed.optJSONArray(collection);
            for (int i = 0; records != null && i < records.length(); i++)
            {
                add(collection, records.getJSONObject(i));
            }
        }
    }

    /**
     * Adds or replaces a record. Collections: keys (by authCode), listingHeaders, listings (by
     * ListID), agents (by LagId), ratings; and per key (record holds "authCode"): messages,
     * showings, buyers, keyboxes.
     */
    public synchronized void add(String collection, JSONObject record) throws JSONException
    {
        long now = System.currentTimeMillis();
        switch (collection)
        {
            case "keys":
                JSONObject old = findKeyByCode(record.getString("authCode"));
                if (old != null)
                {
                    keys.remove(old);
                }
                for (String list : new String[] { "messages", "showings", "buyers", "keyboxes" })
                {
                    if (!record.has(list))
                    {
                        record.put(list, new JSONArray());
                    }
                }
                keys.add(record);
                break;

            case "listingHeaders":
                listingHeaders.add(record);
                break;

            case "listings":
                record.put("_updatedAt", now);
                listings.put(record.getString("ListID"), record);
                listingDeletes.remove(record.getString("ListID"));
                break;

            case "agents":
                record.put("_updatedAt", now);
                agents.put(record.getString("LagId"), record);
                agentDeletes.remove(record.getString("LagId"));
                break;

            case "ratings":
                if (!record.has("RatingID"))
                {
                    record.put("RatingID", nextId++);
                }
                ratings.add(record);
                break;

            default:
                JSONObject key = findKeyByCode(record.getString("authCode"));
                if (key == null)
                {
                    throw new JSONException("No key with authCode " + record.getString("authCode"));
                }
                record.remove("authCode");
                if ("buyers".equals(collection) && !record.has("ID"))
                {
                    record.put("ID", nextId++);
                }
                key.getJSONArray(collection).put(record);
        }
    }

    public synchronized void removeListing(String listId)
    {
        if (listings.remove(listId) != null)
        {
            listingDeletes.put(listId, System.currentTimeMillis());
        }
    }

    public synchronized void removeAgent(String lagId)
    {
        if (agents.remove(lagId) != null)
        {
            agentDeletes.put(lagId, System.currentTimeMillis());
        }
    }

    /**
     * What the uploads of one kind (tracking, keyboxLog, log, alert, keyInfo, feedback) sent so far.
     */
    public synchronized ArrayList<Object> uploaded(String kind)
    {
        return new ArrayList<>(uploads.getOrDefault(kind, new ArrayList<>()));
    }

    private void record(String kind, Object body)
    {
        uploads.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
    }

    ////////////////////////////////////////////////////
    // KEYS

    public synchronized JSONObject findKeyByCode(String authCode)
    {
        for (JSONObject key : keys)
        {
            if (key.optString("authCode").equalsIgnoreCase(authCode))
            {
                return key;
            }
        }
        return null;
    }

    public synchronized JSONObject findKeyBySerial(long serialNumber)
    {
        for (JSONObject key : keys)
        {
            if (key.optLong("serialNumber") == serialNumber)
            {
                return key;
            }
        }
        return null;
    }

    public synchronized ArrayList<JSONObject> listKeys()
    {
        return new ArrayList<>(keys);
    }

    /**
     * The app's refusals that come before any JWT: lockout, disabled keyholder.
     */
    public synchronized void checkKeyStanding(JSONObject key) throws ApiError
    {
        if (key.optBoolean("locked"))
        {
            throw new ApiError(403, 1011, "Key is locked out");
        }
        if (key.optBoolean("disabled"))
        {
            throw new ApiError(403, 1015, "Keyholder is disabled");
        }
    }

    public synchronized JSONObject claims(JSONObject key, long now, long lifetimeMillis) throws JSONException
    {
        JSONObject claims = new JSONObject();
        claims.put("ServiceLevel", key.optString("serviceLevel", "Basic"));
        claims.put("SerialNumber", key.getLong("serialNumber"));
        claims.put("SystemCode", key.getLong("systemCode"));
        claims.put("ValidStart", now);
        claims.put("ValidEnd", now + lifetimeMillis);
        claims.put("DebugEnabled", key.optBoolean("debugEnabled"));
        claims.put("BillPayUrl", key.optString("billPayUrl", ""));
        claims.put("MlsId", key.optString("mlsId", ""));
        claims.put("Member", key.optString("member", ""));
        claims.put("Pod", String.valueOf(key.optInt("pod", 1)));
        claims.put("SupraPaid", key.optBoolean("supraPaid", true));
        claims.put("ESyncRole", key.optBoolean("eSyncRole", true));
        claims.put("InCollection", key.optBoolean("inCollection", false));
        claims.put("nbf", now / 1000);
        claims.put("exp", (now + lifetimeMillis) / 1000);
        claims.put("sub", String.valueOf(key.getLong("serialNumber")));
        return claims;
    }

    public synchronized byte[] kpin(JSONObject key)
    {
        return hex(key.optString("kpin", "00000000000000000000000000000000"));
    }

    /**
     * Key/LegacyAuthorize: a key migrated from the older app proves itself with the serial number
     * and system code of its KeyId cookie and the encrypted KPin of its Configuration cookie; it
     * gets its authorization code back.
     */
    public synchronized JSONObject legacyAuthorize(JSONObject body) throws ApiError, JSONException
    {
        JSONObject key = findKeyBySerial(body.optLong("SerialNumber"));
        if (key == null || key.optLong("systemCode") != body.optLong("SystemCode"))
        {
            throw new ApiError(403, 1001, "Legacy key not found");
        }
        if (!java.util.Arrays.equals(kpin(key), Base64.getMimeDecoder().decode(body.optString("EncryptedKPin"))))
        {
            throw new ApiError(403, 1009, "Legacy authorization data does not match");
        }
        checkKeyStanding(key);
        return new JSONObject().put("AuthCode", key.getString("authCode"));
    }

    public synchronized JSONObject keyConfig(JSONObject key, String apiHost) throws JSONException
    {
        JSONObject config = key.optJSONObject("keyConfig");
        if (config == null)
        {
            config = new JSONObject();
        }

        JSONObject keyData = new JSONObject();
        keyData.put("ServerDatetime", ApiStubServer.formatServerDate(System.currentTimeMillis()));
        keyData.put("AlertsEnabledByOrg", config.optBoolean("AlertsEnabledByOrg", true));
        keyData.put("AlertsEnabledByUser", config.optBoolean("AlertsEnabledByUser", true));

        boolean pro = "Pro".equalsIgnoreCase(key.optString("serviceLevel"));
        JSONObject memberData = new JSONObject();
        memberData.put("DSTEnabled", TimeZone.getDefault().inDaylightTime(new java.util.Date()));
        memberData.put("DSTOffset", TimeZone.getDefault().getDSTSavings() / 60000);
        memberData.put("UpgradeToProEnabled", config.optBoolean("UpgradeToProEnabled", !pro));
        memberData.put("BuyerModuleEnabled", config.optBoolean("BuyerModuleEnabled", pro));
        memberData.put("OnPromotion", config.optBoolean("OnPromotion", false));
        memberData.put("IsListingRosterSupported", config.optBoolean("IsListingRosterSupported", pro));

        JSONObject systemData = new JSONObject();
        systemData.put("BackreadShowingCount", config.optInt("BackreadShowingCount", 10));
        systemData.put("DNS", apiHost);
        systemData.put("FinancialApiUrl", apiHost);
        systemData.put("EOSNagWaitTime", config.optInt("EOSNagWaitTime", 30));
        systemData.put("EOSNagSnoozeTime", config.optInt("EOSNagSnoozeTime", 15));
        systemData.put("EOSTimeout", config.optInt("EOSTimeout", 120));

        JSONObject result = new JSONObject();
        result.put("KeyData", keyData);
        result.put("MemberData", memberData);
        result.put("SystemData", systemData);
        if (config.has("DeviceCommMode"))
        {
            result.put("DeviceCommMode", config.getString("DeviceCommMode"));
        }
        return result;
    }

    /**
     * Builds the key's binary cookies, big-endian, in the layouts EKCookieParser reads: a KeyId
     * cookie (serial at 4, system code at 8), a Configuration cookie (KPin at 8, flags at 24,
     * zone at 25, window at 26 and 29 in 15-minute units since 2000) whose window runs from
     * today's local midnight for configDays days, and one SystemCode cookie per system key (key at
     * 15, key number at 31).
     */
    public synchronized JSONArray cookies(JSONObject key) throws JSONException
    {
        JSONArray result = new JSONArray();
        int number = 1;

        byte[] keyId = new byte[16];
        putInt(keyId, 0, number++, 2);
        keyId[2] = 0x00;
        keyId[3] = (byte) keyId.length;
        putInt(keyId, 4, key.getLong("serialNumber"), 4);
        putInt(keyId, 8, key.getLong("systemCode"), 4);
        result.put(Base64.getEncoder().encodeToString(keyId));

        long now = System.currentTimeMillis();
        int zoneUnits = key.has("timezoneOffset") ? key.getInt("timezoneOffset") : TimeZone.getDefault().getOffset(now) / 900000;
        long localNow = now + zoneUnits * 900000L;
        long localMidnight = localNow - Math.floorMod(localNow, 86400000L);
        long startUnits = (localMidnight - JAN_01_2000_MILLIS_UTC) / 900000L;
        long endUnits = startUnits + 96L * key.optInt("configDays", 1) - 1;

        byte[] config = new byte[40];
        putInt(config, 0, number++, 2);
        config[2] = 0x01;
        config[3] = (byte) config.length;
        System.arraycopy(kpin(key), 0, config, 8, 16);
        config[24] = (byte) (key.optBoolean("cbsRequired") ? 0x04 : 0x00);
        config[25] = (byte) zoneUnits;
        putInt(config, 26, startUnits, 3);
        putInt(config, 29, endUnits, 3);
        result.put(Base64.getEncoder().encodeToString(config));

        JSONArray systemKeys = key.optJSONArray("systemKeys");
        for (int i = 0; systemKeys != null && i < systemKeys.length(); i++)
        {
            JSONObject systemKey = systemKeys.getJSONObject(i);
            byte[] cookie = new byte[40];
            putInt(cookie, 0, number++, 2);
            cookie[2] = 0x31;
            cookie[3] = (byte) cookie.length;
            putInt(cookie, 4, systemKey.optLong("systemCode", key.getLong("systemCode")), 4);
            System.arraycopy(hex(systemKey.getString("key")), 0, cookie, 15, 16);
            putInt(cookie, 31, systemKey.optInt("keyNumber", 1), 2);
            result.put(Base64.getEncoder().encodeToString(cookie));
        }

        return result;
    }

    /**
     * Key/CoreAuthCode: the key's direct-key credentials when it holds any, else an empty object,
     * which the app reads as "no DK authorization".
     */
    public synchronized JSONObject coreAuthCode(JSONObject key)
    {
        JSONObject dk = key.optJSONObject("dk");
        return dk != null ? dk : new JSONObject();
    }

    /**
     * The same with SyncUrl, when the record names none, pointing at this stand-in, whose /tr
     * routes answer TRFramework's sync.
     */
    public synchronized JSONObject coreAuthCode(JSONObject key, String apiHost) throws JSONException
    {
        JSONObject result = new JSONObject(coreAuthCode(key).toString());
        if (result.has("Code") && !result.has("SyncUrl"))
        {
            result.put("SyncUrl", apiHost);
        }
        return result;
    }

    ////////////////////////////////////////////////////
    // DIRECT KEY (the sync server of TRFramework, reached with the key's "dk" record)

    static final int DK_API_VERSION = 1;

    /**
     * /tr/status: the API version, and the serial number and KPin token of the key.
     */
    public synchronized JSONObject dkStatus(JSONObject key) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("ApiVersion", DK_API_VERSION);
        result.put("SerialNumber", key.getLong("serialNumber"));
        result.put("KpinToken", Base64.getEncoder().encodeToString(kpin(key)));
        return result;
    }

    /**
     * /tr/sync: keeps the uploaded trackings, debug logs and beacons (uploaded("dkTrackings") and
     * so on), issues the next sync token and returns the key's credentials as TR cookie objects
     * {CookieNum, Type, Data}: its cookies (KeyId, Configuration, SystemCode) and one serial
     * authorization cookie (type 52, serial at 4) per keybox of the key, named by its listing
     * address.
     */
    public synchronized JSONObject dkSync(JSONObject key, JSONObject body) throws JSONException
    {
        for (String kind : new String[] { "Trackings", "DebugLogs", "Beacons" })
        {
            JSONArray items = body.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++)
            {
                record("dk" + kind, items.get(i));
            }
        }
        int syncCount = key.optInt("dkSyncCount") + 1;
        key.put("dkSyncCount", syncCount);

        JSONArray result = new JSONArray();
        JSONArray cookies = cookies(key);
        for (int i = 0; i < cookies.length(); i++)
        {
            byte[] data = Base64.getDecoder().decode(cookies.getString(i));
            result.put(new JSONObject().put("CookieNum", ((data[0] & 0xFF) << 8) | (data[1] & 0xFF)).put("Type", data[2] & 0xFF).put("Data", cookies.getString(i)));
        }
        JSONArray keyboxes = key.getJSONArray("keyboxes");
        for (int i = 0; i < keyboxes.length(); i++)
        {
            int number = cookies.length() + 1 + i;
            byte[] data = new byte[16];
            putInt(data, 0, number, 2);
            data[2] = 52;
            data[3] = (byte) data.length;
            putInt(data, 4, keyboxes.getJSONObject(i).getLong("SerialNumber"), 4);
            result.put(new JSONObject().put("CookieNum", number).put("Type", 52).put("Data", Base64.getEncoder().encodeToString(data))
                    .put("DeviceName", keyboxes.getJSONObject(i).optString("ListingAddress")));
        }

        JSONObject reply = new JSONObject();
        reply.put("ApiVersion", DK_API_VERSION);
        reply.put("SyncToken", key.getLong("serialNumber") + "-" + syncCount);
        reply.put("Credentials", new JSONObject().put("Cookies", result));
        return reply;
    }

    public synchronized void keyInfo(JSONObject key, Object body) throws JSONException
    {
        key.put("keyInfo", body);
        record("keyInfo", body);
    }

    public synchronized void changePin(JSONObject key, JSONObject body) throws ApiError, JSONException
    {
        if (!key.optString("pin").equals(body.optString("OldPIN")))
        {
            throw new ApiError(400, 1100, "Old PIN is incorrect");
        }
        key.put("pin", body.optString("NewPIN"));
    }

    /**
     * Auth/Generate: a keyholder found by name, email, lag id or serial with the right PIN gets a
     * fresh authorization code, which is stored as the key's code (and logged, standing in for
     * the text message the real service sends).
     */
    public synchronized String generateAuthCode(JSONObject body) throws ApiError, JSONException
    {
        String term = body.optString("searchTerm").trim();
        ArrayList<JSONObject> found = new ArrayList<>();
        for (JSONObject key : keys)
        {
            String name = key.optString("firstName") + " " + key.optString("lastName");
            if (term.equalsIgnoreCase(key.optString("email")) || term.equalsIgnoreCase(key.optString("lagId"))
                    || term.equalsIgnoreCase(name) || term.equals(String.valueOf(key.optLong("serialNumber"))))
            {
                found.add(key);
            }
        }
        if (found.isEmpty())
        {
            throw new ApiError(400, 3400, "No keyholder found");
        }
        if (found.size() > 1)
        {
            throw new ApiError(400, 3401, "More than one keyholder found");
        }
        JSONObject key = found.get(0);
        if (key.optBoolean("locked"))
        {
            throw new ApiError(400, 3402, "Keyholder is locked out");
        }
        if (!key.optString("pin").equals(body.optString("keypin")))
        {
            throw new ApiError(400, 3403, "PIN is incorrect");
        }
        if (key.optBoolean("inCollection"))
        {
            throw new ApiError(400, 3404, "Keyholder is in collections");
        }
        if (key.optBoolean("disabled"))
        {
            throw new ApiError(400, 3405, "Keyholder is inactive");
        }

        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++)
        {
            code.append(AUTH_CODE_ALPHABET.charAt(random.nextInt(AUTH_CODE_ALPHABET.length())));
        }
        key.put("authCode", code.toString());
        return code.toString();
    }

    ////////////////////////////////////////////////////
    // KEY DATA

    public synchronized JSONArray cbsCodes(JSONObject key) throws JSONException
    {
        JSONArray result = new JSONArray();
        JSONArray keyboxes = key.getJSONArray("keyboxes");
        for (int i = 0; i < keyboxes.length(); i++)
        {
            JSONObject snapshot = keyboxes.getJSONObject(i);
            if (snapshot.has("cbs"))
            {
                JSONObject code = new JSONObject();
                code.put("ID", snapshot.getLong("SerialNumber"));
                code.put("CBS", snapshot.getString("cbs"));
                result.put(code);
            }
        }
        return result;
    }

    public synchronized JSONArray messages(JSONObject key) throws JSONException
    {
        return new JSONArray(key.getJSONArray("messages").toString());
    }

    public synchronized JSONObject branding(JSONObject key) throws JSONException
    {
        JSONObject branding = key.optJSONObject("branding");
        if (branding == null)
        {
            branding = new JSONObject();
            branding.put("AgentFirstName", key.optString("firstName"));
            branding.put("AgentLastName", key.optString("lastName"));
            branding.put("AgentPhoneNumber", key.optString("phone"));
            branding.put("AgentEmailAddress", key.optString("email"));
            branding.put("OfficeName", key.optString("officeName"));
            branding.put("OfficeCity", key.optString("officeCity"));
            branding.put("OfficeState", key.optString("officeState"));
            branding.put("BoardMLSName", key.optString("boardMlsName"));
            key.put("branding", branding);
        }
        return branding;
    }

    public synchronized JSONObject uploadBrandingPhoto(JSONObject key, JSONObject body, String apiHost) throws ApiError, JSONException
    {
        byte[] photo;
        try
        {
            photo = Base64.getMimeDecoder().decode(body.optString("PhotoData"));
        }
        catch (IllegalArgumentException e)
        {
            throw new ApiError(400, 3100, "Image upload failed");
        }
        if (photo.length == 0)
        {
            throw new ApiError(400, 3100, "Image upload failed");
        }
        key.put("photo", Base64.getEncoder().encodeToString(photo));
        String url = apiHost + "/key/v1/Key/KeyholderBranding/Photo/" + key.getLong("serialNumber") + "." + body.optString("FileType", "jpg");
        branding(key).put("HeadshotPhotoURL", url);
        JSONObject result = new JSONObject();
        result.put("HeadshotPhotoURL", url);
        return result;
    }

    public synchronized byte[] brandingPhoto(String fileName) throws ApiError
    {
        JSONObject key = findKeyBySerial(Long.parseLong(fileName.replaceAll("\\..*$", "")));
        if (key == null || !key.has("photo"))
        {
            throw new ApiError(404, 3000, "No photo");
        }
        return Base64.getDecoder().decode(key.optString("photo"));
    }

    /**
     * The bill-pay page at {billPayUrl}/{serial} of a key whose billPayUrl is a path on this
     * stand-in: whose key it is and whether it is paid. Billing is not rebuilt: the page takes no
     * payment, so the key stays as it is.
     */
    public synchronized String billPayPage(String path) throws ApiError
    {
        int slash = path.lastIndexOf('/');
        JSONObject key = slash > 0 && path.substring(slash + 1).matches("\\d+") ? findKeyBySerial(Long.parseLong(path.substring(slash + 1))) : null;
        if (key == null || !path.substring(0, slash).equals(key.optString("billPayUrl")))
        {
            throw new ApiError(404, -1, "No bill-pay page");
        }
        boolean paid = key.optBoolean("supraPaid", true) && !key.optBoolean("inCollection");
        return "<html><head><title>Payment management</title></head><body><h1>Payment management</h1>"
                + "<p>Key " + key.optLong("serialNumber") + ", " + key.optString("firstName") + " " + key.optString("lastName") + "</p>"
                + "<p>" + (paid ? "Your key is paid." : "A payment is due on your key.") + "</p>"
                + "<p>Payments are not taken on this page.</p></body></html>";
    }

    public synchronized void updateKeyholderDetails(JSONObject key, JSONObject body) throws JSONException
    {
        if (body.has("Email"))
        {
            key.put("email", body.getString("Email"));
            branding(key).put("AgentEmailAddress", body.getString("Email"));
        }
        if (body.has("Voice"))
        {
            key.put("phone", body.getString("Voice"));
            branding(key).put("AgentPhoneNumber", body.getString("Voice"));
        }
    }

    public synchronized void upload(String kind, JSONObject key, Object body) throws JSONException
    {
        JSONObject entry = new JSONObject();
        entry.put("KeySerialNumber", key.getLong("serialNumber"));
        entry.put("Body", body);
        record(kind, entry);
    }

    ////////////////////////////////////////////////////
    // KEYBOXES AND SHOWINGS

    private JSONObject findSnapshot(long serialNumber) throws JSONException
    {
        for (JSONObject key : keys)
        {
            JSONArray keyboxes = key.getJSONArray("keyboxes");
            for (int i = 0; i < keyboxes.length(); i++)
            {
                if (keyboxes.getJSONObject(i).optLong("SerialNumber") == serialNumber)
                {
                    return keyboxes.getJSONObject(i);
                }
            }
        }
        return null;
    }

    public synchronized JSONObject inventory(JSONObject key) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("InventoryChangeDate", ApiStubServer.formatServerDate(key.optLong("inventoryChangeDate", 0)));
        result.put("Keyboxes", new JSONArray(key.getJSONArray("keyboxes").toString()));
        return result;
    }

    /**
     * A posted inventory replaces the key's snapshots, keeping the server-only CBS codes of boxes
     * that stay.
     */
    public synchronized void uploadInventory(JSONObject key, JSONObject body) throws JSONException
    {
        JSONArray posted = body.optJSONArray("Keyboxes");
        if (posted == null)
        {
            return;
        }
        for (int i = 0; i < posted.length(); i++)
        {
            JSONObject snapshot = posted.getJSONObject(i);
            JSONObject old = findSnapshot(snapshot.optLong("SerialNumber"));
            if (old != null && old.has("cbs") && !snapshot.has("cbs"))
            {
                snapshot.put("cbs", old.get("cbs"));
            }
        }
        key.put("keyboxes", posted);
        key.put("inventoryChangeDate", System.currentTimeMillis());
    }

    public synchronized JSONObject snapshot(JSONObject key, long serialNumber) throws ApiError, JSONException
    {
        JSONObject snapshot = findSnapshot(serialNumber);
        if (snapshot == null)
        {
            throw new ApiError(404, 3000, "Keybox not found");
        }
        return snapshot;
    }

    /**
     * Trackings are kept with the uploading key. An obtain-key (00) opens a showing on that box; a
     * later end-of-showing (1C manual, 1D geofence) by the same key closes it.
     */
    public synchronized void uploadTracking(JSONObject key, JSONArray body) throws JSONException
    {
        for (int i = 0; i < body.length(); i++)
        {
            JSONObject tracking = body.getJSONObject(i);
            record("tracking", tracking);
            String operation = tracking.optString("OperationCode");
            long keybox = tracking.optLong("KeyboxSerialNumber");

            if ("00".equals(operation))
            {
                JSONObject showing = new JSONObject();
                showing.put("KeyboxSerialNumber", keybox);
                showing.put("CompactTrandate", tracking.optString("CompactTrandate"));
                JSONObject snapshot = findSnapshot(keybox);
                String listId = tracking.optString("ListingId", snapshot != null ? snapshot.optString("ListingId") : "");
                showing.put("ListID", listId);
                showing.put("ShowingAgentLAGID", key.optString("lagId"));
                showing.put("ShowingAgentKeyNumber", key.getLong("serialNumber"));
                showing.put("ShowingAgentName", (key.optString("firstName") + " " + key.optString("lastName")).trim());
                trackings.add(showing);
            }
            else if ("1C".equals(operation) || "1D".equals(operation))
            {
                for (int j = trackings.size() - 1; j >= 0; j--)
                {
                    JSONObject showing = trackings.get(j);
                    if (showing.optLong("KeyboxSerialNumber") == keybox && showing.optLong("ShowingAgentKeyNumber") == key.getLong("serialNumber")
                            && !showing.has("EndOfShowingCode"))
                    {
                        showing.put("EndOfShowingCode", operation);
                        showing.put("CompactEndOfShowingDate", tracking.optString("CompactTrandate"));
                        break;
                    }
                }
            }
        }
    }

    public synchronized void uploadShowingFeedback(JSONObject key, JSONArray body) throws JSONException
    {
        for (int i = 0; i < body.length(); i++)
        {
            JSONObject feedback = body.getJSONObject(i);
            record("feedback", feedback);
            showingFeedback.put(feedback.optLong("KeyboxSerialNumber") + "|" + feedback.optString("CompactTrandate"), feedback);
        }
    }

    /**
     * Showings on the key's own keyboxes: seeded ones and those opened by uploaded trackings, with
     * any feedback left for them.
     */
    public synchronized JSONArray showings(JSONObject key) throws JSONException
    {
        ArrayList<Long> boxes = new ArrayList<>();
        JSONArray keyboxes = key.getJSONArray("keyboxes");
        for (int i = 0; i < keyboxes.length(); i++)
        {
            boxes.add(keyboxes.getJSONObject(i).optLong("SerialNumber"));
        }

        ArrayList<JSONObject> all = new ArrayList<>();
        JSONArray seeded = key.getJSONArray("showings");
        for (int i = 0; i < seeded.length(); i++)
        {
            all.add(seeded.getJSONObject(i));
        }
        for (JSONObject showing : trackings)
        {
            if (boxes.contains(showing.optLong("KeyboxSerialNumber")))
            {
                all.add(showing);
            }
        }

        JSONArray result = new JSONArray();
        for (JSONObject showing : all)
        {
            JSONObject copy = new JSONObject(showing.toString());
            JSONObject feedback = showingFeedback.get(showing.optLong("KeyboxSerialNumber") + "|" + showing.optString("CompactTrandate"));
            if (feedback != null)
            {
                JSONObject agentFeedback = new JSONObject();
                for (String name : new String[] { "Interest", "Price", "Notes", "Source" })
                {
                    agentFeedback.put(name, feedback.optString(name));
                }
                copy.put("AgentFeedback", agentFeedback);
            }
            result.put(copy);
        }
        return result;
    }

    public synchronized JSONObject dataAtTheDoor(long keyboxNumber) throws ApiError, JSONException
    {
        JSONObject snapshot = findSnapshot(keyboxNumber);
        if (snapshot == null)
        {
            throw new ApiError(404, 3000, "Keybox not found");
        }
        JSONObject info = new JSONObject(snapshot.toString());
        info.remove("cbs");
        JSONObject result = new JSONObject();
        result.put("KeyboxInfo", info);
        JSONArray ids = new JSONArray();
        String listingId = snapshot.optString("ListingId", "");
        if (!listingId.isEmpty())
        {
            ids.put(listingId);
        }
        result.put("ListingIDs", ids);
        return result;
    }

    ////////////////////////////////////////////////////
    // BUYERS AND FEEDBACK

    private JSONObject findBuyer(JSONObject key, long id) throws ApiError, JSONException
    {
        JSONArray buyers = key.getJSONArray("buyers");
        for (int i = 0; i < buyers.length(); i++)
        {
            if (buyers.getJSONObject(i).optLong("ID") == id)
            {
                return buyers.getJSONObject(i);
            }
        }
        throw new ApiError(404, 2001, "Home tour not found");
    }

    public synchronized JSONArray buyers(JSONObject key) throws JSONException
    {
        return new JSONArray(key.getJSONArray("buyers").toString());
    }

    public synchronized JSONObject inviteBuyer(JSONObject key, JSONObject body) throws ApiError, JSONException
    {
        String email = body.optString("Email");
        JSONArray buyers = key.getJSONArray("buyers");
        for (int i = 0; i < buyers.length(); i++)
        {
            if (!email.isEmpty() && email.equalsIgnoreCase(buyers.getJSONObject(i).optString("Email")))
            {
                throw new ApiError(400, 2006, "Duplicate email");
            }
        }
        JSONObject buyer = new JSONObject();
        for (String name : new String[] { "FirstName", "LastName", "Email", "CellPhone", "WorkPhone", "Notes" })
        {
            buyer.put(name, body.optString(name));
        }
        buyer.put("ID", nextId++);
        buyer.put("IsDeleted", false);
        buyers.put(buyer);
        return buyer;
    }

    public synchronized void updateBuyer(JSONObject key, JSONObject body) throws ApiError, JSONException
    {
        JSONObject buyer = findBuyer(key, body.optLong("ID"));
        for (String name : new String[] { "FirstName", "LastName", "Email", "CellPhone", "WorkPhone", "Notes" })
        {
            if (body.has(name))
            {
                buyer.put(name, body.optString(name));
            }
        }
    }

    public synchronized void deleteBuyer(JSONObject key, long id) throws ApiError, JSONException
    {
        JSONObject buyer = findBuyer(key, id);
        JSONArray buyers = key.getJSONArray("buyers");
        for (int i = 0; i < buyers.length(); i++)
        {
            if (buyers.get(i) == buyer)
            {
                buyers.remove(i);
                break;
            }
        }
    }

    public synchronized void reinviteBuyer(JSONObject key, long id) throws ApiError, JSONException
    {
        JSONObject buyer = findBuyer(key, id);
        buyer.put("InvitedCount", buyer.optInt("InvitedCount", 1) + 1);
    }

    /**
     * Recommendations become rating records of the key's buyers, which MyBuyersFeedback returns.
     */
    public synchronized void recommend(JSONObject key, JSONArray body) throws JSONException
    {
        for (int i = 0; i < body.length(); i++)
        {
            JSONObject item = body.getJSONObject(i);
            JSONObject rating = new JSONObject();
            rating.put("RatingID", nextId++);
            rating.put("HomeTourID", item.optLong("HomeTourID"));
            rating.put("ListID", item.optString("ListID"));
            rating.put("CreatedDate", item.optString("CreatedOn"));
            rating.put("ModifiedDate", item.optString("CreatedOn"));
            rating.put("IsRecommended", true);
            rating.put("RatingDetails", new JSONArray());
            ratings.add(rating);
        }
    }

    public synchronized JSONArray myBuyersFeedback(JSONObject key) throws JSONException
    {
        ArrayList<Long> ids = new ArrayList<>();
        JSONArray buyers = key.getJSONArray("buyers");
        for (int i = 0; i < buyers.length(); i++)
        {
            ids.add(buyers.getJSONObject(i).optLong("ID"));
        }
        JSONArray result = new JSONArray();
        for (JSONObject rating : ratings)
        {
            if (ids.contains(rating.optLong("HomeTourID")))
            {
                result.put(new JSONObject(rating.toString()));
            }
        }
        return result;
    }

    /**
     * Averages every buyer's ratings of the listings whose LagID is this key's agent, overall and
     * per category.
     */
    public synchronized JSONArray myListingsFeedback(JSONObject key) throws JSONException
    {
        JSONArray result = new JSONArray();
        for (JSONObject listing : listings.values())
        {
            if (!listing.optString("LagID").equals(key.optString("lagId")))
            {
                continue;
            }
            String listId = listing.getString("ListID");
            double overall = 0;
            int count = 0;
            LinkedHashMap<String, double[]> categories = new LinkedHashMap<>();
            for (JSONObject rating : ratings)
            {
                if (!listId.equals(rating.optString("ListID")) || !rating.has("OverallRating"))
                {
                    continue;
                }
                overall += rating.getDouble("OverallRating");
                count++;
                JSONArray details = rating.optJSONArray("RatingDetails");
                for (int i = 0; details != null && i < details.length(); i++)
                {
                    JSONObject detail = details.getJSONObject(i);
                    double[] sum = categories.computeIfAbsent(detail.optString("CategoryName"), k -> new double[2]);
                    sum[0] += detail.optDouble("Rating", 0);
                    sum[1]++;
                }
            }
            if (count == 0)
            {
                continue;
            }
            JSONObject aggregate = new JSONObject();
            aggregate.put("list_Id", listId);
            aggregate.put("AggOverAllRating", overall / count);
            JSONArray details = new JSONArray();
            for (Map.Entry<String, double[]> category : categories.entrySet())
            {
                JSONObject detail = new JSONObject();
                detail.put("list_Id", listId);
                detail.put("CategoryName", category.getKey());
                detail.put("AggRating", category.getValue()[0] / category.getValue()[1]);
                details.put(detail);
            }
            aggregate.put("LAGRatingDetails", details);
            result.put(aggregate);
        }
        return result;
    }

    ////////////////////////////////////////////////////
    // LISTINGS AND ROSTER (stream format read by JsonTableSyncParser)

    /**
     * The photo of a listing whose PicURL is PRIVATE, from its "Photo" (Base64) field.
     */
    public synchronized byte[] listingPhoto(String listId) throws ApiError
    {
        JSONObject listing = listings.get(listId);
        if (listing == null || !listing.has("Photo"))
        {
            throw new ApiError(404, 4000, "No photo for listing");
        }
        return Base64.getMimeDecoder().decode(listing.optString("Photo"));
    }

    /**
     * Full: every listing. Delta: those changed since this key's last listing download, with the
     * ids removed since then. Headers always come first.
     */
    public synchronized String listingStream(JSONObject key, boolean full, JSONArray selected) throws JSONException
    {
        long since = full || selected != null ? Long.MIN_VALUE : key.optLong("listingsSince", Long.MIN_VALUE);
        long now = System.currentTimeMillis();
        JSONObject stream = new JSONObject();
        stream.put("Version", "1");
        stream.put("FieldHeaders", new JSONArray(listingHeaders));

        JSONArray deletes = new JSONArray();
        for (Map.Entry<String, Long> delete : listingDeletes.entrySet())
        {
            if (selected == null && !full && delete.getValue() > since)
            {
                deletes.put(delete.getKey());
            }
        }
        stream.put("Deletes", deletes);

        JSONArray adds = new JSONArray();
        for (JSONObject listing : listings.values())
        {
            if (selected != null ? !contains(selected, listing.getString("ListID")) : listing.optLong("_updatedAt") <= since)
            {
                continue;
            }
            JSONArray data = new JSONArray();
            for (JSONObject header : listingHeaders)
            {
                Object value = listing.opt(header.getString("FieldName"));
                int type = header.optInt("FieldType");
                if (type == 2 && value instanceof String)
                {
                    value = indexOf(header.optJSONArray("Enums"), (String) value);
                }
                else if (type == 3 && value != null)
                {
                    value = String.valueOf(value);
                }
                data.put(value != null ? value : JSONObject.NULL);
            }
            adds.put(new JSONObject().put("Data", data));
        }
        stream.put("Adds", adds);
        if (selected == null)
        {
            key.put("listingsSince", now);
        }
        return stream.toString();
    }

    public synchronized String rosterStream(JSONObject key, boolean full, JSONArray selected) throws JSONException
    {
        long since = full || selected != null ? Long.MIN_VALUE : key.optLong("rosterSince", Long.MIN_VALUE);
        long now = System.currentTimeMillis();
        String[] headers = { "LagId", "email", "Officename", "Officephone", "Phone", "Username" };
        JSONObject stream = new JSONObject();
        stream.put("Version", "1");
        stream.put("FieldHeaders", new JSONArray(headers));

        JSONArray deletes = new JSONArray();
        for (Map.Entry<String, Long> delete : agentDeletes.entrySet())
        {
            if (selected == null && !full && delete.getValue() > since)
            {
                deletes.put(delete.getKey());
            }
        }
        stream.put("Deletes", deletes);

        JSONArray adds = new JSONArray();
        for (JSONObject agent : agents.values())
        {
            if (selected != null ? !contains(selected, agent.getString("LagId")) : agent.optLong("_updatedAt") <= since)
            {
                continue;
            }
            JSONArray data = new JSONArray();
            for (String header : headers)
            {
                data.put("Username".equals(header) ? agent.optString("LastName") + "," + agent.optString("FirstName") : agent.optString(header));
            }
            adds.put(new JSONObject().put("Data", data));
        }
        stream.put("Adds", adds);
        if (selected == null)
        {
            key.put("rosterSince", now);
        }
        return stream.toString();
    }

    ////////////////////////////////////////////////////
    // SERVICE LEVEL (KeyFinancialAPI)

    public synchronized JSONObject upgradeInfo(JSONObject key) throws JSONException
    {
        JSONObject billing = key.optJSONObject("billing");
        JSONObject result = billing != null ? new JSONObject(billing.toString()) : new JSONObject();
        if (!result.has("PromotionEndDate") && key.optJSONObject("keyConfig") != null && key.getJSONObject("keyConfig").optBoolean("OnPromotion"))
        {
            result.put("PromotionEndDate", ApiStubServer.formatDate(System.currentTimeMillis() + 30L * 86400000L, "yyyy-MM-dd'T'HH:mm:ss"));
        }
        return result;
    }

    /**
     * An upgrade or promotion is a purchase. Billing is not rebuilt: it answers unpaid, unless a
     * test sets this.
     */
    public boolean upgradePaymentTaken = false;

    /**
     * Confirm upgrade, downgrade or promotion: the keyholder's PIN must match; the new level shows
     * in the claims of the next JWT the key gets.
     */
    public synchronized void changeServiceLevel(JSONObject key, JSONObject body, String level) throws ApiError, JSONException
    {
        if (!key.optString("pin").equals(body.optString("PIN")))
        {
            throw new ApiError(400, 5012, "PIN is incorrect");
        }
        if ("Pro".equals(level) && !upgradePaymentTaken)
        {
            throw new ApiError(400, 7, "Payment was not taken");
        }
        if (key.optBoolean("inCollection") || !key.optBoolean("supraPaid", true))
        {
            throw new ApiError(400, 5007, "Unpaid balance");
        }
        key.put("serviceLevel", level);
        JSONObject config = key.optJSONObject("keyConfig");
        if (config != null)
        {
            config.remove("UpgradeToProEnabled");
            config.remove("BuyerModuleEnabled");
            config.remove("IsListingRosterSupported");
        }
    }

    ////////////////////////////////////////////////////
    // HELPERS

    private static boolean contains(JSONArray array, String value)
    {
        for (int i = 0; i < array.length(); i++)
        {
            if (value.equals(array.optString(i)))
            {
                return true;
            }
        }
        return false;
    }

    private static Object indexOf(JSONArray enums, String label)
    {
        for (int i = 0; enums != null && i < enums.length(); i++)
        {
            if (label.equalsIgnoreCase(enums.optString(i)))
            {
                return i;
            }
        }
        return JSONObject.NULL;
    }

    private static void putInt(byte[] bytes, int offset, long value, int length)
    {
        for (int i = length - 1; i >= 0; i--)
        {
            bytes[offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    static byte[] hex(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
