/*
 * Starts the in-process backend server once per test process, on the port of the app's base URL,
 * and prepares the Robolectric application so that a package signature and FileProvider roots are
 * present. signIn then drives the real API client through device registration, key upload, sign-up
 * and sign-in, and records the result on the device. settle pumps the main looper so that queued
 * work and its replies finish. start must run before any API call; signIn calls it itself.
 */
package com.syrevan.epubtest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.api.ApiClient;
import app.api.ApiService;
import backend.BackendServer;
import vn.obvato.android.utils.CommonUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the backend stand-in, started once where base_url_release points, and a signed-in
 * device made the way LoginActivity makes it.
 */
public final class TestBackend {
    /**
     * Shared by every test in the process. It stays null when the bind fails, so callers can get
     * null back.
     */
    public static BackendServer server;

    public static synchronized BackendServer start() throws IOException {
        // An installed app is signed; Robolectric's package has no signature of its own.
        SkyApplication app = (SkyApplication) RuntimeEnvironment.getApplication();
        // This runs on every call, before the null check, so each test's new application gets a
        // signature even when the server already runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // FileProvider keeps its roots for the process, while each Robolectric test has new
        // directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // A null server is retried on each call. The method is synchronized, so two tests starting
        // at once cannot both bind the port.
        if (server == null) {
            try {
                // The port comes from the base URL, so the app's client reaches this server with
                // no change to its settings.
                server = BackendServer.start(Uri.parse(CommonUtils.getBaseUrl(app)).getPort());
            } catch (BindException e) {
                // Another run's stand-in already listens there; its answers serve as well.
            }
        }
        return server;
    }

    /**
     * Registers this device, signs up and signs in the given email (password "secret1"), and
     * records the account and user id as LoginActivity's sign-in does. Returns the user id.
     */
    public static int signIn(SkyApplication app, String email) throws IOException {
        // Calling start first makes sure the server runs and the package is signed before the
        // client is built.
        start();
        ApiService api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        String deviceId = SkyApplication.session.deviceId;
        // The device is registered and its key is sent before sign-in, so the server already knows
        // the device that signs in.
        api.registerDevice(deviceId, Build.MANUFACTURER, Build.MODEL, "Android", Build.VERSION.RELEASE);
        api.sendPublicKey(deviceId, SkyApplication.session.publicKey);
        // The reply to sign-up is not read, so an email that already exists still goes on to
        // sign-in.
        api.signUp(email, "secret1", "Test Reader", "1/1/1990");
        int userId = api.signIn(deviceId, email, "secret1").getUserId();
        Account account = new Account(email, "com.vellaza.android.auth");
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret1", null);
        // The token holds the user id as text. For example, user id 3 gives the token "3".
        accountManager.setAuthToken(account, "Full access", String.valueOf(userId));
        app.settings.setUserId(String.valueOf(userId));
        return userId;
    }

    /**
     * Runs the main looper for a while, so that the task queue's answers arrive and are shown.
     */
    public static void settle() throws InterruptedException {
        // The condition always holds, so this runs exactly the 20 minimum rounds, about one
        // second.
        settle(() -> true);
    }

    /**
     * Runs the main looper until done holds, or for at most ten seconds.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // There are always at least 20 rounds of 50 ms, then more while done is false, up to 200
        // rounds. For example, if done first holds at round 35, the loop stops after 35 rounds. On
        // timeout it returns quietly and does not throw.
        for (int i = 0; i < 20 || (i < 200 && !done.getAsBoolean()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
