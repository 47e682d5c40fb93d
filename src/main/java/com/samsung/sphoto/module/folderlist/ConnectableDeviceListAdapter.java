/*
 * Backs a single-choice list of devices inside an InviteTrustDialog. add skips any device whose
 * MAC address is already listed and records its trust and block flags along with a checked flag.
 * getView draws the type icon, the name, the text colour and the background from these. A click on
 * an eligible row clears every flag, marks that row, replaces the selection with its device and
 * redraws the list. The selection is a DeviceArrayList that tells the parent dialog when it
 * becomes non-empty or empty. The parent comes from the constructor and must not be null, because
 * those list changes call it.
 */
package com.samsung.sphoto.module.folderlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.d2d.DeviceInformation;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.icon.IconFactory;

import java.util.ArrayList;

public class ConnectableDeviceListAdapter extends BaseAdapter {
    private static final String CLASS_NAME = ConnectableDeviceListAdapter.class.getSimpleName();

    /**
     * This list and mItemChecked are parallel, index for index. add grows both at once and clean
     * empties both.
     */
    private ArrayList<TrustDeviceInformation> mDeviceList = new ArrayList<TrustDeviceInformation>();
    private ArrayList<Boolean> mItemChecked = new ArrayList<Boolean>();
    /**
     * Public so the dialog can read the chosen device. A row click clears the list before adding,
     * so clicks keep it to at most one device.
     */
    public DeviceArrayList<DeviceInformation> mSelectedList = new DeviceArrayList<DeviceInformation>();

    private InviteTrustDialog mParent = null;
    private ColorStateList mDefaultTextColors = null;

    /**
     * Holds per-row state. type is copied from the device when the row is added. A row that is
     * both trusted and blocked cannot be selected.
     */
    class TrustDeviceInformation
    {
        public DeviceInformation device;
        public Boolean trusted;
        public int type;
        public boolean bBlockTrustConnection;
    }

    /**
     * Calls the parent dialog's setButtonsToDisable on list transitions: with (false, false,
     * false) when an element is added, and with (false, true, true) when the last element is
     * removed. Only these four mutators notify the dialog.
     */
    class DeviceArrayList<E> extends ArrayList<E>
    {
        @Override
        public boolean add(E object) {
            // The size is checked before the insert, so the call fires only when the list goes
            // from empty to one element.
            if(size() == 0)
            {
                mParent.setButtonsToDisable(false, false, false);
            }

            return super.add(object);
        }

        @Override
        public void add(int index, E object) {
            super.add(index, object);

            // The size is checked after the insert, so it is always above zero and every indexed
            // insert notifies the dialog.
            if(size() > 0)
            {
                mParent.setButtonsToDisable(false, false, false);
            }
        }

        @Override
        public E remove(int index) {
            // The size is checked before the removal, so a size of 1 means this call empties the
            // list.
            if(size() == 1)
            {
                mParent.setButtonsToDisable(false, true, true);
            }

            return super.remove(index);
        }

        @Override
        public boolean remove(Object object) {
            if(size() == 1)
            {
                mParent.setButtonsToDisable(false, true, true);
            }

            return super.remove(object);
        }
    }


