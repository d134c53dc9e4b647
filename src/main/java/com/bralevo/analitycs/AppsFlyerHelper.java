/*
 * Wraps the AppsFlyer SDK behind static methods that share one stored activity. initilize stores
 * the dev key and app id, sets debug logging, registers a listener that only logs conversion and
 * attribution data, and starts tracking. The trackEvent methods send events through the activity's
 * application context, setCustomerId passes the id straight to the SDK, and trackScreen only logs.
 * Because initilize and both trackEvent methods dereference mActivity, setMainActivity must run
 * before them.
 */
package com.bralevo.analitycs;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.PokerLog;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerHelper
{
    private static final String TAG = "[AppsFlyer]";

    /**
     * Set by setMainActivity and read only for its application and application context; null until
     * then.
     */
    private static Activity mActivity;
    private static boolean m_bDebug = false;

    /**
     * Dev key handed to AppsFlyerLib.init; replaced on every initilize call.
     */
    private static String AF_DEV_KEY = "";
    private static String AF_APP_ID = "";


    public static void initilize(String devKey, String appId, String dbg)
    {
        PokerLog.i(TAG, "AppsFlyerHelper::initilize: AppID: "+appId+" Debug: " + dbg);


        AF_DEV_KEY = devKey;
        AF_APP_ID = appId;

        // Only the exact string "1" turns debug on, so "true" or "0" leave it off, and a null dbg
        // throws NullPointerException before the SDK is touched.
        m_bDebug = dbg.equals("1");
        PokerLog.i(TAG, "AppsFlyerHelper Debug Mode: " + m_bDebug);

        // The listener only writes each received attribute to the log; nothing is stored or passed
        // back to callers.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
        {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData)
            {
                for (String attrName : conversionData.keySet())
                    PokerLog.i(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage)
            {
                PokerLog.i(TAG, "AppsFlyerHelper error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData)
            {
                for (String attrName : conversionData.keySet())
                    PokerLog.i(TAG, "AppsFlyerHelper attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage)
            {
                PokerLog.i(TAG, "AppsFlyerHelper error onAttributionFailure : " + errorMessage);
            }
        };

        // init has to come before startTracking; any exception, including one from a null
        // mActivity, is caught and logged so initilize never throws from here.
        try
        {
            PokerLog.i(TAG, "AppsFlyerHelper::Initialization! ");
            AppsFlyerLib.getInstance().setDebugLog(m_bDebug);
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, mActivity.getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(mActivity.getApplication());
        }
        catch (Exception e)
        {
            PokerLog.i(TAG, "AppsFlyerHelper::Initialization Failed! ");
            e.printStackTrace();
        }
    }


    /**
     * setMainActivity method
     *
     * @param activity
     */
    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "AppsFlyerHelper::setActivity()");
        mActivity = activity;
    }

    /**
     * trackEvent method clean event
     *
     * @param sEvent
     */
    public static void trackEvent(String sEvent)
    {
        PokerLog.i(TAG, "AppsFlyerHelper::trackEvent() " + sEvent);
        // An empty value map is sent, so the SDK records only the bare event name.
        HashMap<String, Object> eventValue = new HashMap<String, Object>();
        AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), sEvent, eventValue);
    }

    /**
     * trackScreen method
     *
     * @param sScreen screen name
     */
    public static void trackScreen(String sScreen)
    {
        // Only logs; no screen event reaches AppsFlyer.
        PokerLog.i(TAG, "AppsFlyerHelper::trackScreen() " + sScreen);
    }

    public static void trackEvent(String sEvent, Map<String, String> aParam)
    {
        PokerLog.i(TAG, "AppsFlyerHelper::trackEventWithParam() " + sEvent);
        PokerLog.i(TAG, "AppsFlyerHelper::trackEventWithParam() " + aParam.toString());

        // The SDK takes Object values, so the String map is copied entry by entry, e.g. {level=3}
        // becomes an entry whose value is the String "3".
        Map<String, Object> eventValue = new HashMap<String, Object>();

        for (Map.Entry<String, String> entry : aParam.entrySet())
            eventValue.put(entry.getKey(),entry.getValue());

        AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), sEvent, eventValue);
    }

    /**
     * setCustomerId method
     * set customer id
     *
     * @param sId customer id
     */
    public static void setCustomerId(String sId)
    {
        PokerLog.i(TAG, "AppsFlyerHelper::setCustomerId() " + sId);
        // Does not touch mActivity, so unlike trackEvent it can run before setMainActivity.
        AppsFlyerLib.getInstance().setCustomerUserId(sId);
    }

 }
