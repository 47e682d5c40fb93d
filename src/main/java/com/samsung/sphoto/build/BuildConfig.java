package com.samsung.sphoto.build;

/**
 * Build switches read by the thumbnail code and ThumbnailService. A release build: no debug output.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
