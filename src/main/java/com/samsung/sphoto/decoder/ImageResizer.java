package com.samsung.sphoto.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.samsung.sphoto.decoder.build.Logger;

/**
 * Decodes a picture, or a frame of a video, at no less than the requested size, unrotated.
 */
public class ImageResizer extends ImageWorker {
    private static final String CLASS_NAME = "ImageResizer";

    protected ImageResizer(Context context) {
        super(context);
    }

    /**
     * A video's path may also be its pre-made thumbnail file (a JPEG), so a still decode comes first.
     */
    @Override
    protected Bitmap processBitmap(long id, String path, int reqWidth, int reqHeight, boolean isVideo, long frame) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
        if (bitmap == null && isVideo) {
            bitmap = decodeSampledBitmapFromVideoFile(id, mContext, path, reqWidth, reqHeight, frame);
        }
        return bitmap;
    }

    /**
     * Null when the file is missing or not a picture.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.error(CLASS_NAME, "decodeSampledBitmapFromFile", e);
            return null;
        }
    }

    /**
     * frame is the frame's time in microseconds; -1 asks for the frame that best shows the video.
     */
    public static Bitmap decodeSampledBitmapFromVideoFile(long id, Context context, String path, int reqWidth, int reqHeight, long frame) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime(frame, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                return null;
            }
            // Scaled down so that it still covers the requested size.
            float scale = Math.max((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
            if (scale > 0 && scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            Logger.error(CLASS_NAME, "decodeSampledBitmapFromVideoFile", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The largest power of two that keeps both sides at least the requested ones.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while ((reqWidth > 0 || reqHeight > 0) && width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
