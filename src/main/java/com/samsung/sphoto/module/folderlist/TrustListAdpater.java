/*
 * Adapter that shows devices in a list, each row with a button reading Trusted or Invite and the
 * device's display name. add appends a row. getView reuses a recycled row view when the ListView
 * offers one, otherwise it inflates a new one. The item id is simply the position.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.d2d.DeviceInformation;
import com.samsung.sphoto.R;

import java.util.ArrayList;

public class TrustListAdpater extends BaseAdapter {
    private ArrayList<DeviceTrustInformation> mTrustDeviceList = new
            ArrayList<DeviceTrustInformation>();

    @Override
    public int getCount() {
        return mTrustDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTrustDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows are inserted before an item.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;

        final Context context = parent.getContext();

        // A recycled view is reused and only its texts are replaced, so every field a row shows
        // must be set on every call.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.trust_list_element, parent, false);
        }

        DeviceTrustInformation info = mTrustDeviceList.get(position);

        if (info != null) {
            Button btnState = (Button) v.findViewById(R.id.btn_trust_state);
            btnState.setText(info.trusted ? "Trusted" : "Invite");

            TextView tvDeviceName = (TextView) v.findViewById(R.id.tv_trust_device_name);
            // displayName is read from the stored device without a null check, so add must always
            // receive a device.
            tvDeviceName.setText(info.device.displayName);
        }

        return v;
    }

    class DeviceTrustInformation {
        boolean trusted = false;
        public DeviceInformation device;
    }

    /**
     * Appends one row without checking for duplicates and without calling notifyDataSetChanged, so
     * the caller must refresh the list afterwards.
     */
    public void add(DeviceInformation device, boolean trusted) {
        DeviceTrustInformation info = new DeviceTrustInformation();
        info.device = device;
        info.trusted = trusted;

        mTrustDeviceList.add(info);
    }

}
