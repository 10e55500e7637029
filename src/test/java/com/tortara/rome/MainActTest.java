/*
 * Tests MainAct through the Game helpers: permission dialogs at launch, the string that starts the
 * update view, touch and back-key forwarding, lifecycle calls, crash reporting, the testers'
 * server choice and the static storage helpers. Most checks read the lines recorded for the
 * engine, or Robolectric's log.
 */
package com.tortara.rome;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.MotionEvent;

import com.tortara.Render.Game;
import com.tortara.platform.NDKPlatform;
import com.tortara.platform.RepeatTaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    private static String engineText() {
        // Joining the lines lets a check require several engine calls in a row and in order.
        return String.join("\n", Game.engine());
    }

    @Test
    public void deniedPermissionsAreExplainedThenTheGameGoesOn() {
        // Game.launch stops at the permission explanation, before NDKPlatformInit; a denial brings
        // up access_denied, and the engine only initialises after that dialog is confirmed.
        MainAct act = Game.launch();
        assertEquals("The game needs access to: phone state, storage", shadowOf(Game.dialog()).getMessage());
        assertFalse(Game.engine().contains("NDKPlatformInit"));
        Game.answerPermissions(act, PackageManager.PERMISSION_DENIED);
        assertEquals(act.getString(R.string.access_denied), shadowOf(Game.dialog()).getMessage());
        Game.click(BUTTON_POSITIVE);
        assertTrue(Game.engine().contains("NDKPlatformInit"));
        // With permissions denied, the save path is the app's private files directory with a
        // trailing "/".
        assertEquals(act.getFilesDir().getPath() + "/", MainAct.getCurDataSavePath());
    }

    @Test
    public void theLoadViewFollowsTheStoredState() {
        MainAct act = Game.start();
        RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SMusicVolume, act, "0.5");
        ShadowLog.clear();
        Game.surfaceReady();
        String update = Game.await("nativeStartUpdate");
        // A stored volume of 0.5 is passed with two decimals, as "0.50". The version entry holds 3
        // until an md5_data value is stored, after which "ab12" takes its place.
        assertTrue(update, update.contains("Volume=\"0.50\""));
        assertTrue(update, update.contains("version.txt|3|"));
        act.getSharedPreferences("md5_pre", 0).edit().putString("md5_data", "ab12").commit();
        ShadowLog.clear();
        Game.surfaceReady();
        assertTrue(Game.await("nativeStartUpdate").contains("version.txt|ab12|"));
    }

    @Test
    public void touchesReachTheEngine() {
        Game.start();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL};
        for (int i = 0; i < actions.length; i++) {
            // Each event is offset by i, so DOWN at (10,20) reaches the engine as code 2, MOVE as
            // 8192, and both UP and CANCEL as 4.
            MainAct.surface.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10 + i, 20 + i, 0));
        }
        // Waiting for the last event first ensures all four have arrived before their order is
        // checked.
        Game.await("nativeHandleTouches 4 0 13.0 23.0");
        assertTrue(engineText().contains("nativeHandleTouches 2 0 10.0 20.0\nnativeHandleTouches 8192 0 11.0 21.0\n"
                + "nativeHandleTouches 4 0 12.0 22.0\nnativeHandleTouches 4 0 13.0 23.0"));
    }

    @Test
    public void backKeyGoesToTheEngineOrAsksBeforeQuitting() {
        final MainAct act = Game.start();
        // Before SIntoLuaType is "1", back goes to the engine as code 1048576 at (0,0); afterwards
        // it asks before quitting.
        act.onBackPressed();
        Game.await("nativeHandleTouches 1048576 0 0.0 0.0");
        RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SIntoLuaType, act, "1");
        act.onBackPressed();
        AlertDialog quit = Game.dialog();
        assertEquals("Quit the game?", shadowOf(quit).getMessage());
        // The positive button dismisses the dialog and the game keeps running; the negative one
        // exits.
        Game.click(BUTTON_POSITIVE);
        assertFalse(quit.isShowing());
        act.onBackPressed();
        Game.expectExit(() -> Game.click(BUTTON_NEGATIVE));
    }

    @Test
    public void pauseResumeAndStartReachTheEngine() {
        MainAct act = Game.start();
        ShadowLog.clear();
        Game.controller.pause();
        // SSharedSign is "0" while paused and "1" once resumed, and the engine gets
        // NDKPlatformAppOnPause 1 and then 0.
        assertEquals("0", RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SSharedSign, act));
        Game.controller.resume();
        assertEquals("1", RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SSharedSign, act));
        assertEquals("NDKPlatformAppOnPause 1\nNDKPlatformAppOnPause 0", engineText());
        Game.controller.pause().stop().start();
        // Across pause, stop and start, exactly one AVAnalytics line is logged.
        assertEquals(1, ShadowLog.getLogsForTag("AVAnalytics").size());
    }

    @Test
    public void aCrashIsSavedThenHandedToTheEngineOnce() {
        MainAct act = Game.start();
        // The default handler stores the trace under SCrashApp; the next resume sends it to the
        // engine, and a later resume sends nothing more.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SCrashApp, act).startsWith("java.lang.IllegalStateException: boom"));
        Game.controller.pause().resume();
        assertTrue(engineText().contains("nativePlatLogs java.lang.IllegalStateException: boom"));
        ShadowLog.clear();
        Game.controller.pause().resume();
        assertFalse(engineText().contains("nativePlatLogs"));
    }

    @Test
    public void testersChooseTheServer() throws Exception {
        // A test.txt file under gametrendlogs on external storage turns on the server choice: the
        // flag is 1 and a list dialog opens, and its item 2 sends the test update URL.
        File test = new File(Environment.getExternalStorageDirectory(), "gametrendlogs/test.txt");
        test.getParentFile().mkdirs();
        test.createNewFile();
        Game.start();
        assertEquals(1, NDKPlatform.m_nIsNeedWaitChooseServer);
        NDKPlatform.m_nIsNeedWaitChooseServer = 0;
        shadowOf(Game.dialog()).clickOnItem(2);
        Game.await("nativeAlertOK 1 1 http://127.0.0.1:8080/update/version_test.txt|__test_yt_");
    }

    @Test
    public void storageForTheEngine() {
        MainAct act = Game.start();
        MainAct.saveXMLData("cfg", "name", "Ann");
        MainAct.saveXMLInt("cfg", "level", 7);
        assertEquals("Ann", MainAct.readXMLData("cfg", "name"));
        assertEquals(7, MainAct.readXMLInt("cfg", "level"));
        // Keys that are missing read back as "" and as 0.
        assertEquals("", MainAct.readXMLData("cfg", "none"));
        assertEquals(0, MainAct.readXMLInt("cfg", "none"));
        assertEquals(act.getFilesDir().getPath(), MainAct.getPrivateDataPath());
        // After Game.start, unlike the denied case above, the save path is under gametrendlogs on
        // external storage, while the private path has no trailing "/".
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/gametrendlogs/com.tortara.rome/",
                MainAct.getCurDataSavePath());
        MainAct.printStackTrace(new IllegalStateException("trace"));
        // printStackTrace writes more than two lines under its tag.
        assertTrue(ShadowLog.getLogsForTag("printStackTrace").size() > 2);
    }
}
