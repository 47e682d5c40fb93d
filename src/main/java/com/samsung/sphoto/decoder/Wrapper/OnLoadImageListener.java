/*
 * Callback contract for reading and replacing a drawable and passing a column index.
 */
package com.samsung.sphoto.decoder.Wrapper;

import android.graphics.drawable.Drawable;

public interface OnLoadImageListener {
    Drawable getDrawableWrapper();
    void setDrawableWrapper(Drawable drawable);
    void setCurrentColumn(int column);
}
