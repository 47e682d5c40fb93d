/*
 * Builds and caches drawables for icon resources, recolors them, and hands out morphing animations
 * cached per view. Drawables are loaded on demand, either plainly or as SprDrawable, and kept in a
 * process-wide map by resource id, so later lookups and the tinting calls all act on the same
 * shared instance. Animation drawables are cached per view in a two-slot array indexed by OFF and
 * ON. Each view's pair of resource ids is fixed the first time that view asks for an animation.
 * The view-keyed static maps keep their views until destroy or
 * clearMorphingAnimationDrawablesCache empties them.
 */
package com.samsung.sphoto.util.icon;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.android.spr.drawable.SprMorphingAnimationDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class IconFactory {

    /**
     * Type codes that tell the loaders how to decode a resource; on a cache miss, any other value
     * loads nothing and yields null.
     */
    public static final int DRAWBLE_TYPE_NONE = 0;
    public static final int DRAWBLE_TYPE_SPR = 1;

    /**
     * Slot indices into the two-element arrays of IconOnOffSet and IconAnimationDrawables, also
     * passed as the onOff argument.
     */
    public static final int OFF = 0;
    public static final int ON = 1;

    /**
     * Keyed by resource id alone: the type argument only matters on a miss, so a resource first
     * loaded as one type is returned as that type afterwards.
     */
    private static ConcurrentHashMap<Integer, Drawable> mDrawableMap = new ConcurrentHashMap<Integer, Drawable>();

    /**
     * Off/on id pair recorded on a view's first animation request; later calls for the same view
     * with different ids still use the recorded pair.
     */
    private static HashMap<View, IconOnOffSet> mIdMap = new HashMap<View, IconOnOffSet>();
    private static HashMap<View, IconDrawables> mDrawables = new HashMap<View, IconDrawables>();
    private static HashMap<View, IconAnimationDrawables> mAnimationDrawables = new HashMap<View, IconAnimationDrawables>();

    /**
     * Returns the cached instance when present, otherwise loads by type and caches the result. The
     * instance is shared, so a color filter set on it shows everywhere it is used.
     */
    public static Drawable getDrawableForResource(int resourceId, int drawbleType) {
        Drawable drawble = mDrawableMap.get(resourceId);

        if (drawble == null) {
            switch (drawbleType) {
                case DRAWBLE_TYPE_NONE:
                    drawble = SApp.getContext().getResources().getDrawable(resourceId);
                    break;
                case DRAWBLE_TYPE_SPR:
                    drawble = SprDrawable.createFromResourceStream(SApp.getContext().getResources(),
                            resourceId);
                    break;
            }
        }

        if (drawble != null) {
            mDrawableMap.put(resourceId, drawble);
        }

        return drawble;
    }

    /**
     * Reuses the bitmap already backing a BitmapDrawable instead of drawing, so callers that
     * modify the result must copy it first; other drawables are rendered at their intrinsic size
     * onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a plain color, report -1, so they get a 1x1
        // bitmap filled by drawing into it.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
                                                                         // will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, or the drawable draws at whatever bounds it last had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Replaces every pixel whose red, green and blue differ with newColor, newColor's alpha
     * included, and keeps gray pixels (where R == G == B) with their own alpha. For example,
     * 0xFFFF0000 becomes newColor, while 0x80FFFFFF stays. It works in place, so the bitmap must
     * be mutable.
     */
    public static Bitmap filterBitmapIgnoreWhite(Bitmap myBitmap, int newColor) {
        int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];
        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(),
                myBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++) {
            if (!(Color.red(allpixels[i]) == Color.green(allpixels[i]) && Color.green(allpixels[i]) == Color
                    .blue(allpixels[i]))) {
                allpixels[i] = newColor;
            }
        }

        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(),
                myBitmap.getHeight());
        return myBitmap;
    }

    /**
     * Unlike getDrawableForResource, this replaces the cache entry with a recolored
     * BitmapDrawable, so later lookups of this id return the flattened bitmap. colorId is used
     * directly as an ARGB value, and a second call recolors the already recolored bitmap.
     */
    public static void setColorIgnoreWhiteForDrawable(int resourceId, int drawbleType, int colorId) {
        Drawable drawble = mDrawableMap.get(resourceId);

        if (drawble == null) {
            switch (drawbleType) {
                case DRAWBLE_TYPE_NONE:
                    drawble = SApp.getContext().getResources().getDrawable(resourceId);
                    break;
                case DRAWBLE_TYPE_SPR:
                    drawble = SprDrawable.createFromResourceStream(SApp.getContext().getResources(),
                            resourceId);
                    break;
            }
        }

        if (drawble != null) {
            // The copy is mutable, as filterBitmapIgnoreWhite needs, and keeps a BitmapDrawable's
            // own bitmap untouched, since drawableToBitmap may return that bitmap directly.
            mDrawableMap.put(
                    resourceId,
                    new BitmapDrawable(SApp.getContext().getResources(), filterBitmapIgnoreWhite(
                            drawableToBitmap(drawble).copy(Bitmap.Config.ARGB_8888, true), colorId)));
        }
    }

    /**
     * Tints the shared cached instance, so every view showing this resource id changes color;
     * SRC_ATOP keeps the icon's alpha shape and paints the color over it.
     */
    public static void setColorForDrawable(int resourceId, int drawbleType, int colorId) {
        Drawable drawble = getDrawableForResource(resourceId, drawbleType);
        if (drawble != null) {
            drawble.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returns null when isSprAnimationAvail is false. On a cache miss it morphs from the opposite
     * state's resource to the requested one; for example, onOff ON morphs id[OFF] into id[ON]. The
     * view with id btn_time_sort gets a direction-specific animation type, and every other view
     * gets the shared type.
     */
    public static SprMorphingAnimationDrawable getAnimationDrawable(View key, int onOff,
            int resourceOnId, int resourceOffId) {

        SprMorphingAnimationDrawable drawable = null;
        if (!isSprAnimationAvail()) {
            drawable = null;
        } else {

            // Makes sure the per-view slot array exists before it is indexed below.
            IconAnimationDrawables drawables = mAnimationDrawables.get(key);
            if (drawables == null) {
                mAnimationDrawables.put(key, new IconAnimationDrawables());
            }

            drawable = mAnimationDrawables.get(key).drawables[onOff];
            if (drawable == null) {
                int startId = OFF;
                int endId = ON;

                if (onOff == ON) {
                    startId = OFF;
                    endId = ON;
                } else {
                    startId = ON;
                    endId = OFF;
                }

                int animationType = getIconAnimationType();
                if (key.getId() == R.id.btn_time_sort) {
                    animationType = getIconAnimationTypeForSort(onOff);
                }
                IconOnOffSet onOffSet = mIdMap.get(key);
                if (onOffSet == null) {
                    onOffSet = new IconOnOffSet(resourceOffId, resourceOnId);
                    mIdMap.put(key, onOffSet);
                }

                // mutate gives this drawable its own state, so its color filter and duration don't
                // spread to other drawables built from the same resources.
                drawable = (SprMorphingAnimationDrawable) new SprMorphingAnimationDrawable(
                        SApp.getContext().getResources(), onOffSet.id[startId],
                        onOffSet.id[endId], animationType).mutate();

                mAnimationDrawables.get(key).drawables[onOff] = drawable;
                drawable.setDuration(getAnimShortDuration());
            }
        }
        return drawable;
    }

    /**
     * Tints the cached instance on each call, so the last color passed wins for that view and
     * direction.
     */
    public static SprMorphingAnimationDrawable getAnimationDrawableWithColor(View key, int onOff,
            int resourceOnId, int resourceOffId, int colorId) {

        SprMorphingAnimationDrawable drawable = getAnimationDrawable(key, onOff, resourceOnId,
                resourceOffId);

        drawable.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    /**
     * Drops only the animation cache; the id pairs in mIdMap survive, so a view keeps its first
     * ids even after this call.
     */
    public static void clearMorphingAnimationDrawablesCache() {
        if (mAnimationDrawables != null) {
            mAnimationDrawables.clear();
        }
    }

    /**
     * Empties the view-keyed maps but not the resource-id cache, so tinted and recolored drawables
     * persist.
     */
    public static void destroy() {
        mIdMap.clear();
        mDrawables.clear();
        mAnimationDrawables.clear();
    }

    /**
     * Value passed to setDuration on each newly created morphing drawable.
     */
    public static int getAnimShortDuration() {
        return 400;
    }

    /**
     * Animation type for every view except btn_time_sort.
     */
    public static int getIconAnimationType() {
        return 1792;
    }

    /**
     * Type for btn_time_sort, chosen by direction: OFF and ON each get their own value.
     */
    public static int getIconAnimationTypeForSort(int onoff) {
        if (onoff == OFF) {
            return 512;
        } else {
            return 256;
        }
    }

    /**
     * View.setBackground exists only from API 16; older releases use setBackgroundDrawable, and
     * the annotation silences the lint check on the newer call.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View target, Drawable img) {
        if (Build.VERSION.SDK_INT < 16) {
            target.setBackgroundDrawable(img);
        } else {
            target.setBackground(img);
        }
    }

    /**
     * The constructor takes the off id first, matching the OFF and ON slot order.
     */
    private static class IconOnOffSet {
        public int[] id = new int[2];

        public IconOnOffSet(int resourceOffId, int onResourceId) {
            id[OFF] = resourceOffId;
            id[ON] = onResourceId;
        }
    }

    private static class IconDrawables {
        public SprDrawable[] drawables = new SprDrawable[2];

        public IconDrawables() {
        }
    }

    /**
     * Slot OFF caches the morph toward off, and slot ON the morph toward on.
     */
    private static class IconAnimationDrawables {
        public SprMorphingAnimationDrawable[] drawables = new SprMorphingAnimationDrawable[2];

        public IconAnimationDrawables() {
        }
    }

    /**
     * When this is false, getAnimationDrawable returns null, and SprButton falls back to static
     * icons.
     */
    public static boolean isSprAnimationAvail() {
        return Utils.hasKitKat();
    }
}
