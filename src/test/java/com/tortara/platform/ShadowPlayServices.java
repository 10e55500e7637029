/*
 * Robolectric shadow of GooglePlayServicesUtilLight.isGooglePlayServicesAvailable. While answer is
 * non-null that value is returned, and PurchasingTest sets 0, meaning available; otherwise the
 * call goes through Real to the class's own static method.
 */
package com.tortara.platform;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Lets a test say that Play services are there (until it sets null again); otherwise the real check answers. */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
    public static Integer answer;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return answer != null ? answer : reflector(Real.class).isGooglePlayServicesAvailable(context, minApkVersion);
    }

    @ForType(GooglePlayServicesUtilLight.class)
    interface Real {
        @Static
        @Direct
        int isGooglePlayServicesAvailable(Context context, int minApkVersion);
    }
}
