/*
 * Routes analytics to the Facebook SDK through static methods sharing activity_, logger_, started_
 * and m_bInit. setMainActivity stores the activity and calls init, which reads the facebook.on
 * flag and the application id from JavaXMLParser, then on the UI thread sets up the SDK and logger
 * and sets m_bInit. Every public method except setMainActivity and init returns at once while
 * m_bInit is false. Those that reach the SDK post their work to the UI thread, where they also
 * need a non-null logger and started_, which start sets and stop clears. Exceptions are caught and
 * printed, never thrown.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;

import java.util.Map;

public class FacebookHelper
{
    private static final String TAG = "FacebookHelper";

    /**
     * Activity whose UI thread runs all SDK work; must be set before init, which dereferences it
     * once facebook.on is true.
     */
    private static Activity activity_;

    /**
     * Created inside init's UI-thread block; stays null if that block fails or never runs.
     */
    private static AppEventsLogger logger_;

    /**
     * Written by start and stop only inside UI-thread blocks, so its writes and the reads in the
     * track blocks happen on the same thread.
     */
    private static boolean started_;

    /**
     * Set true only after the SDK and logger have both been created, so a failure in any setup
     * step leaves the helper disabled.
     */
    private static boolean m_bInit;


    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
        // Because init runs here, each setMainActivity call sets the SDK up again when facebook.on
        // is true.
        init();
    }


    public static void init()
    {
        boolean enable = JavaXMLParser.getInstance().GetXMLValueAsBool("facebook.on");
        PokerLog.i(TAG, "FacebookHelper.init() activity = " + activity_);
        final String applicationID = JavaXMLParser.getInstance().GetXMLValueAsString("facebook.android.applicationid");
        PokerLog.i(TAG, "FacebookHelper.applicationID(): " + applicationID);

        PokerLog.i(TAG, "FacebookHelper.enabled: " + enable);
        // With facebook.on false nothing is set up and m_bInit is not touched, so later calls keep
        // returning early.
        if (!enable) return;

        try
        {
            // runOnUiThread runs the block at once when already on the UI thread and queues it
            // otherwise, so m_bInit may still be false when start is reached below.
            activity_.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Order matters: the id is set first, then the SDK is initialised, then
                        // activation and the logger, with m_bInit set last.
                        FacebookSdk.setApplicationId(applicationID);
                        FacebookSdk.sdkInitialize(activity_.getApplicationContext());
                        AppEventsLogger.activateApp(activity_.getApplication());
                        logger_ = AppEventsLogger.newLogger(activity_, applicationID);
                        m_bInit = true;
                    }
                    catch (Exception e)
                    {
                        PokerLog.e(TAG, "FacebookSdk.sdkInitialize failed ");
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // start has an effect only if m_bInit is already true at this point.
        start();
    }


    /**
     * start method
     */
    public static void start()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.start()");
        try
        {
            // Posting the write to the UI thread keeps started_ on the thread that the track
            // blocks read it from.
            activity_.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    started_ = true;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * stop method
     */
    public static void stop()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.stop()");
        try
        {
            activity_.runOnUiThread( new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             started_ = false;
                                         }
                                     }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * trackEvent method clean event
     *
     * @param eventName
     */
    public static void trackEvent(final String eventName)
    {
        // m_bInit is checked on the calling thread; logger_ and started_ are checked later on the
        // UI thread.
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.trackEvent() " + eventName);
        try
        {
            activity_.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // While stopped, events are dropped, not queued.
                        if (logger_ != null && started_)
                            logger_.logEvent(eventName);
                        else
                            PokerLog.i(TAG, "FacebookHelper.trackEvent() skipped");
                    }
                    catch (Exception e)
                    {
                        PokerLog.e(TAG, "FacebookHelper.trackEvent() skipped");
                        e.printStackTrace();
                    }

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * trackScreen method
     *
     * @param aScreen screen name
     */
    public static void trackScreen(final String aScreen)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.trackScreen() " + aScreen);
        try
        {
            // Screens are logged as ordinary events named after the screen.
            activity_.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (logger_ != null)
                    {
                        if (started_)
                            logger_.logEvent(aScreen);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void trackEvent(final String aEvent, final Map<String, String> aParam)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.trackEventWithParam() " + aEvent);
        PokerLog.i(TAG, "FacebookHelper.trackEventWithParam() " + aParam.toString());
        try
        {
            activity_.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each map entry becomes a String bundle parameter and the value sum is 0,
                    // e.g. {level=3} logs the event with bundle key level set to "3".
                    if (logger_ != null)
                    {
                        if (started_)
                        {
                            Bundle bundle = new Bundle();
                            for (Map.Entry<String, String> entry : aParam.entrySet())
                                bundle.putString(entry.getKey(), entry.getValue());

                            logger_.logEvent(aEvent, 0, bundle);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * trackLoggedIn method
     * only logs the login
     *
     * @param customerId customer id
     */
    public static void trackLoggedIn(String customerId)
    {
        // Only logs; no user id is sent to Facebook here.
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.trackLoggedIn() " + customerId);
    }

    /**
     * trackLoggedOut method
     * clear user id
     *
     */
    public static void trackLoggedOut()
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.trackLoggedOut() ");
        try
        {
            activity_.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same gates as the other calls, so a logout while stopped leaves the user
                        // id in place.
                        if (logger_ != null)
                        {
                            if (started_)
                                AppEventsLogger.clearUserID();
                        }
                    }
                }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * setProfileAttribute method
     * set user property
     *
     * @param sKey key
     * @param sValue value
     */
    public static void setProfileAttribute(final String sKey, final String sValue)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.setProfileAttribute() " + sKey);
        try
        {
            activity_.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (logger_ != null)
                        {
                            if (started_)
                            {
                                // One bundle per call, holding a single key/value pair.
                                Bundle profile = new Bundle();
                                profile.putString(sKey, sValue);
                                // The callback is empty, so the request's result is ignored.
                                AppEventsLogger.updateUserProperties(profile, new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                    }
                                });
                            }
                        }
                    }
                }
            );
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
     * @param sId customer id
     */
    public static void setCustomerId(final String sId)
    {
        if (!m_bInit) return;
        PokerLog.i(TAG, "FacebookHelper.setCustomerId() " + sId);
        try
        {
            activity_.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (logger_ != null)
                        {
                            // While stopped the id is not set, and it is not kept for a later
                            // start either.
                            if (started_)
                            {
                                AppEventsLogger.setUserID(sId);
                            }
                        }
                    }
                }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
