/*
 * Wraps org.json so callers read and write fields with plain Java values and never handle
 * JSONException. Reads go through opt, which turns JSON null and a null object into Java null, and
 * then coerce the raw value by type. Writes go through put, which names keys with keyName and
 * converts values with toJsonValue. Objects of other classes are built by fromJson, using a
 * no-argument constructor followed by JsonSerializable.fillFromJson. Many methods are plain
 * aliases of another method and behave the same way.
 */
package com.brivono.fs.trframework;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the fields of org.json objects without throwing. A missing, null or mistyped
 * field reads as the default (0, false or null). Keys may be strings or enums (their name). Byte
 * arrays travel as Base64 text, dates as ISO-8601 UTC text or milliseconds.
 */
final class JsonFieldReader {

    private JsonFieldReader() {
    }

    // Writing

    static void put(@Nullable JSONObject json, @Nullable Object key, @Nullable Object value) {
        // A null value is skipped rather than stored as JSON null, so the key stays absent and a
        // later read returns the default.
        if (json == null || key == null || value == null) {
            return;
        }
        try {
            // JSONObject.put throws for a non-finite double such as NaN; that error is logged and
            // the field is left out.
            json.put(keyName(key), toJsonValue(value));
        } catch (JSONException e) {
            TRLog.logError(JsonFieldReader.class, "put", e);
        }
    }

    static void putValue(@Nullable JSONObject json, @Nullable Object key, @Nullable Object value) {
        put(json, key, value);
    }

    static void putField(@Nullable JSONObject json, @Nullable Object key, @Nullable Object value) {
        put(json, key, value);
    }

    @NonNull
    static JSONObject mapToJson(@Nullable Map<String, String> map) {
        // A map entry with a null value is dropped by put, so it leaves no key in the result.
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                put(json, entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    // Parsing

    @NonNull
    static JSONObject parseJsonObject(@Nullable String text) {
        // Null or malformed text gives an empty object, so callers can read from the result
        // without a null check and get the defaults.
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                TRLog.logDebugError(JsonFieldReader.class, "parseJsonObject", e);
            }
        }
        return new JSONObject();
    }

    @NonNull
    static JSONObject parse(@Nullable String text) {
        return parseJsonObject(text);
    }

    @NonNull
    static JSONObject parseJson(@Nullable String text) {
        return parseJsonObject(text);
    }

    @NonNull
    static JSONObject parseObject(@Nullable String text) {
        return parseJsonObject(text);
    }

    @NonNull
    static JSONObject jsonFromString(@Nullable String text) {
        return parseJsonObject(text);
    }

