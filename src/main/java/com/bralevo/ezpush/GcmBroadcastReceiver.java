/*
 * Receives GCM broadcasts and, only while init has stored ez_push_enable as true, saves any
 * registration_id extra as the push token before passing the intent to GcmIntentService under a
 * wake lock. The token is written under PUSH_TOKEN without a version code, so
 * EzPushManager.getRegistrationId treats it as stale on the next init.
 */
package com.bralevo.ezpush;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bralevo.PokerLog;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "GcmBroadcastReceiver";
    /**
     * Must match EzPushManager.PREFS_NAME, since the enable flag and the token are shared through
     * this file.
     */
    private static final String PREFS_NAME = "ezpush_settings";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean enable = prefs.getBoolean("ez_push_enable", false);
        PokerLog.i(TAG, "GcmBroadcastReceiver enable: " + enable);
        if(!enable)
            return;

        String token = intent.getExtras().getString("registration_id");
        if (token != null && !token.isEmpty()) {
            PokerLog.i(TAG, "PUSH_TOKEN GcmBroadcastReceiver: " + token);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("PUSH_TOKEN", token);
            ed.commit();
            EzPushManager.onStoreRegisterationId();
        }

        // The received intent itself is redirected to the service, so the service sees the
        // original extras and message type; completeWakefulIntent there releases the wake lock.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

        PokerLog.i(TAG, "Received action: " + intent.getAction());
    }
}
