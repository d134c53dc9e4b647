/*
 * Static wrappers that forward messages and typed custom keys to the FirebaseCrashlytics
 * singleton, fetched fresh on each call. The setters also echo the key and value to logcat at info
 * level, while log() does not.
 */
package com.bralevo.platform;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {
    public static void log(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void setFloat(String key, float value) {
        Log.i("CrashlyticsHelper", "CrashlyticsHelper.setFloat["+key+"] : ["+value+"]");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(String key, int value) {
        Log.i("CrashlyticsHelper", "CrashlyticsHelper.setInt["+key+"] : ["+value+"]");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * The string value is written to logcat in full as well as to Crashlytics.
     */
    public static void setString(String key, String value) {
        Log.i("CrashlyticsHelper", "CrashlyticsHelper.setString["+key+"] : ["+value+"]");
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
