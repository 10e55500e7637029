/* Stand-in for the Google sign-in and Play Games layer (a sign-in service, not here); README.md lists it. */
package com.tortara.platform;

import android.content.Intent;

/** Only the lifecycle calls MainAct makes; with no sign-in service they do nothing. */
public class GUserSDKSignIn {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void Disconnect() {
    }

    public void onStop() {
    }
}
