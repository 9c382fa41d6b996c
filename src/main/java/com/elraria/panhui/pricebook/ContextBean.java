/*
 * Keeps the application context and storage root path in static fields for code that has no
 * context of its own; both getters return null until the setters run.
 */
package com.elraria.panhui.pricebook;

import android.content.Context;

public final class ContextBean {

    private static Context localContext;
    private static String localAppRootPath;

    public static Context getLocalContext() { return localContext; }

    public static void setLocalContext(Context c) {
        localContext = c;
    }

    public static String getAppRootPath() { return localAppRootPath; }

    public static void setAppRootPath(String _path) {
        localAppRootPath = _path;
    }
}
