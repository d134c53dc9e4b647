/*
 * Stand-in for the app's Qt (C++) side, the host program that is not rebuilt here: Robolectric shadows of the
 * classes with native methods, listed in robolectric.properties. Each native logs "<method> <arg> <arg>..."
 * under the tag "QtHost"; EzPushManager.isEnable() answers true.
 */
package com.bralevo.host;

import android.util.Log;

import com.bralevo.ezpush.EzPushManager;
import com.bralevo.nativelogin.NativeLoginAndroidModule;
import com.bralevo.platform.AndroidBiometricAuth;
import com.bralevo.platform.BiometricAuthenticationHelper;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.LogHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.qtshare.QtAndroidEditTextController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * While Robolectric applies these shadows, each listed method of the app class runs only this
 * logging body, so whatever the app class itself does for that method is skipped; isEnable also
 * answers true on every call.
 */
public class QtHost
{
    public static final String TAG = "QtHost";

    static void log(String method, Object... args)
    {
        StringBuilder text = new StringBuilder(method);
        for (Object arg : args)
            text.append(' ').append(arg);
        Log.i(TAG, text.toString());
    }

    @Implements(EzPushManager.class)
    public static class ShadowEzPushManager
    {
        @Implementation
        public static void onStoreRegisterationId()
        {
            log("onStoreRegisterationId");
        }

        @Implementation
        public static void nativeHandleAction(String notificationId, String action, String templateCode, String tournamentName, String url)
        {
            log("nativeHandleAction", notificationId, action, templateCode, tournamentName, url);
        }

        @Implementation
        public static boolean isEnable()
        {
            log("isEnable");
            return true;
        }
    }

    @Implements(LocationHelper.class)
    public static class ShadowLocationHelper
    {
        @Implementation
        public static void notifyRequestLocation(boolean result, String str, int id)
        {
            log("notifyRequestLocation", result, str, id);
        }

        @Implementation
        public static void notifyUserToAppoveLocation()
        {
            log("notifyUserToAppoveLocation");
        }
    }

    @Implements(LogHelper.class)
    public static class ShadowLogHelper
    {
        @Implementation
        public static void onSelectLogResult(int result)
        {
            log("onSelectLogResult", result);
        }
    }

    @Implements(ScreenUtils.class)
    public static class ShadowScreenUtils
    {
        @Implementation
        protected void onOrientationChanged(int orientation)
        {
            log("onOrientationChanged", orientation);
        }

        @Implementation
        protected void onNativeOnResume()
        {
            log("onNativeOnResume");
        }

        @Implementation
        protected void onNativeOnPause()
        {
            log("onNativeOnPause");
        }

        @Implementation
        protected void onNativeBackButton()
        {
            log("onNativeBackButton");
        }
    }

    @Implements(BiometricAuthenticationHelper.class)
    public static class ShadowBiometricAuthenticationHelper
    {
        @Implementation
        public static void onSuccess(String login, String password)
        {
            log("onSuccess", login, password);
        }

        @Implementation
        public static void onFailure(String error)
        {
            log("onFailure", error);
        }
    }

    @Implements(AndroidBiometricAuth.class)
    public static class ShadowAndroidBiometricAuth
    {
        @Implementation
        protected void cppOnProcessBiometricAuthentication(String credentials)
        {
            log("cppOnProcessBiometricAuthentication", credentials);
        }

        @Implementation
        protected void cppOnProcessCancelBiometricAuthentication()
        {
            log("cppOnProcessCancelBiometricAuthentication");
        }

        @Implementation
        protected void cppOnProcessFailedBiometricAuthentication()
        {
            log("cppOnProcessFailedBiometricAuthentication");
        }
    }

    @Implements(QtAndroidEditTextController.class)
    public static class ShadowQtAndroidEditTextController
    {
        @Implementation
        protected void onFieldTextChange(long id, String text)
        {
            log("onFieldTextChange", id, text);
        }

        @Implementation
        protected void onLayoutChangeRequest(long id)
        {
            log("onLayoutChangeRequest", id);
        }
    }

    @Implements(NativeLoginAndroidModule.class)
    public static class ShadowNativeLoginAndroidModule
    {
        @Implementation
        public static void onNativeLoginResult(String username, String password, String serverId)
        {
            log("onNativeLoginResult", username, password, serverId);
        }
    }
}
