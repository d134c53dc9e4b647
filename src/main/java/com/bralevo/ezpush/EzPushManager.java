/*
 * Registers the app for Google Cloud Messaging and keeps the resulting push token in the private
 * "ezpush_settings" preferences, while passing push state and notification taps to native code.
 * setMainActivity must be called before init, getPushToken or getHwid, because each reads the
 * static activity; without it init logs and returns and the getters return empty strings. init
 * writes the native isEnable flag to preferences, where GcmBroadcastReceiver reads it, then checks
 * Play Services and either reuses a stored token or requests a new one on a background task. Both
 * paths end in storeRegistrationId, which saves the token with the app version code and calls the
 * native onStoreRegisterationId. checkIfAppOpenViaPushNotification reads the extras that a tapped
 * notification put on the launching intent and forwards them to nativeHandleAction.
 */
package com.bralevo.ezpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;

public class EzPushManager {

    /**
     * Set by setMainActivity and kept in a static field; init, checkPlayServices, getPushToken and
     * getHwid all read it.
     */
    private static Activity activity_;
    private static final String TAG = "EzPushManager";
    /**
     * Last token read from preferences or returned by the register call. init sets it first, and
     * doInBackground returns it even when registration throws, so a failed registration leaves the
     * empty string init gave it.
     */
    private static String regid;
    private static final String PREFS_NAME = "ezpush_settings";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Created lazily in init, or in the background task if it is still null, and reused after
     * that.
     */
    private static GoogleCloudMessaging gcm;



    public static void setMainActivity(Activity activity) {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
    }

    public static void init() {
        if (activity_ == null) {
            PokerLog.e(TAG, "init()");
            return;
        }


        // The flag is stored before the early return so the receiver, which reads ez_push_enable
        // with a default of false, drops incoming broadcasts whenever native code reports push as
        // disabled.
        boolean isEnable = isEnable();
        SharedPreferences prefs = getGCMPreferences(activity_.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ez_push_enable", isEnable);
        editor.commit();

        if (!isEnable)
            return;
        PokerLog.i(TAG, "init()");

        Context context = activity_.getApplicationContext();
        // Check device for Play Services APK. If check succeeded, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            PokerLog.i(TAG, "checkPlayServices()");
            gcm = GoogleCloudMessaging.getInstance(activity_);
            // Empty when no token is stored or when the stored version code differs from the
            // installed one; either case forces a fresh registration.
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {
                PokerLog.i(TAG, "regid.isEmpty()");
                registerInBackground(context);
            } else {
                PokerLog.i(TAG, "regid " + regid);
                // Storing an already valid token again refreshes the stored version and still
                // fires onStoreRegisterationId, so native code is told about the token on every
                // enabled init.
                storeRegistrationId(context, regid);
            }
        } else {
            PokerLog.i(TAG, "No valid Google Play Services APK found.");
        }
        PokerLog.i(TAG, "finish init()");
    }

    /**
     * Acts only when NOTIFICATION_ID is present, which showNotification always puts on its intent.
     * Each other field falls back to an empty string when its key is absent, e.g. an intent
     * holding only NOTIFICATION_ID "42" yields nativeHandleAction("42", "", "", "", "").
     */
    public static void checkIfAppOpenViaPushNotification(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            PokerLog.i (TAG, "Activity checkIfAppOpenViaPushNotification open via push notification "+ intent.getExtras());
            for (String key : intent.getExtras().keySet()) {
                PokerLog.i (TAG, "Activity checkIfAppOpenViaPushNotification key ["+key+"] " + intent.getExtras().get(key));
            }
            if (bundle.containsKey("NOTIFICATION_ID")) {
                String notificationId = bundle.getString("NOTIFICATION_ID");
                PokerLog.i (TAG, "Activity checkIfAppOpenViaPushNotification notificationId "+notificationId);

                String action = (bundle.containsKey("NOTIFICATION_ACTION")) ? bundle.getString("NOTIFICATION_ACTION"):"";
                String templateCode = (bundle.containsKey("NOTIFICATION_TEMPLATE_CODE")) ? bundle.getString("NOTIFICATION_TEMPLATE_CODE"):"";
                String tournamentName = (bundle.containsKey("NOTIFICATION_TOURNAMENT_NAME")) ? bundle.getString("NOTIFICATION_TOURNAMENT_NAME"):"";
                String url = (bundle.containsKey("NOTIFICATION_URL")) ? bundle.getString("NOTIFICATION_URL"):"";
                nativeHandleAction(notificationId, action, templateCode, tournamentName, url);
            }
        }
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog over the
     * activity, an unrecoverable one finishes the activity, and any exception is printed and
     * treated as unavailable.
     */
    private static boolean checkPlayServices() {
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity_);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity_,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    PokerLog.i(TAG, "This device is not supported.");
                    activity_.finish();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads the token under PUSH_TOKEN, the key that storeRegistrationId and the receiver both
     * write. A missing version defaults to Integer.MIN_VALUE, which no real version code equals,
     * so a token saved without a version, as the receiver saves it, counts as stale.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("PUSH_TOKEN", "");
        if (registrationId.isEmpty()) {
            PokerLog.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            PokerLog.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Registration runs off the main thread because the GCM register call blocks on the network;
     * onPostExecute then runs on the main thread and stores whatever doInBackground returned.
     */
    private static void registerInBackground(final Context context) {
        PokerLog.i(TAG, "registerInBackground()");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                PokerLog.i(TAG, "registerInBackground doInBackground()");
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    JavaXMLParser config = JavaXMLParser.getInstance();
                    // The sender id comes from the app's XML configuration under
                    // mobile.ezpush.senderid.
                    String senderId = config.GetXMLValueAsString("mobile.ezpush.senderid");
                    PokerLog.i(TAG, "registerInBackground() senderId = " + senderId);
                    // If this throws, regid keeps the empty string, so an empty token is stored
                    // and the next init tries to register again.
                    regid = gcm.register(senderId);
                    PokerLog.i(TAG, "PUSH_TOKEN registerInBackground: " + regid);
                } catch (Exception ex) {
                    PokerLog.i(TAG, "Error :" + ex.getMessage());
                    ex.printStackTrace();
                }
                return regid;
            }

            @Override
            protected void onPostExecute(String msg) {
                storeRegistrationId(context, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Saves the token together with the current version code so getRegistrationId can detect an
     * app update. commit writes synchronously, so the value is on disk before native code is
     * notified.
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        PokerLog.i(TAG, "Saving regId on app version " + appVersion + " regId " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PUSH_TOKEN", regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
        onStoreRegisterationId();
    }

    /**
     * Throws a RuntimeException if the package manager cannot find the app's own package.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Reads the stored token directly, without the version check, so it returns the empty string
     * until a registration has been stored.
     */
    public static String getPushToken(){
        if(activity_ == null) return "";
        SharedPreferences prefs = activity_.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs == null) return "";
        return prefs.getString("PUSH_TOKEN", "");
    }

    /**
     * Returns the device's Settings.Secure ANDROID_ID, or an empty string when there is no
     * activity, no resolver or no value.
     */
    public static String getHwid(){
        if(activity_ == null) return "";
        if(activity_.getApplication().getContentResolver() == null) return "";
        String androidID = Settings.Secure.getString(activity_.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID == null ? "" : androidID;
    }

    /**
     * Implemented in native code and called after each token write, both here and from
     * GcmBroadcastReceiver.
     */
    public static native void onStoreRegisterationId();
    public static native void nativeHandleAction(String notificationId, String action,  String templateCode, String tournamentName, String url);
    public static native boolean isEnable();
}
