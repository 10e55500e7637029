/* Stand-in for the AVOS cloud push and analytics SDK (no AVOS server is here); README.md lists it. */
package com.avos.avoscloud;

import android.util.Log;

public class AVOSCloud {
    static boolean gcmOpen;

    public static void setGcmOpen(boolean open) {
        gcmOpen = open;
        Log.i("AVOSCloud", "setGcmOpen " + open);
    }
}
