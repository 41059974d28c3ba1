/*
 * Wraps Android SharedPreferences behind static getters and setters keyed by string. init stores a
 * Context once, and each later call opens preferences through it. By default that is the private
 * file named config; the overloads that take a name use the named file, with a null name falling
 * back to config. Writes use apply, so they update memory at once and reach disk asynchronously.
 * init must run before any other call, since ctx is used without a null check.
 */
package com.peldebex.cust.sanitation.utils;

import android.content.Context;

public class PreferenceUtils {

    /**
     * Guards init so that only the first Context passed is kept; later calls are ignored, even
     * with a different Context.
     */
    private static boolean init = false;
    private static Context ctx;
    /**
     * Default preferences file, used by the overloads without a name and whenever a null name is
     * given.
     */
    private static String name = "config";

    public static void init(Context ctx) {
        if (! PreferenceUtils.init) {
            PreferenceUtils.init = true;
            PreferenceUtils.ctx = ctx;
        }
    }

    /**
     * Returns def when the key is absent. If the key was stored with another type, the typed
     * getter throws ClassCastException.
     */
    public static int getInt(String key, int def) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }

    public static float getFloat(String key, float def) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getFloat(key, def);
    }

    public static long getLong(String key, long def) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, def);
    }

    /**
     * Each put edits the config file and saves with apply, which does not block on disk and
     * reports no failure.
     */
    public static void putInt(String key, int value) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Removes the key whatever type its value has, not only strings.
     */
    public static void removeString(String key) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static void putFloat(String key, float value) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public void putLong(String key, long value) {
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * A null name writes to config, so putInt(null, k, 1) behaves like putInt(k, 1).
     */
    public static void putInt(String name, String key, int value) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public void putBoolean(String name, String key, boolean value) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void putString(String name, String key, String value) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void putFloat(String name, String key, float value) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public void putLong(String name, String key, long value) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * Reads from the named file, or from config when name is null, and returns def when the key is
     * missing.
     */
    public static int getInt(String name, String key, int def) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static boolean getBoolean(String name, String key, boolean def) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static String getString(String name, String key, String def) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }

    public static float getFloat(String name, String key, float def) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getFloat(key, def);
    }

    public static long getLong(String name, String key, long def) {
        if (name == null) {
            name = PreferenceUtils.name;
        }
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, def);
    }

}
