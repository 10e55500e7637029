package com.tortara.platform;

import android.content.Context;
import android.util.Log;

import com.tortara.rome.MainAct;

/**
 * Logs and saves an uncaught exception's trace in notice SCrashApp, so the next resume hands it
 * to the engine, then lets the previous handler end the app.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MainAct.printStackTrace(ex);
		RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SCrashApp, mContext, Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
