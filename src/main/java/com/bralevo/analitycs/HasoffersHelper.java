/*
 * Forwards events and screens to the Tune SDK, configured from JavaXMLParser settings.
 * setMainActivity stores the activity and, when hasoffers.on is true, calls Tune.init with the
 * advertiser id and conversion key. The track methods skip measuring whenever Tune.getInstance()
 * returns null. Exceptions inside each method's try are logged with their message instead of
 * thrown, and onResume only logs.
 */
package com.bralevo.analitycs;

import android.app.Activity;

import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.Map;

public class HasoffersHelper
{
    private static final String TAG = "HasoffersHelper";

    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "HasoffersHelper.setActivity()");
        try
        {

            // Stored before the flag check, so it is kept even when tracking is off; here only
            // Tune.init reads it.
            activity_ = activity;
            boolean enable = JavaXMLParser.getInstance().GetXMLValueAsBool("hasoffers.on");
            PokerLog.i(TAG, "HasoffersHelper.setActivity() enable = " + enable);
            if (enable)
            {
                String advertiserId = JavaXMLParser.getInstance().GetXMLValueAsString("hasoffers.android.advertiser.id");
                // Only the advertiser id is logged; the conversion key goes straight to Tune.init.
                String conversionKey = JavaXMLParser.getInstance().GetXMLValueAsString("hasoffers.android.conversion.key");

                PokerLog.i(TAG, "HasoffersHelper.setActivity() getAdvertiserID = " + advertiserId);

                Tune.init(activity_, advertiserId, conversionKey);
            }
        }
        catch (Exception e)
        {
            PokerLog.i(TAG, "HasoffersHelper.setActivity() [Exception] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * trackEvent method clean event
     *
     * @param event
     */
    public static void trackEvent(String event)
    {
        PokerLog.i(TAG, "HasoffersHelper.trackEvent() " + event);
        try
        {
            // getInstance is checked on each call rather than cached, so events are measured once
            // an instance exists.
            if (Tune.getInstance() != null)
            {
                Tune.getInstance().measureEvent(event);
            }
        }
        catch (Exception e)
        {
            PokerLog.i(TAG, "HasoffersHelper.trackEvent(" + event + ") [Exception] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * trackScreen method
     *
     * @param screen screen name
     */
    public static void trackScreen(String screen)
    {
        PokerLog.i(TAG, "HasoffersHelper.trackScreen() " + screen);
        try
        {
            if (Tune.getInstance() != null)
            {
                // A screen becomes an event named after the screen, with attribute1 set to
                // "screen" to tell it apart from plain events.
                TuneEvent tuneEvent = new TuneEvent(screen).withAttribute1("screen");

                Tune.getInstance().measureEvent(tuneEvent);
            }
        }
        catch (Exception e)
        {
            PokerLog.i(TAG, "HasoffersHelper.trackScreen(" + screen + ") [Exception] " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static void trackEvent(String event, Map<String, String> aParam)
    {
        PokerLog.i(TAG, "HasoffersHelper.trackEventWithParam() " + event);
        // aParam.toString runs outside the try, so a null map throws to the caller.
        PokerLog.i(TAG, "HasoffersHelper.trackEventWithParam() " + aParam.toString());

        try
        {
            // Each entry becomes an item named by its key with the value as attribute1, e.g.
            // {chips=500} gives an item "chips" with attribute1 "500".
            ArrayList<TuneEventItem> items = new ArrayList<TuneEventItem>();

            for (Map.Entry<String, String> entry : aParam.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();

                TuneEventItem eventItem = new TuneEventItem(key).withAttribute1(value);

                items.add(eventItem);
            }

            if (Tune.getInstance() != null)
            {
                TuneEvent tuneEvent = new TuneEvent(event).withEventItems(items);

                Tune.getInstance().measureEvent(tuneEvent);
            }
        }
        catch (Exception e)
        {
            PokerLog.i(TAG, "HasoffersHelper.trackEventWithParam(" + event + ") [Exception] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * onResume method
     * only logs the call
     *
     * @param activity resumed activity
     */
    public static void onResume(Activity activity)
    {
        PokerLog.i(TAG, "HasoffersHelper.onResume()");
    }
}
