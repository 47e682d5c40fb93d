/*
 * Shows a dialog that lists devices able to receive a folder and sends a trust invitation once the
 * user presses the copy button. Devices found by D2DServerService arrive through a registered
 * listener. Each one is checked against the DBManager trust records and added to mDeviceList under
 * that list's lock. A delayed handler message then copies the whole list into the adapter on the
 * UI thread. Reachability reports from the broadcast client either empty the list or restart the
 * search. The copy button closes the dialog and, on the UI thread, invites a selected device and
 * opens the parent's waiting dialog.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.d2d.D2DTrustInviter;
import com.samsung.d2d.DBManager;
import com.samsung.d2d.DeviceInformation;
import com.samsung.d2d.TrustFolderData;
import com.samsung.d2d.TrustFolderInformation;
import com.samsung.d2d.db.TrustAllFolderManager;
import com.samsung.d2d.network.BroadcastClient;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.dialog.SDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class InviteTrustDialog extends SDialog {
    private static final String CLASS_NAME = "InviteTrustDialog";
    /**
     * The only message code UpdateDeviceListHandler acts on; it is also the key that
     * removeMessages uses to merge pending refreshes.
     */
    private static final int UPDATE_DEVICE_LIST = 0;
    private D2DTrustInviter mD2DTrustInviter;
    /**
     * Holds the rows on screen and the user's choice in mSelectedList, which InviteSync reads when
     * the copy button is pressed.
     */
    private ConnectableDeviceListAdapter mDeviceAdapter = new
            ConnectableDeviceListAdapter(this);
    /**
     * Filled by the discovery callback and read on the UI thread, so every access is wrapped in
     * synchronized on the list itself.
     */
    private ArrayList<TrustDeviceInformation> mDeviceList = new
            ArrayList<TrustDeviceInformation>();
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the dialog, and that thread must have one.
     */
    private UpdateDeviceListHandler mUpdateDeviceListHandler = new
            UpdateDeviceListHandler();
    private String mFolderPath;
    private FolderListView mParent;
    private TextView mContentTextView = null;
    /**
     * Starts as reachable, so setContentText ignores a first reachable report and reacts only to a
     * change of state.
     */
    private int mState = BroadcastClient.BROADCAST_NETWORK_REACHABLE;
    private OnUpdateTrustedFolderListener mUpdateListener = null;
    private boolean isAllFolder = false;

    /**
     * initialize runs before setTrustInfo so the broadcast and device listeners are in place
     * before setTrustInfo starts the search.
     */
    public InviteTrustDialog(String folderPath,
                             D2DTrustInviter trustInviter,
                             FolderListView parent) {
        super(0);
        initialize();
        setTrustInfo(folderPath, trustInviter, parent);
    }

    /**
     * Same as the other constructor, but with isAllFolder true the copy button first refreshes the
     * four all-folder file lists.
     */
    public InviteTrustDialog(String folderPath,
                             D2DTrustInviter trustInviter,
                             FolderListView parent, boolean isAllFolder) {
        super(0);
        this.isAllFolder = isAllFolder;
        initialize();
        setTrustInfo(folderPath, trustInviter, parent);
    }

    /**
     * Resets the dialog for a folder: clean() empties the old results, then a new search for
     * mFolderPath begins. If the service has no instance, no search runs and the list stays empty.
     */
    public void setTrustInfo(String folderPath,
                             D2DTrustInviter trustInviter,
                             FolderListView parent) {
        mFolderPath = folderPath;
        mD2DTrustInviter = trustInviter;
        mParent = parent;
        clean();
        if (D2DServerService.getInstance() != null) {
            D2DServerService.getInstance()
                    .searchConnectableDevices(mFolderPath, 0);
        }
    }

    /**
     * Interface definition for a callback to be invoked when
     * trusted folder is updated.
     */
    public interface OnUpdateTrustedFolderListener {
        /**
         * Called after the trusted folder entries have changed.
         */
        void onUpdate();
    }

    public void setOnUpdateTrustedFolderListener(
            OnUpdateTrustedFolderListener listener) {
        mUpdateListener = listener;
    }

    /**
     * Acts only when the state differs from the last one, and does its work on the UI thread. If
     * the network is unreachable, it shows a notice, empties the list and the adapter, and queues
     * a refresh 200 ms later, which redraws the now empty list. If the network is reachable, it
     * restores the start text and searches again.
     */
    public void setContentText(final int state) {
        if (mState != state) {
            mState = state;
            SApp.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContentTextView != null) {
                        if (mState == BroadcastClient.BROADCAST_NETWORK_UNREACHABLE) {
                            mContentTextView.setText(R.string.
                                    autosync_network_unreachable);

                            Message msg = mUpdateDeviceListHandler.
                                    obtainMessage();
                            msg.what = UPDATE_DEVICE_LIST;

                            // The list lock and the adapter lock are taken one after the other,
                            // never nested.
                            synchronized (mDeviceList) {
                                mDeviceList.clear();
                            }

                            synchronized (mDeviceAdapter) {
                                mDeviceAdapter.clean();
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                            mUpdateDeviceListHandler.sendMessageDelayed(msg, 200);
                        } else if (mState == BroadcastClient.BROADCAST_NETWORK_REACHABLE) {
                            mContentTextView.setText(R.string.autosync_start);
                            if (D2DServerService.getInstance() != null) {
                                D2DServerService.getInstance()
                                        .searchConnectableDevices(mFolderPath, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Inflates the shared trust layout, connects the ListView to mDeviceAdapter and sets up both
     * buttons. The service listeners are registered only if D2DServerService has an instance;
     * otherwise the dialog never receives devices or network reports.
     */
    private void initialize() {
        setTitle(R.string.title_folder_start_trust);

        LayoutInflater layoutInflater = (LayoutInflater) SApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout list = (LinearLayout) layoutInflater.inflate(R.layout
                .ll_trust_dialog, null, false);

        mContentTextView = (TextView) list.findViewById(R.id.tv_dialog_content);
        mContentTextView.setText(R.string.autosync_start);

        ListView lvDeviceList = (ListView) list.findViewById(R.id.lv_device_list);
        lvDeviceList.setAdapter(mDeviceAdapter);

        setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Cancel clears the adapter's rows and selection before closing, so a reused dialog starts
        // empty.
        setTwoButtons(R.string.trust_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug(CLASS_NAME, "showInviteTrustDialog", "Invite trust canceled");
                mDeviceAdapter.clean();
                cancel();
            }
        }, R.string.message_copy_to, new View.OnClickListener() {
            public void onClick(View v) {
                // For the all-folder case, the current path lists of the all, video, photo and
                // favourite albums are pushed to TrustAllFolderManager before the invitation is
                // sent.
                if (isAllFolder) {
                    TrustAllFolderManager.getInstance().updateFileList(
                            TrustAllFolderManager.FolderType.AllFolder,
                            getAllFolderFileList(PhotoManager.getInstance().getAllAlbum().getPhotoList()),
                            10);
                    TrustAllFolderManager.getInstance().updateFileList(
                            TrustAllFolderManager.FolderType.VideoAllFolder,
                            getAllFolderFileList(PhotoManager.getInstance().getVideoAllAlbum().getPhotoList()),
                            10);
                    TrustAllFolderManager.getInstance().updateFileList(
                            TrustAllFolderManager.FolderType.PhotoAllFolder,
                            getAllFolderFileList(PhotoManager.getInstance().getPhotoAllAlbum().getPhotoList()),
                            10);
                    TrustAllFolderManager.getInstance().updateFileList(
                            TrustAllFolderManager.FolderType.FavouriteFolder,
                            getAllFolderFileList(PhotoManager.getInstance().getFavoriteAlbum().getPhotoList()),
                            10);
                }
                // The copy button always asks for the publication trust type, which selects the
                // copy-to analytics label in run().
                InviteSync(TrustFolderInformation.TRUST_TYPE_PUBLICATION);
            }
        });
        setButtonsToDisable(false, true, true);

        if (D2DServerService.getInstance() != null) {
            D2DServerService.getInstance().setBroadcastFailedLisenter(
                    new BroadcastClient.OnFailedListener() {
                        public void onFailed(int state) {
                            setContentText(state);
                        }
                    });

            D2DServerService.getInstance().setD2DUpdateDeviceListener(
                    new D2DServerService.D2DUpdateDeviceListener() {
                        @Override
                        public void onUpdateConnectableDeviceInformation(
                                DeviceInformation deviceInfo,
                                boolean trusted) {
                            updateConnectableDeviceInformation(
                                    deviceInfo, trusted);
                        }
                    });
        }
    }

    /**
     * Maps each photo to its path name in list order; an empty album gives an empty list.
     */
    private ArrayList<String> getAllFolderFileList(ArrayList<Photo> photoList) {
        ArrayList<String> fileList = new ArrayList<String>();
        for (Photo photo : photoList) {
            fileList.add(photo.getPathName());
        }
        return fileList;
    }

    /**
     * Collects the selected devices, closes the dialog and posts the invitation to the UI thread.
     * targetDevice ends up as the last device the iterator returns, while strDevices joins all
     * selected names with ", ".
     */
    private void InviteSync(int trustMode) {
        Logger.debug(CLASS_NAME, "showInviteTrustDialog", "Invite trust to " +
                Integer.toString(mDeviceAdapter.mSelectedList.size()) + " devices");
        Logger.debug(CLASS_NAME, "showInviteTrustDialog", "Trust Type " + trustMode);

        DeviceInformation targetDevice = null;
        String strDevices = null;
        // With no inviter, strDevices stays null and the method only closes the dialog.
        if (mD2DTrustInviter != null) {
            Iterator<DeviceInformation> iterator = mDeviceAdapter.mSelectedList.iterator();
            while (iterator.hasNext()) {
                DeviceInformation device = iterator.next();
                targetDevice = device;
                if (strDevices == null) {
                    strDevices = device.displayName;
                } else {
                    strDevices = strDevices + ", " + device.displayName;
                }
            }
        }

        // The dialog closes before anything is checked, so an empty selection closes it with no
        // invitation and no waiting dialog.
        cancel();

        if (strDevices != null) {
            // A local Runnable that copies the device, names and mode into fields, so run() does
            // not read the loop variables later.
            class showNoticeDialogRunnable implements Runnable {
                int trustMode;
                DeviceInformation device;
                String strDevices;
                private String mFolderName;

                public showNoticeDialogRunnable(DeviceInformation device,
                                                String strDevices,
                                                int trustMode) {
                    this.strDevices = strDevices;
                    this.trustMode = trustMode;
                    // An all-folder path is kept whole as the display name; any other path is
                    // reduced to its last segment by getFolderName.
                    if (D2DUtil.isAllFolder(mFolderPath)) {
                        mFolderName = mFolderPath;
                    } else {
                        mFolderName = getFolderName();
                    }
                    this.device = device;
                }

                @Override
                public void run() {
                    // The analytics label depends on the mode: both-way counts as auto sync, and
                    // any other mode counts as copy-to.
                    if (trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY) {
                        GCAnalyticsManager.AppTrack.sendEvent(
                                R.string.ga_event_category_d2d,
                                R.string.ga_event_action_d2d_sync_count,
                                R.string.ga_event_label_sync_count_auto_sync,
                                CLASS_NAME, "InviteSync.run");
                    } else {
                        GCAnalyticsManager.AppTrack.sendEvent(
                                R.string.ga_event_category_d2d,
                                R.string.ga_event_action_d2d_sync_count,
                                R.string.ga_event_label_sync_count_copy_to,
                                CLASS_NAME, "InviteSync.run");
                    }

                    // The invitation is sent before the waiting dialog opens. Cancelling that
                    // dialog stops the invitation and shows a failure result with this device's
                    // name.
                    mD2DTrustInviter.inviteTrust(device, mFolderPath, trustMode);

                    mParent.showTrustWaitingDialog(
                            new FolderListView.DialogCallback() {
                                public void onOK() {
                                }

                                public void onCancel() {
                                    Logger.debug(CLASS_NAME, "InviteSync", "Cancel Trust");
                                    GCAnalyticsManager.AppTrack.sendEvent(
                                            R.string.ga_event_category_d2d,
                                            R.string.ga_event_action_d2d_cancel_invite,
                                            R.string.ga_event_label_cancel_invite_auto_sync_copy_to,
                                            CLASS_NAME, "InviteSync.onCancel");

                                    mD2DTrustInviter.stopTrustInvitation();
                                    mParent.showTrustResultDialog(false, device.displayName);
                                }
                            });
                }
            }

            SApp.getActivity().runOnUiThread(
                    new showNoticeDialogRunnable(targetDevice, strDevices, trustMode));
        }
    }

    /**
     * Returns the last segment of mFolderPath, ignoring one trailing separator. With "/a/b/", i is
     * 2, lastIndexOf searches from index 3 and finds 2, giving "/b/", and substring(1, 2) gives
     * "b". With "/a/b", i is 1 and the result is also "b". A null or empty path returns null. The
     * path needs a separator before its last segment, because otherwise lastIndexOf returns -1 and
     * substring throws.
     */
    private String getFolderName() {
        String strFolderNmae = null;
        if (mFolderPath != null && mFolderPath.length() > 0) {
            int i;
            if (Character.toString(mFolderPath.charAt(mFolderPath
                    .length() - 1)).compareTo(File.separator) == 0) {
                i = 2;
            } else {
                i = 1;
            }
            strFolderNmae = mFolderPath.substring(mFolderPath
                    .lastIndexOf(File.separator, mFolderPath
                            .length() - i));
            strFolderNmae = strFolderNmae.substring(1, (strFolderNmae
                    .length() - i + 1));
        }
        return strFolderNmae;
    }

    /**
     * mDeviceList is cleared at once under its lock, but the adapter is cleared later on the UI
     * thread, so for a moment the screen can still show old rows.
     */
    public void clean() {
        synchronized (mDeviceList) {
            mDeviceList.clear();
        }
        SApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.clean();
                mDeviceAdapter.notifyDataSetChanged();
            }
        });
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * One discovered device, as it will be handed to the adapter: whether it is trusted for this
     * folder, and whether a trust connection to it is blocked.
     */
    class TrustDeviceInformation {
        DeviceInformation device;
        Boolean trusted;
        boolean bBlockTrustConnection;
    }

    /**
     * Called for each device the service reports. A report of trusted stands only if DBManager
     * still has trust for mFolderPath. A report of untrusted removes every stored trust for this
     * folder whose macAddress matches, ignoring case, and then notifies mUpdateListener. The
     * device is marked blocked when its stored record has an entry for this folder, matched
     * ignoring case, in publication mode. The entry is appended and a refresh is queued.
     */
    public void updateConnectableDeviceInformation(DeviceInformation deviceInfo, boolean trusted) {
        Message msg = mUpdateDeviceListHandler.obtainMessage();
        msg.what = UPDATE_DEVICE_LIST;

        TrustDeviceInformation info = new TrustDeviceInformation();
        info.trusted = trusted;
        if (info.trusted == true) {
            info.trusted = DBManager.getInstance().hasTrust(mFolderPath);
        } else {
            // The listener is notified whenever the folder has trust records, even if no record
            // matched this device.
            if (DBManager.getInstance().hasTrust(mFolderPath)) {
                ArrayList<TrustFolderData> trustDatas =
                        DBManager.getInstance().getTrustFolderList(mFolderPath);
                Iterator<TrustFolderData> dataIterator = trustDatas.iterator();
                while (dataIterator.hasNext()) {
                    TrustFolderData data = dataIterator.next();
                    if (data.macAddress.compareToIgnoreCase(deviceInfo.macAddress) == 0) {
                        DBManager.getInstance().removeTrust(data.trustUUID);
                    }
                }
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdate();
                }
            }
        }

        info.device = deviceInfo;
        info.bBlockTrustConnection = false;

        if (info.trusted == true) {
            ArrayList<DeviceInformation> list = DBManager.getInstance().getDeviceList();
            if (list != null) {
                // Devices here are matched by exact macAddress; the removal above matches ignoring
                // case.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).macAddress != null && deviceInfo.macAddress != null
                            && list.get(i).macAddress.equals(deviceInfo.macAddress)) {
                        DeviceInformation device = list.get(i);
                        Iterator<Map.Entry<String, TrustFolderInformation>> iterator =
                                device.trustFolderInfoList.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, TrustFolderInformation> pair = iterator.next();
                            TrustFolderInformation trustInfo =
                                    device.trustFolderInfoList.get(pair.getKey());
                            if (mFolderPath.compareToIgnoreCase(trustInfo.srcPath) == 0) {
                                if (trustInfo.trustMode == TrustFolderInformation.TRUST_TYPE_PUBLICATION) {
                                    info.bBlockTrustConnection = true;
                                    // This break leaves only the scan of one device's folder
                                    // entries; the outer loop keeps going.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        synchronized (mDeviceList) {
            mDeviceList.add(info);
        }
        // When the handler takes the first of these messages, it removes every other pending
        // message of the same kind, so several discoveries within 100 ms lead to a single refresh.
        mUpdateDeviceListHandler.sendMessageDelayed(msg, 100);
        Logger.debug("D2D", "InviteTrustDialog", "-updateConnectableDeviceInformation: " +
                Integer.toString(mDeviceList.size()));
    }

    class UpdateDeviceListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Removing the queued duplicates first keeps a burst of updates from redrawing the
            // list once per device.
            removeMessages(msg.what);
            switch (msg.what) {
                case UPDATE_DEVICE_LIST:
                    SApp.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mDeviceList) {
                                // Every entry in mDeviceList is passed to the adapter on every
                                // refresh, not just the new ones.
                                for (TrustDeviceInformation info : mDeviceList) {
                                    mDeviceAdapter.add(info.device,
                                            info.trusted, info.bBlockTrustConnection);
                                }
                            }
                            mDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
