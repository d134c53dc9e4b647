/*
 * Starts PokerActivity with the packaged config before each test, then drives one analytics helper
 * per test. Most checks read what the SDKs or their test doubles wrote to the Android log through
 * HostLog. AppsFlyer is checked through its shared preferences, and the Facebook user id through
 * AppEventsLogger. The Facebook, AppsFlyer and Graph request results arrive on other threads, so
 * those checks poll for up to about five seconds. The Firebase, Tune and Localytics entries are
 * compared as exact ordered lists.
 */
package com.bralevo.analitycs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerProperties;
import com.bralevo.HostLog;
import com.bralevo.PokerActivity;
import com.bralevo.platform.CrashlyticsHelper;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Kept so that tests can pause and resume the same activity, or hand it to
     * Analytics.onNewIntent.
     */
    private ActivityController<PokerActivity> m_controller;

    @Before
    public void startApp()
    {
        // Makes binding to this service action fail, so no SDK waits on it during the test.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Debug mode plus APP_EVENTS logging makes the Facebook SDK write each event to the
        // "FacebookSDK.AppEvents" log tag that the Facebook test reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        m_controller = Robolectric.buildActivity(PokerActivity.class).setup();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, because the user id is set off the
     * calling thread. The final assert reports the last value seen.
     */
    private static void awaitFacebookUserId(String userId) throws InterruptedException
    {
        for (int i = 0; i < 500 && !Objects.equals(userId, AppEventsLogger.getUserID()); i++)
            Thread.sleep(10);
        assertEquals(userId, AppEventsLogger.getUserID());
    }

    /** Waits for the AppsFlyer SDK to store the event it was given last, then checks its values there. */
    private static void awaitAppsFlyerEvent(String event, String values) throws InterruptedException
    {
        // The AppsFlyer SDK keeps the last event's name and its values as JSON under these keys.
        // For example, the deposit event with amount 10 leaves "deposit" and {"amount":"10"}.
        SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        for (int i = 0; i < 500 && !event.equals(data.getString("prev_event_name", null)); i++)
            Thread.sleep(10);
        assertEquals(event, data.getString("prev_event_name", null));
        assertEquals(values, data.getString("prev_event_value", null));
    }

    @Test
    public void appsFlyerStartsInDebugAndGetsEventsAndTheCustomerId() throws Exception
    {
        AppsFlyerHelper.initilize("devKey42", "id123", "1");
        // initilize has switched on the SDK's debug logging and stored the dev key passed to it.
        assertTrue(AppsFlyerProperties.getInstance().isEnableLog());
        assertEquals("devKey42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        AppsFlyerHelper.trackEvent("lobby_opened");
        // An event without values is stored with an empty JSON object.
        awaitAppsFlyerEvent("lobby_opened", "{}");
        AppsFlyerHelper.trackEvent("deposit", Map.of("amount", "10"));
        awaitAppsFlyerEvent("deposit", "{\"amount\":\"10\"}");
        AppsFlyerHelper.setCustomerId("42");
        // The customer id is read straight back as APP_USER_ID with no wait, so it is stored
        // before setCustomerId returns.
        assertEquals("42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }

    @Test
    public void facebookLogsEventsWhileStartedAndTheCustomerReachesAppEventsLogger() throws Exception
    {
        // The application id the SDK reports is the one it was set up with during activity
        // startup.
        assertEquals("000000000000000", FacebookSdk.getApplicationId());
        FacebookHelper.trackEvent("lobby_opened");
        FacebookHelper.trackEvent("deposit", Map.of("amount", "10"));
        FacebookHelper.trackScreen("cashier");
        // trackScreen is logged as an ordinary app event named after the screen, so "cashier"
        // appears as an _eventName.
        assertTrue(HostLog.logged("FacebookSDK.AppEvents", "\"_eventName\":\"lobby_opened\""));
        assertTrue(HostLog.logged("FacebookSDK.AppEvents", "\"amount\":\"10\""));
        assertTrue(HostLog.logged("FacebookSDK.AppEvents", "\"_eventName\":\"cashier\""));

        // The user id is set off the calling thread, hence the wait. The profile attribute is then
        // sent in a Graph request whose body carries both the attribute and the user id.
        FacebookHelper.trackLoggedIn("42");
        FacebookHelper.setCustomerId("42");
        awaitFacebookUserId("42");
        FacebookHelper.setProfileAttribute("level", "7");
        HostLog.await("com.facebook.GraphRequestAsyncTask", "\"custom_data\":{\"level\":\"7\"},\"user_unique_id\":\"42\"");
        FacebookHelper.trackLoggedOut();
        // Logging out clears the user id back to null.
        awaitFacebookUserId(null);

        // After stop, trackEvent must no longer reach the SDK's log.
        FacebookHelper.stop();
        FacebookHelper.trackEvent("after_stop");
        assertFalse(HostLog.logged("FacebookSDK.AppEvents", "after_stop"));
    }

    @Test
    public void firebaseLogsSelectContentTheScreenAndTheCrashlyticsUser()
    {
        FirebaseAnalyticsHelper.trackEvent("lobby_opened");
        FirebaseAnalyticsHelper.trackEvent("deposit", Map.of("amount", "10"));
        FirebaseAnalyticsHelper.trackScreen("cashier");
        FirebaseAnalyticsHelper.setCustomerId("42");
        // Each event becomes select_content with item_id and item_name set to the event name. An
        // event with no values gets content_type=string, while deposit carries amount=10 in its
        // place. The screen goes through setCurrentScreen. The customer id does not appear under
        // this tag.
        assertEquals(List.of("logEvent select_content content_type=string item_id=lobby_opened item_name=lobby_opened",
                "logEvent select_content amount=10 item_id=deposit item_name=deposit", "setCurrentScreen cashier"), HostLog.of("FirebaseAnalytics"));
        // setCustomerId reaches Crashlytics as its user id.
        assertEquals(List.of("setUserId 42"), HostLog.of("FirebaseCrashlytics"));
    }

    @Test
    public void hasOffersStartsTuneWithTheConfiguredIdsAndMeasuresEventsScreensAndItems()
    {
        HasoffersHelper.trackEvent("lobby_opened");
        HasoffersHelper.trackScreen("cashier");
        HasoffersHelper.trackEvent("deposit", Map.of("amount", "10"));
        // Tune is set up once, before its first measured event, with the configured ids. A screen
        // is measured as an event marked attribute1=screen, and event values become items, so
        // deposit carries amount=10.
        assertEquals(List.of("init 000000 00000000000000000000000000000000",
                "measureEvent 000000 lobby_opened attribute1=null items=[]",
                "measureEvent 000000 cashier attribute1=screen items=[]",
                "measureEvent 000000 deposit attribute1=null items=[amount=10]"), HostLog.of("Tune"));

        m_controller.pause().resume();
        // Two onResume entries: one from setup's resume and one from this pause and resume.
        assertEquals(2, HostLog.of("HasoffersHelper").stream().filter("HasoffersHelper.onResume()"::equals).count());
    }

    @Test
    public void localyticsIgnoresCallsBeforeInitThenSetsDimensionsFromTheProfileAndResetsThemOnLogout()
    {
        // Before init, neither a tracked event nor a new intent reaches Localytics.
        LocalyticsHelper.trackEvent("early");
        Analytics.onNewIntent(m_controller.get(), new Intent());
        assertEquals(List.of(), HostLog.of("Localytics"));

        LocalyticsHelper.init("appKey");
        LocalyticsHelper.start();
        LocalyticsHelper.trackEvent("lobby_opened");
        LocalyticsHelper.trackScreen("cashier");
        LocalyticsHelper.trackEvent("deposit", Map.of("amount", "10"));
        LocalyticsHelper.tagCustomerLoggedIn("42");
        LocalyticsHelper.setCustomerId("42");
        LocalyticsHelper.setProfileAttribute("Is positive balance on first login", "yes");
        LocalyticsHelper.setProfileAttribute("Is positive balance on last session", "no");
        LocalyticsHelper.setProfileAttribute("level", "7");
        LocalyticsHelper.tagLoggedOut();
        Analytics.onNewIntent(m_controller.get(), new Intent("open"));
        LocalyticsHelper.stop();
        // In order, init enables logging, integrates the key, sets a session timeout of 1800 and
        // resets dimensions 0 to 2 to "unknown", and start resumes the activity session. Logging
        // in tags the login and uploads, and the customer id fills dimension 0. The two balance
        // attributes also fill dimensions 1 and 2, while level sets only the profile attribute.
        // Logging out tags, uploads and resets all three dimensions, and stop pauses the session.
        assertEquals(List.of("setLoggingEnabled true", "integrate appKey", "setOption session_timeout 1800",
                "setCustomDimension 0 unknown", "setCustomDimension 1 unknown", "setCustomDimension 2 unknown",
                "onActivityResume PokerActivity", "tagEvent lobby_opened", "tagScreen cashier", "tagEvent deposit {amount=10}",
                "tagCustomerLoggedIn null Native {}", "upload", "setCustomDimension 0 42", "setCustomerId 42",
                "setProfileAttribute Is positive balance on first login yes APPLICATION", "setCustomDimension 1 yes",
                "setProfileAttribute Is positive balance on last session no APPLICATION", "setCustomDimension 2 no",
                "setProfileAttribute level 7 APPLICATION",
                "tagCustomerLoggedOut {}", "upload", "setCustomDimension 0 unknown", "setCustomDimension 1 unknown",
                "setCustomDimension 2 unknown", "onNewIntent Intent { act=open }", "onActivityPause PokerActivity"),
                HostLog.of("Localytics"));
    }

    @Test
    public void crashKeysReachCrashlytics()
    {
        CrashlyticsHelper.log("hand 7");
        CrashlyticsHelper.setFloat("stake", 1.5f);
        CrashlyticsHelper.setInt("table", 3);
        CrashlyticsHelper.setString("room", "main");
        // Each value is logged in the form it was passed, so the float 1.5 appears as 1.5 and the
        // int 3 as 3.
        assertEquals(List.of("log hand 7", "setCustomKey stake 1.5", "setCustomKey table 3", "setCustomKey room main"),
                HostLog.of("FirebaseCrashlytics"));
    }
}
