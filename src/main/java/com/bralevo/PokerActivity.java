/*
 * Shows a full-screen splash, loads config.xml from the assets into the JavaXMLParser singleton,
 * and only then hands this activity to each static helper class, so those helpers can already read
 * the loaded config when they receive it. The splash stays on screen until hideSplashScreen
 * removes it. After startup the activity acts as a hub. Activity results go to every listener
 * registered by id. Lifecycle, new-intent, back-button, orientation and permission events are
 * passed to Analytics, ScreenUtils, EzPushManager and LocationHelper.
 */
package com.bralevo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bralevo.analitycs.Analytics;
import com.bralevo.ezpush.EzPushManager;
import com.bralevo.platform.BiometricAuthenticationHelper;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.LogHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.poker.sn.bet365dk.R;
import com.bralevo.xmlParser.JavaXMLParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * PokerActivity class
 * the start of the app: loads the config, hands itself to the helpers that the Qt side calls
 * and forwards the activity's events to them
 */
public class PokerActivity extends FragmentActivity
{
    private static final String TAG = "PokerActivity";

    /**
     * A plain HashMap keyed by the caller's id. Listeners are called in no set order, and adding
     * again with an id already present replaces the earlier listener.
     */
    private final Map<Long, IPokerBaseResultListener> m_listeners = new HashMap<Long, IPokerBaseResultListener>();

    /**
     * Holds the splash view while it is on screen and is null once it has been removed, which
     * makes later hide calls do nothing.
     */
    private View m_splash;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PokerLog.i(TAG, "onCreate()");

        // There is no setContentView call, so the splash is added straight into the window's
        // content frame and is its only child until the Qt view arrives. FIT_XY stretches the
        // drawable to fill the screen whatever its aspect ratio.
        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_splash = splash;

        // try-with-resources closes the asset stream. Any failure, such as a missing file or bad
        // XML, is only logged, and startup goes on with whatever the parser already holds.
        try (InputStream config = getAssets().open("config.xml"))
        {
            JavaXMLParser.getInstance().LoadXML(config);
        }
        catch (Exception e)
        {
            PokerLog.e(TAG, "config.xml not loaded: " + e.getMessage());
        }

        Analytics.setMainActivity(this);
        EzPushManager.setMainActivity(this);
        LocationHelper.setMainActivity(this);
        LogHelper.setMainActivity(this);
        ScreenUtils.setMainActivity(this);
        SystemInfo.setMainActivity(this);
        BiometricAuthenticationHelper.setMainActivity(this);

        // Covers a cold start from a notification tap. If the activity is already running, the tap
        // arrives through onNewIntent, which runs the same check.
        EzPushManager.checkIfAppOpenViaPushNotification(getIntent());
    }

    /**
     * hideSplashScreen method
     * removes the splash from the screen on the UI thread
     */
    public void hideSplashScreen()
    {
        // Posting to the UI thread lets callers on any thread use this method, since views may
        // only be removed there. When the caller is already on the UI thread, the Runnable runs at
        // once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check makes a second call a no-op, after the first has removed the view
                // and cleared the field.
                if (m_splash != null)
                {
                    ((ViewGroup)m_splash.getParent()).removeView(m_splash);
                    m_splash = null;
                }
            }
        });
    }

    /**
     * Registers a listener under the given id so that it receives every later activity result.
     */
    public void addListener(long id, IPokerBaseResultListener listener)
    {
        m_listeners.put(id, listener);
    }

    /**
     * Removing an id that is not registered changes nothing.
     */
    public void removeListener(long id)
    {
        m_listeners.remove(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener gets every result whatever its requestCode, so each listener must filter
        // for its own codes. Listeners must not call addListener or removeListener from inside the
        // callback, since the map is being iterated.
        for (IPokerBaseResultListener listener : m_listeners.values())
            listener.onListenerResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Analytics sees the new intent before the push check runs.
        Analytics.onNewIntent(this, intent);
        EzPushManager.checkIfAppOpenViaPushNotification(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.onResume(this);
        ScreenUtils.getInstance().onResume();
        // The flag is cleared before the request so that the location request is repeated only
        // once per return from the app settings, for the listener id that asked last.
        if (LocationHelper.m_bAppSettingsOpened)
        {
            LocationHelper.m_bAppSettingsOpened = false;
            LocationHelper.requestLocation(LocationHelper.lastRequestedListenerId);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ScreenUtils.getInstance().onPause();
    }

    /**
     * super is not called, so the default finish-on-back does not happen. The Qt side decides
     * instead, through ScreenUtils.
     */
    @Override
    public void onBackPressed()
    {
        // the Qt side decides what the back button does
        ScreenUtils.getInstance().onBackButton();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Passes only the new orientation value on to ScreenUtils, after super has applied the
        // configuration.
        ScreenUtils.getInstance().onOrientation(newConfig.orientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fine-location request code is handled. Results for any other code go no further
        // than super.
        if (requestCode == LocationHelper.PERMISSION_ACCESS_FINE_LOCATION)
        {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // Only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                LocationHelper.requestLocation(LocationHelper.lastRequestedListenerId);
            else
                LocationHelper.notifyUserToAppoveLocation();
        }
    }
}
