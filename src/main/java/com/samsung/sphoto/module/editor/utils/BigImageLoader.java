/*
 * Decodes the photo file on a background thread, shrinks it so neither side exceeds 2048 pixels,
 * rotates it by the photo's orientation and hands the result to the listener. After each
 * OutOfMemoryError the decode is retried at a lower resolution. The listener is called from this
 * thread once run finishes, and gets null when the file could not be decoded.
 */
package com.samsung.sphoto.module.editor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.util.Logger;

/**
 * Load BigImage into Bitmap.
 */
public class BigImageLoader extends Thread {

    private static final String CLASS_NAME = "BigImageLoader";
    private static final int IMAGE_MAX_SIZE = 2731;
    /**
     * Longest side allowed after scaling, in pixels; width and height are each checked against it.
     */
    private static final int REQ_WIDTH = 2048;
    private Photo mPhoto;
    private Bitmap mBitmap;
    /**
     * Receives the final bitmap; when null, the result is simply dropped.
     */
    private SetBigImageListener mListener;

    /**
     * Callback for when getting Bitmap.
     */
    public interface SetBigImageListener {
        void setBigImage(Bitmap bitmap);
    }

    public BigImageLoader(Photo photo, SetBigImageListener listener) {
        mPhoto = photo;
        mBitmap = null;
        mListener = listener;
        this.setName(CLASS_NAME);
    }

    @Override
    public void run() {
        super.run();
        long start = SystemClock.elapsedRealtime();
        boolean complete = true;
        String filePath = mPhoto.getPathName();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Sample size 1 decodes at full resolution, and each OutOfMemoryError doubles it (1, 2, 4,
        // ...), so every retry reads about a quarter of the previous pixel count. A null return
        // from decodeFile throws nothing, so it ends the loop and leaves mBitmap null.
        options.inSampleSize = 1;
        // Retry with a doubled sample size until decoding fits in memory
        do {
            try {
                if (EditViewData.DEBUG) {
                    Logger.debug(CLASS_NAME, "run", "decode inSampleSize : " + options.inSampleSize);
                }
                mBitmap = BitmapFactory.decodeFile(filePath, options);
                complete = true;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
                complete = false;
            }
        } while (!complete);

        if (mBitmap != null) {
            // To save higher resolution image, resize image
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            boolean bNeedScale = false;
            // Worked example: 4000x3000 gives ratio 1.953125 and becomes 2048x1536, so the height
            // check below is skipped. The second check handles tall images: 1000x3000 gives ratio
            // 1.46484375 and becomes 682x2048.
            if (width > REQ_WIDTH) {
                float ratio = (float)width / REQ_WIDTH;
                width = (int)(width / ratio);
                height = (int)(height / ratio);
                bNeedScale = true;
            }
            if (height > REQ_WIDTH) {
                float ratio = (float)height / REQ_WIDTH;
                width = (int)(width / ratio);
                height = (int)(height / ratio);
                bNeedScale = true;
            }
            if (bNeedScale) {
                if (EditViewData.DEBUG) {
                    Logger.debug(CLASS_NAME, "run", "create scaled bitmap");
                }
                Bitmap temp = mBitmap;
                mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
                // createScaledBitmap can return the source itself when nothing changes, so the old
                // bitmap is recycled only when a new one replaced it.
                if (!temp.equals(mBitmap) && !temp.isRecycled()) {
                    if (EditViewData.DEBUG) {
                        Logger.debug(CLASS_NAME, "run", "recycle 1 : " + temp);
                    }
                    temp.recycle();
                }
            }
            // Apply change to orientation
            Matrix mtx = new Matrix();
            mtx.postRotate(mPhoto.getOrientation());
            Bitmap temp = mBitmap;
            // createBitmap can also return the source instance, for example at 0 degrees, hence
            // the same identity check before recycling.
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mtx, false);
            if (!temp.equals(mBitmap) && !temp.isRecycled()) {
                if (EditViewData.DEBUG) {
                    Logger.debug(CLASS_NAME, "run", "recycle 2 : " + temp);
                }
                temp.recycle();
            }
        }
        // Runs on this loader thread, so a listener that touches views has to pass the work to the
        // UI thread.
        if (mListener != null) {
            mListener.setBigImage(mBitmap);
        }
        if (EditViewData.DEBUG) {
            Logger.debug(CLASS_NAME, "run", "elapsed time : " + (SystemClock.elapsedRealtime() - start));
        }
    }
}
