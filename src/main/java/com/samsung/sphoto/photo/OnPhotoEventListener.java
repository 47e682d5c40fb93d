/*
 * Callback contract for photo views: photo actions carry a file path and rectangle and return a
 * boolean, card view actions only a path.
 */
package com.samsung.sphoto.photo;

import android.graphics.RectF;

public interface OnPhotoEventListener {

    public enum PhotoAction {
        NONE, ACTION_CARD_MODE, ACTION_EDITOR, ACTION_ENTER_THUMB_MODE
    }

    public boolean onPhotoEvent(PhotoAction action, String filePath, RectF rect);

    public enum CardViewAction {
        NONE, ENTER, ENTER_VIDEO_DOUBLE_TAP, EXIT, EXIT_LONG_KEY
    }

    public void onCardViewEvent(CardViewAction action, String filePath);

}
