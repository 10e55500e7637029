/* Stand-in for the AVOS cloud push and analytics SDK (no AVOS server is here); README.md lists it. */
package com.avos.avoscloud;

import android.content.Intent;
import android.util.Log;

/** Logs each app open it is told of, with the push data the intent carries. */
public class AVAnalytics {
    public static void trackAppOpened(Intent intent) {
        Log.i("AVAnalytics", "trackAppOpened " + (intent == null ? null : intent.getStringExtra("com.avos.avoscloud.Data")));
    }
}
