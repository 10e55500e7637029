package com.tortara.Render;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.tortara.rome.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the game as Android and a user do, and reads what reached the engine stand-in. */
public class Game {
    public static ActivityController<MainAct> controller;

    /** Launches on a device whose external storage is mounted. */
    public static MainAct launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(MainAct.class).create().start().resume();
        return controller.get();
    }

    /** Launch, OK on the permission dialog, the grant, then the GL surface's first frame size. */
    public static MainAct start() {
        MainAct act = launch();
        answerPermissions(act, PackageManager.PERMISSION_GRANTED);
        surfaceReady();
        return act;
    }

    public static void answerPermissions(MainAct act, int answer) {
        click(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        java.util.Arrays.fill(answers, answer);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(act.getApplication()).grantPermissions(asked);
        }
        act.onRequestPermissionsResult(0, asked, answers);
        idle();
    }

    public static void surfaceReady() {
        DisplayMetrics dm = MainAct.dipanMainAct.getResources().getDisplayMetrics();
        MainAct.surface.mRenderer.onSurfaceCreated(null, null);
        MainAct.surface.mRenderer.onSurfaceChanged(null, dm.widthPixels, dm.heightPixels);
    }

    public static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what should end the app, and checks that it calls System.exit. */
    @SuppressWarnings("removal")
    public static void expectExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not end");
        } catch (SecurityException e) {
            // System.exit was called
        } finally {
            System.setSecurityManager(before);
        }
    }

    public static List<String> engine() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YTEngine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Waits until the GL thread has run every event queued so far. */
    public static void sync() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MainAct.surface.queueEvent(done::countDown);
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the GL thread or a worker to hand the engine a line starting with prefix. */
    public static String await(String prefix) {
        return await(prefix, 1);
    }

    /** Waits for the engine to get a line starting with prefix for the count-th time. */
    public static String await(String prefix, int count) {
        for (int i = 0; i < 500; i++) {
            idle();
            int seen = 0;
            for (String line : engine()) {
                if (line.startsWith(prefix) && ++seen == count) {
                    return line;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("engine never got " + prefix + ", only " + engine());
    }
}
