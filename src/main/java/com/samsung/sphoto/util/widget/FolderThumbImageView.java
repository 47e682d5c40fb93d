/*
 * Shows a folder thumbnail rotated about the view centre by a stored angle in degrees, and serves
 * as an image-loading target through OnLoadImageListener by setting and returning its drawable.
 * Making the view invisible or gone drops the drawable, so the loader has to supply it again once
 * the view is shown.
 */
package com.samsung.sphoto.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.samsung.sphoto.decoder.Wrapper.OnLoadImageListener;

/**
 * Custom ImageView for Thumbnail Image Rotation of FolderItemView
 */
public class FolderThumbImageView extends ImageView implements OnLoadImageListener {
    private static final String CLASS_NAME = "FolderThumbImageView";

    private int mRotation;
    private int mCacheSize;

    public FolderThumbImageView(Context context) {
        super(context);
    }

    public FolderThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCurrentColumn(int column) {
        mCacheSize = column;
    }

    @Override
    public void setDrawableWrapper(Drawable drawableWrapper) {
        setImageDrawable(drawableWrapper);
    }

    @Override
    public Drawable getDrawableWrapper() {
        return getDrawable();
    }

    /*
    * 썸네일 이미지에 대한 회전 정보를 가진다. 화면 출력시 회전을 적용한다.
    * */
    public void setImageRotation(int rotation) {
        // No invalidate is called here, so the new angle appears only at the next redraw.
        mRotation = rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore confine the rotation to this draw; e.g. 90 on a 200x100 view turns
        // about (100,50).
        canvas.save();
        canvas.rotate(mRotation, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // 보이지 않게 되면 이미지를 해제한다.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            // The drawable is cleared after the visibility change itself has been applied.
            setImageDrawable(null);
        }
    }
}
