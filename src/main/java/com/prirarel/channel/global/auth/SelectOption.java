/*
 * Wraps a JSON object that holds the options for an account selection or binding screen: the flags
 * bind, switchAccount and close, a bindPlatform list, language and gameId. Getters fall back to
 * false, an empty string or null when a key is missing. Setters delegate to the base class's
 * putSafe and return its result.
 */
package com.prirarel.channel.global.auth;

import com.t4f.json.Json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectOption extends Json {
    public SelectOption(JSONObject json) {
        // A null argument is replaced by an empty object, so the getters see missing keys instead
        // of failing.
        super(json == null ? new JSONObject() : json);
    }

    public boolean isBind() {
        // optBoolean also accepts the strings "true" and "false"; any other value gives false.
        if (this.has("bind"))
            return this.optBoolean("bind", false);
        return false;
    }

    public SelectOption setBind(boolean value) {
        return putSafe(this, "bind", value);
    }

    public boolean isSwitchAccount() {
        if (this.has("switchAccount"))
            return this.optBoolean("switchAccount", false);
        return false;
    }

    /**
     * Matches channel against bindPlatform case-insensitively. For example, ["Google"] with
     * channel "google" gives true. A null or empty channel always gives false.
     */
    public boolean isPlatformBind(String channel) {
        List<String> platforms = null;
        if (channel != null && channel.length() > 0) {
            platforms = getBindPlatforms();
        }
        if (platforms != null && platforms.size() > 0) {
            for (String platform : platforms) {
                if (platform != null && platform.equalsIgnoreCase(channel)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<String> getBindPlatforms() {
        // Starting at -1 means that when the bindPlatform array is missing, the loop never runs
        // and null is returned.
        int count = -1;
        JSONArray array = this.optJSONArray("bindPlatform");
        if (array != null)
            count = array.length();

        List<String> platforms = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            Object value = array.opt(index);

            // JSON nulls are skipped. Any non-string value is stored as its toString form, so the
            // number 5 becomes "5".
            if (value == null || value == JSONObject.NULL)
                continue;

            String text;
            if (value instanceof String)
                text = (String) value;
            else
                text = value.toString();

            if (text == null)
                text = "";

            platforms.add(text);
        }
        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        if (platforms.size() <= 0)
            platforms = null;
        return platforms;
    }

    public SelectOption setBindPlatforms(List<String> value) {
        return putSafe(this, "bindPlatform", value);
    }

    /**
     * Returns false both when "close" is absent and when it is false. hasCloseEnable tells the two
     * cases apart.
     */
    public boolean isCloseEnable() {
        return this.optBoolean("close", false);
    }

    public boolean hasCloseEnable() {
        return this.has("close");
    }

    public SelectOption setCloseEnable(boolean value) {
        return putSafe(this, "close", value);
    }

    public SelectOption setLanguage(String language) {
        return putSafe(this, "language", language);
    }

    /**
     * optString returns an empty string when the key is missing.
     */
    public String getLanguage() {
        return this.optString("language");
    }

    public String getGameId() {
        return this.optString("gameId");
    }

}
