/*
 * Drives LocationHelper.requestLocation inside a Robolectric PokerActivity and checks the host
 * calls each request produces, read back from HostLog.calls() in the form "notifyRequestLocation
 * <ok> <country or message> <request id>". Reverse geocoding is pinned by the Geocoder shadow,
 * whose static address list each test sets. Location services are faked through Robolectric's
 * ShadowLocationManager, which startApp turns on with both providers enabled. The tests cover a
 * fresh last-known fix, a fix that arrives by update, the fused callback reached by reflection,
 * disabled providers, the permission round trip and the return from the app's settings page.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.bralevo.HostLog;
import com.bralevo.PokerActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.ShadowDeviceGeocoder.class)
public class LocationTest
{
    /** The device's geocoder: Robolectric's answers only on the instance it is given, LocationHelper makes a new one. */
    @Implements(Geocoder.class)
    public static class ShadowDeviceGeocoder
    {
        /**
         * Every getFromLocation call gets this list, whatever the coordinates. It is static so
         * that a test can swap it between two requests, as the second test does when it empties it
         * to make the place unnamed.
         */
        static List<Address> s_addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            // The field itself is returned, so maxResults never trims it.
            return s_addresses;
        }
    }

    private ActivityController<PokerActivity> m_controller;
    private ShadowLocationManager m_locations;

    @Before
    public void startApp()
    {
        // Only the country code is set on this address, and that code is the "DK" in every
        // expected call.
        Address denmark = new Address(Locale.getDefault());
        denmark.setCountryCode("DK");
        ShadowDeviceGeocoder.s_addresses = new ArrayList<Address>(List.of(denmark));
        m_controller = Robolectric.buildActivity(PokerActivity.class).setup();
        m_locations = shadowOf(m_controller.get().getSystemService(LocationManager.class));
        // Location switched on with both GPS and network enabled is the baseline. The
        // providers-disabled test takes it away one way and then the other.
        m_locations.setLocationEnabled(true);
        m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Emptied after setup(), so Robolectric's captured log holds only what happens from here
        // on.
        ShadowLog.clear();
    }

    private static Location copenhagen()
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.68);
        location.setLongitude(12.57);
        // Wall time and elapsed realtime are both set to now, so the fix counts as fresh. The
        // second test moves the clock on to make the same fix stale.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void grant()
    {
        // The permission is granted to the application's shadow. Tests that skip this go through
        // the permission request instead.
        shadowOf(m_controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aFreshLastKnownLocationGivesItsCountryForTheRequest()
    {
        grant();
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, copenhagen());
        // 7 is the request id, and it comes back as the last field of the host call.
        LocationHelper.requestLocation(7);
        assertEquals(List.of("notifyRequestLocation true DK 7"), HostLog.calls());
    }

    @Test
    public void withoutAFreshOneAnUpdateGivesTheCountryAndAnUnnamedPlaceGivesNone() throws Exception
    {
        grant();
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, copenhagen());
        // Idling the main looper for 11 minutes moves the clock well past the fix's time, so the
        // last-known location no longer answers and nothing is reported until an update arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        LocationHelper.requestLocation(8);
        assertEquals(List.of(), HostLog.calls());
        m_locations.simulateLocation(copenhagen());
        // The simulated update is delivered through the main looper, so it only reaches
        // LocationHelper after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("notifyRequestLocation true DK 8"), HostLog.calls());

        // With no addresses there is no country. The call carries false and an empty country,
        // which gives the two spaces in "false  9". It is answered without idling and without
        // another update.
        ShadowDeviceGeocoder.s_addresses = new ArrayList<Address>();
        LocationHelper.requestLocation(9);
        assertEquals("notifyRequestLocation false  9", HostLog.calls().get(1));
    }

    @Test
    public void aFusedUpdateAnswersItsOwnRequestAndLeavesTheEarlierOneListening()
    {
        grant();
        LocationHelper.requestLocation(10);
        LocationHelper.requestLocation(11);
        // The fused provider's callback sits in a static field of LocationHelper. Calling it
        // directly delivers a fused result without Google Play services running.
        LocationCallback fused = ReflectionHelpers.getStaticField(LocationHelper.class, "mLocationCallback");
        fused.onLocationResult(LocationResult.create(List.of(copenhagen())));
        m_locations.simulateLocation(copenhagen());
        shadowOf(Looper.getMainLooper()).idle();
        // The fused result answers only the later request, 11. Request 10 stays registered with
        // LocationManager and is answered by the simulated update once the looper idles, hence the
        // order 11 then 10.
        assertEquals(List.of("notifyRequestLocation true DK 11", "notifyRequestLocation true DK 10"), HostLog.calls());
    }

    @Test
    public void locationOffOrBothProvidersDisabledGiveProvidersDisabled() throws Exception
    {
        grant();
        m_locations.setLocationEnabled(false);
        // Location switched off as a whole gives "Providers disabled" for request 3. Request 4
        // gets the same message when location is on but both providers are off.
        LocationHelper.requestLocation(3);
        m_locations.setLocationEnabled(true);
        m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationHelper.requestLocation(4);
        assertEquals(List.of("notifyRequestLocation false Providers disabled 3", "notifyRequestLocation false Providers disabled 4"),
                HostLog.calls());
    }

    @Test
    public void withoutPermissionItIsAskedForAndTheUsersAnswerIsHandedOn()
    {
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, copenhagen());
        // There is no grant yet, so the request asks the activity for ACCESS_FINE_LOCATION under
        // LocationHelper's request code and reports nothing, even though a last-known fix exists.
        LocationHelper.requestLocation(5);
        ShadowActivity.PermissionsRequest asked = shadowOf(m_controller.get()).getLastRequestedPermission();
        assertEquals(LocationHelper.PERMISSION_ACCESS_FINE_LOCATION, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        assertEquals(List.of(), HostLog.calls());

        grant();
        // The granted answer goes through the activity's onRequestPermissionsResult, which makes
        // LocationHelper answer the pending request 5 from the last-known fix.
        m_controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("notifyRequestLocation true DK 5"), HostLog.calls());

        assertTrue(LocationHelper.requestPermission());
        // With the same request code, a denied answer gives notifyUserToAppoveLocation instead of
        // a location.
        m_controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("notifyUserToAppoveLocation", HostLog.calls().get(1));
    }

    @Test
    public void theAppsSettingsPageOpensAndOnReturnTheLastRequestIsMadeAgain()
    {
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, copenhagen());
        LocationHelper.requestLocation(6);
        LocationHelper.goToAppSettings();
        Intent settings = shadowOf(m_controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app by its package as a package: URI.
        assertEquals("package:com.bralevo.poker.sn.bet365dk", settings.getDataString());

        grant();
        // Only the first resume after the settings page repeats request 6. The second pause and
        // resume give just the two lifecycle calls.
        m_controller.pause().resume();
        m_controller.pause().resume();
        assertEquals(List.of("onNativeOnPause", "onNativeOnResume", "notifyRequestLocation true DK 6", "onNativeOnPause", "onNativeOnResume"),
                HostLog.calls());
    }
}
