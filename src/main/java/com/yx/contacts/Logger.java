/*
 * Logging gate over android.util.Log. Nothing is logged until setEnabled(true) is called, and init
 * hands the current build type to BuildManager.applyLogSwitch.
 */
package com.yx.contacts;

import android.content.Context;
import android.util.Log;

import com.yx.common.BuildManager;

/**
 * android.util.Log while enabled; the build mode decides the switch.
 */
public class Logger {
    /**
     * Starts false, so every call logs nothing until the switch is turned on.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void init(Context context) {
        BuildManager.applyLogSwitch(context, BuildManager.getBuildType());
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String prefix, String msg) {
        // The prefix is simply concatenated, so ("t", "pre:", "x") logs "pre:x".
        debug(tag, prefix + msg);
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }
}
