/*
 * Turns GCM messages passed on by GcmBroadcastReceiver into system notifications on a worker
 * thread. onCreate registers the notification channel on Android O and later, and both posting
 * paths use a channel-bound builder on those versions. Send-error and deleted-message events get a
 * plain text notification under one fixed id. Regular messages go to showNotification, which
 * copies the payload into extras on an intent for PokerActivity;
 * EzPushManager.checkIfAppOpenViaPushNotification later reads those extras. onHandleIntent ends by
 * calling completeWakefulIntent, releasing the wake lock the receiver took.
 */
package com.bralevo.ezpush;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GcmIntentService extends IntentService {
    /**
     * Fixed id used by sendNotification, so a newer error or deletion notice replaces the previous
     * one, while showNotification uses each notification's hash code so messages stack.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String ACTION_NOTIFICATION_CLICK = "com.bralevo.luck.c2dm.ACTION_NOTIFICATION_CLICK";
    public static final String ACTION_OPEN_NOTIFICATION = "com.bralevo.luck.c2dm.ACTION_OPEN_NOTIFICATION";
    /**
     * Channel id shared by onCreate and both builders; on O and later a notification needs this
     * channel to exist, which onCreate ensures before any intent is handled.
     */
    public final String m_sChannelId = "3000";
    public  final String m_sDescription = "Channel Description";
    public  final CharSequence m_sName = "CharSequence name";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with the same values has no further effect, so running this
        // each time the service is created changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(m_sChannelId, m_sName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(m_sDescription);

            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static final String TAG = "GCM Demo";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Filter messages based on message type; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, show it as a notification.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                PokerLog.i(TAG, "Working... " +
                        SystemClock.elapsedRealtime());
                PokerLog.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                showNotification(extras);
            }
            PokerLog.i(TAG, "Received: " + extras.toString());
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        PokerLog.i(TAG, "sendNotification " + msg);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tap opens PokerActivity with no extras, so checkIfAppOpenViaPushNotification finds
        // no NOTIFICATION_ID for these notices and does nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, PokerActivity.class), 0);
        PackageManager pm = getApplicationContext().getPackageManager();
        String appName = getApplicationInfo().loadLabel(pm).toString();
        NotificationCompat.Builder mBuilder;
        // On O and later the channel id is required, or the system does not show the notification;
        // older versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = getNotificationCompatBuilder(m_sChannelId);
        } else {
            mBuilder = getNotificationCompatBuilder();
        }

        mBuilder.setContentTitle(appName).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        if (mNotificationManager != null)
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    public final static String EXTRA_MESSAGE = "message";
    public final static String NOTIFICATION_TITLE = "";
    public final static String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public final static String EXTRA_ICON = "android_icon";
    public final static String EXTRA_CUSTOM_ICON = "android_custom_icon";
    public final static String EXTRA_HEADER = "android_header";
    public final static String EXTRA_BANNER = "android_banner";
    public final static String EXTRA_SOUND = "android_sound";
    public final static String EXTRA_ACTION = "action";
    public final static String EXTRA_TEMPLATE_CODE = "templateCode";
    public final static String EXTRA_TOURNAMENT_NAME = "tournamentName";
    /**
     * Three spellings are accepted for the link; showNotification tries url, then URL, then urlp,
     * and keeps the first non-empty value.
     */
    public final static String EXTRA_URL_1 = "url";
    public final static String EXTRA_URL_2 = "URL";
    public final static String EXTRA_URL_3 = "urlp";




    private static String[] excludes = {
            EXTRA_ACTION,
            EXTRA_TEMPLATE_CODE,
            EXTRA_TOURNAMENT_NAME,
            EXTRA_URL_1,
            "from",
            "collapse_key",
            EXTRA_HEADER,
            EXTRA_SOUND,
            "android.support.content.wakelockid",
            EXTRA_MESSAGE,
            "application_id",
            "applicationId",
            "nid"
    };

    /**
     * Exact, case-sensitive match of key against the entries of the excludes array.
     */
    private boolean containsKey(String key) {
        for (String exclude : GcmIntentService.excludes) {
            if (exclude.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The one-argument builders create notifications without a channel, and the call sites use
     * them only below O.
     */
    private Notification.Builder getNotificationBuilder() {
        return new Notification.Builder(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder getNotificationBuilder(String channelId) {
        return new Notification.Builder(this, channelId);
    }

    private NotificationCompat.Builder getNotificationCompatBuilder() {
        return new NotificationCompat.Builder(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationCompat.Builder getNotificationCompatBuilder(String channelId) {
        return new NotificationCompat.Builder(this, channelId);
    }

    /**
     * Builds the tap intent first, then the notification. The action, template code, tournament
     * name and url extras are stored with null turned into an empty string, while the message,
     * APP_ID and NOTIFICATION_ID extras may hold null when their payload keys are missing.
     */
    private void showNotification(Bundle bundle) {
        PokerLog.i(TAG, "showNotification ");
        Intent notificationIntent = new Intent(this, PokerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int icon = 0;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String message = bundle.getString("message");
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
        PackageManager pm = getApplicationContext().getPackageManager();
        String appName = getApplicationInfo().loadLabel(pm).toString();
        // android_header, when present, replaces the app label as the title.
        String title = bundle.getString(EXTRA_HEADER);
        if (title != null)
            appName = title;
        String urlHandler = bundle.getString("application_id");
        // Either spelling of the application id key is accepted, with application_id tried first.
        if (urlHandler == null) urlHandler = bundle.getString("applicationId");
        notificationIntent.putExtra("APP_ID", urlHandler);
        notificationIntent.putExtra("NOTIFICATION_ID", bundle.getString("nid"));

        String action = "";
        String templateCode = "";
        String tournamentName = "";
        String url = "";
        if (bundle.containsKey(EXTRA_ACTION)) {
            action = bundle.getString(EXTRA_ACTION);
        }

        if (bundle.containsKey(EXTRA_TEMPLATE_CODE)) {
            templateCode = bundle.getString(EXTRA_TEMPLATE_CODE);
        }

        if (bundle.containsKey(EXTRA_TOURNAMENT_NAME)) {
            tournamentName = bundle.getString(EXTRA_TOURNAMENT_NAME);
        }

        if (bundle.containsKey(EXTRA_URL_1)) {
            url = bundle.getString(EXTRA_URL_1);
        }
        // Example: with url absent, URL present but empty and urlp set to a link, the first two
        // steps leave url empty and the urlp link is used.
        if (url.isEmpty()) {
            if (bundle.containsKey(EXTRA_URL_2)) {
                url = bundle.getString(EXTRA_URL_2);
            }
        }
        if (url.isEmpty()) {
            if (bundle.containsKey(EXTRA_URL_3)) {
                url = bundle.getString(EXTRA_URL_3);
            }
        }

        notificationIntent.putExtra("NOTIFICATION_ACTION", action == null ? "" : action);
        notificationIntent.putExtra("NOTIFICATION_TEMPLATE_CODE", templateCode == null ? "" : templateCode);
        notificationIntent.putExtra("NOTIFICATION_TOURNAMENT_NAME", tournamentName == null ? "" : tournamentName);
        notificationIntent.putExtra("NOTIFICATION_URL", url == null ? "" : url);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification.Builder builder;

        Notification.BigTextStyle notiStyle = new Notification.BigTextStyle();
        notiStyle.bigText(message);

        // Using the intent's hash code as request code keeps PendingIntents for different messages
        // apart, so one message's extras do not overwrite another's; FLAG_ONE_SHOT lets each be
        // sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationIntent.hashCode(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);


        // The icon is looked up by name at runtime, and getIdentifier returns 0 if the app has no
        // drawable called ic_notification.
        icon = getResources().getIdentifier("ic_notification", "drawable", getPackageName());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = getNotificationBuilder(m_sChannelId);
        } else {
            builder = getNotificationBuilder();
        }
        builder.setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(icon)
                .setStyle(notiStyle)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (bundle.containsKey(EXTRA_SOUND)) {
            builder.setSound(Uri.parse(bundle.getString(EXTRA_SOUND)));
        }

        // A banner that loads replaces the big-text style with a big-picture style that shows the
        // message as summary; if the download fails, the big-text style stays.
        if (bundle.containsKey(EXTRA_BANNER)) {
            Bitmap banner = loadBitmap(bundle.getString(EXTRA_BANNER));
            if (banner != null)
                builder.setStyle(new Notification.BigPictureStyle().setBigContentTitle("").setSummaryText(message).bigPicture(banner));
        }

        if (bundle.containsKey(EXTRA_ICON)) {
            Bitmap largeIcon = loadBitmap(bundle.getString(EXTRA_ICON));
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);
        }
        Notification notification = builder.build();
        // The notification's hash code serves as its id, so each message is posted separately
        // instead of replacing an earlier one.
        notificationManager.notify(notification.hashCode(), notification);
    }

    /**
     * Downloads and decodes an image synchronously and returns null on any IOException or when the
     * stream cannot be decoded. The connection is closed in finally in both cases.
     */
    private Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            bm = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bm;
    }

    /**
     * Checks key against its own local list of four keys, not against the excludes field.
     */
    private static boolean excludeKey(String key) {
        String[] excludes = {
                "from",
                EXTRA_HEADER,
                "android.support.content.wakelockid",
                EXTRA_MESSAGE
        };

        for (String exclude : excludes) {
            if (exclude.equals(key)) {
                return true;
            }
        }

        return false;
    }
}
