/*
 * Schedules local notifications stored as one string in the slg_notice SharedPreferences file,
 * with entries "nid|when|text" joined by '&'. pushNotifi adds or replaces an entry. onDelayedTime
 * then shows and removes every due entry and arms one alarm broadcasting ACTION shortly after the
 * earliest remaining time, and onReceive repeats that pass. The static context g_this is set in
 * onReceive and pushNotifi and used by the other static methods, so it must be set first.
 */
package com.tortara.platform;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.tortara.rome.R;

import java.util.Vector;

public class RepeatTaskScheduler extends BroadcastReceiver {
	public static Context g_this;

	public static final String ACTION = "com.tortara.platform.RepeatTaskScheduler";
	@Override
	public void onReceive(Context context, Intent intent) {

		// Stores the receiving context for the static methods before rerunning the due-check pass.
		g_this = context;
		Log.i("onReceive:", intent.getAction());
		onDelayedTime();
	}

	/**
	 * Keeps a single pending alarm: an existing broadcast is found with FLAG_NO_CREATE and
	 * cancelled, then a new one fires at triggerTime in wall-clock milliseconds, waking the
	 * device.
	 */
	private static void setRepeatTasks(long triggerTime) {

		AlarmManager am = (AlarmManager) g_this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(g_this, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pending != null) {
			am.cancel(pending);
		}
		pending = PendingIntent.getBroadcast(g_this, 0, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
	}

	/** 提醒 */
	public static void onDelayedTime() {

		// -1 means no future entries remain, so no alarm is set.
		long nminTime = chechCanNotifiItem();
		if (nminTime > 0) {
			calcNextTimeLoop(nminTime);
		}

	}

	/** 延时执行时间, 时间为毫秒 */
	private static void calcNextTimeLoop(long nminTime) {

		// Fires 3000 ms after the earliest due time, so that entry is already due when the
		// receiver runs.
		setRepeatTasks(nminTime + 3000);
	}

	public static long chechCanNotifiItem() {

		Vector<SNotifiItem> notiv = new Vector<SNotifiItem>();
		Vector<SNotifiItem> v = getNotifiArray(g_this);

		int n = v.size();
		long nminTime = -1;
		// Walks backwards so that removing index i leaves the unvisited lower indices in place.
		for (int i = n - 1; i >= 0; i--) {
			SNotifiItem snf = v.get(i);

			long llocaltime = System.currentTimeMillis();

			if (snf.lwhen <= llocaltime) {

				notiv.add(snf);
				v.remove(i);
			} else {
				if (nminTime == -1) {

					nminTime = snf.lwhen;
				} else if (snf.lwhen < nminTime) {

					nminTime = snf.lwhen;
				}
			}
		}

		SNotifiItem snf;
		for (int i = 0; i < notiv.size(); i++) {

			snf = notiv.get(i);
			// While the slg_sign flag is "1" nothing is shown, but the due entries are still
			// removed from storage below.
			if(getNotice(SSharedSign,g_this).equals("1")){
				
				Log.i("SSharedSign:", "1");
				break;
			}
			if(checkIfMissingType(snf.nid,g_this)==1)
			{
				continue;
			}
			// Each notification is shown with id 0 rather than its own nid.
			showNotification(0, snf.snotitext);

		}

		setNotifiArray(g_this, v);

		return nminTime;
	}

	private static String SSHared = "slg_content";
	public static String SSharedSign = "slg_sign";
	public static String SMissingType = "slg_missing";
	public static String SIntoLuaType = "slg_intolua";
	public static String SNotifyEd = "slg_notifyed";
	public static String SMusicVolume = "slg_MusicVolume";
	public static String SCrashApp = "slg_SCrashApp";
	/**
	 * Returns 1 when ntype appears in the '|'-separated slg_missing list, for example 7 in "3|7";
	 * a non-numeric entry ends the scan with 0.
	 */
	public static int checkIfMissingType(int ntype,Context context){
		String content = getNotice(SMissingType,context);
		if(content.equals(""))
			return 0;
		
		try{
			
			String[] sArray = content.split("\\|");
			for(int i=0;i<sArray.length;i++)
			{
				int nType= Integer.parseInt(sArray[i]);
				if(nType==ntype)
					return 1;
			}
		}catch(NumberFormatException e)
		{
			
		}
		
		
		return 0;
		
	}
	public static void CloseNotifi(Context con,int close)
	{
		if(close==1)
		{
			setNotice(SSharedSign, con, "1");
		}
		else
		{
			setNotice(SSharedSign, con, "0");
		}
			
	}
	/** 展示推送 */
	public static void showNotification(int nid, String content) {
		Log.i("RepeatTaskScheduler", "showNotification:" + content);
		String stitle = g_this.getResources().getString(R.string.app_name);
		UpLoadService.showNotification(g_this, nid, stitle, content);
		
	}

	/** 清除推送 */
	public static void clearNotifi(Context con) {
		// Empties the stored list and the slg_notifyed value, then cancels every notification
		// already shown.
		setNotice(SSHared, con, "");
		setNotice(SNotifyEd, con, "");
		NotificationManager mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	/** 加入推送 */
	public static void pushNotifi(Context con, String str) {

		g_this = con;
		SNotifiItem pushSNF = stringToSNotifiItem(str);
		if (pushSNF == null)
			return;

		Vector<SNotifiItem> v = getNotifiArray(con);
		for (int i = 0; i < v.size(); i++) {
			SNotifiItem snf = v.get(i);
			if (snf.nid == pushSNF.nid) {

				v.remove(i);
				break;
			}
		}
		// The delay is in seconds: "5|60|Hello" pushed at time T is stored as due at T + 60000 ms;
		// a delay of 0 or less only removes an entry with the same nid.
		if (pushSNF.lwhen > 0) {

			long lwhen = System.currentTimeMillis() + pushSNF.lwhen * 1000;
			pushSNF.lwhen = lwhen;
			v.add(pushSNF);
		}

		setNotifiArray(con, v);

		onDelayedTime();
	}

	private static SNotifiItem stringToSNotifiItem(String str) {

		// Parses "nid|when|text"; with two fields the text is empty, fields past the third are
		// ignored, and fewer fields or non-numeric numbers give null.
		String[] sArray2 = str.split("\\|");
		try {

			if (sArray2.length >= 3) {

				SNotifiItem snf = new SNotifiItem();

				snf.nid = Integer.parseInt(sArray2[0]);
				snf.lwhen = Long.parseLong(sArray2[1]);
				snf.snotitext = sArray2[2];

				return snf;
			}
			else if(sArray2.length >= 2){
				SNotifiItem snf = new SNotifiItem();
				snf.nid = Integer.parseInt(sArray2[0]);
				snf.lwhen = Long.parseLong(sArray2[1]);
				snf.snotitext = "";
				return snf;
			}
		} catch (NumberFormatException e) {

		}
		return null;
	}

	private static void setNotifiArray(Context con, Vector<SNotifiItem> v) {

		String str = "";

		// Joins entries with '&', which getNotifiArray splits on when reading back.
		for (int i = 0; i < v.size(); i++) {

			if (i > 0) {
				str += "&";
			}
			SNotifiItem snf = v.get(i);
			str += snf.toStr();
		}

		setNotice(SSHared, con, str);

	}

	private static Vector<SNotifiItem> getNotifiArray(Context con) {
		Vector<SNotifiItem> v = new Vector<SNotifiItem>();
		String str = getNotice(SSHared, con);
		if (str.equals(""))
			return v;

		String[] sArray1 = str.split("&");
		if (sArray1.length > 0) {

			for (int i = 0; i < sArray1.length; i++) {

				SNotifiItem sNF = stringToSNotifiItem(sArray1[i]);
				if (sNF != null) {
					v.add(sNF);
				}
			}
		}

		return v;
	}

	/** share preferences */
	public static String getNotice(String type, Context con) {
		final int _sdkLevel = Build.VERSION.SDK_INT;
		String caches = "slg_notice";
		SharedPreferences prefers = con.getSharedPreferences(caches, (_sdkLevel > 8) ? Context.MODE_MULTI_PROCESS : 0);
		String value = prefers.getString(type, "");

		if (value == null || value.equals(""))
			return "";

		return value;
	}

	public static void setNotice(String type, Context con, String value) {
		final int _sdkLevel = Build.VERSION.SDK_INT;
		String caches = "slg_notice";
		SharedPreferences prefers = con.getSharedPreferences(caches, (_sdkLevel > 8) ? Context.MODE_MULTI_PROCESS : 0);
		SharedPreferences.Editor editor = prefers.edit();
		editor.putString(type, value);
		editor.commit();
	}

}
