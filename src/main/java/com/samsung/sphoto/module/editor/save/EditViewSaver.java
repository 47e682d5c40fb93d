/*
 * Loads an image file into an editing bitmap on one worker thread, applies crops, rotations and
 * Android media effects to it, and writes the result when the editor closes. Public request
 * methods only queue runnables, and the worker runs them one at a time. An effect command hands
 * off to the GL thread of a 1x1 GLSurfaceView and waits until onDrawFrame has rendered the effect
 * into textures and read it back into a new bitmap. The constructor queues the loader first, so
 * later commands run after the decode attempt. destroy queues a command that ends the loop, and
 * saveFile then writes a uniquely named new file, rewrites the file in place for rotation, leaves
 * rotation to EXIF, or saves nothing, and reports through ImageSaverListener.
 */
package com.samsung.sphoto.module.editor.save;

import static com.samsung.sphoto.module.editor.model.EditViewData.DEBUG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.samsung.sphoto.R;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.editor.effect.EffectType;
import com.samsung.sphoto.module.editor.effect.GLToolbox;
import com.samsung.sphoto.module.editor.effect.TextureRenderer;
import com.samsung.sphoto.module.editor.utils.EditViewUtils;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * State is shared by three threads: the callers of the request methods, the command worker that
 * runs mCommandReceiver, and the GL thread that runs mGLrender.
 */
public class EditViewSaver {

    private static final String CLASS_NAME = "EditViewSaver";
    /**
     * Capacity of the effect ring buffer that the worker writes and the GL thread reads; both
     * indexes wrap with % EFFECT_ARR_SIZE.
     */
    private static final int EFFECT_ARR_SIZE = 10;

    public static String mSdCardPath;
    /**
     * Extensions recognised by analyzeFile; ETC marks any other extension, which is re-encoded as
     * JPEG when edited and which saveFile refuses to rotate.
     */
    private class FileFormat {
        public static final String JPEG = "jpg";
        public static final String PNG = "png";
        public static final String WEBP = "webp";
        public static final String ETC = "etc";
    }

    private String mFilePath = null;
    /**
     * Weak handle to the editing bitmap; mOriginalBitmapTemp holds the strong reference that keeps
     * it alive, and setOriginalBitmap replaces both together.
     */
    private WeakReference<Bitmap> mOriginalBitmap = null;
    private Bitmap mOriginalBitmapTemp = null;
    /**
     * Cleared by the loader when decoding yields no bitmap; crop and effect requests then queue
     * nothing and saveFile writes nothing.
     */
    private boolean isValidFilePath = true;
    /**
     * Holds up to 10 commands for the single worker thread, which runs them in queue order.
     */
    ArrayBlockingQueue<Runnable> mCommandQueue = null;
    /**
     * Set only by the destroyer command; the worker loop checks it after each command and then
     * runs saveFile.
     */
    private boolean jobDone = false;
    /**
     * Used only as the key size when the fetcher cache entry of a file rewritten in place is
     * cleared.
     */
    private int mRequestWidth;
    private int mRequestHeight;
    /**
     * Current rotation in degrees; when it is not a multiple of 180, setOriginalBitmap reports
     * width and height swapped.
     */
    private int mCurrentRotate = 0;
    /**
     * Written into the EXIF DateTime tag along with the orientation whenever writeFile encodes a
     * JPEG to a directly opened path.
     */
    private String mExifDate = null;

    private ViewGroup     mParent;
    private ImageSaverListener mListener = null;
    /**
     * True once a crop or effect has changed the pixels; saveFile clears it when closing without
     * save, so only the rotation can then be kept.
     */
    private boolean isModified = false;
    private boolean bRotated = false;
    private boolean bSaveFile = false;

    private GLSurfaceView       glView = null;
    /**
     * Stays true until the first effect command runs; while it is true, onDrawFrame does nothing,
     * so a frame drawn before then consumes no effect entry.
     */
    private boolean             bInitGlView = true;
    /**
     * Pending effect types: the worker writes at mEffectRear and onDrawFrame reads at
     * mEffectFront.
     */
    private final EffectType[]  mCurrentEffect = new EffectType[EFFECT_ARR_SIZE];  // max 10개?
    private int                 mEffectFront = 0;
    private int                 mEffectRear = 0;
    /**
     * Counts rotate commands, not degrees; saveFile treats a multiple of 4 as no net rotation.
     */
    private int                 mRotateRequestCount = 0;

    private Context             mContext = null;
    /**
     * Layout of the EXIF DateTime tag, with colons in the date part.
     */
    private SimpleDateFormat    format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * mFileFormat is the kind of the source file, mNewFileFormat the extension given to new files
     * (jpg for ETC sources), and mCompressFormat the encoder (JPEG for ETC).
     */
    private String              mFileFormat = FileFormat.JPEG;
    private String              mNewFileFormat = FileFormat.JPEG;
    private CompressFormat      mCompressFormat = CompressFormat.JPEG;
    /**
     * The command that ends the worker loop; kept so pushRunnable can keep it behind a re-queued
     * effect.
     */
    private Runnable            destroyer = null;

