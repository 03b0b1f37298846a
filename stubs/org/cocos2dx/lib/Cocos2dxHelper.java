// Stand-in for the cocos2d-x engine's Cocos2dxHelper: the game's key-value store, kept in the
// SharedPreferences file Cocos2dxPrefsFile.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
