// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * A tap signs in with the identity set on LoginManager, or reports a cancel when there is none.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // Ignores the callback manager and answers on the tap itself, not through onActivityResult
        // after a login screen.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (LoginManager.getInstance().getIdentity() == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(LoginManager.getInstance().getIdentity())));
                }
            }
        });
    }
}
