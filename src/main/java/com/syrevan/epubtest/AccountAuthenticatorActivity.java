package com.syrevan.epubtest;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

@Deprecated
public class AccountAuthenticatorActivity  extends Activity {
	private AccountAuthenticatorResponse response = null;
	private Bundle resultBundle = null;

	/**
	 * Set the result that is to be sent as the result of the request that caused this
	 * Activity to be launched. If result is null or this method is never called then
	 * the request will be canceled.
	 * 
	 * @param result this is returned as the result of the AbstractAccountAuthenticator request
	 */
	public final void setResultBundle(Bundle result) {
		this.resultBundle = result;
	}

	/**
	 * Retrieves the AccountAuthenticatorResponse from the intent.
	 * @param icicle the save instance data of this Activity, may be null
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Absent when the activity was not started through AccountManager; finish() then sends no
		// reply.
		response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			response.onRequestContinued();
		}
	}

	/**
	 * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
	 */
	@Override
	public void finish() {
		if (response != null) {
			// send the result bundle back if set, otherwise send an error.
			if (resultBundle != null) {
				response.onResult(resultBundle);
			} else {
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Clearing the response makes a repeated finish() skip the callbacks, so the request
			// is answered at most once.
			response = null;
		}
		super.finish();
	}

}
