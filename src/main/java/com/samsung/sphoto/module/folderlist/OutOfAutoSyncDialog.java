/*
 * Lists the trust records stored for one folder and deletes the ones the user selects. The
 * constructor builds the view, then fills the adapter from DBManager with each record's uuid,
 * display name, destination path and trust mode. OK removes each selected uuid from the local
 * database and, when the server service has an instance, from the service as well. Cancel only
 * clears the adapter and dismisses the dialog.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.d2d.DBManager;
import com.samsung.d2d.TrustFolderData;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.dialog.SDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class OutOfAutoSyncDialog extends SDialog {
	private String mFolderPath;
	private AutoSyncFolderListAdpater mAutoSyncAdapter = new
			AutoSyncFolderListAdpater();

	public OutOfAutoSyncDialog(String folderPath) {
		super(0);
		mFolderPath = folderPath;
		initialize();

		// The adapter is cleared before filling, so it holds exactly this folder's records; a
		// folder with none gives an empty list.
		mAutoSyncAdapter.clean();
		ArrayList<TrustFolderData> trustList =
				DBManager.getInstance().getTrustFolderList(folderPath);
		for (int i = 0; i < trustList.size(); i++) {
			mAutoSyncAdapter.add(trustList.get(i).trustUUID,
					trustList.get(i).displayName,
					trustList.get(i).dstPath, trustList.get(i).trustMode);
		}
	}

	private void initialize() {
		setTitle(R.string.title_folder_disconnect_trust);

		LayoutInflater layoutInflater = (LayoutInflater) SApp.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout list = (LinearLayout) layoutInflater.inflate(R.layout
				.ll_trust_dialog, null, false);

		TextView TrustNoticeView = (TextView) list.findViewById(R.id.tv_dialog_content);
		TrustNoticeView.setText(R.string.autosync_disconnect);

		ListView lvAutoSyncList = (ListView) list.findViewById(R.id.lv_device_list);
		lvAutoSyncList.setAdapter(mAutoSyncAdapter);

		// Unlike the invite dialog, this view fills the parent's height.
		setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		setButtons(R.string.trust_cancel, new View.OnClickListener() {
			public void onClick(View v) {
				mAutoSyncAdapter.clean();
				OutOfAutoSyncDialog.this.dismiss();
			}
		}, R.string.trust_ok, new View.OnClickListener() {
			public void onClick(View v) {
				Iterator<AutoSyncFolderListAdpater.AutoSyncFolderInformation> iterator =
						mAutoSyncAdapter.mSelectedList.iterator();
				while (iterator.hasNext()) {
					AutoSyncFolderListAdpater.AutoSyncFolderInformation info = iterator.next();

					// The local record is deleted first, so it is gone even when no service
					// instance exists to be told about it.
					DBManager.getInstance().removeTrust(info.uuid);
					if (D2DServerService.getInstance() != null) {
						D2DServerService.getInstance().removeTrust(info.uuid);
					}
				}

				// The selection is cleared after the loop, so a reused adapter starts with nothing
				// selected.
				mAutoSyncAdapter.clean();
				cancel();
			}
		});
	}

}