    @NonNull
    static HashMap<String, String> jsonToMap(@Nullable JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        if (json != null) {
            // Every value becomes text through getString. A nested object therefore becomes its
            // JSON text, and JSON null becomes a null map value.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, getString(json, key));
            }
        }
        return map;
    }

    /** Makes one T for each object of the array (no-arg constructor, then fillFromJson). */
    @NonNull
    static <T> ArrayList<T> parseList(@NonNull Class<T> type, @Nullable JSONArray array) {
        ArrayList<T> list = new ArrayList<>();
        // Array elements that are not objects are skipped, and so are objects whose instance could
        // not be built, so the list can be shorter than the array.
        for (JSONObject json : toObjectList(array)) {
            T item = fromJson(type, json);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    @NonNull
    static <T> ArrayList<T> fromJsonArray(@NonNull Class<T> type, @Nullable JSONArray array) {
        return parseList(type, array);
    }

    @NonNull
    static JSONArray readArray(@Nullable JSONArray array) {
        // Returns the same array, or a new empty one for null, so loops over the result need no
        // null check.
        return array != null ? array : new JSONArray();
    }

    @NonNull
    static ArrayList<JSONObject> toObjectList(@Nullable JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    list.add(json);
                }
            }
        }
        return list;
    }

    // Reading

    @Nullable
    static String getString(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        // Values that are not strings are turned into text too; for example, the number 5 reads as
        // "5".
        return value != null ? value.toString() : null;
    }

    @Nullable
    static String getString(@Nullable JSONObject json, @NonNull String key, @Nullable String defaultValue) {
        String value = getString(json, key);
        return value != null ? value : defaultValue;
    }

    @Nullable
    static String safeGetString(@Nullable JSONObject json, @NonNull String key) {
        return getString(json, key);
    }

    @Nullable
    static String readString(@Nullable JSONObject json, @NonNull String key) {
        return getString(json, key);
    }

    @Nullable
    static Long getLongObject(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        // A number is truncated to a long, so 3.9 reads as 3. Text goes through
        // StringTools.stringToLongObject with null as its fallback.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return StringTools.stringToLongObject((String) value, null);
        }
        return null;
    }

    static long getLong(@Nullable JSONObject json, @NonNull String key) {
        return getLong(json, key, 0L);
    }

    static long getLong(@Nullable JSONObject json, @NonNull String key, long defaultValue) {
        Long value = getLongObject(json, key);
        return value != null ? value : defaultValue;
    }

    static long safeGetLong(@Nullable JSONObject json, @NonNull String key) {
        return getLong(json, key);
    }

    static long readLong(@Nullable JSONObject json, @NonNull String key) {
        return getLong(json, key);
    }

    @Nullable
    static Integer getInteger(@Nullable JSONObject json, @NonNull String key) {
        Long value = getLongObject(json, key);
        // intValue keeps only the low 32 bits, so a value beyond the int range wraps instead of
        // failing.
        return value != null ? value.intValue() : null;
    }

    static int getInt(@Nullable JSONObject json, @NonNull String key) {
        return getInt(json, key, 0);
    }

    static int getInt(@Nullable JSONObject json, @NonNull String key, int defaultValue) {
        Integer value = getInteger(json, key);
        return value != null ? value : defaultValue;
    }

    static int safeGetInt(@Nullable JSONObject json, @NonNull String key) {
        return getInt(json, key);
    }

    static int readInt(@Nullable JSONObject json, @NonNull String key) {
        return getInt(json, key);
    }

    @Nullable
    static Integer readInteger(@Nullable JSONObject json, @NonNull String key) {
        return getInteger(json, key);
    }

    static boolean getBoolean(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero number counts as true. Text counts as true only when it equals "true",
            // ignoring case, and every other value gives false.
            return ((Number) value).intValue() != 0;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    static boolean safeGetBoolean(@Nullable JSONObject json, @NonNull String key) {
        return getBoolean(json, key);
    }

    @Nullable
    static Double getDouble(@Nullable JSONObject json, @NonNull String key, @Nullable Double defaultValue) {
        Object value = opt(json, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            // Text that does not parse falls back to defaultValue through StringTools.
            return StringTools.stringToDoubleObject((String) value, defaultValue);
        }
        return defaultValue;
    }

    static double getDouble(@Nullable JSONObject json, @NonNull String key) {
        return getDouble(json, key, 0d);
    }

    @Nullable
    static Double safeGetDouble(@Nullable JSONObject json, @NonNull String key, @Nullable Double defaultValue) {
        return getDouble(json, key, defaultValue);
    }

    static double readDouble(@Nullable JSONObject json, @NonNull String key) {
        return getDouble(json, key);
    }

    static float getFloat(@Nullable JSONObject json, @NonNull String key) {
        // The double is narrowed to a float, so precision beyond about seven significant digits is
        // lost.
        return (float) getDouble(json, key);
    }

    @Nullable
    static byte[] getBytes(@Nullable JSONObject json, @NonNull String key) {
        String value = getString(json, key);
        if (value == null) {
            return null;
        }
        try {
            // Decoding with DEFAULT accepts the single-line text that toJsonValue writes with
            // NO_WRAP, and it also tolerates line breaks. Text that is not valid Base64 gives null
            // instead of an exception.
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            TRLog.logDebugError(JsonFieldReader.class, "getBytes", e);
            return null;
        }
    }

    @Nullable
    static byte[] getBytes(@Nullable JSONObject json, @NonNull String key, @Nullable byte[] defaultValue) {
        byte[] value = getBytes(json, key);
        return value != null ? value : defaultValue;
    }

    @Nullable
    static byte[] getByteArray(@Nullable JSONObject json, @NonNull String key) {
        return getBytes(json, key);
    }

    @Nullable
    static byte[] readBytes(@Nullable JSONObject json, @NonNull String key) {
        return getBytes(json, key);
    }

    /** A number is taken as milliseconds, text as an ISO-8601 UTC date; anything else gives 0. */
    static long getDateMillis(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // The text is cleaned by sanitizeServerDate and then parsed. If that fails, the
            // fallback inserts milliseconds before the zone, so text ending in ":30Z" becomes
            // ":30.000Z". If both attempts fail, the result is 0.
            Date date = DateTimeUtils.parseIso(DateTimeUtils.sanitizeServerDate((String) value));
            if (date == null) {
                date = DateTimeUtils.parseIso(((String) value).replace("Z", ".000Z"));
            }
            return date != null ? date.getTime() : 0L;
        }
        return 0L;
    }

    @Nullable
    static JSONObject getJsonObject(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // A field that holds JSON text is parsed into an object, so a nested object may arrive
        // encoded as a string. Text that does not parse gives null.
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    static JSONObject getJSONObject(@Nullable JSONObject json, @NonNull String key) {
        return getJsonObject(json, key);
    }

    @Nullable
    static JSONObject safeGetJsonObject(@Nullable JSONObject json, @NonNull String key) {
        return getJsonObject(json, key);
    }

    @Nullable
    static JSONObject readJsonObject(@Nullable JSONObject json, @NonNull String key) {
        return getJsonObject(json, key);
    }

    @Nullable
    static JSONArray getJsonArray(@Nullable JSONObject json, @NonNull String key) {
        Object value = opt(json, key);
        // Unlike getJsonObject, text is not parsed here; only a real array is returned.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Nullable
    static JSONArray getJSONArray(@Nullable JSONObject json, @NonNull String key) {
        return getJsonArray(json, key);
    }

    @Nullable
    static JSONArray getArray(@Nullable JSONObject json, @NonNull String key) {
        return getJsonArray(json, key);
    }

    /**
     * Reads a field as the given type: a JSONObject as is, or a new instance of a JsonSerializable
     * filled from the object.
     */
    @Nullable
    static <T> T getObject(@NonNull Class<T> type, @Nullable JSONObject json, @NonNull String key) {
        JSONObject child = getJsonObject(json, key);
        if (child == null) {
            return null;
        }
        // Asking for JSONObject itself returns the child unchanged, without building a new
        // instance.
        if (type.isInstance(child)) {
            return type.cast(child);
        }
        return fromJson(type, child);
    }

    @Nullable
    static <T> T getValue(@NonNull Class<T> type, @Nullable JSONObject json, @NonNull String key) {
        return getObject(type, json, key);
    }

    @Nullable
    static <T> T readObject(@NonNull Class<T> type, @Nullable JSONObject json, @NonNull String key) {
        return getObject(type, json, key);
    }

    // Internals

    @Nullable
    private static <T> T fromJson(@NonNull Class<T> type, @NonNull JSONObject json) {
        if (type.isInstance(json)) {
            return type.cast(json);
        }
        try {
            // getDeclaredConstructor requires a no-argument constructor, and setAccessible allows
            // a private one to be used. A type without one, or one whose constructor throws, is
            // logged and gives null.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T item = constructor.newInstance();
            // A type that does not implement JsonSerializable is returned as a fresh instance with
            // no fields filled in.
            if (item instanceof JsonSerializable) {
                ((JsonSerializable) item).fillFromJson(json);
            }
            return item;
        } catch (Exception e) {
            TRLog.logError(JsonFieldReader.class, "fromJson", e);
            return null;
        }
    }

    @Nullable
    private static Object opt(@Nullable JSONObject json, @NonNull String key) {
        // Guards against a null object or key, so every reader gets null for either one.
        if (json == null || key == null) {
            return null;
        }
        Object value = json.opt(key);
        // JSONObject.NULL is the org.json marker for an explicit null. Mapping it to Java null
        // makes every reader treat it like a missing key.
        return value == JSONObject.NULL ? null : value;
    }

    @NonNull
    private static String keyName(@NonNull Object key) {
        // Enum keys use name(), so a write and a later read meet at the same key whether the
        // caller passes the enum constant or its name as a string.
        return key instanceof Enum ? ((Enum<?>) key).name() : key.toString();
    }

    @NonNull
    private static Object toJsonValue(@NonNull Object value) {
        if (value instanceof byte[]) {
            // NO_WRAP keeps the Base64 text on a single line.
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJsonObject();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Null list items are kept as JSON null so positions in the array are preserved;
                // all other items are converted recursively.
                array.put(item != null ? toJsonValue(item) : JSONObject.NULL);
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Map entries go through put, so a null key or a null value drops that entry, and
                // non-string keys are named by keyName.
                put(json, entry.getKey(), entry.getValue());
            }
            return json;
        }
        // Numbers, strings, booleans and existing org.json values pass through unchanged; any
        // other type is handed to JSONObject.put as it is.
        return value;
    }
}
