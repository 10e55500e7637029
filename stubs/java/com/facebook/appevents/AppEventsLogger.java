/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/** Logs the app events it is given under the tag AppEventsLogger. */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
