/*
 * Static getters report the locale, Android ID, OS version, model, package name and version name.
 * Those that need a Context get it from the activity stored by setMainActivity, which must be
 * called first.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.bralevo.PokerLog;

import java.util.Locale;

public class SystemInfo {
    private static Activity mainActivity_;

    public static void setMainActivity(final Activity mainActivity) {
        PokerLog.i(SystemInfo.class.getName(), "setMainActivity()");
        mainActivity_ = mainActivity;
    }

    private static Activity _getMainActivity()
    {
        return mainActivity_;
    }

    public static String getSystemLocale() {
        // Locale.toString gives forms like en_US.
        return Locale.getDefault().toString();
    }


    /**
     * Throws if setMainActivity has not run, because the activity is dereferenced without a check.
     */
    public static String getDeviceId() {
        ContentResolver contentResolver = _getMainActivity().getApplication().getContentResolver();
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAppIdentifier() {
        return _getMainActivity().getApplication().getPackageName();
    }

    /**
     * Any failure, including a missing activity or a failed package lookup, is swallowed and gives
     * an empty string.
     */
    public static String getAppVersion() {
        String result = "";
        try {
            result = _getMainActivity().getApplication().getPackageManager().getPackageInfo(_getMainActivity().getApplication().getPackageName(), 0).versionName;
        } catch (Exception e) {}
        return result;
    }
}
