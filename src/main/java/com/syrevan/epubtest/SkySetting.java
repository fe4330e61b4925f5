/*
 * Copies nine preference entries into public fields: the constructor calls load(), after which
 * callers read or change the fields directly. The three account fields are written through their
 * setters, and each setter stores its value at once with its own asynchronous apply(). The six
 * reader fields changed directly stay in memory until save() writes them all in one edit. Only
 * load() reads the preferences, so a value changed there by other code shows here only after
 * another load().
 */
package com.syrevan.epubtest;

import android.content.SharedPreferences;

/**
 * The account and reader settings, kept in shared preferences. The setters store at once; the
 * reader settings are stored by save().
 */
public class SkySetting {
    public String userId;
    public String expiredDate;
    public String lastCheckTime;
    public boolean doublePaged;
    public boolean globalPagination;
    public boolean fullscreen;
    public boolean rightToLeft;
    public int transitionType;
    public int selectedIndex;
    private final SharedPreferences preferences;

    public SkySetting(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    /**
     * Missing keys fall back to an empty string, false or 0, so a fresh install yields a blank
     * user and every reader option off.
     */
    public void load() {
        userId = preferences.getString("userId", "");
        expiredDate = preferences.getString("expiredDate", "");
        lastCheckTime = preferences.getString("lastCheckTime", "");
        doublePaged = preferences.getBoolean("firstEnabled", false);
        globalPagination = preferences.getBoolean("secondEnabled", false);
        fullscreen = preferences.getBoolean("thirdEnabled", false);
        rightToLeft = preferences.getBoolean("fourthEnabled", false);
        transitionType = preferences.getInt("choice", 0);
        selectedIndex = preferences.getInt("selectedIndex", 0);
    }

    public void save() {
        // Writes only the six reader fields, all in one edit; the account fields are left alone
        // because their setters already stored them.
        preferences.edit().putBoolean("firstEnabled", doublePaged).putBoolean("secondEnabled", globalPagination)
                .putBoolean("thirdEnabled", fullscreen).putBoolean("fourthEnabled", rightToLeft)
                .putInt("choice", transitionType).putInt("selectedIndex", selectedIndex).apply();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        preferences.edit().putString("userId", userId).apply();
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
        preferences.edit().putString("expiredDate", expiredDate).apply();
    }

    public void setLastCheckTime(String lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
        preferences.edit().putString("lastCheckTime", lastCheckTime).apply();
    }
}
