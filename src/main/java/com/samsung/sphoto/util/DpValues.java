/*
 * Converts each dp value from 0 to 200 to pixels once at class load; get looks up the result and
 * throws for any other value.
 */
package com.samsung.sphoto.util;

public class DpValues {

    private static final int MAX = 201; // 0 ~ 200
    private static int[] pixel = new int[MAX];
    
    static {
        for (int i=0; i<MAX; i++) {
            pixel[i] = Utils.dpToPixel(i);
        }
    }
    
    public static int get(int dp) {
        if (dp >= MAX || dp < 0) {
            throw new IllegalArgumentException();
        }
        return pixel[dp];
    }
}