    public ConnectableDeviceListAdapter(InviteTrustDialog parent) {
        super();
        mParent = parent;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.connectable_device_list_element, parent, false);
        }

        // This adapter selects by row click, so the shared layout's toggle button stays hidden.
        convertView.findViewById(R.id.cb_trust_state).setVisibility(View.GONE);

        if(position < mDeviceList.size())
        {
            TrustDeviceInformation device = mDeviceList.get(position);
            if(device != null)
            {
                ImageView typeView = (ImageView)convertView.findViewById(R.id.cb_device_type);

                SprDrawable sprDrawable;
                // Only PC and tablet get their own icons; mobile and any unknown type share the
                // mobile icon. setBackground needs API 16 (Jelly Bean), so older versions use
                // setBackgroundDrawable.
                if(device.type == DeviceInformation.DEVICE_TYPE_MOBILE)
                {
                    sprDrawable = SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.popup_keyscreen_popup04_mobile);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        typeView.setBackground(sprDrawable);
                    }
                    else
                    {
                        typeView.setBackgroundDrawable(sprDrawable);
                    }
                }
                else if(device.type == DeviceInformation.DEVICE_TYPE_PC)
                {
                    sprDrawable = SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.popup_keyscreen_popup04_pc);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        typeView.setBackground(sprDrawable);
                    }
                    else
                    {
                        typeView.setBackgroundDrawable(sprDrawable);
                    }
                }
                else if(device.type == DeviceInformation.DEVICE_TYPE_TABLET)
                {
                    sprDrawable = SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.popup_keyscreen_popup04_tablet);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        typeView.setBackground(sprDrawable);
                    }
                    else
                    {
                        typeView.setBackgroundDrawable(sprDrawable);
                    }
                }
                else
                {
                    sprDrawable = SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.popup_keyscreen_popup04_mobile);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        typeView.setBackground(sprDrawable);
                    }
                    else
                    {
                        typeView.setBackgroundDrawable(sprDrawable);
                    }
                }

                // A trusted and blocked row is made unclickable and its flag is forced to false.
                // This overrides the true flag that add gives trusted devices, and the type icon
                // is replaced with the trust icon.
                if(device.trusted == true && device.bBlockTrustConnection == true)
                {
                    convertView.setClickable(false);
                    mItemChecked.set(position, false);

                    sprDrawable = SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.ic_trust_start);
                    IconFactory.setBackgroundCompat(convertView.findViewById(R.id.cb_device_type), sprDrawable);
                }
                else
                {
                    // Every other row selects on click. All flags are cleared, this row is marked,
                    // and the selection is rebuilt. Because the selection is cleared first, the
                    // add that follows always goes from empty to one element, and the dialog's
                    // buttons are enabled on each click.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            for(int i = 0; i < mItemChecked.size(); i++)
                                mItemChecked.set(i, false);

                            mItemChecked.set(position, true);

                            mSelectedList.clear();
                            TrustDeviceInformation info = mDeviceList.get(position);
                            mSelectedList.add(info.device);

                            // The clicked row is highlighted at once. notifyDataSetChanged then
                            // redraws every row from the flags, which removes the highlight from
                            // the row chosen before.
                            v.setBackgroundResource(R.color.selected_trans);

                            notifyDataSetChanged();
                        }
                    });
                }

                TextView deviceTextView = (TextView)convertView.findViewById(R.id.tv_connectable_device_name);

                deviceTextView.setText(D2DServerService.getInstance().getDownSizeName(device.device.displayName));

                // Captured once, from the first row bound, so that a recycled view greyed out for
                // a trusted device can have its default colours restored.
                if(mDefaultTextColors == null)
                    mDefaultTextColors = deviceTextView.getTextColors();

                if(device.trusted == true)
                {
                    deviceTextView.setTextColor(SApp.getContext().getResources().getColor(R.color.trustdialog_disabled_text_color));
                }
                else
                {
                    deviceTextView.setTextColor(mDefaultTextColors);
                }

                // The background always follows the flag, so a recycled view never keeps the
                // highlight of its previous row.
                if(mItemChecked.get(position) == false)
                    convertView.setBackgroundResource(R.color.popup_dialog_content_background_color);
                else
                    convertView.setBackgroundResource(R.color.selected_trans);
            }
        }

        return convertView;
    }

    /**
     * Devices are compared by MAC address, ignoring case, so "AA:BB" and "aa:bb" count as the same
     * device and the first one added is kept. Trusted devices start with their flag set but are
     * not put into mSelectedList.
     */
    public void add(DeviceInformation deviceInformation, boolean trusted, boolean blockTrustConnection) {

        for(TrustDeviceInformation device : mDeviceList)
        {
            if(device.device.macAddress.compareToIgnoreCase(deviceInformation.macAddress) == 0)
                return;
        }

        TrustDeviceInformation device = new TrustDeviceInformation();
        device.device = deviceInformation;
        device.trusted = trusted;
        device.type = deviceInformation.type;
        device.bBlockTrustConnection = blockTrustConnection;
        mDeviceList.add(device);
        mItemChecked.add(device.trusted ? true : false);
    }

    /**
     * DeviceArrayList does not override clear, so emptying the selection here does not call the
     * dialog.
     */
    public void clean() {
        mDeviceList.clear();
        mItemChecked.clear();
        mSelectedList.clear();
    }

}
