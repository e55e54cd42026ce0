/*
 * Reads typed values from a JSONObject, returning null or the caller's default when the key is
 * absent or holds JSON null, and converting HTML text and hex color strings.
 */
package com.telvovia.commonlib.utils;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static String getString(final JSONObject object, final String key) throws JSONException {
        return object.has(key) && !object.isNull(key) ? object.getString(key) : null;
    }

    public static String getHtmlString(final JSONObject object, final String key) throws JSONException {
        // HTML is rendered to plain text, each double newline is replaced by one newline, and the
        // result passes through TextUtils.trim.
        return object.has(key) && !object.isNull(key) ? TextUtils.trim(Html.fromHtml(object.getString(key)).toString().replace("\n\n", "\n")) : null;
    }

    public static int getInt(final JSONObject object, final String key, int defaultValue) throws JSONException {
        return object.has(key) && !object.isNull(key) ? object.getInt(key) : defaultValue;
    }

    public static long getLong(final JSONObject object, final String key, long defaultValue) throws JSONException {
        return object.has(key) && !object.isNull(key) ? object.getLong(key) : defaultValue;
    }

    public static int getHtmlColorAsInt(final JSONObject object, final String key, int defaultValue) throws JSONException {
        if (object.has(key) && !object.isNull(key)) {
            // The first character, normally #, is dropped and the rest parsed as hex, long first
            // so eight digits fit; no alpha bits means full alpha, so #FF0000 becomes 0xFFFF0000
            // and #80FF0000 stays 0x80FF0000.
            final String color = object.getString(key).substring(1);
            final int intColor = (int) Long.parseLong(color, 16);
            if ((intColor & 0xFF000000) == 0) {
                defaultValue = intColor | 0xFF000000;
            } else {
                defaultValue = intColor;
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(final JSONObject object, final String key, boolean defaultValue) throws JSONException {
        return object.has(key) && !object.isNull(key) ? object.getBoolean(key) : defaultValue;
    }
}
