/*
 * Full-screen overlay that animates a cached thumbnail bitmap from one screen rectangle to
 * another, with an optional play button and lock badge on top. startAnimation sizes and places the
 * helper container at the start rectangle and builds the first image matrix. It then runs one
 * ValueAnimator, and each frame resizes the container, rebuilds the matrix and moves the
 * container. The overlay becomes visible when the animation starts, and is hidden and cleared on
 * end or cancel before the caller's listener hears of it. mMatrix, mAnimationFrom and mAnimationTo
 * are shared between setup and every frame update, so a second animation started on the same view
 * overwrites them.
 */
package com.samsung.sphoto.module.animator;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.interpolater.SineInOut90;

public class FakeView extends FrameLayout {
    private final static String CLASS_NAME = "FakeView";

    /**
     * Only MODE_EDIT_EXIT sizes the container from the swapped image size and animates rotation.
     * MODE_ENTER picks the small starting size for the play button, and any other mode picks the
     * large one.
     */
    public final static int MODE_ENTER = 0;
    public final static int MODE_EXIT = 1;
    public final static int MODE_EDIT_EXIT = 2;

    private static int DURATION = 333;

    private ViewGroup mHelperViewParent;
    private ImageView mHelperView;
    private View mVideoPlayButton;
    private View mLockedView;

    private final Matrix mMatrix = new Matrix();
    private final RectF mAnimationFrom = new RectF();
    private final RectF mAnimationTo = new RectF();

    private static FrameLayout mFakeViewLayout;

    public FakeView(Context context) {
        super(context);
        init(context);
    }

