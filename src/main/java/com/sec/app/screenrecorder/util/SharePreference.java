/*
 * Keeps one shared instance that reads and writes boolean, string and long values in a single
 * private SharedPreferences file named by PREFERENCES_SETTING. Each method opens that file through
 * the caller's Context and holds the lock mSync for the whole access. Any exception is caught and
 * printed rather than thrown. Saves go through apply(), and loads return the caller's default when
 * the key is absent or the read throws.
 */
package com.sec.app.screenrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreference {
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object.
     */
    private static SharePreference instance = new SharePreference();
    /**
     * One lock for all six methods, so no two of them run at the same time on this instance.
     */
    private Object mSync = new Object();
    /**
     * Every key from every method lives in this one file, so a key name means one value whatever
     * type is stored under it.
     */
    public static String PREFERENCES_SETTING = "com.sec.app.screenrecorder_preferences";

    public static SharePreference getInstance() {
        return instance;
    }

    public void saveBooleanState(Context context, String key, boolean value) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(key, value);
                // apply() changes the in-memory copy at once and writes to disk in the background
                // without reporting failure, so a later load in this process already sees the
                // value.
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean loadBooleanState(Context context, String keyString, boolean returnValue) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                // If the key holds a different type, getBoolean throws ClassCastException; the
                // catch leaves returnValue as the passed default, e.g. a key saved by
                // saveStringState reads back as the default here.
                returnValue = pref.getBoolean(keyString, returnValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    public void saveStringState(Context context, String key, String value) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(key, value);
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String loadStringState(Context context, String keyString, String returnValue) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                // A null default is allowed and comes back unchanged when the key is missing.
                returnValue = pref.getString(keyString, returnValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    public long loadLongState(Context context, String keyString, long returnValue) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                // The same type rule holds: a key written as boolean or string yields the passed
                // default here.
                returnValue = pref.getLong(keyString, returnValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    public void saveLongState(Context context, String key, long value) {
        synchronized (mSync) {
            try {
                SharedPreferences pref = context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(key, value);
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
