package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frame buffer and texture helpers for the filters, and loading of their shader sources (R.raw)
 * and lookup textures (R.drawable).
 */
public class FrameBufferUtil {

    /**
     * Creates count RGBA-like textures of the given size into textureIds from offset on.
     */
    public static void createTextures(int count, int[] textureIds, int offset, int format, int width, int height) {
        GLES20.glGenTextures(count, textureIds, offset);
        for (int i = offset; i < offset + count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError("createTextures");
    }

    /**
     * Deletes any frame buffer and texture already in the arrays, then makes one of each, the
     * texture width x height and attached to the frame buffer.
     */
    public static void createFrameBuffer(int[] frameBuffers, int[] textures, int width, int height) {
        if (frameBuffers[0] > 0) {
            deleteFrameBuffer(frameBuffers[0], textures[0]);
        }
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        createTextures(1, textures, 0, GLES20.GL_RGBA, width, height);
        bindFrameBuffer(frameBuffers[0], textures[0]);
        unbindFrameBuffer();
    }

    public static void bindFrameBuffer(int frameBuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    public static void bind(int frameBuffer, int texture) {
        bindFrameBuffer(frameBuffer, texture);
    }

    public static void unbindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static void unbind() {
        unbindFrameBuffer();
    }

    public static void deleteFrameBuffer(int frameBuffer, int texture) {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * The text of a raw resource, such as R.raw.base_vert.
     */
    public static String loadShaderSource(int rawRes) {
        try (InputStream in = android.app.AppGlobals.getInitialApplication().getResources().openRawResource(rawRes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("shader " + rawRes, e);
        }
    }

    /**
     * A 2D texture holding a drawable, unscaled; returns the texture id.
     */
    public static int loadTexture(int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(android.app.AppGlobals.getInitialApplication().getResources(),
                drawableRes, options);
        if (bitmap == null) {
            throw new RuntimeException("texture " + drawableRes);
        }
        int texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        GlUtil.loadTexture(texture, bitmap, true);
        return texture;
    }
}
