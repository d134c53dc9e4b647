/*
 * Finds the device's country code for a native request tagged with a listener id, and answers
 * through the native notifyRequestLocation. setMainActivity must run first, because every path
 * reads the activity it stores or the fused client it creates. requestLocation runs its work on
 * the UI thread and waits up to three seconds for it. That work checks permission and location
 * settings, answers from a last known fix under ten minutes old, or else starts GPS, network and
 * fused updates. Those updates go through a TimeoutableLocationListener whose ten-second timer
 * falls back to the fused client's last location, and each answer comes from getCountry's reverse
 * geocoding.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bralevo.PokerLog;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationHelper
{
    public static int lastRequestedListenerId;
    /**
     * Set to true by goToAppSettings and not cleared in this class.
     */
    public static boolean m_bAppSettingsOpened;
    private static Activity mainActivity_;
    /**
     * Null until setMainActivity runs; requestLocation, requestLastKnownFromFusedProvider and
     * stopLocationUpdateAndTimer all call it.
     */
    private static FusedLocationProviderClient mFusedLocationClient;
    /**
     * Holds only the callback of the latest request; each listener keeps its own reference in
     * locationCallback, so it removes its own fused updates.
     */
    private static LocationCallback mLocationCallback;
    /**
     * Request codes for requestPermissions; only the fine-location code is passed by the shown
     * methods.
     */
    public static final int PERMISSION_ACCESS_COARSE_LOCATION = 2;
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 3;

    Handler handler = new Handler();

    public static void setMainActivity(Activity mainActivity)
    {
         PokerLog.i(LocationHelper.class.getName(), "setMainActivity()");
         mainActivity_ = mainActivity;
         mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mainActivity_);
    }

    private static Activity _getMainActivity()
    {
        return mainActivity_;
    }

    /**
     * Opens the system details page for this app's package; the flag is set before the activity
     * starts.
     */
    public static void goToAppSettings() {
        PokerLog.i(LocationHelper.class.getName(), "GoToAppSettings()");
        m_bAppSettingsOpened = true;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", _getMainActivity().getPackageName(), null));
        _getMainActivity().startActivity(intent);
    }

    public static void requestLocation(final int lId)
    {
        lastRequestedListenerId = lId;
        PokerLog.i(LocationHelper.class.getName(), "LocationHelper: " + lId);

        // Handshake between the UI-thread task and the waiting caller: whichever calls
        // getAndSet(true) first owns the answer for lId. If the task starts first, it answers; if
        // the caller's wait ends first, the task returns at once without notifying.
        final AtomicBoolean bStarted = new AtomicBoolean(false);
        FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (bStarted.getAndSet(true)) // the caller stopped waiting and answered
                    return true;
                // Stays true when an answer was sent, or will be sent by a listener or the
                // permission path; it becomes false only when an exception escapes, and then the
                // caller answers from the last known fix.
                boolean bNotified = true;
                try {
                    // When permission is missing, the system dialog is started and true is
                    // returned, so no answer for lId is sent on this path.
                    if (!checkNetworkProviderPermissionAndRequestIfNeed()) {
                        PokerLog.i(LocationHelper.class.getName(), "Request permision ");
                        return true;
                    }

                    if (!isLocationAvailable()) {
                        PokerLog.i(LocationHelper.class.getName(), "Location not available");
                        notifyRequestLocation(false, "Providers disabled", lId);
                        return true;
                    }

                    LocationManager locMan = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
                    PokerLog.i(LocationHelper.class.getName(), "Look for last know location");
                    Location lastKnownLocation = getLastKnownLocation();
                    if(lastKnownLocation != null) {
                        // age of the last known location in seconds
                        long diff = (SystemClock.elapsedRealtimeNanos() - lastKnownLocation.getElapsedRealtimeNanos())/1000000000L;
                        String country =  getCountry(lastKnownLocation);
                        PokerLog.i(LocationHelper.class.getName(), "lastKnown " + country);
                        PokerLog.i(LocationHelper.class.getName(), " last check time diff " + diff);
                        // Example: a fix 300 s old passes (300 < 600) and is answered at once; one
                        // 900 s old falls through to live updates.
                        if(diff < 10 * 60) {
                            PokerLog.i(LocationHelper.class.getName(), "Notifiy with last know location ");
                            // An empty country, from no geocoder result or a failure, is reported
                            // as false with the empty string.
                            notifyRequestLocation(!country.isEmpty(), country, lId);
                           return true;
                        }
                    }

                    PokerLog.i(LocationHelper.class.getName(), "Define a listener that responds to location updates");
                    // The timeout timer starts in the constructor, so the 10000 ms count begins
                    // before any provider is registered.
                    TimeoutableLocationListener locationListener = new TimeoutableLocationListener(locMan, 10 * 1000, lId);

                    PokerLog.i(LocationHelper.class.getName(), "Register the listener with the Location Manager to receive location updates");
                    // Both providers are tried and share one listener; the first fix stops all
                    // sources through stopLocationUpdateAndTimer.
                    boolean bGpsProvider = requestLocationIfPossible(locMan, LocationManager.GPS_PROVIDER, locationListener);
                    boolean bNetworkProvider = requestLocationIfPossible(locMan, LocationManager.NETWORK_PROVIDER, locationListener);

                    // With neither provider enabled, the timer must be cancelled here, or it would
                    // fire later and answer lId a second time.
                    if(!bGpsProvider && !bNetworkProvider) {
                        notifyRequestLocation(false, "Providers disabled", lId);
                        locationListener.stopLocationUpdateAndTimer();
                        return true;
                    }

                    // Fused updates every 10 s, at most every 5 s, balanced accuracy; they run
                    // beside the LocationManager providers, and whichever source delivers first
                    // answers.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    // each request has its own callback, which answers its id and stops its listener
                    mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            PokerLog.i(LocationHelper.class.getName(), "onLocationResult");
                            for (Location location : locationResult.getLocations()) {
                                String country = getCountry(location);
                                notifyRequestLocation(!country.isEmpty(), country, lId);
                                // Cancels the timer, the LocationManager listener and this fused
                                // callback, so the timeout does not answer again.
                                locationListener.stopLocationUpdateAndTimer();
                            }
                        }
                    };
                    // Assigned before the fused updates start, so a later timeout or fix can
                    // remove this callback too.
                    locationListener.locationCallback = mLocationCallback;
                    // A null Looper makes callbacks arrive on the calling thread, here the UI
                    // thread.
                    mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    PokerLog.e(LocationHelper.class.getName(), "Cant request location");
                    bNotified = false;
                }

                return bNotified;
            }
        });

        // If the caller is already on the UI thread, the task runs immediately and get returns at
        // once; otherwise it is posted and may not have started when the wait ends.
        _getMainActivity().runOnUiThread(task);
        boolean bNotified = false;
        try {
            // Waits at most 3 seconds; a timeout or task exception goes to the catch.
            bNotified = task.get(3, TimeUnit.SECONDS);
        } catch(Exception e) {
            e.printStackTrace();
            // a task that has started answers itself; one that has not will not run
            bNotified = bStarted.getAndSet(true);
        }
        // Example: the wait times out before the task started, so getAndSet returns false, disarms
        // the task, and the caller answers from the last known fix below.
        if(!bNotified)
        {
            PokerLog.e(LocationHelper.class.getName(), "Cant request location");
            // getCountry returns "" for a null location, so having no fix at all yields
            // notify(false, "").
            String country =  getCountry(getLastKnownLocation());
            PokerLog.i(LocationHelper.class.getName(), "lastKnown " + country);
            notifyRequestLocation(!country.isEmpty(), country, lId);
        }

        PokerLog.i(LocationHelper.class.getName(), "requestLocationUpdates");
   }

    /**
     * Returns the country code of the first geocoder address, or "" for a null location, no
     * address, a null code or an exception. Geocoder.getFromLocation is a blocking lookup and runs
     * on whatever thread calls this.
     */
    public static String getCountry(Location location) {
        String country = "";
        try {
                if(location != null)
                {
                    Geocoder gcd = new Geocoder(_getMainActivity(), Locale.getDefault());
                    List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {

                        country = addresses.get(0).getCountryCode();
                        if (country != null) {
                            PokerLog.i(LocationHelper.class.getName(), "country " + country);
                        } else {
                            country = "";
                        }
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
            PokerLog.i(LocationHelper.class.getName(), "Location " + location.getLatitude() + " " + location.getLongitude());
        }

        return country;
    }

    /**
     * Errors are printed and swallowed.
     */
    public static void removeListener(LocationListener listener)
    {
        try {
            LocationManager locMan = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
            locMan.removeUpdates(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the listener for updates every 1000 ms with no minimum distance, and returns true
     * only then. It returns false when the provider is disabled or when any exception is thrown,
     * such as a missing-permission SecurityException.
     */
    public static boolean requestLocationIfPossible(LocationManager locMan, String locationType, LocationListener locationListener)
    {
        try {
            PokerLog.i(LocationHelper.class.getName(), "requestLocationOrGetLastKnown " + locationType);
            if (locMan.isProviderEnabled(locationType))
            {
                PokerLog.i(LocationHelper.class.getName(), "Enabled  " + locationType);
                locMan.requestLocationUpdates(locationType, 1000, 0, locationListener);
                return true;
            }
            else {
                PokerLog.i(LocationHelper.class.getName(),"disabled " + locationType);

            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * In every call shown here, bResult is true only with a non-empty country code in str;
     * failures pass "Providers disabled" or an empty string.
     */
    public static native void notifyRequestLocation(boolean bResult, String str, int lId);

    public static native void notifyUserToAppoveLocation();

    /**
     * Returns the newer of the network and GPS last fixes, either one when the other is null, and
     * null when both are missing or an exception occurs.
     */
    public static Location getLastKnownLocation() {
        Location lastKnownLocation = null;
        try {
            LocationManager locMan = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
            Location lastNetworkKnownLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location lastGpsKnownLocation = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            PokerLog.i(LocationHelper.class.getName(), "lastNetworkKnownLocation " + lastNetworkKnownLocation);
            PokerLog.i(LocationHelper.class.getName(), "lastGpsKnownLocation " + lastGpsKnownLocation);

            if(lastNetworkKnownLocation == null)
                lastKnownLocation =  lastGpsKnownLocation;
            else if(lastGpsKnownLocation == null)
                lastKnownLocation = lastNetworkKnownLocation;
            else {
                 // Example: network at 5e9 ns and GPS at 3e9 ns gives 2e9 > 0, so the network fix
                 // is chosen; equal times choose GPS.
                 long timeDiff = lastNetworkKnownLocation.getElapsedRealtimeNanos() - lastGpsKnownLocation.getElapsedRealtimeNanos();
                 if(timeDiff > 0)  {
                     lastKnownLocation = lastNetworkKnownLocation;
                 } else {
                     lastKnownLocation = lastGpsKnownLocation;
                 }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastKnownLocation;
    }

    /**
     * Called from the listener timeout; the Tasks listeners are tied to the activity, so they are
     * dropped if it stops before the task completes.
     */
    public static void requestLastKnownFromFusedProvider(final int lId){
        Task<Location> lastLocationTask  = mFusedLocationClient.getLastLocation();
        lastLocationTask.addOnSuccessListener(_getMainActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(final Location location)
                    {
                        PokerLog.i(LocationHelper.class.getName(), "onSuccess " + location);
                        if(location != null) {
                            // Re-posts onto the UI thread; an exception from the geocoding still
                            // leads to an answer, with an empty country.
                            _getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    {

                                        String country = "";
                                        try {
                                            country = getCountry(location);
                                            PokerLog.i(LocationHelper.class.getName(), "lastKnown " + country);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            PokerLog.i(LocationHelper.class.getName(), "Last location " + location.getLatitude() + " " + location.getLongitude());
                                        }
                                        notifyRequestLocation(!country.isEmpty(), country, lId);
                                    }
                                }
                            });

                        }else {
                            // No fused fix, so it falls back to the LocationManager's last known
                            // fix; if none exists, the answer is false with "".
                            String country =  getCountry(getLastKnownLocation());
                            notifyRequestLocation(!country.isEmpty(), country, lId);
                          }
                      }
                });
        lastLocationTask.addOnFailureListener(_getMainActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                PokerLog.i(LocationHelper.class.getName(), "Failed to find last known location ");
                // A failed fused lookup answers false with an empty string.
                notifyRequestLocation(false, "", lId);
            }
        });
    }

    /**
     * Wraps a LocationManager listener with a one-shot timeout: the first fix, fused result or
     * timer expiry stops every source. The timer fires on its own background thread, so the
     * timeout path runs off the UI thread.
     */
    static class TimeoutableLocationListener implements LocationListener {

        /**
         * Set to null after cancelling, so a later stop call skips it; stop can run several times,
         * from a fix, a fused result or the timeout.
         */
        protected Timer timerTimeout = new Timer();
        protected LocationManager locMan = null;
        protected LocationCallback locationCallback = null;
        protected final int lId;
        public TimeoutableLocationListener(LocationManager locMan, long timeout, final int lId)
        {
            this.lId = lId;
            this.locMan  = locMan;
            // On expiry it stops updates and asks the fused client; if that throws, it answers
            // from the LocationManager's last known fix instead.
            timerTimeout.schedule(new TimerTask() {
                public void run() {
                    try {
                        PokerLog.i(LocationHelper.class.getName(), "TimerTask");
                        stopLocationUpdateAndTimer();
                        requestLastKnownFromFusedProvider(lId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String country =  getCountry(getLastKnownLocation());
                        notifyRequestLocation(!country.isEmpty(), country, lId);
                    }
                }
            }, timeout);
        }

        @Override
        public void onLocationChanged(Location location) {
            try
            {
                // Stops first, before the possibly slow geocoding, so no further fix or the timer
                // can answer lId again while this one is resolved.
                stopLocationUpdateAndTimer();

                PokerLog.i(LocationHelper.class.getName(), "onLocationChanged");
                String country = getCountry(location);
                notifyRequestLocation(!country.isEmpty(), country, lId);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            PokerLog.i(LocationHelper.class.getName(), "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {

            PokerLog.i(LocationHelper.class.getName(), "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            PokerLog.i(LocationHelper.class.getName(), "onStatusChanged");
        }

        /**
         * May run several times for one request; each step tolerates a repeat, and any exception
         * is printed after the earlier steps have run.
         */
        public void stopLocationUpdateAndTimer()
        {
            try {
                PokerLog.i(LocationHelper.class.getName(), "stopLocationUpdateAndTimer");
                locMan.removeUpdates(this);

                if (timerTimeout != null)
                {
                    timerTimeout.cancel();
                    timerTimeout.purge();
                    timerTimeout = null;
                }
                // locationCallback is still null when stop comes from the branch with no enabled
                // provider; any exception here is caught below.
                mFusedLocationClient.removeLocationUpdates(locationCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * On API 23 and above, a missing fine-location runtime permission starts the request with code
     * 3 and returns false. Below 23 it returns true.
     */
    public static boolean checkNetworkProviderPermissionAndRequestIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasPM = ContextCompat.checkSelfPermission(LocationHelper._getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasPM != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_getMainActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_ACCESS_FINE_LOCATION);
                    return false;
                }

        }

        return true;
    }

    public static boolean isLocationAvailable()
    {
        boolean bEnabled = false;

        // API 19 to 27 reads the LOCATION_MODE setting; other levels use
        // LocationManager.isLocationEnabled, which exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            bEnabled =  isLocationAvailableOld();
        } else {
            LocationManager lm = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
            bEnabled = lm.isLocationEnabled();
        }

       return bEnabled;
    }

    public static boolean isLocationAvailableOld() {
        int locationMode = 0;

        try {
            // If reading fails, locationMode stays 0, which equals LOCATION_MODE_OFF, so the
            // result is false.
            locationMode = Settings.Secure.getInt(_getMainActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Requests fine location without checking the current grant, and always returns true.
     */
    public static boolean requestPermission()
    {
        PokerLog.i("LocationHelper", "requestPermissionWithDelay");
        ActivityCompat.requestPermissions(LocationHelper._getMainActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_ACCESS_FINE_LOCATION);
        return true;
    }
}
