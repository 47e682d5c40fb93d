/*
 * Fixes this build's platform type as a phone.
 */
package com.samsung.d2d.util;

public class Constants {

    public enum PLATFORM_TYPE {
        PC,
        PHONE
    }

    public static final PLATFORM_TYPE CURRENT_PLATFORM_TYPE = PLATFORM_TYPE.PHONE;

}
