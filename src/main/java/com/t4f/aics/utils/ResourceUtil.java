/*
 * Looks up layout, view id and string resources by their names at run time, using the app's own
 * package.
 */
package com.t4f.aics.utils;

import android.content.Context;

/** Resource lookups by name in the app's package. */
public class ResourceUtil {
    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource has that name and type; getString then fails on
        // that id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static String getString(Context context, String name) {
        return context.getString(getResourceId(context, "string", name));
    }
}
