package com.samsung.sphoto.decoder.Utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DecoderUtil {
    /**
     * Every column a load can be keyed with, ascending from 1 so that COLUMNS[column - 1] is that
     * column: 1 for one picture a screen, 2 to 5 for the grids, 10 for the small placeholders.
     */
    public static final int[] COLUMNS = {1, 2, 3, 4, 5, 10};
    /**
     * Columns whose thumbnails ThumbnailService writes ahead into files.
     */
    public static final int[] LOWTHUMB_COLUMNS = {10};
    /**
     * Where version 1.0 kept its cache; removed at every start.
     */
    public static final String SPHOTO_CACHE_DIRECTORY_1_0 =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.samsung.sphoto/cache/images";
    private static final String THUMBNAIL_DIRECTORY = "thumbnails";

    public static String getHashingThumbnailPathName(Context context, String path, int column) {
        File dir = new File(context.getCacheDir(), THUMBNAIL_DIRECTORY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, hashKey(path + ":" + column) + ".jpg").getAbsolutePath();
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * A file name for a key that may hold '/' and other characters: the key's MD5 in hex.
     */
    public static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
