/*
 * Runs one fingerprint authentication at a time and turns FingerprintManagerCompat's callbacks
 * into the two-method Callback: startListening starts with a fresh CancellationSignal,
 * stopListening cancels it, and a success or an error is handed on. m_cancellationSignal also
 * serves as the "still listening" flag: it is non-null from startListening until either
 * stopListening or a success. A fingerprint that is not recognised is only logged and never
 * reaches the callback.
 */
package com.bralevo.platform;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.bralevo.PokerLog;

/**
 * FingerprintUiHelper class
 * listens for a fingerprint and hands the result to its Callback
 */
public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback
{
    private static final String TAG = "FingerprintUiHelper";

    private final FingerprintManagerCompat m_fingerprintManager;
    private final Callback m_callback;
    private CancellationSignal m_cancellationSignal;

    public FingerprintUiHelper(FingerprintManagerCompat fingerprintManager, Callback callback)
    {
        m_fingerprintManager = fingerprintManager;
        m_callback = callback;
    }

    /**
     * startListening method
     *
     * @param cryptoObject crypto object the fingerprint unlocks
     */
    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject)
    {
        PokerLog.i(TAG, "startListening()");
        // A new signal is needed for each call because a CancellationSignal cannot be reset once
        // it has been cancelled.
        m_cancellationSignal = new CancellationSignal();
        m_fingerprintManager.authenticate(cryptoObject, 0, m_cancellationSignal, this, null);
    }

    /**
     * stopListening method
     */
    public void stopListening()
    {
        PokerLog.i(TAG, "stopListening()");
        if (m_cancellationSignal != null)
        {
            // The field is cleared before cancel(), so the error callback that the cancellation
            // triggers finds it null and is dropped.
            CancellationSignal cancellationSignal = m_cancellationSignal;
            m_cancellationSignal = null;
            cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        PokerLog.i(TAG, "onAuthenticationError() " + errMsgId + " " + errString);
        // the error that follows our own stopListening() is not handed on
        if (m_cancellationSignal != null)
            m_callback.onError(String.valueOf(errString));
    }

    @Override
    public void onAuthenticationFailed()
    {
        PokerLog.i(TAG, "onAuthenticationFailed() fingerprint not recognized");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
    {
        PokerLog.i(TAG, "onAuthenticationSucceeded()");
        // Clearing the field marks listening as finished, so a later stopListening does not cancel
        // an authentication that has already completed.
        m_cancellationSignal = null;
        m_callback.onAuthenticated(result);
    }

    public interface Callback
    {
        void onAuthenticated(FingerprintManagerCompat.AuthenticationResult result);

        void onError(String message);
    }
}
