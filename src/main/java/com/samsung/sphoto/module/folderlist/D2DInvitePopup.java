/*
 * Shows an incoming folder invitation as a dialog activity that can appear over the lock screen.
 * Its title and text come from the TRUST_MODE, FOLDER and DEVICE extras. Declining answers the
 * service negatively, drops the invitation and closes the popup. Accepting passes the intent to
 * the notification manager's startMainActivity. The static isInstantiated flag follows whether the
 * popup is in the foreground. An ACTION_CLOSE broadcast lets other code finish the popup.
 * onNewIntent replaces the stored intent and redraws, so a reused instance shows the latest
 * invitation.
 */
package com.samsung.sphoto.module.folderlist;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.d2d.TrustFolderInformation;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

public class D2DInvitePopup extends Activity {

    /**
     * Must arrive as a broadcast. The receiver listening for it is registered in onCreate and
     * unregistered in onDestroy, so it is live for the whole life of the activity.
     */
    public static final String ACTION_CLOSE = "D2DInvitePopup.ACTION_CLOSE";

    private Intent mReceivedIntent;
    /**
     * Set in onCreate and onResume; cleared in onPause, in onDestroy and on decline.
     */
    public static boolean isInstantiated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isInstantiated = true;

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        IntentFilter filter = new IntentFilter ();
        filter.addAction(ACTION_CLOSE);
        D2DInvitePopup.this.registerReceiver(mCloseReceiver, filter);

        // Kept in a field so that onNewIntent can replace it and the button handler reads the
        // latest invitation's extras.
        mReceivedIntent = getIntent();

        setContentView(R.layout.d2d_invite_popup);
        Button btnNo = (Button)findViewById(R.id.btn_dialog_no);
        btnNo.setOnClickListener(mButtonClickListener);

        Button btnYes = (Button)findViewById(R.id.btn_dialog_yes);
        btnYes.setOnClickListener(mButtonClickListener);

        setViewFromIntent();
        D2DServerService.onLog("D2D_POPUP", "onCreate");
    }

    private void setViewFromIntent()
    {
        Bundle bundle = mReceivedIntent.getExtras();

        // When the screen is off or the keyguard blocks input, the root view is painted black
        // behind the dialog.
        if(D2DServerService.getInstance().isScreenOn() == false || ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() == true)
        {
            findViewById(R.id.rl_dialog_main).getRootView().setBackgroundColor(Color.BLACK);
        }

        String strTitle = "";
        String strText = "";
        // Without extras, the title and content views keep the text from their layout.
        if(bundle != null)
        {
            // TRUST_MODE arrives as a string. It must be present and numeric, or Integer.valueOf
            // throws NumberFormatException.
            int mode = Integer.valueOf(bundle.getString("TRUST_MODE"));
            String strFolderName = bundle.getString("FOLDER");


            strFolderName = D2DServerService.getInstance().getFolderName(strFolderName);

            // mode 3 is a mutual sync invitation
            if(mode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY)
            {
                strTitle = SApp.getContext().getApplicationContext().getResources().getString(R.string.title_popup_invitation_sync);
            }
            else
            {
                strTitle = SApp.getContext().getApplicationContext().getResources().getString(R.string.title_popup_invitation_copy_to);
            }

            // The format arguments are the DEVICE extra followed by the folder name. Any mode
            // other than both-way uses the copy-to strings.
            strText = String.format(mode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY ?
                            SApp.getContext().getApplicationContext().getResources().getString(R.string.description_popup_invitation_sync) :
                            SApp.getContext().getApplicationContext().getResources().getString(R.string.description_popup_invitation_copyto)

                    , bundle.getString("DEVICE"), strFolderName);

            TextView tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
            tvTitle.setText(strTitle);

            TextView tvText = (TextView)findViewById(R.id.tv_dialog_content);
            tvText.setText(strText);


        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        D2DServerService.onLog("D2D_POPUP", "onNewIntent");
        mReceivedIntent = intent;

        setViewFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInstantiated = true;
        D2DServerService.onLog("D2D_POPUP", "OnResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isInstantiated = false;
        this.unregisterReceiver(mCloseReceiver);
        D2DServerService.onLog("D2D_POPUP", "onDestroy");
    }
    @Override
    protected void onPause() {
        super.onPause();
        D2DServerService.onLog("D2D_POPUP", "onPause");
        // Cleared in onPause and set again in onResume, so while another activity covers this
        // popup the flag is false.
        isInstantiated = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private BroadcastReceiver mCloseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_CLOSE))
            {
                // After finish, onDestroy runs and unregisters this receiver.
                D2DInvitePopup.this.finish();
                D2DServerService.onLog("D2D_POPUP", "onReceive");
            }
        }
    };


    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.btn_dialog_no:
                    D2DServerService.onLog("D2D_POPUP", "OnClick - Cancel");
                    isInstantiated = false;
                    // TRUST_KEY must be a numeric string. The decline is answered and the invitation
                    // leaves the queue before it is stopped, and the popup then closes.
                    String strTrustKey = (String)mReceivedIntent.getExtras().get("TRUST_KEY");
                    D2DServerService.getInstance().responseToReqeustInvite(Integer.parseInt(strTrustKey), null, false);
                    D2DServerService.getInstance().removeInvitation(Integer.parseInt(strTrustKey), mReceivedIntent.getStringExtra("MAC"));
                    D2DServerService.getInstance().stopTrustInvitation(Integer.parseInt(strTrustKey));
                    D2DInvitePopup.this.finish();
                    break;
                case R.id.btn_dialog_yes:
                    D2DServerService.onLog("D2D_POPUP", "OnClick - Accept");
                    // Accepting neither finishes this activity nor clears the flag here; the whole
                    // intent, with its extras, goes to startMainActivity.
                    D2DNotificationManager.getInstance().startMainActivity(mReceivedIntent);
                    break;
            }
        }
    };

}
