/*
 * Sends debug messages to Android's log, all under one shared tag.
 */
package com.quatetec.p2p.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "P2P";

    public static void printLog(String msg) {
        Log.d(TAG, msg);
    }
}
