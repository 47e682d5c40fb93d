/*
 * Defines the two cross-user permission names as string constants, grouped under the nested
 * permission class.
 */
package com.samsung.sphoto;

public final class Manifest
{
    public static final class permission
    {
        public static final String INTERACT_ACROSS_USERS = "android.permission.INTERACT_ACROSS_USERS";

        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";

    }

}
