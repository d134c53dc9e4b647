/*
 * Passes app lifecycle events on to the analytics helpers. setMainActivity stores one activity and
 * hands it to five helpers. New intents go only to the Localytics helper. Resume goes only to the
 * Hasoffers helper, which gets the stored activity.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.bralevo.PokerLog;

public class Analytics
{
    private static final String TAG = "Analytics";
    /**
     * Stored by setMainActivity and reused by onResume in place of its argument.
     */
    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;

        LocalyticsHelper.setMainActivity(activity_);
        FacebookHelper.setMainActivity(activity_);
        HasoffersHelper.setMainActivity(activity_);
        FirebaseAnalyticsHelper.setMainActivity(activity_);
        AppsFlyerHelper.setMainActivity(activity_);
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        PokerLog.i(TAG, "onNewIntent()");
        LocalyticsHelper.onNewIntent(activity, intent);
    }

    public static void onResume(Activity activity)
    {
        HasoffersHelper.onResume(activity_);
    }
}
