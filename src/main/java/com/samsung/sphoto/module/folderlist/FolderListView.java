/*
 * Owns the folder grid that sits beside the thumbnail pager. The constructor inflates the grid,
 * wires clicks and registers with PhotoManager. update rebuilds the adapter from the combined
 * cards and the ordinary albums whenever the model, a resume, a dialog or the sync service reports
 * a change. showFolderList and hideFolderList switch visibility and push or pop action-bar modes,
 * and FolderListMode decides what a click does. The trust flow runs across threads:
 * showTrustAcceptDialog reads what setTrustItems stored, accepting enters TRUST_LIST mode, a
 * folder click answers the invitation, and declineTrust or closeTrustMode ends it. Service and
 * inviter callbacks reach the grid through runOnUiThread.
 */
package com.samsung.sphoto.module.folderlist;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.samsung.d2d.D2D;
import com.samsung.d2d.D2DTrustInviter;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.actionbar.ActionBar;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.util.VersionCheckManager;
import com.samsung.sphoto.util.dialog.RotatedToast;
import com.samsung.sphoto.util.dialog.SDialog;
import com.samsung.sphoto.util.icon.IconFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controller of the folder grid laid over the thumbnail pager, with its settings fragment, dialogs
 * and the sync UI. MainActivity creates it after setContentView and drives its lifecycle; the views
 * come from SApp.getActivity().
 */
public class FolderListView {
    /**
     * True between onPause and onResume. FolderListAdapter neither starts nor re-posts the flip of
     * the All card while it is set.
     */
    static boolean mIsPause = false;
    /**
     * ActionBar mode for each FolderListMode value.
     */
    private static final int[] ACTIONBAR_MODES = {ActionBar.Mode.FOLDER_LIST,
            ActionBar.Mode.COPY_FOLDER_LIST, ActionBar.Mode.TRUST_LIST};

    public interface OnFolderListChangeListener {
        void releaseSelectMode();
    }

    interface DialogCallback {
        void onOK();
        void onCancel();
    }

    /**
     * This is taken from SApp once at construction, and every dialog text and UI-thread post goes
     * through it.
     */
    private final Activity mActivity;
    private final View mRoot;
    private final FolderListAdapter mAdapter;
    private OnFolderListChangeListener mListener;
    private OnPhotoEventListener mPhotoEventListener;
    private FolderSettingFragment mSettingFragment;
    /**
     * At most one loading dialog is tracked; performCopyMove cancels the old one before it makes a
     * new one.
     */
    private SDialog mLoadingDialog;
    /**
     * Non-null only while a trust wait is open. The inviter listener shows a result dialog only
     * when this is still set.
     */
    private SDialog mWaitingDialog;
    /**
     * Held so that closeTrustMode can dismiss an invitation dialog that is still open from outside
     * the dialog.
     */
    private SDialog mTrustAcceptDialog;
    private final D2DTrustInviter mTrustInviter = new D2DTrustInviter();
    /**
     * Volatile because it is set off the UI thread and read inside runnables on it.
     */
    private volatile D2DServerService.TrustItems mTrustItems;
    /**
     * True from showTrustAcceptDialog until closeTrustMode. Accepting alone does not clear it.
     */
    private volatile boolean mTrustDlgActivated = false;

