/*
 * Thin static pass-through to android.util.Log: i, d, e and v each hand their tag and message
 * unchanged to the Log method of the same name.
 */
package com.bralevo;

import android.util.Log;

/**
 * PokerLog class
 * the app's log, written to android.util.Log
 */
public class PokerLog
{
    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }
}
