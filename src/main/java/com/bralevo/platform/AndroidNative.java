/*
 * Gives native code small device services: a half-second vibration, a serial number read from
 * system properties, and a random UUID string. The constructor fetches the vibrator service once,
 * and StartVibration reuses it.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.bralevo.PokerLog;

import java.lang.reflect.Method;
import java.util.UUID;

public class AndroidNative {
    private final Activity          m_activity;

    private Vibrator                m_vibrator;

    public AndroidNative(Activity activity) {
        PokerLog.i("===== AndroidNative","AndroidNative");
        m_activity = activity;

        // Both branches fetch the same service; only the log message differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only for Marshmallow and newer versions
            m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
            PokerLog.i("===== AndroidNative",">= Build.VERSION_CODES.M");
        }
        else
        {
            m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
            PokerLog.i("===== AndroidNative","< Build.VERSION_CODES.M");
        }
    }

    public void StartVibration()
    {
        if (m_vibrator.hasVibrator())
        {
            PokerLog.i("===== Android Vibration","hasVibrator");

            // From API 26 the vibration uses VibrationEffect with the default amplitude, and older
            // versions use the millisecond overload; both run for 500 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                m_vibrator.vibrate( VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                PokerLog.i("===== Android Vibration Started",">= Build.VERSION_CODES.O");
            }
            else
            {
                m_vibrator.vibrate(500);
                PokerLog.i("===== Android Vibration Started","< Build.VERSION_CODES.O");
            }
        }
        else
        {
            PokerLog.i("===== Android Vibration","No vibrator");
        }
    }
    
    /**
     * Calls the hidden android.os.SystemProperties.get through reflection and tries the keys in a
     * fixed order, keeping the first non-empty value, with Build.SERIAL as the last fallback. It
     * returns null when every source is empty or when any step throws, such as a missing class or
     * method.
     */
    public String getSerialNumber()
    {
        String serialNumber = null;

        try 
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            // get is static, so the class object passed as the receiver is ignored.
            String candidate = (String) get.invoke(c, "gsm.sn1");
            if (candidate.equals(""))
                candidate = (String) get.invoke(c, "ril.serialnumber");
            if (candidate.equals(""))
                candidate = (String) get.invoke(c, "ro.serialno");
            if (candidate.equals(""))
                candidate = (String) get.invoke(c, "sys.serialnumber");
            if (candidate.equals(""))
                candidate = Build.SERIAL;
            if (!candidate.equals(""))
                serialNumber = candidate;

        } catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return serialNumber;
    }
    
    /**
     * Returns a new random value on each call, so it does not identify the device across calls.
     */
    public String getUUIDNumber()
    {
        return UUID.randomUUID().toString();
    }
}
