package com.tortara.platform;

import com.tortara.rome.MainAct;

/** The object the engine calls back into; InitRender hands it and the package name to the engine. */
public class NdkToJava {

	public native void InitRender(String packageName);

	/** Hands the crash log that CrashHandler saved to the engine once, then clears it. */
	public static void uploadnoluaLogs() {
		String crash = RepeatTaskScheduler.getNotice(RepeatTaskScheduler.SCrashApp, MainAct.dipanMainAct);
		if (!crash.equals("")) {
			NDKPlatform.nativePlatLogs(crash);
			RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SCrashApp, MainAct.dipanMainAct, "");
		}
	}
}
