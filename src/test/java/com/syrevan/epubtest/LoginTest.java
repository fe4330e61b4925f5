/*
 * Robolectric tests of sign-in as a new user meets it: opening StoreActivity with no account makes
 * the authenticator, reached through PlatformAccountManager, start LoginActivity. openLogin drains
 * the store's started intents, builds the login screen from the one aimed at LoginActivity, and
 * settles the backend so the screen's startup requests finish first. The tests then type into the
 * email, sign-up or social forms and check the accounts AccountManager holds, the auth token
 * stored under "Full access", and what the server reports. Other tests call ReaderAuthenticator or
 * ApiClient directly for the token cache and the social request body.
 */
package com.syrevan.epubtest;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Key;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.api.ApiService;
import app.api.JsonBuilder;
import app.net.RequestParam;
import app.reader.ReaderAuthenticator;
import com.facebook.login.LoginManager;
import vn.obvato.android.utils.CommonUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in: the login screen as the authenticator opens it over the store for a new user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * This is the account type the app's authenticator registers under; counting accounts of this
     * type shows whether a sign-in completed.
     */
    private static final String TYPE = "com.vellaza.android.auth";
    private SkyApplication app;
    private AccountManager accounts;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        // The backend is started but nobody is signed in, so the store opens as a new user would
        // see it.
        TestBackend.start();
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        accounts = AccountManager.get(app);
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
    }

    /** Starts the app as a new user and returns the login screen the authenticator asks for. */
    private LoginActivity openLogin() throws Exception {
        Activity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // Intents without a component are skipped. The login intent is built into the activity
        // unchanged, so its authenticator response extra reaches LoginActivity.
        for (Intent next; (next = shadowOf(store).getNextStartedActivity()) != null; ) {
            if (LoginActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
                // Settling here lets the screen's startup requests, such as the device key upload
                // the next test relies on, finish before the caller acts.
                TestBackend.settle();
                return login;
            }
        }
        // The test fails here when the store started no login screen, rather than on a null later.
        throw new AssertionError("no login screen");
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void openingTheLoginScreenRegistersTheDeviceAndItsKey() throws Exception {
        openLogin();
        // add_key took this device's public key: once signed in, a book's key from the server
        // opens with the private key the app keeps wrapped.
        String email = "key" + System.nanoTime() + "@example.com";
        // Signing up and in on this device is what lets the server issue a key for book 101 to it.
        api.signUp(email, "secret1", "Test Reader", "1/1/1990");
        api.signIn(SkyApplication.session.deviceId, email, "secret1");
        // The server's key for the book may not be ready at once, so the test settles until getKey
        // is non-null.
        TestBackend.settle(() -> api.getBookDetails(SkyApplication.session.deviceId, 101).getKey() != null);
        String key = api.getBookDetails(SkyApplication.session.deviceId, 101).getKey();
        // The private key kept in the session is unwrapped with the device id plus a fixed suffix.
        Key privateKey = CommonUtils.recoverRsaPrivateKey(SkyApplication.session.privateKey, SkyApplication.session.deviceId + "YOUR_KEY_SALT");
        // The part before the first '|' is the book key encrypted to this device's public key; 16
        // encoded bytes is a 128-bit secret key.
        assertEquals(16, CommonUtils.rsaDecryptToSecretKey(privateKey, key.split("\\|")[0]).getEncoded().length);
    }

    @Test
    public void emailSignInChecksTheFormThenAddsTheAccount() throws Exception {
        String email = "reader" + System.nanoTime() + "@example.com";
        // The account is created through the API, so only the sign-in runs through the screen.
        assertTrue(api.signUp(email, "secret1", "Test Reader", "1/1/1990").getResponse());
        LoginActivity login = openLogin();
        login.findViewById(R.id.back_to_welcome_btn).performClick();
        // A value with no '@' and a three-character password each fail their check, so one press
        // shows both errors.
        type(login, R.id.email_input, "no-at-sign");
        type(login, R.id.password_input, "123");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email_input)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password_input)).getError().toString());
        // An empty email gets the required-field error instead of the invalid-email one.
        type(login, R.id.email_input, "");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email_input)).getError().toString());
        // None of the rejected attempts may have added an account.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);

        type(login, R.id.email_input, email);
        type(login, R.id.password_input, "secret1");
        login.findViewById(R.id.login_button).performClick();
        TestBackend.settle(login::isFinishing);
        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals(email, account.name);
        // The stored auth token is the server's user id as saved in app.settings, under "Full
        // access", the token type PlatformAccountManager writes.
        assertEquals(app.settings.userId, accounts.peekAuthToken(account, "Full access"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aSignInRequestThatFailsClosesTheScreenThatAskedForIt() throws Exception {
        Activity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Intent login = shadowOf(store).getNextStartedActivity();
        // Component-less intents started by the store are passed over until the login intent
        // appears.
        while (login.getComponent() == null) {
            login = shadowOf(store).getNextStartedActivity();
        }
        // The response extra is PlatformAccountManager's Request, so calling it here stands for
        // LoginActivity giving up.
        AccountAuthenticatorResponse request = login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // A network error code becomes an AuthenticatorException on the request; the store is
        // expected to finish once its callback sees that.
        request.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, "network error");
        assertTrue(store.isFinishing());
    }

    @Test
    public void signInAndSignUpThatLoseTheNetworkSaySoAndGiveTheFormBack() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.back_to_welcome_btn).performClick();
        // With no active network the connectivity service reports the device offline for both
        // attempts below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(login, R.id.email_input, "lost" + System.nanoTime() + "@example.com");
        type(login, R.id.password_input, "secret1");
        login.findViewById(R.id.login_button).performClick();
        TestBackend.settle();
        // After the failed request the spinner is hidden and the error dialog shows the
        // no-internet text followed by "3".
        assertEquals(View.GONE, login.findViewById(R.id.loading_panel).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.error_no_internet) + "3", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The sign-up form stays visible after the offline failure, so the user can retry without
        // retyping.
        login.findViewById(R.id.register_btn).performClick();
        type(login, R.id.sign_up_email_input, "lost" + System.nanoTime() + "@example.com");
        type(login, R.id.sign_up_password_input, "secret1");
        type(login, R.id.sign_up_confirm_input, "secret1");
        type(login, R.id.sign_up_birthday_input, "17/5/1990");
        login.findViewById(R.id.sign_up_button).performClick();
        TestBackend.settle();
        assertEquals(View.GONE, login.findViewById(R.id.loading_panel).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_up_form).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theBannerStopsTurningOnceTheScreenIsGone() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ViewFlipper banner = screen.get().findViewById(R.id.login_viewfliper);
        int first = banner.getDisplayedChild();
        // The main looper advances in 100 ms steps, at most 40 times (4 s of looper time), until
        // the flipper shows another child.
        for (int i = 0; i < 40 && banner.getDisplayedChild() == first; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotEquals(first, banner.getDisplayedChild());
        // After destroy, 3.5 s more of looper time must leave the flipper where it was, so no
        // pending flip may outlive the screen.
        screen.pause().stop().destroy();
        int shown = banner.getDisplayedChild();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(shown, banner.getDisplayedChild());
    }

    @Test
    public void signUpWithBirthdayFromThePickerSignsInTheNewAccount() throws Exception {
        String email = "new" + System.nanoTime() + "@example.com";
        LoginActivity login = openLogin();
        login.findViewById(R.id.back_to_welcome_btn).performClick();
        login.findViewById(R.id.register_btn).performClick();
        type(login, R.id.sign_up_email_input, email);
        type(login, R.id.sign_up_password_input, "secret1");
        type(login, R.id.sign_up_confirm_input, "secret1");
        login.findViewById(R.id.sign_up_birthday_input).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 4 is May, so the field reads "17/5/1990",
        // day/month/year with no padding.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, including the date listener that fills
        // the field.
        ShadowLooper.idleMainLooper();
        assertEquals("17/5/1990", ((EditText) login.findViewById(R.id.sign_up_birthday_input)).getText().toString());
        login.findViewById(R.id.sign_up_button).performClick();
        TestBackend.settle(login::isFinishing);
        assertEquals(email, accounts.getAccountsByType(TYPE)[0].name);
        // The device now acts for the new user, whose name on the server is not the password.
        assertEquals(1, api.getUserProfile(SkyApplication.session.deviceId, -1).getResult());
        // The server's name for the new user must not be the password.
        assertNotEquals("secret1", api.getUserProfile(SkyApplication.session.deviceId, -1).getName());
    }

    @Test
    public void facebookSignInNeedsAnIdentityAndKeepsItsProfileLink() throws Exception {
        LoginActivity login = openLogin();
        // With no identity set on LoginManager the click adds no account.
        login.findViewById(R.id.login_facebook).performClick();
        TestBackend.settle();
        assertEquals(0, accounts.getAccountsByType(TYPE).length);

        String email = "fb" + System.nanoTime() + "@example.com";
        // The id uses nanoTime so each run signs in a new social user; name, email and gender make
        // up the profile sent to the server.
        LoginManager.getInstance().setIdentity(new JSONObject().put("id", "fb" + System.nanoTime()).put("name", "Ann Lee")
                .put("email", email).put("gender", "female"));
        login.findViewById(R.id.login_facebook).performClick();
        TestBackend.settle(login::isFinishing);
        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals(email, account.name);
        // Social accounts keep an empty password and store the full name as user data.
        assertEquals("", accounts.getPassword(account));
        assertEquals("Ann Lee", accounts.getUserData(account, "auth-social-full-name"));
        // LoginManager comes from getInstance, so the identity is cleared to keep it out of other
        // tests.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void tokenRequestsUseTheCachedTokenOrSignInAgainSilently() throws Exception {
        String email = "again" + System.nanoTime() + "@example.com";
        int userId = TestBackend.signIn(app, email);
        ReaderAuthenticator authenticator = new ReaderAuthenticator(app);
        Account account = accounts.getAccountsByType(TYPE)[0];
        // The first request finds the cached token, which is the user id as a string.
        assertEquals(String.valueOf(userId), authenticator.getAuthToken(null, account, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN));

        accounts.invalidateAuthToken(TYPE, String.valueOf(userId));
        // With the cached token gone the authenticator signs in again with the stored password and
        // gets the same id back.
        assertEquals(String.valueOf(userId), authenticator.getAuthToken(null, account, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN));

        accounts.invalidateAuthToken(TYPE, String.valueOf(userId));
        // With a wrong password the silent sign-in fails. There is no token; instead the answer
        // carries a login intent for the same account name.
        accounts.setPassword(account, "wrong-password");
        Bundle answer = authenticator.getAuthToken(null, account, "Full access", null);
        assertNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
        Intent login = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(email, login.getStringExtra("ACCOUNT_NAME"));
    }

    @Test
    public void socialReauthSendsItsProfileAsJson() throws Exception {
        // A one-element array lets the anonymous subclass hand the captured body back to the test.
        String[] sent = new String[1];
        ApiClient client = new ApiClient(app, CommonUtils.getBaseUrl(app)) {
            @Override
            public String postRequest(String url, List<RequestParam> params) {
                // The body is captured with the same JsonBuilder call over the same params, then
                // the request is still sent.
                sent[0] = JsonBuilder.buildJsonFromPairs(params);
                return super.postRequest(url, params);
            }
        };
        String email = "social" + System.nanoTime() + "@example.com";
        assertTrue(client.loginWithSocialAccount(email, "fb" + System.nanoTime(), "Ann Lee", "female", "facebook", 0).getResponse());
        JsonNode body = new ObjectMapper().readTree(sent[0]);
        assertEquals(email, body.get("email").asText());
        assertEquals("Ann Lee", body.get("name").asText());
    }
}
