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
    public boolean firstEnabled;
    public boolean secondEnabled;
    public boolean thirdEnabled;
    public boolean fourthEnabled;
    public int choice;
    public int selectedIndex;
    private final SharedPreferences preferences;

    public SkySetting(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
    }

    public void load() {
        userId = preferences.getString("userId", "");
        expiredDate = preferences.getString("expiredDate", "");
        lastCheckTime = preferences.getString("lastCheckTime", "");
        firstEnabled = preferences.getBoolean("firstEnabled", false);
        secondEnabled = preferences.getBoolean("secondEnabled", false);
        thirdEnabled = preferences.getBoolean("thirdEnabled", false);
        fourthEnabled = preferences.getBoolean("fourthEnabled", false);
        choice = preferences.getInt("choice", 0);
        selectedIndex = preferences.getInt("selectedIndex", 0);
    }

    public void save() {
        preferences.edit().putBoolean("firstEnabled", firstEnabled).putBoolean("secondEnabled", secondEnabled)
                .putBoolean("thirdEnabled", thirdEnabled).putBoolean("fourthEnabled", fourthEnabled)
                .putInt("choice", choice).putInt("selectedIndex", selectedIndex).apply();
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
