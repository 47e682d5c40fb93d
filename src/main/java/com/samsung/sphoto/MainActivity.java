/*
 * Main screen of a photo gallery: it hosts the thumbnail pager, the card view and editor fragments
 * and the folder list, and ties them to shared singletons such as PhotoManager, ActionBar and
 * ThumbViewAdapterManager. Key events pass through these views in a fixed priority order, with a
 * long-press flag that swallows the matching release, while photo and card view events add the
 * editor or card view fragment to one container and back stack. State is handed across lifecycle
 * steps: onPause stores the current album path in the intent for onResume, and onStop parks the
 * photo selection for onStart to restore. Trust invitations from D2DServerService are shown one at
 * a time by a worker runnable, and new files in trusted folders schedule a debounced sync through
 * a handler. On API 23 and above, an injected keystore key and fingerprint helper let a sensor
 * touch toggle the lock state of the photo open in the editor, and a copy or move dialog with
 * folder name checks completes the screen.
 */
package com.samsung.sphoto;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.module.card.CardViewFragment;
import com.samsung.sphoto.module.editor.EditViewFragment;
import com.samsung.sphoto.module.fingerprint.FingerprintAuthenticationDialogFragment;
import com.samsung.sphoto.module.fingerprint.FingerprintUiHelper;
import com.samsung.sphoto.module.folderlist.D2DNotificationManager;
import com.samsung.sphoto.module.folderlist.D2DServerService;
import com.samsung.sphoto.module.folderlist.FolderListMode;
import com.samsung.sphoto.module.folderlist.FolderListView;
import com.samsung.sphoto.module.guide.GuideController;
import com.samsung.sphoto.module.promotion.Promotion;
import com.samsung.sphoto.module.sdcard.SDCardActivateDialog;
import com.samsung.sphoto.module.thumb.ThumbFragmentPager;
import com.samsung.sphoto.module.thumb.ThumbView;
import com.samsung.sphoto.module.thumb.ThumbViewAdapterManager;
import com.samsung.sphoto.module.touchlock.TouchLock;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.sensor.Orientation;
import com.samsung.sphoto.service.ThumbnailService;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.PickerHandler;
import com.samsung.sphoto.util.RateReviewPopup;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.VersionCheckManager;
import com.samsung.sphoto.util.dialog.AlbumListDialog;
import com.samsung.sphoto.util.dialog.CreateAlbumDialog;
import com.samsung.sphoto.util.dialog.RotatedToast;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.dialog.ThemeDialog;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.widget.DropdownView;
import com.samsung.sphoto.util.widget.FastestToast;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.inject.Inject;

