// Stand-in for the Facebook SDK (sign-in service, not served here): only the members the app calls.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    public static void activateApp(Application application) {
        // Only logs here; the SDK records and sends the event.
        Log.d("AppEventsLogger", "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.d("AppEventsLogger", "purchase " + amount + " " + currency);
    }
}
