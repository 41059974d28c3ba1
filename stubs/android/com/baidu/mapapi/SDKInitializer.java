// Stand-in for the Baidu map SDK's SDKInitializer: keeps the context and the coordinate type it was given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    /** For tests: the type last set. */
    public static CoordType getCoordType() {
        return coordType;
    }

    /** For tests: whether initialize was called. */
    public static boolean isInitialized() {
        return context != null;
    }
}
