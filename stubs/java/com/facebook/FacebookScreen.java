/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * A Facebook screen (login, share, game request) started for a result on the activity. Its
 * result comes back through CallbackManager.onActivityResult: OK gives onSuccess, an "error"
 * extra gives onError, anything else onCancel.
 */
public abstract class FacebookScreen<RESULT> {
    public static final String EXTRA_ERROR = "error";
    private final int requestCode;

    protected FacebookScreen(int requestCode) {
        this.requestCode = requestCode;
    }

    protected abstract RESULT result(Intent data);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(result(data));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    protected void start(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }
}
