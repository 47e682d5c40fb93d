/*
 * Shows an update notice as a fragment added over the current screen, filled from a parcelable
 * data object. show creates the fragment through getInstance, which packs the data into the
 * arguments bundle. onCreate reads the data back, so it survives recreation, and onCreateView
 * writes the title, the two device texts and a bulleted device list into the layout. The fragment
 * goes on the back stack under its class-name tag. Both show and dismiss look it up by that tag,
 * to avoid duplicates and to pop it.
 */
package com.samsung.sphoto.util.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.widget.PopUpDialogFragment;

import java.util.ArrayList;

public class UpdatePopUpDialogFragment extends PopUpDialogFragment {
    public static final String CLASS_NAME = "UpdatePopUpDialogFragment";

    private final static String KEY_POPUP_DATA = "popup_datas";

    /**
     * Stays null when no arguments were given, in which case the layout keeps its own default
     * texts.
     */
    private UpdateDialogData mDatas;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(CLASS_NAME, "onCreate", "");

        // Arguments are restored by the framework after recreation, so the data is read back from
        // them rather than kept only in a field.
        Bundle args = getArguments();
        if(args != null) {
            mDatas = (UpdateDialogData)args.getParcelable(KEY_POPUP_DATA);
            Logger.debug(CLASS_NAME, "onCreate", "");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Logger.debug(CLASS_NAME, "onCreateView", "");

        View view = inflater.inflate(R.layout.fr_update_popup_dialog, container, false);

        // Make the view clickable to block touches passing through to the next layers
        view.setClickable(true);

        if( mDatas != null ) {
            TextView title = (TextView)view.findViewById(R.id.title_text);
            title.setText(mDatas.title);

            TextView current = (TextView)view.findViewById(R.id.update_text);
            current.setText(mDatas.currentDeviceText);

            TextView other = (TextView)view.findViewById(R.id.other_text);
            other.setText(mDatas.otherDeviceText);

            // Each device becomes one "- name" line, ending with a newline; for example, ["A","B"]
            // gives "- A\n- B\n". A null list leaves the layout's own text in place.
            final ArrayList<String> deviceList = mDatas.deviceList;
            if(deviceList != null) {
                TextView device = (TextView)view.findViewById(R.id.device_list_text);
                // Clears the view first, so that the appends below start from an empty string.
                device.setText("");
                for(String _device : deviceList) {
                    device.append("- ");
                    device.append(_device);
                    device.append("\n");
                }
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug(CLASS_NAME, "onActivityCreated", "savedInstanceState: " + savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(CLASS_NAME, "onResume", "");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.debug(CLASS_NAME, "onDestroy", "");

        super.onDestroy();
    }

    @Override
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CLASS_NAME);
        if(fragment != null && fragment.isVisible() && fragment.isAdded()) {
            getFragmentManager().popBackStackImmediate();
        }

        super.dismiss();
    }

    /**
     * Does nothing in picker mode. A tagged fragment that is neither added nor visible is removed
     * synchronously so a fresh one can take its tag. A fragment that is still showing is left
     * alone. An IllegalStateException from committing, for example after state was saved, is
     * caught and only printed.
     */
    public static void show(FragmentManager fm, Fragment target, UpdateDialogData datas) {
        if(SApp.isPickerMode() == false) {
            try {
                Fragment fragment = fm.findFragmentByTag(CLASS_NAME);
                if (fragment != null && !fragment.isVisible() && !fragment.isAdded()) {
                    fm.beginTransaction().remove(fragment).commit();
                    fm.executePendingTransactions();
                    Logger.debug(CLASS_NAME, "show", "fragment already added. tag:" + CLASS_NAME);
                    fragment = null;
                }

                if (fragment == null) {
                    Logger.debug(CLASS_NAME, "show", "fragment is null. tag: " + CLASS_NAME);

                    // create new fragment
                    UpdatePopUpDialogFragment popup = UpdatePopUpDialogFragment.getInstance(target, datas);

                    // Fade animations apply to enter, exit, pop enter and pop exit. The fragment
                    // is placed in the shared dialog/guide container and pushed onto the back
                    // stack under the tag, so Back removes it.
                    fm.beginTransaction()
                            .setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out, R.anim.anim_fade_in, R.anim.anim_fade_out)
                            .add(R.id.fl_view_for_dialog_and_guide, popup, CLASS_NAME)
                            .addToBackStack(CLASS_NAME).commit();
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    /**
     * Sets the target fragment with request code 0. Arguments are attached only for non-null data,
     * so a null here leaves mDatas null in onCreate.
     */
    public static UpdatePopUpDialogFragment getInstance(Fragment target, UpdateDialogData datas) {
        UpdatePopUpDialogFragment fr = new UpdatePopUpDialogFragment();
        fr.setTargetFragment(target, 0);

        if(datas != null) {
            Bundle args = new Bundle();
            args.putParcelable(KEY_POPUP_DATA, datas);

            fr.setArguments(args);
        }

        return fr;
    }

    /**
     * Fields must be written and read in the same order: title, current device text, other device
     * text, then the device list.
     */
    public static final class UpdateDialogData implements Parcelable {
        public String title = "";
        public String currentDeviceText = "";
        public String otherDeviceText = "";
        public ArrayList<String> deviceList = new ArrayList<>();

        public final static String KEY_TITLE = "title";
        public final static String KEY_CURRENT_DEVICE_TEXT = "current_device_text";
        public final static String KEY_OTHER_DEVICE_TEXT = "other_device_text";
        public final static String KEY_DEVICE_LIST = "device_list";

        public UpdateDialogData() {

        }

        protected UpdateDialogData(Parcel in) {
            title = in.readString();
            currentDeviceText = in.readString();
            otherDeviceText = in.readString();
            // createStringArrayList yields null if a null list was written, which is why
            // onCreateView checks deviceList before using it.
            deviceList = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(currentDeviceText);
            dest.writeString(otherDeviceText);
            dest.writeStringList(deviceList);
        }

        public static final Creator<UpdateDialogData> CREATOR = new Creator<UpdateDialogData>() {
            @Override
            public UpdateDialogData createFromParcel(Parcel in) {
                return new UpdateDialogData(in);
            }

            @Override
            public UpdateDialogData[] newArray(int size) {
                return new UpdateDialogData[size];
            }
        };
    }
}
