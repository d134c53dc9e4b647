/*
 * Keeps login credentials sealed with an RSA key pair in the Android key store and unseals them
 * after a fingerprint dialog, reporting to native code through onSuccess and onFailure.
 * setMainActivity must run first: it stores the activity, fingerprint manager and
 * "fingerprint_settings" preferences, creates the key pair if it is absent, and creates the static
 * cipher. encode replaces the key pair and encrypts with the public key, and decode decrypts
 * Base64 text with a cipher that authentication has unlocked. initCipher switches the single
 * shared cipher between the two modes, and AndroidBiometricAuth reinitialises and uses that same
 * cipher.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.bralevo.PokerLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class BiometricAuthenticationHelper {

    private static final String TAG = "BiometricAuthentication";
    private static final String KEY_NAME = "LoginCredentialKey";
    private static final String DIALOG_FRAGMENT_TAG = "FingerprintDialogFragment";
    /**
     * RSA with OAEP and SHA-256; the key pair allows only OAEP padding with SHA-256 or SHA-512
     * digests, so it must match this.
     */
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private static KeyStore keyStore;
    /**
     * Package-private so AndroidBiometricAuth can hand it to BiometricPrompt; initCipher sets it
     * to null when initialisation fails.
     */
    static Cipher cipher;
    private static KeyGenerator keyGenerator;
    private static FingerprintManagerCompat fingerprintManager;
    private static SharedPreferences credentialsPref;
    private static KeyPairGenerator keyPairGenerator;

    private static Activity mainActivity_;

    /**
     * If generateKey throws, the cipher is not created on a first call, and each later initCipher
     * then fails and returns false.
     */
    public static void setMainActivity(Activity activity) {
        PokerLog.i(TAG, "setMainActivity()");
        mainActivity_ = activity;
        fingerprintManager = FingerprintManagerCompat.from(mainActivity_);
        credentialsPref = mainActivity_.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);

        try {
            generateKey();
            cipher = Cipher.getInstance(TRANSFORMATION);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private static Activity _getMainActivity() {
        return mainActivity_;
    }


    /**
     * Runs the checks in order and returns false at the first that fails; an exception, such as a
     * null fingerprintManager before setMainActivity, also gives false.
     */
    public static boolean canUseBiometricAuthentication() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.i(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
                return false;
            } else if (!fingerprintManager.isHardwareDetected()) {
                Log.i(TAG, "!fingerprintManager.isHardwareDetected()");
                return false;
            } else if (ActivityCompat.
                    checkSelfPermission(mainActivity_, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission USE_FINGERPRINT not granted");
                return false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Log.i(TAG, "!fingerprintManager.hasEnrolledFingerprints()");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void requestBiometricAuthentication() {
        Log.i(TAG, "requestBiometricAuthentication");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Decrypt mode uses the private key, which needs user authentication, so the
                // dialog gets the cipher as its CryptoObject for the fingerprint to unlock.
                if (initCipher(Cipher.DECRYPT_MODE)) {

                    final FingerprintAuthenticationDialogFragment fragment
                            = new FingerprintAuthenticationDialogFragment();
                    fragment.setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
                    fragment.setCallback(new FingerprintUiHelper.Callback() {
                        @Override
                        public void onAuthenticated(FingerprintManagerCompat.AuthenticationResult result) {
                            try {
                                // Decrypts with the cipher taken from the authentication result,
                                // the one the fingerprint unlocked.
                                String credentials = decode(credentialsPref.getString("credentials", ""), result.getCryptoObject().getCipher());

                                if (credentials != null && credentials.length() > 0) {
                                    onSuccess("", credentials);
                                } else {
                                    onFailure("biometric_cant_read_credentials");
                                }
                                // Native code is told the outcome before the dialog is dismissed.
                                fragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailure(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(String message) {
                            // The error goes to native code first; a failure to dismiss is only
                            // printed.
                            onFailure(message);
                            try {

                                fragment.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    fragment.show(_getMainActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
                } else {
                    onFailure("Failed to get Cipher");
                }

            } else {
                onFailure("Failed to get Cipher");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            onFailure(e.getMessage());
        }
    }

    /**
     * login is not used. A null from encode makes requireNonNull throw, and that is reported to
     * native code as "biometric_err_save_pin_keychain".
     */
    public static void saveCredentialsToSecureStorage(String login, String credentials) {

        try {

            SharedPreferences.Editor editor = credentialsPref.edit();
            editor.putString("credentials", Objects.requireNonNull(encode(credentials)));
            editor.apply();
        } catch (Exception e) {
            onFailure("biometric_err_save_pin_keychain");
            e.printStackTrace();
        }
    }

    /**
     * Deleting the entry means only the most recently saved credentials can be decrypted. The text
     * is encoded with the platform default charset, which decode also uses. RSA input is limited
     * by the key size minus the OAEP overhead, so longer text throws and null is returned.
     */
    static String encode(String credentials) {
        try {
            // new credentials are sealed under a new key pair, which replaces one that a new enrolment invalidated
            keyStore.deleteEntry(KEY_NAME);
            generateKey();
            initCipher(Cipher.ENCRYPT_MODE);
            return Base64.encodeToString(cipher.doFinal(credentials.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on any failure; Base64 text without padding or with line breaks is not
     * expected, because of NO_WRAP.
     */
    static String decode(String s, Cipher cipher) {
        try {
            byte[] encrypted = Base64.decode(s, Base64.NO_WRAP);
            return new String(cipher.doFinal(encrypted));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the RSA key pair in the Android key store under {@link #KEY_NAME} unless it is there,
     * so that what it sealed stays readable; use of the key requires user authentication.
     */
    private static void generateKey() throws Exception{
        // The key store is reloaded and reassigned on every call, and initCipher and encode use
        // this instance afterwards.
        try{
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_NAME)) {
                return;
            }
            // Below API 23 neither block runs, so keyPairGenerator is still null on a first call
            // and generateKeyPair throws, which is rethrown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                        KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(true)
                        .build());
            }
           keyPairGenerator.generateKeyPair();
        }
        catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Returns true only for ENCRYPT_MODE or DECRYPT_MODE when the key loads; any exception sets
     * the shared cipher to null and returns false. Later calls then also fail until
     * setMainActivity creates a new cipher.
     */
    static boolean initCipher(int opmode) {
        try {
            keyStore.load(null);
            switch (opmode) {
                case Cipher.ENCRYPT_MODE:
                    initEncodeCipher(opmode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initDecodeCipher(opmode);
                    break;
                default:
                    return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            cipher = null;
            return false;
        }
    }
    private static void initDecodeCipher(int opmode) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {

        // If a new fingerprint enrolment invalidated the key, init throws
        // KeyPermanentlyInvalidatedException, an InvalidKeyException, and initCipher returns
        // false.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_NAME, null);

        cipher.init(opmode,privateKey);
    }

    private static void initEncodeCipher(int opmode) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

        // The public key is rebuilt from its X.509 encoding so that encryption runs outside the
        // key store and is not bound by the key's authentication requirement.
        PublicKey publicKey = keyStore.getCertificate(KEY_NAME).getPublicKey();

        PublicKey unrestrictedPublicKey =
                KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));

        // The message digest is SHA-256 and MGF1 uses SHA-1, the MGF1 digest the Android key store
        // applies for this transformation when decrypting, so the private key can open what is
        // sealed here.
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

        cipher.init(opmode, unrestrictedPublicKey, spec);
    }

    /**
     * Implemented in the native library; login is always passed as "", and password carries the
     * decrypted credentials.
     */
    public static native void onSuccess(String login, String password);
    public static native void onFailure(String error);
}
