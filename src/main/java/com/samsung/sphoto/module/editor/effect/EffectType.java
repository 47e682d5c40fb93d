/*
 * Maps each editor effect constant to the label shown for it. Paired strength variants such as
 * CONTRAST_L and CONTRAST_H share one label, and any constant without a branch returns an empty
 * string.
 */
package com.samsung.sphoto.module.editor.effect;

public enum EffectType {
    AUTOFIX,
    NONE,
    DIMNESS,
    BRIGHTNESS,
    BW,
    FILLLIGHT,
    SATURATE,
    BLUR,
    SHARPEN_L,
    SHARPEN_H,
    PENCIL,
    TEMPERATURE,
    CROSSPROCESS,
    VIGNETTE_L,
    VIGNETTE_M,
    VIGNETTE_H,
    LOMOISH,
    SEPIA,
    GRAYSCALE,
    NEGATIVE,
    CONTRAST_L,
    CONTRAST_H,
    POSTERIZE,
    ROTATE,
    DOCUMENTARY,
    LGRAY,
    DUOTONE,
    FISHEYE,
    FLIPVERT,
    FLIPHOR,
    GRAIN,
    TINT,
    PASSIONATE,;
    @Override
    public String toString() {
        // Stays "" unless a branch below matches. Constants such as DIMNESS, PENCIL or NEGATIVE
        // have no branch and come back as an empty label.
        String str = "";
        // super.toString() is Enum's default, which returns the constant's declared name. That
        // name is compared, so renaming a constant silently drops its label.
        if(super.toString().equals("AUTOFIX")) { str = "Auto"; }
        else if(super.toString().equals("NONE")) { str = "None"; }
        else if(super.toString().equals("BRIGHTNESS")) { str = "Brightness"; }
        else if(super.toString().equals("FILLLIGHT")) { str = "Fill light"; }
        else if(super.toString().equals("BW")) { str = "BW"; }
        else if(super.toString().equals("SATURATE")) { str = "Saturate"; }
        else if(super.toString().equals("CONTRAST_H")) { str = "Contrast"; }
        else if(super.toString().equals("CONTRAST_L")) { str = "Contrast"; }
        else if(super.toString().equals("BLUR")) { str = "Blur"; }
        else if(super.toString().equals("SHARPEN_H")) { str = "Sharpen"; }
        else if(super.toString().equals("SHARPEN_L")) { str = "Sharpen"; }
        else if(super.toString().equals("TEMPERATURE")) { str = "Temperature"; }
        else if(super.toString().equals("CROSSPROCESS")) { str = "Crossprocess"; }
        else if(super.toString().equals("VIGNETTE_M")) { str = "Vignette"; }
        else if(super.toString().equals("VIGNETTE_L")) { str = "Vignette"; }
        else if(super.toString().equals("LOMOISH")) { str = "Lomoish"; }
        else if(super.toString().equals("SEPIA")) { str = "Sepia"; }
        else if(super.toString().equals("GRAYSCALE")) { str = "Grayscale"; }
        else if(super.toString().equals("POSTERIZE")) { str = "Posterize"; }
        else if(super.toString().equals("PASSIONATE")) { str = "Passionate"; }
        return str;
    }
}
