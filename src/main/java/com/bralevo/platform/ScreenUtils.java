/*
 * Connects the Android activity and native code for screen and app services. Static helpers read
 * the display size, density, orientation and tablet status, open URLs on the UI thread, hide the
 * splash screen and exit. All of them use the activity stored by setMainActivity, which must run
 * first because several helpers dereference it without a null check. The lifecycle and back-button
 * methods are instance methods reached through the lazily created singleton, and each forwards its
 * event to a native method.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;

import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScreenUtils {
    /**
     * While this is null, openUrl returns false, hideSplashScreen does nothing and exit skips
     * finishing the activity.
     */
    private static Activity mainActivity_;

    private static final int DeviceOrientation_Any = 0;
    private static final int DeviceOrientation_Portrait = 1;
    private static final int DeviceOrientation_Landscape = 2;

    /**
     * Maps the internal orientation codes 0, 1 and 2 to sensor-driven ActivityInfo modes; the
     * initializer block fills it once, when the class loads.
     */
    private static final SparseIntArray deviceOrientationMap = new SparseIntArray(){
        {
            put(DeviceOrientation_Portrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            put(DeviceOrientation_Landscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            put(DeviceOrientation_Any, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    };

    public static boolean isForeground = true;
    private static int allowedDeviceOrientation;

    private static volatile ScreenUtils instance = null;

    private ScreenUtils()
    {}

    /**
     * The first check skips the lock once the object exists, and the second stops two threads that
     * both passed the first from creating two objects; the volatile field makes the finished
     * object visible to other threads.
     */
    public static ScreenUtils getInstance() {
        if (instance == null) {
            synchronized (ScreenUtils.class) {
                if (instance == null) {
                    instance = new ScreenUtils();
                }
            }
        }
        return instance;
    }

    private static Activity _getMainActivity()
    {
        return mainActivity_;
    }

    private native void onOrientationChanged(int vOrientation);
    private native void onNativeOnResume();
    private native void onNativeOnPause();
    private native void onNativeBackButton();

    /**
     * Sends mailto: links as an ACTION_SEND email intent, tel: links to the dialer and anything
     * else to ACTION_VIEW. The result is true only when startActivity did not throw and the task
     * finished within five seconds.
     */
    public static boolean openUrl(final String url)
    {
        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl(" + url + ") ");
        if (_getMainActivity() == null)
            return false;

        // A FutureTask lets the calling thread, which need not be the UI thread, collect the
        // boolean that the UI-thread work produces.
        FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean result = false;
                try {
                    if(url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        // A CC value with two comma-separated entries becomes a two-element array;
                        // with no CC the extra is null.
                        intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : mt.getCc().split(","));
                        intent.setType("message/rfc822");
                        _getMainActivity().startActivity(intent);
                    } else if(url.startsWith("tel:")) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        _getMainActivity().startActivity(dialIntent);
                    } else {

                        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl2(" + url + ") ");
                        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        _getMainActivity().startActivity(intentWeb);

                    }
                    result = true;
                } catch (Exception e) {
                    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception startActivity: " + e.getMessage());
                }
                return result;
            }
        });

        // Called on the UI thread, runOnUiThread runs the task at once, so the get below does not
        // block that thread waiting on itself.
        _getMainActivity().runOnUiThread(futureResult);
        boolean result = false;
        try {
            // A timeout, interruption or failure is logged and gives false; after a timeout the
            // task can still run later on the UI thread.
            result = futureResult.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception FutureTask: " + e.getMessage());
        }
        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl result: " + result);
        return result;
    }

    public static void setMainActivity(final Activity mainActivity) {
        PokerLog.i(ScreenUtils.class.getName(), "setMainActivity()");
        mainActivity_ = mainActivity;
    }

    /**
     * Returns the full display height in dp, e.g. a real height of 1920 px at density 3.0 gives
     * 640. From KitKat on it uses getRealSize; if that method is missing, it falls back to the
     * getMetrics height.
     */
    public static int getScreenHeight(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Point realSize = new Point();
            try {
                DisplayMetrics dm = new DisplayMetrics();
                mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);

                mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(realSize);

                return (int)(realSize.y / dm.density);
            }
            catch (NoSuchMethodError er)
            {
                PokerLog.i("error", "getScreenHeight can't work");
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return (int)(dm.heightPixels / dm.density);
    }

    /**
     * Same steps as getScreenHeight on the x axis: a real width of 1080 px at density 3.0 gives
     * 360.
     */
    public static int getScreenWidth(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Point realSize = new Point();
            try {
                DisplayMetrics dm = new DisplayMetrics();
                mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);

                mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(realSize);

                return (int)(realSize.x / dm.density);
            }
            catch (NoSuchMethodError er)
            {
                PokerLog.i("error", "getScreenWidth can't work");
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return (int)(dm.widthPixels / dm.density);
    }

    /**
     * Returns 1 for a physical diagonal of at least 7 inches, otherwise 0. For example, 1200 by
     * 1920 px at 320 dpi gives 3.75 and 6.0 inches, a diagonal of about 7.08, so the result is 1.
     */
    public static int isTablet()
    {
        boolean byMask = (mainActivity_.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        PokerLog.i("isTablet", "isTablet: byMask:" +(byMask ? 1 : 0));

        DisplayMetrics dm = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);

        double screenInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));

        PokerLog.i("isTablet", "isTablet: screenInches:" +screenInches);

        if(screenInches >= 7.0) {
            //Device is a 7" tablet
            return 1;

        }
        return 0;
    }

    /**
     * The factor from dp to pixels, e.g. 1.0 at 160 dpi and 3.0 on a screen three times as dense.
     */
    public static float getDensity() {

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public void onOrientation(int pOrientation) {
        onOrientationChanged(pOrientation);
    }

    /**
     * isForeground changes before the native call, so reads made during the callback see the new
     * state; onPause does the same.
     */
    public void onResume() {
        isForeground = true;
        onNativeOnResume();
    }

    public void onPause() {
        isForeground = false;
        onNativeOnPause();
    }

    public void onBackButton() {
        PokerLog.i("ScreenUtils", "onBackButton");
        onNativeBackButton();
    }

    /**
     * The cast needs the stored activity to be a PokerActivity, or it throws ClassCastException.
     */
    public static void hideSplashScreen() {
        PokerLog.i(ScreenUtils.class.getName(), "hideSplashScreen");
        if(_getMainActivity() != null)
            ((PokerActivity)_getMainActivity()).hideSplashScreen();
    }

    /**
     * With an activity set, Lollipop and later finish it and remove its task, while older versions
     * only finish it. System.exit(0) then ends the process either way.
     */
    public static void exit() {
        PokerLog.i(ScreenUtils.class.getName(), "exit");
        if(_getMainActivity() != null)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _getMainActivity().finishAndRemoveTask();
        } else
            _getMainActivity().finish();
        System.exit(0);
    }

    // return ActivityInfo.SCREEN_ORIENTATION_xxx
    public static int getScreenOrientation()
    {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Rotation is relative to the device's natural orientation, so comparing it with the
        // current size tells which that is. Rotation 0 or 180 with a tall screen, or 90 or 270
        // with a wide one, means the device is naturally portrait.
        int rotation = _getMainActivity().getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        _getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
               || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Naturally portrait: rotation 90 at 1920 by 1080 px gives LANDSCAPE.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else {
            // Naturally landscape, e.g. a tablet at 1280 by 800 px: rotation 0 gives LANDSCAPE and
            // rotation 90 gives PORTRAIT.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }

    /**
     * Returns the shorter screen side in dp whatever the rotation: 1080 by 1920 px at density 3.0
     * gives 360 either way.
     */
    public static float getDPWidth() {

        Resources resources = _getMainActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        float height = metrics.heightPixels/metrics.density;
        float width = metrics.widthPixels/metrics.density;

        return (width < height) ? width : height;
    }

}
