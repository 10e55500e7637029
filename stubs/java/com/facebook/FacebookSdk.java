/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    public static void setGraphApiVersion(String version) {
        Log.i("FacebookSdk", "setGraphApiVersion " + version);
    }
}
