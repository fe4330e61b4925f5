/*
 * Account authenticator that answers the system's account requests for this app. addAccount always
 * hands back an intent for LoginActivity. getAuthToken returns a cached token if there is one;
 * otherwise it signs in again silently and uses the server's user ID as the token, falling back to
 * the login intent when neither gives a token. confirmCredentials, editProperties and
 * updateCredentials return null, and hasFeatures always reports false.
 */
package app.reader;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.api.ApiClient;

import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.model.AuthResponseObject;

import com.syrevan.epubtest.LoginActivity;

import vn.obvato.android.utils.CommonUtils;

public class ReaderAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;
    private String TAG = "ExampleAuthenticator";

    public ReaderAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    // The user has specified an account type and an auth token has not been requested for an account.
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options){
        Log.d(TAG, "> addAccount");
        // The "intent" bundle key is the value of AccountManager.KEY_INTENT, so AccountManager
        // starts LoginActivity instead of receiving a result; the response travels under the value
        // of KEY_ACCOUNT_AUTHENTICATOR_RESPONSE.
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra("accountAuthenticatorResponse", response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        return bundle;
    }

    // Ignore attempts to confirm credentials
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
            Account account, Bundle options){
        return null;
    }
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType){return null;}
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {return null;

    }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
            Account account, String[] features) {
        final Bundle result = new Bundle();
        // "booleanResult" is the value of AccountManager.KEY_BOOLEAN_RESULT, so every feature
        // query is answered false.
        result.putBoolean("booleanResult", false);
        return result;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String authTokenType, Bundle options) {
        Log.d(TAG, "> getAuthToken");
        // Only "Read only" and "Full access" are accepted, and any other type returns an error
        // bundle before the account store is touched; authTokenType must not be null, since equals
        // is called on it.
        if (!authTokenType.equals("Read only") && ! authTokenType.equals("Full access")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        final AccountManager am = AccountManager.get(context);

        // A cached token skips the sign-in below and is returned as is.
        String authToken = am.peekAuthToken(account, authTokenType);
        Log.d(TAG, "> peekAuthToken returned - " + (TextUtils.isEmpty(authToken) ? "no token" : "a token"));

        AuthResponseObject login = null;
        if (TextUtils.isEmpty(authToken)) {

            // A null password skips sign-in entirely and leads to the login intent; an empty one
            // selects the social login, and any other value selects the password login.
            final String password = am.getPassword(account);
            if (password != null) {
                // NOTE: silently authenticate using existing data as default, get auth-token
                if(password.isEmpty()){
                    try {
                        Log.d(TAG, "> re-authenticating with the Social account");
                        // The token is the server's user ID as a string, given only when the server
                        // accepted the login. A missing or non-numeric birthdate throws before any
                        // request and is caught below.
                        login = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).loginWithSocialAccount(account.name,
                                        am.getUserData(account, "auth-social-profile-link"),
                                        am.getUserData(account, "auth-social-full-name"),
                                        am.getUserData(account, "auth-social-gender"),
                                        am.getUserData(account, "auth-social-type"), Long.valueOf(am.getUserData(account, "auth-social-birthdate")));
                    } catch (Exception e) {
                        // A failed request leaves login null, so with no cached token the login
                        // intent is returned.
                        e.printStackTrace();
                    }
                }else{
                    try {
                        Log.d(TAG, "> re-authenticating with the existing password");
                        // Uses the device ID of the shared SkyApplication session together with
                        // the stored account name and password.
                        login = ApiClient.getInstance(context, CommonUtils.getBaseUrl(context)).signIn(SkyApplication.session.deviceId, account.name, password);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (login != null && login.getResponse()) {
            authToken = String.valueOf(login.getUserId());
        }
        // Reached with either the cached token or the user ID from a successful login.
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // Unlike addAccount, this intent carries ACCOUNT_NAME and leaves out IS_ADDING_ACCOUNT.
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("accountAuthenticatorResponse", response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        // Unknown types get a suffix, so "x" yields "x (Label)".
        if ("Full access".equals(authTokenType))
            return "Full access to an Example account";
        else if ("Read only".equals(authTokenType))
            return "Read only access to an Example account";
        else return authTokenType + (" (Label)");
    }
}
