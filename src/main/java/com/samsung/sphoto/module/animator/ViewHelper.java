/*
 * Static pass-throughs that forward one value to the matching android.view.View property, or for
 * getX read it back, so callers set alpha, translation, scale, pivot, rotation or position through
 * one class; none keeps state, checks the view for null or alters the value.
 */
package com.samsung.sphoto.module.animator;

import android.view.View;

/**
 * Static setters and getters of the animated View properties.
 */
public class ViewHelper {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setTranslationX(View view, float x) {
        view.setTranslationX(x);
    }

    public static void setTranslationY(View view, float y) {
        view.setTranslationY(y);
    }

    public static void setScaleX(View view, float scale) {
        view.setScaleX(scale);
    }

    public static void setScaleY(View view, float scale) {
        view.setScaleY(scale);
    }

    public static void setPivotX(View view, float x) {
        view.setPivotX(x);
    }

    public static void setPivotY(View view, float y) {
        view.setPivotY(y);
    }

    public static void setRotation(View view, float rotation) {
        view.setRotation(rotation);
    }

    /**
     * View.setX places the left edge at an absolute position by setting translationX to x minus
     * the view's left, unlike setTranslationX, which sets the offset alone.
     */
    public static void setX(View view, float x) {
        view.setX(x);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
