/*
 * Stand-in for the Tune (HasOffers) SDK, which no registry serves: only the members the app calls.
 * It logs what it measures under the tag "Tune"; getInstance() is null until init().
 */
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune
{
    private static final String TAG = "Tune";

    private static Tune instance_;

    private final String m_advertiserId;
    private final String m_conversionKey;

    private Tune(String advertiserId, String conversionKey)
    {
        m_advertiserId = advertiserId;
        m_conversionKey = conversionKey;
    }

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey)
    {
        instance_ = new Tune(advertiserId, conversionKey);
        Log.i(TAG, "init " + advertiserId + " " + conversionKey);
        return instance_;
    }

    public static synchronized Tune getInstance()
    {
        return instance_;
    }

    public void measureEvent(String eventName)
    {
        measureEvent(new TuneEvent(eventName));
    }

    public void measureEvent(TuneEvent event)
    {
        Log.i(TAG, "measureEvent " + m_advertiserId + " " + event);
    }
}
