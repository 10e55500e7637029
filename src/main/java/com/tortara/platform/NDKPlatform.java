package com.tortara.platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.tortara.Render.DipanGLSurfaceView;
import com.tortara.rome.MainAct;
import com.tortara.rome.R;

/**
 * The engine's platform bridge: the settings the Java layer reads, the calls the engine receives,
 * and the calls the engine makes into the platform.
 */
public class NDKPlatform {
	private static final String TAG = "NDKPlatform";

	// The update list and the purchase check are served from this machine.
	public static String updateTxtUrl = "http://127.0.0.1:8080/update/version.txt";
	public static String updateTxtUrlTest = "http://127.0.0.1:8080/update/version_test.txt";
	public static String PurchasingVerifyUrl = "http://127.0.0.1:8080/purchasing/verify";
	public static String gameId = "1";
	// The Play Store's licence key of the game; it is not made here.
	public static String GooglePlayPublicKey = "";
	// 1 while the engine waits for the tester's server choice.
	public static int m_nIsNeedWaitChooseServer = 0;

	public static native void nativePlatLogs(String logs);

	public static native void SendToEngineSocialtoLua(int type, int result, String content, int flag);

	public static native void NDKPlatformAppOnPause(int paused);

	public static native void NDKPlatformInit();

	/** Logs through android.util.Log only, so receivers and services can use it without the engine. */
	public static void NDKPlatformLogs(String logs) {
		Log.i(TAG, logs);
	}

	/**
	 * type 8 is the update prompt, "force|url|title|message": "0" must download, "1" may also go
	 * on with the current version. Other types are only logged.
	 */
	public static void CallConentToSocial(int type, final String content) {
		NDKPlatformLogs("CallConentToSocial " + type + " " + content);
		if (type != 8) {
			return;
		}
		final String[] parts = content.split("\\|");
		if (parts.length < 4) {
			return;
		}
		MainAct.dipanMainAct.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainAct.dipanMainAct)
						.setTitle(parts[2]).setMessage(parts[3]).setCancelable(false)
						.setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								DipanGLSurfaceView.beginDownload(parts[1]);
							}
						});
				if (parts[0].equals("1")) {
					builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainAct.surface.AppAlertOK(3, 0, "");
						}
					});
				}
				builder.show();
			}
		});
	}
}
