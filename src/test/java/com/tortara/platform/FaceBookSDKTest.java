/*
 * Drives the static FaceBookSDK entry points inside a Robolectric activity and checks the status
 * lines they send to the engine, each shaped "SendToEngineSocialtoLua <code> <0|1> <text>|<flag>".
 * Screens the SDK starts, such as login, game request and share, are answered by hand through
 * answer(), which feeds a result back to the activity's onActivityResult. Graph replies are set
 * per path with GraphRequest.setResponse; a path with no reply set reports that no Graph server is
 * reachable. Each test starts a fresh MainAct, and the @After logout keeps an access token from
 * carrying over to the next test.
 */
package com.tortara.platform;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookScreen;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.tortara.Render.Game;
import com.tortara.rome.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceBookSDKTest {
    /**
     * The activity from Game.start(); its shadow records every activity the SDK starts, and it
     * receives the faked results.
     */
    private MainAct act;

    @Before
    public void start() {
        act = Game.start();
    }

    @After
    public void logOut() {
        FaceBookSDK.logoutFacebookSDK();
    }

    /** The screen the SDK started, answered as a user would. */
    private void answer(String action, int requestCode, int resultCode, Intent data) {
        // Started activities with any other action are skipped until the wanted one turns up; if
        // none matches, started ends up null and getAction() throws, which fails the test.
        Intent started;
        do {
            started = shadowOf(act).getNextStartedActivity();
        } while (!action.equals(started.getAction()));
        // The result goes in under the SDK's own request code, as the platform would deliver it,
        // and Game.idle() is called before the caller checks the engine.
        act.onActivityResult(requestCode, resultCode, data);
        Game.idle();
    }

    private void login(String... permissions) {
        // A successful login carries token "token" and the given permissions; login() with no
        // arguments grants an empty permission list.
        answer(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "token")
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions))));
    }

    private static void expect(String line) {
        Game.idle();
        // The engine's whole recorded output is the assertion message, so a failing expect shows
        // every line that was sent.
        assertTrue(Game.engine().toString(), Game.engine().contains("SendToEngineSocialtoLua " + line));
    }

    @Test
    public void loginThenProfile() {
        // Before any login, code 99 reports 0 with "no accessToken"; after login() the same check
        // reports 1 "loggedin".
        FaceBookSDK.checkFacebookInit();
        expect("99 0 no accessToken|1");
        login("email");
        expect("99 1 loggedin|1");
        FaceBookSDK.loginFacebookSDK();
        // With a token but no /me reply the profile call fails under code 100; once a reply is
        // set, the same call reports the JSON's id and name.
        expect("100 0 No Graph server is reachable for /me|1");
        GraphRequest.setResponse("/me", "{\"id\":\"7\",\"name\":\"Ann\"}");
        FaceBookSDK.loginFacebookSDK();
        expect("100 1 7|0|Ann|1");
        FaceBookSDK.logoutFacebookSDK();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aRequestWithoutTokenLogsInThenRunsAgain() {
        GraphRequest.setResponse("/me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"A\"},{\"id\":\"2\",\"name\":\"B\"}]}");
        // With no token, requestPlayedFriends opens the login screen first; after login it runs
        // again and reports each friend as "id|name", joined by commas.
        FaceBookSDK.requestPlayedFriends();
        login();
        expect("103 1 1|A,2|B|1");
        assertTrue(Game.engine().contains("nativePlatLogs suid : 1|A,2|B"));
    }

    @Test
    public void aLoginCancelledOrFailedIsReportedUnderItsRequest() {
        FaceBookSDK.requestGameInvite("1,2|Hi|askfor|obj");
        // A cancelled login is reported under the invite's code 104; an OK result carrying
        // EXTRA_ERROR is reported under the friends code 103 with the error text.
        answer(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        expect("104 0 Cancel|0");
        FaceBookSDK.requestPlayedFriends();
        answer(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(FacebookScreen.EXTRA_ERROR, "denied"));
        expect("103 0 facebook Error : denied|0");
    }

    @Test
    public void badParametersAreRefusedBeforeAnyLogin() {
        // An invite with three fields instead of four, a publish with empty fields and a link with
        // two fields are all refused before any login.
        FaceBookSDK.requestGameInvite("1|Hi|askfor");
        expect("104 0 param error|1");
        FaceBookSDK.requestPublishNoDialog("msg||");
        expect("108 0 param error|1");
        FaceBookSDK.requestShareLink("a|b");
        expect("109 0 param error|0");
        // Drains every started activity to prove that no login screen was opened by the refused
        // calls.
        for (Intent started; (started = shadowOf(act).getNextStartedActivity()) != null; ) {
            assertNotEquals(LoginManager.ACTION_LOGIN, started.getAction());
        }
    }

    @Test
    public void requestsAndSharesWithAToken() {
        FaceBookSDK.checkFacebookInit();
        login();
        FaceBookSDK.requestGameInvite("1,2|Hi|askfor|obj");
        answer(GameRequestDialog.ACTION_GAME_REQUEST, GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        expect("104 1 succ|1");
        FaceBookSDK.requestShareLink("a|b|http://127.0.0.1/x");
        answer(ShareDialog.ACTION_SHARE, ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        expect("109 0 cancle|0");
        // With invalid image data refused, a path that cannot be decoded reports "photo path
        // error", while the empty path reaches the share dialog.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        FaceBookSDK.requestSharePhoto("/no/such.png");
        expect("106 0 photo path error|0");
        FaceBookSDK.requestSharePhoto("");
        answer(ShareDialog.ACTION_SHARE, ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        expect("106 1 succ|0");
        // The first publish, made without publish_actions, opens a login; login() grants that
        // permission, and the second publish, now with a /me/feed reply, succeeds.
        FaceBookSDK.requestPublishNoDialog("msg|0|0");
        login("publish_actions");
        GraphRequest.setResponse("/me/feed", "{\"id\":\"p1\"}");
        FaceBookSDK.requestPublishNoDialog("msg|0|0");
        expect("108 1 succ|1");
    }
}
