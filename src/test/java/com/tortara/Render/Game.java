package com.tortara.Render;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.tortara.rome.MainAct;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the game as Android and a user do, and reads what reached the engine stand-in. */
public class Game {
    public static MainAct launch() {
        return Robolectric.buildActivity(MainAct.class).create().start().resume().get();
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

    public static List<String> engine() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YTEngine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Waits for the GL thread or a worker to hand the engine a line starting with prefix. */
    public static String await(String prefix) {
        for (int i = 0; i < 500; i++) {
            idle();
            for (String line : engine()) {
                if (line.startsWith(prefix)) {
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
