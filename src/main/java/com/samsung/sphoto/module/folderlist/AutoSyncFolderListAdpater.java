/*
 * Backs a list of auto-sync folder entries, where each row shows a mode label, a device name and
 * the parent folder of the destination path, plus a toggle button. add appends an entry and a
 * matching unchecked flag. getView reads the entry and the flag at the same position. Both the
 * toggle and the row click keep that flag and the public selection list in step. clean empties all
 * three lists together, so the positions in the two parallel lists stay aligned.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.d2d.TrustFolderInformation;
import com.samsung.sphoto.R;
import com.samsung.sphoto.util.icon.SprButton;

import java.io.File;
import java.util.ArrayList;

public class AutoSyncFolderListAdpater extends BaseAdapter {

    private ArrayList<AutoSyncFolderInformation> mFolderList = new ArrayList<AutoSyncFolderInformation>();

    /**
     * Holds one flag per entry of mFolderList, at the same index. Only add and clean change its
     * size, and they always change it together with mFolderList, so getView can index both lists
     * by row position.
     */
    private ArrayList<Boolean> mItemChecked = new ArrayList<Boolean>();
    /**
     * Holds the entries the user has ticked, in click order. Every handler checks contains before
     * it adds, so an entry appears at most once. The field is public, so callers read the
     * selection straight from it.
     */
    public ArrayList<AutoSyncFolderInformation> mSelectedList = new ArrayList<AutoSyncFolderInformation>();


    /**
     * add fills all four fields. getView compares trustMode with the TrustFolderInformation
     * constants and splits dstFolder to find a folder name.
     */
    public class AutoSyncFolderInformation{
        String uuid;
        String deviceName; //$ name
        String dstFolder; //$ dst folder
        int trustMode;
    }

    @Override
    public int getCount() {
        return mFolderList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever clean and add rebuild the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        // A recycled row is reused as it is. Otherwise the same row layout that
        // ConnectableDeviceListAdapter uses is inflated; this adapter hides that layout's
        // device-type icon and keeps its toggle.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.connectable_device_list_element , parent, false);
        }

        ImageView cbDeviceType = (ImageView)convertView.findViewById(R.id.cb_device_type);
            if (cbDeviceType != null)
                cbDeviceType.setVisibility(View.GONE);
        final AutoSyncFolderInformation info = mFolderList.get(position);

        if(info != null)
        {
            SprButton cbOutOfSync = (SprButton)convertView.findViewById(R.id.cb_trust_state);
            // The button has already toggled itself when this runs, so its new checked state
            // decides whether the entry joins or leaves the selection.
            cbOutOfSync.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final AutoSyncFolderInformation info = mFolderList.get(position);
                    SprButton btn = (SprButton)v;
                    if(btn.isChecked()) {
                        mItemChecked.set(position, true);

                        if(mSelectedList.contains(info) ==  false) {
                            mSelectedList.add(info);

                        }
                    } else {
                        mItemChecked.set(position, false);
                        if(mSelectedList.contains(info) ==  true) {
                            mSelectedList.remove(info);
                        }
                    }
                }
            });

            cbOutOfSync.setChecked(mItemChecked.get(position));

            // A click anywhere on the row flips the toggle by hand. The row counts as checked if
            // either the button or the stored flag says so, and then both are set to the opposite
            // value.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SprButton cbOutOfSync = (SprButton)v.findViewById(R.id.cb_trust_state);
                    final AutoSyncFolderInformation info = mFolderList.get(position);

                    if(cbOutOfSync.isChecked() == true || mItemChecked.get(position) == true) {
                        cbOutOfSync.setChecked(false);
                        mItemChecked.set(position, false);
                        if(mSelectedList.contains(info) ==  true) {
                            mSelectedList.remove(info);
                        }
                    } else {
                        cbOutOfSync.setChecked(true);
                        mItemChecked.set(position, true);
                        if(mSelectedList.contains(info) ==  false) {
                            mSelectedList.add(info);
                        }
                    }
                }
            });
            cbOutOfSync.setChecked(mItemChecked.get(position));

            TextView tvDescription = (TextView)convertView.findViewById(R.id.tv_connectable_device_name);

            // The label is "Sync" for both-way entries and "Copy from" for subscription entries;
            // any other trustMode value shows "Copy to".
            String mode = "";
            if(info.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY) {
                mode = "Sync";
            } else if(info.trustMode == TrustFolderInformation.TRUST_TYPE_SUBSCRIPTION){
                mode = "Copy from";
            } else {
                mode = "Copy to";
            }
            String strFolderName = "";
            //$ destination folder.
            String separator = File.separator;
            // On Android File.separator is "/". So a path with no forward slash is taken to be
            // backslash-separated, for example "C:\Photos\Trip\a.jpg".
            if(info.dstFolder.contains("/") == false) {
                separator = "\\";
            }
            // dstFolder must contain the chosen separator, or lastIndexOf returns -1 and substring
            // throws. Example: "/storage/Pictures/Trip/a.jpg" becomes "/storage/Pictures/Trip",
            // and the next line then gives "Trip".
            strFolderName = info.dstFolder.substring(0, info.dstFolder.lastIndexOf(separator)); //$ path without last item.
            strFolderName = strFolderName.substring(strFolderName.lastIndexOf(separator) + 1, strFolderName.length()); //$ get parent folder name.

            if(info.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY) {
                // Gives text like "Sync : <device>, <folder>", with both names passed through the
                // service's getDownSizeName.
                tvDescription.setText(mode + " : " + D2DServerService.getInstance().getDownSizeName(info.deviceName) + ", " + D2DServerService.getInstance().getDownSizeName(strFolderName));
            } else {
                tvDescription.setText(mode + " : " + D2DServerService.getInstance().getDownSizeName(info.deviceName) + ", " + D2DServerService.getInstance().getDownSizeName(strFolderName));
            }
        }
        return convertView;
    }

    /**
     * Appends the entry unchecked. There is no duplicate check, so the same UUID can be added
     * twice.
     */
    public void add(String UUID, String name, String path, int mode) {
        AutoSyncFolderInformation info = new AutoSyncFolderInformation();
        info.uuid = UUID;
        info.deviceName = name;
        info.dstFolder = path;
        info.trustMode = mode;
        mFolderList.add(info);
        mItemChecked.add(false);
    }

    /**
     * Also empties the selection, so no selected entry outlives the rows it came from.
     */
    public void clean() {
        mFolderList.clear();
        mItemChecked.clear();
        mSelectedList.clear();
    }
}
