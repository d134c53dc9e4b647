/*
 * Stand-in for Firebase Crashlytics: the served SDK needs the Gradle google-services output and a Firebase
 * project. Only the members the app calls; it logs what it receives under the tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance_;

    public static synchronized FirebaseCrashlytics getInstance()
    {
        if (instance_ == null)
            instance_ = new FirebaseCrashlytics();
        return instance_;
    }

    public void log(String message)
    {
        Log.i(TAG, "log " + message);
    }

    public void setCustomKey(String key, Object value)
    {
        Log.i(TAG, "setCustomKey " + key + " " + value);
    }

    public void setUserId(String userId)
    {
        Log.i(TAG, "setUserId " + userId);
    }
}
