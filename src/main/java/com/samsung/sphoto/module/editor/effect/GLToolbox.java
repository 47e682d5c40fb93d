package com.samsung.sphoto.module.editor.effect;

import android.opengl.GLES20;

/**
 * GL helpers of the editor's effect pipeline.
 */
public class GLToolbox {

    /**
     * Parameters of the texture bound to GL_TEXTURE_2D: linear filtering and clamped edges, which
     * GLES 2 needs to sample a texture whose sides are not powers of two.
     */
    public static void initTexParams() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
