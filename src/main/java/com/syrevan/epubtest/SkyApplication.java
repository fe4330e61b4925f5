/*
 * Builds the shared objects once per process. onCreate loads the settings from the "settings"
 * preferences, opens the database and then runs initialize so that a device session exists. The
 * static fields hold screen positions, counts and the session for every activity; they last for
 * the process and are not saved. getTaskQueue creates the queue on first use, and getRequestQueue
 * hands out that same queue for the other interface.
 */
package com.syrevan.epubtest;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.Tracker;
import com.syrevan.epubtest.model.VBBookCategory;

import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.UUID;

import app.api.TaskQueue;
import app.api.TaskQueueProvider;
import vn.obvato.android.net.IRequestQueue;
import vn.obvato.android.utils.CommonUtils;

/**
 * Holds what the screens share: the device's session (its id, which signs every call, and its RSA
 * key pair), the settings, the local database and the one task queue.
 */
public class SkyApplication extends Application implements TaskQueueProvider, IRequestQueue {
    public static int currentSection;
    public static int newsFeedPosition;
    public static int profilePosition;
    public static boolean exitRequested;
    public static VBUser session;
    /**
     * Server clock minus device clock, in seconds.
     */
    public static long serverTimeOffset;
    public static String sortField;
    public static String sortOrder;
    public static int unreadAlerts;
    public static int unreadActivities;
    public static Tracker tracker = new Tracker();
    public SkySetting settings;
    public SkyDatabase database;
    /**
     * Filled by the Home screen's showBooks, where list positions index into it.
     */
    public ArrayList<com.syrevan.epub.b_2> books = new ArrayList<com.syrevan.epub.b_2>();
    public ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();
    public ArrayList<VBBookCategory> mMainCategoryList = new ArrayList<VBBookCategory>();
    private TaskQueue taskQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SkySetting(getSharedPreferences("settings", MODE_PRIVATE));
        database = new SkyDatabase(this);
        initialize();
    }

    public synchronized TaskQueue getTaskQueue() {
        // synchronized so that two threads asking first still get one queue.
        if (taskQueue == null) {
            taskQueue = new TaskQueue();
        }
        return taskQueue;
    }

    public TaskQueue getRequestQueue() {
        return getTaskQueue();
    }

    /**
     * Loads the device's id and key pair, or makes and keeps them when there are none, or when the
     * session's id was cleared by a logout. The private key is kept wrapped with the device id, the
     * way the reader unwraps it.
     */
    public void initialize() {
        SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
        // An in-memory session with an id skips the preferences entirely.
        if (session != null && !session.deviceId.isEmpty()) {
            return;
        }
        session = new VBUser();
        session.deviceId = preferences.getString("deviceId", "");
        session.publicKey = preferences.getString("publicKey", "");
        session.privateKey = preferences.getString("privateKey", "");
        // Both the id and the wrapped private key are required; a missing public key alone does
        // not make a new pair.
        if (session.deviceId.isEmpty() || session.privateKey.isEmpty()) {
            RSAPrivateCrtKey key = CommonUtils.generateRsaPrivateKey();
            // A random UUID with the dashes removed, 32 hex characters. It must exist before the
            // next line wraps the key with it.
            session.deviceId = UUID.randomUUID().toString().replace("-", "");
            session.publicKey = CommonUtils.rsaKeyToXml(key);
            session.privateKey = CommonUtils.aesEncryptKeyBase64(key, session.deviceId + "YOUR_KEY_SALT");
            // All three values go in one edit, which apply writes in the background.
            preferences.edit().putString("deviceId", session.deviceId).putString("publicKey", session.publicKey)
                    .putString("privateKey", session.privateKey).apply();
        }
    }

    /**
     * Both preference calls only delegate to SkySetting.
     */
    public void loadPreferences() {
        settings.load();
    }

    public void savePreferences() {
        settings.save();
    }
}
