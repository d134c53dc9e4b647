/*
 * Sends events and screens to Firebase Analytics and a user id to Crashlytics through static
 * methods. setMainActivity stores the activity and gets the FirebaseAnalytics instance that the
 * track methods use, so it must be called first; otherwise their NullPointerException is caught
 * and printed. Both trackEvent forms log a SELECT_CONTENT event whose item id and item name are
 * the event name.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bralevo.PokerLog;

import java.util.Map;

public class FirebaseAnalyticsHelper
{
    private static final String TAG = "FirebaseAnalyticsHelper";

    private static Activity mActivity;

    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * setMainActivity method
     *
     * @param activity
     */
    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setActivity()");
        mActivity = activity;
        // The instance is kept for all later calls and is replaced whenever a new activity is set.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    /**
     * trackEvent method clean event
     *
     * @param event
     */
    public static void trackEvent(String event)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEvent() " + event);

        try
        {
            Bundle params = new Bundle();
            // e.g. trackEvent("deposit") logs SELECT_CONTENT with item_id and item_name both
            // "deposit" and content_type "string".
            params.putString(FirebaseAnalytics.Param.ITEM_ID, event);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "string");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * trackScreen method
     *
     * @param screenName screen name
     */
    public static void trackScreen(String screenName)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackScreen() " + screenName);
        try
        {
            // The stored activity is the screen's owner; null passes no screen class override.
            mFirebaseAnalytics.setCurrentScreen(mActivity, screenName, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String event, Map<String, String> aParam)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + event);
        // aParam.toString runs outside the try, so a null map throws to the caller instead of
        // being caught.
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + aParam.toString());

        try
        {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, event);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
            // Prepare data for the event
            for (Map.Entry<String, String> entry : aParam.entrySet())
                params.putString(entry.getKey(), entry.getValue());

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * setCustomerId method
     * set customer id
     *
     * @param customerId customer id
     */
    public static void setCustomerId(String customerId)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setCustomerId() " + customerId);
        try
        {
            // The id goes to Crashlytics only; no analytics user id is set here.
            FirebaseCrashlytics.getInstance().setUserId(customerId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
 }
