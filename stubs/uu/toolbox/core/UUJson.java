// Stand-in for the uu.toolbox library: null-safe JSON helpers over org.json.
package uu.toolbox.core;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import uu.toolbox.logging.UULog;

public final class UUJson
{
    // region Put

    public static void safePut(JSONObject json, Object key, Object value)
    {
        if (json == null || key == null)
        {
            return;
        }

        try
        {
            json.put(key.toString(), toJsonValue(value));
        }
        catch (Exception ex)
        {
            UULog.debug(UUJson.class, "safePut", "key: " + key, ex);
        }
    }

    public static void safePutArray(JSONObject json, Object key, Collection<?> list)
    {
        if (list != null)
        {
            safePut(json, key, toJsonArray(list));
        }
    }

    private static Object toJsonValue(Object value)
    {
        if (value instanceof UUJsonConvertible)
        {
            return ((UUJsonConvertible) value).toJsonObject();
        }
        else if (value instanceof Enum)
        {
            return ((Enum<?>) value).name();
        }
        else if (value instanceof Collection)
        {
            return toJsonArray((Collection<?>) value);
        }
        else if (value instanceof Float)
        {
            return ((Float) value).doubleValue();
        }
        else if (value instanceof Short || value instanceof Byte)
        {
            return ((Number) value).intValue();
        }

        return value;
    }

    // endregion

    // region Get

    public static Object safeGet(JSONObject json, Object key)
    {
        if (json == null || key == null)
        {
            return null;
        }

        Object value = json.opt(key.toString());
        return (value == JSONObject.NULL) ? null : value;
    }

    public static String safeGetString(JSONObject json, Object key)
    {
        return safeGetString(json, key, null);
    }

    public static String safeGetString(JSONObject json, Object key, String defaultValue)
    {
        Object value = safeGet(json, key);
        return (value != null) ? value.toString() : defaultValue;
    }

    public static int safeGetInt(JSONObject json, Object key)
    {
        return safeGetInt(json, key, 0);
    }

    public static int safeGetInt(JSONObject json, Object key, int defaultValue)
    {
        Long value = safeGetLongObject(json, key);
        return (value != null) ? value.intValue() : defaultValue;
    }

    public static Integer safeGetIntObject(JSONObject json, Object key)
    {
        Long value = safeGetLongObject(json, key);
        return (value != null) ? value.intValue() : null;
    }

    public static long safeGetLong(JSONObject json, Object key)
    {
        return safeGetLong(json, key, 0);
    }

    public static long safeGetLong(JSONObject json, Object key, long defaultValue)
    {
        Long value = safeGetLongObject(json, key);
        return (value != null) ? value : defaultValue;
    }

    public static Long safeGetLongObject(JSONObject json, Object key)
    {
        Double value = safeGetDoubleObject(json, key);
        if (value == null)
        {
            return null;
        }

        Object raw = safeGet(json, key);
        if (raw instanceof Long || raw instanceof Integer)
        {
            return ((Number) raw).longValue();
        }

        try
        {
            return Long.parseLong(raw.toString().trim());
        }
        catch (NumberFormatException ex)
        {
            return value.longValue();
        }
    }

    public static double safeGetDouble(JSONObject json, Object key)
    {
        Double value = safeGetDoubleObject(json, key);
        return (value != null) ? value : 0;
    }

    public static float safeGetFloat(JSONObject json, Object key)
    {
        Double value = safeGetDoubleObject(json, key);
        return (value != null) ? value.floatValue() : 0;
    }

    private static Double safeGetDoubleObject(JSONObject json, Object key)
    {
        Object value = safeGet(json, key);
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        else if (value instanceof Boolean)
        {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        else if (value != null)
        {
            try
            {
                return Double.parseDouble(value.toString().trim());
            }
            catch (NumberFormatException ex)
            {
                return null;
            }
        }

        return null;
    }

    public static boolean safeGetBool(JSONObject json, Object key)
    {
        Boolean value = safeGetBoolObject(json, key);
        return (value != null) && value;
    }

    public static Boolean safeGetBoolObject(JSONObject json, Object key)
    {
        Object value = safeGet(json, key);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        else if (value instanceof Number)
        {
            return ((Number) value).intValue() != 0;
        }
        else if (value != null)
        {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1"))
            {
                return true;
            }
            else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equals("0"))
            {
                return false;
            }
        }

        return null;
    }

    public static JSONObject safeGetJsonObject(JSONObject json, Object key)
    {
        Object value = safeGet(json, key);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public static Object safeGetJsonObject(JSONArray json, int index)
    {
        if (json == null)
        {
            return null;
        }

        Object value = json.opt(index);
        return (value == JSONObject.NULL) ? null : value;
    }

    public static JSONArray safeGetJsonArray(JSONObject json, Object key)
    {
        Object value = safeGet(json, key);
        return (value instanceof JSONArray) ? (JSONArray) value : null;
    }

    public static ArrayList<String> safeGetJsonStrings(JSONArray array)
    {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            Object value = safeGetJsonObject(array, i);
            if (value != null)
            {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }

    public static ArrayList<Boolean> safeGetJsonBooleans(JSONArray array)
    {
        ArrayList<Boolean> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject holder = new JSONObject();
            safePut(holder, "v", safeGetJsonObject(array, i));
            Boolean value = safeGetBoolObject(holder, "v");
            if (value != null)
            {
                list.add(value);
            }
        }
        return list;
    }

    public static ArrayList<String> safeGetArrayOfStrings(JSONObject json, Object key)
    {
        return safeGetJsonStrings(safeGetJsonArray(json, key));
    }

    public static ArrayList<Boolean> safeGetArrayOfBooleans(JSONObject json, Object key)
    {
        return safeGetJsonBooleans(safeGetJsonArray(json, key));
    }

    public static <T extends UUJsonConvertible> ArrayList<T> safeGetArrayOfObjects(Class<T> type, JSONObject json, Object key)
    {
        JSONArray array = safeGetJsonArray(json, key);
        if (array == null)
        {
            return null;
        }

        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            Object value = safeGetJsonObject(array, i);
            if (value instanceof JSONObject)
            {
                T obj = parseJsonObject(type, (JSONObject) value);
                if (obj != null)
                {
                    list.add(obj);
                }
            }
        }
        return list;
    }

