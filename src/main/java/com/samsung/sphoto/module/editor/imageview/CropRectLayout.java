/*
 * Draws the crop overlay above the edited image: a shaded area outside the crop rectangle and a
 * one-pixel outline around it. init() sizes the view and precomputes one centred, aspect-fitted
 * rectangle per ratio index into mCropRectArray. setCropMode() picks one of those rectangles and
 * notifies the listener. onImageMove() keeps the image bounds current so onDraw() can shade the
 * image area that lies outside the crop.
 */
package com.samsung.sphoto.module.editor.imageview;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.util.DpValues;

public class CropRectLayout extends View {


    /**
     * Ratio indexes into both ratios and mCropRectArray. Values 0 to 8 match EditViewData's
     * constants, and CROP_Screen adds a tenth.
     */
    public static final int            CROP_FREE      = 0;
    public static final int            CROP_ORIG      = 1;
    public static final int            CROP_9TO16     = 2;
    public static final int            CROP_2TO3      = 3;
    public static final int            CROP_3TO4      = 4;
    public static final int            CROP_1TO1      = 5;
    public static final int            CROP_4TO3      = 6;
    public static final int            CROP_3TO2      = 7;
    public static final int            CROP_16TO9     = 8;
    public static final int            CROP_Screen     = 9;

    public static final int CROP_RATIO_COUNT = 10;

    private Context mContext = null;

    /**
     * EditViewData.CROP_MODE is 1, so the starting mode equals CROP_ORIG. mCropRect stays null
     * until setCropMode runs, and onDraw reads it, so a mode must be set before the first draw.
     */
    private int mCropmode = EditViewData.CROP_MODE;
    private RectF[] mCropRectArray = null;
    private float           minRatioForCrop = 1;

    /**
     * Width-to-height ratios indexed by the CROP_* constants. The CROP_Screen entry is read from
     * the display metrics when the view is constructed.
     */
    private final float[] ratios = {
            1, // CROP_FREE
            0, // CROP_ORIG (set in init)
            9f/ 16f, // CROP_9TO16
            2f / 3f, // CROP_2TO3
            3f / 4f, // CROP_3TO4
            1, // CROP_1TO1
            4f / 3f, // CROP_4TO3
            3f / 2f, // CROP_3TO2
            16f / 9f, // CROP_16TO9
            ((float)SApp.getContext().getResources().getDisplayMetrics().widthPixels) / ((float)SApp.getContext().getResources().getDisplayMetrics().heightPixels)  // CROP_Screen
    };

    // tracking variables.
    private RectF                   mCropRect     = null;
    private RectF                   mImageRect     = null;
    private RectF                   mTempRect   = new RectF();
    private int                     mViewHeight = 0;
    private int                     mViewWidth  = 0;

    // painter
    private Paint               mRectPaint      = null;
    private Paint               mLinePaint      = null;

    private OnChangeCropRectListener mListener = null;

    /**
     * Called from setCropMode with the rectangle just selected.
     */
    public interface  OnChangeCropRectListener {
        void onChangeCropRect(RectF rect);
    }

    public CropRectLayout(Context context) {
        super(context);
        mContext = context;
    }

    public void setCropRectListener(OnChangeCropRectListener listener)    { mListener = listener;}

    /**
     * Must run before setCropMode, which indexes mCropRectArray, and before onDraw, which uses
     * mImageRect and both paints.
     */
    public void init(int surfaceWidth, int surfaceHeight, float bmpRatio, RectF imageRect) {
        mViewWidth  = surfaceWidth;
        mViewHeight = surfaceHeight;

        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setColor(mContext.getResources().getColor(R.color.crop_rect_disabled));
        // Inner blur of radius 100 softens the inside edges of the shaded strips.
        BlurMaskFilter bmf = new BlurMaskFilter(100, BlurMaskFilter.Blur.INNER);
        mRectPaint.setMaskFilter(bmf);

        // re-init painters
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // The theme index saved in preferences (default 0) selects a row of THEME_COLORS. The
        // outline takes that row's element 4.
        int color = AppPreference.getInstance().get("setting_color_theme", 0);
        mLinePaint.setColor(ModelUtil.THEME_COLORS[color][4]);
        mLinePaint.setStrokeWidth(DpValues.get(1));


        // Must come before initializeCropRects, because the CROP_ORIG rectangle is computed from
        // this ratio.
        ratios[CROP_ORIG] = bmpRatio;
        initializeCropRects();
        mImageRect = imageRect;
    }