public class MainActivity extends FragmentActivity implements
        OnPhotoEventListener{
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String CLASS_NAME = MainActivity.class.getSimpleName();
    /**
     * Values held in mState and returned by getState: onResume sets RESUMED, onPause sets PAUSED
     * and onDestroy sets DESTROYED.
     */
    public static final int MAIN_ACTIVITY_STATE_PAUSED  = 0;
    public static final int MAIN_ACTIVITY_STATE_RESUMED = 1;
    public static final int MAIN_ACTIVITY_STATE_DESTROYED = 2;
    /**
     * Static counter for the fingerprint success label; onAuthenticated shows it and then
     * post-increments it, so the label reads 1, 2, 3 across successes, and the count carries into
     * a later instance of the activity while the process lives.
     */
    static private int num = 1;

	/**
	 * Starts at 0, the value of MAIN_ACTIVITY_STATE_PAUSED, so before the first onResume getState
	 * reports paused.
	 */
	private int mState;

	/**
	 * One runnable is reused for every invitation thread; its isRunning flag, set and cleared
	 * under this activity's lock, stops repeated showTrustFolderList calls from starting a new
	 * thread while one is working.
	 */
	private final TrustInvitaionThread mTrustInvitaionThread = new TrustInvitaionThread();

    /**
     * Holds the selection across a stop: onStop moves PhotoManager's selected photos here and
     * clears them there, and onStart puts them back and empties this list.
     */
    private final ArrayList<Photo> mSelectedPhotoList = new ArrayList<Photo>();

    private ThumbFragmentPager mThumbFragmentPager;
    private CardViewFragment mCardViewFragment;
    private EditViewFragment mEditView;
    private FolderListView mFolderList;
    /**
     * Built while the activity is constructed on the main thread, so its no-argument Handler posts
     * sync messages to the main looper.
     */
    private D2DAutoSyncHandler mD2DAutoSyncHandler = new D2DAutoSyncHandler();
    private Orientation.ChangeListener mOrientationChangeListener;
    private ActivityOrientation.ConfigureChangeListener mConfigureChangeListener;
    private PhotoManager.ChangeListener mPhotoChangeListener;
    private ThumbViewAdapterManager.OnChangeListener mThumbViewChangeListener;
    /**
     * Request code for an image pick; onActivityResult only logs the returned URI and clip data
     * for it.
     */
    protected static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Set when the thumbnails take a long press or a volume key is held; while true, onKeyUp and
     * onKeyLongPress skip their handler chains, and a volume key release clears it again.
     */
    private boolean mHandleKeyEvent = false;
    // fingerprint
    @Inject FingerprintManager mFingerprintManager;
    @Inject KeyStore mKeyStore;
    @Inject KeyGenerator mKeyGenerator;
    @Inject SharedPreferences mSharedPreferences;
    @Inject Cipher mCipher;
    @Inject FingerprintAuthenticationDialogFragment mFragment;

    /**
     * Tag for showing mFragment through the platform fragment manager.
     */
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    /**
     * Plain text that tryEncrypt encrypts to check the key works; its bytes come from the platform
     * default charset.
     */
    private static final String SECRET_MESSAGE = "Very secret message";
    /**
     * Alias of the keystore key: createKey generates under it and initCipher loads it by the same
     * name, so both must use this constant.
     */
    private static final String KEY_NAME = "my_key";
    /**
     * Built in initFingerPrint or, after a cipher failure, by mFingerprintRunnable; it stays null
     * without a secure lock screen, sensor hardware or enrolled fingers, which makes
     * startFingerprint and stopFingerprint do nothing.
     */
    FingerprintUiHelper mFingerprintUiHelper;
    @Inject
    KeyguardManager mKeyguardManager;
    @Inject FingerprintUiHelper.FingerprintUiHelperBuilder mFingerprintUiHelperBuilder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(CLASS_NAME, "onCreate", "start, action : " + getIntent().getAction());
        Logger.debug(CLASS_NAME, "onCreate", "OS ver : " + Build.VERSION.SDK_INT);
        // The activity is locked to portrait; the Orientation and ActivityOrientation singletons
        // are enabled in onStart and disabled in onStop.
        setContentView(R.layout.activity_main_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SDialog.clear();

        // Registered before the singletons and listeners below, since callbacks such as
        // onChangeFileOperation reach the activity through SApp.getActivity; onStart registers it
        // again whenever the activity returns.
        SApp.setActivity(this);

        PhotoManager.getInstance();
        VersionCheckManager.getInstance().resetMacAddressList();

        // Set by a shortcut launch; onPause also writes the current album path into this same
        // extra, which onResume reads back.
        String pathName = getIntent().getStringExtra("albumPathName");
        Logger.debug(CLASS_NAME, "onCreate", "extras] Album PathName: " + pathName);

        //send google analytics
        GCAnalyticsManager gcAnalyticsManager = GCAnalyticsManager.getInstance();
        gcAnalyticsManager.sendDefaultTrakingInfo(this);
        // Picker and shortcut launches are tracked as separate analytics events, and both may be
        // sent for one launch.
        if(SApp.isPickerMode()) {
            GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_app_launch, R.string.ga_event_action_app_launch_by_picker, null, CLASS_NAME, "onCreate");
        }
        if(pathName != null) {
            GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_app_launch, R.string.ga_event_action_app_launch_by_shortcut, null, CLASS_NAME, "onCreate");

            // isFind marks a matching album and isHidden holds when that album is not in the
            // show-all set; either case is reported by folder name, e.g. for pathName
            // "/sdcard/DCIM/Trip" the toast begins with "Trip".
            boolean isHidden = false;
            boolean isFind = false;
            for(Album album : PhotoManager.getInstance().getAlbumList()) {
                if(album.getPathName().equals(pathName)) {
                    PhotoManager.getInstance().setCurrentAlbum(album);
                    isFind = true;
                    isHidden = !album.isShowAllAlbum();
                    break;
                }
            }
            if(!isFind) {
                // The name is the text after the last slash; for a path with no slash lastIndexOf
                // gives -1, so the whole path is used.
                String name = pathName.substring(pathName.lastIndexOf('/') + 1);
                Toast.makeText(this, name + " " + getResources().getString(R.string.toast_message_folder_not_exist), Toast.LENGTH_LONG).show();
            } else if(isHidden){
                String name = pathName.substring(pathName.lastIndexOf('/') + 1);
                Toast.makeText(this, name + " " + getResources().getString(R.string.toast_message_folder_is_hidden), Toast.LENGTH_LONG).show();
            }
        }
        TouchLock.init(this);
        ThumbViewAdapterManager.getInstance().setCurrentColumn(
                PhotoManager.getInstance().getColumn());
        ImageFetcher.getInstance(this);
        // Both services get a start request on every create; startService on a running service
        // delivers another start request to it rather than a second instance.
        startService(new Intent(this, D2DServerService.class));
        startService(new Intent(this, ThumbnailService.class));
        Promotion.getInstance().onAppLaunch();

        // initiate view components
        mThumbFragmentPager = (ThumbFragmentPager) findViewById(R.id.pg_photo_pager);
        // The pager gets the support fragment manager before use; its photo events come back to
        // this activity through onPhotoEvent and onCardViewEvent.
        mThumbFragmentPager.init(this.getSupportFragmentManager());
        mThumbFragmentPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_page_margin));
        mThumbFragmentPager.setOnPhotoEventListener(this);

        // The card view and editor fragments are created once here and only added to
        // R.id.fl_view_for_fragment later, in onCardViewEvent and onPhotoEvent.
        mCardViewFragment = new CardViewFragment();
        mCardViewFragment.setOnPhotoEventListener(this);

        mEditView = new EditViewFragment();
        mEditView.setEditViewListener(mEditViewListener);
        
        // The folder list reports back through mFolderListListener and photo events; when no
        // shortcut path was given it is shown at start further down.
        mFolderList = new FolderListView();
        mFolderList.setListener(mFolderListListener);
        mFolderList.setOnPhotoEventListener(this);
        // register orientation changing listener
        ActivityOrientation.getInstance().registerConfigureChangeListener(mConfigureChangeListener = new ActivityOrientation.ConfigureChangeListener() {
            @Override
            public void onChange(boolean isNaturalPortrait) {
            }
        });

        // PhotoManager notifies this listener of album and file changes until onDestroy
        // deregisters it; only the file operation and media store callbacks do work.
        PhotoManager.getInstance().registerChangeListener(mPhotoChangeListener = new PhotoManager.ChangeListener() {

            @Override
            public void onChangeAlbumList(ArrayList<Album> albumList) {
            }

            @Override
            public void onChangeAlbum(Album album, ArrayList<Photo> changedPhotoList, int dirtyFlag) {
                Logger.debug(CLASS_NAME, "onChangeAlbum", "album:" + album.getPathName() + " dirtyType:" + dirtyFlag);
            }

            @Override
            public void onChangeCurrentAlbum(Album album) {
            }

            @Override
            public void onChangeShowAll(Album album, boolean isShowAll) {
            }

            @Override
            public void onChangeSelectedPhotoList(ArrayList<Photo> photoList) {
            }

            // Indexed by the type of onChangeFileOperation: 0 to 2 are the success messages and 3
            // to 5 the failures, so type must lie in 0..5.
            private int[] toastMessages = {
                    R.string.toast_message_copied,
                    R.string.toast_message_moved,
                    R.string.toast_message_deleted,
                    R.string.toast_message_copy_failed,
                    R.string.toast_message_move_failed,
                    R.string.toast_message_delete_failed};

            @Override
            public void onChangeFileOperation(int index, int totalFile, int type) {
                if(mFolderList != null) {
                    mFolderList.cancelLoadingDialog();
                }
                ActionBar.getActionBar().cancelLoadingDialog();
                // Successes show progress, e.g. type 1 with index 3 and totalFile 10 gives "3 / 10
                // " followed by the moved message; each toast lasts 3000 ms.
                if(type <= 2) {
                    FastestToast.showToastInfinityShow(SApp.getActivity(), index + " / " + totalFile + " " + getResources().getString(toastMessages[type]), 3000);
                } else {
                    // failure messages carry no progress count
                    FastestToast.showToastInfinityShow(SApp.getActivity(), getResources().getString(toastMessages[type]), 3000);
                }
            }

            @Override
            public void onChangeMediaStoreDatas(Album album, int dirtyFlag) {

                Logger.debug(CLASS_NAME, "onChangeMediaStoreDatas", "album:" + album.getPathName() + " dirtyType:" + dirtyFlag);
                
                // Trust entries are looked up by folder path with a trailing slash, the same form
                // onChangeFileOperationEnd builds.
                String srcPath = album.getPathName() + "/";
                // A bit test, so a flag that carries DIRTY_TYPE_ADD together with other dirty bits
                // still qualifies.
                if(((dirtyFlag & Album.DIRTY_TYPE_ADD) == Album.DIRTY_TYPE_ADD)
                    && (DBManager.getInstance().hasTrust(srcPath))) {
                    // Removing the pending message before reposting debounces: three additions 2 s
                    // apart give one sync 10 s after the last, not three.
                    mD2DAutoSyncHandler.removeMessages(MSG_START_AUTO_SYNC);
                    mD2DAutoSyncHandler.sendEmptyMessageDelayed(MSG_START_AUTO_SYNC, 10000);
                    Logger.debug(CLASS_NAME, "onChangeMediaStoreDatas", "Send startAutoSyncMessage");
                }
            }

            @Override
            public void onChangeLockStateByFingerprint(Photo photo) {

            }

            @Override
            public void onChangeFileOperationEnd(int type, String path) {

                // Types 0 and 1 are those onChangeFileOperation pairs with the copied and moved
                // messages; a finished copy or move into a trusted folder schedules sync after 500
                // ms, and only while D2DServerService has an instance, which the handler checks
                // again when the message fires.
                if ((type == 0 ||
                        type == 1)
                        && DBManager.getInstance().hasTrust(path + "/")
                        && D2DServerService.getInstance() != null) {
                    mD2DAutoSyncHandler.removeMessages(MSG_START_AUTO_SYNC);
                    mD2DAutoSyncHandler.sendEmptyMessageDelayed(MSG_START_AUTO_SYNC, 500);
                    Logger.debug(CLASS_NAME, "onChangeFileOperationEnd", "Send startAutoSyncMessage");
                }
            }
        });

        ThumbViewAdapterManager.getInstance().addOnChangeListener(mThumbViewChangeListener = new ThumbViewAdapterManager.OnChangeListener() {

            @Override
            public void onChangeMode(int oldMode, int newMode) {
            }

            @Override
            public void onChangeCurrentColumn(int oldColumn, int newColumn) {
            }
        });

        if (pathName == null) {
            mFolderList.showFolderList(FolderListMode.FOLDER_LIST, false);
        }

        RotatedToast.initOrientationListener();
        Logger.debug(CLASS_NAME, "onCreate", "end");
        // saved state is always discarded
        super.onCreate(savedInstanceState == null ? savedInstanceState : null);
        // Injection happens after super.onCreate and only on API 23 and above, and initFingerPrint
        // reads the injected fields, so it must follow inject.
        if (Utils.hasMarshMallow()) {
            ((SApp) getApplication()).inject(this);
            initFingerPrint();
        }
    }

    /**
     * Reports one of the MAIN_ACTIVITY_STATE values set by the lifecycle methods.
     */
    public int getState() {
    	return mState;
    }
    
    /**
     * Synchronized on the activity, the lock the invitation thread also takes when it clears
     * isRunning, so a call either sees the flag still set and leaves the queue to the running
     * thread, or sees it cleared and starts a new one.
     */
    public synchronized void showTrustFolderList() {
		Logger.debug(CLASS_NAME, "showTrustFolderList called", "");    	
		if(!mTrustInvitaionThread.isRunning) {
			Logger.debug(CLASS_NAME, "showTrustFolderList : (isRunning:" + (mTrustInvitaionThread.isRunning ? "true" : "false") + ")", "");
			
			// Set before start, so a second call arriving before the new thread runs does not
			// start another.
			mTrustInvitaionThread.isRunning = true;
			Thread threadTrust = new Thread(mTrustInvitaionThread);
			threadTrust.start();
		}
    }

    /**
     * Closes the trust dialog on the UI thread when it shows the given trust key; the check
     * compares only the key, and it runs later on the UI thread, outside this method's lock.
     */
    public synchronized void removeTrustItems(int targetTrustKey, String targetMacAddress) {

        class CloseTrustModeRunnable implements Runnable {
            int password;
            String macAddress;

            public CloseTrustModeRunnable(int password, String macAddress) {
                this.password = password;
                this.macAddress = macAddress;
            }

            @Override
            public void run() {
                if (mFolderList.isTrustDlgActivated()
                        && mFolderList.getCurrentTrustKey() == password) {
                    mFolderList.closeTrustMode();
                }
            }
        }

        runOnUiThread(new CloseTrustModeRunnable(targetTrustKey,
                targetMacAddress));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // In picker mode only the folder list and the back key are handled; otherwise the full
        // chain runs. Keys left unconsumed in either branch reach the rate popup check at the end.
        if (!SApp.isPickerMode()) {
            // Handlers are tried in a fixed order: guide, promotion, update popup, map fragment, SDialog,
            // folder list (first pass), editor, card view, thumbnails, folder list (second pass).
            // The first one that consumes the key wins. While mHandleKeyEvent is set by a long
            // press, all of them are skipped, so releasing a long-pressed key is not also handled
            // as a short press.
            if (!mHandleKeyEvent && GuideController.onKeyUp(keyCode, event)) {//0
                Logger.debug(CLASS_NAME, "onKeyUp", "0");
                return true;
            }
            if (!mHandleKeyEvent && Promotion.getInstance().onKeyUp(keyCode, event)) {
                Logger.debug(CLASS_NAME, "onKeyUp", "Promotion");
                return true;
            }
            Fragment f;
            // The update popup closes by popping the support back stack, and only when it is both
            // added and visible.
            if (!mHandleKeyEvent && (f = getSupportFragmentManager().findFragmentByTag("UpdatePopUpDialogFragment")) != null) {
                if (f.isAdded() && f.isVisible()) {
                    Logger.debug(CLASS_NAME, "onKeyUp", "UpdatePopUpDialogFragment");
                    getSupportFragmentManager().popBackStackImmediate();
                    return true;
                }
            }
            // The map fragment lives in the platform fragment manager, not the support one, so it
            // is found and popped there; any key release closes it while it is present.
            if (!mHandleKeyEvent && null != SApp.getActivity().getFragmentManager().findFragmentByTag("PhotoMapFragment")) {
                Logger.debug(CLASS_NAME, "onKeyUp", "MapFragment");
                SApp.getActivity().getFragmentManager().popBackStackImmediate();
                return true;
            }
            if (!mHandleKeyEvent && SDialog.onKeyUp(keyCode, event)) {//1
                Logger.debug(CLASS_NAME, "onKeyUp", "1");
                return true;
            }
            // The folder list is asked twice, with true before the editor, card view and
            // thumbnails and with false after them; the boolean argument is the only difference
            // between the two passes.
            if (!mHandleKeyEvent && mFolderList != null && mFolderList.onKeyUp(keyCode, event, true)) {//2
                Logger.debug(CLASS_NAME, "onKeyUp", "2");
                return true;
            }
            if (!mHandleKeyEvent && mEditView != null && mEditView.onKeyUp(keyCode, event)) {//3
                Logger.debug(CLASS_NAME, "onKeyUp", "3");
                return true;
            }
            if (!mHandleKeyEvent && mCardViewFragment != null && mCardViewFragment.onKeyUp(keyCode, event)) {//4
                Logger.debug(CLASS_NAME, "onKeyUp", "4");
                return true;
            }
            if (!mHandleKeyEvent && mThumbFragmentPager.onKeyUp(keyCode, event)) {//5
                Logger.debug(CLASS_NAME, "onKeyUp", "5");
                return true;
            }
            if (!mHandleKeyEvent && mFolderList != null && mFolderList.onKeyUp(keyCode, event, false)) {//6
                Logger.debug(CLASS_NAME, "onKeyUp", "6");
                return true;
            }
            // End of a long press: with mHandleKeyEvent set every handler above is skipped, so
            // releasing a volume key lands here, clears the flag and is consumed. A short volume
            // press also ends here, since onKeyDown consumed its down event.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mHandleKeyEvent = false;
                return true;
            }
        } else {
            if (!mHandleKeyEvent && mFolderList != null && mFolderList.onKeyUp(keyCode, event, false)) {//2
                Logger.debug(CLASS_NAME, "onKeyUp", "2");
                return true;
            }
            // In picker mode a back press first closes a shown map fragment; otherwise it clears
            // the selection and leaves picker thumbnail mode, then goes on to the rate popup check
            // or super.onKeyUp.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!mHandleKeyEvent && null != SApp.getActivity().getFragmentManager().findFragmentByTag("PhotoMapFragment")) {
                    Logger.debug(CLASS_NAME, "onKeyUp", "MapFragment");
                    SApp.getActivity().getFragmentManager().popBackStackImmediate();
                    return true;
                }
                PhotoManager.getInstance().clearSelectedPhotoList();
                ThumbViewAdapterManager.getInstance().popMode(ThumbViewAdapterManager.Mode.PICKER);
            }
        }

        // Every key not consumed above ends here: when the rate popup is due it is shown, the key
        // is consumed and the activity finishes once the popup is dismissed; otherwise the
        // framework's default handling runs.
        if (RateReviewPopup.isTimeOutToShow(this)) {
            RateReviewPopup.showPopupCustomDialog(this, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.d(CLASS_NAME, "onDismiss", "finish activity");
                    finish();
                }
            });
        } else {
            Logger.debug(CLASS_NAME, "onKeyUp", "call super onKeyUp");
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.debug(CLASS_NAME, "onKeyDown", "keyCode : " + keyCode);
        // The card view gets key downs first, then the thumbnails.
        if ((mCardViewFragment != null) && mCardViewFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        if (mThumbFragmentPager.onKeyDown(keyCode, event)) {
            Logger.debug(CLASS_NAME, "onKeyDown", "keyCode : " + keyCode);
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Tracking a volume key down is what makes the framework deliver onKeyLongPress when
            // it is held; consuming the down also keeps the system volume from changing.
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.debug(CLASS_NAME, "onKeyLongPress", "keyCode : " + keyCode);
        // Each handler runs only while no earlier one has set mHandleKeyEvent, and the return
        // values of the guide, dialog, folder list and editor calls are ignored; only the card
        // view and thumbnails change the outcome.
        if (!mHandleKeyEvent) {
            if (GuideController.onKeyLongPress(keyCode, event)) {
            }
        }

        if (!mHandleKeyEvent) {
            if (SDialog.onKeyLongPress(keyCode, event)) {
            }
        }

        if (!mHandleKeyEvent) {
            if ((mFolderList != null) && mFolderList.onKeyLongPress(keyCode, event)) {
            }
        }

        if (!mHandleKeyEvent) {
            if ((mEditView != null) && mEditView.onKeyLongPress(keyCode, event)) {
            }
        }

        if (!mHandleKeyEvent) {
            // Returning false here skips the thumbnails and the volume flag, so the following key
            // up still runs onKeyUp's handler chain.
            if ((mCardViewFragment != null) && mCardViewFragment.onKeyLongPress(keyCode, event)) {
                return false;
            }
        }
        if (!mHandleKeyEvent) {
            if (mThumbFragmentPager.onKeyLongPress(keyCode, event)) {
                mHandleKeyEvent = true;
            }
        }
        // A held volume key sets the flag even when no handler took it, so its release is
        // swallowed in onKeyUp.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(!mHandleKeyEvent) {
                mHandleKeyEvent = true;
                Logger.debug(CLASS_NAME, "onKeyLongPress", "");
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onPhotoEvent(PhotoAction action, String path, RectF rect) {
        Logger.debug(CLASS_NAME, "onPhotoEvent",  "action: " + action.name());
        // Only ACTION_EDITOR and ACTION_ENTER_THUMB_MODE act; any other action returns true with
        // nothing done.
        switch (action) {
            case ACTION_EDITOR:
        	    // Because editor can not handle video
            	if (PhotoManager.getInstance().getCurrentAlbum().getPhoto(path) != null 
            			&& PhotoManager.getInstance().getCurrentAlbum().getPhoto(path).isVideo()) {
            		return false;
            	}
            	
                // Only WRITABLE_FOLDER, JELLY_BEAN_LOWER and HAS_PERMISSION let the editor open;
                // any other result returns false.
                SDCardActivateDialog.ReturnType ret = SDCardActivateDialog.showDialog(path);
                switch(ret) {
                    case WRITABLE_FOLDER:
                    case JELLY_BEAN_LOWER:
                    case HAS_PERMISSION:
                        break;
                    default:
                        return false;
                }

                String fragmentName = EditViewFragment.getClassName();
                FragmentManager fm = this.getSupportFragmentManager();
                // startFragment can return null, in which case nothing is added and no fingerprint
                // listening starts, though true is still returned.
                EditViewFragment fragment = mEditView.startFragment();
                if (fragment != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    fragment.setPhoto(
                            PhotoManager.getInstance().getCurrentAlbum().getPhoto(path), rect);
                    Logger.debug(CLASS_NAME, "onPhotoEvent", "path : " + path + " , photo : " + PhotoManager.getInstance().getCurrentAlbum().getPhoto(path));
                    // commitAllowingStateLoss returns the back stack entry id, which the fragment
                    // keeps, and permits a commit after state was saved; if the commit throws
                    // IllegalStateException, id stays -1 and setFragmentId is not called.
                    int id = -1;
                    if(!isFinishing()) {
                        try {
                            id = transaction.add(R.id.fl_view_for_fragment, fragment, fragmentName)
                                    .addToBackStack(fragmentName)
                                    .commitAllowingStateLoss();
                            fragment.setFragmentId(id);
                        } catch(IllegalStateException e) {
                        }
                    }
                    // The sensor listens while the editor is open; a touch locks or unlocks its photo.
                    startFingerprint();
                }
                return true;
            // Entering thumb mode returns true through the break below.
            case ACTION_ENTER_THUMB_MODE:
                if (mThumbFragmentPager != null)
                    mThumbFragmentPager.enter(true);
                break;
        }
        return true;
    }

    @Override
    public void onCardViewEvent(CardViewAction action, String path) {
        Logger.debug(CLASS_NAME, "onCardViewEvent",  "action: " + action.name() + ", path : " + path);
        switch(action) {
            case ENTER:
            case ENTER_VIDEO_DOUBLE_TAP:
                // The card view opens only from plain thumbnail mode; in any other action bar mode
                // the event is ignored.
                int mode = ActionBar.getActionBar().getCurrentMode();
                if(mode == ActionBar.Mode.THUMB_NORMAL) {
                    String fragmentName = CardViewFragment.getClassName();
                    FragmentManager fm = this.getSupportFragmentManager();
                    CardViewFragment fragment = mCardViewFragment.startFragment();
                    if(fragment != null && !isFinishing()) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        // Custom animations: no enter animation and a fade out on exit, with the
                        // same pair of 0 and R.anim.anim_fade_out for the pop.
                        transaction.setCustomAnimations(0, R.anim.anim_fade_out, 0, R.anim.anim_fade_out);
						fragment = mCardViewFragment;
                        fragment.setOnPhotoAnimationHandler(new CardViewFragment.OnPhotoAnimationHandler() {
                            // Maps a thumbnail rect into the card view's frame by moving it down
                            // by the action bar height, e.g. with a 56 px action bar a rect with
                            // top 100 and bottom 300 becomes 156 and 356; requestExitInformation
                            // in mEditViewListener applies the opposite shift. Returns null when
                            // there is no current thumb view or it gives no rect.
                            public RectF prepareThumbAnimation(String path, boolean isEnter) {
                                RectF tmpRect = null;
                                ThumbView currentThumbView = mThumbFragmentPager
                                        .getCurrentThumbView();
                                if (currentThumbView != null) {
                                    tmpRect = currentThumbView
                                            .prepareThumbAnimation(path,
                                                    isEnter);
                                    if (tmpRect != null) {
                                        tmpRect.top += getResources()
                                                .getDimension(
                                                        R.dimen.actionbar_height);
                                        tmpRect.bottom += getResources()
                                                .getDimension(
                                                        R.dimen.actionbar_height);
                                    }
                                }
                                return tmpRect;
                            }
                        });

                        // The second argument is true only for ENTER_VIDEO_DOUBLE_TAP.
                        fragment.setSelectedPhoto(path, action == CardViewAction.ENTER_VIDEO_DOUBLE_TAP);

                        int id = -1;
                        if(!isFinishing()) {
                            try {
                                id = transaction.add(R.id.fl_view_for_fragment, fragment, fragmentName)
                                .addToBackStack(fragmentName)
                                .commitAllowingStateLoss();
                                fragment.setFragmentId(id);
                            } catch(IllegalStateException e) {

                            }
                        }
                        // CARD_VIEW is pushed on the action bar here and popped again on EXIT or
                        // EXIT_LONG_KEY.
                        ActionBar.getActionBar().pushMode(ActionBar.Mode.CARD_VIEW);
                    }
                }
                break;
            case EXIT:
            case EXIT_LONG_KEY:
                ActionBar.getActionBar().popMode(ActionBar.Mode.CARD_VIEW);
                // Leaving the card view with photos still selected puts the thumbnails into
                // selection mode and logs it as a long-touch interaction.
                if(PhotoManager.getInstance().getSelectedPhotoList().size() > 0) {
                    if(mThumbFragmentPager.getCurrentThumbView() != null) {
                        ThumbViewAdapterManager.getInstance().setMode(ThumbViewAdapterManager.Mode.SELECTION);
                        GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view, R.string.ga_event_action_view_interaction,
                                R.string.ga_event_label_interaction_long_touch, CLASS_NAME, "onCardViewEvent");
                    }
                }
                break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        SApp.setActivity(this);
        Logger.debug(CLASS_NAME, "onStart", "");
        // Re-adds the selection saved in onStop, then turns on selection mode if any photo came
        // back.
        for(Photo photo : mSelectedPhotoList) {
            PhotoManager.getInstance().addSelectedPhoto(photo);
        }
        if(mSelectedPhotoList.size() > 0) {
        	Logger.debug(CLASS_NAME, "onStart", "mSelectedPhotoList.size() : " + mSelectedPhotoList.size());
            ThumbViewAdapterManager.getInstance().setMode(ThumbViewAdapterManager.Mode.SELECTION);
        }

        // Picker mode is pushed or popped on the action bar and the thumbnail manager together, so
        // both follow SApp.isPickerMode on each start.
        if(SApp.isPickerMode()) {
            ActionBar.getActionBar().pushMode(ActionBar.Mode.PICKER);
            ThumbViewAdapterManager.getInstance().pushMode(ThumbViewAdapterManager.Mode.PICKER);
        } else {
            ActionBar.getActionBar().popMode(ActionBar.Mode.PICKER);
            ThumbViewAdapterManager.getInstance().popMode(ThumbViewAdapterManager.Mode.PICKER);
        }

        // Emptied once restored, so the next onStop starts from a clean list.
        mSelectedPhotoList.clear();
        SDCardActivateDialog.onAppStart();
        // update for sorting type
        PhotoManager.getInstance().sortAllAlbum();
        // Albums are re-sorted and refreshed on every start, so a sort type changed while stopped
        // takes effect.
        PhotoManager.getInstance().requestUpdateAlbums();

        // Orientation tracking runs only between onStart and onStop, which disables both.
        Orientation.getInstance().enable();
        ActivityOrientation.getInstance().enable();
        GuideController.onStartApp();
        Promotion.getInstance().showPromotion();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(CLASS_NAME, "onResume", "");
        // Reselects the album whose path onPause stored in the intent or a shortcut supplied; if
        // no album has that path, the current album is left as it is.
        String pathName = getIntent().getStringExtra("albumPathName");
        Logger.debug(CLASS_NAME, "onResume", "extras] Album PathName: " + pathName);
        if(pathName != null) {
            for(Album album : PhotoManager.getInstance().getAlbumList()) {
                if (album.getPathName().equals(pathName)) {
                    PhotoManager.getInstance().setCurrentAlbum(album);
                    break;
                }
            }
        }

        // The action bar listener is set on each resume and THUMB_NORMAL pushed, the mode
        // onCardViewEvent requires before opening the card view.
        ActionBar ab = ActionBar.getActionBar();
        ab.setListener(mActionBarListener);
        ab.pushMode(ActionBar.Mode.THUMB_NORMAL);

        GuideController.onResume();
        ImageFetcher.getInstance(this).setExitTasksEarly(false);

        mState = MainActivity.MAIN_ACTIVITY_STATE_RESUMED;

        mThumbFragmentPager.onResume();
        if (mFolderList != null) {
            Logger.debug(CLASS_NAME, "onResume", "mFolderList.onResume()");
            mFolderList.onResume();
        }
        // onPause stops fingerprint listening, so it restarts here when the editor fragment is
        // still added.
        Fragment editFragment = getSupportFragmentManager().findFragmentByTag(EditViewFragment.getClassName());
        if (editFragment != null && editFragment.isAdded()) {
            startFingerprint();
        }
        // Schedules a sync 65 s after each resume without removing a pending one first; whichever
        // message fires first makes the handler drop the rest.
        mD2DAutoSyncHandler.sendEmptyMessageDelayed(MSG_START_AUTO_SYNC, 65000);
        
        D2DNotificationManager.getInstance().closeInvitePopup();
        
        // An intent from onNewIntent is handled once and cleared. Otherwise the launch intent is
        // checked on every resume; because onPause stores albumPathName in it, its extras are
        // non-null after the first pause, and receiveD2DInvitation then returns without action
        // unless RQS_CODE is present.
        if (newIntent != null) {
        	Logger.debug(CLASS_NAME, "onResume", "New Intent : " + newIntent);
	        receiveD2DInvitation(newIntent);
	        newIntent = null;
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                Logger.debug(CLASS_NAME, "onResume", "Intent : " + getIntent());
                receiveD2DInvitation(getIntent());
            }
        }
    }
    
	public void receiveD2DInvitation(Intent intent) {
    	Logger.debug(CLASS_NAME, "receiveD2DInvitation called", "");
    	
        Bundle extras = intent.getExtras();

    	if (extras != null) {
            Object obj;
            // Acts only when RQS_CODE parses to 9101; the extras are cast to String, and
            // Integer.valueOf throws for a non-numeric RQS_CODE or a missing or non-numeric
            // TRUST_KEY.
            if( (obj = extras.get("RQS_CODE")) != null
            		&& Integer.valueOf((String) obj) == 9101) {
                // Turns the screen on so the invitation can be seen on a dark screen.
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                String strDeviceName = (String) intent.getExtras().get("DEVICE");        
				String strMacAddress = (String) intent.getExtras().get("MAC");
				String strFolder = (String) intent.getExtras().get("FOLDER");
				String strTrustKey = (String) intent.getExtras().get("TRUST_KEY");
				
				int key = Integer.valueOf(strTrustKey);
				// The invitation must still be queued in D2DServerService under this key and MAC;
				// moveToFirstOrder is called for it before the trust list is shown.
				if(D2DServerService.getInstance().getInvitation(key, strMacAddress) != null) {
					D2DServerService.getInstance().moveToFirstOrder(key, strMacAddress);
					if (strTrustKey != null && strFolder != null) {
			            showTrustFolderList();
			        }
				}
            }
        }    	
    }
	
	/**
	 * Delegates to the folder list when it exists.
	 */
	public void setD2DListener() {
        if (mFolderList != null) {
			mFolderList.setD2DListener();
		}
	}

    /**
     * Offers target albums for copying or moving the current selection, and does nothing when no
     * photo is selected; mIsMoving chooses move over copy throughout.
     */
    private void showCopyMoveDialog(final boolean mIsMoving) {
        if (PhotoManager.getInstance().getSelectedPhotoList().size() > 0) {

            Album curAlbum = PhotoManager.getInstance().getCurrentAlbum();

            ArrayList<Album> albumList = new ArrayList<Album>();
            // Targets are albums in the show-all set other than the current one; the four combined
            // albums are removed next.
            for (Album album : PhotoManager.getInstance().getAlbumList()) {
                if (album.isShowAllAlbum() && album != curAlbum) {
                    albumList.add(album);
                }
            }

            // No combined album (all, photo-all, video-all, favorite) is offered as a copy or move target.
            albumList.remove(PhotoManager.getInstance().getAllAlbum());
            albumList.remove(PhotoManager.getInstance().getPhotoAllAlbum());
            albumList.remove(PhotoManager.getInstance().getVideoAllAlbum());
            albumList.remove(PhotoManager.getInstance().getFavoriteAlbum());

            // A placeholder album with path "/ " is put at position 0 and registered through
            // setAddAlbum; the click handler treats position 0 as a request to create a new album.
            Album addAlbum = new Album("/ ");
            albumList.add(0, addAlbum);

            final AlbumListDialog dialog = new AlbumListDialog(SApp.getContext(), getString(R.string.message_copy_mode_title), null, albumList);
            dialog.setDescribeTextVisibility(View.GONE);
            dialog.setAddAlbum(addAlbum);

            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position -1 shows the title text as a toast, 0 starts creating a new album,
                    // and any other position is an existing target from albumList.
                    if (position == -1) {
                        RotatedToast.showToast(R.string.message_copy_mode_title);
                    } else if (position == 0) {
                        // The list dialog is cancelled and this dialog shown; the copy or move
                        // starts only after a valid name is confirmed.
                        final CreateAlbumDialog createAlbumDialog = new CreateAlbumDialog(SApp.getContext(), R.string.title_new_album);
                        createAlbumDialog.setButtons(R.string.title_cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        createAlbumDialog.cancel();
                                    }
                                }
                                , (mIsMoving ? R.string.title_btn_move : R.string.title_btn_copy), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Album addAlbum = null;
                                        //album name input check
                                        boolean bInternal = true;
                                        // Spinner position 1 selects the SD card; any other
                                        // position keeps the new album under
                                        // Utils.getApplicationDir.
                                        if (createAlbumDialog.getSpinnerSelectedItemPosition() == 1)
                                            bInternal = false;
                                        String strAlbumName = createAlbumDialog.getNewAlbumName();
                                        String newDir = "";
                                        if (bInternal) {
                                            newDir = Utils.getApplicationDir();
                                            if (checkValidFolderName(newDir, strAlbumName)) {
                                                createAlbumDialog.cancel();
                                                addAlbum = PhotoManager.getInstance().addAlbum(newDir + File.separator + strAlbumName);
                                            }
                                        } else {
                                            String strSDCardPath = SDCardHelper.getInstance().getExternalRootPath(getApplicationContext());
                                            // On the SD card the album goes in a fixed subfolder
                                            // of the external root. Only WRITABLE_FOLDER,
                                            // JELLY_BEAN_LOWER and HAS_PERMISSION continue; every
                                            // other result returns, some after hiding the
                                            // keyboard, with the dialog left open.
                                            newDir = strSDCardPath + File.separator + "GalleryOn";
                                            SDCardActivateDialog.ReturnType ret = SDCardActivateDialog.showDialog();
                                            switch(ret) {
                                                case WRITABLE_FOLDER:
                                                case JELLY_BEAN_LOWER:
                                                case HAS_PERMISSION:
                                                    break;
                                                case SHOW_DIALOG:
                                                case KITKAT:
                                                case DONT_USE_SD_CARD:
                                                case HAS_NO_SD_CARD:
                                                    InputMethodManager imm= (InputMethodManager)SApp.getContext().getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(createAlbumDialog.getEditText().getWindowToken(),0);
                                                    return;
                                                default:
                                                    return;
                                            }
                                            // The dialog is cancelled only for a valid name; on a
                                            // rejected one checkValidFolderName has already shown
                                            // a toast and the dialog stays open for another try.
                                            if (checkValidFolderName(newDir, strAlbumName)) {
                                                createAlbumDialog.cancel();
                                                addAlbum = PhotoManager.getInstance().addAlbum(newDir + File.separator + strAlbumName);
                                                GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_folder,
                                                        R.string.ga_event_action_folder_create_folder, null,
                                                        CLASS_NAME, "showEditTextDialogForNewFolder");
                                            }
                                        }
                                        // addAlbum stays null when the name was rejected, so no
                                        // copy or move starts.
                                        if (null != addAlbum) {
                                            Logger.debug(CLASS_NAME, "showEditTextDialogForNewFolder", "addAlbum : " + addAlbum.getName());
                                            mFolderList.performCopyMove(mIsMoving, addAlbum);
                                        }
                                    }
                                }
                        );

                        dialog.cancel();
                        createAlbumDialog.show();
                    } else if (mIsMoving && PhotoManager.getInstance().hasPhotoSelectedFromReadOnly()) {
                        // Moving photos out of a read-only source asks for SD card activation on
                        // the current album instead of moving.
                        SDCardActivateDialog.showDialog(PhotoManager.getInstance().getCurrentAlbum());
                    } else {
                        boolean hasPermission;
                        // The target is usable when it is on internal storage or SD permission is
                        // granted for its path; otherwise the activation dialog is shown for it
                        // and the list stays open.
                        boolean isFromInternalStorage = Utils.isFromInternalStorage(albumList.get(position).getPathName());
                        hasPermission = SDCardHelper.getInstance().hasPermission(albumList.get(position).getPathName()) || isFromInternalStorage;
                        if (hasPermission) {
                            mFolderList.performCopyMove(mIsMoving, albumList.get(position));
                            dialog.cancel();
                        } else {
                            SDCardActivateDialog.showDialog(albumList.get(position));
                        }
                    }
                }
            });

            dialog.setListAlbumSelector(R.color.color_button_background_dim);

            dialog.setButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and returns false: duplicate path,
     * empty name, any of / * " : ? \ | < >, then a leading dot. A name that starts with spaces is
     * then checked again with them stripped.
     */
    private boolean checkValidFolderName(String path, String name) {
        boolean ret = false;

        if (checkDuplicateFolderPath(path + File.separator + name))
            RotatedToast.showToast(R.string.message_new_folder_duplicated_name);
        else if (name.isEmpty())
            RotatedToast.showToast(R.string.message_inproper_folder_name);
        else if (name.contains("/") || name.contains("*") || name.contains("\"") ||
                name.contains(":") || name.contains("?") || name.contains("\\") ||
                name.contains("|") || name.contains("<") || name.contains(">")) {
            RotatedToast.showToast(R.string.message_cannot_use_in_folder_name);
        } else if (name.startsWith(".")) {
            RotatedToast.showToast(R.string.message_dot_start_folder_name);
        } else {
            // name start with space check
            String newName;
            // Strips leading spaces but keeps at least one character: "   " reduces to " " and is
            // rejected, while "  abc" becomes "abc". The first duplicate test used the raw name,
            // so the stripped one is tested again: with "/x/abc" existing, " abc" passes the first
            // test and fails here.
            if (name.charAt(0) == ' ') {
                newName = name;
                while (newName.charAt(0) == ' ') {
                    if(newName.length() > 1) {
                        newName = newName.substring(1);
                    } else {
                        break;
                    }
                }

                if(newName.length() == 1) {
                    if (newName.charAt(0) == ' ') {
                        RotatedToast.showToast(R.string.message_inproper_folder_name);
                        return ret;
                    }
                }else if(newName.length() == 0){
                    RotatedToast.showToast(R.string.message_inproper_folder_name);
                    return ret;
                }

                if (checkDuplicateFolderPath(path + File.separator + newName)) {
                    RotatedToast.showToast(R.string.message_new_folder_duplicated_name);
                    return ret;
                }
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Asks PhotoManager for an album at path and counts it as a duplicate only when that album's
     * path equals path ignoring case, e.g. "/x/Trip" against "/x/trip".
     */
    private boolean checkDuplicateFolderPath(String path) {
        boolean ret = false;

        Album duplicatedAlbum = PhotoManager.getInstance().getAlbum(path);
        if (duplicatedAlbum != null && duplicatedAlbum.getPathName().compareToIgnoreCase(path) == 0) {
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Logger.debug(CLASS_NAME, "onNewIntent", "New Intent : " + intent);
    	// Only stored here; onResume, which follows onNewIntent, passes it to receiveD2DInvitation
    	// and clears it.
    	newIntent = intent;
    }
    private Intent newIntent = null;

    @TargetApi(19)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 123 returns from the SD card access request: the dialog is told the request
        // ended, and permission is activated only when data came back.
        if(requestCode == 123) {
            Logger.debug(CLASS_NAME, "onActivityResult", "" + data);
            SDCardActivateDialog.onActivityResult();
            if(data != null) {
                SDCardActivateDialog.activatePermission(this, data);
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if (Activity.RESULT_OK == resultCode) {
                Uri uri = data.getData();
                Logger.debug(CLASS_NAME, "onActivityResult", "uri : " + uri + "clip : " + data.getClipData());
            }
        } else if(requestCode == PICK_CONTACT) {
            // A picked contact URI goes to the editor's contact cropper; a null result is ignored.
            if (data != null) {
                Uri contactData = data.getData();
                mEditView.openContactCropper(contactData);
            }
        }
    }

    /**
     * Request code for the contact pick handled in onActivityResult.
     */
    private static final int PICK_CONTACT = 3;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(CLASS_NAME, "onSaveInstanceState", "");
        // Only the guide controller is paused; nothing is written to outState, matching onCreate,
        // which passes null saved state to super.
        GuideController.onPause();
    }

    @Override
    protected void onPause() {
        // Stores the current album path in the intent extra that onResume reads.
        mThumbFragmentPager.onPause();
        // save currentAlbum position
        getIntent().putExtra("albumPathName", PhotoManager.getInstance().getCurrentAlbum().getPathName());

        super.onPause();
        Logger.debug(CLASS_NAME, "onPause", "");

        if (mFolderList != null) {
            mFolderList.onPause();
        }
        // Cancels a fingerprint retry that onError may have posted 3 s ahead, so listening does
        // not restart while paused.
        mThumbFragmentPager.removeCallbacks(mFingerprintStartingRunnable);
        stopFingerprint();

        mState = MainActivity.MAIN_ACTIVITY_STATE_PAUSED;

        // Logs each trust folder with its mode: BOTH for two-way, ONEWAY for any other value.
        ArrayList<TrustFolderData> folderList = DBManager.getInstance().getTrustFolderList();
        for(TrustFolderData folder : folderList) {
            Logger.debug(CLASS_NAME, "onPause", "displayName: " + folder.displayName
                    + ", srcPath: " + folder.srcPath
                    + ", trustMode: " + (folder.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY ? "BOTH" : "ONEWAY"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(CLASS_NAME, "onStop", "");
        // Pairs with the enable calls in onStart.
        ActivityOrientation.getInstance().disable();
        Orientation.getInstance().disable();
        // The selection moves from PhotoManager into mSelectedPhotoList while stopped, and onStart
        // puts it back.
        mSelectedPhotoList.addAll(PhotoManager.getInstance()
                .getSelectedPhotoList());
        PhotoManager.getInstance().clearSelectedPhotoList();
        SDCardActivateDialog.onAppStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(CLASS_NAME, "onDestroy", "");
        // Saves the newest photo's date-taken value under the key last_image_id, then the
        // configuration, and resets the current album to the camera album.
        AppPreference.getInstance().put("last_image_id",
                PhotoManager.getInstance().getLastPhotoDateTaken());
        PhotoManager.getInstance().saveConfiguration();
        PhotoManager.getInstance().setCurrentAlbum(PhotoManager.getInstance().getCameraAlbum());

        mThumbFragmentPager.close();
        mCardViewFragment.destroy();
        mFolderList.close();
        // The three listeners registered in onCreate are removed from their singletons, which
        // outlive the activity and would otherwise keep calling into it.
        ActivityOrientation.getInstance().deregisterConfigureChangeListener(mConfigureChangeListener);
        PhotoManager.getInstance().deregisterChangeListener(mPhotoChangeListener);
        ThumbViewAdapterManager.getInstance().removeOnChangeListener(mThumbViewChangeListener);

        IconFactory.destroy();
        RotatedToast.destroy();
        GuideController.destroy();
        ActionBar.getActionBar().destroy();
        GCAnalyticsManager.getInstance().onDestroy();

        mState = MainActivity.MAIN_ACTIVITY_STATE_DESTROYED;
    }

    public ThumbFragmentPager getThumbFragmentPager() {
        return mThumbFragmentPager;
    }

    public FolderListView getFolderListView() {
        return mFolderList;
    }

    /**
     * The one message code D2DAutoSyncHandler uses; every schedule and removal goes through it.
     */
    private static final int MSG_START_AUTO_SYNC = 0;

    /**
     * Runnable behind showTrustFolderList: it presents queued trust invitations one at a time,
     * waiting for each accept dialog to close before polling the next.
     */
    public class TrustInvitaionThread implements Runnable {
		/**
		 * Read and written from the UI thread and the worker, hence volatile; forceStop clears it
		 * so the loop ends after its current pass and no restart follows.
		 */
		public volatile boolean isRunning = false;
		public void forceStop() {
			this.isRunning = false;
		}
		public void run() {
			// Makes the flag read true once run begins, whichever caller started the runnable.
			this.isRunning = this.isRunning ? this.isRunning : true;
			Logger.debug(CLASS_NAME, "TrustInvitaionThread : run (isRunning:" + (this.isRunning ? "true" : "false") + ")", "");
			
			// Loops while an invitation is queued and the flag is set; the inner wait polls the
			// dialog state every 100 ms so a new accept dialog is not shown over an open one, and
			// an interrupt during the sleep is printed and the wait goes on.
			while(D2DServerService.getInstance().peekInvitation() != null 
					&& this.isRunning) {
				// Sleep while the dialog is showed
				while(mFolderList.isTrustDlgActivated()) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				Logger.debug(CLASS_NAME, "TrustInvitaionThread : run (mFolderList.isTrustDlgActivated()==false)", "");

				// pollInvitation can still return null if the queue emptied after the peek; then
				// nothing is shown and the loop checks again.
				D2DServerService.TrustItems trustItem = D2DServerService.getInstance().pollInvitation(); 
				
				Logger.debug(CLASS_NAME, "TrustInvitaionThread : run (trustItem:" + (trustItem == null ? "null" : trustItem.deviceInfo.displayName) + ")", "");
				
				if(trustItem != null) {
					mFolderList.setTrustItems(trustItem);
					mFolderList.showTrustAcceptDialog();
					GuideController.showGuideAndMarkUsedFunction("auto_sync");
				}
			}
			
			// Clearing the flag under the activity lock closes a gap: an invitation queued after
			// the loop ends but before this block makes showTrustFolderList see isRunning true and
			// return, so the queue is checked once more here and the thread restarts through
			// showTrustFolderList. After forceStop, wasRunning is false and no restart happens.
			boolean wasRunning;
			synchronized (MainActivity.this) {
				wasRunning = this.isRunning;
				this.isRunning = false;
			}
			if (wasRunning && D2DServerService.getInstance().peekInvitation() != null) {
				showTrustFolderList();
			}
		}
	}

    /**
     * Lets the folder list end selection mode on the thumbnails; nothing happens before the pager
     * exists.
     */
    private FolderListView.OnFolderListChangeListener mFolderListListener = new FolderListView.OnFolderListChangeListener() {

        @Override
        public void releaseSelectMode() {
            if (mThumbFragmentPager != null) {
                mThumbFragmentPager.releaseSelectionMode();
            }
        }

    };

	/**
	 * Handles action bar clicks; onResume sets it on the action bar each time.
	 */
	private ActionBar.ActionBarListener mActionBarListener = new ActionBar.ActionBarListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_more:
				new DropdownView(
						MainActivity.this,
						view,
						MainActivity.this.getResources().getStringArray(
								R.array.menu_thumbview))
						.setDropdownViewListener(new DropdownView.DropdownViewListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								// The menu_thumbview entry at position 1 means move; every other
								// position copies.
								boolean isMoving = position == 1;
								showCopyMoveDialog(isMoving);
							}
						});
				break;
			case R.id.btn_picker_ok:
				// Hands the selection to PickerHandler and finishes, then resets the folder list
				// to FOLDER_LIST and the thumbnail mode to NONE.
				PickerHandler.updateResults(PhotoManager.getInstance()
						.getSelectedPhotoList());
				MainActivity.this.finish();
				FolderListMode.setCurrentMode(FolderListMode.FOLDER_LIST);
				ThumbViewAdapterManager.getInstance().setMode(ThumbViewAdapterManager.Mode.NONE);
				break;
			case R.id.btn_setting_all_folder:
				// The settings menu opens only while the folder list is shown: 0 opens the
				// settings fragment, 1 the theme dialog, 2 the hidden folder dialog, and other
				// positions do nothing.
				if (MainActivity.this.mFolderList.isShown()) {
					new DropdownView(MainActivity.this, view,
							MainActivity.this.getResources().getStringArray(
									R.array.menu_setting))
							.setDropdownViewListener(new DropdownView.DropdownViewListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									switch (position) {
									case 0:
										MainActivity.this.mFolderList
												.enterSettingFragment();
										return;
									case 1:
										new ThemeDialog(MainActivity.this)
												.show();
										return;
									case 2:
										MainActivity.this.mFolderList
												.showHiddenFolderDialog();
										return;
									default:
										return;
									}
								}
							});
					return;
				}
				return;
			case R.id.btn_folderlist:
			case R.id.tv_folder_list_title:
			case R.id.tv_top_folder_name:
			case R.id.tv_top_folder_count:
				// These four views toggle the folder list, hiding it when shown and otherwise
				// showing it in FOLDER_LIST mode, with true passed in both calls; the results are
				// not used and control falls into the default return.
				if (MainActivity.this.mFolderList.isShown()) {
					if (MainActivity.this.mFolderList.hideFolderList(true)) {
					}
				} else if (MainActivity.this.mFolderList.showFolderList(FolderListMode.FOLDER_LIST, true)) {
				}
			default:
				return;
			}
		}

		@Override
		public void releaseSelectionMode() {
			if (MainActivity.this.mThumbFragmentPager != null) {
				MainActivity.this.mThumbFragmentPager.releaseSelectionMode();
			}
		}
	};

    /**
     * Callbacks from the editor as it opens and closes over the card view or thumbnails.
     */
    private EditViewFragment.EditViewListener mEditViewListener = new EditViewFragment.EditViewListener() {
        public RectF requestExitInformation(Photo currentPhoto) {
            // Returns the card view's rect for the photo moved up by the action bar height, the
            // reverse of the shift in prepareThumbAnimation, or null when the card view is not
            // added.
            if (mCardViewFragment.isAdded()) {
                RectF tmpRect = mCardViewFragment.getPhotoInfomation(currentPhoto);
                if(tmpRect != null) {
                    tmpRect.top -=  getResources().getDimension(R.dimen.actionbar_height);
                    tmpRect.bottom -=  getResources().getDimension(R.dimen.actionbar_height);
                }
                return tmpRect;
            }
            return null;
        };

        @Override
        public void setTargetImageVisibility(Photo photo, boolean isVisible) {
            // With the card view added the visibility goes to it; otherwise only a request to show
            // acts, by preparing the current thumb view's animation with no path.
            if (mCardViewFragment.isAdded()) {
                mCardViewFragment.setPhotoVisibility(photo, isVisible);
            } else if (isVisible) {
                ThumbView currentThumbView = mThumbFragmentPager
                        .getCurrentThumbView();
                if (currentThumbView != null) {
                    currentThumbView.prepareThumbAnimation(null, true);
                }
            }
        }

		@Override
		public void onFinish(boolean deleted, boolean saved, Photo photo, String newPath, float originRatio, float newRatio) {
			// Listening stops as the editor closes, pairing with startFingerprint when it opened;
			// the card view is then told the result.
			stopFingerprint();
			if (mCardViewFragment != null) {
				mCardViewFragment.onEditViewFinish(deleted, saved, photo,
						newPath, originRatio, newRatio);
			}
			// With no card view shown, the delete goes through PhotoManager as the card view's does.
			if (deleted && (mCardViewFragment == null || !mCardViewFragment.isAdded())) {
				PhotoManager.getInstance().deletePhoto(photo.getPathName());
			}
		}
    };
	/**
	 * Runs a sync of all devices when MSG_START_AUTO_SYNC fires.
	 */
	class D2DAutoSyncHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Drops the other pending sync messages so overlapping schedules, such as the 65 s one
			// from onResume plus a 500 ms one after a copy, give a single run.
			removeMessages(msg.what);	
			// Skipped when the service has no instance; the device name is refreshed before
			// syncing.
			if(D2DServerService.getInstance() != null) {
				D2DServerService.getInstance().updateDeviceName();
				D2DServerService.getInstance().startSyncAllDevices();
				Logger.debug(CLASS_NAME, "D2DAutoSyncHandler", "startSyncAllDevices");
			}
		}		
	}


    /**
     * Runs only with a secure lock screen, sensor hardware and enrolled fingerprints; otherwise
     * mFingerprintUiHelper stays null. It creates the key, then builds the helper on the confirm
     * text view with mFingerprintUiCallback, at once when the cipher initialises or through
     * mFingerprintRunnable 1 s later when it does not.
     */
    private void initFingerPrint() {
        if (Utils.hasMarshMallow() && mKeyguardManager.isKeyguardSecure()
                && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints()) {
            createKey();
            boolean hasFingerPrintUI = false;
            if (hasFingerPrintUI) {
                Button mPurchaseButton
                        = (Button) SApp.getActivity().findViewById(R.id.fingerConfirmButton);
                mPurchaseButton.setEnabled(true);
                mPurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(23)
                    @Override
                    public void onClick(View view) {
                        if (initCipher()) {
                            SApp.getActivity().findViewById(R.id.fingerConfirmTextView).setVisibility(View.GONE);
                            mFragment.setCryptoObject(
                                    new FingerprintManager.CryptoObject(mCipher));
                            boolean useFingerprintPreference
                                    = mSharedPreferences
                                    .getBoolean(SApp.getActivity().getString(R.string.use_fingerprint_to_authenticate_key), true);
                            if (useFingerprintPreference) {
                                mFragment.setStage(
                                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                            } else {
                                mFragment.setStage(
                                        FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
                            }
                            mFragment.show(SApp.getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
                        } else {
                            mFragment.setCryptoObject(
                                    new FingerprintManager.CryptoObject(mCipher));
                            mFragment.setStage(
                                    FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);

                            mFragment.show(SApp.getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
                        }
                    }
                });

            } else {
                SApp.getActivity().findViewById(R.id.fingerConfirmTextView).setVisibility(View.VISIBLE);
                if (initCipher()) {
                    Logger.debug(CLASS_NAME, "fingerprint succeed", "");
                    mFingerprintUiHelper =
                            mFingerprintUiHelperBuilder.build(
                                    null,
                                    (TextView) SApp.getActivity().findViewById(R.id.fingerConfirmTextView),
                                    mFingerprintUiCallback);
                    SApp.getActivity().findViewById(R.id.fingerConfirmTextView).setVisibility(View.VISIBLE);
                    // The helper is built but left stopped; listening begins with
                    // startFingerprint, e.g. when the editor opens.
                    stopFingerprint();
                } else {
                    // When initCipher reports an invalidated key, mFingerprintRunnable builds the
                    // same helper 1 s later on the main looper.
                    new Handler().postDelayed(mFingerprintRunnable, 1000);
                }
            }
        }
    }

    /**
     * Shows the confirm text; with ciphertext it also shows it as Base64, where flag 0 is
     * Base64.DEFAULT and wraps long output onto several lines.
     */
    private void showConfirmation(byte[] encrypted) {
        SApp.getActivity().findViewById(R.id.fingerConfirmTextView).setVisibility(View.VISIBLE);
        if (encrypted!= null) {
            TextView v = (TextView)SApp.getActivity().findViewById(R.id.fingerConfirmTextView);
            v.setVisibility(View.VISIBLE);
            v.setText(Base64.encodeToString(encrypted, 0 /* flags */));
        }
    }

    /**
     * Proceed the purchase operation
     *
     * @param withFingerprint {@code true} if the purchase was made by using a fingerprint
     */
    public void onPurchased(boolean withFingerprint) {
        if (withFingerprint) {
            // If the user has authenticated with fingerprint, verify that using cryptography and
            // then show the confirmation message.
            tryEncrypt();
        } else {
            // Authentication happened with backup password. Just show the confirmation message.
            showConfirmation(null);
        }
    }

    /**
     * Tries to encrypt some data with the generated key in {@link #createKey} which is
     * only works if the user has just authenticated via fingerprint.
     */
    private void tryEncrypt() {
        // On BadPaddingException or IllegalBlockSizeException a toast is shown and no ciphertext
        // is displayed.
        try {
            byte[] encrypted = mCipher.doFinal(SECRET_MESSAGE.getBytes());
            showConfirmation(encrypted);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(SApp.getContext(), "Failed to encrypt the data with the generated key. "
                    + "Retry the purchase", Toast.LENGTH_LONG).show();
        }
    }

    /** Creates a symmetric key in the Android Key Store which can only be used after the user
     * has authenticated with fingerprint.
     */
    public void createKey() {
        // Loads the keystore and generates a key named KEY_NAME for encrypt and decrypt with CBC
        // and PKCS7 padding that needs user authentication; its algorithm is whatever the injected
        // KeyGenerator was created for. Each failure shows the exception's simple name in a toast
        // and prints the stack trace.
        if(Utils.hasMarshMallow()) {
            try {
                mKeyStore.load(null);
                mKeyGenerator.init(new
                        KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                mKeyGenerator.generateKey();
            } catch (NoSuchAlgorithmException e){
                RotatedToast.showToast2("NoSuchAlgorithmException");
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e){
                RotatedToast.showToast2("InvalidAlgorithmParameterException");
                e.printStackTrace();
            } catch (CertificateException e){
                RotatedToast.showToast2("CertificateException");
                e.printStackTrace();
            } catch (IOException e){
                RotatedToast.showToast2("IOException");
                e.printStackTrace();
            }

        }
    }

    @TargetApi(23)
    private boolean initCipher() {
        // Returns false when the key is permanently invalidated and throws RuntimeException for
        // any other keystore or cipher failure.
        boolean result = true;
        try {
            mKeyStore.load(null);
            // Loads the key createKey stored under KEY_NAME; the null password fits the Android
            // Keystore, which keeps no per-key password.
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
            result = false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return result;
    }

    /**
     * Signals that the stored key can no longer be used.
     */
    @TargetApi(23)
    public class KeyPermanentlyInvalidatedException extends InvalidKeyException {
        /**
         * The constructors pass through to InvalidKeyException; the no-argument one gives a fixed
         * message.
         */
        public KeyPermanentlyInvalidatedException() {
            super("Key permanently invalidated");
        }
        public KeyPermanentlyInvalidatedException(String msg) {
            super (msg);
        }
        public KeyPermanentlyInvalidatedException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Guards mirror initFingerPrint's, so this does nothing below API 23, without sensor hardware
     * or enrolled fingers, or before the helper exists. Stopping before starting keeps a single
     * listening session even when called repeatedly, as from onResume, onPhotoEvent and the retry
     * runnable.
     */
    public void startFingerprint() {
        if (Utils.hasMarshMallow()) {
            if (mFingerprintManager.isHardwareDetected()) {
                if (mFingerprintManager.hasEnrolledFingerprints()) {
                    if (mFingerprintUiHelper != null) {
                        mFingerprintUiHelper.stopListening();
                        // Each start wraps mCipher in a fresh CryptoObject.
                        mFingerprintUiHelper.startListening(new FingerprintManager.CryptoObject(mCipher));
                    }
                }
            }
        }
    }

    /**
     * Same guards as startFingerprint; called from onPause, the editor's onFinish, onError and the
     * fingerprint setup paths.
     */
    public void stopFingerprint() {
        if (Utils.hasMarshMallow()) {
            if (mFingerprintManager.isHardwareDetected()) {
                if (mFingerprintManager.hasEnrolledFingerprints()) {
                    if (mFingerprintUiHelper != null) {
                        mFingerprintUiHelper.stopListening();
                    }
                }
            }
        }
    }

    //region finger
    private FingerprintUiHelper.Callback mFingerprintUiCallback = new FingerprintUiHelper.Callback() {
        // A successful read toggles the lock state of the editor's photo, but only while the
        // editor fragment is added and visible; listening restarts first so the next touch is
        // caught.
        @Override
        public void onAuthenticated() {
            Activity mActivity = SApp.getActivity();
            if (mActivity instanceof MainActivity) {
                Fragment f = ((MainActivity) mActivity).getSupportFragmentManager().findFragmentByTag(EditViewFragment.getClassName());
                if (f != null) {
                    Photo editViewPhoto = null;
                    if (f.isAdded() && f.isVisible()) {
                        startFingerprint();
                        EditViewFragment editViewFragment = (EditViewFragment) f;
                        editViewPhoto = editViewFragment.getPhoto();
                        if( editViewPhoto != null ) {
                            Logger.debug(CLASS_NAME, "fingerprint onAuthenticated", "editViewPhoto : " + editViewPhoto);
                            // The photo is looked up by path in the all-photos album and handed to
                            // PhotoManager to change its lock state.
                            Album album = PhotoManager.getInstance().getAllAlbum();
                            Photo photo = album.getPhoto(editViewPhoto.getPathName());
                            PhotoManager.getInstance().changeLockStateByFingerprint(photo);
                            Button succeedButton =
                                    (Button) SApp.getActivity().findViewById(R.id.fingerConfirmButton);
                            // The label shows the running count from num, e.g. the third success
                            // in the process reads "Succeed : 3".
                            succeedButton.setText("Succeed : " + num++);
                        }
                    }

                }
            }
        }

        // An error stops listening and, while the editor is shown, schedules a restart 3 s later
        // on the pager view; removing any pending restart first keeps at most one queued, and
        // onPause cancels it.
        @Override
        public void onError() {
            Activity mActivity = SApp.getActivity();
            if (mActivity instanceof MainActivity) {
                Fragment f = ((MainActivity) mActivity).getSupportFragmentManager().findFragmentByTag(EditViewFragment.getClassName());
                if (f != null) {
                    if (f.isAdded() && f.isVisible()) {
                        Logger.debug(CLASS_NAME, "fingerprint onError", "");
                        stopFingerprint();
                        // retry listening after a short delay
                        mThumbFragmentPager.removeCallbacks(mFingerprintStartingRunnable);
                        mThumbFragmentPager.postDelayed(mFingerprintStartingRunnable, 3000);
                        Button errorButton =
                                (Button) SApp.getActivity().findViewById(R.id.fingerConfirmButton);
                        errorButton.setText("Error");
                    }
                }
            }
        }
    };

    /**
     * Posted by onError and removed in onPause; restarts listening.
     */
    private Runnable mFingerprintStartingRunnable = new Runnable() {
        @Override
        public void run() {
            startFingerprint();
        }
    };

    /**
     * Fallback when initFingerPrint's cipher setup failed: builds the same helper as the success
     * path, shows the confirm text and leaves listening stopped.
     */
    private Runnable mFingerprintRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(CLASS_NAME, "fingerprint failed", "");
            mFingerprintUiHelper =
                    mFingerprintUiHelperBuilder.build(
                            null,
                            (TextView) SApp.getActivity().findViewById(R.id.fingerConfirmTextView),
                            mFingerprintUiCallback);
            SApp.getActivity().findViewById(R.id.fingerConfirmTextView).setVisibility(View.VISIBLE);
            stopFingerprint();
        }
    };
    //endregion

    public void testOnClickFinger(View v) {

        // Shows a short toast; the view argument is not used.
        Toast.makeText(getApplicationContext(), "confirm!!!", Toast.LENGTH_SHORT).show();
    }


}
