package com.samsung.sphoto.module.editor.effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry of a texture shown in the GL view: the quad that fits the texture into the view with its
 * aspect ratio kept, in normalised device coordinates, and the texture coordinates over it.
 */
public class TextureRenderer {

    private static final float[] TEX_VERTICES = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private FloatBuffer mTexVertices;
    private FloatBuffer mPosVertices;
    private int mViewWidth;
    private int mViewHeight;
    private int mTexWidth;
    private int mTexHeight;

    /**
     * Builds the vertex buffers once; later calls keep them.
     */
    public void init() {
        if (mTexVertices == null) {
            mTexVertices = newBuffer(TEX_VERTICES.length);
            mTexVertices.put(TEX_VERTICES).position(0);
            mPosVertices = newBuffer(8);
            computeOutputVertices();
        }
    }

    public void updateTextureSize(int texWidth, int texHeight) {
        mTexWidth = texWidth;
        mTexHeight = texHeight;
        computeOutputVertices();
    }

    public void updateViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        computeOutputVertices();
    }

    private static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private void computeOutputVertices() {
        if (mPosVertices == null) {
            return;
        }
        float x = 1f, y = 1f;
        if (mTexWidth > 0 && mTexHeight > 0 && mViewWidth > 0 && mViewHeight > 0) {
            float relativeAspect = ((float) mViewWidth / mViewHeight) / ((float) mTexWidth / mTexHeight);
            if (relativeAspect > 1f) {
                x = 1f / relativeAspect;
            } else {
                y = relativeAspect;
            }
        }
        mPosVertices.put(new float[]{-x, -y, x, -y, -x, y, x, y}).position(0);
    }
}
