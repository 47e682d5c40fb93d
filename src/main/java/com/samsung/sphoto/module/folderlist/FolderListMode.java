/*
 * Holds the folder list's mode in one static int shared across the process; it is INVALID until
 * setCurrentMode stores a value, and values are not checked.
 */
package com.samsung.sphoto.module.folderlist;

/**
 * @Function    : manage current mode for the folder list
*/

public class FolderListMode {
    public static final int INVALID             = -1;
    public static final int FOLDER_LIST         = 0;
    public static final int COPY                = 1;
    public static final int TRUST_LIST          = 2;
    
    private static int mMode                    = INVALID;    
    
    public static int getCurrentMode() {
        return mMode;
    }
    
    public static void setCurrentMode(int mode) {
        mMode = mode;
    }
}
