package com.samsung.sphoto.decoder.build;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
