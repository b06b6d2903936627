package com.t4f.aics.utils;

import android.net.Uri;

public class UrlParseUtil {
    /** scheme://host/path of url, without its query and fragment; "" for null. */
    public static String getUrlHostAndPath(String url) {
        if (url == null) {
            return "";
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return uri.getScheme() + "://" + host + path;
    }
}
