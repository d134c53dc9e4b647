/*
 * Wraps the Localytics SDK in static methods that share one stored activity and an init flag.
 * setMainActivity must come before init, because init reads the stored activity's application
 * context. Until init succeeds, every other method returns at once and does nothing. Each SDK call
 * is wrapped so that an exception only prints a stack trace. Custom dimensions 0 to 2 start as
 * "unknown": dimension 0 carries the customer id, and dimensions 1 and 2 mirror two balance
 * profile attributes.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.localytics.android.Localytics;
import com.bralevo.PokerLog;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsHelper
{
    private static final String TAG = "LocalyticsHelper";

    private static Activity activity_;


    /**
     * Set true only after every call in init completes; if one throws, it stays false and all
     * tracking calls remain no-ops.
     */
    private static boolean m_bInit;


    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
    }


    /**
     * If setMainActivity has not run, getApplicationContext throws on the null activity, which is
     * caught and leaves m_bInit false.
     */
    public static void init(String sKey)
    {
        PokerLog.i(TAG, "LocalyticsHelper.init() " + sKey);
        try
        {
            Localytics.setLoggingEnabled(true);
            Localytics.integrate(activity_.getApplicationContext(), sKey);
            Localytics.setOption("session_timeout", 1800L);
            // Dimensions 0 to 2 begin as the placeholder until setCustomerId or
            // setProfileAttribute overwrites them.
            Localytics.setCustomDimension(0, "unknown");
            Localytics.setCustomDimension(1, "unknown");
            Localytics.setCustomDimension(2, "unknown");

            m_bInit = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resume and pause are reported against the activity stored by setMainActivity, not one
     * supplied per call.
     */
    public static void start()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.start()");
        try
        {
            Localytics.onActivityResume(activity_);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void stop()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.stop()");
        try
        {
            Localytics.onActivityPause(activity_);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String event)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.trackEvent() " + event);
        try
        {
            Localytics.tagEvent(event);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void trackScreen(String screen)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.trackScreen() " + screen);
        try
        {
            Localytics.tagScreen(screen);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * aParam must be non-null: its toString runs outside the try, so a null map throws to the
     * caller.
     */
    public static void trackEvent(String event, Map<String, String> aParam)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.trackEventWithParam() " + event);
        PokerLog.i(TAG, "LocalyticsHelper.trackEventWithParam() " + aParam.toString());
        try
        {
            Localytics.tagEvent(event, aParam);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void tagCustomerLoggedIn(String customerId)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.tagCustomerLoggedIn() " + customerId);
        try
        {
            Localytics.tagCustomerLoggedIn(null, "Native", new HashMap<String, String>());
            // Forces an upload straight after the login tag.
            Localytics.upload();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void tagLoggedOut()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.tagLoggedOut() ");
        try
        {
            Localytics.tagCustomerLoggedOut(new HashMap<String, String>());
            Localytics.upload();
            // Returns dimensions 0 to 2 to the same state init leaves, so later events do not
            // carry the previous customer id or balance flags.
            Localytics.setCustomDimension(0, "unknown");
            Localytics.setCustomDimension(1, "unknown");
            Localytics.setCustomDimension(2, "unknown");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setProfileAttribute(String key, String value)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.setProfileAttribute() " + key);
        try
        {
            Localytics.setProfileAttribute(key, value, Localytics.ProfileScope.APPLICATION);
            // Two keys are also copied into dimensions; for example "Is positive balance on first
            // login" with value "true" also sets dimension 1 to "true", while any other key only
            // sets the profile attribute.
            if ("Is positive balance on first login".equals(key))
                setCustomDimension(1, value);
            else if ("Is positive balance on last session".equals(key))
                setCustomDimension(2, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called directly and from setProfileAttribute; the index goes to the SDK unchecked.
     */
    public static void setCustomDimension(int dimension, String value)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.setCustomDimension() " + dimension);
        try
        {
            Localytics.setCustomDimension(dimension, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setCustomerId(String customerId)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.setCustomerId() " + customerId);
        try
        {
            // Dimension 0 is kept equal to the customer id until tagLoggedOut resets it.
            Localytics.setCustomDimension(0, customerId);
            Localytics.setCustomerId(customerId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike start and stop, this uses the activity passed in rather than the stored one.
     */
    public static void onNewIntent(Activity activity, Intent intent)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "LocalyticsHelper.onNewIntent()");
        try
        {
            Localytics.onNewIntent(activity, intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
