package com.fm.openinstall.support;

import android.util.Log;

/**
 * 日志输出, 仅在 debug 打开时输出
 */
public final class SdkLogger {

    private static final String TAG = "OpenInstall";

    /**
     * Set by OpenInstall.setDebug. Off by default, so the SDK logs nothing until it is turned on.
     */
    public static volatile boolean debug = false;

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void warn(String msg) {
        if (debug) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }
}
