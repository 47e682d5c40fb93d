/*
 * Shows a device update dialog once for each MAC address until resetMacAddressList clears the
 * record. A trust invite shows it regardless. A lazily created singleton keeps the list of
 * addresses already seen.
 */
package com.samsung.sphoto.util;

import com.samsung.sphoto.util.dialog.UpdateD2DPopUpDialog;

import java.util.ArrayList;

public class VersionCheckManager {
    private static VersionCheckManager instance = null;
    private ArrayList<String> macAddressList = new ArrayList<String>();

    public static VersionCheckManager getInstance() {
        if (instance == null) {
            instance = new VersionCheckManager();
        }
        return instance;
    }

    public void resetMacAddressList() {
        if (macAddressList != null) {
            macAddressList.clear();
        }
    }

    /**
     * Returns true only when the address was not yet listed, and records it as a side effect.
     */
    private boolean isNoticed(String macAddress) {
        boolean isNew = true;
        if (macAddressList.contains(macAddress)) {
            isNew = false;
        } else {
            macAddressList.add(macAddress);
        }
        return isNew;
    }

    public void showNotice(boolean isTrustInvite, String macAddress, int trustMode, String deviceName, boolean isMine) {
        // For example, a second non-invite call with the same address returns early. Because
        // isNoticed runs first, trust invites also record their address.
        if (!isNoticed(macAddress) && !isTrustInvite) {
            return;
        }

        UpdateD2DPopUpDialog dialog = new UpdateD2DPopUpDialog(trustMode, deviceName, isMine);
        dialog.show();
    }
}
