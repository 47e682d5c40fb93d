/*
 * Stands in for the phone's GPU as the editor uses it (Robolectric has no GL context): a shadow of GLES20 and
 * GLUtils over a plain GL context kept in memory, one per GL thread (GLSurfaceViewStandIn makes it current).
 * A texture holds the RGBA pixels of the bitmap GLUtils.texImage2D loads into the bound texture; a framebuffer
 * reads from the texture attached to it; glReadPixels returns the bound framebuffer's pixels (RGBA bytes).
 * Calls made on a thread with no current context do nothing, as GL calls there do.
 */
package com.android.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(GLES20.class)
public class GLES20StandIn {

    /** A GL context: texture and framebuffer objects by name, and what is bound. */
    static class Context {
        final Map<Integer, Texture> textures = new HashMap<>();
        final Map<Integer, Integer> framebuffers = new HashMap<>(); // name -> name of the attached texture
        int nextName = 1, boundTexture, boundFramebuffer;
    }

    /** Pixels of a texture, RGBA bytes row by row (loaded by texImage2D or written by an effect). */
    static class Texture {
        int width, height;
        byte[] rgba;
    }

    static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        Context gl = CURRENT.get();
        for (int i = 0; gl != null && i < n; i++) {
            textures[offset + i] = gl.nextName++;
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        Context gl = CURRENT.get();
        for (int i = 0; gl != null && i < n; i++) {
            gl.textures.remove(textures[offset + i]);
            if (gl.boundTexture == textures[offset + i]) {
                gl.boundTexture = 0;
            }
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        Context gl = CURRENT.get();
        if (gl != null) {
            gl.boundTexture = texture;
        }
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        // Sampling parameters: the pixels are only ever copied whole here.
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        Context gl = CURRENT.get();
        for (int i = 0; gl != null && i < n; i++) {
            framebuffers[offset + i] = gl.nextName++;
        }
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        Context gl = CURRENT.get();
        for (int i = 0; gl != null && i < n; i++) {
            gl.framebuffers.remove(framebuffers[offset + i]);
            if (gl.boundFramebuffer == framebuffers[offset + i]) {
                gl.boundFramebuffer = 0;
            }
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        Context gl = CURRENT.get();
        if (gl != null) {
            gl.boundFramebuffer = framebuffer;
        }
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        Context gl = CURRENT.get();
        if (gl != null && gl.boundFramebuffer != 0) {
            gl.framebuffers.put(gl.boundFramebuffer, texture);
        }
    }

    /** Copies the w x h block at (x, y) of the bound framebuffer's texture into pixels, from its position on. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Context gl = CURRENT.get();
        Texture source = gl == null ? null : gl.textures.get(gl.framebuffers.getOrDefault(gl.boundFramebuffer, 0));
        if (source == null || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            return;
        }
        ByteBuffer out = ((ByteBuffer) pixels).duplicate();
        int w = Math.min(width, source.width - x);
        for (int row = y; row < Math.min(y + height, source.height) && w > 0; row++) {
            out.position(pixels.position() + (row - y) * width * 4);
            out.put(source.rgba, (row * source.width + x) * 4, w * 4);
        }
    }

    @Implementation
    protected static void glFinish() {
        // Every call here is done when it returns.
    }

    /** Writes texture in's pixels into texture out (the effects' plain copy). */
    static void copyTexture(int in, int out) {
        Context gl = CURRENT.get();
        Texture source = gl == null ? null : gl.textures.get(in);
        if (source != null) {
            Texture target = new Texture();
            target.width = source.width;
            target.height = source.height;
            target.rgba = source.rgba.clone();
            gl.textures.put(out, target);
        }
    }

    @Implements(GLUtils.class)
    public static class GLUtilsStandIn {

        /** Loads bitmap's pixels into the texture bound to GL_TEXTURE_2D. */
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            Context gl = CURRENT.get();
            if (gl == null || gl.boundTexture == 0) {
                return;
            }
            Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            Texture texture = new Texture();
            texture.width = argb.getWidth();
            texture.height = argb.getHeight();
            ByteBuffer rgba = ByteBuffer.allocate(texture.width * texture.height * 4);
            argb.copyPixelsToBuffer(rgba);
            texture.rgba = rgba.array();
            gl.textures.put(gl.boundTexture, texture);
        }
    }
}
