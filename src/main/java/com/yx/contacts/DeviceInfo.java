package com.yx.contacts;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * "1" on a build signed with test keys, else "0".
     */
    public static String getSecurityFlag() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys") ? "1" : "0";
    }

    /**
     * 0 when the network is available, else 1 (also for a null context).
     */
    public static int getSystemState(Context context) {
        return NetworkUtils.isNetworkAvailable(context) ? 0 : 1;
    }
}