    /**
     * Sets things up in the order the worker needs them: format and EXIF date first, then the GL
     * view attached to the given layout so its renderer and EGL context come up, then the queue
     * and worker thread, and last the loader command.
     */
    public EditViewSaver(Context context, String filePath, ViewGroup layoutForGlView, int rotation, Date date) {
        mContext = context;
        mFilePath = filePath;
        analyzeFile(filePath);
        mCurrentRotate = rotation;
        // Formatted once here, so every JPEG written later carries this date rather than the time
        // of saving.
        mExifDate = format.format(date);
        Logger.debug(CLASS_NAME, "const", "date : " + mExifDate);

        // GL 관련 초기화
        glView = new GLSurfaceView(context);
        // The media effects and GLES20 calls need an OpenGL ES 2.0 context;
        // setEGLConfigChooser(true) asks for a config with a depth buffer.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(true);
        glView.setRenderer(mGLrender);
        // Frames are drawn on request rather than continuously, which lets each effect command
        // trigger its own onDrawFrame.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mParent = layoutForGlView;
        // The surface is used only for its GL context; effect results are read back from textures,
        // so a 1x1 view is enough.
        layoutForGlView.addView(glView, new LayoutParams(1, 1));

        // Created before the worker starts, because the worker calls take on it at once.
        mCommandQueue = new ArrayBlockingQueue<Runnable>(10);
        mCommandReceiver.start();

        // Queued first, so crop and effect commands run only after the decode attempt.
        enqueueRunnable(mOriginalLoader);
    }

    public void setRequestSize(int width, int height) {
        mRequestWidth  = width;
        mRequestHeight = height;
    }

    /**
     * Picks the formats from the text after the last dot, case-insensitively. Example: a.JPEG
     * gives jpg and JPEG, and a.gif gives etc with JPEG encoding and jpg as the new extension. For
     * a path with no dot, lastIndexOf returns -1, the whole path is compared, and it lands in etc.
     */
    private void analyzeFile(String filePath) {

        // 작업중인 편집뷰 파일이름 Unique하게 바꾸기 위해 format 분석
        int dot = filePath.lastIndexOf(".");
        String fformat = filePath.substring(dot + 1);     // 끝
        if (fformat.equalsIgnoreCase(FileFormat.JPEG) || fformat.equalsIgnoreCase("jpeg")) {
            mFileFormat = FileFormat.JPEG;
            mCompressFormat = CompressFormat.JPEG;
            mNewFileFormat  = FileFormat.JPEG;
        } else if (fformat.equalsIgnoreCase(FileFormat.PNG)) {
            mFileFormat = FileFormat.PNG;
            mCompressFormat = CompressFormat.PNG;
            mNewFileFormat  = FileFormat.PNG;
        } else if (fformat.equalsIgnoreCase(FileFormat.WEBP)) {
            mFileFormat = FileFormat.WEBP;
            mCompressFormat = CompressFormat.WEBP;
            mNewFileFormat  = FileFormat.WEBP;
        } else {
            mFileFormat = FileFormat.ETC;
            mCompressFormat = CompressFormat.JPEG;
            mNewFileFormat  = "jpg";
        }
        if (DEBUG) Logger.debug(CLASS_NAME, "analyzeFile", "file format : " + mFileFormat);

    }

    /**
     * Must be set before any command reports back, because saveFile and writeFile call the
     * listener without a null check.
     */
    public void setListener(ImageSaverListener listener) {
        mListener = listener;
    }

    /**
     * Queues the shutdown behind the commands already waiting, so pending crops, rotations and
     * effects run before saveFile; bSave is read later by saveFile on the worker thread.
     */
    public void destroy(boolean bSave) {
        bSaveFile = bSave;
        destroyer = new Runnable() {
            @Override
            public void run() {
                jobDone = true;
            }
        };
        enqueueRunnable(destroyer);
    }

