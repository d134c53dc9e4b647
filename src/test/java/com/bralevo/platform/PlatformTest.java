/*
 * Exercises the platform helpers inside a Robolectric PokerActivity: AndroidNative's vibration and
 * ids, SystemInfo, ScreenUtils' URL opening and screen metrics, LogHelper's dialog and mail,
 * QtAndroidEditTextController, NativeLoginAndroidModule, and the activity's forwarding of
 * lifecycle, back and orientation events. Calls toward the Qt side are checked through
 * HostLog.calls(). Intents are checked through the activity shadow's started activities, and
 * dialogs and toasts through Robolectric's shadows. ScreenUtils and LogHelper are called without
 * being handed the activity; ScreenUtils reaches it as its main activity, as the openUrl test
 * shows by clearing that.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.bralevo.HostLog;
import com.bralevo.IPokerBaseResultListener;
import com.bralevo.PokerActivity;
import com.bralevo.ezpush.EzPushManager;
import com.bralevo.nativelogin.NativeLoginAndroidModule;
import com.bralevo.qtshare.QtAndroidEditTextController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
    private ActivityController<PokerActivity> m_controller;
    private PokerActivity m_activity;

    @Before
    public void startApp()
    {
        m_controller = Robolectric.buildActivity(PokerActivity.class).setup();
        m_activity = m_controller.get();
        // Emptied after setup() so that the captured log starts with what the test itself
        // triggers.
        ShadowLog.clear();
    }

    @Test
    public void theDeviceVibratesAndAnswersItsIdsAndSystemInfo()
    {
        AndroidNative device = new AndroidNative(m_activity);
        device.StartVibration();
        // One vibration of 500 ms.
        assertEquals(500, shadowOf(m_activity.getSystemService(Vibrator.class)).getMilliseconds());
        // Two calls give different UUIDs, so a new one is made on each call. UUID.fromString also
        // fails if either is not in UUID form.
        assertNotEquals(UUID.fromString(device.getUUIDNumber()), UUID.fromString(device.getUUIDNumber()));
        // The serial number is read from the system property ro.serialno, which is overridden
        // here.
        ShadowSystemProperties.override("ro.serialno", "R58M123");
        assertEquals("R58M123", device.getSerialNumber());

        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // SystemInfo.getDeviceId and EzPushManager.getHwid both give the secure ANDROID_ID
        // setting.
        assertEquals("a1b2c3", SystemInfo.getDeviceId());
        assertEquals("a1b2c3", EzPushManager.getHwid());
        assertEquals(Locale.getDefault().toString(), SystemInfo.getSystemLocale());
        // "15" and "robolectric" are what Robolectric's emulated device reports. The package name
        // and "1.0" come from the app under test.
        assertEquals(List.of("Android", "15", "robolectric", "com.bralevo.poker.sn.bet365dk", "1.0"), List.of(SystemInfo.getSystemName(),
                SystemInfo.getSystemVersion(), SystemInfo.getDeviceModel(), SystemInfo.getAppIdentifier(), SystemInfo.getAppVersion()));
    }

    @Test
    public void withoutAVibratorNothingVibrates()
    {
        // StartVibration must not start anything once the device reports that it has no vibrator.
        shadowOf(m_activity.getSystemService(Vibrator.class)).setHasVibrator(false);
        new AndroidNative(m_activity).StartVibration();
        assertFalse(shadowOf(m_activity.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void openUrlSendsMailDialsAndViewsAndNeedsAnActivity()
    {
        // A mailto: URL with subject, body and cc parameters becomes an ACTION_SEND intent. The
        // address goes into EXTRA_EMAIL and each parameter into its own extra.
        assertTrue(ScreenUtils.openUrl("mailto:support@example.com?subject=Hand&body=Lost&cc=boss@example.com"));
        Intent mail = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(List.of("Hand", "Lost", "boss@example.com"), List.of(mail.getStringExtra(Intent.EXTRA_SUBJECT),
                mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringArrayExtra(Intent.EXTRA_CC)[0]));

        // tel: gives ACTION_DIAL with the URI kept as data. The https URL below gives ACTION_VIEW.
        assertTrue(ScreenUtils.openUrl("tel:+4512345678"));
        Intent dial = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_DIAL, "tel:+4512345678"), List.of(dial.getAction(), dial.getDataString()));
        assertTrue(ScreenUtils.openUrl("https://example.com/help"));
        Intent web = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, "https://example.com/help"), List.of(web.getAction(), web.getDataString()));

        // Without a main activity, openUrl starts nothing and returns false.
        ScreenUtils.setMainActivity(null);
        assertFalse(ScreenUtils.openUrl("https://example.com/help"));
    }

    @Test
    public void screenSizesDensityTabletAndOrientationFollowTheDevice()
    {
        // isTablet and getScreenOrientation are ints. The orientation is 1 in portrait and 0 in
        // landscape, unlike Configuration's 1 and 2.
        assertEquals(List.of(320, 470, 0, 1), List.of(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(),
                ScreenUtils.isTablet(), ScreenUtils.getScreenOrientation()));
        assertEquals(1.0f, ScreenUtils.getDensity(), 0);
        // In both cases getDPWidth gives the shorter side: 320 of 320 by 470, then 800 of 1280 by
        // 800.
        assertEquals(320f, ScreenUtils.getDPWidth(), 0);

        // New qualifiers take effect on the next query: an xlarge landscape xhdpi screen gives
        // tablet 1, orientation 0 and density 2.0.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-xhdpi");
        assertEquals(List.of(1280, 800, 1, 0), List.of(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(),
                ScreenUtils.isTablet(), ScreenUtils.getScreenOrientation()));
        assertEquals(2.0f, ScreenUtils.getDensity(), 0);
        assertEquals(800f, ScreenUtils.getDPWidth(), 0);
    }

    @Test
    public void theActivitysLifecycleBackAndOrientationReachTheQtSide()
    {
        m_controller.pause().resume();
        m_activity.onBackPressed();
        Configuration landscape = new Configuration(m_activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m_controller.configurationChange(landscape);
        // Each event reaches the Qt side in the order it happened. The orientation arrives as
        // Configuration's value, 2 for landscape.
        assertEquals(List.of("onNativeOnPause", "onNativeOnResume", "onNativeBackButton", "onOrientationChanged 2"), HostLog.calls());
        // The back press is handed on instead of finishing the activity.
        assertFalse(m_activity.isFinishing());
    }

    @Test
    public void theLogDialogsButtonsGiveTheChoiceToTheQtSide()
    {
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
        {
            LogHelper.showSelectLogDialog();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // idle() runs what the click posted to the main looper before the next dialog is
            // shown. Positive gives 1, neutral 2 and negative 0.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("onSelectLogResult 1", "onSelectLogResult 2", "onSelectLogResult 0"), HostLog.calls());
    }

    @Test
    public void aReadableLogGoesOutByMailAndAMissingOneShowsAToast() throws Exception
    {
        File log = new File(m_activity.getFilesDir(), "poker.log");
        Files.writeString(log.toPath(), "hand 7");
        // A readable file is sent through a chooser that wraps an ACTION_SEND carrying the file's
        // URI as EXTRA_STREAM.
        LogHelper.sendMail(log.getPath());
        Intent chooser = shadowOf(m_activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_SEND), List.of(chooser.getAction(), mail.getAction()));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // For a path that cannot be read, a toast shows the path and no activity is started.
        LogHelper.sendMail("/no/such/poker.log");
        assertEquals("Attachment Error: /no/such/poker.log", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    @Test
    public void theTextFieldTellsTheQtSideItsTextAndTakesItsSettings()
    {
        QtAndroidEditTextController field = new QtAndroidEditTextController(m_activity, 11);
        EditText edit = field.getEditText();
        field.setFieldText("player");
        edit.append("1");
        // Text set from the Qt side and text typed by the user are both reported, each time as the
        // whole text, under the field's id 11.
        assertEquals(List.of("onFieldTextChange 11 player", "onFieldTextChange 11 player1"), HostLog.calls());
        field.setPlaceholderText("Login");
        field.setTextColor("#FF0000");
        field.setTextFontSize(18);
        field.setEnabled(false);
        field.setHideCharacters(true);
        // "#FF0000" parses to Color.RED. At the default density of 1.0, size 18 comes back as 18f.
        assertEquals(List.of("Login", Color.RED, 18f, false), List.of(edit.getHint().toString(), edit.getCurrentTextColor(),
                edit.getTextSize(), edit.isEnabled()));
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The regex is checked against new input only: "x" is refused and "7" accepted, while the
        // earlier "player1" stays even though its letters do not match.
        field.setInputValidatorRegex("[0-9]");
        edit.append("x");
        edit.append("7");
        assertEquals("player17", edit.getText().toString());
    }

    @Test
    public void aScreenshotNeedsALaidOutField()
    {
        QtAndroidEditTextController field = new QtAndroidEditTextController(m_activity, 12);
        // Before measure and layout the view has no size, and getScreenshot gives null.
        assertNull(field.getScreenshot());
        EditText edit = field.getEditText();
        edit.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        edit.layout(0, 0, 200, 40);
        // After a 200 by 40 layout, the screenshot bitmap has the same size.
        assertEquals(List.of(200, 40), List.of(field.getScreenshot().getWidth(), field.getScreenshot().getHeight()));
    }

    @Test
    public void theNativeLoginModuleTakesItsIdAmongTheResultListenersUntilDestroyed()
    {
        List<Integer> results = new ArrayList<Integer>();
        m_activity.addListener(21, (requestCode, resultCode, data) -> results.add(requestCode));
        // The module registers itself under id 21, replacing the lambda added just before. The map
        // is keyed by Long, hence 21L.
        NativeLoginAndroidModule login = new NativeLoginAndroidModule(m_activity, 21);
        Map<Long, IPokerBaseResultListener> listeners = ReflectionHelpers.getField(m_activity, "m_listeners");
        assertEquals(login, listeners.get(21L));
        shadowOf(m_activity).callOnActivityResult(5, 0, null);
        // An activity result with request code 5 reaches no listener here.
        assertEquals(List.of(), results);

        login.showLoginView();
        login.onDestroy();
        // onDestroy removes the module's entry, leaving no listener under 21.
        assertFalse(listeners.containsKey(21L));
    }
}
