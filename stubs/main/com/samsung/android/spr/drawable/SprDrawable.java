// Stands in for the vendor vector renderer's SprDrawable (com.samsung.android.spr.drawable): the
// resource is loaded as the ordinary drawable the resources provide, held as the single layer, so
// tint, state, size and getConstantState() are those of that drawable.
package com.samsung.android.spr.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class SprDrawable extends LayerDrawable {
    SprDrawable(Drawable drawable) {
        super(new Drawable[] {drawable});
    }

    public static SprDrawable createFromResourceStream(Resources res, int resId) {
        return new SprDrawable(res.getDrawable(resId, null));
    }
}
