// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, unlike the SDK, which reports handled results.
                    return false;
                }
            };
        }
    }
}
