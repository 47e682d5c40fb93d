/*
 * Runs one fingerprint session at a time. startListening checks the sensor, opens a cancellation
 * signal and starts authentication, and stopListening cancels that signal. The manager's callbacks
 * write to the optional text view and icon, and they pass a success or an error the helper did not
 * cause itself to the Callback. mSelfCancelled links stop and error: it hides the error that
 * follows the helper's own cancel. The builder takes the injected manager, and each dialog
 * supplies its own views and callback.
 */
package com.samsung.sphoto.module.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.sphoto.R;

import javax.inject.Inject;

/**
 * Listens to the fingerprint sensor between startListening and stopListening, shows the sensor's
 * messages in the text view (and its state on the icon, when there is one) and reports the result
 * to the callback.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    public static class FingerprintUiHelperBuilder {
        private final FingerprintManager mFingerprintManager;

        @Inject
        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
            mFingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorTextView, Callback callback) {
            return new FingerprintUiHelper(mFingerprintManager, icon, errorTextView, callback);
        }
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    private boolean mSelfCancelled;

    private FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorTextView,
                                Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or enrolled fingerprints this returns silently: no hint is shown, no
        // callback fires, and mCancellationSignal stays as it was. The caller then waits until it
        // acts on its own.
        if (!mFingerprintManager.isHardwareDetected() || !mFingerprintManager.hasEnrolledFingerprints()) {
            return;
        }
        // Each session gets a new signal. Resetting mSelfCancelled before authenticate keeps an
        // earlier stop from hiding this session's errors.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        showState(R.string.fingerprint_hint, false);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            // Nulling the signal makes a second stopListening call do nothing.
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A cancel of our own also ends in an error; it is not one to report.
        if (!mSelfCancelled) {
            showState(errString, true);
            mCallback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // A help message is shown in the error state but does not end the session, and no callback
        // fires.
        showState(helpString, true);
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that does not match only changes the text; the sensor keeps listening.
        showState(R.string.fingerprint_not_recognized, true);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        showState(R.string.fingerprint_success, false);
        // The success text is written before the callback, which may dismiss the dialog that holds
        // the text view.
        mCallback.onAuthenticated();
    }

    private void showState(int resId, boolean error) {
        if (mErrorTextView != null) {
            // The string is only looked up when there is a text view, because its resources are
            // the only ones this helper holds.
            showState(mErrorTextView.getResources().getString(resId), error);
        }
    }

    private void showState(CharSequence text, boolean error) {
        if (mErrorTextView != null) {
            mErrorTextView.setText(text);
        }
        if (mIcon != null) {
            // The activated state marks the error look on the icon. The dialog fragment passes no
            // icon, so there only the text changes.
            mIcon.setActivated(error);
        }
    }
}
