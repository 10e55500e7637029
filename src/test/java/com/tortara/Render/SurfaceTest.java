/*
 * Robolectric tests that drive the game the way the engine and a user would. Each test starts the
 * activity through Game, calls the static engine-facing methods of DipanGLSurfaceView and
 * NDKPlatform, and then checks dialogs, views and the lines logged under the YTEngine tag. Work
 * that reaches the engine on the GL thread or a worker is awaited with Game.sync or Game.await
 * before any assertion.
 */
package com.tortara.Render;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.tortara.platform.NDKPlatform;
import com.tortara.rome.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {
    /**
     * Fakes a connected active network of the given type, which is what isWifiEnabled reads.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) MainAct.dipanMainAct.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Idles the main looper first, so a dialog posted by the call before is already shown.
     */
    private static String message() {
        return shadowOf(Game.dialog()).getMessage().toString();
    }

    @Test
    public void inputBoxOverTheGame() {
        Game.start();
        DipanGLSurfaceView.NdkCreateInput(1, 1, 0, "", 20, Color.WHITE, 0, 10, 20, 300, 60, "abc", "name", 5, 1);
        Game.idle();
        assertEquals("name", DipanGLSurfaceView.et.getHint().toString());
        assertEquals(20, DipanGLSurfaceView.params.topMargin);
        // Input past the limit is cut. "abcdefg" reaches the engine and NdkGetInput as "abcde",
        // its first five characters.
        DipanGLSurfaceView.et.setText("abcdefg");
        Game.await("nativeInputRect 1 0 0 abcde");
        // Both flag values return the trimmed text; the assertion after them shows the box itself
        // is left empty.
        assertEquals("abcde", DipanGLSurfaceView.NdkGetInput(1, 0, "1"));
        assertEquals("abcde", DipanGLSurfaceView.NdkGetInput(1, 0, "0"));
        assertEquals("", DipanGLSurfaceView.et.getText().toString());
        // Moves and refills the existing box: the top margin becomes 6 and the text "new".
        DipanGLSurfaceView.NdkResetInput(1, 3, 5, 6, 100, 40, "new");
        Game.idle();
        assertEquals("new", DipanGLSurfaceView.et.getText().toString());
        assertEquals(6, DipanGLSurfaceView.params.topMargin);
        // Losing focus reports the text with code 2, where typing reported code 1.
        DipanGLSurfaceView.et.getOnFocusChangeListener().onFocusChange(DipanGLSurfaceView.et, false);
        Game.await("nativeInputRect 2 0 0 new");
        // This call removes the box entirely, so et becomes null.
        DipanGLSurfaceView.NdkResetInput(1, 1, 0, 0, 0, 0, "");
        Game.idle();
        assertNull(DipanGLSurfaceView.et);
    }

    @Test
    public void inputBoxTypes() {
        Game.start();
        // Each row holds two creation arguments, then the argument placed seventh, then the
        // inputType the box must get. For example, 2 gives a password field and 4 gives a number
        // field.
        int[][] cases = {{2, 0, 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD},
                {1, 7, 0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}, {1, 4, 0, InputType.TYPE_CLASS_NUMBER},
                {1, 0, 1, InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT}};
        for (int[] c : cases) {
            DipanGLSurfaceView.NdkCreateInput(1, c[0], c[1], "", 20, Color.WHITE, c[2], 0, 0, 300, 60, "", "", 0, 1);
            Game.idle();
            assertEquals(c[3], DipanGLSurfaceView.et.getInputType());
        }
    }

    @Test
    public void keyboardOnTheSurfaceTypesIntoTheEngine() {
        Game.start();
        // Shows the soft keyboard over the surface itself; the assertions below show this call
        // selects number input and the send action.
        DipanGLSurfaceView.IMMControl(2, 6, 0);
        Game.idle();
        InputMethodManager imm = (InputMethodManager) MainAct.dipanMainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        InputConnection ic = MainAct.surface.onCreateInputConnection(info);
        assertEquals(EditorInfo.TYPE_CLASS_NUMBER, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions);
        // Commit, DEL key, ENTER key, delete and editor action must reach the engine as codes 0,
        // 1, 2, 1 and 2, in that order.
        ic.commitText("hi", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.deleteSurroundingText(1, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
        // Text reaches the engine on the GL thread, so the queue is drained before the log is
        // read.
        Game.sync();
        // endsWith is used because startup lines come before these five.
        assertTrue(String.join("\n", Game.engine()).endsWith(
                "nativeInsertText hi|0\nnativeInsertText |1\nnativeInsertText |2\nnativeInsertText |1\nnativeInsertText |2"));
    }

    @Test
    public void networkQuitAndDownloadErrorAlerts() {
        Game.start();
        DipanGLSurfaceView.AlertBox(1, 0, 0, 0, "");
        assertEquals(MainAct.dipanMainAct.getString(com.tortara.rome.R.string.NetworkError), message());
        Game.click(BUTTON_POSITIVE);
        Game.await("nativeAlertOK 1 0 |");
        // Type 4 asks before quitting. The second call, with second argument 1, exits as soon as
        // the main looper runs, without a dialog.
        DipanGLSurfaceView.AlertBox(4, 0, 0, 0, "");
        assertEquals("Quit the game?", message());
        Game.click(BUTTON_POSITIVE);
        DipanGLSurfaceView.AlertBox(4, 1, 0, 0, "");
        Game.expectExit(Game::idle);
        // Type 5 ends the app when OK is clicked, and the GL context is cleared for the engine.
        DipanGLSurfaceView.AlertBox(5, 0, 0, 0, "");
        assertEquals("Download files error", message());
        Game.expectExit(() -> Game.click(BUTTON_POSITIVE));
        Game.await("nativeOpenglClear");
    }

    @Test
    public void largeDownloadsOnMobileDataAreConfirmed() {
        Game.start();
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(DipanGLSurfaceView.CONNECT_MOBILE, DipanGLSurfaceView.isWifiEnabled());
        // Sizes are in bytes: 600 × 1024 shows as 600KB, and 3 × 1024 × 1024 + 1024 shows as 3MB,
        // with the kilobyte left over dropped.
        DipanGLSurfaceView.AlertBox(2, 600 * 1024, 0, 0, "");
        assertTrue(message().endsWith("download 600KB"));
        DipanGLSurfaceView.AlertBox(2, 3 * 1024 * 1024 + 1024, 0, 0, "");
        assertTrue(message().endsWith("download 3MB"));
        Game.click(BUTTON_POSITIVE);
        Game.await("nativeAlertOK 2 0 |");
        // The log is cleared, so the count below counts only the two requests that follow.
        ShadowLog.clear();
        DipanGLSurfaceView.AlertBox(2, 100 * 1024, 0, 0, "");
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(DipanGLSurfaceView.CONNECT_WIFI, DipanGLSurfaceView.isWifiEnabled());
        DipanGLSurfaceView.AlertBox(2, 600 * 1024, 0, 0, "");
        Game.sync();
        // Two lines expect both the 100 KB request on mobile data and the 600 KB one on Wi-Fi to
        // reach the engine without waiting for a click.
        assertEquals(2, Game.engine().size());
    }

    @Test
    public void versionCheckAgainstTheUpdateCode() {
        Game.start();
        // Both this content and the empty one reach the engine directly as type 3 answers, without
        // showing a dialog.
        DipanGLSurfaceView.AlertBox(3, 0, 0, 0, "v^0.5*m^0.1*a^http://127.0.0.1:1/a.apk");
        DipanGLSurfaceView.AlertBox(3, 0, 0, 0, "");
        Game.sync();
        assertEquals(2, Game.engine().stream().filter(l -> l.startsWith("nativeAlertOK 3")).count());
        DipanGLSurfaceView.AlertBox(3, 0, 0, 0, "v^1.5*m^0.5*a^http://127.0.0.1:1/a.apk");
        assertEquals("Later", Game.dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        // With these values the prompt is forced: it cannot be cancelled, and no negative button
        // is set, so its text is empty.
        DipanGLSurfaceView.AlertBox(3, 0, 0, 0, "v^2*m^1.5*a^http://127.0.0.1:1/a.apk");
        assertFalse(shadowOf(Game.dialog()).isCancelable());
        assertEquals(0, Game.dialog().getButton(BUTTON_NEGATIVE).getText().length());
    }

    @Test
    public void updatePromptDownloadsAndInstallsTheApk() throws Exception {
        // A local server on a free port serves the four-byte body "APK!" as the download.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("APK!".getBytes());
            ex.close();
        });
        server.start();
        try {
            Game.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
            // Force flag "1" adds Later, which answers the engine with type 3 and code 0.
            NDKPlatform.CallConentToSocial(8, "1|" + url + "|Update|Get the new version.");
            assertEquals("Get the new version.", message());
            Game.click(BUTTON_NEGATIVE);
            Game.await("nativeAlertOK 3 0 |");
            // Force flag "0" offers Download only, which starts the download on a worker thread.
            NDKPlatform.CallConentToSocial(8, "0|" + url + "|Update|Get the new version.");
            Game.click(BUTTON_POSITIVE);
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NewSGCard.apk");
            Intent install = null;
            // Polls up to 500 × 10 ms, about five seconds, for the install intent, skipping any
            // other started activity.
            for (int i = 0; i < 500 && (install == null || !Intent.ACTION_VIEW.equals(install.getAction())); i++) {
                Thread.sleep(10);
                install = shadowOf(MainAct.dipanMainAct).getNextStartedActivity();
            }
            assertEquals("APK!", new String(Files.readAllBytes(apk.toPath())));
            // The install intent opens the downloaded file with the APK MIME type.
            assertEquals("file:///sdcard/Download/NewSGCard.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void timerTicksTheEngineWhileOn() {
        Game.start();
        DipanGLSurfaceView.TimerControl(1);
        // Two seconds of main-looper time with the timer on give two ticks, one a second. Five
        // more seconds with it off add none.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        DipanGLSurfaceView.TimerControl(0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Game.sync();
        assertEquals(2, Game.engine().stream().filter(l -> l.equals("nativeTimerCome")).count());
    }

    @Test
    public void engineServices() {
        MainAct act = Game.start();
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(DipanGLSurfaceView.CONNECT_WIFI, DipanGLSurfaceView.isWifiEnabled());
        assertEquals(10.0, DipanGLSurfaceView.GetMemory(0), 0.001);
        assertEquals(8, DipanGLSurfaceView.getVersionCode(act));
        // Each UTF-8 byte is written as two hex digits with spaces between: "AB" gives 41 42, and
        // U+4E2D gives E4 B8 AD.
        assertEquals("41 42 E4 B8 AD", DipanGLSurfaceView.str2HexStr("AB\u4e2d"));
        DipanGLSurfaceView.renderscreen();
        MainAct.surface.MemoryWarning(2);
        MainAct.surface.OpenglClear();
        Game.await("nativeOpenglClear");
        assertTrue(Game.engine().contains("nativeMemoryWarning 2"));
    }

    @Test
    public void screenshots() {
        Game.start();
        // Every GL call on this proxy is treated as glReadPixels: argument 6, the pixel buffer, is
        // filled with 0xFF0000FF.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            IntBuffer pixels = (IntBuffer) a[6];
            while (pixels.hasRemaining()) {
                pixels.put(0xFF0000FF);
            }
            return null;
        });
        // Arming takes no picture yet; the next drawn frame is captured.
        MainAct.surface.setScreenshotOn();
        assertNull(MainAct.surface.getScreenshot());
        MainAct.surface.mRenderer.onDrawFrame(gl);
        Bitmap shot = MainAct.surface.getScreenshot();
        // The surface converts the read pixels to Android's colour order, so 0xFF0000FF reads back
        // as Color.RED.
        assertEquals(Color.RED, shot.getPixel(0, 0));
        // A screenshot is handed out once, and a second read returns null.
        assertNull(MainAct.surface.getScreenshot());
        String png = MainAct.makeScreenShot();
        // makeScreenShot returns the path of a PNG file, which must not be empty.
        assertTrue(png, new File(png).length() > 0);
    }
}
