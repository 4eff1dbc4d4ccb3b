package com.peltera.watchface.diamondbliss.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own data (weather readings and when they were taken), kept in the private preferences
 * file {@code name}. Values are stored as they are; the key is taken as given and not used.
 */
public class PelteraData {
    private final SharedPreferences prefs;

    /**
     * Every instance opened on the same name shares one file, so values written through one are
     * read by the others.
     */
    public PelteraData(Context context, String name, String key) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // commit writes synchronously, so the value is stored before the call returns, and the
        // caller waits for it.
        prefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
