/*
 * Shows an update prompt that names another device, built on SDialog. The isMine flag decides the
 * second button. When it is true, the button opens the app's store page; otherwise both buttons
 * only dismiss the dialog.
 */
package com.samsung.sphoto.util.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.samsung.d2d.TrustFolderInformation;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

public class UpdateD2DPopUpDialog extends SDialog {

    private int mTrustMode = TrustFolderInformation.TRUST_TYPE_BOTH_WAY;
    private String mDeviceName = "";
    private boolean mIsMine = false;
    
    public UpdateD2DPopUpDialog(int trustMode, String otherDeviceName, boolean isMine) {
        super(0);
        mTrustMode = trustMode;
        mDeviceName = otherDeviceName;
        mIsMine = isMine;
        initialize();
    }
    
    private void initialize() {

        setTitle(R.string.title_popup_update);

        // The device name fills the placeholder in the localized update description.
        String message = String.format(SApp.getContext().getApplicationContext().getResources().getString(R.string.description_popup_update), mDeviceName);

        setMessage(message);

        if(mIsMine) {
            setTwoButtons(R.string.button_popup_update_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }, R.string.button_popup_update_update, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries the store app's market URI first. If no activity can handle it,
                    // ActivityNotFoundException falls back to the web store page for the same
                    // package. This button does not dismiss the dialog.
                    final String appPackageName = SApp.getActivity().getPackageName();
                    try {
                        SApp.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        SApp.getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        } else {
            setTwoButtons(R.string.button_popup_update_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }, R.string.button_popup_update_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }


    }
    
}
