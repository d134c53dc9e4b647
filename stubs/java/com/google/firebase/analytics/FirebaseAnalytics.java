/*
 * Stand-in for Firebase Analytics: the served SDK needs the Gradle google-services output and a Firebase
 * project. Only the members the app calls; it logs what it receives under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance_;

    public static class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param
    {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance_ == null)
            instance_ = new FirebaseAnalytics();
        return instance_;
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder text = new StringBuilder("logEvent " + name);
        for (String key : new TreeSet<String>(params.keySet()))
            text.append(" ").append(key).append("=").append(params.get(key));
        Log.i(TAG, text.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride)
    {
        Log.i(TAG, "setCurrentScreen " + screenName);
    }
}
