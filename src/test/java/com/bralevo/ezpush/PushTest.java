/*
 * Tests push registration, token refresh and notifications against the packaged config, observing
 * them through logs, started services and the shadow NotificationManager. Each test starts
 * PokerActivity, then clears the log so that HostLog.calls() holds only the Qt calls the test
 * itself caused. receive() plays the GCM path by hand: it broadcasts the message, takes the
 * GcmIntentService intent the receiver started, and runs that service, returning the one
 * notification it posted. tap() fires a notification's content intent and returns the activity it
 * starts.
 */
package com.bralevo.ezpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;


import com.bralevo.HostLog;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private final Application m_app = RuntimeEnvironment.getApplication();
    private ActivityController<PokerActivity> m_controller;

    @Before
    public void startApp()
    {
        // AsyncTask work runs inline on the calling thread, so registration has finished by the
        // time init's caller continues.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(m_app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        m_controller = Robolectric.buildActivity(PokerActivity.class).setup();
        // Startup may already have logged Qt calls. Clearing here makes HostLog.calls() start
        // empty.
        ShadowLog.clear();
    }

    private void deliver(Intent message)
    {
        // An ordered broadcast limited to this app's package reaches the app's own receiver, and
        // idling the main looper lets that receiver run before this returns.
        m_app.sendOrderedBroadcast(message.setPackage(m_app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last started intent aimed at GcmIntentService, or null when the receiver started
     * none.
     */
    private Intent startedService()
    {
        Intent last = null;
        for (Intent started : shadowOf(m_app).getAllStartedServices())
            if (started.getComponent() != null && started.getComponent().getClassName().equals(GcmIntentService.class.getName()))
                last = started;
        return last;
    }

    private static void initPush()
    {
        EzPushManager.init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification receive(Intent message)
    {
        // The notifications already posted are snapshotted first, so the difference afterwards is
        // exactly what this message posted. get(0) throws when nothing new was posted.
        List<Notification> earlier = shadowOf(m_app.getSystemService(NotificationManager.class)).getAllNotifications();
        deliver(message);
        Intent started = startedService();
        // The service is built from the intent the receiver started, and onHandleIntent is called
        // directly so that the notification is posted synchronously.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        List<Notification> posted = shadowOf(m_app.getSystemService(NotificationManager.class)).getAllNotifications();
        posted.removeAll(earlier);
        return posted.get(0);
    }

    private Intent tap(Notification notification) throws Exception
    {
        notification.contentIntent.send();
        return shadowOf(m_app).getNextStartedActivity();
    }

    @Test
    public void initRegistersOnceForTheConfiguredSenderAndAgainAfterAnUpdate()
    {
        initPush();
        String token = EzPushManager.getPushToken();
        assertTrue(token, token.contains(":000000000000:"));
        // Registration asks the Qt side whether push is enabled and then hands it the token to
        // store, in that order.
        assertEquals(List.of("isEnable", "onStoreRegisterationId"), HostLog.calls());

        // A second init with an unchanged app version reuses the stored token, and only one
        // registration is logged.
        initPush();
        assertEquals(token, EzPushManager.getPushToken());
        assertEquals(1, HostLog.of("GoogleCloudMessaging").size());

        // Raising the installed versionCode makes the next init register again and get a different
        // token.
        shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(m_app.getPackageName()).versionCode = 2;
        initPush();
        assertNotEquals(token, EzPushManager.getPushToken());
    }

    @Test
    public void anEmptySenderIdFailsRegistrationWithoutACrash() throws Exception
    {
        // An empty senderid makes registration fail as INVALID_SENDER. The token stays empty, and
        // no exception reaches the test.
        JavaXMLParser.getInstance().LoadXML(new ByteArrayInputStream("<config><mobile><ezpush><senderid/></ezpush></mobile></config>".getBytes()));
        initPush();
        assertEquals("", EzPushManager.getPushToken());
        assertEquals(List.of("register refused: INVALID_SENDER"), HostLog.of("GoogleCloudMessaging"));
    }

    @Test
    public void aMessageBecomesANotificationOnChannel3000ThatOpensPokerActivityWithItsAction() throws Exception
    {
        initPush();
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Final table starts").putExtra("android_header", "Sunday Million")
                .putExtra("nid", "17").putExtra("action", "open_tournament").putExtra("templateCode", "T1")
                .putExtra("tournamentName", "Sunday Million").putExtra("URL", "https://example.com/t/1"));

        NotificationManager manager = m_app.getSystemService(NotificationManager.class);
        // The notification is posted on channel "3000", which was created for it. Its title comes
        // from android_header and its text from message.
        assertNotNull(manager.getNotificationChannel("3000"));
        assertEquals("3000", notification.getChannelId());
        assertEquals("Sunday Million", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Final table starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = tap(notification);
        assertEquals(PokerActivity.class.getName(), open.getComponent().getClassName());
        // When the tap reaches the running activity as a new intent, the Qt side gets nid, action,
        // templateCode, tournamentName and URL joined by spaces.
        String action = "nativeHandleAction 17 open_tournament T1 Sunday Million https://example.com/t/1";
        m_controller.newIntent(open);
        assertEquals(action, HostLog.calls().get(HostLog.calls().size() - 1));

        // A cold start from the same intent goes through onCreate and produces the same call.
        Robolectric.buildActivity(PokerActivity.class, open).create();
        assertEquals(action, HostLog.calls().get(HostLog.calls().size() - 1));
    }

    @Test
    public void eachOfTwoNotificationsInTheTrayOpensWithItsOwnValues() throws Exception
    {
        initPush();
        Notification older = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Cash game").putExtra("nid", "4242").putExtra("action", "open_table"));
        Notification newer = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Freeroll").putExtra("nid", "77").putExtra("action", "open_tournament"));

        m_controller.newIntent(tap(newer));
        // Each notification's intent keeps its own extras, so tapping in reverse order still gives
        // each its own nid and action. The three extras missing here become empty fields, which
        // leaves the trailing spaces.
        assertEquals("nativeHandleAction 77 open_tournament   ", HostLog.calls().get(HostLog.calls().size() - 1));
        m_controller.newIntent(tap(older));
        assertEquals("nativeHandleAction 4242 open_table   ", HostLog.calls().get(HostLog.calls().size() - 1));
    }

    @Test
    public void aBannerBecomesTheBigPicture() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 binds the loopback server to a free port. It serves a 2×2 PNG, so the banner
        // download stays on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/banner.png", exchange ->
        {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try
        {
            initPush();
            String banner = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/banner.png";
            Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Freeroll").putExtra("android_banner", banner));
            // A banner that downloads successfully turns the notification into BigPictureStyle.
            assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        }
        finally
        {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aDeletedMessagesNoticeCarriesTheSmallIcon()
    {
        initPush();
        Notification notification = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        // A deleted_messages notice gets its own text and still carries a small icon.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Deleted messages on server: "));
        assertNotNull(notification.getSmallIcon());
    }

    @Test
    public void theReceiverStoresARefreshedTokenAndIgnoresEverythingWhilePushIsOff()
    {
        // Before init the receiver ignores the message: it stores no token and starts no service.
        Intent refresh = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("registration_id", "refreshed-token");
        deliver(refresh);
        assertNull(startedService());
        assertEquals("", EzPushManager.getPushToken());

        initPush();
        deliver(refresh);
        // Once push is on, a registration_id extra replaces the stored token, and the service is
        // still started for the message.
        assertEquals("refreshed-token", EzPushManager.getPushToken());
        assertNotNull(startedService());
    }
}