    /**
     * The angle takes effect when the command runs on the worker. For an unedited JPEG from
     * internal storage, the EXIF orientation is rewritten on every call without a date, and the
     * photo entry is refreshed.
     */
    public void requestRotate(final int orientation) {

        if (DEBUG) Logger.debug(CLASS_NAME, "requestRotate", "degree : " + orientation);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                bRotated = true;
                mCurrentRotate = orientation;
                mRotateRequestCount++;
                // isModified is read when the command runs, so a crop or effect queued earlier
                // already counts as an edit.
                if (!isModified && Utils.isFromInternalStorage(mFilePath) && mFileFormat.equals(FileFormat.JPEG)) {
                    // JPEG라면 ExifTag에 저장.
                    // 사진 하나를 여러번 회전시킬 때를 대비해서 회전값 저장은 일단 여기서 수행
                    saveExifRotation(mFilePath, mCurrentRotate, null);
                    PhotoManager.getInstance().updatePhoto(mFilePath);
                }
                if (DEBUG) Logger.debug(CLASS_NAME, "requestRotate.run", "degree : " + mCurrentRotate + ", isModified : " + isModified);

            }
        };
        enqueueRunnable(r);
    }

    /**
     * Swaps in a new editing bitmap from whichever thread calls it (worker or GL). The listener
     * receives the displayed size: a 4000x3000 bitmap at rotation 90 is reported as 3000x4000.
     * Passing null drops both references and reports nothing. The old bitmap is not recycled here.
     */
    private void setOriginalBitmap(Bitmap bitmap) {
        if (mOriginalBitmap != null) {
            mOriginalBitmap.clear();
            mOriginalBitmap = null;
        }
        mOriginalBitmapTemp = bitmap;

        if (bitmap != null) {
            mOriginalBitmap = new WeakReference<Bitmap>(bitmap);
            if (mListener != null) {
                int width = 0, height = 0;
                width = (mCurrentRotate % 180 == 0 ? mOriginalBitmap.get().getWidth() : mOriginalBitmap.get().getHeight());
                height = (mCurrentRotate % 180 == 0 ? mOriginalBitmap.get().getHeight() : mOriginalBitmap.get().getWidth());
                mListener.onBitmapSizeChanged(width, height);
            }
            if (DEBUG) Logger.debug(CLASS_NAME, "setOriginalBitmap", "change bitmap");
        } else {
            if (DEBUG) Logger.debug(CLASS_NAME, "setOriginalBitmap", "recycle bitmap");
        }
    }

    /**
     * Null before the loader succeeds, after trashOriginalBitmap, or if the bitmap was collected.
     */
    private Bitmap getOriginalBitmap() {
        return mOriginalBitmap == null ? null : mOriginalBitmap.get();
    }

    /**
     * Queues nothing if the file could not be decoded. The command crops whatever bitmap is
     * current when it runs, so it sees the results of effects queued earlier, and it marks the
     * image modified.
     */
    public void requestCrop(final float[] mValue, final RectF currCropRect, final int tempRotate, final Point thumbnailSize) {
        if (isValidFilePath) {
            if (DEBUG) Logger.debug(CLASS_NAME, "requestCrop", "");
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (getOriginalBitmap() == null) return;
                    setOriginalBitmap(EditViewUtils.getCroppedBitmap(mOriginalBitmap.get(), mValue, currCropRect, tempRotate, thumbnailSize));
                    isModified = true;
                }

            };

            enqueueRunnable(r);
        }
    }

    /**
     * Slider value for parameterised effects. It is set on the calling thread when requestEffect
     * is called, not when its command runs, and initEffect reads it on the GL thread.
     */
    private float   mParameter;

    /**
     * parameter changes the output only for types whose initEffect case reads mParameter and
     * applies mEffect: AUTOFIX, FILLLIGHT, TEMPERATURE and VIGNETTE_M.
     */
    public void requestEffect(final EffectType effectType, float parameter) {
        if (isValidFilePath) {
            if (DEBUG) Logger.debug(CLASS_NAME, "requestEffect", "");
            mParameter = parameter;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Because the worker waits for each frame, at most one ring slot is pending at
                    // any time.
                    mCurrentEffect[mEffectRear] = effectType;
                    mEffectRear = (mEffectRear + 1) % EFFECT_ARR_SIZE;
                    // Arms onDrawFrame; from here on, every drawn frame consumes one ring entry.
                    bInitGlView = false;

                    // Blocks the worker until onDrawFrame notifies, also after the out-of-memory
                    // path in saveTexture. The next command then sees the effected bitmap, and
                    // front and rear advance in step. The frame is requested under the lock, so
                    // its notify cannot come before the wait.
                    synchronized(mUntilEffectDone) {
                        try {
                            glView.requestRender();
                            mUntilEffectDone.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            };
            enqueueRunnable(r);
        }
    }

    /**
     * Called from saveTexture on the GL thread after the bitmap has been shrunk. It reuses the
     * last mParameter and goes through pushRunnable, so the retry still runs before a queued
     * shutdown.
     */
    public void requestEffectAgain(final EffectType effectType) {
        if (isValidFilePath) {
            if (DEBUG) Logger.debug(CLASS_NAME, "requestEffectAgain", "");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mCurrentEffect[mEffectRear] = effectType;
                    mEffectRear = (mEffectRear + 1) % EFFECT_ARR_SIZE;
                    bInitGlView = false;

                    synchronized(mUntilEffectDone) {
                        try {
                            glView.requestRender();
                            mUntilEffectDone.wait();
                        } catch (InterruptedException e) {
                            Logger.debug(CLASS_NAME, "requestEffectAgain", "Interrupted");
                        }
                    }
                }
            };
            pushRunnable(r);
        }
    }

    /**
     * add does not block: when 10 commands are already waiting, it throws IllegalStateException.
     */
    private void enqueueRunnable(Runnable r) {
        mCommandQueue.add(r);
    }

    /**
     * Appends r but keeps a queued destroyer last. Example: [crop, destroyer] becomes [crop, r,
     * destroyer], while [crop] becomes [crop, r].
     */
    private void pushRunnable(Runnable r) {
        boolean success = mCommandQueue.remove(destroyer);
        enqueueRunnable(r);
        if (success) {
            enqueueRunnable(destroyer);
        }
    }

    /**
     * Runs once on the worker after the loop ends. When an edited image is being saved, it writes
     * a new, uniquely named file and reports true with that path. Otherwise a net rotation may
     * rewrite the existing file or rely on EXIF. Those outcomes and every failure report false
     * with a null path.
     */
    private void saveFile() {
        // 회전, 저장 처리
        if (DEBUG) Logger.debug(CLASS_NAME, "saveFile", "rotated : " + bRotated + ", saveFile : " + bSaveFile
                + ", isValidPath : " + isValidFilePath + ", isModified : " + isModified);

        // Example: destroy(false) after a crop and a rotation passes here through bRotated, and
        // the crop is dropped below; destroy(true) with no edit and no rotation goes to the else
        // branch.
        if ((bRotated || bSaveFile) && isValidFilePath && (isModified || bRotated)) {

            if (!bSaveFile) {
                isModified = false;
            }

            if (isModified) { // 하나라도 수정되면 파일로 저장.

                // mFilePath is replaced before writing, so both the EXIF step in writeFile and the
                // reported path refer to the new file.
                mFilePath = getHashedFileName(mFilePath); // 파일명 유일성 확보
                if (!writeFile(mFilePath, mNewFileFormat, getOriginalBitmap(), mCompressFormat)) {    // 타 포맷 -> jpg로 변화시키는 부분이 포함되기 때문에 mNewFileFormat으로 압축포맷 지정
                    finishWithoutSavingFile();
                    return;
                }

            } else {

                if (bRotated) { // 회전이 된 상태면 파일로 저장. 이 때 파일명은 유일성 필요 없음

                    // 4번 돌아오면 안돌린 것과 같음
                    if ((mRotateRequestCount % 4) == 0) {
                        finishWithoutSavingFile();
                        return;
                    }

                    if (mFileFormat.equals(FileFormat.ETC)) {       // ETC 형식은 EXIF 회전 저장 못함
                        mListener.showToast(R.string.message_cant_rotate_others);
                        finishWithoutSavingFile();
                        return;
                    }

                    // Other formats get rotated pixels. JPEG files outside internal storage are
                    // re-encoded with a new EXIF orientation, or with rotated pixels when only the
                    // fallback stream can be opened. Either way the file keeps its name.
                    if (!mFileFormat.equals(FileFormat.JPEG) || !Utils.isFromInternalStorage(mFilePath)) {  // JPEG 형식이면서 내부저장소에 저장된 파일은 EXIF Tag에 회전정보 저장함
                        // The file's own pixels are rotated at full size: the editing bitmap may be
                        // downsampled. Out of memory, nothing is written and the file stays as it was.
                        Bitmap fileBitmap = null;
                        try {
                            fileBitmap = BitmapFactory.decodeFile(mFilePath);
                        } catch (OutOfMemoryError e) {
                            if (DEBUG) Logger.debug(CLASS_NAME, "saveFile", "OOM occured");
                        }
                        // writeFile rotates the pixels for non-JPEG formats; a null bitmap from a
                        // failed decode makes it return false.
                        if (!writeFile(mFilePath, mFileFormat, fileBitmap, mCompressFormat)) {    // 회전하지 않고 포맷만 변경시키는 부분이 포함되기 때문에 mFileFormat 으로 압축포맷 지정
                            finishWithoutSavingFile();
                            return;
                        }

                        // 같은 경로로 덮어쓴 파일을 다시 불러오도록 ImageFetcher 캐시의 데이터를 삭제함.
                        ImageFetcher.getInstance(mContext).clearCache(mFilePath, mRequestWidth, mRequestHeight);
                        PhotoManager.getInstance().updatePhoto(mFilePath);
                    }

                    // 이 땐 EXIF태그에 회전정보 저장하면 됨
                    finishWithoutSavingFile();
                    return;
                }

            }

            // The editing bitmap is dropped before the listener hears of the new file.
            trashOriginalBitmap();
            mListener.onSaveFinish(true, mFilePath);

        } else {
            // finish Activity
            finishWithoutSavingFile();
        }
    }

    // 이부분만 강하게 리팩토링하면 될듯...
    private boolean writeFile(String filePath, String fileFormat, Bitmap bitmap, CompressFormat compressFormat) {
        boolean success = false;
        if (bitmap == null) {
            return success;
        }

        OutputStream out = null;
        File copyFile = new File(filePath);
        boolean writeToNonWritable = false;
        try {
            out = new FileOutputStream(copyFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            if (DEBUG) Logger.debug(CLASS_NAME, "writeFile", "file not writable : " + copyFile.getPath());

            try {
                // The fallback uses mNewFileFormat, not the fileFormat argument;
                // writeToNonWritable then records that EXIF cannot be updated afterwards.
                out = SDCardHelper.getInstance().getWritableFileStream(filePath, mNewFileFormat);
                writeToNonWritable = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (out == null) {
            mListener.showToast(R.string.camera_sdcard_not_writable);
            if (DEBUG) Logger.debug(CLASS_NAME, "writeFile", "failed outputStream null : " + copyFile.getPath());
            return success;
        }
        boolean isJpg = fileFormat.equals(FileFormat.JPEG); // 위랑 풀어서 써도 될지도.. 근데 이게 더 보기 편함
        // getRotatedImage may return a smaller bitmap if it runs out of memory.
        if (!isJpg && bRotated) {
            bitmap = getRotatedImage(bitmap, mCurrentRotate);
        }

        // Rotate된 상태에서 market / dropbox의 사진을 편집할 때 Rotate 저장할 곳이 딱히 없음.
        // writeToNonWritable의 상태는 사진을 저장하지 못한다는 뜻으로 간주하여
        // JPEG로 변경하여 bitmap data에 EXIF Tag 정보가 저장되지 않음.
        // 따라서 byte[]를 가지고 있다가 out에 바로 쓰는 과정이 필요.
        if (isJpg && writeToNonWritable && mCurrentRotate != 0) {

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            boolean bSuccess = false;
            int quality = 100;
            // Each out-of-memory resets the buffer and lowers quality by 0.8 with truncation: 100,
            // 80, 64, 51, 40, 32, 25, 20, 16. A failure at 16 closes the stream and returns false,
            // so at most nine encodes are tried and no partial data reaches out.
            while (!bSuccess) {
                try {
                    Bitmap rotated = getRotatedImage(bitmap, mCurrentRotate);
                    rotated.compress(CompressFormat.JPEG, quality, byteBuffer);
                    bSuccess = true;
                } catch (OutOfMemoryError e) {
                    byteBuffer.reset();
                    if (quality < 20) {
                        try {
                            out.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return false;
                    }
                    quality *= 0.8f;
                }
            }
            byte[] bArray = byteBuffer.toByteArray();
            try {
                out.write(bArray);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
        } else {
            // Quality 100 is used for every format; the PNG encoder ignores the quality value.
            if (!bitmap.compress(compressFormat, 100, out)) {    // 일단 quality 100 으로 하지만 깨질 시에 그 정도를 알아내는 방법이 있어야 할 듯
                if (DEBUG) Logger.debug(CLASS_NAME, "writeFile", "Bitmap compress fail");
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
        }

        try {
            out.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // EXIF is written only after a JPEG was encoded to a directly opened path. It targets
        // mFilePath, which both callers pass as filePath, and adds the date from the constructor.
        if (isJpg && !writeToNonWritable) {
            saveExifRotation(mFilePath, mCurrentRotate, mExifDate);
        }

        if (DEBUG) Logger.debug(CLASS_NAME, "writeFile", "save : " + mFilePath);
        success = true;
        return success;
    }

    /**
     * Used both when there is nothing to save and on failures: the bitmap is dropped and the
     * listener gets false with a null path.
     */
    private void finishWithoutSavingFile() {
        trashOriginalBitmap();
        mListener.onSaveFinish(false, null);
    }

    /**
     * Frees both textures, detaches the GL view, and releases the effects and their context. The
     * worker thread and the queue are not touched here; they end only through destroy.
     */
    public void release() {
        GLES20.glFinish();
        GLES20.glDeleteTextures(2, myTextures, 0);

        if (mParent != null) {
            mParent.removeView(glView);
        }

        if (mFirstEffect != null) {
            mFirstEffect.release();
            mFirstEffect = null;
        }

        if (mSecondEffect != null) {
            mSecondEffect.release();
            mSecondEffect = null;
        }

        if (mEffect != null) {
            mEffect.release();
            mEffect = null;
        }

        if (mEffectContext != null) {
            mEffectContext.release();
            mEffectContext = null;
        }
        glView = null;
        mParent = null;
    }

    /**
     * Goes through setOriginalBitmap(null), so the listener is not told any size.
     */
    private void trashOriginalBitmap() {
        setOriginalBitmap(null);
    }

    /**
     * Builds a path that does not exist yet by inserting a number from 0 to 99 before the
     * extension and switching the extension to mNewFileFormat. The number is chosen once, so each
     * collision inserts it again: with 42, /sdcard/a.png becomes /sdcard/a42.png, then
     * /sdcard/a4242.png. A path longer than 255 characters keeps only its directory, and its name
     * becomes the number and extension.
     */
    private String getHashedFileName(String filePath) {
        int newBitmapId = (int) Math.abs(Math.random() * filePath.hashCode() % 100);
        String modifiedFilePath = filePath;
        File tempFile;

        do {
            int index = modifiedFilePath.lastIndexOf(".");
            if (index != -1) {
                modifiedFilePath = modifiedFilePath.replace(modifiedFilePath.substring(index), "" + (newBitmapId) + "." + mNewFileFormat);
            } else {
                modifiedFilePath += (newBitmapId);
                modifiedFilePath += ("." + mNewFileFormat);
            }

            if (modifiedFilePath.length() > 255) {
                int lastSlash = modifiedFilePath.lastIndexOf("/");
                if (lastSlash <= 0) {
                    lastSlash = modifiedFilePath.lastIndexOf("\\");
                }
                modifiedFilePath = modifiedFilePath.replace(modifiedFilePath.substring(lastSlash + 1), "" + (newBitmapId) + "." + mNewFileFormat);
            }
            tempFile = new File(modifiedFilePath);
        } while (tempFile.exists());
        return modifiedFilePath;
    }

    /**
     * The main effect, rebuilt by each initEffect; the other two are helpers for PASSIONATE,
     * created once per GL surface.
     */
    private Effect              mEffect;
    private Effect              mFirstEffect;
    private Effect              mSecondEffect;
    /**
     * Created in onSurfaceCreated; the effects built from it are applied on the GL thread that
     * owns this context.
     */
    private EffectContext       mEffectContext;

    /**
     * Runs on the GL thread from onDrawFrame. It uploads bitmap into texture 0, applies the effect
     * into texture 1, and reads texture 1 back into a new bitmap of the same size. A null result
     * means either no input or the out-of-memory path of saveTexture, which has already shrunk the
     * bitmap and re-queued the effect; isModified is then left unchanged.
     */
    public Bitmap getEffectImage(Bitmap bitmap, EffectType effectType) {
        Bitmap mOriginalEffectedBitmap = null;
        if ( bitmap == null ) {
            return mOriginalEffectedBitmap;
        }
        mTexRenderer.init();
        loadTextures(bitmap);
        initEffect(effectType);
        myApplyEffect(effectType, bitmap.getWidth(), bitmap.getHeight());
        mOriginalEffectedBitmap = saveTexture(myTextures[1], bitmap, effectType);
        if(mOriginalEffectedBitmap == null) return null;
        isModified = true;
        return mOriginalEffectedBitmap;
    }

    /**
     * Deletes the previous pair of textures and generates a fresh pair; on the first call both
     * names are 0, which glDeleteTextures ignores. Only texture 0 receives pixels here; texture 1
     * is filled by the effect output.
     */
    private void loadTextures(Bitmap bitmap) {
        if (bitmap != null) {
            Logger.debug(CLASS_NAME, "loadTextures", "bitmap : " + bitmap);
            GLES20.glDeleteTextures(2,myTextures,0);
            GLES20.glGenTextures(2, myTextures, 0);

            int mImageWidth = bitmap.getWidth();
            int mImageHeight = bitmap.getHeight();
            mTexRenderer.updateTextureSize(mImageWidth, mImageHeight);

            // Upload to texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, myTextures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            // Set texture parameters
            GLToolbox.initTexParams();
        }
    }

    /**
     * Releases the previous main effect and builds a new one from the context's factory, with
     * fixed settings per type. A type without a case leaves mEffect null, and myApplyEffect then
     * applies nothing.
     */
    private void initEffect(EffectType effectType) {
        if (effectType == null) {
            return;
        }

        EffectFactory effectFactory = mEffectContext.getFactory();
        if (mEffect != null) {
            mEffect.release();
            mEffect = null;
        }

        // 도우미용 두가지 이펙트. 매번 생성, 삭제하는 것보다는 이 세가지를 재활용하는 편이 나을 것이다.
        if (mFirstEffect == null) {
            mFirstEffect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
            mFirstEffect.setParameter("contrast", 1.2f);
        }

        if (mSecondEffect == null) {
            mSecondEffect = effectFactory.createEffect(EffectFactory.EFFECT_SATURATE);
            mSecondEffect.setParameter("scale", 0.01f);
        }

        switch (effectType) {
            case AUTOFIX:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_AUTOFIX);
                mEffect.setParameter("scale", mParameter);
                break;
            case BW:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_BLACKWHITE);
                mEffect.setParameter("black", .1f);
                mEffect.setParameter("white", .7f);
                break;
            case DIMNESS:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_BRIGHTNESS);
                mEffect.setParameter("brightness", 0.5f);
                break;
            case BRIGHTNESS:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_BRIGHTNESS);
                mEffect.setParameter("brightness", 0.8f);
                break;
            case CONTRAST_H:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
                mEffect.setParameter("contrast", 1.4f);
                break;
            case CONTRAST_L:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
                mEffect.setParameter("contrast", 0.8f);
                break;
            case CROSSPROCESS:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_CROSSPROCESS);
                break;
            case DOCUMENTARY:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_DOCUMENTARY);
                break;
            case LGRAY:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_DUOTONE);
                mEffect.setParameter("first_color", 0xFF444444);
                mEffect.setParameter("second_color", 0xFFFFFFFF);
                break;
            case DUOTONE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_DUOTONE);
                mEffect.setParameter("first_color", 0xFFB58F71);
                mEffect.setParameter("second_color", 0xFFFFFFFF);
                break;
            case FILLLIGHT:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
                mEffect.setParameter("strength", mParameter);
                // setParameter("strength", 0~1f)
                break;
            case FISHEYE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FISHEYE);
                mEffect.setParameter("scale", 0.5f);
                // setParameter("scale", 0~1f)
                break;
            case FLIPHOR:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                mEffect.setParameter("horizontal", true);
                break;
            case FLIPVERT:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                mEffect.setParameter("vertical", true);
                break;
            case GRAIN:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_GRAIN);
                mEffect.setParameter("strength", 1.0f);
                break;
            case GRAYSCALE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_GRAYSCALE);
                break;
            case LOMOISH:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_LOMOISH);
                break;
            case NEGATIVE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_NEGATIVE);
                break;
            case POSTERIZE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_POSTERIZE);
                // no parameter
                break;
            case ROTATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_ROTATE);
                //setParameter("angle", 90의 배수)
                mEffect.setParameter("angle", 180);
                break;
            case SATURATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SATURATE);
                mEffect.setParameter("scale", 0.3f);
                // setParameter("scale", sliderPos) min:-1f / max:1f
                break;
            case SEPIA:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SEPIA);
                break;
            case BLUR:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", -0.2f);
                break;
            case SHARPEN_L:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", 0.2f);
                break;
            case SHARPEN_H:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", 0.5f);
                break;
            case PENCIL:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", 3.0f);
                break;
            case TEMPERATURE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_TEMPERATURE);
                mEffect.setParameter("scale", mParameter);
                break;
            case TINT:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_TINT);
                mEffect.setParameter("tint", 0xFFFF00FF);
                break;
            case VIGNETTE_L:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", 0.5f);
                break;
            case VIGNETTE_M:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", mParameter);
                break;
            case VIGNETTE_H:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", 1.5f);
                break;
            // For this type, myApplyEffect calls doEffectIntense, which applies the contrast and
            // saturate helpers rather than mEffect.
            case PASSIONATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
                mEffect.setParameter("strength", mParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Reads texture 0 and writes texture 1, both sized like the uploaded bitmap; mEffect must be
     * non-null even on the PASSIONATE path.
     */
    private void myApplyEffect(EffectType effectType, int imageWidth, int imageHeight) {
        if (mEffect != null) {
            if (effectType == EffectType.PASSIONATE) {
                doEffectIntense(myTextures[0], imageWidth, imageHeight, myTextures[1]);
            } else {
                mEffect.apply(myTextures[0], imageWidth, imageHeight, myTextures[1]);
            }
        }
    }

    /**
     * Contrast 1.2 goes into the output texture, then saturation 0.01 is applied to that texture
     * in place; nothing happens if either helper is missing.
     */
    private void doEffectIntense(int inputTexId, int width, int height, int outputTexId) {
        if (mFirstEffect != null && mSecondEffect != null) {
            mFirstEffect.apply(inputTexId, width, height, outputTexId);
            mSecondEffect.apply(outputTexId, width, height, outputTexId);
        }
    }

    /**
     * Attaches the texture to a temporary framebuffer and reads it back as RGBA bytes,
     * width*height*4 of them: 4000x3000 needs 48,000,000 bytes on the Java heap before the bitmap
     * is allocated. On both paths the framebuffer is unbound and deleted before returning.
     */
    private Bitmap saveTexture(int texture, Bitmap src, EffectType effectType) {
        int[] frame = new int[1];
        int width = src.getWidth();
        int height = src.getHeight();
        GLES20.glGenFramebuffers(1, frame, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0] );
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0 );
        ByteBuffer buf = ByteBuffer.allocate(width*height*4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        Bitmap bitmap;
        try {
        	bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
        	// When the result bitmap cannot be allocated, the current bitmap is scaled by 0.8
        	// until that succeeds, for example 4000x3000 to 3200x2400 and then 2560x1920. The
        	// same effect is then queued again on the smaller image, and the waiting worker is
        	// released when onDrawFrame finishes.
        	Bitmap scaledBitmap = null;
			int tWidth = (int) (getOriginalBitmap().getWidth() * 0.8f);
			int tHeight = (int) (getOriginalBitmap().getHeight() * 0.8f);
			boolean bSuccess = false;
			while (!bSuccess) {
				try {
					// Each failure shrinks both sides again by 0.8 with truncation, scaling from
					// the current editing bitmap.
					scaledBitmap = Bitmap.createScaledBitmap(getOriginalBitmap(), tWidth, tHeight, true);
					bSuccess = true;
				} catch (OutOfMemoryError e1) {
					tWidth *= 0.8f;
					tHeight *= 0.8f;
				}
			}
			// Replacing the bitmap also reports its new size to the listener, here from the GL
			// thread.
			setOriginalBitmap(scaledBitmap);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glDeleteFramebuffers(1, frame, 0);
            requestEffectAgain(effectType);
            return null;
        }
        if (bitmap != null) {
            bitmap.copyPixelsFromBuffer(buf);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frame, 0);

        return bitmap;
    }

    /**
     * Returns src itself when src is null or degree is a multiple of 360. Otherwise each
     * out-of-memory adds a 0.8 scale to the matrix and retries: 4000x3000 at 90 degrees gives
     * 3000x4000, or 2400x3200 after one failure.
     */
    private Bitmap getRotatedImage(Bitmap src, int degree) {
        Bitmap bitmap = src;
        if (src != null) {
            if (degree % 360 != 0) {
                Matrix m = new Matrix();
                m.setRotate(degree);
                boolean bSuccess = false;
                while (!bSuccess) {
                    try {
                        bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
                        bSuccess = true;
                    } catch (OutOfMemoryError e) {
                        m.postScale(.8f, .8f);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * onSaveFinish and showToast are called from the worker thread; onBitmapSizeChanged comes from
     * the worker after crops and from the GL thread after effects.
     */
    public interface ImageSaverListener {
        void onSaveFinish(boolean isSaved, String filePath);
        void onBitmapSizeChanged(int width, int height);
        void showToast(int messageId);
    }

    /**
     * take blocks while the queue is empty; an interrupt discards all waiting commands but keeps
     * the loop running. Once the destroyer has run, the loop exits and saveFile runs on this
     * thread; commands still queued after that are never run.
     */
    private final Thread mCommandReceiver = new Thread() {
        @Override
        public void run() {
            while (!jobDone) {
                Runnable mCommand = null;
                try {
                    mCommand = mCommandQueue.take();
                    mCommand.run();
                } catch (InterruptedException e) {
                    if (!mCommandQueue.isEmpty()) {
                        mCommandQueue.clear();
                    }
                }
            }
            saveFile();
        };
    };

    /**
     * Decodes mFilePath into the editing bitmap, sampled so its long side is about 4096 pixels at
     * most, halved again on API 18 and below, and further on each out-of-memory. Example:
     * 6000x4000 gives a target of 6000/4096 = 1.46, log2 rounds up to 1, so inSampleSize is 2 and
     * the bitmap is 3000x2000; on API 18 it becomes 4.
     */
    private final Runnable mOriginalLoader = new Runnable() {

        @Override
        public void run() {
            float decodeResize = 1f;
            if (Build.VERSION.SDK_INT <= 18) {
                decodeResize = 2f;
            }

            Options options = new Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            Bitmap temp = BitmapFactory.decodeFile(mFilePath, options);
            float targetSampleSize = options.inSampleSize;

            // 4K 초과하는 장변을 갖는 사진은 4K로 다운샘플링한 후 편집한다.
            if (options.outHeight > 4096 || options.outWidth > 4096) {
                if (options.outHeight > options.outWidth) {
                    targetSampleSize = (float) options.outHeight / (float) 4096;
                } else {
                    targetSampleSize = (float) options.outWidth / (float) 4096;
                }
            }

            // inSampleSize는 2의 제곱으로만 적용되므로, targetSampleSize의 2의 log를 취해준 후 올림처리하여
            // inSampleSize가 2의 제곱 중 targetSampleSize보다 크게 하기 위함이다.
            if (targetSampleSize > 1) {
                double d = Math.log(targetSampleSize) / Math.log(2);
                d = Math.ceil(d);
                options.inSampleSize = (int)Math.pow(2, d);
            }
            // A float compound assignment, truncated back to int.
            options.inSampleSize *= decodeResize;
            options.inJustDecodeBounds = false;

            boolean decodeSuccess = false;
            while (!decodeSuccess && !jobDone) {
                try {
                    mOriginalBitmapTemp = BitmapFactory.decodeFile(mFilePath, options);
                    decodeSuccess = true;
                    if (DEBUG) Logger.debug(CLASS_NAME, "OriginalLoader.run", "decode done");
                } catch (OutOfMemoryError e) {
                    // Each out-of-memory doubles the sample size, treating 0 as 1: 4 becomes 8,
                    // and 0 becomes 2.
                    options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
                    if (DEBUG) Logger.debug(CLASS_NAME, "OriginalLoader.run", "OOM occured");
                }
            }

            // BitmapFactory returns null for a file it cannot decode. The path is then marked
            // invalid, which turns later crop and effect requests into no-ops and makes saveFile
            // write nothing.
            if (mOriginalBitmapTemp == null) {
                if (DEBUG) Logger.debug(CLASS_NAME, "OriginalLoader.run", "fail");
                isValidFilePath = false;
            } else {
                if (DEBUG) Logger.debug(CLASS_NAME, "OriginalLoader.run", "success width : " + mOriginalBitmapTemp.getWidth() + ", height : " + mOriginalBitmapTemp.getHeight());
                if (jobDone) {
                    mOriginalBitmapTemp = null;
                }
                // Assigned directly rather than through setOriginalBitmap, so the listener is not
                // told this first size.
                if (mOriginalBitmapTemp != null) {
                    mOriginalBitmap = new WeakReference<Bitmap>(mOriginalBitmapTemp);
                }

                if (temp != null) {
                    temp.recycle();
                }
            }
        }
    };

    private final Object        mUntilEffectDone = new Object();
    private final TextureRenderer mTexRenderer = new TextureRenderer();
    private final int[]         myTextures = new int[2];
    public final GLSurfaceView.Renderer mGLrender = new GLSurfaceView.Renderer() {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new surface brings a new GL context, so the old effect references are dropped and
            // a context is made for the current one; initEffect rebuilds the effects on demand.
            mEffect = null;
            mFirstEffect = null;
            mSecondEffect = null;
            mEffectContext = EffectContext.createWithCurrentGlContext();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {}

        @Override
        public void onDrawFrame(GL10 gl) {

            // Consumes the ring buffer in the order the worker wrote it. The worker is notified
            // even when no bitmap came back, so an out-of-memory retry does not leave it blocked.
            if (!bInitGlView) {
                EffectType effectType = mCurrentEffect[mEffectFront];
                mEffectFront = (mEffectFront + 1) % EFFECT_ARR_SIZE;

                Bitmap bitmap = getEffectImage(getOriginalBitmap(), effectType);
                if (bitmap != null) {
                    setOriginalBitmap(bitmap);
                }
                synchronized (mUntilEffectDone) {
                    mUntilEffectDone.notify();
                }
            }
        }
    };

    // Util 관련
    private void saveExifRotation(String filePath, int degree, String exifDate) {
        // Acts only on paths ending exactly in .jpg, .jpeg, .JPG or .JPEG, so a mixed-case
        // extension such as .Jpg is left alone. ExifInterface errors are printed and ignored, so a
        // failed tag write does not fail the save.
        if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".JPG") || filePath.endsWith(".JPEG")) {
            int orientation = getExifRotationTagFromDegree(degree);
            try {
                ExifInterface exif = new ExifInterface(filePath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                if (exifDate != null) {
                    exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
                }
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            if (DEBUG) Logger.debug(CLASS_NAME, "saveExifRotation", "orientation : " + orientation);
        }
    }

    /**
     * Maps 0, 90, 180 and 270 to the EXIF orientation constants; any other value, such as 360 or
     * -90, keeps the initial 1, the same value as ORIENTATION_NORMAL.
     */
    private int getExifRotationTagFromDegree(int degree) {
        int orientation = 1;
        switch (degree) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                break;
        }
        return orientation;
    }
}
