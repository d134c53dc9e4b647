/*
 * Tests the fingerprint login in BiometricAuthenticationHelper through its
 * FingerprintDialogFragment. The flows covered are saving and unsealing credentials, errors, the
 * dialog's button, and the capability check. Methods run in name order because the helper keeps
 * its key store for the whole process, so test a_, which removes the AndroidKeyStore provider,
 * must run before any other test creates one. startApp sets up the hardware, the permission and an
 * enrolled fingerprint, then clears the log.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.bralevo.HostLog;
import com.bralevo.PokerActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Security;
import java.util.List;

// BiometricAuthenticationHelper keeps its key store for the life of the process: the test without one runs first
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FingerprintLoginTest
{
    private PokerActivity m_activity;
    private ShadowFingerprintManager m_fingerprints;

    private void startApp()
    {
        // The fingerprint feature and the USE_FINGERPRINT permission are set before the activity
        // is built, so the helper sees them from its first call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        m_activity = Robolectric.buildActivity(PokerActivity.class).setup().get();
        m_fingerprints = Shadow.extract(m_activity.getSystemService(FingerprintManager.class));
        m_fingerprints.setIsHardwareDetected(true);
        m_fingerprints.setHasEnrolledFingerprints(true);
        ShadowLog.clear();
    }

    private DialogFragment request()
    {
        BiometricAuthenticationHelper.requestBiometricAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the dialog fragment shown for the request, or null when none was shown.
        return (DialogFragment)m_activity.getFragmentManager().findFragmentByTag("FingerprintDialogFragment");
    }

    private void assertClosed()
    {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(m_activity.getFragmentManager().findFragmentByTag("FingerprintDialogFragment"));
    }

    @Test
    public void a_withoutTheDeviceKeystoreTheRequestFailsToGetACipher()
    {
        // Without this provider the helper cannot get a key.
        Security.removeProvider("AndroidKeyStore");
        startApp();
        BiometricAuthenticationHelper.saveCredentialsToSecureStorage("player", "player:secret");
        assertNull(request());
        // Saving fails with the keychain error, and the request then fails to get a cipher and
        // shows no dialog.
        assertEquals(List.of("onFailure biometric_err_save_pin_keychain", "onFailure Failed to get Cipher"), HostLog.calls());
    }

    @Test
    public void b_aRecognisedFingerprintGivesTheCredentialsSealedInAnEarlierStartAndClosesTheDialog() throws Exception
    {
        startApp();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Starting the app has created the key under this alias in the device key store.
        assertTrue(keyStore.containsAlias("LoginCredentialKey"));
        BiometricAuthenticationHelper.saveCredentialsToSecureStorage("player", "player:secret");
        String saved = m_activity.getSharedPreferences("fingerprint_settings", 0).getString("credentials", "");
        // The stored value is Base64, and its decoded bytes must not contain the plaintext
        // credentials.
        assertFalse(saved, new String(Base64.decode(saved, 0)).contains("player:secret"));
        startApp();

        AlertDialog dialog = (AlertDialog)request().getDialog();
        assertEquals("Log in with your fingerprint", shadowOf(dialog).getTitle().toString());
        m_fingerprints.authenticationSucceeds();
        // The success call has an empty field between onSuccess and the credentials, hence the two
        // spaces.
        assertEquals(List.of("onSuccess  player:secret"), HostLog.calls());
        assertClosed();
    }

    @Test
    public void c_anErrorOrTheDialogsButtonEndsItWithAFailure()
    {
        startApp();
        request();
        // Reads the callback that the helper registered with the shadow FingerprintManager, so
        // that an error can be injected directly.
        FingerprintManager.AuthenticationCallback listening = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        listening.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        // The error's message text is passed on in the failure call, and the dialog is closed.
        assertEquals(List.of("onFailure Too many attempts"), HostLog.calls());
        assertClosed();

        ShadowLog.clear();
        AlertDialog dialog = (AlertDialog)request().getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button reports failure with its label, "Cancel", and also closes the
        // dialog.
        assertEquals(List.of("onFailure Cancel"), HostLog.calls());
        assertClosed();
    }

    @Test
    public void d_theCapabilityCheckNeedsHardwarePermissionAndAnEnrolledFingerprint()
    {
        startApp();
        // The check passes only with hardware, the permission and an enrolled fingerprint all
        // present. Removing any one of them makes it return false.
        assertTrue(BiometricAuthenticationHelper.canUseBiometricAuthentication());
        m_fingerprints.setHasEnrolledFingerprints(false);
        assertFalse(BiometricAuthenticationHelper.canUseBiometricAuthentication());
        m_fingerprints.setHasEnrolledFingerprints(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(BiometricAuthenticationHelper.canUseBiometricAuthentication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        m_fingerprints.setIsHardwareDetected(false);
        assertFalse(BiometricAuthenticationHelper.canUseBiometricAuthentication());
    }
}
