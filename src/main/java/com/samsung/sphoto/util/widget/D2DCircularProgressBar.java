/*
 * Holds a single private progress value starting at zero, with no methods.
 */
package com.samsung.sphoto.util.widget;

public class D2DCircularProgressBar {
	private int progress = 0;
}
