/*
 * Receives push broadcasts from GCM and from the cloud push service and reads a numeric type from
 * each, either from a string extra or from the JSON data extra. It then drops the message,
 * forwards it to UpLoadService under a wake lock, or records it as an app-open event.
 * Connectivity, boot and unlock broadcasts only restart PushService and skip all of that. Push
 * hashes are kept as one pipe-joined string in RepeatTaskScheduler's notice storage: savePushHash
 * appends to it, and PushOpenedHash reports each stored hash as opened and then empties it.
 */
package com.tortara.rome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.PushService;
import com.tortara.platform.NDKPlatform;
import com.tortara.platform.RepeatTaskScheduler;
import com.tortara.platform.UpLoadService;

import org.json.JSONException;
import org.json.JSONObject;

public class AVOSReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "AVOSReceiver";
	private static String SSavetype = "parsepush_hash";

	@Override
	public void onReceive(Context context, Intent intent) {
		String saction = intent.getAction();
        // 1000 is the fallback used when neither source yields a parseable integer, and it then
        // passes through the same checks below as a parsed value.
        int type=1000;
		try {
			if (intent.getExtras() != null) {
				Log.d(TAG, "Get Broadcat=" + intent.getExtras().toString() + " Action=" + saction);
			} else {
				Log.d(TAG, "Get Broadcat Action=" + saction);
			}
			// A null action makes equals throw, and the NullPointerException handler at the end of
			// the method catches and logs that.
			if (saction.equals("com.google.android.c2dm.intent.RECEIVE")){
                String strType = intent.getStringExtra("type");
                if(strType==null){
			        Log.d(TAG, "type get failed!");
                }
                else{
                    try {
                        type=Integer.parseInt(strType);
                    }
                    catch(NumberFormatException e){
                        Log.d(TAG, "type get failed!");
                    }
                }
            }
 	        else if (saction.equals("com.avos.RECEIVE")) {
				// Malformed JSON in the data extra throws JSONException, which ends processing in
				// the outer handler; a missing or non-numeric type field only leaves type at 1000.
				String jsontitle = intent.getExtras().getString("com.avos.avoscloud.Data");
				JSONObject json = new JSONObject(jsontitle);
                try {
            	    if (json.has("type")) { 
		                // Converting through toString accepts both a JSON number and a numeric
		                // string, e.g. 5 and "5" both give type 5.
		                type = Integer.parseInt(json.get("type").toString());
                    }
                }
                catch(NumberFormatException e){
			        Log.d(TAG, "type get failed!");
			        NDKPlatform.NDKPlatformLogs("type get failed");
                }
			} else if (saction.equals("android.net.conn.CONNECTIVITY_CHANGE") || saction.equals("android.intent.action.BOOT_COMPLETED")
					|| saction.equals("android.intent.action.USER_PRESENT")) {
				context.startService(new Intent(context, PushService.class));
				return;
			} else {
				Log.d(TAG, "action not fit any one.drop message = " + saction);
				return;
			}
            // This extra travels with the intent that is forwarded to UpLoadService below.
            intent.putExtra("com.avoscloud.push", 1);
			Log.d(TAG, "type = " + type); 
            // The order of checks matters: the missing-type check wins first, then a shared flag
            // not equal to "1" forwards every type, and only when it is "1" is the open tracked,
            // with type 9998 also forwarded.
            if(RepeatTaskScheduler.checkIfMissingType(type,context) == 1){
			    Log.d(TAG, "json missing type .give up"); 
            }
			else if(!RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SSharedSign, context).equals("1")){
			    ComponentName comp = new ComponentName(context.getPackageName(), UpLoadService.class.getName());
			    // startWakefulService holds a wake lock for the forwarded intent until it is
			    // released, so the device stays awake while UpLoadService handles the push.
			    startWakefulService(context, intent.setComponent(comp));
            }
            else{
			    AVAnalytics.trackAppOpened(intent);
			    if (type==9998) {
				    ComponentName comp = new ComponentName(context.getPackageName(), UpLoadService.class.getName());
				    startWakefulService(context, intent.setComponent(comp));
			    }
            }
		} catch (JSONException e) {
            Log.w(TAG, "json send exception : " + e.getMessage());
		} catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException : " + e.getMessage());
		}
	}


	/**
	 * The '|' separator is added only when a list already exists, so "" plus "a" gives "a", and
	 * "a" plus "b" then gives "a|b".
	 */
	public void savePushHash(Context context, String spush) {
		String hashes = RepeatTaskScheduler.getNotice(SSavetype, context);
		if (!hashes.equals("")) {
			hashes = hashes + "|";
		}
		hashes = hashes + spush;
		RepeatTaskScheduler.setNotice(SSavetype, context, hashes);
	}


	/**
	 * Each stored hash is wrapped in a {"push_hash":...} data extra and sent to trackAppOpened one
	 * at a time. The list is cleared afterwards so the same hash is not reported again; MainAct
	 * calls this on every resume after setup.
	 */
	public static void PushOpenedHash(Context context) {
		String hashes = RepeatTaskScheduler.getNotice(SSavetype, context);
		if (!hashes.equals("")) {
			// split takes a regular expression, so the pipe must be escaped; an unescaped "|"
			// would split between every character.
			String[] sArray = hashes.split("\\|");
			for (int i = 0; i < sArray.length; i++) {
				Intent openintent = new Intent();
				openintent.putExtra("com.avos.avoscloud.Data", "{\"push_hash\":\"" + sArray[i]
                		+ "\"}");
				AVAnalytics.trackAppOpened(openintent);
			}
			RepeatTaskScheduler.setNotice(SSavetype, context, "");
		}
	}
    
}
