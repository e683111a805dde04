/*
 * Converts the JSON arguments the page passes into plain Java values without throwing. Each public
 * reader first checks for a null container, a null key, an index out of range or a JSON null, and
 * in those cases returns its fallback. The private toJSONObject and toJSONArray accept either a
 * parsed value or its JSON text, so the page may send nested objects and arrays in either form.
 * The class is a stateless singleton.
 */
package com.peldatix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the arguments the page sends without throwing: a missing, null or unreadable value gives
 * "" for texts, 0 for numbers, an empty array for arrays and an empty object for objects. An
 * object or array may also arrive as its JSON text.
 */
public class ParseUtils {
    private static final ParseUtils instance = new ParseUtils();

    public static ParseUtils getInstance() {
        return instance;
    }

    private ParseUtils() {
    }

    public String safeJSONArray2String(JSONArray array, int index) {
        if (array == null || index < 0 || index >= array.length() || array.isNull(index)) {
            return "";
        }
        // optString turns a value that is not text into text; for example, the number 5 gives "5".
        return array.optString(index, "");
    }

    public JSONObject safeJSONArray2JSONObject(JSONArray array) {
        return safeJSONArray2JSONObject(array, 0);
    }

    public JSONObject safeJSONArray2JSONObject(JSONArray array, int index) {
        if (array == null || index < 0 || index >= array.length() || array.isNull(index)) {
            return new JSONObject();
        }
        // An element that is text is parsed as an object; an array element or text that cannot be
        // parsed gives an empty object.
        return toJSONObject(array.opt(index));
    }

    public String safeJSONObject2String(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return "";
        }
        return object.optString(key, "");
    }

    public int safeJSONObject2Int(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return 0;
        }
        Object value = object.opt(key);
        if (value instanceof Number) {
            // Numbers are truncated; for example, 3.9 gives 3.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed and parsed as a whole int: " 42 " gives 42, while "4.5" or true
            // gives 0.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int[] safeJSONObject2ArrInt(JSONObject object, String key) {
        JSONArray array = toJSONArray(object, key);
        // The result has one entry per element, so a missing key gives a zero-length array.
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            // A JSON null element reads as the text null and so becomes 0, as does any text that
            // is not a number.
            Object value = array.opt(i);
            if (value instanceof Number) {
                result[i] = ((Number) value).intValue();
            } else {
                try {
                    result[i] = Integer.parseInt(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    result[i] = 0;
                }
            }
        }
        return result;
    }

    public String[] safeJSONObject2ArrString(JSONObject object, String key) {
        JSONArray array = toJSONArray(object, key);
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            // Null elements become "" rather than the text null.
            result[i] = array.isNull(i) ? "" : array.optString(i, "");
        }
        return result;
    }

    /**
     * Reads one text field of a JSON object given as text, e.g. ("{\"Email\":\"a@b\"}", "Email").
     */
    public String safeString2JSONObject(String json, String key) {
        return safeJSONObject2String(toJSONObject(json), key);
    }

    private JSONObject toJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    private JSONArray toJSONArray(JSONObject object, String key) {
        // A missing key yields null here and so an empty array; text such as "[1,2]" is parsed.
        Object value = object == null || key == null ? null : object.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }
}
