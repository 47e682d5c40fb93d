package com.samsung.sphoto.util.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base of the popups shown as fragments inside the activity's layout.
 */
public class PopUpDialogFragment extends Fragment {

    /**
     * Closes the popup: removes it from its fragment manager while it is still added.
     */
    public void dismiss() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && isAdded() && !isRemoving()) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
