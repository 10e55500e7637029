package com.tortara.platform;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tortara.rome.AVOSReceiver;
import com.tortara.rome.MainAct;
import com.tortara.rome.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows each push that AVOSReceiver hands on, keeps its push hash for the next resume to report,
 * and releases the receiver's wake lock.
 */
public class UpLoadService extends IntentService {
	private static final int PUSH_NOTIFICATION_ID = 1;

	public UpLoadService() {
		super("UpLoadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// AVOS sends its JSON in com.avos.avoscloud.Data; GCM sends the text as extra "alert".
		String alert = intent.getStringExtra("alert");
		String data = intent.getStringExtra("com.avos.avoscloud.Data");
		try {
			if (data != null) {
				JSONObject json = new JSONObject(data);
				alert = json.optString("alert");
				if (!json.optString("push_hash").equals("")) {
					new AVOSReceiver().savePushHash(this, json.optString("push_hash"));
				}
			}
			if (alert != null && !alert.equals("")) {
				showNotification(this, PUSH_NOTIFICATION_ID, getString(R.string.app_name), alert);
			}
		} catch (JSONException e) {
			NDKPlatform.NDKPlatformLogs("UpLoadService bad push data : " + e.getMessage());
		}
		AVOSReceiver.completeWakefulIntent(intent);
	}

	/** A notification that opens the game when tapped. */
	public static void showNotification(Context context, int id, String title, String text) {
		Intent open = new Intent(context, MainAct.class);
		PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.sym_def_app_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}
}
