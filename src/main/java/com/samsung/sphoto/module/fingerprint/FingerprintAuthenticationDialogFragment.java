/*
 * Runs one authentication dialog whose crypto object and stage the caller sets before showing it,
 * since onActivityCreated and onResume read them. In the FINGERPRINT stage a FingerprintUiHelper
 * listens to the sensor while the dialog is resumed, and its callbacks come back through
 * onAuthenticated and onError. The other stages, and a sensor error, go to the device credential
 * screen, whose answer arrives in onActivityResult. finish closes the dialog and then reports to
 * MainActivity whether a fingerprint was used.
 */
package com.samsung.sphoto.module.fingerprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.widget.TextView;

import com.samsung.sphoto.MainActivity;
import com.samsung.sphoto.R;
import com.samsung.sphoto.util.DpValues;

import javax.inject.Inject;

/**
 * Asks the user to authenticate: with a fingerprint (stage FINGERPRINT), or with the lock screen's
 * credential (PASSWORD, or NEW_FINGERPRINT_ENROLLED when a new fingerprint invalidated the key, which
 * is then created again). The result goes to MainActivity.onPurchased.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * onActivityResult ignores any result that does not carry this request code.
     */
    private static final int REQUEST_CONFIRM_CREDENTIAL = 1;

    @Inject FingerprintUiHelper.FingerprintUiHelperBuilder mFingerprintUiHelperBuilder;
    @Inject KeyguardManager mKeyguardManager;

    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Defaults to FINGERPRINT, so a dialog shown without setStage listens to the sensor.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintUiHelper mFingerprintUiHelper;

    @Inject
    public FingerprintAuthenticationDialogFragment() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView status = new TextView(getActivity());
        status.setPadding(DpValues.get(24), DpValues.get(16), DpValues.get(24), 0);
        // No icon is passed, so only the text view shows the sensor state. onResume and onPause
        // use this helper, and they run after onCreateDialog.
        mFingerprintUiHelper = mFingerprintUiHelperBuilder.build(null, status, this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setView(status)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-fingerprint stage never starts the sensor; it opens the credential screen as soon
        // as the activity exists.
        if (mStage != Stage.FINGERPRINT) {
            confirmCredential();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStage == Stage.FINGERPRINT) {
            mFingerprintUiHelper.startListening(mCryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs in every stage; stopListening does nothing when no session was started.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        finish(true);
    }

    /**
     * The sensor gave up: the lock screen's credential is asked instead.
     */
    @Override
    public void onError() {
        // This marks the session as cancelled by the helper itself, so any later error from it is
        // not reported a second time.
        mFingerprintUiHelper.stopListening();
        // With the stage no longer FINGERPRINT, onResume does not restart the sensor when the
        // credential screen returns.
        mStage = Stage.PASSWORD;
        confirmCredential();
    }

    private void confirmCredential() {
        // A null intent means the device has no secure lock screen to confirm, so the dialog only
        // closes and no result is reported.
        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL);
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CONFIRM_CREDENTIAL) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Only the NEW_FINGERPRINT_ENROLLED stage creates the key again; a PASSWORD
            // confirmation leaves the key as it is.
            if (mStage == Stage.NEW_FINGERPRINT_ENROLLED && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).createKey();
            }
            // false reports a confirmation by credential rather than by fingerprint.
            finish(false);
        } else {
            // A cancelled or failed confirmation closes the dialog without any report to the
            // activity.
            dismissAllowingStateLoss();
        }
    }

    private void finish(boolean withFingerprint) {
        // The activity is read before dismissing, because getActivity can return null once the
        // fragment is detached.
        Activity activity = getActivity();
        dismissAllowingStateLoss();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onPurchased(withFingerprint);
        }
    }
}
