/* Stand-in for the AVOS cloud push and analytics SDK (no AVOS server is here); README.md lists it. */
package com.avos.avoscloud;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** The push service: empty here. It remembers the activity that pushes open. */
public class PushService extends Service {
    static Class<? extends Activity> defaultCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultCallback = cls;
        Log.i("PushService", "setDefaultPushCallback " + cls.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
