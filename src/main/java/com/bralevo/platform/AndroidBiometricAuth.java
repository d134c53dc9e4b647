/*
 * Lets native code ask for a biometric check with the AndroidX BiometricPrompt and get the saved
 * credentials back through three native callbacks. The constructor opens the
 * "fingerprint_settings" preferences and builds one prompt whose callback runs on a single-thread
 * executor. RequestBiometricAuthentication puts the static cipher of BiometricAuthenticationHelper
 * in decrypt mode and shows the prompt on the UI thread. On success, the cipher that
 * authentication unlocked decrypts the stored "credentials" string. SaveCredentialsToSecureStorage
 * writes that string through the helper's encode, so BiometricAuthenticationHelper.setMainActivity
 * must have set up the key store and cipher before either call.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.bralevo.PokerLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class AndroidBiometricAuth
{
    private final FragmentActivity      m_activity;
    private final BiometricPrompt       m_biometricPrompt;
    private final SharedPreferences     m_credentialsPreferences;
    /**
     * Counts failed biometric matches within one request; RequestBiometricAuthentication resets it
     * and onAuthenticationFailed checks it.
     */
    private int                         m_iFingerprintAttempts = 0;

    public AndroidBiometricAuth(Activity activity)
    {
        // BiometricPrompt needs a FragmentActivity, so any other Activity makes this cast throw
        // ClassCastException.
        m_activity = (FragmentActivity)activity;
        // Same file and key ("credentials") as the helper's credentialsPref, so a value saved by
        // either class is read by the other.
        m_credentialsPreferences = m_activity.getSharedPreferences("fingerprint_settings", Activity.MODE_PRIVATE);

        // The prompt delivers its callbacks on this executor's worker thread, not the UI thread,
        // so the native callbacks are called from that thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        m_biometricPrompt = new BiometricPrompt(m_activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                PokerLog.v("===== Android Biometric: ","onAuthenticationError: " + errorCode);


                // The negative button and a user cancel are reported as a cancel; every other
                // error code, including no enrolled biometrics, is reported as a failure.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                {
                    PokerLog.i("===== Android Biometric: ","onNegativeButtonClicked");
                    cppOnProcessCancelBiometricAuthentication();
                }
                else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED)
                {
                    PokerLog.i("===== Android Biometric: ","onUserCancelled");
                    cppOnProcessCancelBiometricAuthentication();
                }
                else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS)
                {
                    PokerLog.i("===== Android Biometric: ","onErrorNoBiometrics");
                    cppOnProcessFailedBiometricAuthentication();
                }
                else
                {
                    PokerLog.i("===== Android Biometric: ","onAuthenticationError common");
                    cppOnProcessFailedBiometricAuthentication();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                PokerLog.i("===== Android Biometric: ","onAuthenticationSucceeded");

                try
                {
                    // the cipher handed to the prompt, which the authentication has unlocked
                    String credentials = BiometricAuthenticationHelper.decode(m_credentialsPreferences.getString("credentials", ""), BiometricAuthenticationHelper.cipher);

                    // A missing entry reads as the empty default, and decode returns null on bad
                    // Base64 or a cipher error; both null and empty text are reported as a
                    // failure.
                    if (credentials != null && credentials.length() > 0)
                    {
                        cppOnProcessBiometricAuthentication(credentials);
                    }
                    else
                    {
                        cppOnProcessFailedBiometricAuthentication();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    cppOnProcessFailedBiometricAuthentication();
                }

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                PokerLog.i("===== Android Biometric: ","onAuthenticationFailed");

                m_iFingerprintAttempts++;

                // Uses == rather than >=, so the failure is reported once, at the third mismatch,
                // and later mismatches in the same request report nothing; the prompt itself is
                // not cancelled here.
                if (m_iFingerprintAttempts == 3)
                {
                    PokerLog.i("===== Android Biometric: ","onAuthenticationFailed 3 attempts");
                    cppOnProcessFailedBiometricAuthentication();
                }
            }
        });
    }

    /**
     * Checks only the API level, the fingerprint system feature and enrolled fingerprints; any
     * exception gives false.
     */
    public boolean GetDeviceBiometricEnabled()
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                return false;
            }

            if (!m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            {
                return false;
            }

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(m_activity);
            return fingerprintManager.hasEnrolledFingerprints();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * encode deletes the old key pair and makes a new one before encrypting, so earlier saved text
     * becomes unreadable. If encode returns null, requireNonNull throws, the catch returns false
     * and nothing is stored. apply writes in the background, so true means the edit was queued.
     */
    public boolean SaveCredentialsToSecureStorage(String inputText)
    {
        try
        {
            SharedPreferences.Editor editor = m_credentialsPreferences.edit();
            editor.putString("credentials",
                Objects.requireNonNull(BiometricAuthenticationHelper.encode(inputText)));
            editor.apply();

            return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
    
    public void RequestBiometricAuthentication()
    {
        PokerLog.i("===== Android Biometric: ","Request biometric");

        // Resetting here gives each request its own three mismatches before a failure is reported.
        m_iFingerprintAttempts = 0;

        // The resource lookups and authenticate run in a Runnable posted to the UI thread, so this
        // method returns before the prompt appears.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PokerLog.i("===== Android Biometric: ","Request biometric on UiThread");

                Resources res = m_activity.getResources();
                // getIdentifier returns 0 when the string resource is absent, and getString(0)
                // then throws Resources.NotFoundException inside this Runnable.
                String title = res.getString(res.getIdentifier("biometric_title", "string", m_activity.getPackageName()));
                String negativeButton = res.getString(res.getIdentifier("biometric_negative_button", "string", m_activity.getPackageName()));

                BiometricPrompt.PromptInfo promptInfo =
                        new BiometricPrompt.PromptInfo.Builder()
                                .setTitle(title)
                                .setSubtitle("")
                                .setDescription("")
                                .setNegativeButtonText(negativeButton)
                                .build();

                if (m_biometricPrompt != null)
                {
                    // initCipher returns false when the private key cannot be loaded or used, and
                    // it sets the shared cipher to null; the failure is then reported without
                    // showing the prompt.
                    if (BiometricAuthenticationHelper.initCipher(Cipher.DECRYPT_MODE))
                        m_biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(BiometricAuthenticationHelper.cipher));
                    else
                        cppOnProcessFailedBiometricAuthentication();
                }
            }
        });
    }
    
    public void CancelBiometricAuthentication()
    {
        PokerLog.i("===== Android Biometric: ","Cancel biometric");
        if (m_biometricPrompt != null)
        {
            m_biometricPrompt.cancelAuthentication();
        }
    }
    
    /**
     * Implemented in the native library; the decrypted credentials are passed to it as plain text.
     */
    private native void cppOnProcessBiometricAuthentication(String credentials);
    private native void cppOnProcessCancelBiometricAuthentication();
    private native void cppOnProcessFailedBiometricAuthentication();
}
