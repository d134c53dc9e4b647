/*
 * Loads a config with the facebook and hasoffers switches off, hands Analytics an activity, and
 * calls each tracking method of both helpers. It then checks that neither SDK started and that
 * Tune logged nothing. The class runs in its own process because the shipped config would
 * otherwise have left both SDKs started.
 */
package com.bralevo.analitycs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bralevo.HostLog;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;
import com.facebook.FacebookSdk;
import com.tune.Tune;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

// a process of its own (surefire forks one a class): the shipped config turns Facebook and Tune on for good
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOffTest
{
    @Test
    public void withTheSwitchesOffFacebookAndTuneNeverStartAndTheirCallsDoNothing() throws Exception
    {
        // This config must be loaded before Analytics gets the activity, so that it sees the
        // switches as off.
        JavaXMLParser.getInstance().LoadXML(new ByteArrayInputStream(
                "<config><facebook><on>0</on></facebook><hasoffers><on>0</on></hasoffers></config>".getBytes()));
        // The activity is only built, not created. Its onCreate never runs, so the packaged
        // config.xml is not loaded over the one above.
        Analytics.setMainActivity(Robolectric.buildActivity(PokerActivity.class).get());

        FacebookHelper.trackEvent("lobby_opened");
        FacebookHelper.trackEvent("deposit", Map.of("amount", "10"));
        FacebookHelper.trackScreen("cashier");
        FacebookHelper.setCustomerId("42");
        FacebookHelper.setProfileAttribute("level", "7");
        FacebookHelper.trackLoggedOut();
        HasoffersHelper.trackEvent("lobby_opened");
        HasoffersHelper.trackScreen("cashier");
        HasoffersHelper.trackEvent("deposit", Map.of("amount", "10"));

        // Each call above must have returned quietly, and none may have started the Facebook SDK
        // or Tune.
        assertFalse(FacebookSdk.isInitialized());
        assertNull(Tune.getInstance());
        assertEquals(List.of(), HostLog.of("Tune"));
    }
}