    public void setCropMode(int mode) {
        mCropmode = mode;
        // The rectangle is the shared instance in mCropRectArray, not a copy.
        mCropRect = mCropRectArray[mCropmode];
        if(mListener!=null)
            mListener.onChangeCropRect(mCropRect);

        invalidate();
    }

    public int getCropMode() {
        return mCropmode;
    }

    /**
     * Fits the largest rectangle of the ratio inside the view minus the shadow band top and bottom
     * and CROP_MARGIN on every side, then centres it. Example: 1000x1200 view, shadow 10, margin
     * 50 gives viewHeight 1180, maxWidth 900, maxHeight 1080. For 1:1, width 1080 > 900, so it
     * spans full width: height 900, top 150, bottom 1050, left 50, right 950. For 9:16, width
     * 607.5 fits: top 60, bottom 1140, left 196.25, right 803.75.
     */
    private void setCalculatedCropRect(int ratioIndex) {
        int topBottomLimit      = (int)mContext.getResources().getDimension(R.dimen.actionbar_shadow);
        int CROP_MARGIN    = ((int)mContext.getResources().getDimension(R.dimen.actionbar_height) + (int)mContext.getResources().getDimension(R.dimen.margin_crop_rect))/2;

        int viewHeight      = mViewHeight - topBottomLimit * 2;
        int viewWidth       = mViewWidth;

        int maxCanvasWidth  = viewWidth - CROP_MARGIN * 2;
        int maxCanvasHeight = viewHeight - CROP_MARGIN * 2;

        float top = 0, bottom = 0, left = 0, right = 0;

        float maxHeight           = maxCanvasHeight;
        float maxWidth            = maxCanvasWidth;

        float width             = maxHeight * ratios[ratioIndex];
        float height            = maxWidth / ratios[ratioIndex];

        // A height-limited fit: the rectangle uses the full available height and is centred
        // horizontally.
        if (width <= maxWidth) {
            top     = topBottomLimit + CROP_MARGIN;
            bottom  = viewHeight - top + topBottomLimit*2;
            left    = (viewWidth - width) / 2;
            right   = viewWidth - left;
        } else {
            top     = (viewHeight - height) / 2 + topBottomLimit;
            bottom  = viewHeight - top + topBottomLimit*2;
            left    = CROP_MARGIN;
            right   = viewWidth - left;

        }
        mCropRectArray[ratioIndex] = new RectF(left, top, right, bottom);
    }

    /**
     * The null check means rectangles are computed only on the first init. Later init calls with
     * new sizes or bitmap ratios keep the first set.
     */
    private void initializeCropRects() {
        if (mCropRectArray == null) {
            mCropRectArray = new RectF[CROP_RATIO_COUNT];

            for(int i = 0; i < CROP_RATIO_COUNT; i++) {
                setCalculatedCropRect(i);
            }
        }
    }

    /**
     * Stores the image's current on-screen bounds and redraws, so the shading follows the image
     * while it moves.
     */
    public void onImageMove(RectF iRect) {
        mImageRect = iRect;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {

        /** draw rects */

        mTempRect.set(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top);
        // Four strips cover the image outside the crop. Above and below span the image's full
        // width; left and right span only the crop's height, so the corners are not painted twice.
        canvas.drawRect(mTempRect, mRectPaint);
        mTempRect.set(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom);
        canvas.drawRect(mTempRect, mRectPaint);
        mTempRect.set(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom);
        canvas.drawRect(mTempRect, mRectPaint);
        mTempRect.set(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom);
        canvas.drawRect(mTempRect, mRectPaint);

        // With both offsets at zero, the outline sits exactly on the crop rectangle.
        float dx = 0, dy = 0;
        mTempRect.set(mCropRect.left + dx, mCropRect.top + dy, mCropRect.right - dx, mCropRect.bottom - dy);

        canvas.drawRect(mTempRect, mLinePaint);
    }

    /**
     * Returns the stored instance, so changes made by a caller change what onDraw and later
     * setCropMode calls see.
     */
    public RectF getCropRect() {
        return mCropRect;
    }
}
