/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookScreen;

import java.util.ArrayList;
import java.util.Collection;

/** Starts the login screen; its OK result carries the token and the granted permissions. */
public class LoginManager extends FacebookScreen<LoginResult> {
    public static final int REQUEST_CODE = 0xFB00;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_PERMISSIONS = "permissions";
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
        super(REQUEST_CODE);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    @Override
    protected LoginResult result(Intent data) {
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringArrayListExtra(EXTRA_PERMISSIONS));
        AccessToken.setCurrentAccessToken(token);
        return new LoginResult(token);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        start(activity, new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions)));
    }

    /**
     * This stub sends publish permissions through the read login unchecked, unlike the Facebook
     * SDK, which throws when a read permission is passed here.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logInWithReadPermissions(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