    public FakeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FakeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called from every constructor, so the helper children exist before startAnimation looks them
     * up. The touch listener returns true, so the overlay swallows touches even while it is
     * invisible.
     */
    private void init(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fr_animation_helper, this);
        mHelperViewParent = (ViewGroup) findViewById(R.id.helper_parent);
        mHelperView = (ImageView) findViewById(R.id.helper_image_view);
        mVideoPlayButton = findViewById(R.id.helper_video_play);
        mLockedView = findViewById(R.id.helper_image_locked_view);
        mLockedView.setVisibility(View.INVISIBLE);
        // Consume all touch events to prevent from dispatching them to the
        // views behind.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Returns without touching any view or calling the listener if path, from or to is null.
     * rotation only feeds the matrix helper, while the device orientation drives the animated
     * rotation and the size swap.
     */
    public void startAnimation(final String path, final boolean isVideo,
            final int animationMode, final RectF from, final RectF to, 
            final int rotation,
            final int duration,
            final Animator.AnimatorListener listener) {
        if (path == null || from == null || to == null) {
            return;
        }

        // The casts truncate, so a 120.7 px wide start box gives a 120 px container.
        final int oldWidth = (int) from.width();
        final int oldHeight = (int) from.height();
        mHelperViewParent.getLayoutParams().width = oldWidth;
        mHelperViewParent.getLayoutParams().height = oldHeight;
        mHelperViewParent.requestLayout();

        int orientation = ActivityOrientation.getInstance().getOrientation();

        int valueRot = 0;
        // Maps 270 to -90 so the rotation runs 0 to -90 instead of 0 to 270. Any other value is
        // used as is.
        if( orientation == 270 ) {
            orientation = -90;
        }
        
        valueRot = orientation;
        mVideoPlayButton.setRotation(valueRot);

        // Scale is reset to 1 before the new size applies, so earlier runs leave nothing behind.
        // In enter mode, a 40 px thumbnail size and an 80 px card button size give a start size of
        // 40 and a scale of 2, so the button grows to 80. Other modes use the reverse ratio, 0.5,
        // so it shrinks from 80 to 40.
        mVideoPlayButton.setScaleX(1.0f);
        mVideoPlayButton.setScaleY(1.0f);
        ViewGroup.LayoutParams fromParams = mVideoPlayButton.getLayoutParams();
        fromParams.height = fromParams.width = (int) (animationMode == FakeView.MODE_ENTER ? getContext().getResources().getDimension(R.dimen.thumbnail_cam_height) : getContext()
                .getResources().getDimension(R.dimen.cardview_center_button_size));
        mVideoPlayButton.requestLayout();
        float scale = animationMode == FakeView.MODE_ENTER ? getContext().getResources().getDimension(R.dimen.cardview_center_button_size)
                / getContext().getResources().getDimension(R.dimen.thumbnail_cam_height) : getContext().getResources().getDimension(R.dimen.thumbnail_cam_height)
                / getContext().getResources().getDimension(R.dimen.cardview_center_button_size);
        mVideoPlayButton.animate().setDuration(duration).setInterpolator(new SineInOut90()).scaleX(scale).scaleY(scale);

        // The drawable comes only from the cache. If it is missing, d is null, mAnimationFrom
        // becomes 0×0 and the image view shows nothing. Otherwise alpha is forced to fully opaque.
        BitmapDrawable d = ImageFetcher.getInstance(getContext()).getBitmapFromCache(path, 1);
        if (d != null) 
            d.setAlpha(255);

        // The lock badge is shown only when the photo is found and isLockedByFingerprint is true.
        // Otherwise it is hidden.
        Photo photo = PhotoManager.getInstance().getAllAlbum().getPhoto(path);
        if (photo != null && photo.isLockedByFingerprint())
        {
            findViewById(R.id.helper_image_locked_view).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.helper_image_locked_view).setVisibility(View.INVISIBLE);
        
        // The destination box is the container at its start size, placed at the origin. The source
        // box is the bitmap's intrinsic size. The helper fills matrix from these two boxes and
        // rotation, and the same steps repeat every frame.
        mAnimationTo.set(0.0f, 0.0f, from.width(), from.height());
        mAnimationFrom
        .set(0.0f, 0.0f, d == null ? 0.0f : d.getIntrinsicWidth(), 
             d == null ? 0.0f : d.getIntrinsicHeight());

        Matrix matrix = mMatrix;
        matrix.reset();

        Utils.considerExactOrientatitonCenterCrop(matrix, mAnimationFrom,
                mAnimationTo, rotation);

        mHelperView.setImageMatrix(matrix);
        mHelperView.setImageDrawable(d);

        // Pivot (0,0) makes any rotation or scale turn about the top-left corner until an
        // edit-exit frame moves the pivot to the centre.
        mHelperViewParent.setX(from.left);
        mHelperViewParent.setY(from.top);

        mHelperViewParent.setPivotX(0);
        mHelperViewParent.setPivotY(0);

        float offsetRectWidth = 0;
        float offsetRectHeight = 0;

        // In edit exit at 90 or -90, the container ends with swapped sides and is rotated about
        // its centre, so its x/y are shifted to keep that centre on the centre of to. Take to =
        // (0,0,1000,600): the offsets are +200 and -200, so the container ends at (200,-200) with
        // size 600×1000. Its centre, (500,300), is the centre of to.
        if (animationMode == FakeView.MODE_EDIT_EXIT
                && ((orientation % 180) != 0)) {

            offsetRectWidth = -(to.height() - to.width()) * 0.5f;
            offsetRectHeight = -(to.width() - to.height()) * 0.5f;
        }

        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("x",
                from.left, to.left + offsetRectWidth);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("y", from.top,
                to.top + offsetRectHeight);
        PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("width",
                from.width(), to.width());
        PropertyValuesHolder pvh4 = PropertyValuesHolder.ofFloat("height",
                from.height(), to.height());
        // The end width and height swap when orientation is 90 or -90, so the content fills to
        // once it is rotated.
        PropertyValuesHolder pvh5 = PropertyValuesHolder
                .ofFloat("imageWidth", from.width(),
                        (orientation % 180) == 0 ? to.width() : to.height());
        PropertyValuesHolder pvh6 = PropertyValuesHolder.ofFloat(
                "imageHeight", from.height(),
                (orientation % 180) == 0 ? to.height() : to.width());
        // Read only in edit exit, where it becomes the container's rotation.
        PropertyValuesHolder pvh7 = PropertyValuesHolder.ofFloat(
                "imageRotation", 0, orientation);

        ValueAnimator translationAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1, pvh2, pvh3, pvh4, pvh5, pvh6, pvh7);

        translationAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float x = (Float) animation.getAnimatedValue("x");
                        float y = (Float) animation.getAnimatedValue("y");
                        float w = (Float) animation.getAnimatedValue("width");
                        float h = (Float) animation.getAnimatedValue("height");
                        float iw = (Float) animation.getAnimatedValue("imageWidth");
                        float ih = (Float) animation.getAnimatedValue("imageHeight");
                        float ir = (Float) animation.getAnimatedValue("imageRotation");

                        ViewGroup.LayoutParams mHelperViewParams = mHelperViewParent.getLayoutParams();
                        // Edit exit sizes the container from the swapped image size, and the other
                        // modes use the plain width/height. setLayoutParams triggers the relayout
                        // for this frame.
                        mHelperViewParams.width = Math.round(animationMode == FakeView.MODE_EDIT_EXIT ? iw : w);
                        mHelperViewParams.height = Math.round(animationMode == FakeView.MODE_EDIT_EXIT ? ih : h);
                        mHelperViewParent.setLayoutParams(mHelperViewParams);

                        // Reads back the drawable set at start. It can be null, which gives a 0×0
                        // source box.
                        BitmapDrawable d = (BitmapDrawable) mHelperView.getDrawable();
                        if (d != null) 
                            d.setAlpha((int) (255)); 

                        // Rebuilding the matrix against the current box keeps the bitmap fitted as
                        // the container grows or shrinks, instead of keeping the start-size
                        // mapping.
                        mAnimationTo.set(0.0f, 0.0f, 
                                         animationMode == FakeView.MODE_EDIT_EXIT ? iw : w,
                                         animationMode == FakeView.MODE_EDIT_EXIT ? ih : h);
                        mAnimationFrom
                                .set(0.0f, 0.0f, d == null ? 0.0f : d.getIntrinsicWidth(), d == null ? 0.0f : d.getIntrinsicHeight());

                        Matrix matrix = mMatrix;
                        matrix.reset();

                        Utils.considerExactOrientatitonCenterCrop(matrix, mAnimationFrom, mAnimationTo, rotation);
                        mHelperView.setImageMatrix(matrix);

                        if (animationMode == FakeView.MODE_EDIT_EXIT) {
                            // rotate
                            float trueRotateX = iw * 0.5f;
                            float trueRotateY = ih * 0.5f;
                            double trueMovedX = trueRotateX * Math.cos(mHelperView.getRotation()) + trueRotateY * Math.sin(mHelperView.getRotation());
                            double trueMovedY = -trueRotateX * Math.sin(mHelperView.getRotation()) + trueRotateY * Math.cos(mHelperView.getRotation());
                            // The pivot moves to the current centre before rotating, so the box
                            // turns in place, and the offsets from setup line that centre up with
                            // to.
                            mHelperViewParent.setPivotX(iw * 0.5f);
                            mHelperViewParent.setPivotY(ih * 0.5f);
                            mHelperViewParent.setRotation(ir);
                        }

                        // Position is set last in every mode, after size and rotation.
                        mHelperViewParent.setX(x);
                        mHelperViewParent.setY(y);
                    }
                });

        // Wraps the caller's listener so this view's own state is set before each callback is
        // forwarded. The play button is shown only for video.
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mVideoPlayButton.setVisibility(isVideo ? VISIBLE : INVISIBLE);
                setVisibility(View.VISIBLE);

                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel run the same cleanup. They undo rotation and scale, hide the
                // overlay, and drop the matrix and drawable so the image view no longer holds the
                // bitmap. Only then do they forward to the caller.
                mHelperViewParent.setScaleX(1f);
                mHelperViewParent.setScaleY(1f);
                mHelperViewParent.setRotation(0);
                setVisibility(View.INVISIBLE);

                mHelperView.setImageMatrix(null);
                mHelperView.setImageDrawable(null);

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mHelperViewParent.setScaleX(1f);
                mHelperViewParent.setScaleY(1f);
                mHelperViewParent.setRotation(0);
                setVisibility(View.INVISIBLE);

                mHelperView.setImageMatrix(null);
                mHelperView.setImageDrawable(null);

                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });

        // Uses the same duration and SineInOut90 interpolator as the play-button animation, so the
        // two move in step.
        translationAnimator.setDuration(duration);
        translationAnimator.setInterpolator(new SineInOut90());
        
        translationAnimator.start();
        
    }
}