    public FolderListView() {
        mActivity = SApp.getActivity();
        // The grid lies right above the thumbnail pager, under the action bar, fragments and
        // dialogs, and takes the pager's place in the layout.
        View pager = mActivity.findViewById(R.id.pg_photo_pager);
        ViewGroup parent = (ViewGroup) pager.getParent();
        // attachToRoot is false so the view can be added at a chosen index in the next line.
        mRoot = LayoutInflater.from(mActivity).inflate(R.layout.folder_list_view, parent, false);
        parent.addView(mRoot, parent.indexOfChild(pager) + 1, pager.getLayoutParams());
        GridView grid = (GridView) mRoot.findViewById(R.id.gv_folder_list);
        mAdapter = new FolderListAdapter(mActivity, R.layout.folder_list_element, grid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFolderClick(position);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click follows it.
                showTrustDialog(mAdapter.getItem(position));
                return true;
            }
        });
        mTrustInviter.setD2DTrustInviterListener(mTrustInviterListener);
        PhotoManager.getInstance().registerChangeListener(mChangeListener);
    }

    public void setListener(OnFolderListChangeListener listener) {
        mListener = listener;
    }

    public void setOnPhotoEventListener(OnPhotoEventListener listener) {
        mPhotoEventListener = listener;
    }

    public boolean isShown() {
        return mRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * mode is a FolderListMode value. The folder-list action bar mode stays under the copy and
     * trust modes, so leaving those returns to the plain list.
     */
    public boolean showFolderList(int mode, boolean animate) {
        // changed is computed before the mode is set. For example, showing TRUST_LIST over a
        // visible FOLDER_LIST returns true, and showing the same visible mode again returns false.
        boolean changed = !isShown() || FolderListMode.getCurrentMode() != mode;
        FolderListMode.setCurrentMode(mode);
        ActionBar.getActionBar().pushMode(ActionBar.Mode.FOLDER_LIST);
        // ACTIONBAR_MODES is indexed by mode, so mode must be 0 to 2 or this throws
        // ArrayIndexOutOfBoundsException.
        ActionBar.getActionBar().pushMode(ACTIONBAR_MODES[mode]);
        mAdapter.cancelClearElementAnimation();
        // The grid is refilled before it is made visible, so it shows the current albums on its
        // first frame.
        update();
        if (!isShown()) {
            mRoot.setVisibility(View.VISIBLE);
            if (animate) {
                // The fade runs only when the list was hidden; a visible list that changes mode
                // keeps its alpha.
                mRoot.setAlpha(0f);
                mRoot.animate().alpha(1f).setDuration(IconFactory.getAnimShortDuration());
            }
        }
        return changed;
    }

    /**
     * The thumbnail pager plays its own entrance, so the list goes at once whatever animate says.
     */
    public boolean hideFolderList(boolean animate) {
        if (!isShown()) {
            return false;
        }
        ActionBar.getActionBar().popMode(ActionBar.Mode.FOLDER_LIST);
        mAdapter.clearElementAnimation();
        mRoot.setVisibility(View.GONE);
        return true;
    }

    private void onFolderClick(int position) {
        Album album = mAdapter.getItem(position);
        if (FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST) {
            // The invitation is answered with an ordinary folder of the internal storage, the
            // folders the adapter does not dim in this mode.
            if (!getCombinedAlbums().contains(album) && !SDCardHelper.isFolderFromSdCard(album.getPathName())) {
                // The chosen folder is highlighted before the answer goes out. The mode stays
                // TRUST_LIST until closeTrustMode. mTrustItems must already be set here.
                mAdapter.setSelectedPosition(position);
                mAdapter.notifyDataSetChanged();
                D2DServerService.getInstance().responseToReqeustInvite(mTrustItems.trustKey,
                        album.getPathName() + File.separator, true);
            }
        } else if (!album.isShowAllAlbum()) {
            // A hidden album only gets a toast with its name, and the list stays open.
            RotatedToast.showToast(album.getName() + " "
                    + mActivity.getString(R.string.toast_message_folder_is_hidden));
        } else {
            GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.setFolderLaunchMeans(
                    GCAnalyticsManager.AppTrack.GCAnalyticsTemporaryDatas.FOLDER_LAUNCH_ICON);
            // The album is made current before thumbnail mode is entered, so the thumbnails open
            // on it.
            PhotoManager.getInstance().setCurrentAlbum(album);
            hideFolderList(true);
            if (mPhotoEventListener != null) {
                mPhotoEventListener.onPhotoEvent(
                        OnPhotoEventListener.PhotoAction.ACTION_ENTER_THUMB_MODE, album.getPathName(), null);
            }
        }
    }

    /**
     * All, Photo all, Video all and Favourites, the order setAllAlbums takes them in.
     */
    private List<Album> getCombinedAlbums() {
        PhotoManager pm = PhotoManager.getInstance();
        // The list is fixed-size and may hold nulls. contains compares the albums with equals.
        return Arrays.asList(pm.getAllAlbum(), pm.getPhotoAllAlbum(), pm.getVideoAllAlbum(),
                pm.getFavoriteAlbum());
    }

    /**
     * The combined cards first, then every other album, hidden ones included (the adapter dims
     * them).
     */
    private void update() {
        List<Album> combined = getCombinedAlbums();
        // Notification is off so that the clear and all the adds cause one redraw, at
        // notifyDataSetChanged.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        // The four cards are passed by index, which relies on the order of getCombinedAlbums; the
        // fifth argument is null.
        mAdapter.setAllAlbums(combined.get(0), combined.get(1), combined.get(2), combined.get(3), null);
        for (Album album : combined) {
            // A missing combined album is skipped, so it leaves no empty card.
            if (album != null) {
                mAdapter.add(album);
            }
        }
        for (Album album : PhotoManager.getInstance().getAlbumList()) {
            // An album that is also a combined card is left out here, so it appears only once.
            if (album != null && !combined.contains(album)) {
                mAdapter.add(album);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One shared runnable lets the service callbacks post a refresh without building a new object
     * each time.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public boolean onKeyUp(int keyCode, KeyEvent event, boolean firstPass) {
        if (firstPass) {
            // The setting fragment gets the key first. Back in TRUST_LIST mode then declines the
            // invitation instead of leaving.
            if (mSettingFragment != null && mSettingFragment.onKeyUp(keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST) {
                declineTrust();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !isShown()) {
            // Back from the thumbnails returns to the folder list; Back on the list is left to
            // the activity.
            showFolderList(FolderListMode.FOLDER_LIST, true);
            return true;
        }
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mSettingFragment != null && mSettingFragment.onKeyLongPress(keyCode, event);
    }

    public void onResume() {
        mIsPause = false;
        update();
        // setD2DListener does nothing while the service has no instance, so each resume tries
        // again.
        setD2DListener();
    }

    public void onPause() {
        mIsPause = true;
    }

    /** Called when the activity is destroyed: the photo model no longer reaches this list. */
    public void close() {
        // Without this, PhotoManager would keep calling update on the views of a destroyed
        // activity.
        PhotoManager.getInstance().deregisterChangeListener(mChangeListener);
    }

    public void enterSettingFragment() {
        // The fragment is built once and reused. When startFragment returns null, no transaction
        // is made.
        if (mSettingFragment == null) {
            mSettingFragment = new FolderSettingFragment();
        }
        FolderSettingFragment fragment = mSettingFragment.startFragment();
        if (fragment != null) {
            String name = FolderSettingFragment.getClassName();
            // The class name serves as both the tag and the back-stack name, and the commit id is
            // stored on the fragment.
            fragment.setFragmentId(((FragmentActivity) mActivity).getSupportFragmentManager()
                    .beginTransaction().add(R.id.fl_view_for_fragment, fragment, name)
                    .addToBackStack(name).commitAllowingStateLoss());
        }
    }

    /**
     * Every album with a check for each hidden one; OK shows or hides the albums whose check
     * changed.
     */
    public void showHiddenFolderDialog() {
        // A copy keeps the dialog's indexes aligned with names and checks even if the model
        // changes while the dialog is open.
        final ArrayList<Album> albums = new ArrayList<Album>(PhotoManager.getInstance().getAlbumList());
        ArrayList<String> names = new ArrayList<String>();
        for (Album album : albums) {
            names.add(album.getName());
        }
        final ListView list = new ListView(mActivity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < albums.size(); i++) {
            // A checked row means a hidden album.
            list.setItemChecked(i, !albums.get(i).isShowAllAlbum());
        }
        final SDialog dialog = new SDialog(SDialog.TYPE_NORMAL);
        dialog.setTitle(R.string.title_hidden_folders);
        dialog.setContentView(list);
        dialog.setButtons(R.string.title_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }, R.string.title_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < albums.size(); i++) {
                    // Equal values mean the check changed. For example, a shown album
                    // (isShowAllAlbum true) that is now checked gets setShowAlbum(album, false).
                    if (albums.get(i).isShowAllAlbum() == list.isItemChecked(i)) {
                        PhotoManager.getInstance().setShowAlbum(albums.get(i), !list.isItemChecked(i));
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The loading dialog stays until PhotoManager reports the first file, when MainActivity calls
     * cancelLoadingDialog. MainActivity cancels its album dialog right after this call, which pops
     * every dialog shown above it, so the work starts on the next turn of the main looper.
     */
    public void performCopyMove(final boolean isMoving, final Album target) {
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier loading dialog is cancelled first, so only one is tracked.
                cancelLoadingDialog();
                mLoadingDialog = new SDialog(SDialog.TYPE_PROGRESS);
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
                PhotoManager.getInstance().copyMovePhotos(
                        new ArrayList<Photo>(PhotoManager.getInstance().getSelectedPhotoList()), target, isMoving);
                if (mListener != null) {
                    mListener.releaseSelectMode();
                }
            }
        });
    }

    public void cancelLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
            mLoadingDialog = null;
        }
    }

    /**
     * Invites a device to the folder, or, for a folder that already has trusts, offers to
     * disconnect them. Both dialogs take the path with a trailing separator, as the trust
     * database stores it.
     */
    private void showTrustDialog(Album album) {
        String path = album.getPathName() + File.separator;
        final SDialog dialog;
        if (DBManager.getInstance().hasTrust(path)) {
            dialog = new OutOfAutoSyncDialog(path);
        } else {
            dialog = new InviteTrustDialog(path, mTrustInviter, this, D2DUtil.isAllFolder(path));
        }
        dialog.setOnCancelListener(new SDialog.OnDialogResultListener() {
            @Override
            public void onCancel() {
                // The device search of the invite dialog ends with it: the service stops inviting
                // and drops a search kept for Wi-Fi, and the dialog's failure listener is let go.
                if (D2DServerService.getInstance() != null) {
                    D2DServerService.getInstance().setInviteState(false);
                    D2DServerService.getInstance().setBroadcastFailedLisenter(null);
                }
                update();
            }

            @Override
            public void onOk() {
            }
        });
        dialog.show();
    }

    void showTrustWaitingDialog(final DialogCallback callback) {
        final SDialog dialog = new SDialog(SDialog.TYPE_WAITING);
        // Stored so that the inviter listener can close this dialog when the result arrives.
        mWaitingDialog = dialog;
        dialog.setTitle(R.string.title_folder_start_trust);
        dialog.setButton(R.string.trust_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new SDialog.OnDialogResultListener() {
            @Override
            public void onCancel() {
                // Cleared before the callback, so a result that arrives later shows no result
                // dialog.
                mWaitingDialog = null;
                callback.onCancel();
            }

            @Override
            public void onOk() {
                callback.onOK();
            }
        });
        dialog.show();
    }

    void showTrustResultDialog(boolean succeed, String deviceName) {
        final SDialog dialog = new SDialog(SDialog.TYPE_NORMAL);
        dialog.setTitle(R.string.title_folder_start_trust);
        dialog.setMessage(mActivity.getString(succeed ? R.string.trust_result_succeeded
                : R.string.trust_result_failed, deviceName));
        dialog.setButton(R.string.trust_result_dialog_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private final D2DTrustInviter.D2DTrustInviterListener mTrustInviterListener =
            new D2DTrustInviter.D2DTrustInviterListener() {
        @Override
        public void onUpdateInvitedState(final String deviceName, String sourcePath, int trustKey,
                                         int trustMode, final boolean succeed) {
            // The inviter's callbacks are moved to the UI thread because they touch dialogs and
            // the adapter.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A cancelled wait has already shown its result.
                    if (mWaitingDialog != null) {
                        mWaitingDialog.dismiss();
                        mWaitingDialog = null;
                        showTrustResultDialog(succeed, deviceName);
                    }
                    // The grid is refreshed whether or not a result dialog was shown.
                    update();
                }
            });
        }

        @Override
        public void onUpdateTrustRequest(boolean success, DeviceInformation requestDeviceInfo) {
        }

        @Override
        public void onVersionCheck(boolean sameVersion, int errorId, String initiatorMacAddress,
                                   String requestDeviceName, String requestPath, int requestTrustMode) {
            // true marks this as the inviter's check; the service's check passes false.
            postVersionNotice(true, initiatorMacAddress, requestTrustMode, requestDeviceName, errorId);
        }
    };

    /**
     * A peer on another version: the notice offers the store only when this app is the older one.
     */
    private void postVersionNotice(final boolean isTrustInvite, final String macAddress,
                                   final int trustMode, final String deviceName, final int errorCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VersionCheckManager.getInstance().showNotice(isTrustInvite, macAddress, trustMode,
                        deviceName, errorCode == D2D.RETURN_NO_LOW_VERSION);
            }
        });
    }

    public void setD2DListener() {
        if (D2DServerService.getInstance() != null) {
            D2DServerService.getInstance().setD2DServerServiceListener(mD2DListener);
        }
    }

    public void setTrustItems(D2DServerService.TrustItems item) {
        mTrustItems = item;
    }

    public boolean isTrustDlgActivated() {
        return mTrustDlgActivated;
    }

    public int getCurrentTrustKey() {
        // Throws NullPointerException until setTrustItems has been called.
        return mTrustItems.trustKey;
    }

    /**
     * Called from the invitation thread: the flag is set before returning, the dialog is built
     * on the UI thread. Accepting leads to the folder pick in TRUST_LIST mode.
     */
    public void showTrustAcceptDialog() {
        // Set on the calling thread before posting, so isTrustDlgActivated already returns true
        // when this method returns.
        mTrustDlgActivated = true;
        // Captured now, so a later setTrustItems does not change the dialog that is being built.
        final D2DServerService.TrustItems item = mTrustItems;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the both-way mode gets the sync texts; any other mode gets the copy-to
                // texts.
                boolean sync = item.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY;
                final SDialog dialog = new SDialog(SDialog.TYPE_NORMAL);
                mTrustAcceptDialog = dialog;
                dialog.setTitle(sync ? R.string.title_popup_invitation_sync
                        : R.string.title_popup_invitation_copy_to);
                dialog.setMessage(String.format(mActivity.getString(sync
                                ? R.string.description_popup_invitation_sync
                                : R.string.description_popup_invitation_copyto),
                        item.deviceInfo.displayName,
                        D2DServerService.getInstance().getFolderName(item.strFolderPath)));
                dialog.setButtons(R.string.title_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                }, R.string.title_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before dismiss so closeTrustMode does not dismiss this dialog
                        // again. mTrustDlgActivated stays true until the folder pick ends.
                        mTrustAcceptDialog = null;
                        dialog.dismiss();
                        showFolderList(FolderListMode.TRUST_LIST, true);
                    }
                });
                dialog.setOnCancelListener(new SDialog.OnDialogResultListener() {
                    @Override
                    public void onCancel() {
                        // Any cancel, whether by the button or otherwise, declines the invitation.
                        mTrustAcceptDialog = null;
                        declineTrust();
                    }

                    @Override
                    public void onOk() {
                    }
                });
                dialog.show();
            }
        });
    }

    private void declineTrust() {
        D2DServerService service = D2DServerService.getInstance();
        if (service != null) {
            // A negative answer is sent and then the invitation is stopped. Without a service,
            // only the local state closes.
            service.responseToReqeustInvite(mTrustItems.trustKey, null, false);
            service.stopTrustInvitation(mTrustItems.trustKey);
        }
        closeTrustMode();
    }

    /**
     * Ends the invitation shown: closes its dialog or the folder pick, and lets the invitation
     * thread show the next one.
     */
    public void closeTrustMode() {
        if (mTrustAcceptDialog != null) {
            // The field is cleared before dismiss, so a nested call to closeTrustMode finds
            // nothing to close.
            SDialog dialog = mTrustAcceptDialog;
            mTrustAcceptDialog = null;
            dialog.dismiss();
        }
        // Only TRUST_LIST is undone: its action-bar mode is popped and the selection is cleared,
        // which leaves the plain folder list.
        if (FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST) {
            FolderListMode.setCurrentMode(FolderListMode.FOLDER_LIST);
            ActionBar.getActionBar().popMode(ActionBar.Mode.TRUST_LIST);
            mAdapter.setSelectedPosition(-1);
            update();
        }
        mTrustDlgActivated = false;
    }

    /**
     * The service calls it on its network threads.
     */
    private final D2DServerService.D2DServerServiceListener mD2DListener =
            new D2DServerService.D2DServerServiceListener() {
        @Override
        public void onFailed() {
            mActivity.runOnUiThread(mUpdateRunnable);
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onStartSyncFiles(Album album, boolean isAutoSync) {
        }

        @Override
        public void onUpdateSyncFilesCondition(Album album, int cur, int all) {
        }

        @Override
        public void onEndSyncFiles(Album album) {
            mActivity.runOnUiThread(mUpdateRunnable);
        }

        @Override
        public void onSyncFileSucceed(String filePath, boolean isAutoSync) {
        }

        @Override
        public void onLostTrust(TrustFolderData trustFolderData) {
            mActivity.runOnUiThread(mUpdateRunnable);
        }

        @Override
        public void onUpdateInvitedState(String deviceName, String trustFolderPath, int trustKey,
                                         int trustMode, boolean excuteFlag) {
            mActivity.runOnUiThread(mUpdateRunnable);
        }

        @Override
        public void onVersionCheck(boolean versionMax, boolean succeed, int errorCode, String macAddress,
                                   String srcDeviceName, String strDeviceName, int trustMode) {
            postVersionNotice(false, macAddress, trustMode, srcDeviceName, errorCode);
        }

        /**
         * The album of the folder shows its progress ring (sync state 8); the grid is redrawn
         * only when the percentage changes.
         */
        @Override
        public void onUpdateSyncFilesConditionBySize(String strTrustUUID, String targetDeviceName,
                                                     String myFolderPath, boolean isSend,
                                                     long nCurSize, long nSizeOfAllFiles, int syncMode) {
            // One trailing separator, if present, is removed before the album lookup.
            String path = myFolderPath.endsWith(File.separator)
                    ? myFolderPath.substring(0, myFolderPath.length() - 1) : myFolderPath;
            Album album = PhotoManager.getInstance().getAlbum(path);
            // The multiplication is done in long. For example, 30 of 120 bytes gives 25, and a
            // total of zero counts as 100.
            int progress = nSizeOfAllFiles > 0 ? (int) (nCurSize * 100 / nSizeOfAllFiles) : 100;
            // The album is changed on the calling thread; only the redraw is posted to the UI
            // thread.
            if (album != null && (album.getSyncState() != 8 || album.getSyncProgress() != progress)) {
                album.setSyncState(8);
                album.setSyncProgress(progress);
                mActivity.runOnUiThread(mUpdateRunnable);
            }
        }
    };

    private final PhotoManager.ChangeListener mChangeListener = new PhotoManager.ChangeListener() {
        @Override
        public void onChangeAlbumList(ArrayList<Album> albumList) {
            // Any change to the album list or to an album rebuilds the whole grid.
            update();
        }

        @Override
        public void onChangeAlbum(Album album, ArrayList<Photo> photoList, int dirtyFlag) {
            update();
        }

        @Override
        public void onChangeCurrentAlbum(Album album) {
        }

        @Override
        public void onChangeShowAll(Album album, boolean isShowAll) {
            update();
        }

        @Override
        public void onChangeSelectedPhotoList(ArrayList<Photo> photoList) {
        }

        @Override
        public void onChangeFileOperation(int index, int totalFile, int type) {
        }

        @Override
        public void onChangeMediaStoreDatas(Album album, int dirtyFlag) {
        }

        @Override
        public void onChangeLockStateByFingerprint(Photo photo) {
        }

        @Override
        public void onChangeFileOperationEnd(int type, String path) {
        }
    };
}
