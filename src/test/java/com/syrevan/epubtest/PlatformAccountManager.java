/*
 * Each token call creates a Request that is both the authenticator's response and the future
 * handed back to the caller. It resolves the authenticator service anew and calls it
 * synchronously, so the answer may already be in when the future is returned. The latch, result
 * and error live in each Request. The only state it leaves in the account manager is the token
 * onResult writes under "Full access". An intent answer with a calling activity leaves the future
 * pending until someone later calls onResult or onError on the same Request, as LoginTest does
 * through the intent's response extra.
 */
package com.syrevan.epubtest;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: Robolectric's account manager does not call an app's authenticator. This one does
 * what the platform does for the token requests the app makes: it binds the authenticator service
 * of the manifest, asks it to add an account (none yet) or for a token, starts the intent it
 * answers with from the calling activity, and completes the request with the final result, or
 * with the error its future then throws.
 */
@Implements(AccountManager.class)
public class PlatformAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback);
        // Only the first account of the type is used; with none, the authenticator is asked to add
        // one with empty options.
        Account[] accounts = getAccountsByType(accountType);
        try {
            if (accounts.length == 0) {
                authenticator().addAccount(request, accountType, authTokenType, features, new Bundle());
            } else {
                authenticator().getAuthToken(request, accounts[0], authTokenType, new Bundle());
            }
        } catch (Exception e) {
            // Exceptions from the binder calls are rethrown unchecked, because the overridden
            // methods declare none.
            throw new RuntimeException(e);
        }
        return request;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(activity, callback);
        try {
            authenticator().getAuthToken(request, account, authTokenType, new Bundle());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return request;
    }

    /**
     * Each call sets up a new service instance from the manifest. The ACCOUNT_MANAGER permission
     * is granted because the framework's authenticator transport rejects callers that lack it.
     */
    private static IAccountAuthenticator authenticator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The first service answering ACTION_AUTHENTICATOR_INTENT in the app's own package is
        // used; get(0) throws if there is none.
        ResolveInfo info = app.getPackageManager().queryIntentServices(bind, 0).get(0);
        Service service = Robolectric.setupService(Class.forName(info.serviceInfo.name).asSubclass(Service.class));
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    /** One request: its authenticator response and its future. */
    private static class Request extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        /**
         * The latch is released exactly once, by finish, and getResult waits on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle result;
        private Exception error;

        Request(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        public void onResult(Bundle bundle) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // An intent answer is started from the calling activity and the request stays open.
            // Without an activity, the bundle, intent included, completes the request as is.
            if (intent != null && activity != null) {
                activity.startActivity(intent);
                return;
            }
            // A token answer is stored under "Full access", whatever token type was asked for.
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                Account account = new Account(bundle.getString(AccountManager.KEY_ACCOUNT_NAME), bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
                AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "Full access", bundle.getString(AccountManager.KEY_AUTHTOKEN));
            }
            finish(bundle);
        }

        public void onRequestContinued() {
        }

        public void onError(int code, String message) {
            // The cancel code maps to OperationCanceledException and every other code to
            // AuthenticatorException, the two exceptions getResult rethrows.
            error = code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message) : new AuthenticatorException(message);
            finish(null);
        }

        private void finish(Bundle bundle) {
            result = bundle;
            done.countDown();
            if (callback != null) {
                // The callback runs at once on the answering thread; the handler passed in is
                // never used.
                callback.run(this);
            }
        }

        /**
         * Requests cannot be cancelled, so isCancelled is always false.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Without a timeout the wait is 10 seconds.
            return getResult(10, TimeUnit.SECONDS);
        }

        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                // If the wait ends with neither an answer nor an error, the result is null.
                done.await(timeout, unit);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                throw (AuthenticatorException) error;
            }
            return result;
        }
    }
}