    public static <T extends UUJsonConvertible> T safeGetObject(Class<T> type, JSONObject json, Object key)
    {
        return parseJsonObject(type, safeGetJsonObject(json, key));
    }

    public static <T extends UUJsonConvertible> T parseJsonObject(Class<T> type, JSONObject json)
    {
        if (type == null || json == null)
        {
            return null;
        }

        try
        {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            obj.fillFromJson(json);
            return obj;
        }
        catch (Exception ex)
        {
            UULog.debug(UUJson.class, "parseJsonObject", "type: " + type, ex);
            return null;
        }
    }

    public static <T extends UUJsonConvertible> T parseJsonString(Class<T> type, String json)
    {
        return parseJsonObject(type, toJsonObject(json));
    }

    public static <E extends Enum<E>> E safeGetEnum(Class<E> type, JSONObject json, Object key)
    {
        return safeGetEnum(type, json, key, null);
    }

    public static <E extends Enum<E>> E safeGetEnum(Class<E> type, JSONObject json, Object key, E defaultValue)
    {
        Object value = safeGet(json, key);
        E[] constants = type.getEnumConstants();

        if (value instanceof Number)
        {
            int ordinal = ((Number) value).intValue();
            if (ordinal >= 0 && ordinal < constants.length)
            {
                return constants[ordinal];
            }
        }
        else if (value != null)
        {
            for (E e : constants)
            {
                if (e.name().equalsIgnoreCase(value.toString()))
                {
                    return e;
                }
            }
        }

        return defaultValue;
    }

    public static byte[] safeGetDataFromBase64String(JSONObject json, Object key)
    {
        String value = safeGetString(json, key);
        if (value == null)
        {
            return null;
        }

        try
        {
            return Base64.decode(value, Base64.DEFAULT);
        }
        catch (Exception ex)
        {
            UULog.debug(UUJson.class, "safeGetDataFromBase64String", "key: " + key, ex);
            return null;
        }
    }

    // The parsed date in milliseconds, or 0 when it is missing or does not parse.
    public static long safeGetDate(JSONObject json, Object key, String[] formats, TimeZone timeZone)
    {
        String value = safeGetString(json, key);
        Date date = (value != null) ? UUDate.parseDate(value, timeZone, formats) : null;
        return (date != null) ? date.getTime() : 0;
    }

    // endregion

    // region Conversion

    public static Object toJson(String string)
    {
        return toJsonObject(string);
    }

    public static JSONObject toJsonObject(String string)
    {
        Object value = parse(string);
        return (value instanceof JSONObject) ? (JSONObject) value : null;
    }

    public static JSONArray toJsonArray(String string)
    {
        Object value = parse(string);
        return (value instanceof JSONArray) ? (JSONArray) value : null;
    }

    private static Object parse(String string)
    {
        if (string == null)
        {
            return null;
        }

        try
        {
            return new JSONTokener(string).nextValue();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static JSONArray toJsonArray(Collection<?> list)
    {
        JSONArray array = new JSONArray();
        if (list != null)
        {
            for (Object item : list)
            {
                array.put(toJsonValue(item));
            }
        }
        return array;
    }

    public static JSONArray toJsonFromArray(ArrayList<?> list)
    {
        return toJsonArray(list);
    }

    public static JSONObject toJsonFromStringMap(Map<String, String> map)
    {
        JSONObject json = new JSONObject();
        if (map != null)
        {
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                safePut(json, entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    public static String toJsonString(Object object)
    {
        if (object instanceof UUJsonConvertible)
        {
            object = ((UUJsonConvertible) object).toJsonObject();
        }
        else if (object instanceof Map)
        {
            object = toJsonObjectFromMap((Map<?, ?>) object);
        }
        else if (object instanceof Collection)
        {
            object = toJsonArray((Collection<?>) object);
        }

        return (object != null) ? object.toString() : null;
    }

    public static String toJsonStringFromObjectMap(HashMap<Object, Object> map)
    {
        return toJsonString(map);
    }

    private static JSONObject toJsonObjectFromMap(Map<?, ?> map)
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            safePut(json, String.valueOf(entry.getKey()), entry.getValue());
        }
        return json;
    }

    public static void fillFromJsonString(HashMap<Object, Object> map, String string)
    {
        JSONObject json = toJsonObject(string);
        if (map == null || json == null)
        {
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, safeGet(json, key));
        }
    }

    // endregion
}
