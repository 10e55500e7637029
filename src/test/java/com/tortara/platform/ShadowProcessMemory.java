package com.tortara.platform;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Each process uses 10 MB (PSS), as a device would report it; Robolectric reports nothing. */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        info.dalvikPss = 10 * 1024;
        return new Debug.MemoryInfo[] {info};
    }
}
