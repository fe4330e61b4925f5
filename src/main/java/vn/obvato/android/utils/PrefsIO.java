/*
 * Reads and writes single typed values in a named SharedPreferences file, and also offers a
 * whole-file read and a key removal. Each call looks the file up again by name and holds nothing
 * between calls. Reads and writes of one value must therefore pass the same prefsName and key.
 */
package vn.obvato.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Every method opens the named preferences file with Context.MODE_PRIVATE.
 */
public class PrefsIO {

    /**
     * Returns defaultVal when the key is absent. A key stored with a different type makes the
     * getter throw ClassCastException.
     */
    public static boolean ReadBoolean(Context c, String prefsName, String key, boolean defaultVal) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultVal);
    }

    public static int ReadInt(Context c, String prefsName, String key, int defaultVal) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultVal);
    }

    public static float ReadFloat(Context c, String prefsName, String key, float defaultVal) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultVal);
    }

    public static String ReadString(Context c, String prefsName, String key, String defaultVal) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultVal);
    }

    /**
     * The map returned by getAll must not be modified, so copy it before changing entries.
     */
    public static Map<String, ?> ReadAll(Context c, String prefsName) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    public static void WriteString(Context c, String prefsName, String key, String val) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes synchronously on the calling thread, so a successful write is on disk when
        // this returns. Its boolean result is ignored.
        editor.commit();
    }

    public static void WriteBoolean(Context c, String prefsName, String key, boolean val) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public static void WriteInt(Context c, String prefsName, String key, int val) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static void WriteFloat(Context c, String prefsName, String key, float val) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    public static void Remove(Context c, String prefsName, String key) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is not present leaves the file unchanged and does not fail.
        editor.remove(key).commit();
    }
}
