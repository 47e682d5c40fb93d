/*
 * Runs Android media effects on bitmaps through an offscreen GLSurfaceView, and maps an on-screen
 * crop rectangle back to bitmap pixels. Callers queue requests with requestApplyEffect or
 * filterChange, and each request waits in a shared static list. On each frame, the render thread's
 * onDrawFrame takes one request and uploads its bitmap to texture 0 if it differs from the last
 * one. It then builds the effect with initEffect, renders into texture 1 with applyEffect, reads
 * the pixels back with saveTexture and passes the result to the registered listener. initGlView
 * must run before renders can be requested; recycleEffector queues a null entry that makes the
 * render thread release its GL state. All of this state is static and shared by every caller.
 */
package com.samsung.sphoto.module.editor.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.ViewGroup;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.module.editor.effect.EffectType;
import com.samsung.sphoto.module.editor.effect.GLToolbox;
import com.samsung.sphoto.module.editor.effect.TextureRenderer;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.dialog.RotatedToast;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EditViewUtils {

    private static final String CLASS_NAME = "ImageEditUtils";

    /**
     * Receives every finished result, from the render thread, so the listener must not assume it
     * runs on the UI thread.
     */
    private static ImageEditUtilsListener mListener = null;

    /**
     * Created lazily from the current GL context, so it is only valid on the render thread that
     * owns that context.
     */
    private static EffectContext mEffectContext;
    /**
     * Holds the effect built for the latest request; initEffect releases and replaces it on every
     * call.
     */
    private static Effect mEffect;
    /**
     * Cached contrast and saturation effects, used only by the PASSIONATE path in doEffectIntense
     * and rebuilt only after they are nulled.
     */
    private static Effect mFirstEffect, mSecondEffect;
    private static Object mSynchronized = new Object();
    private static Boolean mProcessing = Boolean.valueOf(false);
    /**
     * Queue of pending requests shared between caller threads and the render thread; a null entry
     * is the teardown signal queued by recycleEffector.
     */
    private static CopyOnWriteArrayList<RequestInfo> mProcessingEffectList = new CopyOnWriteArrayList<RequestInfo>();
    /**
     * Size of the bitmap currently in texture 0, set by loadTextures and used by applyEffect and
     * saveTexture.
     */
    private static int mImageWidth, mImageHeight;
    /**
     * Texture 0 holds the source bitmap and texture 1 receives the effect output.
     */
    private static final int[] mTextures = new int[2];
    private static final TextureRenderer mTexRenderer = new TextureRenderer();

    private static GLSurfaceView glView = null;

    // Maps the crop rectangle shown on screen back onto the original bitmap, taking rotation into account
    public static Bitmap getCroppedBitmap(Bitmap mOriginalBitmap, float[] mValue, RectF currCropRect, int rotateDegree, Point displayedImageSize) {

        Bitmap mCroppedBitmap = null;

        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {

            RectF srcImgeRect = new RectF();
            RectF currCropRectScaled = new RectF();
            RectF srcCropRect = new RectF();

            int bitmapWidth = mOriginalBitmap.getWidth();
            int bitmapHeight = mOriginalBitmap.getHeight();

            if (rotateDegree % 180 != 0) {
                int tempVal = bitmapWidth;
                bitmapWidth = bitmapHeight;
                bitmapHeight = tempVal;
            }

            // mValue is a 3x3 Matrix value array, so the translation gives the image's on-screen
            // origin and the scale gives its zoom.
            float startX = mValue[Matrix.MTRANS_X];
            float startY = mValue[Matrix.MTRANS_Y];
            float startWidth = displayedImageSize.x * mValue[Matrix.MSCALE_X];
            float startHeight = displayedImageSize.y * mValue[Matrix.MSCALE_Y];

            // Bitmap pixels per screen pixel along the image width; one ratio is used for both
            // axes. Example: bitmap 2000 wide shown 1000 wide at scale 1 gives 2.
            float startRatio = (float) bitmapWidth / (float) (displayedImageSize.x * mValue[Matrix.MSCALE_X]);

            srcImgeRect.set(startX, startY, startX + startWidth, startY + startHeight);

            // Converts each crop edge into its distance from the matching image edge, scaled to
            // bitmap pixels. Example: ratio 2, image at (0,0,1000,500), crop (100,50,600,300)
            // gives (200, 100, 2000-400*2=1200, 1000-200*2=600).
            currCropRectScaled.set((currCropRect.left - srcImgeRect.left) * startRatio,
                    (currCropRect.top - srcImgeRect.top) * startRatio,
                    bitmapWidth - (srcImgeRect.right - currCropRect.right) * startRatio,
                    bitmapHeight - (srcImgeRect.bottom - currCropRect.bottom) * startRatio);

            // The scaled rectangle is still in the rotated frame, so each case rotates it back
            // onto the unrotated bitmap. Angles other than 0, 90, 180 and 270 leave srcCropRect
            // empty.
            switch (rotateDegree) {
                case 0:
                    srcCropRect.set(currCropRectScaled);
                    break;
                case 90:
                    srcCropRect.left = currCropRectScaled.top;
                    srcCropRect.top = bitmapWidth - currCropRectScaled.right;
                    srcCropRect.right = currCropRectScaled.bottom;
                    srcCropRect.bottom = bitmapWidth - currCropRectScaled.left;
                    break;
                case 180:
                    srcCropRect.left = bitmapWidth - currCropRectScaled.right;
                    srcCropRect.top = bitmapHeight - currCropRectScaled.bottom;
                    srcCropRect.right = bitmapWidth - currCropRectScaled.left;
                    srcCropRect.bottom = bitmapHeight - currCropRectScaled.top;
                    break;
                case 270:
                    srcCropRect.left = bitmapHeight - currCropRectScaled.bottom;
                    srcCropRect.top = currCropRectScaled.left;
                    srcCropRect.right = bitmapHeight - currCropRectScaled.top;
                    srcCropRect.bottom = currCropRectScaled.right;
                    break;
            }

            // A negative edge moves the whole rectangle with offsetTo rather than clipping it, so
            // the width and height are kept.
            if (srcCropRect.left < 0 || srcCropRect.top < 0) {
                srcCropRect.offsetTo(srcCropRect.left < 0 ? 0 : srcCropRect.left, srcCropRect.top < 0 ? 0 : srcCropRect.top);
            }

            // Passing a null matrix with filtering copies the region as it is; rotation is not
            // applied to the result.
            mCroppedBitmap = Bitmap.createBitmap(mOriginalBitmap, (int) srcCropRect.left, (int) srcCropRect.top, (int) srcCropRect.width(),
                    (int) srcCropRect.height(), null, true);
        }

        return mCroppedBitmap;
    }

    public static void setListener(ImageEditUtilsListener listener) {
        mListener = listener;
    }

    /**
     * Coalesces requests: an entry with the same effect and request id that is still queued gets
     * the new bitmap and parameter instead of a second entry being added. The request is queued
     * even when no view exists, but a render is only requested when glView is set.
     */
    public synchronized static void requestApplyEffect(int requestId, EffectType effect, Bitmap bitmap, float parameter) {

        boolean newRequest = true;

        if (mProcessingEffectList.size() > 0) {

            synchronized (mProcessingEffectList) {

                for (int i = 0; i < mProcessingEffectList.size(); i++) {

                    if (mProcessingEffectList.get(i) != null && mProcessingEffectList.get(i).mEffectType == effect && mProcessingEffectList.get(i).mRequestId == requestId) {

                        mProcessingEffectList.get(i).mBitmap = bitmap;
                        mProcessingEffectList.get(i).mParameter = parameter;
                        newRequest = false;

                        break;
                    }
                }
            }

        }

        if (newRequest)
            mProcessingEffectList.add(new RequestInfo(requestId, effect, bitmap, parameter));

        if (glView != null) {
            glView.requestRender();
        }
    }

    /**
     * Drops pending requests, including a teardown null queued by recycleEffector, so the render
     * thread then does nothing on its next frame.
     */
    public static void clearApplyEffect() {
        mProcessingEffectList.clear();
    }

    public static void filterChange(int id, int index, Bitmap baseBitmap, float parameter) {

        // Indexes outside 0 to 7 fall back to EffectType.NONE, which returns the source bitmap
        // unchanged.
        EffectType effect = filterConveter(index);

        if (mProcessingEffectList.indexOf(effect) > 0) {
            ImageTouchLock.setLockClick(false, ImageTouchLock.LOCK_ON_LOAD_IMAGE);

        } else {
            // Shows the effect's name as a toast before queuing the request.
            RotatedToast.showToastWithoutRotate(effect.toString());
            requestApplyEffect(id, effect, baseBitmap, parameter);
        }
    }

    public static void filterChange(int id, EffectType effect, Bitmap baseBitmap, float parameter) {
        if (mProcessingEffectList.indexOf(effect) > 0) {
            ImageTouchLock.setLockClick(false, ImageTouchLock.LOCK_ON_LOAD_IMAGE);

        } else {
            RotatedToast.showToastWithoutRotate(effect.toString());
            requestApplyEffect(id, effect, baseBitmap, parameter);
        }

    }
    /**
     * Maps a filter list position to an effect type: positions 0 to 7 map to the listed effects,
     * and any other value gives NONE.
     */
    public static EffectType filterConveter(int index) {
        EffectType effect = EffectType.NONE;
        switch (index) {
            case 0:
                effect = EffectType.NONE;
                break;
            case 1:
                effect = EffectType.AUTOFIX;
                break;
            case 2:
                effect = EffectType.PASSIONATE;
                break;
            case 3:
                effect = EffectType.TEMPERATURE;
                break;
            case 4:
                effect = EffectType.FILLLIGHT;
                break;
            case 5:
                effect = EffectType.VIGNETTE_M;
                break;
            case 6:
                effect = EffectType.SEPIA;
                break;
            case 7:
                effect = EffectType.GRAYSCALE;
                break;
            default:
                break;
        }

        return effect;
    }

    /**
     * Must run on the render thread, because the effect context is taken from the current GL
     * context. Only AUTOFIX, FILLLIGHT, TEMPERATURE, VIGNETTE_M and PASSIONATE use param; the
     * other cases use fixed values.
     */
    private static void initEffect(EffectType effect, float param) {

        if (EditViewData.DEBUG)
            Logger.debug(CLASS_NAME, "initEffect", "mCurrentEffect : " + effect);

        if (mEffectContext == null) {
            mEffectContext = EffectContext.createWithCurrentGlContext();
        }

        EffectFactory effectFactory = mEffectContext.getFactory();

        // Releasing first means at most one request-specific effect exists at a time, even when
        // the same effect type repeats.
        if (mEffect != null) {
            mEffect.release();
            mEffect = null;
        }

        // Built once and reused across requests until a surface recreation or teardown sets them
        // to null.
        if (mFirstEffect == null) {
            mFirstEffect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
            mFirstEffect.setParameter("contrast", 1.2f);
        }

        if (mSecondEffect == null) {
            mSecondEffect = effectFactory.createEffect(EffectFactory.EFFECT_SATURATE);
            mSecondEffect.setParameter("scale", 0.01f);
        }

        switch (effect) {
            case AUTOFIX:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_AUTOFIX);
                mEffect.setParameter("scale", param);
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
                mEffect.setParameter("first_color", Color.DKGRAY);
                mEffect.setParameter("second_color", Color.WHITE);
                break;
            case DUOTONE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_DUOTONE);
                mEffect.setParameter("first_color", 0xFFB58F71);
                mEffect.setParameter("second_color", Color.WHITE);
                break;
            case FILLLIGHT:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
                mEffect.setParameter("strength", param);
                break;
            case FISHEYE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FISHEYE);
                mEffect.setParameter("scale", .5f);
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
                break;
            case ROTATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_ROTATE);
                mEffect.setParameter("angle", 180);
                break;
            case SATURATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SATURATE);
                mEffect.setParameter("scale", .3f);
                break;
            case SEPIA:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SEPIA);
                break;
            case BLUR:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", -.2f);
                break;
            case SHARPEN_L:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", .2f);
                break;
            case SHARPEN_H:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", .5f);
                break;
            case PENCIL:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_SHARPEN);
                mEffect.setParameter("scale", 3f);
                break;
            case TEMPERATURE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_TEMPERATURE);
                mEffect.setParameter("scale", param);
                break;
            case TINT:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_TINT);
                mEffect.setParameter("tint", Color.MAGENTA);
                break;
            case VIGNETTE_L:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", .5f);
                break;
            case VIGNETTE_M:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", param);
                break;
            case VIGNETTE_H:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_VIGNETTE);
                mEffect.setParameter("scale", 1.5f);
                break;
            // The FILLLIGHT effect built here is never applied; it only makes mEffect non-null so
            // applyEffect reaches doEffectIntense.
            case PASSIONATE:
                mEffect = effectFactory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
                mEffect.setParameter("strength", param);
                break;
            // An unhandled type leaves mEffect null, so applyEffect skips it and onDrawFrame
            // passes back the source bitmap.
            default:
                break;
        }
    }

    /**
     * Renderer shared by every view created in initGlView; all of its callbacks run on the
     * GLSurfaceView render thread.
     */
    private static final GLSurfaceView.Renderer mGLrenderer = new GLSurfaceView.Renderer() {
        // Identity of the bitmap already uploaded to texture 0, so repeated requests on the same
        // bitmap skip the upload.
        Bitmap mLatestProcessingBitmap;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (EditViewData.DEBUG)
                Logger.debug(CLASS_NAME, "onSurfaceCreated", "");
            // A new surface comes with a new GL context, so the effect context is recreated
            // against it. Effects built in the previous context cannot be used or released here,
            // so they are dropped and rebuilt on demand.
            mEffect = null;
            mFirstEffect = null;
            mSecondEffect = null;
            mEffectContext = EffectContext.createWithCurrentGlContext();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Passes the surface size to the texture renderer.
            if (mTexRenderer != null) {

                mTexRenderer.updateViewSize(width, height);

            }

        }

        // Handles exactly one queued request per frame and requests another frame while entries
        // remain, so a queue of three takes three frames. The list lock makes the size check and
        // removal one step against callers adding entries.
        @Override
        public void onDrawFrame(GL10 gl) {

            if (EditViewData.DEBUG)
                Logger.debug(CLASS_NAME, "onDrawFrame", "");

            RequestInfo processingRequest = null;

            synchronized (mProcessingEffectList) {
                if (mProcessingEffectList.size() == 0)
                    return;
                processingRequest = mProcessingEffectList.remove(0);
            }

            // A null entry is the teardown signal queued by recycleEffector.
            if (processingRequest == null) {
                // Clear all current Textures:

                GLES20.glDeleteTextures(2, mTextures, 0);
                if (mFirstEffect != null) {
                    mFirstEffect.release();
                    mFirstEffect = null;
                }

                if (mSecondEffect != null) {
                    mSecondEffect.release();
                    mSecondEffect = null;
                }

                // The context is nulled, not released; the next initEffect creates a new one from
                // whatever context is current.
                mEffectContext = null;
                GLES20.glFinish();
                // Forgetting the cached bitmap forces the next request to reinitialize the
                // renderer and upload its bitmap again.
                mLatestProcessingBitmap = null;

            } else {

                // Compared by reference, so a different bitmap object with the same pixels is
                // still uploaded again.
                if (mLatestProcessingBitmap == null || processingRequest.mBitmap != mLatestProcessingBitmap) {

                    mTexRenderer.init();

                    // Upload the new source bitmap
                    loadTextures(processingRequest.mBitmap);

                    mLatestProcessingBitmap = processingRequest.mBitmap;

                }

                Bitmap result = null;

                if (processingRequest.mEffectType != EffectType.NONE) {
                    initEffect(processingRequest.mEffectType, processingRequest.mParameter);
                    applyEffect(processingRequest.mEffectType);
                    // If applyEffect dropped the effect after a failure, the source bitmap is
                    // returned instead of texture 1.
                    result = mEffect != null ? saveTexture(mTextures[1], mImageWidth, mImageHeight) : processingRequest.mBitmap;

                } else {
                    result = processingRequest.mBitmap;
                }

                if (mListener != null) {
                    mListener.setEffectedBitmap(processingRequest.mRequestId, processingRequest.mEffectType, result);
                }

            }

            // Keeps draining the queue, because the view renders only when asked.
            if (mProcessingEffectList.size() > 0) {
                glView.requestRender();
            }

        }
    };

    /**
     * Recreates both texture names on each upload, so texture 1 never keeps output from an earlier
     * bitmap. A null bitmap returns before anything changes, leaving the previous textures and
     * size in place.
     */
    private static void loadTextures(Bitmap bitmap) {

        if (EditViewData.DEBUG)
            Logger.debug(CLASS_NAME, "loadTextures", "begin");

        if (bitmap == null) {

            Logger.debug(CLASS_NAME, "loadTextures", "bitmap is null");
            return;
        }

        // Generate textures
        GLES20.glDeleteTextures(2, mTextures, 0);
        GLES20.glGenTextures(2, mTextures, 0);

        // Load input bitmap
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
        mTexRenderer.updateTextureSize(mImageWidth, mImageHeight);
        if (EditViewData.DEBUG)
            Logger.debug(CLASS_NAME, "loadTextures", "mImageWidth : " + mImageWidth + ", mImageHeight : " + mImageHeight);

        // Upload to texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        // Uploads level 0 of texture 0 with the bitmap's own format and size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // Set texture parameters
        GLToolbox.initTexParams();

    }

    // Contrast followed by a slight saturation pass, used for the PASSIONATE filter
    private static void doEffectIntense(int inputTexId, int width, int height, int outputTexId) {

        if (mFirstEffect != null && mSecondEffect != null) {
            mFirstEffect.apply(inputTexId, width, height, outputTexId);
            // The second pass reads from and writes to the output texture, so the saturation acts
            // on the contrast result.
            mSecondEffect.apply(outputTexId, width, height, outputTexId);
        }

    }

    /**
     * Renders texture 0 into texture 1, using the two cached effects for PASSIONATE and mEffect
     * for all other types.
     */
    private static void applyEffect(EffectType effect) {

        if (EditViewData.DEBUG)
            Logger.debug(CLASS_NAME, "applyEffect", "");

        if (mEffect != null) {
            try {
                if (effect == EffectType.PASSIONATE) {
                    doEffectIntense(mTextures[0], mImageWidth, mImageHeight, mTextures[1]);
                } else {
                    mEffect.apply(mTextures[0], mImageWidth, mImageHeight, mTextures[1]);
                }

            } catch (Exception e) {
                // Failures are printed and the effect is dropped, so the frame completes and the
                // listener receives the source bitmap instead of texture 1.
                e.printStackTrace();
                mEffect.release();
                mEffect = null;
            }

        }

    }

    /**
     * Reads a texture back by attaching it to a temporary framebuffer and reading the pixels as
     * RGBA bytes. Example: 1000x500 needs 1000*500*4 = 2,000,000 bytes, the same layout ARGB_8888
     * copyPixelsFromBuffer expects. The default framebuffer is bound again and the temporary one
     * is deleted before returning.
     */
    public static Bitmap saveTexture(int texture, int width, int height) {

        int[] fb = new int[1];

        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                texture,
                0);
        ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fb, 0);

        return bmp;
    }

    public static GLSurfaceView.Renderer getGLRenderer() {
        return mGLrenderer;
    }

    /**
     * Creates an OpenGL ES 2.0 surface whose config includes a depth buffer. It only renders when
     * requestRender is called. It is added to the root as a 1x1 view, which is enough to host a GL
     * context. Any old queue entries are cleared, so requests made before this call are lost.
     */
    public synchronized static void initGlView(ViewGroup rootView) {

        // GlView 생성
        glView = new GLSurfaceView(SApp.getContext());
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(true);
        
        glView.setRenderer(getGLRenderer());

        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        mProcessingEffectList.clear();

        // root layout에 추가
        rootView.addView(glView, new ViewGroup.LayoutParams(1, 1));
    }

    public synchronized static void recycleEffector(ViewGroup rootView) {

        if (glView == null)
            return;

        // Teardown runs on the render thread through the queue, since GL objects can only be freed
        // there.
        mProcessingEffectList.add(null);
        glView.requestRender();

        // GLSurfaceView instance 삭제
        if (rootView.equals(glView.getParent())) {
            rootView.removeView(glView);

            glView = null;
        }

    }

    /**
     * One queued effect request; the fields are public so requestApplyEffect can update a pending
     * entry in place.
     */
    static class RequestInfo {

        public int mRequestId;
        public EffectType mEffectType;
        public Bitmap mBitmap;
        public float mParameter;

        public RequestInfo(int requestId, EffectType effectType, Bitmap bitmap, Float parameter) {
            this.mRequestId = requestId;
            this.mEffectType = effectType;
            this.mBitmap = bitmap;
            this.mParameter = parameter;
        }

    }

    /**
     * Receives each result with the request id and effect type it was queued with; the bitmap is
     * either new from saveTexture or the caller's own source bitmap.
     */
    public interface ImageEditUtilsListener {
        public abstract void setEffectedBitmap(int requestId, EffectType currentEffect, Bitmap effectedBitmap);
    }

}
