/*
 * Shows a titled dialog while a fingerprint is awaited, and ties the listening to the fragment's
 * lifecycle. The caller sets the crypto object and the callback before the dialog is created.
 * onCreateDialog then builds a FingerprintUiHelper around that callback, onResume starts listening
 * and onPause stops it. The fragment itself reports only through the callback: the helper forwards
 * its results there, and the negative button reports onError with the button's own label as the
 * message.
 */
package com.bralevo.platform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.bralevo.poker.sn.bet365dk.R;

/**
 * FingerprintAuthenticationDialogFragment class
 * the dialog shown while a fingerprint is awaited; its button ends it through the callback's onError
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
{
    private FingerprintManagerCompat.CryptoObject m_cryptoObject;
    private FingerprintUiHelper.Callback m_callback;
    private FingerprintUiHelper m_fingerprintUiHelper;

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject cryptoObject)
    {
        m_cryptoObject = cryptoObject;
    }

    public void setCallback(FingerprintUiHelper.Callback callback)
    {
        m_callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // setCallback must have run before this point, because the helper keeps the callback it is
        // given here, so a later setCallback never reaches it.
        m_fingerprintUiHelper = new FingerprintUiHelper(FingerprintManagerCompat.from(getActivity()), m_callback);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.biometric_title)
                .setNegativeButton(R.string.biometric_negative_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_callback.onError(getString(R.string.biometric_negative_button));
                    }
                })
                .create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_fingerprintUiHelper.startListening(m_cryptoObject);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_fingerprintUiHelper.stopListening();
    }
}
