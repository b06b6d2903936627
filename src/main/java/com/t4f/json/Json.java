package com.t4f.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK's typed option objects: reads go to the wrapped JSON object.
 */
public class Json {
    /**
     * Subclasses reach this object only through these methods and putSafe.
     */
    private final JSONObject json;

    public Json(JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    public JSONArray optJSONArray(String key) {
        return json.optJSONArray(key);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    /**
     * Stores value under key (collections and arrays as JSON arrays) and returns json; a value
     * JSON cannot hold is left out.
     */
    public static <T extends Json> T putSafe(T json, String key, Object value) {
        // JSONObject.wrap turns collections, arrays and maps into JSON values; a value it cannot
        // wrap comes back null, and put with null removes the key.
        try {
            ((Json) json).json.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            // an invalid number (NaN, infinite) is not stored
        }
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
