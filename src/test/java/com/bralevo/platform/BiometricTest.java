/*
 * Drives AndroidBiometricAuth against Robolectric's BiometricPrompt and FingerprintManager shadows
 * on a started PokerActivity that reports fingerprint hardware. Outcomes are checked as the cpp
 * calls that HostLog waits for, because they arrive after the prompt's callbacks run. Credentials
 * saved in one start must come back on success after a fresh activity and helper are built.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.bralevo.HostLog;
import com.bralevo.PokerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest
{
    private PokerActivity m_activity;
    private AndroidBiometricAuth m_auth;

    @Before
    public void startApp()
    {
        m_activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        // Fingerprint hardware is switched on before the helper is created.
        shadowOf(m_activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        m_auth = new AndroidBiometricAuth(m_activity);
        ShadowLog.clear();
    }

    private BiometricPrompt request()
    {
        // Advances the main looper by five seconds so that work delayed from an earlier prompt has
        // run before a new one is requested. Clearing the log then leaves only this request's
        // calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowLog.clear();
        m_auth.RequestBiometricAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the prompt currently shown, which becomes visible only after the main looper has
        // run.
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    @Test
    public void thePromptShowsTheAppsStringsAndSuccessGivesTheCredentialsSealedInAnEarlierStart() throws Exception
    {
        assertTrue(m_auth.SaveCredentialsToSecureStorage("player:secret"));
        String saved = m_activity.getSharedPreferences("fingerprint_settings", 0).getString("credentials", "");
        // The stored value is Base64, and its decoded bytes must not contain the plaintext
        // credentials.
        assertFalse(saved, new String(Base64.decode(saved, 0)).contains("player:secret"));
        // A second startApp builds a new activity and helper, so success has to read the
        // credentials saved by the first.
        startApp();
        BiometricPrompt prompt = request();
        assertEquals("Log in with your fingerprint", prompt.getTitle().toString());
        assertEquals("Cancel", prompt.getNegativeButtonText().toString());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success hands the saved credentials to the Qt side.
        HostLog.await("cppOnProcessBiometricAuthentication player:secret");
    }

    @Test
    public void theDeviceCheckNeedsAnEnrolledFingerprint()
    {
        ShadowFingerprintManager fingerprints = Shadow.extract(m_activity.getSystemService(FingerprintManager.class));
        fingerprints.setHasEnrolledFingerprints(false);
        // Hardware alone is not enough: the check follows the enrolled-fingerprint state both
        // ways.
        assertFalse(m_auth.GetDeviceBiometricEnabled());
        fingerprints.setHasEnrolledFingerprints(true);
        assertTrue(m_auth.GetDeviceBiometricEnabled());
    }

    @Test
    public void theNegativeButtonAndAUserCancelCancelOtherErrorsFail() throws Exception
    {
        // Both the negative button and a user cancel map to the cancel call. Any other error, such
        // as no biometrics or lockout, maps to the failed call.
        int[] errors = {androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED,
                androidx.biometric.BiometricPrompt.ERROR_NO_BIOMETRICS, androidx.biometric.BiometricPrompt.ERROR_LOCKOUT};
        String[] calls = {"cppOnProcessCancelBiometricAuthentication", "cppOnProcessCancelBiometricAuthentication",
                "cppOnProcessFailedBiometricAuthentication", "cppOnProcessFailedBiometricAuthentication"};
        for (int i = 0; i < errors.length; i++)
        {
            request();
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(errors[i], "error");
            HostLog.await(calls[i]);
        }
    }

    @Test
    public void theThirdFailedAttemptFailsAndSuccessWithNothingSavedFails() throws Exception
    {
        request();
        // Three failed attempts end in a single failed call, and no earlier attempt reports
        // anything to the Qt side.
        for (int i = 0; i < 3; i++)
            ShadowBiometricPrompt.failCurrentSessionOnce();
        HostLog.await("cppOnProcessFailedBiometricAuthentication");
        assertEquals(List.of("cppOnProcessFailedBiometricAuthentication"), HostLog.calls());

        request();
        // Nothing has been saved in this test, so even a successful authentication reports
        // failure.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        HostLog.await("cppOnProcessFailedBiometricAuthentication");
    }

    @Test
    public void cancelEndsThePrompt()
    {
        request();
        m_auth.CancelBiometricAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        // After cancelling and idling the looper, no prompt is left open.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
