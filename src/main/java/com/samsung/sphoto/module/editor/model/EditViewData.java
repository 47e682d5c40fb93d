/*
 * Holds the editor's mode, crop and rotation state as public fields that other editor code reads
 * and writes directly. The integer constants define the mode and crop-ratio values those fields
 * take.
 */
package com.samsung.sphoto.module.editor.model;

public class EditViewData {
    private static final String CLASS_NAME = "EditViewData";

    public static boolean DEBUG = false;

    /** HINT. status value constants */
    public static final int NORMAL_MODE                 = 0;
    public static final int EFFECT_MODE                 = 2;
    public static final int DELETED                     = 3;
    public static final int MODE_COUNT                  = 3; // Function mode count

    public static final int CROP_MODE               = 1;
    /**
     * Same values as CropRectLayout's ratio indexes. This count is 9 because the screen-ratio
     * index 9 is not defined here.
     */
    public static final int CROP_FREE               = 0;
    public static final int CROP_ORIG               = 1;
    public static final int CROP_9TO16              = 2;
    public static final int CROP_2TO3               = 3;
    public static final int CROP_3TO4               = 4;
    public static final int CROP_1TO1               = 5;
    public static final int CROP_4TO3               = 6;
    public static final int CROP_3TO2               = 7;
    public static final int CROP_16TO9              = 8;
    public static final int CROP_RATIO_COUNT        = 9;


    /** HINT. status value */
    public int mFunctionMode                            = NORMAL_MODE;
    public boolean isFiltered                             = false;
    public boolean isCropped                           = false;
    public boolean isWritable                          ;
    public int rotateStatus = 0;
    public int currentRotation = 0;
    public int rotationBeforeModify = 0;

    /** crop information */
    public int mCropmode = CROP_MODE;
    public boolean isBroken = false;
    public String file_path = null;
    public boolean isLocked = false;
}
